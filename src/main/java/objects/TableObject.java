/*
 * Describes a table: its name, creator, default buy-in, the id of the current hand, two
 * timestamps, and a String-keyed map of Integer cash amounts. Accessors read and write the fields
 * directly, so the map and the current hand id change only when a caller sets them or mutates the
 * map.
 */
package objects;

import java.util.HashMap;

public class TableObject {
	private String objectId;
	private long createdAt;
	private String tableName;
	/**
	 * The map is kept by reference: a caller that puts or removes entries on the returned map
	 * alters this table's cash, and the map stays null until a setter supplies one.
	 */
	private HashMap<String, Integer> playersCash;
	private String currentHandId;
	private String creatorId;
	private int defaultBuyInAmount;
	private long updatedAt;

	public String getObjectId() {
		return objectId;
	}

	public void setObjectId(String aObjectId) {
		this.objectId = aObjectId;
	}

	public long getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(long aCreatedAt) {
		this.createdAt = aCreatedAt;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String aTableName) {
		this.tableName = aTableName;
	}

	public HashMap<String, Integer> getPlayersCash() {
		return playersCash;
	}

	public void setPlayersCash(HashMap<String, Integer> aPlayersCash) {
		this.playersCash = aPlayersCash;
	}

	public String getCurrentHandId() {
		return currentHandId;
	}

	public void setCurrentHandId(String aCurrentHandId) {
		this.currentHandId = aCurrentHandId;
	}

	public String getCreatorId() {
		return creatorId;
	}

	public void setCreatorId(String aCreatorId) {
		this.creatorId = aCreatorId;
	}

	public int getDefaultBuyInAmount() {
		return defaultBuyInAmount;
	}

	public void setDefaultBuyInAmount(int aDefaultBuyInAmount) {
		this.defaultBuyInAmount = aDefaultBuyInAmount;
	}

	public long getUpdatedAt() {
		return updatedAt;
	}

	public void setUpdatedAt(long updatedAt) {
		this.updatedAt = updatedAt;
	}

}
