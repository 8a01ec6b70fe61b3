/*
 * Robolectric tests of the lobby screen. Each test signs in, seeds data either in the local
 * database through dbLogic or on the backend through backend(), and then starts MainActivity with
 * lobby(). It then checks the lobby lists, the new-table and store windows and the intents the
 * screen starts. The helpers table, hand and message write straight into the local database, so
 * the lobby can read them on start without a network fetch. Tests that change backend class
 * permissions put them back in a finally block, so later tests can read and create messages again.
 */
package com.cytetia.pokertime.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cytetia.pokertime.AppTestBase;
import com.cytetia.pokertime.R;
import com.cytetia.pokertime.utils.SharedPrefsHelper;
import com.parse.ParseInstallation;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.Callable;

import objects.HandObject;
import objects.MessageObject;
import objects.TableObject;
import objects.UserObject;

public class MainActivityTest extends AppTestBase {

    /**
     * Adds a cached table with an empty cash map. updatedAt is stored as given, so a test can show
     * that lobby order does not follow it.
     */
    private void table(String id, String name, String handId, long updatedAt) {
        TableObject table = new TableObject();
        table.setObjectId(id);
        table.setTableName(name);
        table.setCurrentHandId(handId);
        table.setUpdatedAt(updatedAt);
        table.setPlayersCash(new HashMap<String, Integer>());
        dbLogic.addTable(table);
    }

    /**
     * Adds a cached hand whose players are listed in seat order; currentPlayerIndex picks whose
     * turn it is, so index 0 with me first makes it my turn. The pot is fixed at 1500, which the
     * lobby row formats as $1.5K.
     */
    private void hand(String id, String tableId, int currentPlayerIndex, String... players) {
        HandObject hand = new HandObject();
        hand.setObjectId(id);
        hand.setTableId(tableId);
        hand.setPlayingPlayers(players);
        hand.setCurrentPlayerIndex(currentPlayerIndex);
        hand.setPotSize(1500);
        dbLogic.addHand(hand);
    }

    /**
     * Adds a cached message of type -1, the type a plain chat text is saved with. createdAt orders
     * tables by their last message, and seen decides whether the message adds to the unseen badge.
     */
    private void message(String tableId, String senderId, String text, long createdAt, boolean seen) {
        MessageObject message = new MessageObject();
        message.setTableId(tableId);
        message.setSenderId(senderId);
        message.setMessageTxt(text);
        message.setCreatedAt(createdAt);
        message.setIsSeen(seen);
        message.setMessageType(-1);
        dbLogic.addMessage(message);
    }

    /**
     * Reads the text of one TextView inside a row built by the adapter.
     */
    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Starts the lobby and runs the main looper through 2 seconds of simulated time, so work the
     * activity posts on start has run before any assertion.
     */
    private MainActivity lobby(Intent intent) throws Exception {
        final MainActivity main = start(MainActivity.class, intent).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return main;
    }

    @Test
    public void listsMyTablesMyTurnFirstThenNewestMessage() throws Exception {
        // signIn returns the intent to open next; the lobby is started with it only after every
        // row below is cached.
        Intent next = signIn("Ann Lee", uniquePhone());
        String me = myId();
        UserObject bob = new UserObject();
        bob.setObjectId("bob");
        bob.setName("Bob Smith");
        dbLogic.addUser(bob);

        table("tOld", "Old", "hOld", 1);                 // not my turn, older message
        hand("hOld", "tOld", 1, me, "bob");
        message("tOld", "bob", "old news", 1000, true);
        table("tNew", "New", "hNew", 2);                 // not my turn, newest message, 2 unseen
        hand("hNew", "tNew", 0, "bob", me);
        message("tNew", "bob", "hello there", 5000, false);
        message("tNew", "bob", "anyone?", 4000, false);
        table("tTurn", "", "hTurn", 3);                  // my turn, no name: named after Bob
        hand("hTurn", "tTurn", 0, me, "bob");
        table("tBare", "", null, 4);                     // no hand, no message
        // The mute flag is read from shared preferences under table_mute plus the table id, the
        // same key the table screen writes when muted. Here it makes the mute icon show on tBare's
        // row.
        SharedPrefsHelper.getInstance(app).PutBooleanInSharedPrefs("table_mute" + "tBare", true);

        MainActivity main = lobby(next);
        ListView list = (ListView) main.findViewById(R.id.lv_lobby_my_tables);
        ListAdapter adapter = list.getAdapter();
        assertEquals(4, adapter.getCount());
        String[] order = new String[4];
        for (int i = 0; i < 4; i++) {
            order[i] = ((TableObject) adapter.getItem(i)).getObjectId();
        }
        // The table where it is my turn comes first. The rest go by newest last message, 5000
        // before 1000, and the table with no message is last, even though tBare has the highest
        // updatedAt of 4.
        assertEquals("tTurn,tNew,tOld,tBare", String.join(",", order));

        View turnRow = adapter.getView(0, null, list);
        assertEquals("Bob Smith", text(turnRow, R.id.table_layout_table_name));
        assertEquals("1", text(turnRow, R.id.table_layout_unseen_messages));
        assertEquals("$1.5K", text(turnRow, R.id.table_layout_pot_size));

        View newRow = adapter.getView(1, null, list);
        // The status line shows the sender's first name and the newest text: hello there at 5000
        // rather than anyone? at 4000.
        assertEquals("Bob: hello there", text(newRow, R.id.table_layout_status_txt));
        assertEquals("2", text(newRow, R.id.table_layout_unseen_messages));

        View bareRow = adapter.getView(3, null, list);
        assertEquals("Unnamed Table", text(bareRow, R.id.table_layout_table_name));
        assertEquals(View.VISIBLE, bareRow.findViewById(R.id.table_layout_table_mute).getVisibility());
        // With no unseen message the badge is hidden rather than showing 0.
        assertEquals(View.GONE, bareRow.findViewById(R.id.table_layout_unseen_messages).getVisibility());
        // The no-tables message is hidden once any table is listed.
        assertEquals(View.GONE, main.findViewById(R.id.tv_main__notables_msg).getVisibility());

        // Tapping a row resets that table's unseen count in the database and opens TableActivity
        // with the table id in the objectId extra.
        list.performItemClick(newRow, 1, 0);
        assertEquals(0, dbLogic.GetNumOfUnseenMessagesForTable("tNew"));
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(TableActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("tNew", opened.getStringExtra("objectId"));
    }

    @Test
    public void manyTablesWhoseLastMessagesTieAreAllListed() throws Exception {
        Intent next = signIn("Ann", uniquePhone());
        // 32 tables whose last messages share only two timestamps, 2000 for even indexes and 1000
        // for odd ones, so many sort keys tie. Every table must still be listed, and t0, one of
        // the newest, comes first.
        for (int i = 0; i < 32; i++) {
            table("t" + i, "T" + i, null, 0);
            message("t" + i, "bob", "hi", i % 2 == 0 ? 2000 : 1000, true);
        }
        ListView list = (ListView) lobby(next).findViewById(R.id.lv_lobby_my_tables);
        assertEquals(32, list.getAdapter().getCount());
        assertEquals("t0", ((TableObject) list.getAdapter().getItem(0)).getObjectId());
    }

    @Test
    public void firstRunRestoresTablesHandsMessagesAndSenders() throws Exception {
        Intent next = signIn("Ann", uniquePhone());
        final String me = myId();
        // backend() calls the server directly and returns the parsed JSON reply. The username has
        // nanoTime appended so each run creates a new user.
        String bobId = backend("POST", "/users", "{\"username\":\"bob" + System.nanoTime() + "\",\"password\":\"pw\",\"name\":\"Bob\"}").getString("objectId");
        // Bob creates the table, and playersCash gives 500 to me and 700 to Bob.
        String tableId = backend("POST", "/classes/Table", "{\"creator\":" + pointer("_User", bobId)
                + ",\"tableName\":\"Restored\",\"defaultBuyIn\":1000,\"playersCash\":{\"" + me + "\":500,\"" + bobId + "\":700}}").getString("objectId");
        // The hand points at the table, and playersCards holds my two cards as nested arrays; the
        // first is expected back locally as Ah.
        String handId = backend("POST", "/classes/Hand", "{\"theTable\":" + pointer("Table", tableId) + ",\"playingPlayers\":[\"" + me + "\",\"" + bobId
                + "\"],\"currentPlayerIndex\":0,\"potSize\":40,\"call\":false,\"amountToCall\":0,\"playersCards\":{\"" + me + "\":[[\"Ah\"],[\"Kd\"]]}}").getString("objectId");
        // The table can be linked to its hand only once the hand exists, hence the separate PUT.
        backend("PUT", "/classes/Table/" + tableId, "{\"currentHand\":" + pointer("Hand", handId) + "}");
        // Seats me at the table through a TablePlayer row linking my user to it.
        backend("POST", "/classes/TablePlayer", "{\"theUser\":" + pointer("_User", me) + ",\"theTable\":" + pointer("Table", tableId) + "}");
        backend("POST", "/classes/Message", "{\"theUser\":" + pointer("_User", bobId) + ",\"theTable\":" + pointer("Table", tableId)
                + ",\"theMessage\":\"welcome\",\"messageType\":-1}");

        final MainActivity main = lobby(next);
        // Restoring runs in the background: wait until the one table and its last message are
        // cached, then separately until Bob's user row arrives.
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return dbLogic.getTables().size() == 1 && dbLogic.getTableLastMessage(dbLogic.getTables().get(0).getObjectId()) != null;
            }
        });
        final String theBob = bobId;
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return dbLogic.getUserById(theBob) != null;
            }
        });

        assertEquals(500, (int) dbLogic.getTableById(tableId).getPlayersCash().get(me));
        assertEquals("Ah", dbLogic.getHandById(handId).getMyCards()[0]);
        // Restored messages are stored as already seen, and the installation is subscribed to push
        // channels for the table and for Bob.
        assertTrue(dbLogic.getTableLastMessage(tableId).isSeen());
        assertTrue(ParseInstallation.getCurrentInstallation().getList("channels").contains("table_" + tableId));
        assertTrue(ParseInstallation.getCurrentInstallation().getList("channels").contains("user_" + bobId));
        ListView list = (ListView) main.findViewById(R.id.lv_lobby_my_tables);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Bob: welcome", text(list.getAdapter().getView(0, null, list), R.id.table_layout_status_txt));
    }

    @Test
    public void aFailedMessageRestoreClosesItsDialog() throws Exception {
        Intent next = signIn("Ann", uniquePhone());
        String tableId = backend("POST", "/classes/Table", "{\"creator\":" + pointer("_User", myId()) + ",\"playersCash\":{}}").getString("objectId");
        backend("POST", "/classes/TablePlayer", "{\"theUser\":" + pointer("_User", myId()) + ",\"theTable\":" + pointer("Table", tableId) + "}");
        // An empty find entry denies every client the find operation on Message, so the lobby's
        // message restore query fails while the other operations stay open.
        backend("PUT", "/schemas/Message", "{\"classLevelPermissions\":{\"find\":{},\"get\":{\"*\":true},\"create\":{\"*\":true},"
                + "\"update\":{\"*\":true},\"delete\":{\"*\":true},\"addField\":{\"*\":true}}}");
        try {
            lobby(next);
            // The failure shows a toast; once it has appeared, the latest dialog must no longer be
            // showing.
            idleUntil(new Callable<Boolean>() {
                public Boolean call() {
                    return ShadowToast.getTextOfLatestToast() != null;
                }
            });
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            // Puts find back for everyone so later tests can query messages.
            backend("PUT", "/schemas/Message", "{\"classLevelPermissions\":{\"find\":{\"*\":true},\"get\":{\"*\":true},\"create\":{\"*\":true},"
                    + "\"update\":{\"*\":true},\"delete\":{\"*\":true},\"addField\":{\"*\":true}}}");
        }
    }

    @Test
    public void showsMyCashAndOpensMyProfile() throws Exception {
        // A new user starts with 1000 in cash, shown as $1,000, and with no tables the empty-lobby
        // message is visible.
        MainActivity main = lobby(signIn("Cara Diaz", uniquePhone()));
        assertEquals("$1,000", ((TextView) main.findViewById(R.id.tv_main__actionbar_cash)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.tv_main__notables_msg).getVisibility());

        main.findViewById(R.id.civ_main_profile_pic).performClick();
        // getNextStartedActivity removes the intent it returns, so the menu item check below sees
        // only its own intent.
        Intent profile = shadowOf(main).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        shadowOf(main).clickMenuItem(R.id.action_profile);
        assertEquals(ProfileActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Starting ProfileActivity with the captured intent shows the signed-in name and the same
        // cash.
        ProfileActivity profileActivity = start(ProfileActivity.class, profile).get();
        assertEquals("Cara Diaz", ((TextView) profileActivity.findViewById(R.id.tv_profile_name)).getText().toString());
        assertEquals("$1,000", ((TextView) profileActivity.findViewById(R.id.tv_profile_cash)).getText().toString());
    }

    @Test
    public void joinsAndListsMyInvitations() throws Exception {
        String phone = uniquePhone();
        // The invitation is created for the phone number before Ann signs in with it, so the lobby
        // finds it on start.
        String bobId = backend("POST", "/users", "{\"username\":\"bob" + System.nanoTime() + "\",\"password\":\"pw\",\"name\":\"Bob\"}").getString("objectId");
        final String tableId = backend("POST", "/classes/Table", "{\"creator\":" + pointer("_User", bobId)
                + ",\"tableName\":\"Invited\",\"defaultBuyIn\":1000,\"playersCash\":{\"" + bobId + "\":1000}}").getString("objectId");
        final String invitationId = backend("POST", "/classes/TableInvitation", "{\"playerPhoneNumber\":\"" + phone + "\",\"theTable\":"
                + pointer("Table", tableId) + "}").getString("objectId");

        final MainActivity main = lobby(signIn("Ann", phone));
        final ListView invitations = (ListView) main.findViewById(R.id.lv_lobby_my_tables_invitations);
        // Joining runs in the background: wait until the table is cached and the backend
        // invitation has dismiss set.
        idleUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return dbLogic.getTableById(tableId) != null
                        && backend("GET", "/classes/TableInvitation/" + invitationId, null).optBoolean("dismiss");
            }
        });
        assertEquals(1, invitations.getAdapter().getCount());
        assertEquals("Join Table", ((TextView) invitations.getAdapter().getView(0, null, invitations)).getText().toString());
        JSONObject cash = backend("GET", "/classes/Table/" + tableId, null).getJSONObject("playersCash");
        // The backend cash map now has an entry for me.
        assertTrue(cash.has(myId()));

        // The click passes a null view with position 0, the only invitation.
        invitations.performItemClick(null, 0, 0);
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(main).peekNextStartedActivity() != null;
            }
        });
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(TableActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(tableId, opened.getStringExtra("objectId"));
    }

    @Test
    public void newTableWindowLeadsToFriendsOrStrangers() throws Exception {
        final MainActivity main = lobby(signIn("Ann", uniquePhone()));
        View window = main.findViewById(R.id.rl_newtable_window_conteiner);

        // The create button opens the new-table window, and the back key closes it.
        main.findViewById(R.id.b_createNewTable).performClick();
        assertEquals(View.VISIBLE, window.getVisibility());
        main.onBackPressed();
        assertEquals(View.GONE, window.getVisibility());

        main.findViewById(R.id.b_createNewTable).performClick();
        // Friends opens CreateNewTable at once. Strangers works with the backend first, so its
        // started intent is waited for.
        main.findViewById(R.id.tv_newtablewindows_friends).performClick();
        assertEquals(CreateNewTable.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        main.findViewById(R.id.tv_newtablewindows_strangers).performClick();
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(main).peekNextStartedActivity() != null;
            }
        });
        // The objectId in the started intent names a table that is cached locally, lists my cash
        // on the backend and has a push channel.
        String tableId = shadowOf(main).getNextStartedActivity().getStringExtra("objectId");
        assertNotNull(dbLogic.getTableById(tableId));
        assertTrue(backend("GET", "/classes/Table/" + tableId, null).getJSONObject("playersCash").has(myId()));
        assertTrue(ParseInstallation.getCurrentInstallation().getList("channels").contains("table_" + tableId));
    }

    @Test
    public void strangersWithoutCashOfferTheStoreAndBackGoesHome() throws Exception {
        MainActivity main = lobby(signIn("Ann", uniquePhone()));
        // Zero cash is set only in the local user row, and the strangers button still refuses with
        // it.
        UserObject me = dbLogic.getUserById(myId());
        me.setUserCash(0);
        dbLogic.updateUser(me);

        main.findViewById(R.id.tv_newtablewindows_strangers).performClick();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(alert);
        assertEquals("No cash", shadowOf(alert).getTitle().toString());
        // Accepting the No cash alert opens the store window instead of starting a table.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.rl_store_window_conteiner).getVisibility());
        assertEquals(null, shadowOf(main).getNextStartedActivity());

        // The first back press closes the store. The second, with no window open, sends a home
        // intent and finishes the activity.
        main.onBackPressed();
        assertEquals(View.GONE, main.findViewById(R.id.rl_store_window_conteiner).getVisibility());
        main.onBackPressed();
        assertTrue(shadowOf(main).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(main.isFinishing());
    }
}
