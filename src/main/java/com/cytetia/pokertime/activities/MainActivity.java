/*
 * Runs the lobby screen. It lists the user's tables from the local database, shows table
 * invitations, and hosts two overlays: an in-app store and a window for choosing how to start a
 * new table. onCreate wires up the singletons, views, listeners and the list adapter. onResume
 * reloads tables from the database and registers a static push listener, which onPause clears. On
 * first use, when the database has no tables, it pulls TablePlayer rows, hands and up to 200
 * messages from Parse. It caches each message sender, subscribes the installation to table and
 * user push channels, and refreshes the adapter as data lands. Overlay flags decide what Back
 * does, billing setup gates the store, and one-time flags in shared preferences stop repeat
 * restores.
 */
package com.cytetia.pokertime.activities;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.appbrain.AppBrain;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.cytetia.pokertime.CustomBroadcastReciever;
import com.cytetia.pokertime.R;
import com.cytetia.pokertime.adapters.MyTablesAdapterTableObj;
import com.cytetia.pokertime.adapters.MyTablesInvitationsAdapter;
import com.cytetia.pokertime.billing.IabHelper;
import com.cytetia.pokertime.billing.IabResult;
import com.cytetia.pokertime.billing.Purchase;
import com.cytetia.pokertime.utils.AppConfig;
import com.cytetia.pokertime.utils.GcmKeepAlive;
import com.cytetia.pokertime.utils.GeneralUtils;
import com.cytetia.pokertime.utils.NumberFormater;
import com.cytetia.pokertime.utils.PurchaseActivity;
import com.cytetia.pokertime.utils.SharedPrefsHelper;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import db.PokerTimeDBLogic;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import objects.HandObject;
import objects.MessageObject;
import objects.StoreObject;
import objects.TableObject;
import objects.UserObject;

/**
 * Lobby activity that inherits the billing flow from PurchaseActivity and receives its setup,
 * purchase success and purchase failure callbacks through the dealWith* overrides below.
 */
public class MainActivity extends PurchaseActivity implements IabHelper.OnIabSetupFinishedListener {

    /**
     * Log tag used by every log call in this activity.
     */
    private String TAG = "PokerTime";

    /**
     * Dialog shown while GetNewRandomTable waits; it is created and dismissed only through the two
     * ShowProgressDialog overloads.
     */
    private ProgressDialog progress;

    ImageButton b_createNewTable;
    ListView lvTablesList;
    ListView lvTableInvitationsList;
    private MyTablesAdapterTableObj tablesAdapter;
    private MyTablesInvitationsAdapter tableInvitationsAdapter;
    /**
     * Dialog shown while tables and messages are restored from Parse; GetTablesFromParseToDB
     * creates it, and either that method or the message fetch dismisses it.
     */
    ProgressDialog progressDlg;
    PokerTimeDBLogic dbLogic;
    TextView tv_main__notables_msg;
    TextView tv_main__actionbar_cash;
    ImageView iv_main__arrow_no_tables;
    CircleImageView civ_main_profile_pic;
    SharedPrefsHelper sharedPrefs;
    AppConfig appConfig;
    NumberFormater numberFormater;
    /**
     * Ids of message senders whose Parse fetch has already started. It is created lazily and never
     * cleared, so each sender is requested at most once while this activity lives.
     */
    ArrayList<String> usersFetchingIdList;
    private GcmKeepAlive gcmKeepAlive;

    /**
     * Store overlay; ShowStore toggles its visibility and uses it as a tap-outside area to close.
     */
    RelativeLayout rl_store_window_conteiner;
    RelativeLayout rl_newtable_window_conteiner;
    LinearLayout ll_itemsConteiner;
    /**
     * Store items from AppConfig; stays null until the config has loaded them, which is why
     * InitStore may have to wait on a listener.
     */
    ArrayList<StoreObject> storeItemsList;
    TextView tv_store_main_title;
    TextView tv_store_main_desc;
    TextView tv_store_main_title_balance;

    final String FACEBOOK_ID = "2jmj7l5rSw0yVb/vlWAYkK/YBwk=";

    /**
     * Set only by the billing setup callbacks. While false, ShowStore(true) hides the store
     * instead of showing it, and store buttons do not purchase.
     */
    boolean isBillingSuccess;
    /**
     * Overlay flags read by onBackPressed to decide between closing an overlay and leaving the
     * app.
     */
    boolean showingStore;
    boolean showingNewTableWindow;

    TextView tv_newtablewindows_friends;
    TextView tv_newtablewindows_strangers;

    ImageView iv_newtablewindow_friends;
    ImageView iv_newtablewindow_strangers;


    /**
     * When neither overlay is visible, Back sends the user to the home screen. Otherwise it closes
     * both overlays; ShowStore(false) also puts back the table list's click listener.
     */
    @Override
    public void onBackPressed() {
        if (!showingStore && !showingNewTableWindow) {
            GoToHomeScreenAndFinish();
        }else {
            ShowStore(false);
            ShowNewTableWindow(false);
        }
    }

    /**
     * Starts the launcher's home activity in a new task and then finishes this one, so the lobby
     * does not stay behind in the back stack.
     */
    private void GoToHomeScreenAndFinish() {
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
        finish();
    }

    /**
     * Runs on every return to the foreground. The table list and cash header are reloaded from the
     * local database, and the lobby's push listener is installed again.
     */
    @Override
    protected void onResume() {
        super.onResume();

        GetAllTablesFromDB();

        UpdateUserDetails();

        gcmKeepAlive.broadcastIntents();

        // The receiver keeps a single static lobby listener. Installing it here and nulling it in
        // onPause means pushes only update the list while this activity is in front.
        CustomBroadcastReciever.thePushListenerLobby = new CustomBroadcastReciever.PushRecievedInterFace() {
            @Override
            public void onNewMessage(String tableId, String messageTxt) {
                // The adapter is created in onCreate, so this guard covers a push that arrives
                // before the adapter exists.
                if (tablesAdapter != null)
                    tablesAdapter.RefreshMessages();
            }

            @Override
            public void OnUpdateHand(String handId) {
                GetAllTablesFromDB();
            }

            @Override
            public void OnTableUpdate(String tableId) {
                GetAllTablesFromDB();
            }

            @Override
            public void OnUserUpdated(String userId) {

                // The header's cash and picture are refreshed only when the push concerns the
                // signed-in user; the table list is reloaded for every user update either way.
                if (userId.equals(ParseUser.getCurrentUser().getObjectId())){
                    UpdateUserDetails();
                }

                GetAllTablesFromDB();
            }
        };
    }

    /**
     * Removes the static push listener so pushes received while paused do not touch this
     * activity's views.
     */
    @Override
    protected void onPause() {
        super.onPause();
        CustomBroadcastReciever.thePushListenerLobby = null;
    }

    /**
     * The order matters. The singletons must exist before the Init* calls and onResume use them,
     * InitViews must run before InitListeners attaches to those views, and InitData creates the
     * adapter that GetAllTablesFromDB fills in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        SetStatusBarColor();

        dbLogic = new PokerTimeDBLogic(getApplicationContext());
        numberFormater = NumberFormater.getInstance(getApplicationContext());
        appConfig = AppConfig.getInstance(getApplicationContext());
        sharedPrefs = SharedPrefsHelper.getInstance(getApplicationContext());
        gcmKeepAlive = GcmKeepAlive.getInstance(this);

        ClearNotifications();

        InitViews();
        InitListeners();
        InitData();

        AppBrain.init(this);

        SetRecentsColor();

        // The flag defaults to true, so the first creation on an install fetches invitations and
        // then stores false; later creations skip this fetch.
        if (sharedPrefs.GetBooleanFromSharedPrefs("onlyOnce_TableInvitations", true)) {
            Log.i(TAG, "Getting Table Invitations");
            GetTableInvitations();
            sharedPrefs.PutBooleanInSharedPrefs("onlyOnce_TableInvitations", false);
        }
    }

    /**
     * On Lollipop and later, sets the recent-apps card to the app name, launcher icon and the dark
     * blue brand color; older versions are left unchanged.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void SetRecentsColor() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
            ActivityManager.TaskDescription taskDesc = new ActivityManager.TaskDescription(getString(R.string.app_name),
                    icon,
                    getResources().getColor(R.color.poker_light_blue_dark));
            setTaskDescription(taskDesc);
        }
    }

    /**
     * The store opens only when show is true and billing setup succeeded; any other call takes the
     * hide branch. While the store is open, the table list's click listener is removed so a tap
     * cannot open a table underneath it. A tap on the overlay background closes the store.
     */
    private void ShowStore(boolean show) {
        if (show && isBillingSuccess) {
            rl_store_window_conteiner.setVisibility(View.VISIBLE);
            lvTablesList.setOnItemClickListener(null);

            rl_store_window_conteiner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ShowStore(false);
                }
            });

            rl_store_window_conteiner.requestFocus();

            showingStore = true;
        } else {
            rl_store_window_conteiner.setVisibility(View.GONE);
            lvTablesList.setOnItemClickListener(listClickListener);

            showingStore = false;
        }
    }

    /**
     * Shows or hides the new-table choice window and records the state for onBackPressed. When
     * shown, a tap on the window's background closes it again.
     */
    private void ShowNewTableWindow(boolean show) {
        rl_newtable_window_conteiner.setVisibility(show ? View.VISIBLE : View.GONE);

        showingNewTableWindow = show;

        if (show) {
            rl_newtable_window_conteiner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ShowNewTableWindow(false);
                }
            });

            rl_newtable_window_conteiner.requestFocus();
        }
    }

    /**
     * Billing setup succeeded: it enables purchases, builds the store buttons, and only from this
     * point makes the cash label in the action bar open the store.
     */
    @Override
    protected void dealWithIabSetupSuccess() {
        Log.i(TAG, "Lab Success");

        isBillingSuccess = true;

        InitStore();

        tv_main__actionbar_cash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowStore(true);
            }
        });
    }

    /**
     * Billing setup failed; keeps the store closed and purchases disabled by clearing the flag.
     */
    @Override
    protected void dealWithIabSetupFailure() {
        Log.i(TAG, "Lab Errorr");

        isBillingSuccess = false;
    }

    /**
     * Lets the base class handle the purchase first, reports RESULT_OK, closes the store, and
     * grants in-game money only for SKUs that start with "sku_money". Other SKUs get no reward
     * here.
     */
    @Override
    protected void dealWithPurchaseSuccess(IabResult result, Purchase info) {
        Log.i(TAG, "Purchase Success + " + info.getSku());

        super.dealWithPurchaseSuccess(result, info);

        setResult(RESULT_OK);

        ShowStore(false);

        if (info.getSku().startsWith("sku_money")) {
            //Give user Money
            RewardUser(info.getSku());
        }
    }

    /**
     * Looks up the store item for the SKU in AppConfig and reports the reward to AppBrain as a
     * conversion. It then increments the "cash" field of the Parse user. For example, a reward of
     * 5000 raises a cash of 1200 to 6200. saveEventually queues the save until the network allows
     * it, and the callback only logs the outcome.
     */
    private void RewardUser(String sku) {
        StoreObject theObject = appConfig.GetStoreItemBySKU(sku);
        int theReward = theObject.getMoneyReward();

        Log.i(TAG, "Rewarding user with $" + theReward);

        AppBrain.getAdvertiserService().sendConversionEvent("iab_money", theReward);

        ParseUser.getCurrentUser().increment("cash", theReward);
        ParseUser.getCurrentUser().saveEventually(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null)
                    Log.i(TAG, "User Rewarded Succusfully");
                else
                    Log.e(TAG, "Error Rewarding User with: " + e.getLocalizedMessage());
            }
        });
    }


    /**
     * Lets the base class handle the failure, reports RESULT_CANCELED and closes the store; no
     * money is granted.
     */
    @Override
    protected void dealWithPurchaseFailed(IabResult result) {
        Log.w(TAG, "Purchase failed + " + result.getMessage());
        super.dealWithPurchaseFailed(result);

        setResult(RESULT_CANCELED);

        ShowStore(false);

    }

    /**
     * If AppConfig has not loaded store items yet, it marks that this activity asked for them and
     * registers a listener that builds the buttons once they are ready. Otherwise it builds them
     * at once.
     */
    private void InitStore() {
        storeItemsList = appConfig.getStoreItems();

        if (storeItemsList == null){
            Log.i(TAG, "No Items Yet..");
            appConfig.setActivityRequestedStoreItems(true);
            appConfig.setStoreItemsListener(new AppConfig.storeItemsNotifyer() {
                @Override
                public void onStoreItemsReady() {
                    Log.i(TAG, "Items are Ready now in main");
                    storeItemsList = appConfig.getStoreItems();
                    InflateStoreItems();
                }
            });
        }else
            InflateStoreItems();
    }


    /**
     * Adds one Button per store item to the items container, which is not cleared first. Each
     * button's click buys the SKU at its own index, and only while billing setup has succeeded.
     * The store title and description are then filled from AppConfig.
     */
    private void InflateStoreItems(){
        for (int i = 0; i < storeItemsList.size(); i++) {
            Button anItemStore = new Button(getApplicationContext());

            // The anonymous listener can only capture an effectively final local, so the loop
            // index is copied here.
            final int finalI = i; //Needed

            anItemStore.setText(storeItemsList.get(i).getName());

            anItemStore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isBillingSuccess)
                        purchaseItem(storeItemsList.get(finalI).getSku());
                }
            });

            ll_itemsConteiner.addView(anItemStore);
        }

        tv_store_main_title.setText(appConfig.getStoreMainTitle());
        tv_store_main_desc.setText(appConfig.getStoreMainDesc());
    }

    /**
     * Reads the signed-in user from the local database, not from Parse, and refreshes the cash
     * header, profile picture and store balance. Amounts above the AppConfig threshold use
     * NumberFormater's compact format; smaller ones use comma grouping.
     */
    private void UpdateUserDetails() {
        UserObject currentUser = dbLogic.getUserById(ParseUser.getCurrentUser().getObjectId());

        int userCash = currentUser.getUserCash();

        String cashStr;

        if (userCash > appConfig.getMain_max_value_to_not_format())
            cashStr = NumberFormater.newFormat(userCash);
        else
            cashStr = numberFormater.getNumberWithCommas(userCash);


        String finalCashString = "$" + cashStr;

        if (userCash == 0)
            finalCashString += appConfig.getUserDetailsMainnoCashString();

        // The label's current text is the starting point for the count animation, so the cash
        // appears to tick from the old value to the new one.
        String myPreviousAmountText = tv_main__actionbar_cash.getText().toString();

        // An empty label means this is the first fill, so the animation starts from 0.
        if (myPreviousAmountText.isEmpty())
            GeneralUtils.getSingletonObject().animateTextView(this, 0, userCash, tv_main__actionbar_cash);
        else {
            // The label is expected to look like "$1,250": dropping the first character and the
            // commas gives "1250", which Integer.valueOf turns into 1250 as the animation's start.
            myPreviousAmountText = myPreviousAmountText.substring(1);
            myPreviousAmountText = myPreviousAmountText.replaceAll(",", "");
            GeneralUtils.getSingletonObject().animateTextView(this, Integer.valueOf(myPreviousAmountText), userCash, tv_main__actionbar_cash);
        }

        String profilePicUrl = currentUser.getProfilePicUrl();

        // Glide loads the picture only for a non-empty URL and caches both the source and the
        // resized image on disk.
        if (profilePicUrl != null && !profilePicUrl.isEmpty())
            Glide.with(this).load(profilePicUrl).diskCacheStrategy(DiskCacheStrategy.ALL).into(civ_main_profile_pic);


        // The store's balance line always uses comma grouping, even above the compact-format
        // threshold used for the header.
        tv_store_main_title_balance.setText("Balance: $" + numberFormater.getNumberWithCommas(currentUser.getUserCash()));
    }


    /**
     * On Lollipop and later, tints the status bar with the dark blue brand color; the flag lets
     * the window draw the system bar background.
     */
    private void SetStatusBarColor() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            //  set status bar color:
            window.setStatusBarColor(this.getResources().getColor(R.color.poker_light_blue_dark));
        }
    }

    /**
     * Makes the hidden test button visible and has it open the new-table window.
     */
    private void InitTest() {
        Button buttontn = (Button) findViewById(R.id.buttontn);
        buttontn.setVisibility(View.VISIBLE);

        buttontn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowNewTableWindow(true);
            }
        });
    }

    /**
     * Fills the list from the local database. An empty database on the first run triggers a Parse
     * restore and sets getAllMessagesFromParse, so the restore also pulls messages. The one-time
     * flag is then stored as false, so later empty results just show the no-tables message.
     */
    private void GetAllTablesFromDB() {

        ArrayList<TableObject> tablesList = dbLogic.getTables();

        if (tablesList.size() == 0) {
            // if we dont get them, check what if we didnt get from parse...

            if (sharedPrefs.GetBooleanFromSharedPrefs("onlyOnce_TablesMsgs", true)) {
                Log.i(TAG, "Getting All Tables and messages From Parse");
                // The query's callback runs only after this method returns, so the flag set on the
                // next line is already true when the callback reads it.
                GetTablesFromParseToDB();
                getAllMessagesFromParse = true;

                sharedPrefs.PutBooleanInSharedPrefs("onlyOnce_TablesMsgs", false);
            } else {
                ShowCreateNewTableArrow(true);
                Log.i(TAG, "no tables.");
            }
        } else {
            Log.i(TAG, "Got " + tablesList.size() + ", Tables From DB");
            ShowCreateNewTableArrow(false);
            tablesAdapter.RefreshList(tablesList);
        }

    }

    /**
     * Cancels the status bar notification with id 1 when the lobby is created.
     */
    private void ClearNotifications() {
        NotificationManager theManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
        // Clear the notification from the status bar.
        theManager.cancel(1);
    }

    /**
     * Queries invitations matching the current user's phone number that are not dismissed, and
     * includes the pointed-to table so its id can be read without a second fetch. Results fill the
     * invitations list and are all joined automatically; an empty result hides the list. Errors
     * are ignored, and nothing is done if the activity is finishing.
     */
    private void GetTableInvitations() {

        ParseQuery<ParseObject> tablesQuery = ParseQuery.getQuery("TableInvitation");
        tablesQuery.whereEqualTo("playerPhoneNumber", ParseUser.getCurrentUser().getString("phoneNumber"));
        tablesQuery.whereNotEqualTo("dismiss", true);
        tablesQuery.include("theTable");
        tablesQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> list, ParseException e) {
                if (!isFinishing()) {
                    if (e == null) {
                        Log.i(TAG, "Got " + list.size() + " Table Invitations");
                        if (list.size() > 0) {
                            tableInvitationsAdapter = new MyTablesInvitationsAdapter(list, MainActivity.this);
                            lvTableInvitationsList.setAdapter(tableInvitationsAdapter);
                            JoinAllInvitations(list);
                        } else
                            lvTableInvitationsList.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    /**
     * Joins each invited table without opening it; each successful join reloads the table list
     * when it completes.
     */
    private void JoinAllInvitations(List<ParseObject> list) {
        for (int i = 0; i < list.size(); i++) {
            ParseObject tableInvitation = list.get(i);
            JoinTable(tableInvitation.getParseObject("theTable").getObjectId(), false, tableInvitation);
        }
    }

    /**
     * Set by GetAllTablesFromDB during a first-run restore; it tells GetTablesFromParseToDB to
     * chain the message restore.
     */
    boolean getAllMessagesFromParse = false;

    /**
     * Fetches the user's TablePlayer rows, excluding hidden ones and newest-updated first, with
     * each table and its current hand included in the same query. Tables not already stored are
     * added to the database, along with every current hand. The messages fetch is chained if
     * requested, every stored table is subscribed to, and the list is reloaded.
     */
    private void GetTablesFromParseToDB() {
        Log.i(TAG, "GetTablesFromParseToDB");

        final long initialTime = System.currentTimeMillis();

        ParseQuery<ParseObject> tablesQuery = ParseQuery.getQuery("TablePlayer");
        tablesQuery.whereEqualTo("theUser", ParseUser.getCurrentUser());
        tablesQuery.whereNotEqualTo("hideTable", true);
        tablesQuery.orderByDescending("updatedAt");
        tablesQuery.include("theTable");
        tablesQuery.include("theTable.currentHand");

        tablesQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> list, ParseException e) {
                if (!isFinishing()) {
                    if (e == null) {
                        // The elapsed time is measured from the moment the query was built, for
                        // logging only.
                        Log.i(TAG, "Got " + list.size() + " TablePlayer Objects." + "Time: " + (System.currentTimeMillis() - initialTime) + ", From parse:True");

                        if (list.size() == 0) {
                            //No Tables for yoy...
                            ShowCreateNewTableArrow(true);
                        } else{

                            // The dialog can be canceled by the user; the message restore or the
                            // branch below normally dismisses it.
                            progressDlg = ProgressDialog.show(MainActivity.this, "Just A Sec", "Restoring your messages...", true);
                            progressDlg.setCancelable(true);
                            progressDlg.show();

                            ArrayList<TableObject> tableObjectList = new ArrayList<>();
                            ArrayList<HandObject> handObjectList = new ArrayList<>();

                            for (int i = 0; i < list.size(); i++) {
                                ParseObject currentTableObject = list.get(i).getParseObject("theTable");

                                if (currentTableObject != null) {

                                    //Get Current Hand Object
                                    ParseObject currentTableHand = currentTableObject.getParseObject("currentHand");

                                    //Convert our table object to our local objects
                                    TableObject currentTable = dbLogic.TableObjectFromParseObject(currentTableObject);

                                    // Skips tables already in the database so the batch insert
                                    // does not add them twice. Hands are collected whether or not
                                    // their table is new.
                                    if (dbLogic.getTableById(currentTable.getObjectId()) == null)
                                        tableObjectList.add(currentTable);

                                    //Convert our hand object to our local objects
                                    if (currentTableHand != null) {
                                        HandObject currentHand = HandObjectFromParseObject(currentTableHand);
                                        handObjectList.add(currentHand);
                                    }
                                } else {
                                    Log.w(TAG, "Table is null");
                                }
                            }

                            Log.i(TAG, "Adding " + tableObjectList.size() + " tables to DB");
                            dbLogic.addTables(tableObjectList);
                            Log.i(TAG, "Added");

                            // When messages are being restored, dismissing the dialog is left to
                            // that fetch's callback; otherwise it is dismissed here.
                            if (getAllMessagesFromParse)
                                GetTableMessagesFromParseToDB();
                            else
                                progressDlg.dismiss();

                            // Subscribes to every table now in the database, not only the ones
                            // just added, so tables stored earlier also get their push channel.
                            ArrayList<TableObject> listOfTables = dbLogic.getTables();
                            for (TableObject theTable : listOfTables)
                                SubscribeToTable(theTable.getObjectId());

                            if (handObjectList.size() > 0) {
                                Log.i(TAG, "Adding " + handObjectList.size() + " objects");
                                for (HandObject curHand : handObjectList) {
                                    dbLogic.addHand(curHand);
                                }
                            }

                            // Reloads the list from the database so the restored tables appear in
                            // the adapter.
                            GetAllTablesFromDB();
                        }
                    } else {
                        // On a query error, only the dialog is dismissed; the no-tables message is
                        // not shown.
                        Log.e(TAG, "Error Getting tablePlayer Objects with " + e.getLocalizedMessage());
                        if (progressDlg != null)
                            progressDlg.dismiss();
                    }
                }
            }
        });

    }


    /**
     * Shows or hides only the no-tables message text.
     */
    private void ShowCreateNewTableArrow(boolean show) {
        tv_main__notables_msg.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Builds a pointer for each table in the local database and queries the newest messages in any
     * of those tables. The limit of 200 applies to all tables together, not to each table. Each
     * message is stored as already seen, so restored history does not raise unseen counters, and
     * each sender is cached.
     */
    private void GetTableMessagesFromParseToDB() {
        ParseQuery queryForAllMessages = ParseQuery.getQuery("Message");

        final List<ParseObject> listOfMyTablesForQuery = new ArrayList<>();

        ArrayList<TableObject> myTablesList = dbLogic.getTables();

        if (myTablesList.size() != 0) {
            //there are tables on the device
            for (TableObject curTable : myTablesList) {

                String curObjectId = curTable.getObjectId();

                // A pointer made without data carries only the class and id, which is all
                // whereContainedIn needs; nothing is fetched.
                ParseObject tablePointer = ParseObject.createWithoutData("Table", curObjectId);

                listOfMyTablesForQuery.add(tablePointer);
            }

            queryForAllMessages.whereContainedIn("theTable", listOfMyTablesForQuery);
            queryForAllMessages.include("theUser");
            queryForAllMessages.include("theTable");
            queryForAllMessages.setLimit(200);
            queryForAllMessages.addDescendingOrder("createdAt");

            Log.i(TAG, "Getting Messages for " + listOfMyTablesForQuery.size());

            if (listOfMyTablesForQuery.size() != 0) {
                queryForAllMessages.findInBackground(new FindCallback<ParseObject>() {
                    @Override
                    public void done(List<ParseObject> list, ParseException e) {

                        if (e == null) {
                            Log.i(TAG, "Got " + list.size() + " Messages for " + listOfMyTablesForQuery.size() + " tables");

                            ArrayList<MessageObject> listOfMessageObjectsForDB = new ArrayList<>();

                            for (ParseObject curMsgParseObj: list){
                                MessageObject msgObj = dbLogic.messageObjectFromParseObject(curMsgParseObj);
                                msgObj.setIsSeen(true);
                                listOfMessageObjectsForDB.add(msgObj);
                            }

                            Log.i(TAG, "Adding to db");

                            // Refreshes the list after every 50 inserts. For example, 120 messages
                            // refresh after the 50th and the 100th, and once more after the loop.
                            int counterToRefreshScreen = 50;

                            for (MessageObject curMsgObj : listOfMessageObjectsForDB) {
                                dbLogic.addMessage(curMsgObj);

                                // Starts fetching the sender's profile if it is not stored yet, so
                                // names and pictures can show in the rows.
                                CacheUserFromMessageObject(curMsgObj);

                                counterToRefreshScreen--;

                                if (counterToRefreshScreen == 0) {
                                    if (!isFinishing())
                                        NotifyNewMessages();

                                    counterToRefreshScreen = 50;
                                }
                            }

                            Log.i(TAG, "Added");

                            // This callback dismisses the dialog opened by GetTablesFromParseToDB,
                            // on both success and error.
                            progressDlg.dismiss();

                            NotifyNewMessages();

                        } else {
                            Log.e(TAG, "Error Getting Messages with " + e.getLocalizedMessage());
                            progressDlg.dismiss();
                            Toast.makeText(getApplicationContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                        }

                    }
                });

            }

        }

    }

    /**
     * Starts a fetch only for a non-empty sender id that is neither in the database nor already
     * being fetched. The id is recorded before the request, so later messages from the same sender
     * in the same loop do not start a second request while the first is still pending.
     */
    private void CacheUserFromMessageObject(MessageObject curMsgObj) {
        if (curMsgObj.getSenderId() != null) {

            String senderId = curMsgObj.getSenderId();

            if (!senderId.isEmpty() && dbLogic.getUserById(senderId) == null && (usersFetchingIdList == null || !usersFetchingIdList.contains(senderId))) {
                if (usersFetchingIdList == null)
                    usersFetchingIdList = new ArrayList<>();
                usersFetchingIdList.add(senderId);
                GetUserFromParseToDB(senderId);
            }
        }
    }

    /**
     * Fetches the user by id from the _User class, stores it locally, subscribes to that user's
     * push channel and pre-caches the profile picture. A failed fetch is only logged, and the id
     * stays in usersFetchingIdList, so it is not retried in this activity.
     */
    private void GetUserFromParseToDB(final String senderId) {

        ParseQuery<ParseUser> queryForUser = ParseQuery.getQuery("_User");
        queryForUser.getInBackground(senderId, new GetCallback<ParseUser>() {
            @Override
            public void done(ParseUser parseUser, ParseException e) {
                if (e == null) {
                    Log.i(TAG, "Got User");
                    //Add User To DB
                    UserObject theUserObject = dbLogic.UserObjectFromParseObject(parseUser);
                    dbLogic.addUser(theUserObject);

                    //Subscribe To the user
                    SubscribeToUser(theUserObject.getObjectId());

                    if (theUserObject.getProfilePicUrl() != null)
                        CacheImage(theUserObject.getProfilePicUrl());

                } else {
                    Log.e(TAG, "Error getting user " + senderId + " with " + e.getLocalizedMessage());
                }
            }
        });
    }

    /**
     * Adds the channel "table_<id>" to this installation (for example "table_abc123") and saves in
     * the background. addUnique keeps the channels array free of duplicates, so calling this again
     * for a table already subscribed does not add a second entry.
     */
    private void SubscribeToTable(final String tableId) {
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();

        final String theChannel = "table_" + tableId;

        installation.addUnique("channels", theChannel);

        Log.i(TAG, "Saving channel " + theChannel);

        installation.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null)
                    Log.i(TAG, "Saved Channel " + theChannel + " Success");
                else
                    Log.e(TAG, "Error Saving channel " + theChannel + " with " + e.getLocalizedMessage());
            }
        });
    }

    /**
     * Same as SubscribeToTable, but with the channel "user_<id>", so pushes about that user reach
     * this device.
     */
    private void SubscribeToUser(final String userId) {
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();

        final String theChannel = "user_" + userId;

        installation.addUnique("channels", theChannel);

        Log.i(TAG, "Saving channel " + theChannel);

        installation.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null)
                    Log.i(TAG, "Saved Channel " + theChannel + " Success");
                else
                    Log.e(TAG, "Error Saving channel " + theChannel + " with " + e.getLocalizedMessage());
            }
        });
    }

    /**
     * Loads the image into a target with no view, which only downloads it into Glide's cache. When
     * it is ready, the message rows are refreshed so they can show the picture. An empty URL is
     * skipped.
     */
    private void CacheImage(String imageUrl) {
        if (!imageUrl.isEmpty()) {
            Glide.with(getApplicationContext())
                    .load(imageUrl)
                    .into(new SimpleTarget() {
                        @Override
                        public void onResourceReady(Object resource, GlideAnimation glideAnimation) {
                            Log.i(TAG, "Image Cached.");
                            NotifyNewMessages();
                        }
                    });
        }
    }

    /**
     * Delegates to the adapter, which redraws message-related row content.
     */
    private void NotifyNewMessages() {
        tablesAdapter.RefreshMessages();
    }

    /**
     * Converts a Parse hand into a local HandObject, returning null for a null input. Timestamps
     * are stored in milliseconds. Each card in playersCards and openCards is an inner list whose
     * first element is kept.
     */
    private HandObject HandObjectFromParseObject(ParseObject currentTableHand) {
        HandObject result = null;
        if (currentTableHand == null)
            return result;
        else {
            result = new HandObject();

            result.setObjectId(currentTableHand.getObjectId());

            result.setCreatedAt(currentTableHand.getCreatedAt().getTime());
            result.setUpdatedAt(currentTableHand.getUpdatedAt().getTime());

            List<String> playingPlayers = currentTableHand.getList("playingPlayers");

            String[] playingPlayersStringList = new String[playingPlayers.size()];
            playingPlayersStringList = playingPlayers.toArray(playingPlayersStringList);

            result.setPlayingPlayers(playingPlayersStringList);

            result.setCurrentPlayerIndex(currentTableHand.getInt("currentPlayerIndex"));

            result.setTableId(currentTableHand.getParseObject("theTable").getObjectId());

            result.setIsCall(currentTableHand.getBoolean("call"));

            result.setCallAmount(currentTableHand.getInt("amountToCall"));

            result.setPotSize(currentTableHand.getInt("potSize"));

            // Card lists are keyed by player object id. Only the signed-in user's entry is read,
            // and only its first two cards.
            HashMap<String, ArrayList<ArrayList<String>>> playersCards = (HashMap<String, ArrayList<ArrayList<String>>>) currentTableHand.get("playersCards");

            if (playersCards.containsKey(ParseUser.getCurrentUser().getObjectId())) {

                Log.i(TAG, "We have my cards");

                ArrayList<ArrayList<String>> myCardsArray = playersCards.get(ParseUser.getCurrentUser().getObjectId());

                ArrayList<String> arrayNormal = new ArrayList<>();

                // Takes the first element of the first two card entries. For example [["x"],["y"]]
                // becomes ["x","y"].
                arrayNormal.add(myCardsArray.get(0).get(0));
                arrayNormal.add(myCardsArray.get(1).get(0));

                String[] myCards = new String[arrayNormal.size()];
                myCards = arrayNormal.toArray(myCards);

                result.setMyCards(myCards);
            }

            // Open cards are copied only when the list exists and is non-empty; otherwise the hand
            // keeps no open cards.
            if ((List) currentTableHand.getList("openCards") != null && currentTableHand.getList("openCards").size() > 0) {
                ArrayList<ArrayList<String>> openCardsArray = (ArrayList<ArrayList<String>>) currentTableHand.get("openCards");
                ArrayList<String> normalOpenCardsArray = new ArrayList<>(openCardsArray.size());

                for (ArrayList<String> list : openCardsArray) {
                    normalOpenCardsArray.add(list.get(0));
                }

                String[] openCards = new String[normalOpenCardsArray.size()];
                openCards = normalOpenCardsArray.toArray(openCards);

                result.setOpenCards(openCards);
            }

        }
        return result;
    }

    /**
     * Converts a Parse table to a local TableObject, returning null for a null input. The current
     * hand id is set only when the table has a currentHand pointer.
     */
    private TableObject TableObjectFromParseObject(ParseObject currentTableObject) {
        TableObject theResult = null;

        if (currentTableObject != null) {
            theResult = new TableObject();

            theResult.setObjectId(currentTableObject.getObjectId());

            theResult.setCreatedAt(currentTableObject.getCreatedAt().getTime());

            theResult.setUpdatedAt(currentTableObject.getUpdatedAt().getTime());

            theResult.setCreatorId(currentTableObject.getParseUser("creator").getObjectId());

            theResult.setPlayersCash((HashMap) currentTableObject.get("playersCash"));

            theResult.setDefaultBuyInAmount(currentTableObject.getInt("defaultBuyIn"));

            if (currentTableObject.getParseObject("currentHand") != null) {
                theResult.setCurrentHandId(currentTableObject.getParseObject("currentHand").getObjectId());
            }
        }

        return theResult;
    }

    /**
     * Looks up every view this activity uses; it must run before InitListeners and before any
     * method that touches these fields.
     */
    private void InitViews() {
        rl_store_window_conteiner = (RelativeLayout) findViewById(R.id.rl_store_window_conteiner);
        rl_newtable_window_conteiner = (RelativeLayout) findViewById(R.id.rl_newtable_window_conteiner);
        ll_itemsConteiner = (LinearLayout) findViewById(R.id.ll_itemsConteiner);

        lvTablesList = (ListView) findViewById(R.id.lv_lobby_my_tables);
        lvTableInvitationsList = (ListView) findViewById(R.id.lv_lobby_my_tables_invitations);
        b_createNewTable = (ImageButton) findViewById(R.id.b_createNewTable);
        tv_main__notables_msg = (TextView) findViewById(R.id.tv_main__notables_msg);
        tv_main__actionbar_cash = (TextView) findViewById(R.id.tv_main__actionbar_cash);
        iv_main__arrow_no_tables = (ImageView) findViewById(R.id.iv_main__arrow_no_tables);
        civ_main_profile_pic = (CircleImageView) findViewById(R.id.civ_main_profile_pic);

        tv_store_main_title = (TextView) findViewById(R.id.tv_store_main_title);
        tv_store_main_desc = (TextView) findViewById(R.id.tv_store_main_desc);
        tv_store_main_title_balance = (TextView) findViewById(R.id.tv_store_main_title_balance);

        tv_newtablewindows_friends = (TextView) findViewById(R.id.tv_newtablewindows_friends);
        tv_newtablewindows_strangers = (TextView) findViewById(R.id.tv_newtablewindows_strangers);

        iv_newtablewindow_friends = (ImageView) findViewById(R.id.iv_newtablewindow_friends);
        iv_newtablewindow_strangers = (ImageView) findViewById(R.id.iv_newtablewindow_strangers);
    }

    /**
     * Attaches the click and touch handlers for the create button, both lists, the profile picture
     * and the two new-table choices.
     */
    private void InitListeners() {
        b_createNewTable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowNewTableWindow(true);
            }
        });


        // Kept in a field so ShowStore can remove it while the store is open and restore it
        // afterwards. A click highlights the row, resets the table's unseen-message count in the
        // database, and opens the table.
        listClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                view.setBackgroundResource(R.color.poker_message_txt_background_light);

                TableObject tablePlayer = (TableObject) tablesAdapter.getItem(position);

                // Reset messages to 0
                dbLogic.ResetUnseenMessagesForTable(tablePlayer.getObjectId());

                GoToTableActivity(tablePlayer.getObjectId());
            }
        };

        lvTablesList.setOnItemClickListener(listClickListener);

        lvTableInvitationsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The invitations list click joins the table and then opens it, using the same
                // join path as the automatic joins but with navigation on.
                ParseObject tableInvitation = (ParseObject) tableInvitationsAdapter.getItem(position);
                JoinTable(tableInvitation.getParseObject("theTable").getObjectId(), true, tableInvitation);
            }
        });

        civ_main_profile_pic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoToProfileActivity();
            }
        });

        tv_newtablewindows_strangers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowNewTableWindow(false);

                // The stranger option checks cash from the local database. With 0 cash it offers
                // the store instead of finding a table; the store only opens if billing setup has
                // succeeded.
                if (dbLogic.getUserById(ParseUser.getCurrentUser().getObjectId()).getUserCash() == 0){
                    ShowAlertDialog(appConfig.getError_table_with_strangers_no_money_title(), appConfig.getError_table_with_strangers_no_money(), new OnDialogFinish() {
                        @Override
                        public void onYesClicked() {
                            ShowStore(true);
                        }

                        @Override
                        public void onNoClicked() {

                        }
                    });
                }else {
                    GetNewRandomTable();
                }
            }
        });

        tv_newtablewindows_friends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowNewTableWindow(false);
                GoToCreateNewTable();
            }
        });

        // Tints the label and icon while pressed and restores them on release. Returning false
        // leaves the event unconsumed, so the click listener still fires.
        tv_newtablewindows_strangers.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction()==MotionEvent.ACTION_DOWN)
                {

                    tv_newtablewindows_strangers.setTextColor(getResources().getColor(R.color.poker_light_blue_dark));
                    iv_newtablewindow_strangers.setColorFilter(getResources().getColor(R.color.poker_light_blue_dark));
                }
                else if (event.getAction() == MotionEvent.ACTION_UP){
                    tv_newtablewindows_strangers.setTextColor(getResources().getColor(android.R.color.white));
                    iv_newtablewindow_strangers.setColorFilter(null);
                }
                return false;
            }
        });

        tv_newtablewindows_friends.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction()==MotionEvent.ACTION_DOWN)
                {

                    tv_newtablewindows_friends.setTextColor(getResources().getColor(R.color.poker_light_blue_dark));
                    iv_newtablewindow_friends.setColorFilter(getResources().getColor(R.color.poker_light_blue_dark));
                }
                else if (event.getAction() == MotionEvent.ACTION_UP){
                    tv_newtablewindows_friends.setTextColor(getResources().getColor(android.R.color.white));
                    iv_newtablewindow_friends.setColorFilter(null);
                }
                return false;
            }
        });
    }

    AdapterView.OnItemClickListener listClickListener;

    /**
     * Calls the "getRandomTable" cloud function with no parameters. A returned table is subscribed
     * to, stored locally and opened. A null table with no error only closes the dialog, and an
     * error is shown as a toast.
     */
    private void GetNewRandomTable() {

        ShowProgressDialog("Just A Sec...", "Looking for a table");

        HashMap<String, String> params = new HashMap<>();

        ParseCloud.callFunctionInBackground("getRandomTable", params, new FunctionCallback<ParseObject>() {
            @Override
            public void done(ParseObject newTableObject, ParseException e) {
                // The dialog is dismissed before the result is checked, so it closes on both
                // success and error.
                ShowProgressDialog(false);

                if (e == null) {
                    if (newTableObject != null) {
                        Log.i(TAG, "Got Table! " + newTableObject.getObjectId().toString());
                        SubscribeToTable(newTableObject.getObjectId());

                        TableObject theTable = dbLogic.TableObjectFromParseObject(newTableObject);

                        dbLogic.addTable(theTable);

                        GoToTableActivity(newTableObject.getObjectId());
                    }
                } else {
                    Toast.makeText(getApplicationContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    Log.e(TAG, "Error getting table " + e.getLocalizedMessage());
                }
            }
        });
    }

    /**
     * Creates the adapter with no rows; GetAllTablesFromDB supplies the list later through
     * RefreshList.
     */
    private void InitData() {
        tablesAdapter = new MyTablesAdapterTableObj(null, this);
        lvTablesList.setAdapter(tablesAdapter);
    }

    private void GoToProfileActivity() {
        Intent profileIntent = new Intent(this, ProfileActivity.class);
        startActivity(profileIntent);
    }

    /**
     * Calls the "joinTable" cloud function with the table id. On success, the invitation is marked
     * dismissed so later invitation queries leave it out; saveEventually queues that save until it
     * can be sent. The table is then fetched and stored locally. If goToTable is set it opens,
     * otherwise the list is reloaded. Failures at either step do nothing further.
     */
    private void JoinTable(final String theTableId, final boolean goToTable, final ParseObject tableInvitation) {
        Map<String, String> params = new HashMap<>();
        params.put("tableId", theTableId);
        ParseCloud.callFunctionInBackground("joinTable", params, new FunctionCallback<String>() {
            @Override
            public void done(String tablePlayerObjectId, ParseException e) {
                if (e == null) {
                    Log.i(TAG, "Joined Table " + tablePlayerObjectId + " Success");

                    //Mark Dismiss
                    tableInvitation.put("dismiss", true);
                    tableInvitation.saveEventually();

                    ParseQuery queryTable = ParseQuery.getQuery("Table");
                    queryTable.getInBackground(theTableId, new GetCallback<ParseObject>() {
                        @Override
                        public void done(ParseObject tableObject, ParseException e) {
                            if (e == null) {
                                Log.i(TAG, "Joined Table Success, Adding table to DB");
                                dbLogic.addTable(dbLogic.TableObjectFromParseObject(tableObject));
                                Log.i(TAG, "Added");

                                if (goToTable)
                                    GoToTableActivity(theTableId);
                                else
                                    GetAllTablesFromDB();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Opens the table screen with the id in the "objectId" extra and no transition animation, then
     * finishes the lobby so it is not kept under the table screen.
     */
    private void GoToTableActivity(String theTableId) {
        Intent tableActivityIntent = new Intent(this, TableActivity.class);
        tableActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        tableActivityIntent.putExtra("objectId", theTableId);
        startActivity(tableActivityIntent);

        finish();
    }

    private void GoToCreateNewTable() {
        Intent goToTableCreation = new Intent(this, CreateNewTable.class);
        startActivity(goToTableCreation);
    }

    /**
     * Request code matched in onActivityResult for a contact pick.
     */
    private final int PICK_CONTACT = 13579;

    /**
     * Forwards every result to ParseFacebookUtils so its login flow can complete. For a successful
     * contact pick, it reads the contact's name and id; if the contact has a phone number, it
     * queries the phone table by contact id and shows the name and normalized number in a toast.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ParseFacebookUtils.onActivityResult(requestCode, resultCode, data);

        // Check which request we're responding to
        switch (requestCode) {
            case PICK_CONTACT:
                // Make sure the request was successful
                if (resultCode == RESULT_OK) {
                    // Get the URI that points to the selected contact
                    Uri contactUri = data.getData();

                    Cursor c = getContentResolver().query(contactUri, null, null, null, null);

                    if (c.moveToFirst()) {
                        String name = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
                        String id = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
                        String hasNumber = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts.HAS_PHONE_NUMBER));

                        // The contacts provider reports HAS_PHONE_NUMBER as a string here, so "1"
                        // means the contact has at least one number.
                        if (hasNumber.equalsIgnoreCase("1")) {
                            c = getContentResolver().query(
                                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                    null,
                                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                                    new String[]{id},
                                    null
                            );
                            c.moveToFirst();
                            String cNumber = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER));
                            Toast.makeText(getApplicationContext(), name + ": " + cNumber, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                break;
        }
    }

    /**
     * Inflates the main menu; returning true shows it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * Handles the profile item here and passes every other item to the base class, returning its
     * result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        boolean returnVal = true;

        if (id == R.id.action_profile) {
            GoToProfileActivity();
        } else {
            returnVal = super.onOptionsItemSelected(item);
        }

        return returnVal;
    }

    /**
     * Creates an indeterminate dialog and keeps it in progress so the boolean overload can dismiss
     * it later.
     */
    private void ShowProgressDialog(String title, String message) {
        progress = ProgressDialog.show(this, title,
                message, true);
    }

    /**
     * false dismisses the dialog stored by the last show call, so it must follow one; true shows a
     * generic loading dialog.
     */
    private void ShowProgressDialog(boolean show) {
        if (!show)
            progress.dismiss();
        else
            ShowProgressDialog("Loading", "Just A Moment...");
    }


    /**
     * Shows a yes/no alert with a warning icon. The listener is optional, and each button calls
     * its matching callback only when a listener was given.
     */
    private void ShowAlertDialog(String title, String msg, final OnDialogFinish theListener) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (theListener != null)
                            theListener.onYesClicked();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (theListener != null)
                            theListener.onNoClicked();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    //Used for Dialogs

    public interface OnDialogFinish {
        /**
         * Called when the user taps the positive button of a dialog from ShowAlertDialog.
         */
        public void onYesClicked();

        /**
         * Called when the user taps the negative button; the stranger-table alert does nothing
         * here.
         */
        public void onNoClicked();
    }
}
