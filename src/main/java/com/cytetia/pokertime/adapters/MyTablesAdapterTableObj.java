/*
 * Backs a list of the user's poker tables. Each row shows the table name, pot, the user's own two
 * cards, an unseen-message badge and the table's last message with its sender's picture and time.
 * The constructor and RefreshList first load every table's last message from the local database
 * into tableLastMessage and then sort the list. That order matters because the sort comparator
 * reads that map. getView reads hands, users and message counts from PokerTimeDBLogic on every
 * bind. A hand is the user's turn when its playing-players entry at the current player index
 * equals the logged-in Parse user's id.
 */
package com.cytetia.pokertime.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.cytetia.pokertime.R;
import com.cytetia.pokertime.utils.NumberFormater;
import com.cytetia.pokertime.utils.SharedPrefsHelper;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import db.PokerTimeDBLogic;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import objects.HandObject;
import objects.MessageObject;
import objects.TableObject;
import objects.UserObject;

public class MyTablesAdapterTableObj extends BaseAdapter {

    private String TAG = "adapterTable";
    private ArrayList<TableObject> dataList;
    private Context ctx;
    SharedPrefsHelper sharedPrefs;
    NumberFormater numberFormater;
    PokerTimeDBLogic dbLogic;
    Activity activity;
    Resources res;
    /**
     * Maps a table objectId to its last message. It stays null until some table has a message, and
     * entries are only added or replaced, never removed, so a table dropped from the list keeps
     * its entry.
     */
    HashMap<String,MessageObject> tableLastMessage;

    /**
     * The context must be an Activity because getView and the card query callback check
     * isFinishing. A null list is accepted: getCount then returns 0 and no messages are loaded or
     * sorted.
     */
    public MyTablesAdapterTableObj(ArrayList<TableObject> tableObjects, Activity context){
        Log.i(TAG, "New Adapter");
        ctx = context;
        dbLogic = new PokerTimeDBLogic(context);
        numberFormater = NumberFormater.getInstance(ctx);
        sharedPrefs = SharedPrefsHelper.getInstance(ctx);
        res = ctx.getResources();
        activity = context;
        dataList = tableObjects;
        if (dataList != null){
            Log.i(TAG, "Update Last Messages");
            // Messages are loaded before SortListNew because the comparator orders tables by the
            // entries in tableLastMessage.
            UpdateLastMessages();
            SortListNew();
        }

    }

    @Override
    public int getCount() {
       // A null list reports zero rows instead of throwing.
       return dataList!=null?dataList.size():0;
    }

    @Override
    public Object getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        TextView tvGameMessage;
        TextView tvGametime;
        TextView table_layout_pot_size;
        TextView table_layout_table_name;
        TextView table_layout_unseen_messages;
        ImageView ivCard1;
        ImageView ivCard2;
        CircleImageView cvProfile;
        ImageView ivMute;

        // A new row inflates the layout and stores each child view as a tag keyed by its own id. A
        // recycled row reads them back from those tags, which avoids repeated findViewById calls.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            view = inflater.inflate(R.layout.lobby_table_row, null);

            tvGameMessage = (TextView) view.findViewById(R.id.table_layout_status_txt);
            tvGametime = (TextView) view.findViewById(R.id.table_layout_last_message_time);
            table_layout_pot_size = (TextView) view.findViewById(R.id.table_layout_pot_size);
            table_layout_table_name = (TextView) view.findViewById(R.id.table_layout_table_name);
            table_layout_unseen_messages = (TextView) view.findViewById(R.id.table_layout_unseen_messages);
            ivCard1 = (ImageView) view.findViewById(R.id.table_layout_card1);
            ivCard2 = (ImageView) view.findViewById(R.id.table_layout_card2);
            cvProfile = (CircleImageView) view.findViewById(R.id.iv_table_game_row_profile);
            ivMute = (ImageView) view.findViewById(R.id.table_layout_table_mute);

            view.setTag(R.id.table_layout_status_txt, tvGameMessage);
            view.setTag(R.id.table_layout_last_message_time, tvGametime);
            view.setTag(R.id.table_layout_table_name, table_layout_table_name);
            view.setTag(R.id.table_layout_pot_size, table_layout_pot_size);
            view.setTag(R.id.table_layout_unseen_messages, table_layout_unseen_messages);
            view.setTag(R.id.table_layout_card1, ivCard1);
            view.setTag(R.id.table_layout_card2, ivCard2);
            view.setTag(R.id.iv_table_game_row_profile, cvProfile);
            view.setTag(R.id.table_layout_table_mute, ivMute);
        } else {
            tvGameMessage = (TextView) view.getTag(R.id.table_layout_status_txt);
            tvGametime = (TextView) view.getTag(R.id.table_layout_last_message_time);
            table_layout_pot_size = (TextView) view.getTag(R.id.table_layout_pot_size);
            table_layout_unseen_messages = (TextView) view.getTag(R.id.table_layout_unseen_messages);
            table_layout_table_name = (TextView) view.getTag(R.id.table_layout_table_name);
            ivCard1 = (ImageView) view.getTag(R.id.table_layout_card1);
            ivCard2= (ImageView) view.getTag(R.id.table_layout_card2);
            cvProfile = (CircleImageView) view.getTag(R.id.iv_table_game_row_profile);
            ivMute = (ImageView) view.getTag(R.id.table_layout_table_mute);
        }

        TableObject currentTable = dataList.get(position);
        // May be null when the table has no locally stored current hand. Later steps then show pot
        // 0, card backs and no turn.
        HandObject currentHand = dbLogic.getHandById(currentTable.getCurrentHandId());
        boolean itsMyTurn = false;

        // Mute
        int showMute = sharedPrefs.GetBooleanFromSharedPrefs("table_mute"+currentTable.getObjectId(),false)?View.VISIBLE:View.GONE;
        ivMute.setVisibility(showMute);

        // Table Name
        if (currentTable.getTableName()!=null && !currentTable.getTableName().isEmpty()){
            table_layout_table_name.setText(currentTable.getTableName());
        }else{
            table_layout_table_name.setText("Unnamed Table");
            if (currentHand!=null && currentHand.getPlayingPlayers()!=null){
                String[] currentPlayers = currentHand.getPlayingPlayers();
                for (int index = 0 ; index < currentPlayers.length;index++){
                    String currentId = currentPlayers[index];
                    if(!ParseUser.getCurrentUser().getObjectId().equals(currentId)) {
                        UserObject currentPlayingUser = dbLogic.getUserById(currentId);
                        if (currentPlayingUser!=null){
                            table_layout_table_name.setText(currentPlayingUser.getName());
                            break;
                        }
                    }
                }
            }
        }

        // When the activity is finishing, none of the fields below are set, so a recycled row
        // keeps the previous table's pot, cards, badge and message.
        if (!activity.isFinishing()){
            // Handle Pot Size
            int potSize = 0;
            if (currentHand!=null) {
                potSize = currentHand.getPotSize();
            }
            // The pot is 0 when there is no hand, so the row shows "$" plus the formatted 0.
            table_layout_pot_size.setText("$" + NumberFormater.newFormat(potSize));

            // Handle Hand Cards
            HandleHandCards(currentHand, ivCard1, ivCard2);

            // Handle Unseen
            itsMyTurn= HandleHandTurn(currentHand);
            int numOfUnseenMessages = dbLogic.GetNumOfUnseenMessagesForTable(currentTable.getObjectId());
            // Example: on the user's turn with 0 unseen messages, the badge shows "1" on the red
            // circle, so a turn is never hidden. With 3 unseen and not the user's turn, it shows
            // "3" on blue.
            if (itsMyTurn && numOfUnseenMessages==0){ // I want at least one message to show
                numOfUnseenMessages = 1;
            }
            if (numOfUnseenMessages>0) {
                table_layout_unseen_messages.setText(String.valueOf(numOfUnseenMessages));
                table_layout_unseen_messages.setVisibility(View.VISIBLE);
            }else{
                table_layout_unseen_messages.setVisibility(View.GONE);
            }
            int messageUnseenBackgroundResource =  itsMyTurn?R.drawable.circle_red:R.drawable.circle_blue;
            table_layout_unseen_messages.setBackgroundResource(messageUnseenBackgroundResource);

            // Handle Message text

            int dateColor = (itsMyTurn? res.getColor(R.color.poker_red): numOfUnseenMessages>0?res.getColor(R.color.poker_light_blue):res.getColor(R.color.poker_message_txt_light));
            tvGametime.setTextColor(dateColor);

            // Handle Last Message TXT

            if (tableLastMessage!=null && tableLastMessage.containsKey(currentTable.getObjectId())){
                MessageObject lastMessageObject = tableLastMessage.get(currentTable.getObjectId());
                String userName = "";
                UserObject lastMessageUser = dbLogic.getUserById(lastMessageObject.getSenderId());
                // Only the first word of the sender's name is shown, and the current user's own
                // messages show "You". Example: sender "Alex Smith" with text "hi" gives "Alex:
                // hi". With an unknown sender, only the text is shown.
                if (lastMessageUser !=null && lastMessageUser.getName()!=null){
                    userName = GetFirstName(lastMessageUser.getName());

                    // If its me update its name to be YOU
                    if (lastMessageUser.getObjectId().equals(ParseUser.getCurrentUser().getObjectId())){
                        userName="You";
                    }
                    userName +=": ";
                }
                tvGameMessage.setText( userName+lastMessageObject.getMessageTxt());

                // Handle Time
                if (lastMessageObject.getCreatedAt()!=0){
                    // Only the time of day, as hours and minutes, is shown, formatted in the
                    // device's time zone.
                    tvGametime.setText(convertDate(lastMessageObject.getCreatedAt(),"kk:mm"));
                }else{
                    tvGametime.setText("");
                }

                // Handle last message user profile pic
                if (lastMessageUser!=null){
                    if (lastMessageUser.getProfilePicUrl()!=null && !lastMessageUser.getProfilePicUrl().isEmpty()) {
                        String url = lastMessageUser.getProfilePicUrl();
                        Glide.with(ctx).load(url).into(cvProfile);
                        cvProfile.setVisibility(View.VISIBLE);
                    }else{
                        cvProfile.setVisibility(View.INVISIBLE);
                    }
                }else{
                    cvProfile.setVisibility(View.GONE);
                }
            }else{
                tvGameMessage.setText("");
                tvGametime.setText("");
                cvProfile.setVisibility(View.GONE);
            }
        }
        return view;
    }

    /**
     * Splits on single spaces and keeps the first piece. A name starting with a space yields an
     * empty string, and a name with no space is returned whole.
     */
    private String GetFirstName(String name) {
        String firstName ;
        firstName = name.split(" ")[0];
        return firstName;
    }

    public static String convertDate(long dateInMilliseconds,String dateFormat)
    {
        // Formats with Android's DateFormat pattern letters using the default time zone.
        return DateFormat.format(dateFormat, dateInMilliseconds).toString();
    }



    /**
     * Returns true only for a non-null hand whose playing-players array is non-empty, whose
     * current index is below its length, and whose entry at that index equals the current user's
     * id. It applies the same test as isItMyTurn.
     */
    private boolean HandleHandTurn(HandObject currentHand) {
        boolean itsMyTurn;
        itsMyTurn = false;
        if (currentHand!=null){
            int playerPos = currentHand.getCurrentPlayerIndex();
            String[] playingPlayers = currentHand.getPlayingPlayers();
            if (playingPlayers !=null && playingPlayers.length !=0) {
                if(playerPos < playingPlayers.length) {
                    String playingPlayerObjectId = playingPlayers[playerPos];
                    if (playingPlayerObjectId.equals(ParseUser.getCurrentUser().getObjectId())) {
                        itsMyTurn = true;
                    }
                }
            }
        }
        return itsMyTurn;
    }

    private void HandleHandCards(HandObject currentHand, ImageView iv_card_1, ImageView iv_card_2) {
        // Card loads still pending from an earlier bind of this row are cancelled.
        Glide.clear(iv_card_1);
        Glide.clear(iv_card_2);
        // Card images load only when the hand has exactly two of the user's cards, with URLs
        // looked up by card name in the local database. No hand, or any other card count, shows
        // the card-back drawable in both views.
        if (currentHand!=null) {
            if (currentHand.getMyCards().length==2) {
                try {
                    Glide.with(ctx)
                            .load(dbLogic.GetCardUrlByName(currentHand.getMyCards()[0]))
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(iv_card_1);
                    Glide.with(ctx)
                            .load(dbLogic.GetCardUrlByName(currentHand.getMyCards()[1]))
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(iv_card_2);
                } catch (IndexOutOfBoundsException e) {
                    // On this error no card image is loaded into the views.
                    Log.e(TAG, "My Cards error " + e.getLocalizedMessage());
                }
            }else{
                iv_card_1.setImageResource(R.drawable.ic_ic_card);
                iv_card_2.setImageResource(R.drawable.ic_ic_card);
            }
        }else {
            iv_card_1.setImageResource(R.drawable.ic_ic_card);
            iv_card_2.setImageResource(R.drawable.ic_ic_card);
        }
    }

    /**
     * The list reference is replaced, not copied. Messages are reloaded before sorting because the
     * comparator depends on them, and the final notify redraws the rows in the new order.
     */
    public void RefreshList(ArrayList<TableObject> newData)
    {
        dataList = newData;
        UpdateLastMessages();
        SortListNew();
        notifyDataSetChanged();
    }

    /**
     * An empty or null list is skipped without notifying. Otherwise each table's last message is
     * refreshed, and the adapter is notified once at the end.
     */
    private void UpdateLastMessages() {
        if (dataList!=null && dataList.size()!=0){
            for (TableObject currentObject : dataList){
                GetTableLastMessageObjectFromDB(currentObject.getObjectId());
            }
            notifyDataSetChanged();
        }
    }

    /**
     * The map is created lazily on the first non-null message. A null result leaves any older
     * entry for that table in place, and the database result is returned either way.
     */
    public MessageObject GetTableLastMessageObjectFromDB(String tableId)
    {
        MessageObject theMessage;
        theMessage = dbLogic.getTableLastMessage(tableId);

        if (theMessage!=null) {
            if (tableLastMessage==null){
                tableLastMessage= new HashMap<>();
            }
            tableLastMessage.put(tableId, theMessage);
        }
        return theMessage;
    }

    /**
     * Queries the Parse "Cards" class for the names taken from the first element of each inner
     * list. It reads the local "Cards" pin unless fromParse is true. An empty list returns without
     * querying.
     */
    private void GetCardsImage(final boolean fromParse, ArrayList<ArrayList<String>> cards, final ImageView iv1, final ImageView iv2)
    {
        if (cards.size()==0){
            return;
        }

        // Used only to log how long the query took.
        final long initialTime = System.currentTimeMillis();

        ParseQuery queryForCards = ParseQuery.getQuery("Cards");
        List<String> listOrder = new ArrayList<>();
        for (int index = 0 ; index < cards.size() ; index++ ){
            listOrder.add(cards.get(index).get(0));
        }

        queryForCards.whereContainedIn("cardName",listOrder);
        if (!fromParse){
            queryForCards.fromPin("Cards");
        }

        queryForCards.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> list, ParseException e) {

                // Results are dropped when the activity is finishing or the query failed, so no
                // view is touched after the screen closes.
                if(!activity.isFinishing() ) {
                    if (e == null) {
                        Log.i(TAG, "Got Player Cards, Time: " + (System.currentTimeMillis() - initialTime)+", from parse: "+fromParse);
                        if (list.size() < 2 && !fromParse) {
                        }

                        if (fromParse) {
                            // Server results are pinned under "Cards" so a later call with
                            // fromParse false can read them locally.
                            ParseObject.pinAllInBackground("Cards", list);
                        }
                        LoadMyCardsImagesToView(list, iv1, iv2, listOrder);
                    }
                }
            }
        });
    }

    /**
     * Each returned card is placed by the position of its name in listOrder: index 0 goes to iv1
     * and index 1 to iv2. Example: listOrder ["A","B"] with only "B" returned loads B into iv2 and
     * leaves iv1 unchanged. Results are matched by name, so their order does not matter.
     */
    private void LoadMyCardsImagesToView(List list, ImageView iv1, ImageView iv2, List<String> listOrder)
    {
        if (list.size()!=0) {
            List<ImageView> listOfCardsIv = new ArrayList<>(2);
            listOfCardsIv.add(iv1);
            listOfCardsIv.add(iv2);

            for(int x = 0 ; x < list.size() ; x++) {
                ParseObject currentPicObject = (ParseObject) list.get(x);
                String theName = currentPicObject.getString("cardName");
                if (listOrder.contains(theName)){
                    int indexForIv = listOrder.indexOf(theName);
                    Glide.with(ctx)
                            .load(currentPicObject.getParseFile("cardImage").getUrl())
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(listOfCardsIv.get(indexForIv));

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
     * Reloads last messages without re-sorting, so the row order can lag behind newer messages
     * until RefreshList runs.
     */
    public void RefreshMessages() {
        UpdateLastMessages();
        notifyDataSetChanged();
    }


    /**
     * Tables where it is the user's turn come first. Within the same turn state, tables are
     * ordered by newest last message, and a table with a message precedes one without. With no
     * message on either, the newer table updatedAt wins. Equal times keep the tables' order.
     */
    private void SortListNew()
    {
        // A comparator result of -1 puts the left table first, and 1 puts the right table first.
        final int ConstL = -1;
        final int ConstR = 1;

        Collections.sort(dataList, new Comparator<TableObject>() {
            @Override
            public int compare(TableObject L_Table, TableObject R_Table) {

                int rslt = 0;
                String handIdL = L_Table.getCurrentHandId();
                String handIdR = R_Table.getCurrentHandId();

                // Each comparison does two hand lookups in the local database, so sorting costs
                // database reads that grow with list size.
                HandObject handL = dbLogic.getHandById(handIdL);
                HandObject handR = dbLogic.getHandById(handIdR);
                MessageObject tableLMessage = null;
                MessageObject tableRMessage = null;

                if (tableLastMessage!=null) {
                    tableLMessage = tableLastMessage.get(L_Table.getObjectId());
                    tableRMessage = tableLastMessage.get(R_Table.getObjectId());
                }

                boolean myTurnL=false;
                boolean myTurnR=false;

                if (handL != null ){
                    myTurnL = isItMyTurn(handL);
                }
                if (handR!=null){
                    myTurnR = isItMyTurn(handR);
                }

                if ((myTurnL && myTurnR) || (!myTurnL && !myTurnR)){
                    if (tableLMessage!=null && tableRMessage!=null){
                        // The arguments are reversed to sort newest first. Example: left message
                        // at 200 and right at 100 gives compare(100, 200) = -1, so the left table
                        // comes first.
                        rslt = Long.compare(tableRMessage.getCreatedAt(), tableLMessage.getCreatedAt());
                    }else if (tableLMessage!=null){
                        rslt = ConstL;
                    }else if (tableRMessage!=null){
                        rslt = ConstR;
                    }else{
                        rslt = Long.compare(R_Table.getUpdatedAt(), L_Table.getUpdatedAt());
                    }
                }else{
                    rslt = myTurnL ? ConstL : ConstR;
                }

                return rslt;
            }
        });
    }

    /**
     * Orders by hands rather than messages. Tables with a locally found hand come before those
     * without. When both have hands, the user's turn comes first, then the newer hand updatedAt.
     * When neither has one, the newer table updatedAt comes first.
     */
    private void SortList()
    {
        final int ConstL = -1;
        final int ConstR = 1;

        Collections.sort(dataList, new Comparator<TableObject>() {
            @Override
            public int compare(TableObject L_Table, TableObject R_Table) {

                int rslt = 0;
                String handIdL = L_Table.getCurrentHandId();
                String handIdR = R_Table.getCurrentHandId();

                HandObject handL = dbLogic.getHandById(handIdL);
                HandObject handR = dbLogic.getHandById(handIdR);

                if ( handL != null &&
                        handR != null) {

                    boolean myTurnL = false;
                    boolean myTurnR = false;

                    myTurnL = isItMyTurn(handL);
                    myTurnR = isItMyTurn(handR);

                    if ((!myTurnL && !myTurnR) || (myTurnL && myTurnR)) {
                        if (handL != null && handR != null) {
                            rslt = Long.compare(handR.getUpdatedAt(), handL.getUpdatedAt());
                        } else if (handL != null) {
                            rslt = ConstL;
                        } else if (handR != null) {
                            rslt = ConstR;
                        } else if (handL != null) {
                            rslt = ConstL;
                        } else if (handR != null) {
                            rslt = ConstR;
                        }
                    } else {
                        if (myTurnL) {
                            rslt = ConstL;
                        } else {
                            rslt = ConstR;
                        }
                    }
                } else{
                    if (handL != null) {
                        rslt = ConstL;
                    } else if(handR != null){
                        rslt = ConstR;
                    } else{
                        rslt = Long.compare(R_Table.getUpdatedAt(), L_Table.getUpdatedAt());
                    }
                }
                return rslt;
            }
        });
    }

    /**
     * A null hand counts as not the user's turn. Otherwise the test matches HandleHandTurn.
     */
    public boolean isItMyTurn(HandObject handObject)
    {
        boolean itsMyTurn = false;
        if (handObject!=null){
            int playerPos = handObject.getCurrentPlayerIndex();
            String[] playingPlayers = handObject.getPlayingPlayers();
            if (playingPlayers !=null && playingPlayers.length !=0) {
                if(playerPos < playingPlayers.length) {
                    String playingPlayerObjectId = playingPlayers[playerPos];
                    if (playingPlayerObjectId.equals(ParseUser.getCurrentUser().getObjectId())) {
                        itsMyTurn = true;
                    }
                }
            }
        }
        return itsMyTurn;
    }
}
