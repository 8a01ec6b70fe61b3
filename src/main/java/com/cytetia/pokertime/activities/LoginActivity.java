/*
 * Signs the player in, or skips straight to the lobby when a Parse session is already cached. The
 * start button trims the name and normalises the phone, then SignIn logs in anonymously, puts both
 * values on the user and saves it. After a successful save, the user is copied into the local DB,
 * the installation joins a per-user push channel, and MainActivity opens. The progress dialog
 * stays up from the login call until success or ShowError dismisses it.
 */
package com.cytetia.pokertime.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.cytetia.pokertime.R;
import com.parse.LogInCallback;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import db.PokerTimeDBLogic;

import objects.UserObject;

/**
 * The start: signs the player in with a name and the phone number friends invite them by, then
 * opens the lobby. A player who is signed in already goes straight to the lobby.
 */
public class LoginActivity extends Activity {

    private static final String TAG = "pokerTime";
    EditText et_login_name;
    EditText et_login_phone;
    ProgressDialog progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A cached session means the player signed in before. The return keeps the layout and
        // listeners from being set up on an activity that is already finishing.
        if (ParseUser.getCurrentUser() != null) {
            GoToMainActivity();
            return;
        }

        setContentView(R.layout.activity_login);
        et_login_name = (EditText) findViewById(R.id.et_login_name);
        et_login_phone = (EditText) findViewById(R.id.et_login_phone);
        Button b_login_start = (Button) findViewById(R.id.b_login_start);

        b_login_start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // PhoneNumberUtils.normalizeNumber drops separators, so "(02) 123-45" becomes
                // "0212345".
                SignIn(et_login_name.getText().toString().trim(),
                        PhoneNumberUtils.normalizeNumber(et_login_phone.getText().toString()));
            }
        });
    }

    private void SignIn(final String name, final String phoneNumber) {
        // The check runs after normalising, so a phone field holding only punctuation such as "--"
        // also counts as empty.
        if (name.isEmpty() || phoneNumber.isEmpty()) {
            Toast.makeText(getApplicationContext(), "Please enter your name and phone number", Toast.LENGTH_SHORT).show();
            return;
        }

        // Kept in a field so ShowError can dismiss it from either failure callback.
        progress = ProgressDialog.show(this, "Just A Sec...", "Signing you in", true);

        ParseAnonymousUtils.logIn(new LogInCallback() {
            @Override
            public void done(final ParseUser user, ParseException e) {
                if (e != null) {
                    ShowError(e);
                    return;
                }
                // Name and phone go on the user and are saved before anything local changes, so a
                // failed login or save leaves the local DB as it was.
                user.put("name", name);
                user.put("phoneNumber", phoneNumber);
                user.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e != null) {
                            ShowError(e);
                            return;
                        }
                        PokerTimeDBLogic dbLogic = new PokerTimeDBLogic(getApplicationContext());
                        UserObject theUser = dbLogic.UserObjectFromParseObject(user);
                        // The row is added or updated by objectId, so signing in again with the
                        // same id does not create a second local row.
                        if (dbLogic.getUserById(theUser.getObjectId()) == null) {
                            dbLogic.addUser(theUser);
                        } else {
                            dbLogic.updateUser(theUser);
                        }

                        // Pushes sent to the channel "user_<objectId>" reach this device. The
                        // installation save is not awaited before the lobby opens.
                        ParseInstallation.getCurrentInstallation().addUnique("channels", "user_" + user.getObjectId());
                        ParseInstallation.getCurrentInstallation().saveInBackground();

                        progress.dismiss();
                        GoToMainActivity();
                    }
                });
            }
        });
    }

    /**
     * Used for both login and save failures. It logs the error, closes the dialog and shows the
     * error's text.
     */
    private void ShowError(ParseException e) {
        Log.e(TAG, "Error signing in: " + e.getLocalizedMessage());
        progress.dismiss();
        Toast.makeText(getApplicationContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
    }

    private void GoToMainActivity() {
        // finish takes the login screen off the back stack, so pressing back in the lobby does not
        // return here.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
