/*
 * Holds a card's image URL, name, identifier and two long timestamps as mutable fields, each read
 * and written through its own accessor pair with no validation or derived state.
 */
package objects;

public class CardObject {
	private String cardImageUrl;
	private String cardName;
	/**
	 * Nothing here assigns defaults, so an unset long timestamp reads as 0 and an unset string
	 * reads as null.
	 */
	private long updatedAt;
	private long createdAt;
	private String objectId;
	public String getCardImageUrl() {
		return cardImageUrl;
	}
	public void setCardImageUrl(String acardImageUrl) {
		this.cardImageUrl = acardImageUrl;
	}
	public String getCardName() {
		return cardName;
	}
	public void setCardName(String acardName) {
		this.cardName = acardName;
	}
	public long getUpdatedAt() {
		return updatedAt;
	}
	public void setUpdatedAt(long aupdatedAt) {
		this.updatedAt = aupdatedAt;
	}
	public long getCreatedAt() {
		return createdAt;
	}
	public void setCreatedAt(long acreatedAt) {
		this.createdAt = acreatedAt;
	}
	public String getObjectId() {
		return objectId;
	}
	public void setObjectId(String aobjectId) {
		this.objectId = aobjectId;
	}
	
	
}
