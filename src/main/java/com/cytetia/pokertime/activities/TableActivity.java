/*
 * Runs one table screen on top of the local DB. On create it builds the views and listeners, binds
 * an empty message adapter and marks this table's messages seen. On resume it registers callbacks
 * on CustomBroadcastReciever's static fields and reloads the table and messages; pushes then
 * trigger reloads, and onPause clears the callbacks again. Game buttons send an action message
 * when it is the player's turn. Otherwise they store an auto action in shared prefs under the
 * current hand's id. Outgoing messages are written locally as pending first, then saved to Parse
 * with saveEventually.
 */
package com.cytetia.pokertime.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.cytetia.pokertime.CustomBroadcastReciever;
import com.cytetia.pokertime.R;
import com.cytetia.pokertime.adapters.TableMessagesAdapterMessagesObj;
import com.cytetia.pokertime.utils.NumberFormater;
import com.cytetia.pokertime.utils.SharedPrefsHelper;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import db.PokerTimeDBLogic;

import java.util.List;
import java.util.UUID;

import objects.HandObject;
import objects.MessageObject;
import objects.TableObject;

/**
 * One table: its chat and game messages, the current hand, and the player's actions. Opened with
 * the table's id under the extra "objectId".
 */
public class TableActivity extends Activity {

    private static final String TAG = "pokerTime";

    PokerTimeDBLogic dbLogic;
    SharedPrefsHelper sharedPrefs;
    String tableId;
    /**
     * Refreshed by LoadTable.
     */
    TableObject theTable;
    /**
     * The table's current hand, replaced by LoadTable or by a hand push for this table. It may be
     * null when there is no current hand, and ShowHand then clears the labels.
     */
    HandObject theHand;
    TableMessagesAdapterMessagesObj messagesAdapter;

    ListView lv_table_messages;
    EditText et_table_message;
    EditText et_table_raise_amount;
    Button b_table_raise;
    Button b_table_mute;
    TextView tv_table_pot;
    TextView tv_table_call_amount;
    TextView tv_table_rank_name;
    TextView tv_table_last_action;
    /**
     * Two views for the player's own cards; iv_table_open_cards holds five for the open cards,
     * filled in order by ShowCards.
     */
    ImageView[] iv_table_my_cards;
    ImageView[] iv_table_open_cards;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_table);

        tableId = getIntent().getStringExtra("objectId");
        dbLogic = new PokerTimeDBLogic(getApplicationContext());
        sharedPrefs = SharedPrefsHelper.getInstance(getApplicationContext());

        InitViews();
        InitListeners();

        // Starts with no list; LoadMessages fills it on every resume.
        messagesAdapter = new TableMessagesAdapterMessagesObj(null, this);
        lv_table_messages.setAdapter(messagesAdapter);

        // Whatever was unseen here is seen now
        for (MessageObject theMessage : dbLogic.getTableMessages(tableId)) {
            // Only unseen rows are written, so rows already seen cost no update.
            if (!theMessage.isSeen()) {
                dbLogic.setMessageSeen(theMessage);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // These static fields are shared with the push receiver. They hold this table's id and
        // callbacks only while the screen is in the foreground.
        CustomBroadcastReciever.currentId = tableId;
        CustomBroadcastReciever.thePushListener = new CustomBroadcastReciever.PushRecievedInterFace() {
            @Override
            public void onNewMessage(String theTableId, String messageId) {
                // A push without a message id still reloads the list.
                if (messageId != null && !messageId.isEmpty()) {
                    MessageObject theMessage = dbLogic.getMessageObjectById(messageId);
                    // Only a message belonging to this table is marked seen; messages for other
                    // tables stay unseen.
                    if (theMessage != null && tableId.equals(theMessage.getTableId())) {
                        dbLogic.setMessageSeen(theMessage);
                    }
                }
                LoadMessages();
            }

            @Override
            public void OnTableUpdate(String theTableId) {
                // Updates for other tables are ignored.
                if (tableId.equals(theTableId)) {
                    LoadTable();
                }
            }

            @Override
            public void OnUpdateHand(String handId) {
                HandObject updatedHand = dbLogic.getHandById(handId);
                // A hand is taken only if it belongs to this table. It replaces theHand without
                // reloading the table.
                if (updatedHand != null && tableId.equals(updatedHand.getTableId())) {
                    theHand = updatedHand;
                    ShowHand();
                }
            }

            @Override
            public void OnUserUpdated(String userId) {
                // Any user's update refreshes the adapter's user data, whichever table the user
                // sits at.
                messagesAdapter.RefreshUserHash();
            }
        };

        // Reloading on each resume shows changes that arrived while the screen was paused.
        LoadTable();
        LoadMessages();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing these stops the receiver from calling into a paused screen.
        CustomBroadcastReciever.thePushListener = null;
        CustomBroadcastReciever.currentId = null;
    }

    @Override
    public void onBackPressed() {
        // Back opens MainActivity and finishes this screen, instead of the default back behaviour.
        GoToLobby();
    }

    private void InitViews() {
        lv_table_messages = (ListView) findViewById(R.id.lv_table_messages);
        et_table_message = (EditText) findViewById(R.id.et_table_message);
        et_table_raise_amount = (EditText) findViewById(R.id.et_table_raise_amount);
        b_table_raise = (Button) findViewById(R.id.b_table_raise);
        b_table_mute = (Button) findViewById(R.id.b_table_mute);
        tv_table_pot = (TextView) findViewById(R.id.tv_table_pot);
        tv_table_call_amount = (TextView) findViewById(R.id.tv_table_call_amount);
        tv_table_rank_name = (TextView) findViewById(R.id.tv_table_rank_name);
        tv_table_last_action = (TextView) findViewById(R.id.tv_table_last_action);
        iv_table_my_cards = new ImageView[]{(ImageView) findViewById(R.id.iv_table_my_card1), (ImageView) findViewById(R.id.iv_table_my_card2)};
        iv_table_open_cards = new ImageView[]{(ImageView) findViewById(R.id.iv_table_open_card1), (ImageView) findViewById(R.id.iv_table_open_card2),
                (ImageView) findViewById(R.id.iv_table_open_card3), (ImageView) findViewById(R.id.iv_table_open_card4),
                (ImageView) findViewById(R.id.iv_table_open_card5)};
    }

    private void InitListeners() {
        findViewById(R.id.b_table_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = et_table_message.getText().toString().trim();
                if (!text.isEmpty()) {
                    // Chat messages use type -1 and amount 0, so SendMessage attaches no hand.
                    SendMessage(-1, text, 0);
                    et_table_message.setText("");
                }
            }
        });

        // On my turn each button sends its action; otherwise it keeps the matching auto action
        // (0 check, 1 fold, 2 check/fold, 3 call/check) that the push receiver applies on my turn.
        findViewById(R.id.b_table_check).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Message types sent when it is the player's turn: check is 0, fold is 2, and call
                // and raise are both 3 with an amount.
                OnAction(0, "Check", 0, 0);
            }
        });
        findViewById(R.id.b_table_fold).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnAction(2, "Fold", 0, 1);
            }
        });
        findViewById(R.id.b_table_call).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The call amount comes from the hand as it was when the button was pressed.
                OnAction(3, "Call $" + theHand.getCallAmount(), theHand.getCallAmount(), 3);
            }
        });
        b_table_raise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String amountTxt = et_table_raise_amount.getText().toString();
                // An empty field sends 0; "250" sends a raise of 250.
                int amount = amountTxt.isEmpty() ? 0 : Integer.valueOf(amountTxt);
                OnAction(3, "Raise $" + amount, amount, 2);
            }
        });

        b_table_mute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mute flag is kept per table and defaults to false, so the first press stores
                // true and the label turns to "Unmute".
                boolean isMute = !sharedPrefs.GetBooleanFromSharedPrefs("table_mute" + tableId, false);
                sharedPrefs.PutBooleanInSharedPrefs("table_mute" + tableId, isMute);
                ShowMute();
            }
        });

        findViewById(R.id.b_table_leave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LeaveTable();
            }
        });
    }

    private void LoadTable() {
        theTable = dbLogic.getTableById(tableId);
        String tableName = theTable.getTableName();
        // A null or empty name shows as "Unnamed Table".
        setTitle(tableName == null || tableName.isEmpty() ? "Unnamed Table" : tableName);
        messagesAdapter.UpdatePlayersCash(theTable.getPlayersCash());
        // The hand is looked up by the table's currentHandId.
        theHand = dbLogic.getHandById(theTable.getCurrentHandId());
        ShowHand();
        ShowMute();
    }

    private void LoadMessages() {
        messagesAdapter.RefreshList(dbLogic.getTableMessages(tableId));
        MessageObject lastAction = dbLogic.getMyLastActionForTable(tableId);
        tv_table_last_action.setText(lastAction == null ? "" : "You: " + lastAction.getMessageTxt());
    }

    private void ShowHand() {
        if (theHand == null) {
            tv_table_pot.setText("");
            tv_table_call_amount.setText("");
            tv_table_rank_name.setText("");
            return;
        }
        // The pot uses the short format, so 1500 shows as "Pot: $1.5K".
        tv_table_pot.setText("Pot: $" + NumberFormater.newFormat(theHand.getPotSize()));
        // The call amount shows only while the hand reports isCall.
        tv_table_call_amount.setText(theHand.isCall() ? "To call: $" + theHand.getCallAmount() : "");
        // Read from prefs under "handMyRankName" plus the hand id; this shows empty when nothing
        // is stored there.
        tv_table_rank_name.setText(sharedPrefs.GetStringFromSharedPrefs("handMyRankName" + theHand.getObjectId(), ""));
        ShowCards(theHand.getMyCards(), iv_table_my_cards);
        ShowCards(theHand.getOpenCards(), iv_table_open_cards);
        // Off-turn, the raise button's label says "Check/Fold", while OnAction stores auto action
        // 2 for it.
        b_table_raise.setText(IsMyTurn() ? "Raise" : "Check/Fold");
    }

    private void ShowCards(String[] cards, ImageView[] cardViews) {
        for (int index = 0; index < cardViews.length; index++) {
            // Views past the end of the array, or for an empty name, are left as they were. With
            // three open cards, views 0 to 2 are loaded and views 3 and 4 are untouched.
            if (cards != null && index < cards.length && !cards[index].isEmpty()) {
                // DiskCacheStrategy.ALL keeps card images in Glide's disk cache, so they are not
                // fetched again for every hand.
                Glide.with(this).load(dbLogic.GetCardUrlByName(cards[index]))
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(cardViews[index]);
                cardViews[index].setVisibility(View.VISIBLE);
            }
        }
    }

    private void ShowMute() {
        b_table_mute.setText(sharedPrefs.GetBooleanFromSharedPrefs("table_mute" + tableId, false) ? "Unmute" : "Mute");
    }

    private boolean IsMyTurn() {
        String[] playingPlayers = theHand.getPlayingPlayers();
        int playerPos = theHand.getCurrentPlayerIndex();
        // True only when the current player index lies inside playingPlayers and that slot holds
        // this user's objectId.
        return playingPlayers != null && playerPos < playingPlayers.length
                && playingPlayers[playerPos].equals(ParseUser.getCurrentUser().getObjectId());
    }

    /**
     * With no hand nothing happens. Off-turn, the auto action is stored under "handAutoActions_"
     * plus the hand id, and overwrites any earlier choice for that hand.
     */
    private void OnAction(int messageType, String text, int amount, int autoAction) {
        if (theHand == null) {
            return;
        }
        if (IsMyTurn()) {
            SendMessage(messageType, text, amount);
        } else {
            sharedPrefs.PutIntInSharedPrefs("handAutoActions_" + theHand.getObjectId(), autoAction);
        }
    }

    /**
     * Stores the message as pending under a fresh local GUID, then saves it on the backend. A
     * failed save marks the row failed, so the list offers resend and delete.
     */
    private void SendMessage(int messageType, String text, int amount) {
        final MessageObject newMessage = new MessageObject();
        newMessage.setLocalGUID(UUID.randomUUID().toString());
        newMessage.setSenderId(ParseUser.getCurrentUser().getObjectId());
        newMessage.setTableId(tableId);
        newMessage.setMessageTxt(text);
        newMessage.setMessageType(messageType);
        // Stored as pending and already seen, so the sender's own message shows at once in the
        // reload at the end.
        newMessage.setIsPendingSend(true);
        newMessage.setIsSeen(true);
        newMessage.setMessageTime(System.currentTimeMillis());
        // The local row id and GUID both go to the backend object. The row id is cast to int.
        long rowId = dbLogic.addMessage(newMessage);

        ParseObject newMessagePObject = new ParseObject("Message");
        newMessagePObject.put("theMessage", text);
        newMessagePObject.put("messageType", messageType);
        newMessagePObject.put("theTable", ParseObject.createWithoutData("Table", tableId));
        newMessagePObject.put("theUser", ParseUser.getCurrentUser());
        newMessagePObject.put("androidLocalId", (int) rowId);
        newMessagePObject.put("androidLocalGUID", newMessage.getLocalGUID());
        // Only game actions carry a hand pointer; chat messages (-1) do not.
        if (messageType != -1) {
            newMessagePObject.put("theHand", ParseObject.createWithoutData("Hand", theHand.getObjectId()));
        }
        // Only call and raise (type 3) carry amountToRaise.
        if (messageType == 3) {
            newMessagePObject.put("amountToRaise", amount);
        }
        // saveEventually can queue the save while offline. On success the local row is not changed
        // here; on failure it is marked failed and the list reloads.
        newMessagePObject.saveEventually(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    Log.i(TAG, "Message saved");
                } else {
                    Log.e(TAG, "Error saving message with " + e.getLocalizedMessage());
                    newMessage.setIsSendingFailed(true);
                    dbLogic.UpdateMessageError(newMessage);
                    LoadMessages();
                }
            }
        });

        LoadMessages();
    }

    private void LeaveTable() {
        // The leaving flag for this table is set before the backend query starts.
        sharedPrefs.PutBooleanInSharedPrefs("table_leaving" + tableId, true);

        ParseQuery<ParseObject> queryForTablePlayer = ParseQuery.getQuery("TablePlayer");
        queryForTablePlayer.whereEqualTo("theUser", ParseUser.getCurrentUser());
        queryForTablePlayer.whereEqualTo("theTable", ParseObject.createWithoutData("Table", tableId));
        // Every TablePlayer row for this user and table gets hideTable set and saved eventually. A
        // query error is only logged.
        queryForTablePlayer.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> list, ParseException e) {
                if (e == null) {
                    for (ParseObject tablePlayer : list) {
                        tablePlayer.put("hideTable", true);
                        tablePlayer.saveEventually();
                    }
                } else {
                    Log.e(TAG, "Error leaving table with " + e.getLocalizedMessage());
                }
            }
        });

        // The local table is deleted and the lobby opens right away, without waiting for the
        // query.
        dbLogic.deleteTableObject(tableId);
        GoToLobby();
    }

    private void GoToLobby() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
