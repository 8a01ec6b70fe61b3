/*
 * Tests the table screen against one table that exists both on the backend and in the local cache.
 * seatMeAtATable creates the backend table and my TablePlayer row. It then caches the same table
 * with a hand, a user Bob and one chat message from him, so the screen can draw without fetching.
 * What the screen sends is read back from the backend with backendMessages. The tests cover
 * showing the hand, chat, turn actions and auto-actions, failed sends, muting and leaving.
 */
package com.cytetia.pokertime.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cytetia.pokertime.AppTestBase;
import com.cytetia.pokertime.CustomBroadcastReciever;
import com.cytetia.pokertime.R;
import com.cytetia.pokertime.utils.SharedPrefsHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;

import objects.HandObject;
import objects.MessageObject;
import objects.TableObject;
import objects.UserObject;

public class TableActivityTest extends AppTestBase {

    private String me;
    private String tableId;
    private HandObject hand;
    private SharedPrefsHelper prefs;

    @Before
    public void seatMeAtATable() throws Exception {
        signIn("Ann", uniquePhone());
        me = myId();
        prefs = SharedPrefsHelper.getInstance(app);
        // The backend table gets only a creator and a name; its cash and hand exist only in the
        // local cache below.
        tableId = backend("POST", "/classes/Table", "{\"creator\":" + pointer("_User", me) + ",\"tableName\":\"Friday\"}").getString("objectId");
        backend("POST", "/classes/TablePlayer", "{\"theUser\":" + pointer("_User", me) + ",\"theTable\":" + pointer("Table", tableId) + "}");

        TableObject table = new TableObject();
        table.setObjectId(tableId);
        table.setTableName("Friday");
        // The hand id is built from the table id, so both are unique per test.
        table.setCurrentHandId("hand-" + tableId);
        HashMap<String, Integer> cash = new HashMap<>();
        cash.put(me, 900);
        table.setPlayersCash(cash);
        dbLogic.addTable(table);

        hand = new HandObject();
        hand.setObjectId("hand-" + tableId);
        hand.setTableId(tableId);
        // Me in seat 0 and bob in seat 1; the turn test sets currentPlayerIndex to choose whose
        // turn it is.
        hand.setPlayingPlayers(new String[]{me, "bob"});
        hand.setMyCards(new String[]{"Ah", "Kd"});
        hand.setOpenCards(new String[]{"2c", "3c", "4c"});
        hand.setPotSize(40);
        // A pending call of 20 against a pot of 40, shown as To call: $20 and Pot: $40.
        hand.setIsCall(true);
        hand.setCallAmount(20);
        dbLogic.addHand(hand);

        UserObject bob = new UserObject();
        bob.setObjectId("bob");
        bob.setName("Bob");
        dbLogic.addUser(bob);
        MessageObject hi = new MessageObject();
        hi.setTableId(tableId);
        hi.setSenderId("bob");
        hi.setMessageTxt("hi");
        hi.setMessageType(-1);
        hi.setCreatedAt(1000);
        // A fixed objectId lets the first test look this message up and check that it was marked
        // seen.
        hi.setObjectId("m-" + tableId);
        dbLogic.addMessage(hi);
    }

    private ActivityController<TableActivity> open() {
        return start(TableActivity.class, new Intent().putExtra("objectId", tableId));
    }

    private ListView list(TableActivity screen) {
        return (ListView) screen.findViewById(R.id.lv_table_messages);
    }

    private JSONArray backendMessages() throws Exception {
        // The where clause filters messages by a pointer to this table and is URL-encoded for the
        // query string. order=createdAt returns them oldest first, so index 0 is the first one
        // sent.
        String where = URLEncoder.encode("{\"theTable\":" + pointer("Table", tableId) + "}", "UTF-8");
        return backend("GET", "/classes/Message?order=createdAt&where=" + where, null).getJSONArray("results");
    }

    private void waitForBackendMessages(final int count) throws Exception {
        // Sending runs in the background, so the backend is polled until exactly count messages
        // exist for this table.
        idleUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return backendMessages().length() == count;
            }
        });
    }

    @Test
    public void showsTheTableAndSendsChat() throws Exception {
        // The rank label is read from shared preferences under a key built from the hand id.
        prefs.PutStringInSharedPrefs("handMyRankName" + hand.getObjectId(), "High Card");
        ActivityController<TableActivity> controller = open();
        TableActivity screen = controller.get();

        assertEquals("Friday", screen.getTitle().toString());
        assertEquals("Pot: $40", ((TextView) screen.findViewById(R.id.tv_table_pot)).getText().toString());
        assertEquals("To call: $20", ((TextView) screen.findViewById(R.id.tv_table_call_amount)).getText().toString());
        assertEquals("High Card", ((TextView) screen.findViewById(R.id.tv_table_rank_name)).getText().toString());
        // With three open cards, slot 3 shows and slot 4 stays invisible.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.iv_table_open_card3).getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.iv_table_open_card4).getVisibility());
        // Opening the table marks Bob's message seen and registers this table as the receiver's
        // current id with a push listener, which pause clears again.
        assertTrue(dbLogic.getMessageObjectById("m-" + tableId).isSeen());
        assertEquals(tableId, CustomBroadcastReciever.currentId);
        assertNotNull(CustomBroadcastReciever.thePushListener);

        ((EditText) screen.findViewById(R.id.et_table_message)).setText("hello all");
        screen.findViewById(R.id.b_table_send).performClick();
        // The new message is listed at once as a pending row after Bob's, before the backend has
        // it.
        assertEquals(2, list(screen).getAdapter().getCount());
        MessageObject sent = (MessageObject) list(screen).getAdapter().getItem(1);
        assertEquals("hello all", sent.getMessageTxt());
        assertTrue(sent.isPendingSend());
        waitForBackendMessages(1);
        JSONObject saved = backendMessages().getJSONObject(0);
        // The saved message carries the local GUID, which ties the server row back to the pending
        // local one.
        assertEquals(sent.getLocalGUID(), saved.getString("androidLocalGUID"));
        assertEquals(-1, saved.getInt("messageType"));
        assertEquals(me, saved.getJSONObject("theUser").getString("objectId"));
        View row = list(screen).getAdapter().getView(1, null, list(screen));   // my pending row, reused for Bob's
        // The reused row is attached to a parent before the long click; once rebound to Bob's
        // message, its error-delete icon must be gone.
        new FrameLayout(screen).addView(list(screen).getAdapter().getView(0, row, list(screen)));
        row.performLongClick();
        assertEquals(View.GONE, row.findViewById(R.id.iv_message_layout_error_delete).getVisibility());

        screen.findViewById(R.id.b_table_send).performClick();   // empty text sends nothing
        assertEquals(2, dbLogic.getTableMessages(tableId).size());

        controller.pause();
        assertNull(CustomBroadcastReciever.thePushListener);
    }

    @Test
    public void onMyTurnActionsAreSentOtherwiseKeptAsAutoActions() throws Exception {
        hand.setCurrentPlayerIndex(1);                 // Bob's turn
        dbLogic.updateHandWithHandObject(hand);
        TableActivity screen = open().get();
        // While it is not my turn, each press only stores the button's index in the buttons array
        // as the auto action: check 0, fold 1, raise 2, call 3. Each press overwrites the last
        // one, and no message is sent.
        String autoKey = "handAutoActions_" + hand.getObjectId();
        int[] buttons = {R.id.b_table_check, R.id.b_table_fold, R.id.b_table_raise, R.id.b_table_call};
        for (int autoAction = 0; autoAction < buttons.length; autoAction++) {
            screen.findViewById(buttons[autoAction]).performClick();
            assertEquals(autoAction, prefs.GetIntFromSharedPrefs(autoKey, -1));
        }
        assertEquals(1, dbLogic.getTableMessages(tableId).size());

        hand.setCurrentPlayerIndex(0);                 // my turn now
        dbLogic.updateHandWithHandObject(hand);
        // Calls the push listener directly, as a hand-update push would, so the screen reloads the
        // hand and sees that it is my turn.
        CustomBroadcastReciever.thePushListener.OnUpdateHand(hand.getObjectId());
        assertEquals("Raise", ((TextView) screen.findViewById(R.id.b_table_raise)).getText().toString());
        screen.findViewById(R.id.b_table_call).performClick();
        // Call uses the pending amount of 20.
        assertEquals("You: Call $20", ((TextView) screen.findViewById(R.id.tv_table_last_action)).getText().toString());
        ((EditText) screen.findViewById(R.id.et_table_raise_amount)).setText("50");
        screen.findViewById(R.id.b_table_raise).performClick();
        screen.findViewById(R.id.b_table_fold).performClick();

        // Three actions reach the backend in order. Call 20 and raise 50 are both type 3 with
        // amountToRaise, and fold is type 2 with no amount, which optInt reads as 0. Each one
        // points at the hand.
        waitForBackendMessages(3);
        JSONArray saved = backendMessages();
        ArrayList<String> actions = new ArrayList<>();
        for (int i = 0; i < saved.length(); i++) {
            JSONObject action = saved.getJSONObject(i);
            actions.add(action.getInt("messageType") + ":" + action.optInt("amountToRaise") + ":" + action.getJSONObject("theHand").getString("objectId"));
        }
        String handId = hand.getObjectId();
        assertEquals("[3:20:" + handId + ", 3:50:" + handId + ", 2:0:" + handId + "]", actions.toString());
    }

    @Test
    public void aFailedSendCanBeResentOrDeleted() throws Exception {
        // An empty create entry stops every client from creating Message objects, so the send
        // below fails.
        backend("PUT", "/schemas/Message", "{\"classLevelPermissions\":{\"find\":{\"*\":true},\"get\":{\"*\":true},\"create\":{},"
                + "\"update\":{\"*\":true},\"delete\":{\"*\":true},\"addField\":{\"*\":true}}}");
        try {
            final TableActivity screen = open().get();
            ((EditText) screen.findViewById(R.id.et_table_message)).setText("lost");
            screen.findViewById(R.id.b_table_send).performClick();
            // Index 1 is the new message after Bob's; wait until it is marked failed.
            idleUntil(new Callable<Boolean>() {
                public Boolean call() {
                    return dbLogic.getTableMessages(tableId).get(1).isSendingFailed();
                }
            });
            ListView list = list(screen);
            View row = list.getAdapter().getView(1, null, list);
            assertEquals(View.VISIBLE, row.findViewById(R.id.iv_message_layout_error_delete).getVisibility());
            // Deleting a failed message removes it from the database and from the list, leaving
            // only Bob's.
            row.findViewById(R.id.iv_message_layout_error_delete).performClick();
            assertEquals(1, dbLogic.getTableMessages(tableId).size());
            assertEquals(1, list.getAdapter().getCount());
        } finally {
            // Restores create for everyone for later tests.
            backend("PUT", "/schemas/Message", "{\"classLevelPermissions\":{\"find\":{\"*\":true},\"get\":{\"*\":true},\"create\":{\"*\":true},"
                    + "\"update\":{\"*\":true},\"delete\":{\"*\":true},\"addField\":{\"*\":true}}}");
        }
    }

    @Test
    public void muteAndLeave() throws Exception {
        TableActivity screen = open().get();
        // Mute stores true under table_mute plus the table id and relabels the button Unmute.
        screen.findViewById(R.id.b_table_mute).performClick();
        assertTrue(prefs.GetBooleanFromSharedPrefs("table_mute" + tableId, false));
        assertEquals("Unmute", ((TextView) screen.findViewById(R.id.b_table_mute)).getText().toString());

        // Leaving sets a table_leaving flag, deletes the cached table and returns to MainActivity
        // at once. The backend TablePlayer row gets hideTable later, hence the polling.
        screen.findViewById(R.id.b_table_leave).performClick();
        assertTrue(prefs.GetBooleanFromSharedPrefs("table_leaving" + tableId, false));
        assertNull(dbLogic.getTableById(tableId));
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        idleUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                String where = URLEncoder.encode("{\"theTable\":" + pointer("Table", tableId) + "}", "UTF-8");
                return backend("GET", "/classes/TablePlayer?where=" + where, null).getJSONArray("results").getJSONObject(0).optBoolean("hideTable");
            }
        });
    }
}
