/*
 * Screen where the user builds a poker table from phone contacts and then asks a Parse cloud
 * function to create it. Each picked contact becomes an inflated row appended to
 * ll_createnewtable_root. Those rows are the player list itself: duplicate checks and submission
 * both read each row's phone field, and numOfPlayers is kept in step by the add and delete
 * handlers. Either create button or the menu item collects the phone numbers and shows a confirm
 * dialog with an SMS option. The cloud call then runs under a progress dialog; success stores the
 * returned table locally and opens TableActivity for it, and failure shows an alert.
 */
package com.cytetia.pokertime.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cytetia.pokertime.R;
import com.cytetia.pokertime.utils.AppConfig;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;

import db.PokerTimeDBLogic;

import java.util.ArrayList;
import java.util.HashMap;

import objects.TableObject;

public class CreateNewTable extends Activity {

    /**
     * Request code passed to startActivityForResult in ShowContacts and matched in
     * onActivityResult; the two must agree.
     */
    private final int PICK_CONTACT = 1357;
    private static final String TAG = "poekerTime";
    /**
     * The two create buttons stay hidden until the first player row is added and are hidden again
     * when the last row is deleted.
     */
    ImageButton bAddContact, b_createNewTableAction, b_createNewTableActionBar;
    LinearLayout ll_createnewtable_root;
    PokerTimeDBLogic dbLogic;
    EditText et_create_table_name;
    AppConfig appConfig;
    TextView tv_create_table__status;
    ImageButton ib_createTable_editTableName, iv_rl_create_table_action_bar_back_button;
    /**
     * Set by ShowProgressDialog(String, String) and dismissed by ShowProgressDialog(false), so a
     * dialog must have been shown before it is dismissed.
     */
    ProgressDialog progress;
    /**
     * Running count of player rows, incremented in AddPlayer and decremented by each row's delete
     * handler; it is checked against the configured table maximum before a contact is added.
     */
    int numOfPlayers = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_new_table);


        dbLogic = new PokerTimeDBLogic(getApplicationContext());
        appConfig = AppConfig.getInstance(getApplicationContext());

        // Views must be looked up before InitListeners, which dereferences those fields.
        InitViews();
        InitListeners();

        SetStatusBarColor();

        SetRecentsColor();

    }

    /**
     * Sets the title, icon and colour of this screen's card in the recents list; the runtime
     * version check keeps the API 21 call off older devices.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void SetRecentsColor() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
            ActivityManager.TaskDescription taskDesc = new ActivityManager.TaskDescription(getString(R.string.app_name), icon, getResources().getColor(R.color.poker_light_blue_dark));
            setTaskDescription(taskDesc);
        }
    }

    private void SetStatusBarColor() {

        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {

            Window window = getWindow();
            // This flag is required for setStatusBarColor to take effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.poker_light_blue_dark));
        }
    }

    private void InitViews() {

        ll_createnewtable_root = (LinearLayout)findViewById(R.id.ll_createnewtable_root);
        tv_create_table__status = (TextView)findViewById(R.id.tv_create_table__status);
        bAddContact = (ImageButton)findViewById(R.id.b_addContact);
        ib_createTable_editTableName = (ImageButton)findViewById(R.id.ib_createTable_editTableName);
        b_createNewTableAction = (ImageButton)findViewById(R.id.b_createNewTableAction);
        b_createNewTableActionBar = (ImageButton)findViewById(R.id.b_createNewTableActionBar);
        iv_rl_create_table_action_bar_back_button = (ImageButton)findViewById(R.id.iv_rl_create_table_action_bar_back_button);
        et_create_table_name = (EditText)findViewById(R.id.et_create_table_name);

    }

    private void InitListeners(){

        bAddContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowContacts();
            }
        });

        // Tints the add icon while it is pressed and clears the tint on release or cancel;
        // returning false lets the click listener still receive the tap.
        bAddContact.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    Log.i(TAG, "down");
                    bAddContact.setColorFilter(getResources().getColor(R.color.poker_light_blue_dark));
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
                    Log.i(TAG, "cancel");
                    bAddContact.setColorFilter(null);
                }

                return false;
            }
        });

        b_createNewTableActionBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AttemptToCreateTable();
            }
        });

        b_createNewTableAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AttemptToCreateTable();
            }
        });

        ib_createTable_editTableName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                et_create_table_name.setFocusable(true);
                OpenKeyboard();
                // The edit icon is hidden after its first use, and nothing in this screen shows it
                // again.
                ib_createTable_editTableName.setVisibility(View.GONE);

            }
        });

        iv_rl_create_table_action_bar_back_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void OpenKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(et_create_table_name, InputMethodManager.SHOW_IMPLICIT);
    }

    private void ShowContacts() {

        // The picked contact's URI comes back in onActivityResult under PICK_CONTACT.
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(intent, PICK_CONTACT);

    }

    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);

        // Only PICK_CONTACT is handled, and a cancelled pick skips all processing.
        switch (reqCode) {
            case (PICK_CONTACT):
                if (resultCode == Activity.RESULT_OK) {
                    Uri contactData = data.getData();
                    // The first query reads the chosen contact's own row for its display name, id
                    // and has-number flag.
                    Cursor c = getContentResolver().query(contactData, null, null, null, null);
                    if (c.moveToFirst()) {
                        String name = c.getString(c
                                .getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));

                        String id = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts._ID));

                        // "1" means the contact has at least one number.
                        String hasNumber = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts.HAS_PHONE_NUMBER));

                        if (hasNumber.equalsIgnoreCase("1")) {
                            // The second query selects the phone data rows for that contact id;
                            // only the first row is used, so a contact with several numbers
                            // contributes one.
                            Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null);
                            if (phones != null) {
                                if (phones.moveToFirst()) {
                                    // The normalized (E.164) number is used, so the same number
                                    // saved with different formatting compares equal in
                                    // NumberExist; if the column is null, AddPlayer rejects it
                                    // with "Contact not valid".
                                    String cNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER));

                                    // The duplicate check runs before the player limit, so a
                                    // repeated contact gets "already added" even when the table is
                                    // full.
                                    if (!NumberExist(cNumber)) {

                                        // If the configured maximum is 6, the seventh pick sees
                                        // numOfPlayers equal to 6 and only shows the limit toast.
                                        if(numOfPlayers < appConfig.getTableMaxNumberOfPlayers())
                                        {
                                            Toast.makeText(getApplicationContext(), name + ": " + cNumber, Toast.LENGTH_SHORT).show();
                                            AddPlayer(name, cNumber);
                                        } else {
                                            Toast.makeText(getApplicationContext(),
                                                           numOfPlayers + " Is the maximum amount of players per table" +
                                                           "\n" +
                                                           "You must remove one player before you can add a new one", Toast.LENGTH_SHORT).show();
                                        }
                                    } else {
                                        Toast.makeText(getApplicationContext(), "This contact is already added", Toast.LENGTH_SHORT).show();
                                    }
                                }
                                // The phone cursor is closed whether or not it had a row.
                                phones.close();
                            }

                        } else {
                            Toast.makeText(getApplicationContext(), "Contact not valid", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "Contact not valid", Toast.LENGTH_LONG).show();
                    }
                    // The contact cursor is closed on both the found and not-found paths.
                    c.close();
                    break;
                }
        }
    }

    /**
     * Scans every row and compares its phone field text exactly against cNumber, so an edit to a
     * row's field changes what counts as a match.
     */
    private boolean NumberExist(String cNumber) {

        for (int i = 0; i < ll_createnewtable_root.getChildCount(); i++) {

            EditText etPhone = (EditText)ll_createnewtable_root.getChildAt(i).findViewById(R.id.createTable_player_row_phone);
            String thePhone = etPhone.getText().toString();

            if (thePhone.equals(cNumber)) {
                return true;
            }

        }

        return false;
    }

    /**
     * Adds one player row with a delete handler, shows the create buttons and bumps the counter; a
     * null or empty name or number only shows a toast.
     */
    private void AddPlayer(String name, String cNumber) {

        if (name != null && cNumber != null && !name.isEmpty() && !cNumber.isEmpty()) {

            LayoutInflater inflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The row is inflated without a parent and attached explicitly with addView below.
            View v = inflater.inflate(R.layout.create_table_player_row, null);

            TextView tvName = (TextView) v.findViewById(R.id.createTable_player_row_name);
            EditText etPhone = (EditText) v.findViewById(R.id.createTable_player_row_phone);
            ImageView ivDeletePlayer = (ImageView) v.findViewById(R.id.ib_createTable_editPhone);
            ivDeletePlayer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes the delete icon's direct parent, which must be the row added to
                    // ll_createnewtable_root for the counter and the child count to stay in step.
                    ll_createnewtable_root.removeView((View) v.getParent());

                    numOfPlayers--;
                    tv_create_table__status.setText("Number Of Players: " + numOfPlayers);

                    // With no rows left there is nothing to submit, so both create entry points
                    // are hidden.
                    if (ll_createnewtable_root.getChildCount() == 0) {
                        b_createNewTableAction.setVisibility(View.GONE);
                        b_createNewTableActionBar.setVisibility(View.GONE);
                    }

                }
            });

            tvName.setText(name);

            etPhone.setText(cNumber);

            ll_createnewtable_root.addView(v);

            b_createNewTableAction.setVisibility(View.VISIBLE);
            b_createNewTableActionBar.setVisibility(View.VISIBLE);

            // The counter and the status text change only after the row is attached.
            numOfPlayers++;
            tv_create_table__status.setText("Number Of Players: " + numOfPlayers);

        } else {

            Toast.makeText(getApplicationContext(), "Contact not valid", Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_create_new_table, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_create) {

            AttemptToCreateTable();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the phone list from the row fields in display order, so the list reflects any edits
     * made in the rows.
     */
    private void AttemptToCreateTable() {
        boolean cancel = false;

        ArrayList<String> listOfPhoneNumber = new ArrayList<String>();

        for (int i = 0; i < ll_createnewtable_root.getChildCount(); i++) {

            EditText etPhone = (EditText)ll_createnewtable_root.getChildAt(i).findViewById(R.id.createTable_player_row_phone);
            String thePhone = etPhone.getText().toString();

            listOfPhoneNumber.add(thePhone);

        }

        if (cancel) {
            Log.w(TAG, "We were canceled for some reason");

        } else {
            ShowCreateTableDialog(listOfPhoneNumber);

        }
    }

    /**
     * Shows a confirm dialog; its button dismisses the dialog and sends the numbers with the SMS
     * checkbox state to the cloud function.
     */
    private void ShowCreateTableDialog(final ArrayList<String> listOfPhoneNumber) {

        final Dialog theDlg = new Dialog(this);
        LayoutInflater inflater = (LayoutInflater) getApplicationContext()
                .getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.createtable_dlg_layout,
                (ViewGroup) findViewById(R.id.your_dialog_root_element));
        theDlg.setContentView(layout);
        Button dlgButton = (Button) layout.findViewById(R.id.b_createtable_dlg_confirm);
        final CheckBox dlgCB_SMS = (CheckBox) layout.findViewById(R.id.cb_createtable_dlg_sms);

        theDlg.setTitle("Create Table");

        dlgButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // The dialog is dismissed before the network call starts, so the progress dialog
                // is the only one left showing.
                theDlg.dismiss();

                CreateTableInParse(listOfPhoneNumber, dlgCB_SMS.isChecked());


            }
        });
        theDlg.show();
    }

    private void CreateTableInParse(ArrayList<String> listOfPhoneNumbers, boolean sms) {

        HashMap<String, Object> params = new HashMap<String, Object>();

        // The key names must match the parameters the "CreateATableWithPhoneNumbers" cloud
        // function reads; the table name is read from the field when the user confirms.
        params.put("playersToInvite", listOfPhoneNumbers);
        params.put("sms", sms);
        params.put("tableName", et_create_table_name.getText().toString());

        ShowProgressDialog("Hold On", "Your Table Is Being Created");

        ParseCloud.callFunctionInBackground("CreateATableWithPhoneNumbers", params, new FunctionCallback<ParseObject>() {
            public void done(ParseObject tableObject, ParseException e) {

                // The callback can arrive after the user has left the screen; in that case dialogs
                // and navigation are skipped.
                if (!isFinishing()) {

                    // The progress dialog is dismissed before either branch so it never stays up
                    // after the call completes.
                    ShowProgressDialog(false);

                    if (e == null) {

                        Log.i(TAG, "Table " + tableObject.getObjectId() + " Created Succusfully, Adding To DB");

                        // The returned table is converted and stored in the local DB before the
                        // table screen is opened.
                        TableObject newTable = dbLogic.TableObjectFromParseObject(tableObject);
                        dbLogic.addTable(newTable);

                        GoToTableActivity(tableObject.getObjectId());

                    } else {

                        Log.e(TAG, "Error creating table with: " + e.getLocalizedMessage());

                        // A null listener makes both alert buttons only close the dialog.
                        ShowAlertDialog("Oopps", e.getLocalizedMessage(), null);

                    }
                }


            }
        });

    }

    /**
     * Opens TableActivity with the table id under the "objectId" extra; finish() removes this
     * screen, so Back does not return to the filled-in form.
     */
    private void GoToTableActivity(String theTableId) {
        Intent tableActivityIntent = new Intent(this, TableActivity.class);
        tableActivityIntent.putExtra("objectId", theTableId);

        startActivity(tableActivityIntent);

        finish();
    }

    /**
     * The last dialog shown is stored in progress, replacing any earlier reference.
     */
    private void ShowProgressDialog(String title, String message) {
        progress = ProgressDialog.show(this, title, message, true);
    }

    /**
     * false dismisses the stored dialog; true shows a generic loading dialog.
     */
    private void ShowProgressDialog(boolean isOn) {

        if (!isOn) {
            progress.dismiss();
        } else {
            ShowProgressDialog("Loading", "Just A Moment...");
        }
    }

    /**
     * Shows a yes/no alert; the optional listener is told which button was pressed.
     */
    private void ShowAlertDialog(String title, String msg, final OnDialogFinish theListener){


        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if(theListener!=null){
                            theListener.onYesClicked();
                        }

                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if(theListener!=null){
                            theListener.onNoClicked();
                        }
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();

    }
    /**
     * Callback for ShowAlertDialog's two buttons; both methods must be implemented even if one is
     * unused.
     */
    public interface OnDialogFinish{
        void onNoClicked();
        void onYesClicked();
    }
}
