/*
 * Tests the app's push receiver by broadcasting Parse push intents whose JSON payload carries a
 * pushType from 0 to 4. Setup signs in, stores table t1 named "Friday" with my cash at 500, and
 * stores user bob named "Bob Smith". push() fills in the alert, sends the broadcast to this app's
 * package and idles the main looper once, so work the receiver does synchronously is finished
 * before the assertions. Pushes that lead to a backend fetch are awaited with idleUntil. Listeners
 * made by screen() log every call into one list, and that list is then compared as a single
 * string.
 */
package com.cytetia.pokertime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.cytetia.pokertime.activities.TableActivity;
import com.cytetia.pokertime.utils.SharedPrefsHelper;
import com.parse.ParseInstallation;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import objects.HandObject;
import objects.MessageObject;
import objects.TableObject;
import objects.UserObject;

public class CustomBroadcastRecieverTest extends AppTestBase {

    private String me;
    private SharedPrefsHelper prefs;
    private ShadowNotificationManager notifications;
    /**
     * Shared by every recorder from screen(), so the order of entries is the order of the
     * callbacks across screens.
     */
    private final List<String> told = new ArrayList<>();

    /** Records what a screen listening to pushes is told. */
    private CustomBroadcastReciever.PushRecievedInterFace screen(final String name) {
        // Each callback appends "<screen> <kind> <id>", e.g. "table message t1"; a message's own
        // id is not logged.
        return new CustomBroadcastReciever.PushRecievedInterFace() {
            public void onNewMessage(String tableId, String messageId) { told.add(name + " message " + tableId); }
            public void OnTableUpdate(String tableId) { told.add(name + " table " + tableId); }
            public void OnUpdateHand(String handId) { told.add(name + " hand " + handId); }
            public void OnUserUpdated(String userId) { told.add(name + " user " + userId); }
        };
    }

    @Before
    public void signInWithATable() throws Exception {
        signIn("Ann", uniquePhone());
        me = myId();
        prefs = SharedPrefsHelper.getInstance(app);
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // Only the signed-in user has cash on the table, and the 500 later reappears in the
        // expected auto action "All In $500".
        table("t1", "Friday");
        UserObject bob = new UserObject();
        bob.setObjectId("bob");
        bob.setName("Bob Smith");
        // The full name is stored so the notification text can be checked against its first word,
        // "Bob".
        dbLogic.addUser(bob);
    }

    private void table(String id, String name) {
        TableObject table = new TableObject();
        table.setObjectId(id);
        table.setTableName(name);
        HashMap<String, Integer> cash = new HashMap<>();
        cash.put(me, 500);
        table.setPlayersCash(cash);
        dbLogic.addTable(table);
    }

    private void push(JSONObject payload) throws Exception {
        // Every payload gets the same alert. Setting the package limits the broadcast to this
        // app's receivers.
        payload.put("alert", "PokerTime");
        app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("com.parse.Data", payload.toString()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JSONObject message(String tableId, String senderId, String text) throws Exception {
        // A pushType 0 chat message. The objectId includes nanoTime so each call makes a distinct
        // message row unless a test overrides it. createdAt 5000 and cash 700 are the values the
        // confirmation test expects to be copied into the stored row.
        return new JSONObject().put("pushType", 0).put("tableId", tableId).put("senderId", senderId).put("messageTxt", text)
                .put("messageType", -1).put("objectId", "m" + System.nanoTime()).put("createdAt", 5000).put("cash", 700);
    }

    @Test
    public void anotherPlayersMessageIsStoredAndNotifiedUnlessMuted() throws Exception {
        // Another player's message is expected to be stored as unseen and to raise a notification
        // with the table name as title, "Bob: hi there" as text, and a tap that opens
        // TableActivity for t1.
        push(message("t1", "bob", "hi there"));

        assertEquals("hi there", dbLogic.getTableLastMessage("t1").getMessageTxt());
        assertEquals(1, dbLogic.GetNumOfUnseenMessagesForTable("t1"));
        Notification shown = notifications.getAllNotifications().get(0);
        assertEquals("Friday", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Bob: hi there", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(TableActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("t1", tap.getStringExtra("objectId"));

        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // Muting is a boolean preference keyed "table_mute" plus the table id. The push's
        // createdAt of 6000 is later than the first message's 5000, and the test expects it stored
        // as the last message while no notification appears.
        prefs.PutBooleanInSharedPrefs("table_mute" + "t1", true);
        push(message("t1", "bob", "quiet").put("createdAt", 6000));
        assertEquals("quiet", dbLogic.getTableLastMessage("t1").getMessageTxt());
        assertTrue(notifications.getAllNotifications().isEmpty());

        // A table that is not in the local database gives the default "Poker Time!" title.
        push(message("t9", "bob", "from a table not stored yet"));
        assertEquals("Poker Time!", notifications.getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));

        // After sign-out the push is expected to be dropped, so the last message stays "quiet".
        com.parse.ParseUser.logOut();
        push(message("t1", "bob", "signed out"));
        assertEquals("quiet", dbLogic.getTableLastMessage("t1").getMessageTxt());
    }

    @Test
    public void theOpenTableOrTheLobbyIsToldInsteadOfANotification() throws Exception {
        // A table with an empty name also gets the "Poker Time!" title, as the t2 assertion below
        // expects.
        table("t2", "");
        CustomBroadcastReciever.thePushListener = screen("table");
        // With a table listener set and t1 as the current id, a t1 message only reaches the
        // listener. A t2 message reaches the listener too and also raises a notification.
        CustomBroadcastReciever.currentId = "t1";
        push(message("t1", "bob", "for the open table"));
        assertTrue(notifications.getAllNotifications().isEmpty());
        push(message("t2", "bob", "for another table"));
        assertEquals("Poker Time!", notifications.getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));

        CustomBroadcastReciever.thePushListener = null;
        // With only the lobby listener set, the message goes to the lobby and the notification
        // count stays at 1.
        CustomBroadcastReciever.thePushListenerLobby = screen("lobby");
        push(message("t2", "bob", "for the lobby"));
        assertEquals("[table message t1, table message t2, lobby message t2]", told.toString());
        assertEquals(1, notifications.getAllNotifications().size());
    }

    @Test
    public void myOwnMessageConfirmsItsPendingRow() throws Exception {
        MessageObject pending = new MessageObject();
        pending.setTableId("t1");
        pending.setSenderId(me);
        pending.setMessageTxt("mine");
        pending.setIsPendingSend(true);
        // The local GUID links this unsent row to the server's echo, which carries it back as
        // androidLocalGUID.
        pending.setLocalGUID("guid-7");
        dbLogic.addMessage(pending);

        // The echo is expected to turn the pending row into the server's id "srv7", clear its
        // pending flag and take createdAt and cash from the payload.
        push(message("t1", me, "mine").put("objectId", "srv7").put("androidLocalGUID", "guid-7"));
        MessageObject confirmed = dbLogic.getMessageObjectById("srv7");
        assertFalse(confirmed.isPendingSend());
        assertEquals(5000, confirmed.getCreatedAt());
        assertEquals(700, confirmed.getUserCash());

        // My own message without a GUID is expected to be added as a second row marked seen, and
        // my messages never raise a notification.
        push(message("t1", me, "sent elsewhere").put("objectId", "srv8"));
        assertTrue(dbLogic.getMessageObjectById("srv8").isSeen());
        assertEquals(2, dbLogic.getTableMessages("t1").size());
        assertTrue(notifications.getAllNotifications().isEmpty());
    }

    @Test
    public void aTableUpdateFetchesTheTableUnlessILeftIt() throws Exception {
        // Both tables are created on the backend with the master key. The second is marked with
        // the "table_leaving" preference, which should make its update push be ignored.
        final String tableId = backend("POST", "/classes/Table", "{\"creator\":" + pointer("_User", me)
                + ",\"tableName\":\"New\",\"playersCash\":{\"" + me + "\":1000}}").getString("objectId");
        String leftId = backend("POST", "/classes/Table", "{\"creator\":" + pointer("_User", me) + ",\"playersCash\":{}}").getString("objectId");
        prefs.PutBooleanInSharedPrefs("table_leaving" + leftId, true);

        push(new JSONObject().put("pushType", 1).put("tableId", leftId));
        push(new JSONObject().put("pushType", 1).put("tableId", tableId));
        // Waits until the table is stored and the installation is subscribed to the "table_<id>"
        // channel. By then the earlier push for the table being left has been handled, so its
        // absence can be checked.
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return dbLogic.getTableById(tableId) != null
                        && ParseInstallation.getCurrentInstallation().getList("channels").contains("table_" + tableId);
            }
        });
        assertEquals("New", dbLogic.getTableById(tableId).getTableName());
        assertNull(dbLogic.getTableById(leftId));
    }

    @Test
    public void aHandUpdateOnMyTurnSendsMyAutoAction() throws Exception {
        // On the server it is my turn (index 1 in playingPlayers), and the amount to call, 800, is
        // more than my 500 at the table.
        final String handId = backend("POST", "/classes/Hand", "{\"theTable\":" + pointer("Table", "t1") + ",\"playingPlayers\":[\"bob\",\""
                + me + "\"],\"currentPlayerIndex\":1,\"potSize\":60,\"call\":true,\"amountToCall\":800,\"playersCards\":{}}").getString("objectId");
        // The stored copy has no turn data, so only the pushed update can reveal that it is my
        // turn.
        HandObject stale = new HandObject();             // stored while it was Bob's turn
        stale.setObjectId(handId);
        stale.setTableId("t1");
        stale.setPlayingPlayers(new String[]{"bob", me});
        dbLogic.addHand(stale);
        prefs.PutIntInSharedPrefs("handAutoActions_" + handId, 3);   // call, or check

        // With auto action 3 saved, the test expects a pending message of type 3 reading "All In
        // $500", which is my whole 500 because the call of 800 is larger. It also expects the
        // saved action to be removed and the pot of 60 to be read from the server.
        push(new JSONObject().put("pushType", 2).put("handId", handId));
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return dbLogic.getMyLastActionForTable("t1") != null;
            }
        });
        MessageObject action = dbLogic.getMyLastActionForTable("t1");
        assertEquals(3, action.getMessageType());
        assertEquals("All In $500", action.getMessageTxt());
        assertTrue(action.isPendingSend());
        assertEquals(-1, prefs.GetIntFromSharedPrefs("handAutoActions_" + handId, -1));
        assertEquals(60, dbLogic.getHandById(handId).getPotSize());

        // The push names a hand the backend does not have. The row is stored after the push, and
        // the test waits for it to be flagged to update from Parse later.
        push(new JSONObject().put("pushType", 2).put("handId", "noSuchHand"));
        HandObject missing = new HandObject();
        missing.setObjectId("noSuchHand");
        dbLogic.addHand(missing);
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return dbLogic.getHandById("noSuchHand").isShouldUpdateFromParse();
            }
        });
    }

    @Test
    public void aUserUpdateRefreshesTheStoredUser() throws Exception {
        // A real user is created on the backend with name Robert and cash 42, while the local row
        // still holds the old name "Bob".
        final String bobId = backend("POST", "/users", "{\"username\":\"bob" + System.nanoTime() + "\",\"password\":\"pw\",\"name\":\"Robert\",\"cash\":42}").getString("objectId");
        UserObject old = new UserObject();
        old.setObjectId(bobId);
        old.setName("Bob");
        dbLogic.addUser(old);
        CustomBroadcastReciever.thePushListenerLobby = screen("lobby");

        // pushType 3 is expected to fetch the user, store the new name and cash, and tell the
        // lobby exactly once.
        push(new JSONObject().put("pushType", 3).put("objectId", bobId));
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return "Robert".equals(dbLogic.getUserById(bobId).getName());
            }
        });
        assertEquals(42, dbLogic.getUserById(bobId).getUserCash());
        assertEquals("[lobby user " + bobId + "]", told.toString());
    }

    @Test
    public void aHandInThePayloadIsStoredAndRanked() throws Exception {
        CustomBroadcastReciever.thePushListenerLobby = screen("lobby");
        // Cards are keyed by my user id, and each card is a one-element array.
        JSONObject cards = new JSONObject().put(me, new org.json.JSONArray("[[\"Ah\"],[\"Ad\"]]"));
        // pushType 4 carries the whole hand in the payload, so it is stored without a fetch.
        // playingPlayers is a comma-separated string.
        push(new JSONObject().put("pushType", 4).put("objectId", "h4").put("potSize", 30).put("isCall", false).put("callAmount", 0)
                .put("currentPlayerIndex", 0).put("playingPlayers", "bob," + me).put("tableId", "t1").put("createdAt", 1)
                .put("openCards", "2c,3c,Ac").put("playersCards", cards));

        assertEquals("Ah,Ad", String.join(",", dbLogic.getHandById("h4").getMyCards()));
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return prefs.GetStringFromSharedPrefs("handMyRankName" + "h4", null) != null;
            }
        });
        // My Ah and Ad with the open Ac make three aces. The rank name and the stored rank number
        // are saved as preferences keyed by hand id, and the lobby is told about the hand twice.
        assertEquals("Three of a Kind", prefs.GetStringFromSharedPrefs("handMyRankName" + "h4", null));
        assertEquals("4", prefs.GetStringFromSharedPrefs("handMyRankNum" + "h4", null));
        assertEquals("[lobby hand h4, lobby hand h4]", told.toString());

        // A hand with no cards for me is still stored, so its pot can be read back.
        push(new JSONObject().put("pushType", 4).put("objectId", "h5").put("potSize", 30).put("isCall", false).put("callAmount", 0)
                .put("currentPlayerIndex", 0).put("playingPlayers", "bob").put("tableId", "t1").put("createdAt", 1)
                .put("openCards", "2c,3c,Ac").put("playersCards", new JSONObject()));   // I only watch this hand
        assertEquals(30, dbLogic.getHandById("h5").getPotSize());
    }
}
