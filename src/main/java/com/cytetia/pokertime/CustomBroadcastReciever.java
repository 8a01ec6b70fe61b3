/*
 * Receives push broadcasts, parses their JSON payload and, by its pushType, syncs messages,
 * tables, hands or users from the Parse backend into the local database through PokerTimeDBLogic.
 * onReceive lazily creates dbLogic and sharedPrefs before HandlePush runs, and every helper below
 * depends on both being set. Screens register through the static listener fields and get
 * callbacks, some of them from inside Parse background callbacks. When no screen is listening, or
 * a message is for another table, it posts a system notification. When a hand update shows it is
 * the current user's turn, an auto action stored in shared preferences may be sent as a Message
 * object instead of notifying.
 */
package com.cytetia.pokertime;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.cytetia.pokertime.activities.TableActivity;
import com.cytetia.pokertime.utils.CircleTransformGlide;
import com.cytetia.pokertime.utils.GeneralUtils;
import com.cytetia.pokertime.utils.SharedPrefsHelper;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParsePush;
import com.parse.ParsePushBroadcastReceiver;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import db.PokerTimeDBLogic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;

import objects.HandObject;
import objects.MessageObject;
import objects.TableObject;
import objects.UserObject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * onReceive is overridden without calling super, so the base receiver's own push dispatch never
 * runs for broadcasts handled here.
 */
public class CustomBroadcastReciever extends ParsePushBroadcastReceiver {

    private static final String TAG = "pokerTime";
    /**
     * Created on the first onReceive and reused; the helpers assume it is non-null, so they must
     * only be reached through onReceive.
     */
    private PokerTimeDBLogic dbLogic;
    private SharedPrefsHelper sharedPrefs;
    /**
     * Written by the background image load and read in onPostExecute; reset to null before each
     * load so an older sender's picture is not reused.
     */
    Bitmap theBitmap = null;

    /**
     * Static, so it is shared by every receiver instance; null means no screen is listening. For
     * new messages and user updates this table listener takes priority over the lobby one.
     */
    public static PushRecievedInterFace thePushListener;
    public static PushRecievedInterFace thePushListenerLobby;

    /**
     * Compared with a message's table id in NotifyNewMessage whenever thePushListener is set, so
     * it must be non-null then.
     */
    public static String currentId;

    public CustomBroadcastReciever() {
        super();
    }

    /**
     * Callbacks are invoked directly from the handling code, including inside Parse query and
     * cloud-function callbacks, not posted to any particular thread.
     */
    public interface PushRecievedInterFace {
        void onNewMessage(String tableId, String messageId);
        void OnTableUpdate(String tableId);
        void OnUpdateHand(String handId);
        void OnUserUpdated(String userId);
    }

    /**
     * The "com.parse.Data" extra must parse as JSON with an "alert" string. A missing alert throws
     * JSONException, which is caught below, so HandlePush is skipped for such pushes.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("pokerTime", "Recivede !!! !");
        if (context != null && intent != null) {
            // Lazy creation happens here because a broadcast receiver's constructor has no
            // Context.
            if (dbLogic == null) {
                dbLogic = new PokerTimeDBLogic(context);
            }
            if (sharedPrefs == null) {
                sharedPrefs = SharedPrefsHelper.getInstance(context);
            }

            try {
                JSONObject json = new JSONObject(intent.getExtras().getString("com.parse.Data"));
                String alert = json.getString("alert");
                Log.i("pokerTime", "onReceive: alert: " + alert);

                HandlePush(context, json);

            } catch (JSONException e) {
                Log.e(TAG, "Error Getting Push With: " + e.getLocalizedMessage());
                e.printStackTrace();
            }

        } else {
            Log.w("pokerTime", "context or intent are null!");
        }
    }

    /**
     * Only logs; because onReceive does not call super, the base class would not route here from
     * this receiver.
     */
    @Override
    protected void onPushReceive(Context context, Intent intent) {
        Log.i("pokerTime", "shit shit shit! recieved parse push");
    }

    /**
     * A missing pushType throws JSONException back to onReceive. An unknown type is ignored.
     * Pushes are dropped while no user is logged in, because every branch compares ids with the
     * current user.
     */
    private void HandlePush(Context context, JSONObject json) throws JSONException {
        int pushType = json.getInt("pushType");
        Log.i(TAG, "HandlePush, Type: " + pushType);

        if (ParseUser.getCurrentUser() == null) {
            Log.w(TAG, "pushType : " + pushType + " but user is null! :( ");
            return;
        }

        // A message counts as new when messageType is 5 or the sender is someone else. Otherwise
        // it is the server's echo of our own message, and the local row is matched by
        // androidLocalGUID and marked sent.
        if (pushType == 0) { // Message..
            String senderId = json.getString("senderId");
            Log.i(TAG, "New Message! " + json.getString("messageTxt") + ", senderId: " + senderId +
                    ", my id: " + ParseUser.getCurrentUser().getObjectId());
            String tableId = json.getString("tableId");

            int messageType = json.getInt("messageType");
            if (messageType == 5 || !senderId.equals(ParseUser.getCurrentUser().getObjectId())) { // new message
                MessageObject theMessage = AddMessageToDB(json, false);
                NotifyNewMessage(context, theMessage);
            } else { // our message..
                Log.i(TAG, "This is our message! Set Sent to true and update objectId..");
                // Stays 0 when the push has no androidLocalGUID or no row matched, so the message
                // is inserted already marked seen.
                int rowAffected = 0;
                if (json.has("androidLocalGUID")) {
                    rowAffected = dbLogic.UpdateMessageSent(json.getString("androidLocalGUID"), json.getString("objectId"),
                            json.getLong("createdAt"), json.getInt("cash"));
                }

                if (rowAffected == 0) {
                    Log.w(TAG, "Could not find message.. adding");
                    AddMessageToDB(json, true);
                }

                // Both listeners are told of our own message with an empty message id, since no
                // local notification is needed.
                if (thePushListener != null) {
                    thePushListener.onNewMessage(tableId, "");
                }

                if (thePushListenerLobby != null) {
                    thePushListenerLobby.onNewMessage(tableId, "");
                }

            }

        } else if (pushType == 1) { // Update Table
            Log.i(TAG, "Update Table");
            String tableId = json.getString("tableId");
            // While "table_leaving" plus the id is true in prefs, table updates are ignored and
            // the table is not resubscribed.
            if (!sharedPrefs.GetBooleanFromSharedPrefs("table_leaving" + tableId, false)){
                GetTableById(tableId);
                // Runs right away; it does not wait for the table fetch above to finish.
                SubscribeToTable(tableId);
            }

        } else if (pushType == 2) { // Update Hand
            Log.i(TAG, "Update Hand");
            String handId = json.getString("handId");
            GetHandById(context, handId);

        } else if (pushType == 3) { // Update User
            Log.i(TAG, "Update User");
            String userId = json.getString("objectId");
            UpdateUserFromParseToDB(userId);
        } else if (pushType == 4) {
            Log.i(TAG, "update hand from gcml");
            HandObject theHand = UpdateHandFromGCM(json);
            HandleHandTurnAndPush(context, theHand);

            // Update Hand With My Ranking
            if (theHand.getMyCards() != null && theHand.getMyCards().length == 2) {
                String [] hand = GeneralUtils.getSingletonObject().join(theHand.getOpenCards(), theHand.getMyCards());
                RankHandInParse(context, theHand.getObjectId(), hand);
            }
        }
    }

    /**
     * Fetches the "_User" row asynchronously. A failed fetch is silently ignored, leaving the
     * local user as it was and notifying nobody.
     */
    private void UpdateUserFromParseToDB(String userId) {
        Log.i(TAG, "UpdateUserFromParseToDB: " + userId);

        ParseQuery queryForUser = ParseQuery.getQuery("_User");

        queryForUser.getInBackground(userId, new GetCallback<ParseUser>() {
            public void done(ParseUser user, ParseException e) {
                if (e == null) {
                    Log.i(TAG, "Updating user " + user.getObjectId() + ", In DB");
                    UserObject toUpdate = dbLogic.UserObjectFromParseObject(user);
                    dbLogic.updateUser(toUpdate);
                    Log.i(TAG, "Updated");

                    NotifyUserUpdated(userId);
                }
            }
        });
    }

    /**
     * Unlike the hand and table notifications, only one listener is called here: the table
     * listener if set, otherwise the lobby one.
     */
    private void NotifyUserUpdated(String userId) {
        if (thePushListener != null) {
            thePushListener.OnUserUpdated(userId);
        } else if (thePushListenerLobby != null){
            thePushListenerLobby.OnUserUpdated(userId);
        }
    }

    /**
     * Merges the push fields into the stored hand, or into a new one with the same objectId, and
     * then inserts or updates it. Each field read below is required. A missing one throws, the
     * rest are skipped, nothing is saved, and the partly filled hand is still returned.
     */
    private HandObject UpdateHandFromGCM(JSONObject json) {
        HandObject theHand = null;
        try {
            String objectId = json.getString("objectId");
            Log.i(TAG, "HandFromGCM objectId: " + objectId);

            theHand = dbLogic.getHandById(objectId);
            if (theHand == null) { // new hand from GCM
                Log.w(TAG, "We Are dealing with a new hand here..");
                theHand = new HandObject();
                theHand.setObjectId(objectId);

            }
            theHand.setPotSize(json.getInt("potSize"));
            theHand.setIsCall(json.getBoolean("isCall"));
            theHand.setCallAmount(json.getInt("callAmount"));
            theHand.setCurrentPlayerIndex(json.getInt("currentPlayerIndex"));
            // Split on commas: "a,b,c" gives three ids. An empty string gives one empty entry,
            // which HandleHandTurnAndPush then treats as a player id.
            theHand.setPlayingPlayers(json.getString("playingPlayers").split(","));
            theHand.setTableId(json.getString("tableId"));
            theHand.setCreatedAt(json.getLong("createdAt"));
            // Same split as playingPlayers, so "" becomes a single empty card string.
            theHand.setOpenCards(json.getString("openCards").split(","));

            // A push without playersCards, or without an entry for this user (a spectator or a
            // folded player), leaves the hand's cards as they are.
            Object playersCardsObj = json.opt("playersCards");
            if (playersCardsObj != null) {
                JSONObject playersCards = (JSONObject) playersCardsObj;
                Object myCards = playersCards.opt(ParseUser.getCurrentUser().getObjectId());
                if (myCards != null) {
                    Log.i(TAG, "We have my cards!");
                    // Takes characters 3–4 of the first comma piece and 2–3 of the second, so each
                    // card must sit at exactly those offsets in the sender's format. Shorter
                    // pieces throw StringIndexOutOfBoundsException, which is not caught here.
                    String firstCard = myCards.toString().split(",")[0].substring(3,5);
                    String secondCard =   myCards.toString().split(",")[1].substring(2,4);


                    ArrayList<String> myCardsNormArray = new ArrayList<String>();
                    myCardsNormArray.add(firstCard);
                    myCardsNormArray.add(secondCard);

                    String[] mycardsStrArr = new String[myCardsNormArray.size()];

                    theHand.setMyCards(myCardsNormArray.toArray(mycardsStrArr));
                }
            }


            Log.i(TAG, "hand ready");

            // The second lookup decides insert versus update, so a hand built fresh above is added
            // rather than updated.
            if (dbLogic.getHandById(theHand.getObjectId()) == null) {
                Log.i(TAG, "new hand. adding..");
                dbLogic.addHand(theHand);
            } else {
                Log.i(TAG, "updating hand..");
                dbLogic.updateHandWithHandObject(theHand);
            }

        } catch (JSONException e) {
            Log.e(TAG, "Error Updaing Hand With : " + e.getLocalizedMessage());
            e.printStackTrace();
        }

        return theHand;
    }

    /**
     * Clears the stored rank number and name first, so stale values are not read while the cloud
     * call runs. It then joins the cards with commas: ["Ah","Kd","2c"] becomes "Ah,Kd,2c". The
     * "RankHand" cloud function is expected to return a map with "message" and "rank". On error
     * nothing is stored and the keys stay cleared.
     */
    private void RankHandInParse(final Context context, final String handId, String[] hand) {
        Log.i(TAG, "RankHandInParse: " + hand.toString());

        // Remove old Record
        SharedPrefsHelper.getInstance(context.getApplicationContext()).ClearValue("handMyRankNum" + handId);
        SharedPrefsHelper.getInstance(context.getApplicationContext()).ClearValue("handMyRankName" + handId);

        String theHand = "";
        // The isEmpty check puts commas only between cards; an empty array sends "".
        for (int index = 0; index < hand.length; index++) {
            if (!theHand.isEmpty()) {
                theHand += ",";
            }
            theHand += hand[index];
        }

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("cards", theHand);
        ParseCloud.callFunctionInBackground("RankHand", params, new FunctionCallback<Object>() {
            public void done(Object o, com.parse.ParseException e) {
                if (e == null) {
                    final HashMap<String, Object> result = (HashMap) o;
                    String name = (String) result.get("message");
                    Number rank = (Number) result.get("rank");
                    Log.i(TAG, "Name: " + name + ", Rank: " + rank);

                    // The rank is saved as text, for example 7 becomes "7". Listeners are told the
                    // hand changed only after both keys are written.
                    SharedPrefsHelper.getInstance(context.getApplicationContext()).PutStringInSharedPrefs("handMyRankNum" + handId, rank.toString());
                    SharedPrefsHelper.getInstance(context.getApplicationContext()).PutStringInSharedPrefs("handMyRankName" + handId, name);

                    NotifyHandUpdate(handId);

                }
            }
        });
    }

    /**
     * Builds a message from the push and stores it. isPendingSend is false because it already
     * exists on the server. A missing required field throws before addMessage, so nothing is
     * stored, but the partly filled object is still returned.
     */
    private MessageObject AddMessageToDB(JSONObject json, boolean seen) {
        MessageObject theMessage = null;
        try {
            theMessage = new MessageObject();
            theMessage.setObjectId                      (json.getString("objectId"));
            theMessage.setCreatedAt                     (json.getLong("createdAt"));
            theMessage.setSenderId                      (json.getString("senderId"));
            theMessage.setMessageType                   (json.getInt("messageType"));
            theMessage.setIsPendingSend                 (false);
            theMessage.setMessageTxt                    (json.getString("messageTxt"));
            theMessage.setTableId                       (json.getString("tableId"));
            theMessage.setUserCash                      (json.getInt("cash"));
            theMessage.setIsSeen                        (seen);

            // Winner and open cards are set only when present and non-empty; otherwise they keep
            // MessageObject's defaults.
            if (json.has("winnerCards")) {
                String winnerCardsStr                       = json.getString("winnerCards");
                if (!winnerCardsStr.isEmpty()) {
                    Log.i(TAG, "We have winner cards!");
                    String [] winnerCards                   = winnerCardsStr.split(",");

                    theMessage.setWinnerCards                (winnerCards);
                }
            }

            if (json.has("openCards")) {
                String openCardsStr                       = json.getString("openCards");
                if (!openCardsStr.isEmpty()) {
                    Log.i(TAG, "We have open cards!");
                    String [] openCards                     = openCardsStr.split(",");
                    theMessage.setOpenCards(openCards);
                }
            }


            dbLogic.addMessage(theMessage);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return  theMessage;
    }

    /**
     * There are three cases. When a table screen is listening, it is notified, and a system
     * notification is posted only if the message belongs to a table other than currentId. When
     * only the lobby is listening, it is notified and the default sound plays unless the table is
     * muted. When nobody is listening, a full notification is posted.
     */
    private void NotifyNewMessage(Context context, MessageObject messageObject) {
        if (thePushListener != null) {
            thePushListener.onNewMessage(messageObject.getTableId(), messageObject.getObjectId());
            if (!currentId.equals(messageObject.getTableId())) {
               TryToNotifyWithPicture(context, messageObject);
            }
        } else if (thePushListenerLobby != null){
            thePushListenerLobby.onNewMessage(messageObject.getTableId(), messageObject.getObjectId());
            boolean isMute = CheckIfMute(messageObject);
            if (!isMute) {
                PlayNotificationSound(context);
            }
        } else {
            TryToNotifyWithPicture(context, messageObject);
        }
    }

    /**
     * Does nothing for a muted table. The title is the local table name, or "Poker Time!" when the
     * table is unknown or unnamed. The body is prefixed with the sender's first name and ": " when
     * known. A sender with a picture URL gets a circular 100×100 large icon loaded off the main
     * thread.
     */
    private void TryToNotifyWithPicture(final Context context, final MessageObject messageObject) {

        boolean isMute = CheckIfMute(messageObject);

        if (!isMute) {

            final UserObject userObj = dbLogic.getUserById(messageObject.getSenderId());


            // A table not yet in the local DB has no name here.
            TableObject tableObj = dbLogic.getTableById(messageObject.getTableId());
            String tableName = tableObj == null ? null : tableObj.getTableName();
            if (tableName == null || tableName.isEmpty()) {
                tableName = "Poker Time!";
            }


            String username = "";
            final String finalTableName = tableName;
            String imgUrl = "";

            // Reset before the possible async load, so the post-execute check only sees this
            // load's result.
            theBitmap = null;

            if (userObj != null) {

                if (userObj.getName() != null) {
                    username = GetFirstName(userObj.getName());
                    username = username + ": ";
                }

                if (userObj.getProfilePicUrl() != null) {
                    imgUrl = userObj.getProfilePicUrl();
                }


                if (!imgUrl.isEmpty()) {
                    final String finalUsername = username;
                    final String finalImgUrl = imgUrl;
                    new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected Void doInBackground(Void... params) {

                            if (Looper.myLooper() == null) { // a background thread has no Looper by default
                                Looper.prepare();
                            }
                            try {
                                // get() blocks this background thread until Glide finishes. A
                                // failed load throws ExecutionException, which is logged and
                                // leaves theBitmap null.
                                theBitmap = Glide.
                                                with(context)
                                        .load(finalImgUrl)
                                        .asBitmap()
                                                // custom transformation
                                        .transform(new CircleTransformGlide(context))
                                        .into(100, 100)// these are the max width and height respectively
                                        .get();

                            } catch (ExecutionException e) {
                                Log.e(TAG, e.getMessage());
                            } catch (InterruptedException e) {
                                Log.e(TAG, e.getMessage());
                            }

                            return null;
                        }




                        @Override
                        protected void onPostExecute(Void dummy) {
                            // Runs on the main thread after the load. A null bitmap falls back to
                            // the plain notification with the same title and text.
                            if (theBitmap != null) {
                                // The full bitmap should be available here
                                Log.d(TAG, "Image loaded");
                                showNotificationWithImage(context, TableActivity.class, theBitmap, finalTableName, finalUsername + messageObject.getMessageTxt(), messageObject.getTableId());
                            } else if (theBitmap == null){
                                Log.e(TAG, "Was an error loading image");
                                showNotification(context, TableActivity.class, finalTableName, finalUsername + messageObject.getMessageTxt(), messageObject.getTableId());
                            }
                        }


                    }.execute();
                } else {
                    Log.i(TAG, "user pic is null");
                    // The sender is known but has no picture URL, so the name prefix is kept
                    // without an icon.
                    showNotification(context, TableActivity.class, tableName, username + messageObject.getMessageTxt(), messageObject.getTableId());
                }
            } else {
                Log.i(TAG, "user is null");
                // An unknown sender gets neither a name prefix nor a picture.
                showNotification(context, TableActivity.class, tableName, messageObject.getMessageTxt(), messageObject.getTableId());
            }
        }
    }

    /**
     * Reads "table_mute" plus the table id from prefs; it defaults to not muted when the key was
     * never written.
     */
    private boolean CheckIfMute(MessageObject messageObject) {
        String tableObjectId = messageObject.getTableId();

        boolean isMute = sharedPrefs.GetBooleanFromSharedPrefs("table_mute" + tableObjectId, false);

        return  isMute;
    }

    /**
     * Returns the text before the first space, for example "alpha beta" gives "alpha". A name
     * without spaces is returned whole.
     */
    private String GetFirstName(String name) {
        return name.split(" ")[0];
    }

    /**
     * Subscribes to channel "table_" plus the id, for example "table_abc", only when the
     * installation already has a channels list that lacks it. With no list at all, nothing is
     * subscribed. The result is only logged.
     */
    private void SubscribeToTable(final String tableId) {
        List<String> subscribedChannels = ParseInstallation.getCurrentInstallation().getList("channels");

        if (subscribedChannels != null && !subscribedChannels.contains("table_" + tableId)) {
            Log.i(TAG, "Saving Installation object, subscribing...");
            ParsePush.subscribeInBackground("table_" + tableId, new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null) {
                        Log.d("com.parse.push", "successfully subscribed to the table: " + tableId + " channel.");
                    } else {
                        Log.e("com.parse.push", "failed to subscribe for push", e);
                    }
                }
            });
        }
    }

    /**
     * Fetches the Hand row, then inserts it or updates the stored one and re-reads it, so turn
     * handling sees the merged local state. On failure the hand is flagged as needing an update
     * from the server, and no listener is notified.
     */
    private void GetHandById(final Context context, final String handId) {
        Log.i(TAG, "Getting Hand Object");

        ParseQuery<ParseObject> queryForTablePlayer = ParseQuery.getQuery("Hand");

        queryForTablePlayer.getInBackground(handId, new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject handObject, ParseException e) {
                if (e == null) {
                    Log.i(TAG, "Got Hand, Handle DB");

                    HandObject theHand = dbLogic.getHandById(handId);

                    if (theHand == null) {
                        Log.i(TAG, "New Hand! Adding to DB");
                        // New Hand!
                        theHand = dbLogic.HandObjectFromParseObject(handObject);
                        dbLogic.addHand(theHand);
                        Log.i(TAG, "Hand Added!");
                    } else {
                        Log.i(TAG, "Update Hand Details!");

                        dbLogic.UpdateHandWithNewParseObject(handObject);
                        theHand = dbLogic.getHandById(handId);
                    }

                    HandleHandTurnAndPush(context, theHand);
                } else {
                    Log.e(TAG, "Error With: " + e.getLocalizedMessage() + ", setting should update hand to true..");
                    dbLogic.updateHandShouldUpdateFromParse(handId, true);
                }
            }
        });
    }

    /**
     * A hand whose current index is within its player list is checked for our turn. On our turn a
     * stored auto action may be sent instead, and listeners are notified only when none was
     * handled. For example, players ["u1","u2"] with index 1 make it u2's turn. With no player
     * list, or an index past its end, listeners are simply notified.
     */
    private void HandleHandTurnAndPush(Context context, HandObject theHand) {
        String[] playingPlayersId = theHand.getPlayingPlayers();

        int playerIndex = theHand.getCurrentPlayerIndex();
        if (playingPlayersId != null && playerIndex < playingPlayersId.length) {
            String playingPlayer = playingPlayersId[playerIndex];

            if (playingPlayer.equals(ParseUser.getCurrentUser().getObjectId())) {
                Log.i("pokerTime", "It's Our Turn!");
                if (!HandleAutoActions(theHand.getObjectId())) {
                    NotifyHandUpdate(theHand.getObjectId());
                }
            } else {
                Log.i("pokerTime", "It's not Our Turn");
                NotifyHandUpdate(theHand.getObjectId());
            }
        } else {
            Log.i("pokerTime", "No game yet");
            NotifyHandUpdate(theHand.getObjectId());
        }
    }

    /**
     * Reads "handAutoActions_" plus the hand id, where -1 means none stored. The key is cleared
     * after a single attempt, handled or not, so a stored action is tried at most once. For
     * example, a stored 0 (Check) while there is a call is not handled, so this returns false and
     * the user is notified to act.
     */
    private boolean HandleAutoActions(String handId) {
        boolean hasAutoActionForHand = false;

        int autoAction = sharedPrefs.GetIntFromSharedPrefs("handAutoActions_" + handId, -1);

        if (autoAction != -1) {
            hasAutoActionForHand = true;
            if (!HandleActionForHand(handId, autoAction)) { // If Not Handled Return False
                hasAutoActionForHand = false;
            }
            sharedPrefs.ClearValue("handAutoActions_" + handId);
        }

        return hasAutoActionForHand;
    }

    /*
        0 - Check (only when there is nothing to call),
        1 - Fold,
        2 - Fold if there is a call, otherwise Check,
        3 - Call if there is a call, otherwise Check
     */
    private boolean HandleActionForHand(String theHandId, int theAction) {
        boolean isHandled = false;

        HandObject handObject = dbLogic.getHandById(theHandId);
        TableObject tableObject = dbLogic.getTableById(handObject.getTableId());

        // Auto-action codes map to SendAction types: Check is 0, Fold is 2 and Call is 3. An
        // unlisted code falls through and returns false.
        switch (theAction) {
            case 0:
                if (!handObject.isCall()) {
                    isHandled = true;
                    SendAction(0, handObject.getObjectId(), 0);
                }
                break;
            case 1:
                isHandled = true;
                SendAction(2, theHandId, 0);
                break;
            case 2:
                isHandled = true;
                if (handObject.isCall()) {
                    SendAction(2, handObject.getObjectId(), 0);
                } else {
                    SendAction(0, handObject.getObjectId(), 0);
                }

                break;
            case 3:
                isHandled = true;
                if (handObject.isCall()) {
                    int raiseAmount = handObject.getCallAmount();
                    int playerCash = tableObject.getPlayersCash().get(ParseUser.getCurrentUser().getObjectId());
                    // Caps the amount at the player's table cash, for example a call of 50 with 30
                    // cash gives 30. SendAction recomputes the type 3 amount from the hand's call
                    // amount and applies its own cash cap.
                    raiseAmount = (playerCash > raiseAmount) ? raiseAmount : playerCash;
                    SendAction(3, handObject.getObjectId(), raiseAmount);
                } else {
                    SendAction(0, handObject.getObjectId(), 0);
                }

                break;
        }

        return isHandled;
    }

    /**
     * Builds a Message object for the action, queues it with saveEventually, and stores a local
     * copy marked pending send. The text is "Check" for 0 and "Fold" for 2. Type 3 with a call
     * becomes "Call $N", or "All In $cash" when cash is positive but below the call. For example,
     * a call of 80 with 50 cash sends "All In $50" with amount 50.
     */
    private void SendAction(int actionType, String handId, int raiseAmount) {
        HandObject handObject = dbLogic.getHandById(handId);
        TableObject tableObject = dbLogic.getTableById(handObject.getTableId());
        int userCash = tableObject.getPlayersCash().get(ParseUser.getCurrentUser().getObjectId());
        String text = "";

        switch (actionType) {
            case 0:
                text = "Check";
                break;
            case 2:
                text = "Fold";
                break;
            case 3:
                if (handObject.isCall()) {
                    raiseAmount = handObject.getCallAmount();

                    text = "Call $" + raiseAmount;

                    // Zero cash keeps the full call amount and the "Call" text.
                    if (userCash < raiseAmount && userCash > 0) { // We Try To Call More Than What We Have
                        raiseAmount = userCash;
                        text = "All In $" + raiseAmount;
                    }
                }
                break;
        }

        // createWithoutData yields a pointer to the existing Table row, so saving the message does
        // not rewrite the table.
        ParseObject tablePObject = ParseObject.createWithoutData("Table", tableObject.getObjectId());
        tablePObject.setObjectId(tableObject.getObjectId());

        ParseObject newMessagePObject = new ParseObject("Message");

        newMessagePObject.put("messageType", actionType);
        if (actionType == 3) {
            newMessagePObject.put("amountToRaise", raiseAmount);
        }
        // Stores the message object's in-process identity hash as its local id.
        newMessagePObject.put("androidLocalId",System.identityHashCode(newMessagePObject));
        newMessagePObject.put("theMessage", text);
        newMessagePObject.put("theTable", tablePObject);

        ParseObject handPObject = ParseObject.createWithoutData("Hand", handObject.getObjectId());
        newMessagePObject.put("theHand", handPObject);
        newMessagePObject.put("theUser", ParseUser.getCurrentUser());

        // saveEventually saves now, or queues the save for when the network returns; the callback
        // only logs.
        newMessagePObject.saveEventually(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    Log.i(TAG, "Saved");
                } else {
                    Log.e(TAG, "Error with : " + e.getLocalizedMessage());
                }
            }
        });

        // The local copy is built from the unsaved object, so it has no server objectId yet and is
        // flagged pending until confirmed.
        MessageObject newMessageObj = dbLogic.ParseObjectToMessageObject(newMessagePObject);
        Log.i(TAG, "Adding Message To DB");
        newMessageObj.setIsPendingSend(true);
        dbLogic.addMessage(newMessageObj);
        Log.i(TAG, "Added To DB");
    }

    /**
     * Null or empty ids are ignored. Otherwise the lobby listener is called first, then the table
     * listener.
     */
    private void NotifyHandUpdate(String objectId) {
        if (objectId != null && !objectId.isEmpty()) {
            if (thePushListenerLobby != null) {
                thePushListenerLobby.OnUpdateHand(objectId);
            }
            if (thePushListener != null) {
                thePushListener.OnUpdateHand(objectId);
            }

        }
    }

    /**
     * Unlike NotifyHandUpdate, it does not check the id before calling the lobby and then the
     * table listener.
     */
    private void NotifyTableUpdate(String objectId) {
        if (thePushListenerLobby != null) {
            thePushListenerLobby.OnTableUpdate(objectId);
        }
        if (thePushListener != null) {
            thePushListener.OnTableUpdate(objectId);
        }
    }

    /**
     * Fetches the Table row, inserts it when unknown locally or updates it from the server object,
     * then tells both listeners. A failed fetch is only logged.
     */
    private void GetTableById(final String tableId) {
        final ParseQuery<ParseObject> queryForTable = ParseQuery.getQuery("Table");


        Log.i(TAG, "Getting Table Object " + tableId + " From Parse");
        queryForTable.getInBackground(tableId, new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject parseObject, ParseException e) {
                if (e == null) {
                    TableObject theTable = dbLogic.getTableById(tableId);
                    // Add New Table
                    if (theTable == null) {
                        Log.i(TAG, "New Table!");
                        theTable = dbLogic.TableObjectFromParseObject(parseObject);
                        dbLogic.addTable(theTable);
                        Log.i(TAG, "New Table " + tableId + " Added to DB");
                    } else {
                        Log.i(TAG, "Got Table Object, Update DB");
                        dbLogic.updateTableWithNewObjectFromParse(parseObject);
                        Log.i(TAG, "Table Updated in DB!");
                    }

                    if (thePushListenerLobby != null) {
                        thePushListenerLobby.OnTableUpdate(tableId);
                    }
                    if (thePushListener != null) {
                        thePushListener.OnTableUpdate(tableId);
                    }
                } else {
                    Log.e(TAG, "Error: " + e.getLocalizedMessage());
                }
            }
        });
    }

    /**
     * Plays the default notification ringtone once. Any failure, such as getRingtone returning
     * null, is caught and printed instead of propagating.
     */
    private void PlayNotificationSound(Context ctx) {
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(ctx.getApplicationContext(), notification);
            r.play();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showNotificationWithImage(Context context, Class<?> cls, Bitmap theImage,
                                           String title, String msg, String tableId) {
        // The table id extra lets the opened activity show that table. FLAG_ACTIVITY_NEW_TASK is
        // required when starting an activity from a non-Activity context such as a receiver.
        Intent theIntent = new Intent(context, cls);
        theIntent.putExtra("objectId", tableId);
        theIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Masking with 0xfffffff keeps the low 28 bits of the clock, so the request code is
        // non-negative and differs per call. FLAG_UPDATE_CURRENT then only ever updates this
        // call's own pending intent.
        int iUniqueId = (int) (System.currentTimeMillis() & 0xfffffff);
        PendingIntent contentIntent = PendingIntent.getActivity(context, iUniqueId, theIntent, PendingIntent.FLAG_UPDATE_CURRENT);


        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_stat_poker_512_noti)
                        .setLargeIcon(theImage)
                        .setContentTitle(title)
                        .setColor(context.getResources().getColor(R.color.poker_light_blue))
                        .setContentText(msg);

        mBuilder.setContentIntent(contentIntent);
        mBuilder.setDefaults(Notification.DEFAULT_SOUND);
        mBuilder.setAutoCancel(true);
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);


        // The fixed id 1, used by both notification methods, makes each new notification replace
        // the previous one instead of stacking.
        mNotificationManager.notify(1, mBuilder.build());
    }

    private void showNotification(Context context, Class<?> cls, String title, String msg, String tableId) {
        Intent theIntent = new Intent(context, cls);

        theIntent.putExtra("objectId", tableId);

        // Request code 0 is reused, so FLAG_CANCEL_CURRENT cancels the earlier pending intent and
        // the tap carries the latest table id.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, theIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_stat_poker_512_noti)
                        .setContentTitle(title)
                        .setColor(context.getResources().getColor(R.color.poker_light_blue))
                        .setContentText(msg);

        mBuilder.setContentIntent(contentIntent);
        mBuilder.setDefaults(Notification.DEFAULT_SOUND);

        mBuilder.setAutoCancel(true);
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);


        mNotificationManager.notify(1, mBuilder.build());
    }

}
