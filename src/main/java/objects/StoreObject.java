package objects;

/**
 * One item of the store: its button text, its billing sku and the cash it gives.
 */
public class StoreObject {
	private String name;
	private String sku;
	private int moneyReward;

	public StoreObject(String name, String sku, int moneyReward) {
		this.name = name;
		this.sku = sku;
		this.moneyReward = moneyReward;
	}

	public String getName() {
		return name;
	}

	public String getSku() {
		return sku;
	}

	public int getMoneyReward() {
		return moneyReward;
	}
}
