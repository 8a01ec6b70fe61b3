/*
 * Maps the app's poker objects (messages, tables, hands, cards and users) to rows of a local
 * SQLite store and back, and also turns Parse server objects into those same objects. Each add
 * method fills a ContentValues from an object and inserts it on the write handle. Each get method
 * runs a parameterised select on the read handle and builds objects through one private
 * get...FromCursor method per entity. Update and delete methods match rows by a server object id
 * or by a message's local GUID. Array fields are stored as one string joined by strSeparator, and
 * a table's players' cash map is stored as its toString text and parsed back through Properties.
 */
package db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.parse.ParseObject;
import com.parse.ParseUser;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import objects.CardObject;
import objects.HandObject;
import objects.MessageObject;
import objects.TableObject;
import objects.UserObject;

/**
 * Each instance owns one helper and two open handles. Every method uses those handles, so callers
 * may call the methods in any order for as long as the instance lives.
 */
public class PokerTimeDBLogic {
	
	/**
	 * Log tag used by every Log call in this class.
	 */
	private String TAG = "pokerTime";
	
    private Context selfContext;
    /**
     * Public so callers can reach the helper. Every table and column name used in this class is
     * read from it.
     */
    public PokerTimeDBHelper fDatabaseHelper;
    /**
     * Read handle, used by every select below. The write handle under it is used by every insert,
     * update and delete.
     */
    private SQLiteDatabase fDBRO;
    private SQLiteDatabase fDBRW;
    
    /**
     * Placed between elements when a String[] is flattened into one column. For example
     * {"Ah","Kd"} is stored as "Ah__,__Kd". Changing this value means rows written with the old
     * value no longer split back into their elements.
     */
    public static String strSeparator = "__,__";
    
    public PokerTimeDBLogic(Context context) {
    	
    	selfContext = context;
    	
    	fDatabaseHelper = new PokerTimeDBHelper(selfContext);
    	
    	// Both handles are opened right away, so an error in opening the store surfaces in this
    	// constructor rather than in a later call.
    	fDBRO = fDatabaseHelper.getReadableDatabase();
    	fDBRW = fDatabaseHelper.getWritableDatabase();
    	
    }
    
    /**
     * Closes both handles and the helper when the garbage collector finalizes this instance.
     * Nothing else in this class closes them, so every method relies on them staying open for the
     * object's lifetime.
     */
    @Override
    protected void finalize(){
    	fDBRO.close();
    	fDBRW.close();
    	fDatabaseHelper.close();
    }
    
    ////////////////////////////////
    // Add entities
    ////////////////////////////////
    
    public long addMessage(MessageObject message){
    	
    	// Copies every message field into one row. Booleans become 1 or 0, and a null server
    	// object id becomes "" so that a message not yet sent can still be inserted. Returns the
    	// new row id, or -1 when the insert fails; the failure is only logged.
    	ContentValues values = new ContentValues();
    	values.put(fDatabaseHelper.fldMessageTableId, 		message.getTableId());
    	values.put(fDatabaseHelper.fldMessageObjectId, 			(message.getObjectId() == null ? "" : message.getObjectId()));
    	values.put(fDatabaseHelper.fldMessageCreatedAt, 			message.getCreatedAt());
    	values.put(fDatabaseHelper.fldMessageSenderId, 			message.getSenderId());
    	values.put(fDatabaseHelper.fldMessagePendingSend,		(message.isPendingSend() ? 1 : 0));
    	values.put(fDatabaseHelper.fldMessageText,				message.getMessageTxt());
    	values.put(fDatabaseHelper.fldMessageType, 				message.getMessageType());
    	values.put(fDatabaseHelper.fldMessageTimeMS,				message.getMessageTime());
    	values.put(fDatabaseHelper.fldMessageIsSeen,				(message.isSeen() ? 1 : 0));
    	values.put(fDatabaseHelper.fldMessageFailedSend,		(message.isSendingFailed() ? 1 : 0));
    	values.put(fDatabaseHelper.fldMessageUserCash,			message.getUserCash());

    	// A zero local id is treated as not yet assigned, so the column is left out and the schema
    	// supplies its value. A nonzero id is written as is.
    	if(message.getAndroidLocalId() != 0){
    		values.put(fDatabaseHelper.fldMessageInternalId,					message.getAndroidLocalId());
    	}
    	
    	values.put(fDatabaseHelper.fldMessageInternalGUID,			message.getLocalGUID());
        // Card arrays are flattened with convertArrayToString. A null or empty array becomes "",
        // which convertStringToArray later turns into a one-element array holding "".
        values.put(fDatabaseHelper.fldMessageWinnerCards,         PokerTimeDBLogic.convertArrayToString(message.getWinnerCards()));
        values.put(fDatabaseHelper.fldMessageOpenCards,           PokerTimeDBLogic.convertArrayToString(message.getOpenCards()));
    	
    	// insert reports failure by returning -1 instead of throwing, which is why the result is
    	// checked below.
    	long bRowId = fDBRW.insert(fDatabaseHelper.tblMessages, null, values);
    	
    	if(bRowId == -1){
    		Log.e(TAG, "Error inserting message. Text = " + message.getMessageTxt() + ", TableId: " + message.getTableId());
    	}
    	else
    		Log.i(TAG, "Added messages to DB, rowId: " + bRowId);
    	
    	return bRowId;
    }
    
    /**
     * Inserts one row per message in list order. A failed insert is only logged and the loop goes
     * on, so the caller never learns which rows failed.
     */
    public void addMessages(ArrayList<MessageObject> messageList){
    	for(int index = 0 ; index < messageList.size() ; index++){
    		addMessage(messageList.get(index));
    	}
    }
    
    public long addTable(TableObject tableObject){
    	
    	// Writes the same columns that updateTableWithTableObject rewrites. getPlayersCash() must
    	// not be null, because its toString text is what gets stored.
    	ContentValues values = new ContentValues();
    	values.put(fDatabaseHelper.fldTableObjectId, 		tableObject.getObjectId());
    	values.put(fDatabaseHelper.fldTableCreatedAt, 		tableObject.getCreatedAt());
    	values.put(fDatabaseHelper.fldTableUpdatedAt, 		tableObject.getUpdatedAt());
    	values.put(fDatabaseHelper.fldTableCreatorId, 		tableObject.getCreatorId());
    	values.put(fDatabaseHelper.fldTableCurrentHandId,	tableObject.getCurrentHandId());
    	values.put(fDatabaseHelper.fldTableDefaultBuyIn,	tableObject.getDefaultBuyInAmount());
    	// Stored as Map.toString() text, for example "{p1=100, p2=50}". getTableFromCursor parses
    	// this exact shape back into a map.
    	values.put(fDatabaseHelper.fldTablePlayersCash, 	tableObject.getPlayersCash().toString());
    	values.put(fDatabaseHelper.fldTableName, 			tableObject.getTableName());
    	
    	long bRowId = fDBRW.insert(fDatabaseHelper.tblTables, null, values);
    	
    	if(bRowId == -1){
    		Log.e(TAG, "Error inserting Game Table. TableId: " + tableObject.getObjectId());
    	}
    	else
    		Log.i(TAG, "Added Table to DB, rowId: " + bRowId);
    	
    	
    	return bRowId;
    }

    public long addHand(HandObject hand){
    	
    	// Writes every hand column except the should-update flag, which only
    	// updateHandShouldUpdateFromParse sets. Player and card arrays are joined with
    	// strSeparator, and isCall is stored as 1 or 0.
    	ContentValues values = new ContentValues();
    	
    	values.put(fDatabaseHelper.fldHandObjectId, 			hand.getObjectId());
    	values.put(fDatabaseHelper.fldHandCreatedAt, 		hand.getCreatedAt());
    	values.put(fDatabaseHelper.fldHandUpdatedAt, 		hand.getUpdatedAt());
    	values.put(fDatabaseHelper.fldHandTableId, 			hand.getTableId());
    	values.put(fDatabaseHelper.fldHandPlayingPlayers, 	PokerTimeDBLogic.convertArrayToString(hand.getPlayingPlayers()));
    	values.put(fDatabaseHelper.fldHandCurrentPlayerIndex, hand.getCurrentPlayerIndex());
    	values.put(fDatabaseHelper.fldHandIsCall, 			(hand.isCall() ? 1 : 0));
    	values.put(fDatabaseHelper.fldHandCallAmount, 		hand.getCallAmount());
    	values.put(fDatabaseHelper.fldHandMyCards,			PokerTimeDBLogic.convertArrayToString(hand.getMyCards()));
    	values.put(fDatabaseHelper.fldHandOpenCards,			PokerTimeDBLogic.convertArrayToString(hand.getOpenCards()));
    	values.put(fDatabaseHelper.fldHandPotSize,			hand.getPotSize());
    	
    	long bRowId = fDBRW.insert(fDatabaseHelper.tblHands, null, values);
    	
    	if(bRowId == -1){
    		Log.e(TAG, "Error inserting hand");
    	}
    	else
    		Log.i(TAG, "Added Hand to DB, rowId: " + bRowId);
    	
    	
    	
    	return bRowId;
    }
    
    public long addCard(CardObject theCard){
    	
    	// Inserts one card row and returns its row id, or -1 on failure. Unlike the other add
    	// methods it logs nothing.
    	ContentValues values = new ContentValues();
    	
    	values.put(fDatabaseHelper.fldCardObjectId, 		theCard.getObjectId());
    	values.put(fDatabaseHelper.fldCardCreatedAt, 	theCard.getCreatedAt());
    	values.put(fDatabaseHelper.fldCardUpdatedAt, 	theCard.getUpdatedAt());
    	values.put(fDatabaseHelper.fldCardName, 		theCard.getCardName());
    	values.put(fDatabaseHelper.fldCardImageUrl, 		theCard.getCardImageUrl());
    	
    	return fDBRW.insert(fDatabaseHelper.tblCards, null, values);
    }
    
    /**
     * Inserts the cards one at a time in list order and ignores each returned row id.
     */
    public void addCards(ArrayList<CardObject> cardsList){
    	for(int index = 0 ; index < cardsList.size() ; index++){
    		addCard(cardsList.get(index));
    	}
    }
    
    public UserObject getUserById(String objectId){
    	
    	// Returns the first user row whose object id matches, or null when no row matches.
    	UserObject userObj = null;
    	
    	if(objectId != ""){
    	
    		String sql = "select * from " 	+ fDatabaseHelper.tblUsers + 
    				" where " + fDatabaseHelper.fldUserObjectId + "=?";
    		
    		Cursor cur = 
    				fDBRO.rawQuery(sql, new String[]{ String.valueOf(objectId) });
    		
    		
    		// On an empty result moveToFirst leaves the cursor after the last row. The loop body
    		// then never runs and the method returns null.
    		cur.moveToFirst();
    		
    		
    		
    		// The loop body ends with an unconditional break, so it acts as an if and reads at
    		// most one row.
    		while(!cur.isAfterLast()){
    			try
    			{
    				userObj = getUserFromCursor(cur);
    			}
    		    finally {
    		    	cur.close();
    		    }
    			break;
    		}
    		// This close also covers the case with no row, where the loop body and its finally
    		// never run.
    		cur.close();
    		
    	}
    	
    	return userObj;
    }
    
    /**
     * Reads the cursor's current row, so the caller must have positioned it first. Only id, name,
     * picture URL and cash are mapped.
     */
    private UserObject getUserFromCursor(Cursor cur){
    	
    	int iIndexUserObjectId = cur.getColumnIndex(fDatabaseHelper.fldUserObjectId);
		int iIndexUserName 		= cur.getColumnIndex(fDatabaseHelper.fldUserPersonName);
		int iIndexUserUrl 		= cur.getColumnIndex(fDatabaseHelper.fldUserProfileImageUrl);
		int iIndexUserCash 		= cur.getColumnIndex(fDatabaseHelper.fldUserCash);
		
		UserObject userObj = new UserObject();
		userObj.setObjectId(cur.getString(iIndexUserObjectId));
		userObj.setName(cur.getString(iIndexUserName));
		userObj.setProfilePicUrl(cur.getString(iIndexUserUrl));
		userObj.setUserCash(cur.getInt(iIndexUserCash));
		
		return userObj;
    }
    
    //////////////////////////////////////
    // Read entities from table
    //////////////////////////////////////
    
    private MessageObject GetMessageByInternalId(String androidLocalId){
    	
    	
    	// Returns the first message whose local id column equals the given text, or null when none
    	// does.
    	MessageObject theMessage = null;
    	
    	String sql = "select * from " 	+ fDatabaseHelper.tblMessages + 
    			" where " + fDatabaseHelper.fldMessageInternalId + "=?";
    	
    	Cursor cur = 
    		fDBRO.rawQuery(sql, new String[]{ String.valueOf(androidLocalId) });
    	
    	Log.d(TAG, "got " + cur.getCount() + " rows");
    	
    	cur.moveToFirst();
    	
    	while(!cur.isAfterLast()){
    		try
    		{
    			theMessage = getMessageFromCursor(cur);
    		}
    		finally {
    			cur.close();
    		}
    		
    		break;
    	}
    	cur.close();
    	
    	return theMessage;
    	
    	
    }
    
    public HandObject getHandById(String handId){
    	
    	// Returns the hand with this server object id, or null. Its should-update flag is taken
    	// from the stored row.
    	HandObject theHandObject = null;
    	
    	String sql = "select * from " 	+ fDatabaseHelper.tblHands + 
    			" where " + fDatabaseHelper.fldHandObjectId + "=?";
    	
    	Cursor cur = 
    		fDBRO.rawQuery(sql, new String[]{ String.valueOf(handId) });
    	
    	Log.d(TAG, "got " + cur.getCount() + " rows");
    	
    	cur.moveToFirst();
    	
    	while(!cur.isAfterLast()){
    		try
    		{
    			theHandObject = getHandFromCursor(cur);
    		}
    		finally {
    			cur.close();
    		}
    		
    		break;
    	}
    	
    	cur.close();
    	return theHandObject;
    }
    
    public String GetCardUrlByName(String cardName){
    	
    	// Returns only the image URL of the first card with this name, or null when no card has
    	// that name.
    	String urlResult = null;
    	
    	String sql = "select * from " 	+ fDatabaseHelper.tblCards + 
    			" where " + fDatabaseHelper.fldCardName + "=?";
    	
    	Cursor cur = 
    		fDBRO.rawQuery(sql, new String[]{ String.valueOf(cardName) });
    	
    	Log.d(TAG, "got " + cur.getCount() + " rows");
    	
    	cur.moveToFirst();
    	
    	// Only the first matching row is read. There is no try/finally here, so the close below
    	// runs only if building the card succeeds.
    	while(!cur.isAfterLast()){
			CardObject 	cardObj = getCardFromCursor(cur);
    		urlResult = cardObj.getCardImageUrl();
    		break;
    	}
    	
    	cur.close();
    	
    	return urlResult;
    }
    
    /**
     * Inserts the tables one at a time in list order, each through addTable.
     */
    public void addTables(ArrayList<TableObject> tablesList){
    	for(int index = 0 ; index < tablesList.size() ; index++){
    		addTable(tablesList.get(index));
    	}
    }
    
    public long addUser(UserObject theUser){
    	// Always inserts a new row. Use updateUser to change an existing user, since it matches on
    	// object id instead.
    	ContentValues values = new ContentValues();
    	
    	values.put(fDatabaseHelper.fldUserObjectId, theUser.getObjectId());
    	values.put(fDatabaseHelper.fldUserPersonName, theUser.getName());
    	values.put(fDatabaseHelper.fldUserProfileImageUrl, theUser.getProfilePicUrl());
    	values.put(fDatabaseHelper.fldUserCash, theUser.getUserCash());
    	
    	return fDBRW.insert(fDatabaseHelper.tblUsers, null, values);
    }
    
    public MessageObject getTableLastMessage(String tableId){
    	// Sorting by created time descending with limit 1 yields the newest message of the table,
    	// or null when the table has none.
    	String sql = 
    			"select * from " + fDatabaseHelper.tblMessages + 
    			" where " + fDatabaseHelper.fldMessageTableId + "=?" + 
    			" order by " + fDatabaseHelper.fldMessageCreatedAt + " desc limit 1";
    	
    	Cursor cur = 
    			fDBRO.rawQuery(sql, new String[]{ String.valueOf(tableId) });
    	
    	cur.moveToFirst();
    	
    	MessageObject messageObj = null;
    	
    	while(!cur.isAfterLast()){
    		try
    		{
    			messageObj = getMessageFromCursor(cur);
    		}
    	    finally {
    	    	cur.close();
    	    }
    		break;
    	}
    	cur.close();
    	
    	return messageObj;
    }
    
    public ArrayList<CardObject> GetAllCards(){
    	
    	// Reads every card row in whatever order SQLite returns them, since the query has no ORDER
    	// BY.
    	ArrayList<CardObject> cards = new ArrayList<CardObject>();
    	
    	String sql = "select * from " + fDatabaseHelper.tblCards;
    	
    	Cursor cur = 
    			fDBRO.rawQuery(sql, null);
    	
    	cur.moveToFirst();
    	
    	while(!cur.isAfterLast()){
    		
    		CardObject 	cardObj = getCardFromCursor(cur);
    		
    		cards.add(cardObj);
    		// Advancing the cursor is what ends the loop: after the last row, isAfterLast becomes
    		// true.
    		cur.moveToNext();
    	}
    	cur.close();
    	
    	
    	return cards;
    }
    
    public ArrayList<TableObject> getTables(){
    	
    	// Returns all tables, most recently updated first, each parsed through getTableFromCursor.
    	String sql = "select * from " + fDatabaseHelper.tblTables + " order by " + 
    			fDatabaseHelper.fldTableUpdatedAt + " desc";
    	
    	Cursor cur = 
    			fDBRO.rawQuery(sql, null);
    	
    	ArrayList<TableObject> result = new ArrayList<TableObject>();
    	
    	cur.moveToFirst();
    	
    	while(!cur.isAfterLast()){
    		
			TableObject 	tableObj = getTableFromCursor(cur);
    		
    		result.add(tableObj);
    		cur.moveToNext();
    	}
    	
    	cur.close();
    	
    	return result;
    }
    
    public ArrayList<MessageObject> getTableMessages(String tableId){
    	
    	
    	
    	// Read from Table and put in list
    	String sql = "select * from " 	+ fDatabaseHelper.tblMessages + 
    				" where " + fDatabaseHelper.fldMessageTableId + "=?" + 
    				" order by " + fDatabaseHelper.fldMessageCreatedAt + " desc";
    	    	
    	// Newest first by created time. Returns an empty list rather than null when the table has
    	// no messages.
    	Cursor cur = 
    		fDBRO.rawQuery(sql, new String[]{ String.valueOf(tableId) });
    	
    	Log.d(TAG, "got " + cur.getCount() + " rows");
    	
    	ArrayList<MessageObject> mArrayList = new ArrayList<MessageObject>();
    	
    	cur.moveToFirst();
    	// The finally closes the cursor even when building a message throws partway through the
    	// rows.
    	try
    	{
    		while(!cur.isAfterLast()){
    			MessageObject messageObj = getMessageFromCursor(cur);
        		
        		mArrayList.add(messageObj);
        		cur.moveToNext();
    		}
    	}
    	finally {
    		cur.close();
    	}
    	
    	return mArrayList;
    }
    
    public MessageObject getMessageObjectById(String messageId){
    	
    	// Matches on the server object id. Messages inserted before they were sent are stored with
    	// an empty id, so they are found here only after UpdateMessageSent has written their real
    	// id.
    	MessageObject theMessage = null;
    	
    	String sql = "select * from " 	+ fDatabaseHelper.tblMessages + 
				" where " + fDatabaseHelper.fldMessageObjectId + "=?";
    	
    	Cursor cur = 
    		fDBRO.rawQuery(sql, new String[]{ String.valueOf(messageId) });
    	
    	
    	cur.moveToFirst();
    	while(!cur.isAfterLast()){
    		try
    		{
    			theMessage = getMessageFromCursor(cur);
    		}
    		finally {
    	    	cur.close();
    	    }
    		break;
    	}
    	cur.close();
    	
    	return theMessage;
    }

    /**
     * Returns the newest message of the table sent by the current Parse user, or null. For
     * example, newest-first senders [opponent, me, me] return the middle row, while [opponent, no
     * sender, me] return null because the row with no sender stops the scan first.
     */
    public MessageObject getMyLastActionForTable(String tableId) {
    	// Every message of the table whose type is not -1 is scanned, newest first.
    	String sql = "select * from " 	+ fDatabaseHelper.tblMessages + 
				" where " + fDatabaseHelper.fldMessageType + " != " + -1 + 
				" and " + fDatabaseHelper.fldMessageTableId + "=?" + 
				" order by " + fDatabaseHelper.fldMessageCreatedAt + " desc";
    	
    	Cursor cur = 
			fDBRO.rawQuery(sql, new String[]{ String.valueOf(tableId) });
    	
    	MessageObject result = null;
    	
    	cur.moveToFirst();
    	try
    	{
    		while(!cur.isAfterLast()){
    			MessageObject resultMaybe = getMessageFromCursor(cur);
    			// A message without a sender ends the search
    			if(resultMaybe.getSenderId() == null){
    				break;
    			}
    			// A Parse user must be logged in, because getCurrentUser() is read again for each
    			// row compared.
    			if(resultMaybe.getSenderId().equals(ParseUser.getCurrentUser().getObjectId())){
    				result = resultMaybe;
    				break;
    			}
    			cur.moveToNext();
    		}
    	}
    	finally {
    		cur.close();
    	}
    	return result;
	}
    
    public int GetNumOfUnseenMessagesForTable(String tableId){
    
    	// Counts the table's unseen messages that the current user did not send. In SQL a NULL
    	// sender fails the != test, so messages with no sender are never counted.
    	String sql = "select * from " 	+ fDatabaseHelper.tblMessages + 
    				" where " + fDatabaseHelper.fldMessageTableId + "=?" + 
    				" and " + fDatabaseHelper.fldMessageIsSeen + "=0" + 
    				" and " + fDatabaseHelper.fldMessageSenderId + "!=?"; 
    				
    	Cursor cur = 
    			fDBRO.rawQuery(sql, new String[]{ String.valueOf(tableId), String.valueOf(ParseUser.getCurrentUser().getObjectId()) });
    	
    	cur.moveToFirst();
    	
    	// getCount returns the number of rows in the result; the moveToFirst before it does not
    	// change that number.
    	int numberOfUnseenMessages = cur.getCount();
    	
    	cur.close();
    	
    	return numberOfUnseenMessages;
    }

    ///////////////////////////////////////
    // Reset entities
    ///////////////////////////////////////
    public void ResetUnseenMessagesForTable(String tableId){
    
    	String s = "select * from " 	+ fDatabaseHelper.tblMessages + 
    				" where " + fDatabaseHelper.fldMessageTableId + "=" + '\'' + tableId + '\'' + 
    				" and " + fDatabaseHelper.fldMessageIsSeen + "=0" +
    				" and " + fDatabaseHelper.fldMessageSenderId + "!=" + '\'' + ParseUser.getCurrentUser().getObjectId() + '\'';
    	
    	// The update below matches on table id alone. Every message of the table therefore gets
    	// its seen flag set to 1, including the current user's own messages and messages already
    	// marked seen.
    	ContentValues values = new ContentValues();
    	values.put(fDatabaseHelper.fldMessageIsSeen, 1);
    	
    	int numOfRowsAffected = fDBRW.update(fDatabaseHelper.tblMessages, values, fDatabaseHelper.fldMessageTableId + "=?", new String[]{ String.valueOf(tableId) });
    	Log.i(TAG, numOfRowsAffected + " messages has been marked as seen");
    	
    }
    

    /////////////////////////////////
    // Read entities from cursor
    /////////////////////////////////
    public TableObject getTableById(String tableId){
    	
    	
    	// Returns the table with this server object id, or null when no row has it.
    	TableObject 	theTable 	= null;
    	
    	String sql = "select * from " 	+ fDatabaseHelper.tblTables + 
    			" where " + fDatabaseHelper.fldTableObjectId + "=?";
    	
    	Cursor cur = 
    		fDBRO.rawQuery(sql, new String[]{ String.valueOf(tableId) });
    	
    	
    	cur.moveToFirst();
    	
    	while(!cur.isAfterLast()){
    		try 
    		{
	    			theTable 	= getTableFromCursor(cur);
	    	}
    	    finally {
    	    	cur.close();
    	    }
    			
    		break;
    	}
    	cur.close();
    	
    	return theTable;
    	
    }
    
    /**
     * Builds a table from the cursor's current row. The players' cash column is turned back into a
     * map by reading the stored "{key=value, ...}" text as a properties file.
     */
    private TableObject getTableFromCursor(Cursor cur){
    	
    	int iIndexTableObjectId 		= cur.getColumnIndex(fDatabaseHelper.fldTableObjectId);
		int iIndexTableCreatedAt 		= cur.getColumnIndex(fDatabaseHelper.fldTableCreatedAt);
		int iIndexTableUpdatedAt 		= cur.getColumnIndex(fDatabaseHelper.fldTableUpdatedAt);
		int iIndexTableCurrentHandId 	= cur.getColumnIndex(fDatabaseHelper.fldTableCurrentHandId);
		int iIndexTablePlayersCash 		= cur.getColumnIndex(fDatabaseHelper.fldTablePlayersCash);
		int iIndexTableDefaultBuyIn 	= cur.getColumnIndex(fDatabaseHelper.fldTableDefaultBuyIn);
		int iIndexTableCreatorId 		= cur.getColumnIndex(fDatabaseHelper.fldTableCreatorId);
		int iIndexTableName 			= cur.getColumnIndex(fDatabaseHelper.fldTableName);
		
		TableObject tableObject = new TableObject();
		tableObject.setObjectId(cur.getString(iIndexTableObjectId));
		tableObject.setCreatedAt(cur.getLong(iIndexTableCreatedAt));
		tableObject.setUpdatedAt(cur.getLong(iIndexTableUpdatedAt));
		tableObject.setCurrentHandId(cur.getString(iIndexTableCurrentHandId));
		
		String  strPCash = cur.getString(iIndexTablePlayersCash);
		// An empty column skips the parsing, and setPlayersCash is not called at all. A stored
		// empty map is the text "{}", which is not empty and parses to an empty map.
		if(!strPCash.isEmpty()){
			Properties props = new Properties();
			// For example, "{p1=100, p2=50}" loses its braces to give "p1=100, p2=50". Each ", "
			// then becomes a newline, producing the two property lines p1=100 and p2=50. A key or
			// value that itself contains ", " would be split at that point too.
			try {
				// Format as properties file
				props.load(new StringReader(strPCash.substring(1, strPCash.length() -1).replace(", ", "\n")));
			} 
			catch (IOException e) {
				e.printStackTrace();
			}
			
			
			HashMap<String, Integer> playersCash = new HashMap<String, Integer>();
			for (Map.Entry<Object, Object> e : props.entrySet())
			{
				Log.i(TAG, "the value: " + e.getValue());
				// The keys "undefined" and "null" are dropped. A value of "null" becomes 0, and
				// any other value must parse as an int, or Integer.valueOf throws
				// NumberFormatException. For example, "{p1=null, undefined=5}" yields {p1=0}.
				if(e.getKey().equals("undefined") == false && e.getKey() != null && e.getKey().equals("null") == false)
					playersCash.put((String)e.getKey(), e.getValue().equals("null") ? 0 : Integer.valueOf(e.getValue().toString()));

			}

		
			tableObject.setPlayersCash(playersCash);
		}
		
		
		tableObject.setDefaultBuyInAmount(cur.getInt(iIndexTableDefaultBuyIn));
		tableObject.setCreatorId(cur.getString(iIndexTableCreatorId));
		tableObject.setTableName(cur.getString(iIndexTableName));
    	
		return tableObject;
    }
    
    /**
     * Rebuilds a hand from the current row, splitting the player and card columns with
     * convertStringToArray. A stored "" gives a one-element array holding "", not an empty array.
     */
    private HandObject getHandFromCursor(Cursor cur){
    	int iIndexHandObjectId = cur.getColumnIndex(fDatabaseHelper.fldHandObjectId);
		int iIndexHandCreatedAt = cur.getColumnIndex(fDatabaseHelper.fldHandCreatedAt);
		int iIndexHandUpdatedAt = cur.getColumnIndex(fDatabaseHelper.fldHandUpdatedAt);
		int iIndexHandPlayingPlayers = cur.getColumnIndex(fDatabaseHelper.fldHandPlayingPlayers);
		int iIndexHandCurrentPlayerIndex = cur.getColumnIndex(fDatabaseHelper.fldHandCurrentPlayerIndex);
		int iIndexHandIsCall = cur.getColumnIndex(fDatabaseHelper.fldHandIsCall);
		int iIndexHandCallAmount = cur.getColumnIndex(fDatabaseHelper.fldHandCallAmount);
		int iIndexHandMyCards = cur.getColumnIndex(fDatabaseHelper.fldHandMyCards);
		int iIndexHandOpenCards = cur.getColumnIndex(fDatabaseHelper.fldHandOpenCards);
		int iIndexHandTableId = cur.getColumnIndex(fDatabaseHelper.fldHandTableId);
		int iIndexHandPotSize = cur.getColumnIndex(fDatabaseHelper.fldHandPotSize);
		int iIndexHandShouldUpdateFromParse = cur.getColumnIndex(fDatabaseHelper.fldHandShouldUpdateFromParse);
		
		
		HandObject handObject = new HandObject();
		handObject.setObjectId(cur.getString(iIndexHandObjectId));
		handObject.setCreatedAt(cur.getLong(iIndexHandCreatedAt));
		handObject.setUpdatedAt(cur.getLong(iIndexHandUpdatedAt));
		handObject.setPlayingPlayers(PokerTimeDBLogic.convertStringToArray(cur.getString(iIndexHandPlayingPlayers)));
		handObject.setCurrentPlayerIndex(cur.getInt(iIndexHandCurrentPlayerIndex));
		handObject.setIsCall(cur.getInt(iIndexHandIsCall) == 1);
		handObject.setCallAmount(cur.getInt(iIndexHandCallAmount));
		handObject.setMyCards(PokerTimeDBLogic.convertStringToArray(cur.getString(iIndexHandMyCards)));
		handObject.setOpenCards(PokerTimeDBLogic.convertStringToArray(cur.getString(iIndexHandOpenCards)));
		handObject.setTableId(cur.getString(iIndexHandTableId));
		handObject.setPotSize(cur.getInt(iIndexHandPotSize));
		// Integer flags are read as true only when the stored value is exactly 1.
		handObject.setShouldUpdateFromParse(cur.getInt(iIndexHandShouldUpdateFromParse) == 1);
		
		
		return handObject;
    	
    }
    
    /**
     * Maps the five card columns of the current row. The cursor must already be positioned.
     */
    private CardObject getCardFromCursor(Cursor cur){
    	
    	int iIndexCardObjectId 		= cur.getColumnIndex(fDatabaseHelper.fldCardObjectId);
		int iIndexCardCreatedAt 	= cur.getColumnIndex(fDatabaseHelper.fldCardCreatedAt);
		int iIndexCardUpdatedAt 	= cur.getColumnIndex(fDatabaseHelper.fldCardUpdatedAt);
		int iIndexCardName 			= cur.getColumnIndex(fDatabaseHelper.fldCardName);
		int iIndexCardUrl 			= cur.getColumnIndex(fDatabaseHelper.fldCardImageUrl);
		
		CardObject cardObj = new CardObject();
		cardObj.setObjectId(cur.getString(iIndexCardObjectId));
		cardObj.setCreatedAt(cur.getLong(iIndexCardCreatedAt));
		cardObj.setUpdatedAt(cur.getLong(iIndexCardUpdatedAt));
		cardObj.setCardName(cur.getString(iIndexCardName));
		cardObj.setCardImageUrl(cur.getString(iIndexCardUrl));
		
		return cardObj;
    }
    
    
    /**
     * Maps every message column back into an object, and each flag is true only when its stored
     * int is 1. The card columns are split only when they are non-null, so a NULL column leaves
     * the object's own default for that array.
     */
    private MessageObject getMessageFromCursor(Cursor cur){
    	int iIndexMessageInternalId 		= cur.getColumnIndex(fDatabaseHelper.fldMessageInternalId);
    	int iIndexMessageObjectId 			= cur.getColumnIndex(fDatabaseHelper.fldMessageObjectId);
		int iIndexMessageCreatedAt 			= cur.getColumnIndex(fDatabaseHelper.fldMessageCreatedAt);
		int iIndexMessageTableId 			= cur.getColumnIndex(fDatabaseHelper.fldMessageTableId);
		int iIndexMessageSenderId 			= cur.getColumnIndex(fDatabaseHelper.fldMessageSenderId);
		int iIndexMessagePendingSend 		= cur.getColumnIndex(fDatabaseHelper.fldMessagePendingSend);
		int iIndexMessageText 				= cur.getColumnIndex(fDatabaseHelper.fldMessageText);
		int iIndexMessageTimeMS 			= cur.getColumnIndex(fDatabaseHelper.fldMessageTimeMS);
		int iIndexMessageIsSeen 			= cur.getColumnIndex(fDatabaseHelper.fldMessageIsSeen);
		int iIndexMessageType 				= cur.getColumnIndex(fDatabaseHelper.fldMessageType);
		int iIndexMessageIsFailedSend 		= cur.getColumnIndex(fDatabaseHelper.fldMessageFailedSend);
		int iIndexMessageUserCash 			= cur.getColumnIndex(fDatabaseHelper.fldMessageUserCash);
		int iIndexMessageWinnerCards 		= cur.getColumnIndex(fDatabaseHelper.fldMessageWinnerCards);
		int iIndexMessageOpenCards 		    = cur.getColumnIndex(fDatabaseHelper.fldMessageOpenCards);
		int iIndexMessageLocalGUID 			= cur.getColumnIndex(fDatabaseHelper.fldMessageInternalGUID);
		
		
		MessageObject messageObject = new MessageObject();
		messageObject.setCreatedAt(cur.getLong(iIndexMessageCreatedAt));
		messageObject.setAndroidLocalId(cur.getInt(iIndexMessageInternalId));
		messageObject.setObjectId(cur.getString(iIndexMessageObjectId));
		messageObject.setTableId(cur.getString(iIndexMessageTableId));		
		messageObject.setSenderId(cur.getString(iIndexMessageSenderId));
		int pendingToSendValue = cur.getInt(iIndexMessagePendingSend);
		messageObject.setIsPendingSend(pendingToSendValue == 1);
		messageObject.setMessageTxt(cur.getString(iIndexMessageText));

		messageObject.setMessageTime(cur.getLong(iIndexMessageTimeMS));
		int isSeen = cur.getInt(iIndexMessageIsSeen);
		messageObject.setIsSeen(isSeen == 1);
		
		messageObject.setMessageType(cur.getInt(iIndexMessageType));
		
		messageObject.setIsSendingFailed(cur.getInt(iIndexMessageIsFailedSend) == 1);
		messageObject.setUserCash(cur.getInt(iIndexMessageUserCash));

        if(cur.getString(iIndexMessageWinnerCards) != null){
		    messageObject.setWinnerCards(PokerTimeDBLogic.convertStringToArray(cur.getString(iIndexMessageWinnerCards)));
        }

        if(cur.getString(iIndexMessageOpenCards) != null){
		    messageObject.setOpenCards(PokerTimeDBLogic.convertStringToArray(cur.getString(iIndexMessageOpenCards)));
        }

		messageObject.setLocalGUID(cur.getString(iIndexMessageLocalGUID));
    	
    	
    	return messageObject;
    }
    
    /////////////////////////////////////
    //         Update Entities
    /////////////////////////////////////
    public void UpdateMessageError(MessageObject theMessage){
    	
    	// Writes only the failed-send flag. It matches on the local GUID rather than the server
    	// id, so a message that never reached the server can still be found.
    	ContentValues messageValues = new ContentValues();
		
		
    	messageValues.put(fDatabaseHelper.fldMessageFailedSend, theMessage.isSendingFailed() ? 1 : 0);
		int numOfRowsAffected = fDBRW.update(fDatabaseHelper.tblMessages, messageValues, fDatabaseHelper.fldMessageInternalGUID + "=?" , new String[]{ String.valueOf(theMessage.getLocalGUID()) });
		Log.i(TAG, numOfRowsAffected + " rows changed");
    }
    
    /**
     * Used once the server has accepted a message. Stores the server's object id, created time and
     * player cash on the row with this local GUID and clears both the pending and failed flags.
     * Returns how many rows changed, which is 0 when no row has that GUID.
     */
    public int UpdateMessageSent(String androidLocalGUID, String objectId, long createdAt, int playerCash){
    	
    	ContentValues messageValues = new ContentValues();
    	
    	messageValues.put(fDatabaseHelper.fldMessageObjectId, objectId);
    	messageValues.put(fDatabaseHelper.fldMessageCreatedAt, createdAt);
    	// Mark this message as NOT pending
    	messageValues.put(fDatabaseHelper.fldMessagePendingSend, 0);
        messageValues.put(fDatabaseHelper.fldMessageFailedSend, 0);
    	messageValues.put(fDatabaseHelper.fldMessageUserCash, playerCash);
    	
		int numOfRowsAffected = fDBRW.update(fDatabaseHelper.tblMessages, messageValues, fDatabaseHelper.fldMessageInternalGUID + "=?", new String[]{ String.valueOf(androidLocalGUID) });
    	
    	Log.i(TAG, numOfRowsAffected + " rows changed");
    	
    	return numOfRowsAffected;
    }
    
    // Helper functions
    public static String convertArrayToString(String[] array){
        // Builds "a__,__b__,__c" from {a,b,c} by appending the separator after every element but
        // the last. Null and empty arrays both give "", so the two cannot be told apart when the
        // string is read back.
        String str = "";
        if (array == null || array.length == 0 ) return str;
        for (int i = 0; i < array.length; i++) {
            str = str + array[i];
            // Do not append the separator after the last element
            if(i<array.length-1){
                str = str + PokerTimeDBLogic.strSeparator;
            }
        }
        return str;
     }
     
    /**
     * Inverse of convertArrayToString: "Ah__,__Kd" gives {"Ah","Kd"}. String.split treats the
     * separator as a regex, which matches it literally here, and drops trailing empty strings. The
     * input "" yields {""}, and a null str throws NullPointerException.
     */
    public static String[] convertStringToArray(String str){
        return str.split(PokerTimeDBLogic.strSeparator);
    }
    
    public UserObject updateUser(UserObject newUser) {
    	// Overwrites picture URL, name and cash on the row with this user's object id. It returns
    	// the argument itself rather than a reread row, and inserts nothing when no row matches.
    	ContentValues userVals = new ContentValues();
    	
    	userVals.put(fDatabaseHelper.fldUserProfileImageUrl, newUser.getProfilePicUrl());
    	userVals.put(fDatabaseHelper.fldUserPersonName, newUser.getName());
    	userVals.put(fDatabaseHelper.fldUserCash, newUser.getUserCash());
    	
    	int numOfRowsAffected = fDBRW.update(fDatabaseHelper.tblUsers, userVals, fDatabaseHelper.fldUserObjectId + "=?", new String[]{ String.valueOf(newUser.getObjectId()) });
    	Log.i(TAG, numOfRowsAffected + " rows changed");
    	return newUser;
	}
    
    /**
     * Converts a server message into a MessageObject marked as not pending. The sender is set only
     * when a theUser field exists. Winner and open cards from the server are split on a plain
     * comma, not on strSeparator, so "Ah,Kd" gives {"Ah","Kd"}.
     */
    public MessageObject messageObjectFromParseObject(ParseObject parseObject){
    	
    	MessageObject theMessage 		= new MessageObject();
    	theMessage.setObjectId(parseObject.getObjectId());
    	// getCreatedAt() must be non-null here, and so must the theTable pointer that is read
    	// below.
    	theMessage.setCreatedAt(parseObject.getCreatedAt().getTime());
    	if(parseObject.has("theUser")){
    		theMessage.setSenderId(parseObject.getParseUser("theUser").getObjectId());
    	}
    	theMessage.setMessageType(parseObject.getInt("messageType"));
    	theMessage.setIsPendingSend(false);
    	theMessage.setMessageTxt(parseObject.getString("theMessage"));
    	theMessage.setTableId(parseObject.getParseObject("theTable").getObjectId());
    	theMessage.setUserCash(parseObject.getInt("playerCash"));
        // Got winner cards ?
        if(parseObject.has("winnerCards")){
        	theMessage.setWinnerCards(parseObject.getString("winnerCards").split(","));
        	// If we have a winner card, we might have open cards in the same time
        	if(parseObject.has("openCards")){
        		theMessage.setOpenCards(parseObject.getString("openCards").split(","));
        	}
        }
        
        return theMessage;
    }
    
    public UserObject UserObjectFromParseObject(ParseUser parseUser) {
		// Copies name, object id and cash. The picture URL is set only when a profilePic file
		// exists; otherwise it stays at UserObject's default.
		UserObject newUser = new UserObject();    	    	
    	if(parseUser.getParseFile("profilePic") != null){
    		newUser.setProfilePicUrl(parseUser.getParseFile("profilePic").getUrl());
    	}
    	newUser.setName(parseUser.getString("name"));
    	newUser.setObjectId(parseUser.getObjectId());
    	newUser.setUserCash(parseUser.getInt("cash"));
    	
        return newUser;
	}
    
    public void updateHandWithHandObject(HandObject theHand){

    	// Rewrites every stored hand column from the object except the should-update flag,
    	// matching on the hand's object id. Nothing is inserted when no row has that id.
    	ContentValues handVals 	= new ContentValues();
		
    	
    	handVals.put(fDatabaseHelper.fldHandObjectId, theHand.getObjectId());
    	handVals.put(fDatabaseHelper.fldHandCreatedAt, theHand.getCreatedAt());
    	handVals.put(fDatabaseHelper.fldHandUpdatedAt, theHand.getUpdatedAt());
    	handVals.put(fDatabaseHelper.fldHandTableId, theHand.getTableId());
    	handVals.put(fDatabaseHelper.fldHandPlayingPlayers, PokerTimeDBLogic.convertArrayToString(theHand.getPlayingPlayers()));
    	handVals.put(fDatabaseHelper.fldHandCurrentPlayerIndex, theHand.getCurrentPlayerIndex());
    	handVals.put(fDatabaseHelper.fldHandIsCall, theHand.isCall() ? 1 : 0);
    	handVals.put(fDatabaseHelper.fldHandCallAmount, theHand.getCallAmount());
    	handVals.put(fDatabaseHelper.fldHandMyCards, PokerTimeDBLogic.convertArrayToString(theHand.getMyCards()));
    	handVals.put(fDatabaseHelper.fldHandOpenCards, PokerTimeDBLogic.convertArrayToString(theHand.getOpenCards()));
    	handVals.put(fDatabaseHelper.fldHandPotSize, theHand.getPotSize());
    	
    	int numOfRowsAffected = fDBRW.update(fDatabaseHelper.tblHands, handVals, fDatabaseHelper.fldHandObjectId + "=?", new String[]{ String.valueOf(theHand.getObjectId()) });
    	Log.i(TAG, numOfRowsAffected + " rows changed");
    
    }
    

	public void UpdateHandWithNewParseObject(ParseObject handObject) {

    	// Writes the same columns with the same match as updateHandWithHandObject, but first
    	// builds the hand with HandObjectFromParseObject. That builder returns null for a null
    	// argument, so the argument must not be null here.
    	HandObject theHand = HandObjectFromParseObject(handObject);
    	
    	ContentValues handVals 	= new ContentValues();
		
    	
    	handVals.put(fDatabaseHelper.fldHandObjectId, theHand.getObjectId());
    	handVals.put(fDatabaseHelper.fldHandCreatedAt, theHand.getCreatedAt());
    	handVals.put(fDatabaseHelper.fldHandUpdatedAt, theHand.getUpdatedAt());
    	handVals.put(fDatabaseHelper.fldHandTableId, theHand.getTableId());
    	handVals.put(fDatabaseHelper.fldHandPlayingPlayers, PokerTimeDBLogic.convertArrayToString(theHand.getPlayingPlayers()));
    	handVals.put(fDatabaseHelper.fldHandCurrentPlayerIndex, theHand.getCurrentPlayerIndex());
    	handVals.put(fDatabaseHelper.fldHandIsCall, theHand.isCall() ? 1 : 0);
    	handVals.put(fDatabaseHelper.fldHandCallAmount, theHand.getCallAmount());
    	handVals.put(fDatabaseHelper.fldHandMyCards, PokerTimeDBLogic.convertArrayToString(theHand.getMyCards()));
    	handVals.put(fDatabaseHelper.fldHandOpenCards, PokerTimeDBLogic.convertArrayToString(theHand.getOpenCards()));
    	handVals.put(fDatabaseHelper.fldHandPotSize, theHand.getPotSize());
    	
    	int numOfRowsAffected = fDBRW.update(fDatabaseHelper.tblHands, handVals, fDatabaseHelper.fldHandObjectId + "=?", new String[]{ String.valueOf(theHand.getObjectId()) });
    	Log.i(TAG, numOfRowsAffected + " rows changed");
    }

	/**
	 * Marks a message as seen by its server object id, so this reaches only messages that already
	 * have one.
	 */
	public void setMessageSeen(MessageObject theMessageObject) {
		ContentValues messageValues = new ContentValues();
		
		messageValues.put(fDatabaseHelper.fldMessageIsSeen, 1);
		
		
		int numOfRowsAffected = fDBRW.update(fDatabaseHelper.tblMessages, messageValues, fDatabaseHelper.fldMessageObjectId + "=?", new String[]{ String.valueOf(theMessageObject.getObjectId()) });
		Log.i(TAG, numOfRowsAffected + " rows changed");
	}

	public void updateHandShouldUpdateFromParse(String handId,
			boolean shouldUpdate) {
		// Sets the column that getHandFromCursor reads back into shouldUpdateFromParse. No other
		// method in this class writes that column.
		ContentValues handVals = new ContentValues();
		
		handVals.put(fDatabaseHelper.fldHandShouldUpdateFromParse, shouldUpdate ? 1 : 0);
		
		int numOfRowsAffected = fDBRW.update(fDatabaseHelper.tblHands, handVals, fDatabaseHelper.fldHandObjectId + "=?", new String[]{ String.valueOf(handId) });
		Log.i(TAG, numOfRowsAffected + " rows changed");
		
	}

	public void updateTableWithTableObject(TableObject tableObject) {
		
		// Rewrites every table column for the row with this object id, storing the players' cash
		// as its Map.toString text. Nothing is inserted when no row matches.
		ContentValues tableValues = new ContentValues();
				
		tableValues.put(fDatabaseHelper.fldTableObjectId, tableObject.getObjectId());
		tableValues.put(fDatabaseHelper.fldTableCreatedAt, tableObject.getCreatedAt());
		tableValues.put(fDatabaseHelper.fldTableUpdatedAt, tableObject.getUpdatedAt());
		tableValues.put(fDatabaseHelper.fldTableCreatorId, tableObject.getCreatorId());
		tableValues.put(fDatabaseHelper.fldTableCurrentHandId, tableObject.getCurrentHandId());
		tableValues.put(fDatabaseHelper.fldTableDefaultBuyIn, tableObject.getDefaultBuyInAmount());
		tableValues.put(fDatabaseHelper.fldTablePlayersCash, tableObject.getPlayersCash().toString());
		tableValues.put(fDatabaseHelper.fldTableName, tableObject.getTableName());
		
		int numOfRowsAffected = fDBRW.update(fDatabaseHelper.tblTables, tableValues, fDatabaseHelper.fldTableObjectId + "=?",  new String[]{ String.valueOf(tableObject.getObjectId()) });
		Log.i(TAG, numOfRowsAffected + " rows changed");
	}

	public void updateTableWithNewObjectFromParse(ParseObject parseObject) {
		
		// Builds the table with TableObjectFromParseObject and then writes it the same way as
		// updateTableWithTableObject. The server object must carry a playersCash map, because that
		// map's toString is stored.
		TableObject theTable = TableObjectFromParseObject(parseObject);
		
		ContentValues tableValues = new ContentValues();
				
		tableValues.put(fDatabaseHelper.fldTableObjectId, theTable.getObjectId());
		tableValues.put(fDatabaseHelper.fldTableCreatedAt, theTable.getCreatedAt());
		tableValues.put(fDatabaseHelper.fldTableUpdatedAt, theTable.getUpdatedAt());
		tableValues.put(fDatabaseHelper.fldTableCreatorId, theTable.getCreatorId());
		tableValues.put(fDatabaseHelper.fldTableCurrentHandId, theTable.getCurrentHandId());
		tableValues.put(fDatabaseHelper.fldTableDefaultBuyIn, theTable.getDefaultBuyInAmount());
		tableValues.put(fDatabaseHelper.fldTablePlayersCash, theTable.getPlayersCash().toString());
		tableValues.put(fDatabaseHelper.fldTableName, theTable.getTableName());
		
		int numOfRowsAffected = fDBRW.update(fDatabaseHelper.tblTables, tableValues, fDatabaseHelper.fldTableObjectId + "=?",  new String[]{ String.valueOf(theTable.getObjectId()) });
		Log.i(TAG, numOfRowsAffected + " rows changed");
	}

	public TableObject TableObjectFromParseObject(ParseObject currentTableObject) {
		
		// Returns null for a null argument. The server object must have a creator. currentHand is
		// optional, and a missing tableName becomes "".
		TableObject theResult = null;
		
		if(currentTableObject != null){
			theResult = new TableObject();
        	theResult.setObjectId(currentTableObject.getObjectId());
        	theResult.setCreatedAt(currentTableObject.getCreatedAt().getTime());
        	theResult.setUpdatedAt(currentTableObject.getUpdatedAt().getTime());
        	theResult.setCreatorId(currentTableObject.getParseUser("creator").getObjectId());
        	// The server value is cast directly to a HashMap, so a value of any other map type
        	// would fail the cast.
        	theResult.setPlayersCash((HashMap<String, Integer>)currentTableObject.get("playersCash"));
        	theResult.setDefaultBuyInAmount(currentTableObject.getInt("defaultBuyIn"));
        	if(currentTableObject.getParseObject("currentHand") != null){
        		theResult.setCurrentHandId(currentTableObject.getParseObject("currentHand").getObjectId());
        	}
        	
        	String tableName = currentTableObject.getString("tableName");
        	if(tableName == null)
        		tableName = "";
        	theResult.setTableName(tableName);
        }
		
		return theResult;
	}

	public HandObject HandObjectFromParseObject(ParseObject currentTableHand) 
	{
		
		// Flattens a server hand into a HandObject. For example, playersCards {me=[["Ah"],["Kd"]]}
		// gives myCards {"Ah","Kd"}, and openCards [["2c"],["7h"],["Js"]] gives {"2c","7h","Js"}.
		HandObject result = null;
    	if(currentTableHand == null){
    		result = null;
    	}
    	else
    	{
    		result = new HandObject();
         	result.setObjectId(currentTableHand.getObjectId());
         	
         	result.setCreatedAt(currentTableHand.getCreatedAt().getTime());
         	result.setUpdatedAt(currentTableHand.getUpdatedAt().getTime());
         
         	String[] playingPlayersStringList;
         	
         	// playingPlayers must be present on the server object, because its size() is read
         	// right away.
         	List<String> playingPlayers = currentTableHand.getList("playingPlayers");
         	playingPlayersStringList = new String[playingPlayers.size()];
    		
    		playingPlayersStringList = playingPlayers.toArray(playingPlayersStringList);
    		result.setPlayingPlayers(playingPlayersStringList);
    		
         	result.setCurrentPlayerIndex(currentTableHand.getInt("currentPlayerIndex"));
         	result.setTableId(currentTableHand.getParseObject("theTable").getObjectId());
         	result.setIsCall(currentTableHand.getBoolean("call"));
         	result.setCallAmount(currentTableHand.getInt("amountToCall"));
         	result.setPotSize(currentTableHand.getInt("potSize"));
         	
         	// Map of all players cards
         	HashMap<String, ArrayList<ArrayList<String>>> playersCards;
         	

         	// playersCards must be present. When the current user has no entry in it, myCards is
         	// left unset.
         	playersCards = (HashMap<String, ArrayList<ArrayList<String>>>) currentTableHand.get("playersCards");
         	// Find my cards
         	if(playersCards.containsKey(ParseUser.getCurrentUser().getObjectId())){
         		Log.i(TAG, "We have my cards");
         		
         		ArrayList<ArrayList<String>> myCardsArray;
         		ArrayList<String> arrayNormal;
         		myCardsArray = playersCards.get(ParseUser.getCurrentUser().getObjectId());
         		// we have card list array with 2 items
         		// simple arraylist with 2 items
         		arrayNormal = new ArrayList<String>();
         		// Only the first element of the first two inner lists is kept. Any further entries
         		// are ignored, and fewer than two throw IndexOutOfBoundsException.
         		arrayNormal.add(myCardsArray.get(0).get(0));
         		arrayNormal.add(myCardsArray.get(1).get(0));
         		
         				
                 // Generate String array from ArrayList        				
         		String[] myCards = new String[arrayNormal.size()];
         		myCards = arrayNormal.toArray(myCards);
         				
         		result.setMyCards(myCards);
         	}
                
    		
     		// When openCards is absent or empty, the open cards are left unset.
     		if(currentTableHand.getList("openCards") != null && currentTableHand.getList("openCards").size() > 0){
     			
     			ArrayList<ArrayList<String>> openCardsArray = (ArrayList<ArrayList<String>>)currentTableHand.get("openCards");
     			ArrayList<String> normalOpenCardsArray = new ArrayList<String>(openCardsArray.size());
     			
     			for (ArrayList<String> list : openCardsArray) {
     				// Each inner list contributes only its first element, and the list order is
     				// preserved.
     				normalOpenCardsArray.add(list.get(0));
				}
	            
				String[] openCards = new String[normalOpenCardsArray.size()];
	       		openCards = normalOpenCardsArray.toArray(openCards);
	       				
	       		result.setOpenCards(openCards);
	         		
    		}
     		
     		// Just read from Parse, so no need to read again
    		result.setShouldUpdateFromParse(false);
     	}
		return result;
	}

	public MessageObject ParseObjectToMessageObject(ParseObject curObj) {
		// Like messageObjectFromParseObject, but it marks the message as seen and copies the local
		// id and GUID sent with it. It uses "" as sender when theUser is absent and 0 for a
		// missing created time, and copies no card arrays.
		MessageObject messageObj = new MessageObject();
		messageObj.setObjectId(curObj.getObjectId());
		messageObj.setMessageType(curObj.getInt("messageType"));
		messageObj.setCreatedAt(curObj.getCreatedAt() == null ? 0 : curObj.getCreatedAt().getTime());
		messageObj.setIsPendingSend(false);
		messageObj.setIsSeen(true);
		messageObj.setMessageTxt(curObj.getString("theMessage"));
		messageObj.setAndroidLocalId(curObj.getInt("androidLocalId"));
		messageObj.setLocalGUID(curObj.getString("androidLocalGUID"));
		
		String senderId = "";
		if(curObj.getParseObject("theUser") != null){
			senderId = curObj.getParseObject("theUser").getObjectId();
		}
		
		messageObj.setSenderId(senderId);
		messageObj.setTableId(curObj.getParseObject("theTable").getObjectId());
    	// The message time is taken from the same created time, so both fields hold the same
    	// millisecond value.
    	messageObj.setMessageTime(curObj.getCreatedAt() != null ? curObj.getCreatedAt().getTime() : 0);
    	messageObj.setUserCash(curObj.getInt("playerCash"));
    	
		return messageObj;
	}

	public int deleteMessageObject(MessageObject theMessageObject) {
		
		// Deletes by local GUID first and returns the number of rows removed by whichever delete
		// ran last. String.valueOf of a null GUID binds the text "null", so the first delete then
		// matches only rows that store that text.
		int rowsRemoved = fDBRW.delete(
				fDatabaseHelper.tblMessages, 
				fDatabaseHelper.fldMessageInternalGUID + "=?" , 
				new String[]{ String.valueOf(theMessageObject.getLocalGUID()) });
		Log.i(TAG, rowsRemoved + " messages have been deleted");
		
		if(rowsRemoved == 0){
		  
		  Log.i(TAG, "Can't find message with GUID: " + theMessageObject.getLocalGUID());
		  
		  // The retry by local id runs only when nothing matched and the GUID is null. A message
		  // that has a GUID but no matching row is not retried.
		  if(theMessageObject.getLocalGUID() == null){
		    Log.i(TAG, "Trying with local id " + theMessageObject.getAndroidLocalId());
		    rowsRemoved = fDBRW.delete(fDatabaseHelper.tblMessages, fDatabaseHelper.fldMessageInternalId + "=?", new String[]{ String.valueOf(theMessageObject.getAndroidLocalId()) });
		  }
		}
		
		Log.i(TAG, "Rows Removed: " + rowsRemoved);

    	
    	
    	
    	return rowsRemoved;
	}
    public int deleteTableObject(String tableId) {
  		
  		// Deletes only the table row with this object id and returns the count. The table's
  		// messages and hands are left in place.
  		int rowsRemoved = fDBRW.delete(
  				fDatabaseHelper.tblTables, 
  				fDatabaseHelper.fldTableObjectId + "=?" , 
  				new String[]{ String.valueOf(tableId) });
  		Log.i(TAG, rowsRemoved + " table tables have been deleted");
  		
  		return rowsRemoved;
  	}
}
