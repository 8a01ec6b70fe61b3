/*
 * Feeds a list view with a poker table's chat and game-event messages, held as Parse objects, and
 * keeps them ordered by creation time with unsaved ones at the end. The constructor and
 * RefreshList store the list, sort it at once, and start a background fetch of all the messages.
 * That fetch's callback may swap in the fetched list, sort again and redraw. getView styles each
 * row by message type and by its neighbours: the sender's picture appears once per run of messages
 * from the same sender, and the cash label appears only under the last message of the run. Cash
 * amounts come from a map pushed in through UpdatePlayersCash, which also redraws.
 */
package com.cytetia.pokertime.adapters;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cytetia.pokertime.R;
import com.cytetia.pokertime.utils.CircleTransformPicasso;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class TableMessagesAdapter extends BaseAdapter {

    private Context ctx;
    /**
     * Shared by getView and the fetch callback, and replaced whole by RefreshList or a fetch
     * result. It is sorted in place, so a list passed in by the caller gets reordered too.
     */
    private List<ParseObject> dataList;
    private static final String TAG = "messageList";
    /**
     * Cash per player, keyed by the user's objectId. It stays null until UpdatePlayersCash runs,
     * and until then every row shows $0.
     */
    Map<String, Integer> playersCash;
    CircleTransformPicasso circleTransform;


    public TableMessagesAdapter(List<ParseObject> messages, Context context){
        ctx = context;
        circleTransform = new CircleTransformPicasso();
        // A null list gives an empty adapter with no fetch. Otherwise the list is sorted now, so
        // rows are in order before the background fetch finishes.
        if (messages!=null){
            dataList = messages;
            FetchData();
            SortList();
        }else {
            dataList = new ArrayList<>();
        }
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
        View viewRes;
        TextView tvGameMessage;
        TextView tv_message_layout_time;
        TextView tv_message_layout_cash;
        CircleImageView civProfilePic;
        CircleImageView civProfilePicMe;
        RelativeLayout rlMessageContainer;
        // Rows are recycled. A new row stores each child view as a tag keyed by that view's own
        // id, and a recycled row reads them back, which avoids findViewById on every scroll.
        if (convertView == null){
            LayoutInflater messageInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = messageInflater.inflate(R.layout.table_message_layout,null);

            tvGameMessage = (TextView) convertView.findViewById(R.id.tv_message_layout_msg);
            tv_message_layout_time = (TextView) convertView.findViewById(R.id.tv_message_layout_time);
            tv_message_layout_cash = (TextView) convertView.findViewById(R.id.tv_message_layout_cash);
            civProfilePic = (CircleImageView) convertView.findViewById(R.id.civ_message_layout_profile_pic);
            civProfilePicMe = (CircleImageView) convertView.findViewById(R.id.civ_message_layout_profile_pic_me);
            rlMessageContainer = (RelativeLayout) convertView.findViewById(R.id.rl_message_layout_msg_conteiner);

            convertView.setTag(R.id.tv_message_layout_msg,tvGameMessage);
            convertView.setTag(R.id.tv_message_layout_time,tv_message_layout_time);
            convertView.setTag(R.id.tv_message_layout_cash,tv_message_layout_cash);
            convertView.setTag(R.id.civ_message_layout_profile_pic,civProfilePic);
            convertView.setTag(R.id.civ_message_layout_profile_pic_me,civProfilePicMe);
            convertView.setTag(R.id.rl_message_layout_msg_conteiner,rlMessageContainer);

        }
        else {
            tvGameMessage = (TextView)  convertView.getTag(R.id.tv_message_layout_msg);
            tv_message_layout_time = (TextView)  convertView.getTag(R.id.tv_message_layout_time);
            tv_message_layout_cash = (TextView)  convertView.getTag(R.id.tv_message_layout_cash);
            civProfilePic = (CircleImageView) convertView.getTag(R.id.civ_message_layout_profile_pic);
            civProfilePicMe = (CircleImageView)  convertView.getTag(R.id.civ_message_layout_profile_pic_me);
            rlMessageContainer = (RelativeLayout)  convertView.getTag(R.id.rl_message_layout_msg_conteiner);
        }

        ParseObject theMessageObject = dataList.get(position);

        // Type 5 rows below drop picture, time and cash and show only the text on a light-blue
        // strip. Because rows are recycled, the other branch must set every visibility back
        // itself.
        String messageTxt = theMessageObject.getString("theMessage");
        // Message Type
        if (theMessageObject.getInt("messageType") == 5){
            //profile pic
            civProfilePic.setVisibility(View.GONE);
            //profile pic me
            civProfilePicMe.setVisibility(View.GONE);
            //time
            tv_message_layout_time.setVisibility(View.GONE);
            //cash
            tv_message_layout_cash.setVisibility(View.GONE);

            //msg
            tvGameMessage.setTextColor(ctx.getResources().getColor(android.R.color.white));
            tvGameMessage.setTextSize(13);
            tvGameMessage.setText(messageTxt);

            rlMessageContainer.setBackgroundResource(R.color.poker_light_blue);

        }
        else {
            // A recycled type 5 row left these GONE, so they are restored before the per-message
            // rules decide again.
            tv_message_layout_time.setVisibility(View.VISIBLE);
            tv_message_layout_cash.setVisibility(View.VISIBLE);

            //pick last item
            ParseObject lastObject = null;
            // Neighbours are read to group consecutive messages from the same sender; the first
            // row has no previous message and the last has no next.
            if (position > 0){
                lastObject = dataList.get(position-1);
            }

            //pick next message
            ParseObject nextObject = null;
            if (position < dataList.size() - 1){
                nextObject = dataList.get(position+1);
            }

            //If the message is not by the local user i.e. sent by opponent, then load his/hers profile picture from the server onto their respective message layout
            ParseUser theUser = (ParseUser) theMessageObject.getParseObject("theUser");
            if (theUser != null){
                // The callback only logs, so this pass draws with whatever data theUser holds now;
                // nothing here redraws when the fetch ends.
                theUser.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                    @Override
                    public void done(ParseObject parseObject, ParseException e) {
                        if (e == null){
                            Log.i(TAG, "Fetched user from adapter success");
                        }
                        else{
                            Log.e(TAG, "Error fetching user from adapter with: " + e.getLocalizedMessage());
                        }
                    }
                });
            }
            else{
                Log.w(TAG, "sender of the message is null!");
                // This fetch has no callback, so the row keeps the null-sender styling: the
                // other-player picture showing the default image.
                theMessageObject.fetchIfNeededInBackground();
            }

            ImageView selectedProfileIv;
            boolean myMessage = false;
            // A message counts as mine only when its sender's objectId equals the logged-in
            // user's; a null sender falls to the other-player side.
            if (theUser != null && theUser.getObjectId().equals(ParseUser.getCurrentUser().getObjectId())){
                selectedProfileIv = civProfilePicMe;
                myMessage = true;
            }
            else{
                selectedProfileIv = civProfilePic;
                myMessage = false;
            }

            // Select Profile Pic and Message Container
            if (myMessage){

                civProfilePic.setVisibility(View.GONE);
                civProfilePicMe.setVisibility(View.VISIBLE);
                rlMessageContainer.setBackgroundResource(R.drawable.rounded_shape_message_blue);

            }
            else{
                civProfilePic.setVisibility(View.VISIBLE);
                civProfilePicMe.setVisibility(View.GONE);
                rlMessageContainer.setBackgroundResource(R.drawable.rounded_shape_message_gray);
            }

            //set the profile Image
            ParseFile profilePic = null;
            if (theUser !=null && theUser.has("profilePic")){
                profilePic = theUser.getParseFile("profilePic");
            }
            else if (theUser !=null){
                // The picture field is absent, so the user is fetched again with no callback; a
                // later getView, after any redraw, can then find the field.
                theUser.fetchInBackground();
            }
            // The default image is set explicitly in the else branch so a recycled row does not
            // keep the previous sender's picture.
            if (profilePic != null){
                String url = profilePic.getUrl();
                Glide.with(ctx)
                        .load(url)
                        .into(selectedProfileIv);
            }
            else
                selectedProfileIv.setImageDrawable(ctx.getResources().getDrawable(R.drawable.default_profile));

            //hide or show profile pic
            if (lastObject != null) {
                // INVISIBLE rather than GONE keeps the picture's space, so bubbles in a
                // same-sender run stay aligned. For example, messages A, A, B show A's picture on
                // the first row only.
                ParseUser previousUser = lastObject.getParseUser("theUser");
                if (previousUser != null && theUser != null) {
                    if (previousUser.getObjectId().equals(theUser.getObjectId())) {
                        //Hide profile pic
                        selectedProfileIv.setVisibility(View.INVISIBLE);

                    } else {
                        //Show profile pic
                        selectedProfileIv.setVisibility(View.VISIBLE);
                    }
                }
            }
            // Only type -1 is a player's chat message. Any other type forces the picture visible,
            // undoing the run grouping above.
            if (theMessageObject.getInt("messageType") != -1 )
                selectedProfileIv.setVisibility(View.VISIBLE);//show pic for system's message

            //hide or show cash TextView
            if (nextObject != null){
                // The cash label shows only on the last row of a same-sender run. For senders A,
                // A, B, row 0 hides it while rows 1 and 2 show it.
                ParseUser nextUser = (ParseUser) nextObject.getParseObject("theUser");
                if (nextUser != null && theUser != null && nextUser.getObjectId().equals(theUser.getObjectId())){
                    // Hide cash view for the message and show below on last message
                    tv_message_layout_cash.setVisibility(View.GONE);
                }
                else {
                    tv_message_layout_cash.setVisibility(View.VISIBLE);
                }
            }
            else {
                //show cash view for the message cuz it's last message
                tv_message_layout_cash.setVisibility(View.VISIBLE);
            }
            // Falls back to $0 when the sender, the map or its entry is missing; a stored 250
            // becomes $250.
            String playerCash = "$0";
            if (theUser != null ) {
                if (playersCash != null) {
                    if (playersCash.containsKey(theUser.getObjectId())) {

                        Object cashObj = playersCash.get(theUser.getObjectId());
                        int cash = 0;
                        if (cashObj != null && !(cashObj.toString().equals("null"))){
                            // Unboxes the Integer from the map; a null value leaves cash at 0.
                            cash = (int) cashObj;
                        }
                        playerCash = "$" + cash;
                    } else {
                        Log.i(TAG, "players Cash not contain " + theUser.getObjectId());
                    }
                } else {
                    Log.i(TAG, "players Cash Is Null!");
                }
            }
            else{
                Log.i(TAG, "The User Is Null!");
            }

            //set cash
            tv_message_layout_cash.setText(playerCash);


            //set text color
            //Layout Params
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) rlMessageContainer.getLayoutParams();
            //if system information i.e. check/fold..

            if (theMessageObject.getInt("messageType") != -1 ) {
                // Non-chat messages override the rounded bubble chosen earlier with a flat
                // light-blue background and white text.
                tv_message_layout_time.setTextColor(ctx.getResources().getColor(android.R.color.white));

                tvGameMessage.setTextColor(ctx.getResources().getColor(android.R.color.white));
                tvGameMessage.setTextSize(14);
                //set background
                rlMessageContainer.setBackgroundResource(R.color.poker_light_blue);

            }
            else{
                // Chat messages keep the blue or gray bubble picked by sender and use smaller,
                // muted text.
                tv_message_layout_time.setTextColor(ctx.getResources().getColor(R.color.poker_message_txt_light));

                //conversation between players
                tvGameMessage.setTextColor(ctx.getResources().getColor(R.color.poker_message_txt_medium));
                tvGameMessage.setTextSize(12);

            }

            rlMessageContainer.setLayoutParams(lp);


            tvGameMessage.setText(messageTxt);

            //Set Time
            String messageTimeTxt;
            // An object with no creation time has not reached the server yet, hence the Sending...
            // label; SortList also puts such rows last.
            if (theMessageObject.getCreatedAt() != null){
                messageTimeTxt = convertDate(theMessageObject.getCreatedAt().getTime(),"kk:mm");
            }
            else{
                messageTimeTxt = "Sending...";
            }


            tv_message_layout_time.setText(messageTimeTxt);
        }

        viewRes = convertView;
        return viewRes;
    }

    public static String convertDate(long dateInMilliseconds,String dateFormat) {
        // Formats in the device's default time zone; with kk:mm, a message created at 14:05 local
        // time shows 14:05.
        return DateFormat.format(dateFormat, dateInMilliseconds).toString();
    }


    /**
     * Takes the new list itself rather than a copy, sorts it in place and redraws at once. The
     * background fetch may later swap in its own result and redraw again.
     */
    public void RefreshList(List<ParseObject> newData){
        dataList = newData;
        FetchData();
        SortList();
        notifyDataSetChanged();
    }

    private void FetchData() {
        // Remembers which list this fetch was started for, so the identity check in the callback
        // can tell whether RefreshList replaced it meanwhile.
        final List<ParseObject> fetching = dataList;
        ParseObject.fetchAllInBackground(dataList, new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> list, ParseException e) {
                if (e == null){
                    Log.i(TAG, "Objects Fetched From Adapter");
                    // The fetched list replaces the current one, unless a newer list came since,
                    // so it is sorted again before the adapter is notified.
                    if (fetching == dataList)
                        dataList = list;
                    SortList();
                    notifyDataSetChanged();
                }
                else{
                    // On failure dataList keeps its earlier sorted order and no redraw happens.
                    Log.w(TAG, "Error Fetching Messages with " + e.getLocalizedMessage());
                }
            }
        });
    }

    private void SortList(){
        //Sort by creation time, unsent messages (no creation time) last
        Collections.sort(dataList, new Comparator<ParseObject>() {
            @Override
            public int compare(ParseObject lhs, ParseObject rhs) {
                // Starts at -1, the answer left when both times exist and lhs is earlier. For
                // example, times 10, null, 5 sort to 5, 10, null. Equal times return 0, and since
                // Collections.sort is stable, such messages keep their incoming order.
                int rslt = -1;
                if (lhs.getCreatedAt() == null && rhs.getCreatedAt() == null)
                    rslt = 0;
                else if (lhs.getCreatedAt() == null)
                    rslt = 1;
                else if (rhs.getCreatedAt() == null)
                    rslt = -1;
                else if (lhs.getCreatedAt().getTime() > rhs.getCreatedAt().getTime()){
                    rslt = 1;
                }
                else if (lhs.getCreatedAt().getTime() == rhs.getCreatedAt().getTime()){
                    rslt = 0;
                }
                return rslt;
            }
        });
    }

    /**
     * Stores the given map itself and redraws, so every visible cash label reads the new amounts.
     */
    public void UpdatePlayersCash(Map<String, Integer> newPlayersCash) {
        playersCash = newPlayersCash;
        notifyDataSetChanged();
    }
}
