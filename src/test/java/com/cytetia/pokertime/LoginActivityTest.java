/*
 * Tests the launcher's login. Signing in with a name and a phone number is expected to create the
 * Parse user with that phone, store the user locally with 1000 cash, subscribe the installation to
 * the user's "user_<id>" channel and open MainActivity, which a second launch then opens at once.
 * A missing field is expected to show a toast and create no user.
 */
package com.cytetia.pokertime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.cytetia.pokertime.activities.LoginActivity;
import com.cytetia.pokertime.activities.MainActivity;
import com.parse.ParseInstallation;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import objects.UserObject;

public class LoginActivityTest extends AppTestBase {

    @Test
    public void signsInStoresTheUserAndOpensTheLobby() throws Exception {
        String phone = uniquePhone();
        // signIn fills both fields, taps start and returns the activity start that the login made.
        Intent next = signIn("Ann Lee", phone);

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        ParseUser user = ParseUser.getCurrentUser();
        assertEquals(phone, user.getString("phoneNumber"));
        UserObject stored = dbLogic.getUserById(user.getObjectId());
        assertEquals("Ann Lee", stored.getName());
        assertEquals(1000, stored.getUserCash());
        // The per-user channel lets pushes address this user.
        assertTrue(ParseInstallation.getCurrentInstallation().getList("channels").contains("user_" + user.getObjectId()));

        // Signed in: the launcher goes straight to the lobby
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusesAnEmptyField() {
        LoginActivity launcher = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) launcher.findViewById(R.id.et_login_name)).setText("Ann");
        launcher.findViewById(R.id.b_login_start).performClick();

        // Only the name was filled, so the phone field is empty and the toast is shown.
        assertEquals("Please enter your name and phone number", ShadowToast.getTextOfLatestToast());
        assertNull(ParseUser.getCurrentUser());
    }
}
