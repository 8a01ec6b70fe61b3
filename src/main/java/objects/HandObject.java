/*
 * Carries one hand's state: its table, the open and own card arrays, the ordered players with an
 * index into them, a call flag and amount, the pot size and a refresh flag. Every accessor stores
 * or returns a value directly, so no field depends on another and callers must keep them
 * consistent themselves.
 */
package objects;

public class HandObject {
	private long updatedAt;
	private long createdAt;
	private String objectId;
	private boolean isCall;
	/**
	 * The array setters and getters keep the caller's array reference, so changing an element
	 * after setting or getting the array changes this object's state too.
	 */
	private String[] openCards;
	private String[] myCards;
	private String[] playingPlayers;
	/**
	 * Nothing checks this against playingPlayers: with three players the valid positions are 0 to
	 * 2, and an index left stale after the array is replaced is not caught here.
	 */
	private int currentPlayerIndex;
	private String tableId;
	private int callAmount;
	private int potSize;
	private boolean shouldUpdateFromParse;

	public String getObjectId() {
		return objectId;
	}

	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	public long getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(long createdAt) {
		this.createdAt = createdAt;
	}

	public long getUpdatedAt() {
		return updatedAt;
	}

	public void setUpdatedAt(long updatedAt) {
		this.updatedAt = updatedAt;
	}

	public String[] getOpenCards() {
		return openCards;
	}

	public void setOpenCards(String[] openCards) {
		this.openCards = openCards;
	}

	public String[] getMyCards() {
		return myCards;
	}

	public void setMyCards(String[] myCards) {
		this.myCards = myCards;
	}

	public boolean isCall() {
		return isCall;
	}

	public void setIsCall(boolean isCall) {
		this.isCall = isCall;
	}

	public int getCallAmount() {
		return callAmount;
	}

	public void setCallAmount(int callAmount) {
		this.callAmount = callAmount;
	}

	public String[] getPlayingPlayers() {
		return playingPlayers;
	}

	public void setPlayingPlayers(String[] playingPlayers) {
		this.playingPlayers = playingPlayers;
	}

	public int getCurrentPlayerIndex() {
		return currentPlayerIndex;
	}

	public void setCurrentPlayerIndex(int currentPlayerIndex) {
		this.currentPlayerIndex = currentPlayerIndex;
	}

	public String getTableId() {
		return tableId;
	}

	public void setTableId(String tableId) {
		this.tableId = tableId;
	}

	public int getPotSize() {
		return potSize;
	}

	public void setPotSize(int potSize) {
		this.potSize = potSize;
	}

	public boolean isShouldUpdateFromParse() {
		return shouldUpdateFromParse;
	}

	public void setShouldUpdateFromParse(boolean shouldUpdateFromParse) {
		this.shouldUpdateFromParse = shouldUpdateFromParse;
	}

}
