/*
 * Holds one message: its sender, table and text, a type code, timestamps, send-state flags, the
 * sender's cash, card arrays, a separate integer local id and a local GUID. Every field is read
 * and written through plain accessors with no checks, so the pending, failed and seen flags can be
 * combined freely and keeping them consistent is up to the caller.
 */
package objects;

public class MessageObject {
	/**
	 * Starts at 0 and is reached only through setAndroidLocalId and getAndroidLocalId.
	 */
	private int internalId = 0;
	/**
	 * These three strings start non-null, unlike tableId and localGUID, so reading them before any
	 * setter runs still gives a value that string methods can be called on.
	 */
	private String objectId = "";
	private String senderId = "";
	private String tableId;
	private String messageTxt = "";
	private long createdAt;
	/**
	 * The message type is a bare int, and this class attaches no meaning to any of its values.
	 */
	private int messageType;
	private boolean isPendingSend;
	private long messageTime;
	private boolean isSeen;
	private boolean isSendingFailed;
	private int userCash;
	/**
	 * Card arrays are stored and returned by reference, so edits made to an array after setting it
	 * show through the getters.
	 */
	private String[] winnerCards;
	private String[] openCards;
	private String handId;
	private String localGUID;

	public String getObjectId() {
		return objectId;
	}

	public void setObjectId(String theObjectId) {
		objectId = theObjectId;
	}

	public String getSenderId() {
		return senderId;
	}

	public void setSenderId(String theSenderId) {
		senderId = theSenderId;
	}

	public String getTableId() {
		return tableId;
	}

	public void setTableId(String theTableId) {
		tableId = theTableId;
	}

	public String getMessageTxt() {
		return messageTxt;
	}

	public void setMessageTxt(String theMessageTxt) {
		messageTxt = theMessageTxt;
	}

	public long getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(long theCreatedAt) {
		createdAt = theCreatedAt;
	}

	public int getMessageType() {
		return messageType;
	}

	public void setMessageType(int tMessageType) {
		messageType = tMessageType;
	}

	public boolean isPendingSend() {
		return isPendingSend;
	}

	public void setIsPendingSend(boolean isPendingSend) {
		this.isPendingSend = isPendingSend;
	}

	public long getMessageTime() {
		return messageTime;
	}

	public void setMessageTime(long messageTime) {
		this.messageTime = messageTime;
	}

	public boolean isSeen() {
		return isSeen;
	}

	public void setIsSeen(boolean isSeen) {
		this.isSeen = isSeen;
	}

	public void setAndroidLocalId(int androidLocalId) {
		this.internalId = androidLocalId;
	}

	public int getAndroidLocalId() {
		return this.internalId;
	}

	public boolean isSendingFailed() {
		return isSendingFailed;
	}

	public void setIsSendingFailed(boolean isSendingFailed) {
		this.isSendingFailed = isSendingFailed;
	}

	public int getUserCash() {
		return userCash;
	}

	public void setUserCash(int userCash) {
		this.userCash = userCash;
	}

	public String[] getWinnerCards() {
		return winnerCards;
	}

	public void setWinnerCards(String[] winnerCards) {
		this.winnerCards = winnerCards;
	}

	public String[] getOpenCards() {
		return openCards;
	}

	public void setOpenCards(String[] openCards) {
		this.openCards = openCards;
	}

	public String getLocalGUID() {
		return localGUID;
	}

	public void setLocalGUID(String localGUID) {
		this.localGUID = localGUID;
	}

}
