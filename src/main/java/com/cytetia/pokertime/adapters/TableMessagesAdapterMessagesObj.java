/*
 * Backs a chat ListView for a poker table. It keeps a list of MessageObject rows sorted oldest
 * first. In getView it binds each row into a recycled layout as a system line, the current user's
 * bubble or another player's bubble. Sender details come from a per-adapter map, then from the
 * local database through PokerTimeDBLogic, then from a background Parse query. That query's result
 * is written to the database and added as an installation channel before the list is redrawn. Rows
 * read their neighbours in dataList to merge runs from one sender, so the list must stay sorted,
 * which the constructor and RefreshList ensure.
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
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.cytetia.pokertime.CustomBroadcastReciever;
import com.cytetia.pokertime.R;
import com.cytetia.pokertime.utils.AppConfig;
import com.cytetia.pokertime.utils.CircleTransformPicasso;
import com.cytetia.pokertime.utils.NumberFormater;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import db.PokerTimeDBLogic;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import objects.MessageObject;
import objects.UserObject;

/**
 * A BaseAdapter whose rows are built from MessageObject entries. It holds per-instance caches of
 * senders and of pending sender fetches, so a new adapter starts with empty caches.
 */
public class TableMessagesAdapterMessagesObj extends BaseAdapter {
    private Context ctx;
    private static final String TAG = "messageList";
    /**
     * Must stay in the order SortList produces, because getView looks at position - 1 and position
     * + 1 to decide whether to hide the avatar, name and cash label for consecutive messages from
     * one sender.
     */
    private List<MessageObject> dataList;
    /**
     * Cache from sender id to the UserObject read from the local database. Only non-null results
     * are stored, so a sender not yet in the database is looked up again on every bind until it
     * arrives. RefreshUserHash replaces it with an empty map.
     */
    private HashMap<String, UserObject> usersMap;
    /**
     * Sender ids for which a background Parse query has been started. Ids are added and never
     * removed in this class, so each id is queried at most once per adapter instance, however many
     * rows show it.
     */
    private ArrayList<String> listOfUserWeAreGetting;

    PokerTimeDBLogic dbLogic;
    NumberFormater numberFormater;
    AppConfig appConfig;
    Map<String, Integer> playersCash;

    CircleTransformPicasso circleTransform;

    /**
     * Set to the position of the row bound most recently by getView, which is not necessarily the
     * row on screen, since the list may bind rows out of order.
     */
    private int currentItemIndex;
    public int getCurrentIndex(){return currentItemIndex;}

    // Constructor
    public TableMessagesAdapterMessagesObj(List<MessageObject> messages, Context context) {
        // Builds its database helper, formatters and config from the given context, so the context
        // must be usable for resource and system service access for the adapter's whole life.
        ctx = context;
        dbLogic = new PokerTimeDBLogic(ctx);
        numberFormater = NumberFormater.getInstance(ctx);
        appConfig = AppConfig.getInstance(ctx);
        listOfUserWeAreGetting = new ArrayList<>();
        usersMap = new HashMap<>();

        circleTransform = new CircleTransformPicasso();
        // A non-null list is kept by reference and sorted in place, so the caller's own list is
        // reordered too. A null list becomes an empty list, so getCount returns 0 instead of
        // failing.
        if (messages != null) {
            dataList = messages;
            SortList();
        } else {
            dataList = new ArrayList<MessageObject>();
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
        // Records the position before any binding work, so the value is updated even when the rest
        // of the method takes an early path.
        currentItemIndex = position;
        TextView tvGameMessage = null;
        TextView tv_message_layout_time = null;
        TextView tv_message_layout_cash = null;
        TextView tv_message_layout_name = null;
        CircleImageView civProfilePic = null;
        CircleImageView civProfilePicMe = null;
        CircleImageView civ_message_layout_profile_pic_system = null;
        RelativeLayout rlMessageContainer = null;
        ImageView iv_message_layout_error = null;
        ImageView iv_message_layout_error_delete = null;
        ImageView iv_message_layout_winner_card1 = null;
        ImageView iv_message_layout_winner_card2 = null;
        ImageView iv_message_layout_looser_card1 = null;
        ImageView iv_message_layout_looser_card2 = null;
        ImageView iv_openCard1 = null;
        ImageView iv_openCard2 = null;
        ImageView iv_openCard3 = null;
        ImageView iv_openCard4 = null;
        ImageView iv_openCard5 = null;

        // reuse views
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) ctx
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.table_message_layout, null);

            tvGameMessage = (TextView) convertView.findViewById(R.id.tv_message_layout_msg);
            tv_message_layout_time = (TextView) convertView.findViewById(R.id.tv_message_layout_time);
            tv_message_layout_cash = (TextView) convertView.findViewById(R.id.tv_message_layout_cash);
            tv_message_layout_name = (TextView) convertView.findViewById(R.id.tv_message_layout_name);
            civProfilePic = (CircleImageView) convertView.findViewById(R.id.civ_message_layout_profile_pic);
            civProfilePicMe = (CircleImageView) convertView.findViewById(R.id.civ_message_layout_profile_pic_me);
            civ_message_layout_profile_pic_system = (CircleImageView) convertView.findViewById(R.id.civ_message_layout_profile_pic_system);
            rlMessageContainer = (RelativeLayout) convertView.findViewById(R.id.rl_message_layout_msg_conteiner);
            iv_message_layout_error = (ImageView) convertView.findViewById(R.id.iv_message_layout_error);
            iv_message_layout_error_delete = (ImageView) convertView.findViewById(R.id.iv_message_layout_error_delete);
            iv_message_layout_winner_card1 = (ImageView) convertView.findViewById(R.id.iv_message_layout_winner_card1);
            iv_message_layout_winner_card2 = (ImageView) convertView.findViewById(R.id.iv_message_layout_winner_card2);
            iv_message_layout_looser_card1 = (ImageView) convertView.findViewById(R.id.iv_message_layout_looser_card1);
            iv_message_layout_looser_card2 = (ImageView) convertView.findViewById(R.id.iv_message_layout_looser_card2);
            iv_openCard1 = (ImageView) convertView.findViewById(R.id.iv_message_layout_open_card1);
            iv_openCard2 =(ImageView) convertView.findViewById(R.id.iv_message_layout_open_card2);
            iv_openCard3 = (ImageView) convertView.findViewById(R.id.iv_message_layout_open_card3);
            iv_openCard4 = (ImageView) convertView.findViewById(R.id.iv_message_layout_open_card4);
            iv_openCard5 = (ImageView) convertView.findViewById(R.id.iv_message_layout_open_card5);

            convertView.setTag(R.id.tv_message_layout_msg, tvGameMessage);
            convertView.setTag(R.id.tv_message_layout_time, tv_message_layout_time);
            convertView.setTag(R.id.tv_message_layout_cash, tv_message_layout_cash);
            convertView.setTag(R.id.tv_message_layout_name, tv_message_layout_name);
            convertView.setTag(R.id.civ_message_layout_profile_pic, civProfilePic);
            convertView.setTag(R.id.civ_message_layout_profile_pic_me, civProfilePicMe);
            convertView.setTag(R.id.civ_message_layout_profile_pic_system, civ_message_layout_profile_pic_system);
            convertView.setTag(R.id.rl_message_layout_msg_conteiner, rlMessageContainer);
            convertView.setTag(R.id.iv_message_layout_error, iv_message_layout_error);
            convertView.setTag(R.id.iv_message_layout_error_delete, iv_message_layout_error_delete);
            convertView.setTag(R.id.iv_message_layout_winner_card1, iv_message_layout_winner_card1);
            convertView.setTag(R.id.iv_message_layout_winner_card2, iv_message_layout_winner_card2);
            convertView.setTag(R.id.iv_message_layout_open_card1, iv_openCard1);
            convertView.setTag(R.id.iv_message_layout_open_card2, iv_openCard2);
            convertView.setTag(R.id.iv_message_layout_open_card3, iv_openCard3);
            convertView.setTag(R.id.iv_message_layout_open_card4, iv_openCard4);
            convertView.setTag(R.id.iv_message_layout_open_card5, iv_openCard5);
            convertView.setTag(R.id.iv_message_layout_looser_card1, iv_message_layout_looser_card1);
            convertView.setTag(R.id.iv_message_layout_looser_card2, iv_message_layout_looser_card2);
        }
        else {
            // Recycled row: the children come back from the tags stored when the row was first
            // inflated. They still hold the previous message's visibility, colours and listeners,
            // which is why the code below sets every view it uses on every path.
            tvGameMessage = (TextView) convertView.getTag(R.id.tv_message_layout_msg);
            tv_message_layout_time = (TextView) convertView.getTag(R.id.tv_message_layout_time);
            tv_message_layout_cash = (TextView) convertView.getTag(R.id.tv_message_layout_cash);
            tv_message_layout_name = (TextView) convertView.getTag(R.id.tv_message_layout_name);
            civProfilePic = (CircleImageView) convertView.getTag(R.id.civ_message_layout_profile_pic);
            civProfilePicMe = (CircleImageView) convertView.getTag(R.id.civ_message_layout_profile_pic_me);
            civ_message_layout_profile_pic_system = (CircleImageView) convertView.getTag(R.id.civ_message_layout_profile_pic_system);
            rlMessageContainer = (RelativeLayout) convertView.getTag(R.id.rl_message_layout_msg_conteiner);
            iv_message_layout_error = (ImageView) convertView.getTag(R.id.iv_message_layout_error);
            iv_message_layout_error_delete = (ImageView) convertView.getTag(R.id.iv_message_layout_error_delete);
            iv_message_layout_winner_card1 = (ImageView) convertView.getTag(R.id.iv_message_layout_winner_card1);
            iv_message_layout_winner_card2 = (ImageView) convertView.getTag(R.id.iv_message_layout_winner_card2);
            iv_openCard1 = (ImageView) convertView.getTag(R.id.iv_message_layout_open_card1);
            iv_openCard2 =(ImageView) convertView.getTag(R.id.iv_message_layout_open_card2);
            iv_openCard3 = (ImageView) convertView.getTag(R.id.iv_message_layout_open_card3);
            iv_openCard4 = (ImageView) convertView.getTag(R.id.iv_message_layout_open_card4);
            iv_openCard5 = (ImageView) convertView.getTag(R.id.iv_message_layout_open_card5);
            iv_message_layout_looser_card1 = (ImageView) convertView.getTag(R.id.iv_message_layout_looser_card1);
            iv_message_layout_looser_card2 = (ImageView) convertView.getTag(R.id.iv_message_layout_looser_card2);
        }

        final MessageObject theMessageObject = dataList.get(position);
        String userId = theMessageObject.getSenderId();

        // May return null for a sender not yet cached or stored locally. In that case the lookup
        // also starts a background fetch, and the row is drawn with default picture, empty name
        // and hidden cash until the fetch calls notifyDataSetChanged.
        UserObject theUser = GetUserFromDB(userId);

        String messageTxt = theMessageObject.getMessageTxt();

        // reset all
        convertView.setOnLongClickListener(null);
        // These settings undo what an earlier message may have left on a recycled row. The system
        // branch only shows the winner card views when a two-card array is present, so without
        // this reset they would keep the previous row's cards.
        civ_message_layout_profile_pic_system.setVisibility(View.GONE);
        tv_message_layout_name.setVisibility(View.GONE);
        iv_message_layout_winner_card1.setVisibility(View.GONE);
        iv_message_layout_winner_card2.setVisibility(View.GONE);
        tvGameMessage.setTextSize(14);

        // type 5 is a system message
        if (theMessageObject.getMessageType() == 5) {
            // The light background and text colour apply to system lines without a sender. When a
            // sender id is present, the block below overrides both with the gold bubble and black
            // text.
            rlMessageContainer.setBackgroundResource(R.color.poker_message_txt_background_light);
            tvGameMessage.setTextColor(ctx.getResources().getColor(R.color.poker_message_txt_light));
            tv_message_layout_name.setVisibility(View.GONE);
            iv_message_layout_error.setVisibility(View.GONE);
            iv_message_layout_error_delete.setVisibility(View.GONE);
            iv_message_layout_looser_card1.setVisibility(View.GONE);
            iv_message_layout_looser_card2.setVisibility(View.GONE);

            // A system line with a sender shows that sender's picture in the system avatar slot.
            // It falls back to the default drawable when the user or its picture URL is missing,
            // so a recycled row never keeps an old image.
            if (theMessageObject.getSenderId() != null && !theMessageObject.getSenderId().isEmpty()) {
                civ_message_layout_profile_pic_system.setVisibility(View.VISIBLE);
                if (theUser != null && theUser.getProfilePicUrl()!=null) {
                    String url = theUser.getProfilePicUrl();
                    Glide.with(ctx).load(url)
                            .into(civ_message_layout_profile_pic_system);
                }
                else
                    civ_message_layout_profile_pic_system.setImageDrawable(ctx.getResources().getDrawable(R.drawable.default_profile));
                rlMessageContainer.setBackgroundResource(R.drawable.rounded_shape_message_gold);
                tvGameMessage.setTextColor(ctx.getResources().getColor(android.R.color.black));

                // Cards are drawn only for an array of exactly two names. Each name is turned into
                // an image URL by dbLogic.GetCardUrlByName and loaded with Glide using
                // DiskCacheStrategy.ALL, so repeated card images come from the disk cache.
                if (theMessageObject.getWinnerCards()!=null && theMessageObject.getWinnerCards().length==2)
                {
                    Glide.with(ctx).load(dbLogic.GetCardUrlByName(theMessageObject.getWinnerCards()[0]))
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(iv_message_layout_winner_card1);
                    Glide.with(ctx).load(dbLogic.GetCardUrlByName(theMessageObject.getWinnerCards()[1]))
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(iv_message_layout_winner_card2);
                    iv_message_layout_winner_card1.setVisibility(View.VISIBLE);
                    iv_message_layout_winner_card2.setVisibility(View.VISIBLE);

                    // The five board cards are shown only alongside the two winner cards, and only
                    // for an array of exactly five names. Any other length hides all five views,
                    // so a four-card array shows no board at all.
                    if (theMessageObject.getOpenCards()!=null && theMessageObject.getOpenCards().length==5)
                    {
                        if (theMessageObject.getOpenCards().length==5) {
                            iv_openCard1.setVisibility(View.VISIBLE);
                            iv_openCard2.setVisibility(View.VISIBLE);
                            iv_openCard3.setVisibility(View.VISIBLE);
                            iv_openCard4.setVisibility(View.VISIBLE);
                            iv_openCard5.setVisibility(View.VISIBLE);

                            Glide.with(ctx).load(dbLogic.GetCardUrlByName(theMessageObject.getOpenCards()[0]))
                                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                                    .into(iv_openCard1);
                            Glide.with(ctx).load(dbLogic.GetCardUrlByName(theMessageObject.getOpenCards()[1]))
                                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                                    .into(iv_openCard2);
                            Glide.with(ctx).load(dbLogic.GetCardUrlByName(theMessageObject.getOpenCards()[2]))
                                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                                    .into(iv_openCard3);
                            Glide.with(ctx).load(dbLogic.GetCardUrlByName(theMessageObject.getOpenCards()[3]))
                                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                                    .into(iv_openCard4);
                            Glide.with(ctx).load(dbLogic.GetCardUrlByName(theMessageObject.getOpenCards()[4]))
                                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                                    .into(iv_openCard5);
                        }
                    }
                    else
                    {
                        iv_openCard1.setVisibility(View.GONE);
                        iv_openCard2.setVisibility(View.GONE);
                        iv_openCard3.setVisibility(View.GONE);
                        iv_openCard4.setVisibility(View.GONE);
                        iv_openCard5.setVisibility(View.GONE);
                    }

                }
                else
                {
                    iv_message_layout_winner_card1.setVisibility(View.GONE);
                    iv_message_layout_winner_card2.setVisibility(View.GONE);

                    iv_openCard1.setVisibility(View.GONE);
                    iv_openCard2.setVisibility(View.GONE);
                    iv_openCard3.setVisibility(View.GONE);
                    iv_openCard4.setVisibility(View.GONE);
                    iv_openCard5.setVisibility(View.GONE);
                }
            }
            else
            {
                // A system line with no sender gets no avatar, no cards and a slightly smaller
                // text size. The size goes back to 14 in the reset above when the row is reused.
                iv_openCard1.setVisibility(View.GONE);
                iv_openCard2.setVisibility(View.GONE);
                iv_openCard3.setVisibility(View.GONE);
                iv_openCard4.setVisibility(View.GONE);
                iv_openCard5.setVisibility(View.GONE);
                tvGameMessage.setTextSize(13);
            }

            civProfilePicMe.setVisibility(View.GONE);
            civProfilePic.setVisibility(View.GONE);

            tv_message_layout_time.setVisibility(View.GONE);
            tv_message_layout_cash.setVisibility(View.GONE);
            // The sender's name is joined straight onto the message text with no separator. A name
            // N and text T give NT, so any space must already start the message text. A missing
            // user gives the text alone.
            String name ="";
            if (theUser != null)
                name = theUser.getName();
            tvGameMessage.setText(name + messageTxt);
        }
        else { //It's a regular message from real user
            // Regular messages always use size 14, overriding the 13 that a recycled system row
            // without a sender may have set.
            tvGameMessage.setTextSize(14);

            // A two-card array on a regular message is drawn into the
            // iv_message_layout_looser_card views, and the time label is hidden to make room.
            // Without the array both card views are hidden and the time comes back.
            if (theMessageObject.getWinnerCards()!=null && theMessageObject.getWinnerCards().length==2)
            {
                iv_message_layout_looser_card1.setVisibility(View.VISIBLE);
                iv_message_layout_looser_card2.setVisibility(View.VISIBLE);
                tv_message_layout_time.setVisibility(View.GONE);
                Glide.with(ctx).load(dbLogic.GetCardUrlByName(theMessageObject.getWinnerCards()[0]))
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(iv_message_layout_looser_card1);
                Glide.with(ctx).load(dbLogic.GetCardUrlByName(theMessageObject.getWinnerCards()[1]))
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(iv_message_layout_looser_card2);
            }
            else
            {
                iv_message_layout_looser_card1.setVisibility(View.GONE);
                iv_message_layout_looser_card2.setVisibility(View.GONE);
                tv_message_layout_time.setVisibility(View.VISIBLE);
            }
            iv_openCard1.setVisibility(View.GONE);
            iv_openCard2.setVisibility(View.GONE);
            iv_openCard3.setVisibility(View.GONE);
            iv_openCard4.setVisibility(View.GONE);
            iv_openCard5.setVisibility(View.GONE);
            tv_message_layout_cash.setVisibility(View.VISIBLE);

            // The neighbouring entries are read here so that runs from one sender can be merged
            // below. At the first position there is no previous entry and at the last there is no
            // next one, so both stay null and their checks are skipped.
            MessageObject lastObject = null;
            if (position > 0) {
                lastObject = dataList.get(position - 1);
            }

            MessageObject nextObject = null;
            if (position < dataList.size() - 1) {
                nextObject = dataList.get(position + 1);
            }
            // Starts a fetch for an unknown sender unless one is already running.
            // GetUserFromParseToDB repeats the same check, so a second call for the same id does
            // nothing.
            if (theUser == null)
            {
                if (!listOfUserWeAreGetting.contains(userId)) {
                    GetUserFromParseToDB(userId);
                }
            }


            ImageView selectedProfileIv;
            boolean myMessage = false;
            // A row counts as the current user's only when the sender is known. This comparison
            // expects a logged-in Parse user, since getCurrentUser() is dereferenced whenever
            // theUser is non-null. Unknown senders fall into the other-player branch until their
            // details arrive.
            if (theUser != null && theUser.getObjectId().equals(ParseUser.getCurrentUser().getObjectId())) { // Mine Message
                selectedProfileIv = civProfilePicMe;
                myMessage = true;
                tv_message_layout_name.setVisibility(View.GONE);
            }
            else
            {
                tv_message_layout_name.setVisibility(View.VISIBLE);
                selectedProfileIv = civProfilePic;
                String theName = "";
                if (theUser!=null && theUser.getName() != null)
                     theName = theUser.getName();
                tv_message_layout_name.setText(theName);
            }

            // The listeners created below run later, on click, so they capture this final
            // reference to the message bound now. Since the row's listeners are replaced on each
            // bind, a recycled row acts on the message it currently shows.
            final MessageObject finalTheMessageObject = theMessageObject;
            String messageTimeTxt = "";
            // A creation time of 0 means the message has no server time yet. Pending messages then
            // show the sending text, and anything else shows the no-time text. Any non-zero time
            // is formatted as hour and minute only, so two messages from different days at the
            // same hour look the same.
            if (theMessageObject.getCreatedAt() != 0L) {
                messageTimeTxt = convertDate(theMessageObject.getCreatedAt(), "kk:mm");
            }
            else if (theMessageObject.isPendingSend()) {
                messageTimeTxt = "Sending..";
            }
            else
            {
                messageTimeTxt = "No Time..";
            }
            tv_message_layout_time.setText(messageTimeTxt);
            iv_message_layout_error.setVisibility(View.GONE);
            if (myMessage) {
                civProfilePic.setVisibility(View.GONE);
                civProfilePicMe.setVisibility(View.VISIBLE);
                // A message type of -1 selects the flat-cornered bubble variant. The same type is
                // the only one for which the avatar can stay hidden, as the checks after the
                // picture is loaded show.
                if (theMessageObject.getMessageType() == -1) {
                    rlMessageContainer.setBackgroundResource(R.drawable.rounded_shape_message_blue_flet_right);
                } else {
                    rlMessageContainer.setBackgroundResource(R.drawable.rounded_shape_message_blue);
                }
                tvGameMessage.setTextColor(ctx.getResources().getColor(android.R.color.white));
                tv_message_layout_time.setTextColor(ctx.getResources().getColor(R.color.poker_message_txt_light_extra));

                //Delete Button
                iv_message_layout_error_delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DeleteMessageFromDB(finalTheMessageObject);
                        if (CustomBroadcastReciever.thePushListener!=null)
                            CustomBroadcastReciever.thePushListener.onNewMessage(null, null);
                        notifyDataSetChanged();
                    }
                });
                // A failed send clears the time text and wires the error icon to ResendMessage. It
                // also shows the delete button so the user can either retry or discard the
                // message.
                if (theMessageObject.isSendingFailed()) {
                    iv_message_layout_error.setVisibility(View.VISIBLE);
                    tv_message_layout_time.setText("");
                    iv_message_layout_error.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            ResendMessage(finalTheMessageObject);
                            notifyDataSetChanged();
                        }
                    });
                    iv_message_layout_error.setImageResource(R.drawable.ic_error_outline_black_24dp);
                    iv_message_layout_error_delete.setVisibility(View.VISIBLE);
                }
                else
                {
                    iv_message_layout_error.setVisibility(View.GONE);
                    iv_message_layout_error_delete.setVisibility(View.GONE);
                }
                // This block runs after the failed-send block, so for a pending message the clock
                // icon replaces whatever that block set on iv_message_layout_error. A long press
                // on the row reveals the delete button for a message still waiting to send. The
                // else branch clears the long-click listener so a recycled row does not keep it.
                if (theMessageObject.isPendingSend()){
                    final ImageView view = iv_message_layout_error_delete;
                    convertView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            view.setVisibility(View.VISIBLE);
                            return true;
                        }
                    });

                    tv_message_layout_time.setText("");
                    iv_message_layout_error.setVisibility(View.VISIBLE);
                    iv_message_layout_error.setImageResource(R.drawable.ic_access_time_black_18dp);
                }
                else
                {
                    convertView.setOnLongClickListener(null);
                    iv_message_layout_error.setVisibility(View.GONE);
                }
            }
            else
            { // Other Message
                // Another player's message always hides the error and delete controls. Those
                // controls are only set up in the current user's branch, and a recycled row may
                // still show them.
                civProfilePic.setVisibility(View.VISIBLE);
                civProfilePicMe.setVisibility(View.GONE);
                iv_message_layout_error_delete.setVisibility(View.GONE);
                iv_message_layout_error.setVisibility(View.GONE);
                if (theMessageObject.getMessageType() == -1) {
                    rlMessageContainer.setBackgroundResource(R.drawable.rounded_shape_message_gray_flat_left);
                } else {
                    rlMessageContainer.setBackgroundResource(R.drawable.rounded_shape_message_gray);
                }
                tvGameMessage.setTextColor(ctx.getResources().getColor(android.R.color.black));
                tv_message_layout_time.setTextColor(ctx.getResources().getColor(R.color.poker_message_txt_light));
            }

            // Decide which Picture to show
            if (theUser != null && theUser.getProfilePicUrl()!=null) {
                String url = theUser.getProfilePicUrl();
                Glide.with(ctx).load(url)
                        .into(selectedProfileIv);
            }
            else
                selectedProfileIv.setImageDrawable(ctx.getResources().getDrawable(R.drawable.default_profile));


            // When the previous entry is from the same known sender, the avatar becomes INVISIBLE,
            // which keeps its space so bubbles stay aligned, and the name is dropped. If either
            // sender is unknown, nothing is changed and the avatar keeps the state set earlier.
            if (lastObject != null) {
                String lastUserId = lastObject.getSenderId();
                UserObject previousUser = GetUserFromDB(lastUserId);
                if (previousUser != null && theUser!=null) {
                    if (previousUser.getObjectId().equals(theUser.getObjectId())) { // Same User as last Item
                        // hide profile Pic

                        selectedProfileIv.setVisibility(View.INVISIBLE);
                        tv_message_layout_name.setVisibility(View.GONE);
                    } else {
                        selectedProfileIv.setVisibility(View.VISIBLE);
                    }
                }
            }
            // Any type other than -1 forces the avatar back to visible. The merge just above
            // therefore only affects type -1 messages.
            if (theMessageObject.getMessageType() != -1) {
                selectedProfileIv.setVisibility(View.VISIBLE);
            }

            // The cash label is shown only on the last message of a run from one sender. For
            // senders A, A, B the first A hides its cash, while the second A and B show it. The
            // final entry in the list always shows it.
            if (nextObject != null) {
                String nextObjectId = nextObject.getSenderId();
                UserObject nextUser = GetUserFromDB(nextObjectId);
                if (nextUser != null && theUser!=null && nextUser.getObjectId().equals(theUser.getObjectId())) { // Same User as Next Item

                    tv_message_layout_cash.setVisibility(View.GONE);
                } else {
                    tv_message_layout_cash.setVisibility(View.VISIBLE);
                }
            } else {
                tv_message_layout_cash.setVisibility(View.VISIBLE);
            }

            // Cash values above the configured soft-format limit go through the static
            // NumberFormater.newFormat, and values at or below it use comma grouping. With a limit
            // L, cash L + 1 uses newFormat while cash L uses commas. The result is prefixed with a
            // dollar sign.
            if (theUser!=null) {
                String userCash= "";
                if (theMessageObject.getUserCash() > appConfig.getTable_message_cash_max_value_for_soft_format())
                    userCash = NumberFormater.newFormat(theMessageObject.getUserCash());
                else
                    userCash = numberFormater.getNumberWithCommas(theMessageObject.getUserCash());
                tv_message_layout_cash.setText("$"+userCash);
                // A label kept by the next item is hidden while the message is pending.
                if (tv_message_layout_cash.getVisibility() == View.VISIBLE)
                    tv_message_layout_cash.setVisibility(theMessageObject.isPendingSend()? View.INVISIBLE:View.VISIBLE);
            }
            else
            {
                // Without sender details the cash label is made INVISIBLE, so the row keeps its
                // height. It appears once the background fetch redraws the list.
                Log.i(TAG, "The User Is Null!");
                tv_message_layout_cash.setVisibility(View.INVISIBLE);
            }

            if (theMessageObject.getMessageType()!=-1) {
            }

            tvGameMessage.setText(messageTxt);
        }


        return convertView;
    }

    /**
     * Removes the row only from local storage through PokerTimeDBLogic; nothing is sent to the
     * Parse backend here.
     */
    private void DeleteMessageFromDB(MessageObject theMessageObject){
        dbLogic.deleteMessageObject(theMessageObject);
    }

    /**
     * Marks the message as pending and no longer failed, and stores those flags locally before the
     * network call. The row can then show the clock icon on the redraw that follows the click. A
     * new Message object is built with the type, text, a pointer to the table, the current user
     * and the local id, then queued with saveEventually.
     */
    private void ResendMessage(final MessageObject theMessageObject) {
        ParseObject tablePObject = ParseObject.createWithoutData("Table", theMessageObject.getTableId());
        tablePObject.setObjectId(theMessageObject.getTableId());
        theMessageObject.setIsSendingFailed(false);
        theMessageObject.setIsPendingSend(true);
        dbLogic.UpdateMessageError(theMessageObject);
        // A new Parse object is created on every resend rather than reusing an earlier one, so
        // each call queues its own save.
        ParseObject newMessagePObject = new ParseObject("Message");
        newMessagePObject.put("messageType", theMessageObject.getMessageType());
        newMessagePObject.put("theMessage", theMessageObject.getMessageTxt());
        newMessagePObject.put("theTable", tablePObject);
        newMessagePObject.put("theUser", ParseUser.getCurrentUser());
        newMessagePObject.put("androidLocalId", theMessageObject.getAndroidLocalId());
        // saveEventually queues the save and invokes the callback when it finishes. On error the
        // message is flagged failed again, stored, and the list redrawn so the error icon and
        // delete button return. On success only a log line is written here.
        newMessagePObject.saveEventually(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e==null)
                {
                    Log.i(TAG, "Saved in Parse");
                }
                else
                {
                    Log.e(TAG, "Error saving message with " + e.getLocalizedMessage());
                    theMessageObject.setIsSendingFailed(true);
                    dbLogic.UpdateMessageError(theMessageObject);
                    notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Resolves a sender in three steps: the in-memory map, then dbLogic.getUserById, then a
     * background Parse fetch. Null or empty ids return null at once. When the database has no
     * user, the fetch is started and null is returned, so callers must handle null on every bind
     * until the fetch completes.
     */
    private UserObject GetUserFromDB(String userId) {
        if (userId == null || userId.isEmpty())
            return null;
        if (usersMap.containsKey(userId))
            return usersMap.get(userId);
        UserObject userObj = null;
        Log.i(TAG, "GetUserFromDB: " + userId);
        userObj = dbLogic.getUserById(userId);
        if (userObj == null) {
            GetUserFromParseToDB(userId);
        } else {
            // Only users found in the database enter the map, so a later call for the same id is
            // answered from memory without a database read.
            if (!usersMap.containsKey(userId)) {
                Log.i(TAG, "Adding user " + userId + " to map");
                usersMap.put(userId, userObj);
            }
        }
        return userObj;
    }

    /**
     * Starts at most one background query per id and adds the id to the pending list before the
     * query begins. If the query fails, nothing is stored and the id stays in the list, so this
     * adapter does not query that id again.
     */
    private void GetUserFromParseToDB(final String userId) {
        if (userId == null || userId.isEmpty())
            return;
        if (listOfUserWeAreGetting != null && listOfUserWeAreGetting.contains(userId))
            return;
        Log.i(TAG, "GetUserFromParseToDB: " + userId);
        listOfUserWeAreGetting.add(userId);
        ParseQuery queryForUser = ParseQuery.getQuery("_User");
        queryForUser.getInBackground(userId, new GetCallback<ParseUser>() {
            @Override
            public void done(ParseUser parseUser, ParseException e) {
                // On success the Parse user is converted to a UserObject, stored locally and added
                // as a push channel. The redraw lets GetUserFromDB find the user in the database
                // on the next bind.
                if (e == null) {
                    Log.i(TAG, "Adding user " + userId + ", To DB");
                    UserObject userObject = dbLogic.UserObjectFromParseObject(parseUser);
                    dbLogic.addUser(userObject);
                    SubscribeToUser(userObject.getObjectId());
                    Log.i(TAG, "ADDED");
                    notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Adds a channel named user_ followed by the id to the current installation's channels list,
     * then saves the installation in the background. addUnique does not add a channel already in
     * the list, so repeated calls for one user leave a single entry.
     */
    private void SubscribeToUser(String userId)
    {
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        String theChannel = "user_" + userId;
        installation.addUnique("channels", theChannel);
        Log.i(TAG, "Saving channel " + theChannel);
        installation.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e==null)
                    Log.i(TAG, "Saved Channel Success");
                else
                    Log.e(TAG, "Error Saving channels with " + e.getLocalizedMessage());
            }
        });
    }

    /**
     * Formats an epoch time in milliseconds with android.text.format.DateFormat and the given
     * pattern. getView passes kk:mm, so only the hour and minute appear.
     */
    public static String convertDate(long dateInMilliseconds, String dateFormat) {
        return DateFormat.format(dateFormat, dateInMilliseconds).toString();
    }

    /**
     * Adopts the given list by reference, sorts it in place and redraws. The caller's list is
     * therefore reordered, and later changes the caller makes to it show up here.
     */
    public void RefreshList(List<MessageObject> newData) {
        dataList = newData;
        SortList();
        notifyDataSetChanged();
    }

    // Oldest first, messages without a creation time (not yet sent) at the end
    private void SortList() {
        Collections.sort(dataList, new Comparator<MessageObject>() {
            @Override
            public int compare(MessageObject lhs, MessageObject rhs) {
                int rslt = 1;
                if (lhs.getCreatedAt() == rhs.getCreatedAt())
                    rslt = 0;
                else if (lhs.getCreatedAt() == 0L)
                    rslt = 1;
                else if (rhs.getCreatedAt() == 0L)
                    rslt = -1;
                else if (lhs.getCreatedAt() > rhs.getCreatedAt())
                    rslt = 1;
                else
                    rslt = -1;
                return rslt;
            }
        });
    }

    /**
     * Replaces the stored map of players' cash and redraws the list.
     */
    public void UpdatePlayersCash(Map<String, Integer> newPlayersCash) {
        this.playersCash = newPlayersCash;
        notifyDataSetChanged();
    }

    /**
     * Drops every cached sender so the next bind reads each user again from the local database.
     * This lets changed names or pictures show up after the database is updated. It does not clear
     * the pending-fetch list, so ids already queried are not fetched again.
     */
    public void RefreshUserHash() {
        usersMap = new HashMap<>();
        notifyDataSetChanged();
    }
}
