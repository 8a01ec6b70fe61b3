/*
 * Shows the signed-in player's name, comma-formatted cash and picture. It reads the local user row
 * whose id matches the current Parse user, then loads the picture with Glide.
 */
package com.cytetia.pokertime.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cytetia.pokertime.R;
import com.cytetia.pokertime.utils.NumberFormater;
import com.parse.ParseUser;

import db.PokerTimeDBLogic;

import de.hdodenhof.circleimageview.CircleImageView;

import objects.UserObject;

/**
 * The signed-in player's picture, name and cash, from the local DB.
 */
public class ProfileActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        // Expects a signed-in Parse user and a local row for them, as written at sign-in.
        UserObject currentUser = new PokerTimeDBLogic(getApplicationContext()).getUserById(ParseUser.getCurrentUser().getObjectId());

        ((TextView) findViewById(R.id.tv_profile_name)).setText(currentUser.getName());
        ((TextView) findViewById(R.id.tv_profile_cash)).setText("$" + NumberFormater.getInstance(this).getNumberWithCommas(currentUser.getUserCash()));

        String profilePicUrl = currentUser.getProfilePicUrl();
        // With no URL, the layout's own image stays in place.
        if (profilePicUrl != null && !profilePicUrl.isEmpty()) {
            Glide.with(this).load(profilePicUrl).into((CircleImageView) findViewById(R.id.civ_profile_pic));
        }
    }
}
