/*
 * Tests the local SQLite store: schema upgrades through PokerTimeDBHelper, and reading back
 * tables, hands and messages through dbLogic. The upgrade test builds every older schema by hand
 * and compares its columns with a database created fresh at version 6.
 */
package db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cytetia.pokertime.AppTestBase;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import objects.HandObject;
import objects.MessageObject;
import objects.TableObject;

public class PokerTimeDBTest extends AppTestBase {

    private static List<String> columns(SQLiteDatabase db, String table) {
        List<String> names = new ArrayList<>();
        Cursor cur = db.rawQuery("pragma table_info(" + table + ")", null);
        while (cur.moveToNext()) {
            names.add(cur.getString(cur.getColumnIndex("name")));
        }
        cur.close();
        java.util.Collections.sort(names);
        return names;
    }

    @Test
    public void upgradesEveryOlderVersionToTheCurrentSchema() {
        // A database created fresh at version 6 gives the reference column lists.
        SQLiteDatabase current = new PokerTimeDBHelper(app, "current.db", null, 6).getWritableDatabase();
        // Columns each version added to the messages and users tables
        String[][] added = {
                {},
                {"MessagesTable", "messageUserCash INT DEFAULT 0"},
                {"UsersTable", "userCash INT DEFAULT 0"},
                {"MessagesTable", "messageWinnerCards TEXT"},
                {"MessagesTable", "messageOpenCards TEXT"},
        };
        // Each old version starts from the version 1 tables and adds the columns of versions 1 to
        // oldVersion - 1. Version 3, for example, has messageUserCash and userCash but neither
        // card column.
        for (int oldVersion = 1; oldVersion <= 5; oldVersion++) {
            String name = "v" + oldVersion + ".db";
            SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath(name), null);
            old.execSQL("create table MessagesTable (_id INTEGER PRIMARY KEY, objectId TEXT, createdAt INT, groupId TEXT, senderId TEXT,"
                    + " pendingSend TEXT, messageText TEXT, messageTimeMS INT, isSeen INT, messageType INT, messageFailedSend INT)");
            old.execSQL("create table TheTable (_id INTEGER PRIMARY KEY, objectId TEXT, createdAt INT, updatedAt INT, tableName TEXT,"
                    + " currentHandID TEXT, tableCreatorId TEXT, defaultBuyIn INT, tablePlayersCash TEXT)");
            old.execSQL("create table HandTable (_id INTEGER PRIMARY KEY, objectId TEXT, createdAt INT, tableId TEXT, updatedAt INT, isCall INT,"
                    + " callAmount INT, playingPlayers TEXT, currentPlayerIndex INT, potSize INT, myCards TEXT, openCards TEXT, shouldUpdateHandFromParse INT)");
            old.execSQL("create table CardsTable (_id INTEGER PRIMARY KEY, cardObjectId TEXT, cardCreatedAt INT, cardUpdatedAt INT, cardUrl TEXT, cardName TEXT)");
            old.execSQL("create table UsersTable (_id INTEGER PRIMARY KEY, objectId TEXT, userName TEXT, userProfileImageUrl TEXT)");
            for (int version = 1; version < oldVersion; version++) {
                old.execSQL("alter table " + added[version][0] + " add column " + added[version][1]);
            }
            // The user row is inserted without a cash value; after the upgrade it must read 0.
            old.execSQL("insert into UsersTable (objectId, userName) values ('u1', 'Old User')");
            // Stamping the old version makes opening through the helper at version 6 run the
            // upgrade from oldVersion.
            old.setVersion(oldVersion);
            old.close();

            SQLiteDatabase upgraded = new PokerTimeDBHelper(app, name, null, 6).getWritableDatabase();
            assertEquals(6, upgraded.getVersion());
            for (String table : new String[]{"MessagesTable", "UsersTable"}) {
                // Only the messages and users tables are compared, the two that the added list
                // changes.
                assertEquals("from version " + oldVersion, columns(current, table), columns(upgraded, table));
            }
            Cursor user = upgraded.rawQuery("select userCash from UsersTable where objectId='u1'", null);
            assertTrue(user.moveToFirst());
            assertEquals(0, user.getInt(0));
            user.close();
        }
    }

    @Test
    public void tablesAndHandsComeBackAsStored() {
        TableObject table = new TableObject();
        table.setObjectId("t1");
        table.setTableName("Friday");
        table.setCurrentHandId("h1");
        HashMap<String, Integer> cash = new HashMap<>();
        cash.put("p1", 100);
        cash.put("p2", 50);
        table.setPlayersCash(cash);
        dbLogic.addTable(table);

        TableObject read = dbLogic.getTableById("t1");
        assertEquals("Friday", read.getTableName());
        // The players' cash map comes back equal to the one stored.
        assertEquals(cash, read.getPlayersCash());

        HandObject hand = new HandObject();
        hand.setObjectId("h1");
        hand.setTableId("t1");
        hand.setPlayingPlayers(new String[]{"p1", "p2"});
        hand.setMyCards(new String[]{"Ah", "Kd"});
        hand.setOpenCards(new String[]{"2c", "3c", "4c"});
        hand.setIsCall(true);
        hand.setCallAmount(20);
        dbLogic.addHand(hand);
        // The update-from-Parse flag is set by its own call after the hand is added.
        dbLogic.updateHandShouldUpdateFromParse("h1", true);

        HandObject readHand = dbLogic.getHandById("h1");
        assertEquals(Arrays.asList("Ah", "Kd"), Arrays.asList(readHand.getMyCards()));
        assertEquals(Arrays.asList("2c", "3c", "4c"), Arrays.asList(readHand.getOpenCards()));
        assertTrue(readHand.isCall());
        assertTrue(readHand.isShouldUpdateFromParse());

        // deleteTableObject returns the number of rows removed, 1 here.
        assertEquals(1, dbLogic.deleteTableObject("t1"));
        assertNull(dbLogic.getTableById("t1"));
    }

    /**
     * Adds a message whose text is m plus createdAt, so assertions can tell which row came back.
     */
    private MessageObject message(String tableId, String senderId, int type, long createdAt, String guid) {
        MessageObject message = new MessageObject();
        message.setTableId(tableId);
        message.setSenderId(senderId);
        message.setMessageType(type);
        message.setCreatedAt(createdAt);
        message.setMessageTxt("m" + createdAt);
        message.setLocalGUID(guid);
        dbLogic.addMessage(message);
        return message;
    }

    @Test
    public void messagesGoFromPendingToSentAndAreCountedPerTable() throws Exception {
        signIn("Dee", uniquePhone());
        String me = myId();

        message("t1", me, 0, 100, null);            // my check at t1
        message("t2", me, 2, 300, null);            // my newer fold at another table
        message("t1", "other", 0, 200, null);       // someone else's check
        MessageObject pending = message("t1", me, -1, 0, "guid-1");
        pending.setIsPendingSend(true);

        // My last action at t1 is the check at 100, because the newer fold belongs to t2. The
        // table's last message is the other player's check at 200.
        assertEquals("m100", dbLogic.getMyLastActionForTable("t1").getMessageTxt());
        assertEquals("m200", dbLogic.getTableLastMessage("t1").getMessageTxt());
        // One of t1's messages counts as unseen, and resetting the table clears it.
        assertEquals(1, dbLogic.GetNumOfUnseenMessagesForTable("t1"));
        dbLogic.ResetUnseenMessagesForTable("t1");
        assertEquals(0, dbLogic.GetNumOfUnseenMessagesForTable("t1"));

        pending.setIsSendingFailed(true);
        // UpdateMessageError writes the failed flag held in the object.
        dbLogic.UpdateMessageError(pending);
        assertTrue(dbLogic.getTableMessages("t1").get(2).isSendingFailed()); // newest first, unsent last

        // Marking a send done finds the row by its GUID, gives it the server id srv1 and the cash
        // 900, and clears both flags. It returns the number of rows changed, so an unknown GUID
        // gives 0.
        assertEquals(1, dbLogic.UpdateMessageSent("guid-1", "srv1", 400, 900));
        MessageObject sent = dbLogic.getMessageObjectById("srv1");
        assertFalse(sent.isPendingSend());
        assertFalse(sent.isSendingFailed());
        assertEquals(900, sent.getUserCash());
        assertEquals(0, dbLogic.UpdateMessageSent("no-such-guid", "srv2", 1, 1));

        // After the sent message is deleted, t1 keeps its two checks.
        assertEquals(1, dbLogic.deleteMessageObject(sent));
        assertEquals(2, dbLogic.getTableMessages("t1").size());
    }
}
