/*
 * Shows the current user's poker tables as lobby rows in a list, one row per entry whose
 * "theTable" pointer leads to a table and its current hand. The constructor and RefreshList sort
 * the entries and then start one newest-message query per table. Each query answers
 * asynchronously, stores the message in tableLastMessage under the table's id and calls
 * notifyDataSetChanged, so getView redraws rows with the message text, its relative time and the
 * sender's picture. getView also colours each row by whether the current user is the player to act
 * and loads the user's two card images from locally pinned Cards objects. Asynchronous callbacks
 * check that the activity is not finishing before they touch views.
 */
package com.cytetia.pokertime.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.cytetia.pokertime.R;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class MyTablesAdapter extends BaseAdapter {

    /**
     * Log tag shared by every log line here, including those in the asynchronous callbacks.
     */
    private String TAG = "adapterTable";
    /**
     * ctx and activity hold the same object passed to the constructor: ctx serves inflation,
     * resources and Glide, activity serves the isFinishing checks.
     */
    private Context ctx;
    Activity activity;
    /**
     * Read once in the constructor and compared with the ids in each hand's playingPlayers list,
     * so a logged-in user must exist when the adapter is built.
     */
    String currentUserId;
    /**
     * Each entry must carry a "theTable" pointer. The list is the caller's own list, so SortList
     * reorders it in place.
     */
    private List<ParseObject> dataList;
    /**
     * Maps a table's objectId to its newest Message. It stays null until the first query answers,
     * and getView treats null as having no message for any table.
     */
    HashMap<String,ParseObject> tableLastMessage = null;

    /**
     * Sorting runs before the message queries start, so the first draw already has the final row
     * order and later answers only fill in message content.
     */
    public MyTablesAdapter(List<ParseObject> playerTables, Activity context) {
        Log.i(TAG, "New Adapter");
        this.ctx = context;
        this.activity = context;
        currentUserId = ParseUser.getCurrentUser().getObjectId();
        dataList = playerTables;
        SortList();
        Log.i(TAG, "Update Last Messages");
        UpdateLastMessages();
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Object getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        TextView tvGameMessage, tvGametime;
        ImageView ivCard1,ivCard2;
        final RelativeLayout rlTextBack;
        CircleImageView cvProfile;

        // A fresh row stores each child view as a tag keyed by that view's own id, so a recycled
        // row can get its views back without searching the layout again.
        if (convertView == null) {

            LayoutInflater vi = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.lobby_table_row, null);
            tvGameMessage = (TextView) convertView.findViewById(R.id.table_layout_status_txt);
            tvGametime = (TextView) convertView.findViewById(R.id.table_layout_last_message_time);
            ivCard1 = (ImageView) convertView.findViewById(R.id.table_layout_card1);
            ivCard2 = (ImageView) convertView.findViewById(R.id.table_layout_card2);
            rlTextBack =(RelativeLayout) convertView.findViewById(R.id.table_layout_background);
            cvProfile = (CircleImageView) convertView.findViewById(R.id.iv_table_game_row_profile);
            convertView.setTag(R.id.table_layout_status_txt, tvGameMessage);
            convertView.setTag(R.id.table_layout_last_message_time, tvGametime);
            convertView.setTag(R.id.table_layout_card1, ivCard1);
            convertView.setTag(R.id.table_layout_card2, ivCard2);
            convertView.setTag(R.id.table_layout_background, rlTextBack);
            convertView.setTag(R.id.iv_table_game_row_profile, cvProfile);


        } else {
            // A recycled row reads back the views stored when it was first inflated.
            tvGameMessage = (TextView) convertView.getTag(R.id.table_layout_status_txt);
            tvGametime = (TextView)convertView.getTag(R.id.table_layout_last_message_time);
            ivCard1 = (ImageView) convertView.getTag(R.id.table_layout_card1);
            ivCard2 = (ImageView) convertView.getTag(R.id.table_layout_card2);
            rlTextBack =(RelativeLayout) convertView.getTag(R.id.table_layout_background);
            cvProfile = (CircleImageView) convertView.getTag(R.id.iv_table_game_row_profile);
        }

        // currentHand may be null for a table with no hand in play; both helpers below handle that
        // case.
        final ParseObject currentTable = dataList.get(position).getParseObject(("theTable"));
        ParseObject currentHand = currentTable.getParseObject("currentHand");

        // Once the activity is finishing, the row's views are not updated.
        if(!activity.isFinishing()) {
            HandleHandCards(currentHand, ivCard1, ivCard2);

            // HandleHandTurn first resets the row to the not-your-turn colours, so the message
            // colour chosen below overrides the text colour it sets.
            boolean isMyTurn = HandleHandTurn(currentHand, rlTextBack, tvGameMessage, tvGametime);

            // Message Management
            if (tableLastMessage != null && tableLastMessage.containsKey(currentTable.getObjectId())) {
                ParseObject lastMessageObject = tableLastMessage.get(currentTable.getObjectId());
                // Messages with messageType 5 are always light blue. Any other message is white on
                // the user's turn (red background) and medium grey otherwise.
                if (lastMessageObject.getInt("messageType") == 5) {
                    tvGameMessage.setTextColor(ctx.getResources().getColor(R.color.poker_light_blue));

                } else {
                    // Color Message Text
                    if (isMyTurn) {
                        tvGameMessage.setTextColor(ctx.getResources().getColor(android.R.color.white));
                    } else {
                        tvGameMessage.setTextColor(ctx.getResources().getColor(R.color.poker_message_txt_medium));
                    }
                }

                // Handle Message Content
                tvGameMessage.setText(lastMessageObject.getString("theMessage"));

                //Set Time Format
                if (lastMessageObject.getCreatedAt() != null) {
                    // Shows the age relative to now, counted at a resolution of at least one
                    // minute, so a message created 90 seconds ago is shown in whole minutes rather
                    // than seconds.
                    String theTime = DateUtils.getRelativeTimeSpanString(lastMessageObject.getCreatedAt().getTime(),
                            System.currentTimeMillis(),
                            DateUtils.MINUTE_IN_MILLIS,
                            512).toString();
                    tvGametime.setText(theTime);
                }
                else {
                    // Cleared so that a recycled row does not keep the time of the table it showed
                    // before.
                    tvGametime.setText("");
                }

                // PROFILE PIC MANAGEMENT
                ParseUser lastMessageUserObject = lastMessageObject.getParseUser("theUser");
                // A message without a user pointer hides the picture entirely.
                if (lastMessageUserObject != null) {
                    ParseFile profilePic = null;
                    // The pointer may hold a user whose fields have not been fetched yet. In that
                    // case the default picture is shown now, and a background fetch may redraw the
                    // list once the picture is known.
                    if (lastMessageUserObject.has("profilePic")) {
                        profilePic = lastMessageUserObject.getParseFile("profilePic");
                    }
                    else {
                        // Sync message user with parse
                        lastMessageUserObject.fetchInBackground(new GetCallback<ParseObject>() {
                            @Override
                            public void done(ParseObject parseObject, ParseException e) {
                                // On a successful fetch the user is pinned under the "MessageUser"
                                // label, whether or not a picture arrived.
                                if (e == null) {
                                    // A user still without a picture is not redrawn, or the row would fetch again
                                    if (parseObject.has("profilePic"))
                                        notifyDataSetChanged();
                                    parseObject.pinInBackground("MessageUser", new SaveCallback() {
                                        @Override
                                        public void done(ParseException e) {
                                            Log.i(TAG, "Pinned");
                                        }
                                    });
                                }
                            }
                        });
                    }

                    // Glide loads the picture's URL into the round view asynchronously.
                    if (profilePic != null) {
                        String url = profilePic.getUrl();
                        Glide.with(ctx).load(url).into(cvProfile);
                        cvProfile.setVisibility(View.VISIBLE);
                    } else {
                        cvProfile.setImageDrawable(ctx.getResources().getDrawable(R.drawable.default_profile));
                        cvProfile.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Only this branch hides the picture, and a row for a table with no stored
                    // message leaves the picture as it was.
                    cvProfile.setVisibility(View.GONE);
                }

            } else {
                // No message has arrived yet for this table, so the text and time are blanked
                // until its query answers.
                tvGameMessage.setText("");
                tvGametime.setText("");
            }

        }
        return convertView;
    }

    /**
     * Formats epoch milliseconds with an Android DateFormat pattern; for example, the pattern
     * "kk:mm" gives the hour and minute.
     */
    public static String convertDate(long dateInMilliseconds, String dateFormat) {
        return DateFormat.format(dateFormat, dateInMilliseconds).toString();
    }

    /**
     * Returns true only when a hand exists, playingPlayers is non-empty, currentPlayerIndex falls
     * inside it and the id at that index equals currentUserId. For example, with playingPlayers
     * [a, b, c] and index 1, the row turns red only if the user is b.
     */
    private boolean HandleHandTurn(ParseObject currentHand, RelativeLayout rlTextBack, TextView tvMessage, TextView tvTime) {
        boolean isMyTurn = false;
        if (currentHand == null) {
            Log.i(TAG, "not our turn");
            tvMessage.setTextColor(ctx.getResources().getColor(R.color.poker_message_txt_medium));
            tvTime.setTextColor(ctx.getResources().getColor(R.color.poker_message_txt_light));
            rlTextBack.setBackgroundResource(R.color.poker_message_txt_background_light);
        } else {
            // Resets a recycled row that was last drawn red before deciding the turn again.
            tvMessage.setTextColor(ctx.getResources().getColor(R.color.poker_message_txt_medium));
            tvTime.setTextColor(ctx.getResources().getColor(R.color.poker_message_txt_light));
            rlTextBack.setBackgroundResource(R.color.poker_message_txt_background_light);
            int playerPos = currentHand.getInt("currentPlayerIndex");
            List<Object> playingPlayers = currentHand.getList("playingPlayers");
            if (playingPlayers != null && playingPlayers.size() != 0 && playerPos < playingPlayers.size()) {
                // Entries of playingPlayers are user objectId strings compared with currentUserId.
                String playingPlayerObjectId = (String) playingPlayers.get(playerPos);
                //Is My Turn?
                if (playingPlayerObjectId.equals(currentUserId)) {
                    Log.i(TAG, "It's Our Turn!");
                    isMyTurn = true;
                    rlTextBack.setBackgroundResource(R.color.poker_red);
                    tvMessage.setTextColor(ctx.getResources().getColor(android.R.color.white));
                    tvTime.setTextColor(ctx.getResources().getColor(R.color.poker_message_txt_light_extra));
                } else {
                    Log.i(TAG, "not our turn");
                    tvMessage.setTextColor(ctx.getResources().getColor(R.color.poker_message_txt_medium));
                    tvTime.setTextColor(ctx.getResources().getColor(R.color.poker_message_txt_light));
                    rlTextBack.setBackgroundResource(R.color.poker_message_txt_background_light);
                }
            }
        }
        return isMyTurn;
    }

    /**
     * An absent hand or a hand without playersCards hides both card views with GONE, taking no
     * space. A hand in which the user has no cards uses INVISIBLE, keeping the space.
     */
    private void HandleHandCards(ParseObject currentHand, ImageView ivCard1, ImageView ivCard2) {

        Log.i(TAG, "HandleHandCards");
        // A card query still running for an earlier bind of this row no longer draws into it
        ivCard1.setTag(R.id.table_layout_card1, null);
        if (currentHand != null) {

            if (currentHand.has("playersCards")) {

                // playersCards maps a user objectId to that user's cards. Each card is a list
                // whose first string is the card name matched against Cards objects.
                HashMap<String, ArrayList<ArrayList<String>>> playersCards = (HashMap<String, ArrayList<ArrayList<String>>>) currentHand.get("playersCards");
                ArrayList<ArrayList<String>> myCards = playersCards.get(ParseUser.getCurrentUser().getObjectId());
                if (myCards != null) {
                    Log.i(TAG, "Got my cards: " + myCards.toString());
                    // The images arrive later through a query, while the views are made visible at
                    // once.
                    GetCardsImage(false, myCards, ivCard1, ivCard2);
                    ivCard1.setVisibility(View.VISIBLE);
                    ivCard2.setVisibility(View.VISIBLE);
                } else {
                    Log.i(TAG, "My Cards Null");
                    ivCard1.setVisibility(View.INVISIBLE);
                    ivCard2.setVisibility(View.INVISIBLE);
                }

            } else {
                Log.i(TAG, "No Player Cards");
                ivCard1.setVisibility(View.GONE);
                ivCard2.setVisibility(View.GONE);
            }
        } else {
            Log.i(TAG, "Hand Is Null");
            ivCard1.setVisibility(View.GONE);
            ivCard2.setVisibility(View.GONE);
        }
    }


    /**
     * The map of stored messages is kept, so rows for known tables still show their old message
     * until the new queries answer.
     */
    public void RefreshList(List<ParseObject> newData) {
        dataList = newData;
        SortList();
        UpdateLastMessages();
    }

    /**
     * Starts one query per entry, each reading the local pin first.
     */
    private void UpdateLastMessages() {
        for (final ParseObject object : dataList) {
            GetTablesLastMessagesData(object.getParseObject("theTable").getObjectId(), false);
        }
    }

    /**
     * Looks up the newest Message of one table. With fromParse false it reads the "Message" pin,
     * and on an error or an empty result it calls itself once with fromParse true to ask the
     * server. The server path does not call again, so each table costs at most two queries.
     */
    public void GetTablesLastMessagesData(final String tableId, final boolean fromParse) {
        final long initialTime = System.currentTimeMillis();
        ParseQuery queryForMessages = ParseQuery.getQuery("Message");
        if (!fromParse) {
            queryForMessages.fromPin("Message");
        }
        // A pointer made from the id alone is enough for the equality match, so the table is not
        // fetched.
        queryForMessages.whereEqualTo("theTable", ParseObject.createWithoutData("Table", tableId));
        queryForMessages.orderByDescending("createdAt");
        queryForMessages.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(final ParseObject parseObject, ParseException e) {
                // Answers that arrive after the activity starts finishing are dropped.
                if(!activity.isFinishing()) {
                    if (e == null) {
                        Log.i(TAG, "Got LastMessage for: " + tableId + ", Time: " + (System.currentTimeMillis() - initialTime) + ", from parse: " + fromParse);
                        if (parseObject != null) {
                            String theMessage = parseObject.getString("theMessage");
                            if (tableLastMessage == null) {
                                tableLastMessage = new HashMap<>();
                            }

                            // The newest answer for a table replaces the previous one. Every
                            // stored answer triggers a redraw of all visible rows.
                            tableLastMessage.put(tableId, parseObject);
                            notifyDataSetChanged();
                        } else {
                            Log.e(TAG, "Last Message Object Is Null");
                            if (!fromParse) {
                                GetTablesLastMessagesData(tableId, true);
                            }
                        }
                    } else {
                        Log.e(TAG, "Error getting last messages for table with: " + e.getLocalizedMessage());
                        if (!fromParse) {
                            GetTablesLastMessagesData(tableId, true);
                        }
                    }
                }
            }
        });
    }

    /**
     * Builds listOrder from the first string of each card, keeping hand order: cards [[x, …], [y,
     * …]] give [x, y]. It then queries the Cards whose cardName is in that list, and reads only
     * the "Cards" pin when fromParse is false.
     */
    private void GetCardsImage(final boolean fromParse, ArrayList<ArrayList<String>> cards, final ImageView iv1, final ImageView iv2) {

        if (cards.size() != 0) {
            final long initialTime = System.currentTimeMillis();
            ParseQuery queryForCards = ParseQuery.getQuery("Cards");
            final List<String> listOrder = new ArrayList<>();
            for (int index = 0; index < cards.size(); index++) {
                listOrder.add(cards.get(index).get(0));
            }
            queryForCards.whereContainedIn("cardName", listOrder);
            if (!fromParse) {
                queryForCards.fromPin("Cards");
            }
            // The tag holds this exact list instance. The callback compares by identity, so a
            // newer bind of the same row, or the tag being cleared in HandleHandCards, makes this
            // result be ignored.
            iv1.setTag(R.id.table_layout_card1, listOrder);
            queryForCards.findInBackground(new FindCallback<ParseObject>() {
                @Override
                public void done(final List<ParseObject> list, ParseException e) {
                    if (!activity.isFinishing() && iv1.getTag(R.id.table_layout_card1) == listOrder) {
                        if (e == null) {
                            Log.i(TAG, "Got Player Cards, Time: " + (System.currentTimeMillis() - initialTime) + ", from parse: " + fromParse);
                            if (list.size() < 2 && !fromParse) {
                            }
                            // Cards fetched from the server are pinned under "Cards" so later
                            // local queries can find them.
                            if (fromParse) {
                                // Pin To LDS
                                ParseObject.pinAllInBackground("Cards", list);
                            }
                            LoadMyCardsImagesToView(list, iv1, iv2, listOrder);
                        }
                    }
                }
            });
        }
    }

    /**
     * Query results come back in no set order, so each card's position in listOrder picks its
     * view: the name at index 0 goes to iv1 and the name at index 1 goes to iv2.
     */
    private void LoadMyCardsImagesToView(List list, ImageView iv1, ImageView iv2, List<String> listOrder) {
        if (list.size() != 0) {
            List<ImageView> listOfCardsIv = new ArrayList<>(2);
            listOfCardsIv.add(iv1);
            listOfCardsIv.add(iv2);

            for (int x = 0; x < list.size(); x++) {
                ParseObject currentPicObject = (ParseObject) list.get(x);
                String theName = currentPicObject.getString("cardName");
                if (listOrder.contains(theName)) {
                    int indexForIv = listOrder.indexOf(theName);
                    // DiskCacheStrategy.ALL lets Glide keep the card images on disk, so rows
                    // redrawn later reuse them.
                    Glide.with(ctx).load(currentPicObject.getParseFile("cardImage").getUrl()).diskCacheStrategy(DiskCacheStrategy.ALL).into(listOfCardsIv.get(indexForIv));
                    listOfCardsIv.get(indexForIv).setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private void GetTableCards(String handId) {
        ParseQuery queryForHand = ParseQuery.getQuery("Hand");
        queryForHand.fromLocalDatastore();
    }

    /**
     * Re-runs the message queries without reordering the list.
     */
    public void RefreshMessages() {
        UpdateLastMessages();
    }

    /**
     * The sort is stable, so pairs that compare as 0 keep their earlier relative order.
     */
    private void SortList() {
        // Sort Table List
        final int ConstL = -1, ConstR = 1;
        Collections.sort(dataList, new Comparator<ParseObject>() {
            @Override
            public int compare(ParseObject L, ParseObject R) {
                int rslt = 0;

                ParseObject L_Table = L.getParseObject("theTable");
                ParseObject R_Table = R.getParseObject("theTable");
                Log.i(TAG, "L_Table: " + L_Table.getObjectId() + ",R_Table: " + R_Table.getObjectId());

                if (L_Table.getParseObject("currentHand") != null && R_Table.getParseObject("currentHand") != null) {
                    ParseObject L_Hand = L_Table.getParseObject("currentHand");
                    ParseObject R_Hand = R_Table.getParseObject("currentHand");

                    boolean myTurnL = isItMyTurn(L_Hand);
                    boolean myTurnR = isItMyTurn(R_Hand);

                    Log.i(TAG, "we have 2 hands - compare them. myTurnL: " + myTurnL + ",myTurnR: " + myTurnR);

                    // When both tables have a hand and only one of them is the user's turn, that
                    // table comes first; for example, L on the user's turn against R not on it
                    // returns ConstL.
                    if ((!myTurnL && !myTurnR) || (myTurnL && myTurnR)) {

                        Log.i(TAG, "Not my turn in both or my turn in both");
                        if (L_Hand != null && R_Hand != null) {

                            // With equal turn status, the hand updated more recently comes first,
                            // and equal times leave 0.
                            if (L_Hand.getUpdatedAt().getTime() > R_Hand.getUpdatedAt().getTime())
                                rslt = ConstL;
                            else if (L_Hand.getUpdatedAt().getTime() < R_Hand.getUpdatedAt().getTime())
                                rslt = ConstR;
                        } else {
                            Log.i(TAG, "At Least one hand is null");
                            if (L_Hand != null)
                                rslt = ConstL;
                            else if (R_Hand != null)
                                rslt = ConstR;
                            else {
                                Log.i(TAG, "Both Hands Are Null Sort by table..");
                                if (L_Table.getParseObject("currentHand") != null)
                                    rslt = ConstL;
                                else if (R_Table.getParseObject("currentHand") != null)
                                    rslt = ConstR;
                                else
                                    Log.e(TAG, "Return rslt!" + rslt);
                            }

                        }
                    } else {
                        Log.i(TAG, "we have 1 hand that is our turn, sort by turn");
                        if (myTurnL) {
                            rslt = ConstL;
                        } else
                            rslt = ConstR;
                    }

                } else {
                    Log.i(TAG, "no 2 hands, check hands");
                    // When only one table has a hand, that table comes first.
                    if (L_Table.getParseObject("currentHand") != null) {
                        Log.i(TAG, "l wins");
                        rslt = ConstL;
                    } else if (R_Table.getParseObject("currentHand") != null) {
                        Log.i(TAG, "r wins");
                        rslt = ConstR;
                    } else {
                        Log.i(TAG, "no hands, do it by table");
                        // When neither table has a hand, the table updated more recently comes
                        // first.
                        if (L_Table.getUpdatedAt().getTime() > R_Table.getUpdatedAt().getTime()) {
                            Log.i(TAG, "l wins");
                            rslt = ConstL;
                        }
                        else if (L_Table.getUpdatedAt().getTime() < R_Table.getUpdatedAt().getTime()) {
                            Log.i(TAG, "r wins");
                            rslt = ConstR;
                        }
                    }
                }
                return rslt;
            }
        });

    }

    /**
     * Applies the same turn test as HandleHandTurn without touching any view, so the comparator
     * can call it while sorting.
     */
    public boolean isItMyTurn(ParseObject handObject) {
        boolean isMyTurn = false;

        if (handObject == null) {
            Log.i(TAG, "not our turn");
        } else {
            int playerPos = handObject.getInt("currentPlayerIndex");
            List<Object> playingPlayers = handObject.getList("playingPlayers");
            if (playingPlayers != null && playingPlayers.size() != 0 && playerPos < playingPlayers.size()) {
                String playingPlayerObjectId = (String) playingPlayers.get(playerPos);
                //Is My Turn?
                if (playingPlayerObjectId.equals(currentUserId)) {
                    Log.i(TAG, "It's Our Turn!");
                    isMyTurn = true;
                } else {
                    Log.i(TAG, "Not Our Turn");
                }
            }

        }

        return isMyTurn;
    }
}
