/*
 * Sets up app-wide services once when the process starts: crash reporting, the Parse backend with
 * a public-read default ACL, the local database helper and the shared config. It then registers
 * this device for push and, if a user session is cached, subscribes the device to that user's
 * channel and tags crash reports with the user's locally stored name. Finally it counts the cards
 * stored locally. If there are fewer than 52, it starts a background fetch of the "Cards" class
 * that pre-caches each image with Glide, writes the cards to SQL and sets the "cardsImages"
 * preference flag. That fetch is asynchronous, so onCreate returns before any cards are stored.
 */
package com.cytetia.pokertime;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.crittercism.app.Crittercism;
import com.cytetia.pokertime.utils.AppConfig;
import com.parse.FindCallback;
import com.parse.Parse;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import db.PokerTimeDBLogic;

import java.util.ArrayList;
import java.util.List;

import objects.CardObject;
import objects.UserObject;

public class PokerTimeApplication extends Application {

    private static final String TAG = "PokerTime";
    /**
     * Assigned in onCreate before GetAllCardsImages runs, because the query callback later writes
     * the fetched cards through it.
     */
    PokerTimeDBLogic dbLogic;

    @Override
    public void onCreate() {

        Crittercism.initialize(getApplicationContext(), "YOUR_CRITTERCISM_APP_ID");

        Parse.initialize(new Parse.Configuration.Builder(this).applicationId("YOUR_PARSE_APPLICATION_ID")
                .clientKey("YOUR_PARSE_CLIENT_KEY").server(getString(R.string.parse_server_url)).build());

        ParseACL defaultACL = new ParseACL();

        defaultACL.setPublicReadAccess(true);
        // Every object created after this gets public read access; the true flag also gives the
        // signed-in user read and write access to the objects they create.
        ParseACL.setDefaultACL(defaultACL, true);

        dbLogic = new PokerTimeDBLogic(getApplicationContext());

        // Called only to build the config singleton early; the returned instance is discarded
        // here.
        AppConfig.getInstance(getApplicationContext());

        ParseInstallation.getCurrentInstallation().saveInBackground();

        if (ParseUser.getCurrentUser() != null) {
            ParseUser.getCurrentUser().fetchIfNeededInBackground();

            // addUnique keeps repeated launches from adding duplicate entries; a user whose id is
            // "abc" is subscribed to channel "user_abc", so pushes can target one user.
            ParseInstallation.getCurrentInstallation().addUnique("channels", "user_" + ParseUser.getCurrentUser().getObjectId());
            ParseInstallation.getCurrentInstallation().saveInBackground();

            // The name comes from the local DB, not from Parse; if the user's row is not stored
            // yet, crash reports stay untagged for this session.
            UserObject curUser = dbLogic.getUserById(ParseUser.getCurrentUser().getObjectId());
            if (curUser != null) {

                Crittercism.setUsername(curUser.getName());
            }

        }

        int numOfCardsInDB = dbLogic.GetAllCards().size();
        Log.i(TAG,  numOfCardsInDB + " cards in DB");

        // Any count under 52 triggers a fetch of every card, so a partial store of, say, 30 cards
        // still requests all of them again.
        if (numOfCardsInDB < 52) {
            GetAllCardsImages();
        }


        super.onCreate();
    }

    /**
     * Queries every object in the Parse "Cards" class, maps each one to a CardObject and writes
     * the whole list to the local DB in one call.
     */
    private void GetAllCardsImages() {

        // Request all cards from parse server
        ParseQuery queryForCards = ParseQuery.getQuery("Cards");
        queryForCards.findInBackground(new FindCallback<ParseObject>() {

            @Override
            public void done(List<ParseObject> allCards, ParseException e) {

                // On a query error nothing is stored and the flag stays unset, so the count check
                // repeats on the next launch.
                if (e == null) {

                    if (e == null) {

                        ArrayList<CardObject> cardsList = new ArrayList<>();

                        for (int i = 0 ; i < allCards.size() ; i++) {

                            CardObject newCard = new CardObject();
                            ParseObject curCardObj = allCards.get(i);
                            // Each image URL is stored on the card and also handed to Glide right
                            // away, so the image is usually cached before a screen shows it.
                            newCard.setCardImageUrl(curCardObj.getParseFile("cardImage").getUrl());

                            Log.i(TAG, "Caching card " + i);
                            // Cache card image
                            CacheImage(newCard.getCardImageUrl());

                            newCard.setCardName(curCardObj.getString("cardName"));
                            // Parse dates are stored as epoch milliseconds.
                            newCard.setCreatedAt(curCardObj.getCreatedAt().getTime());
                            newCard.setUpdatedAt(curCardObj.getUpdatedAt().getTime());
                            newCard.setObjectId(curCardObj.getObjectId());

                            cardsList.add(newCard);

                        }

                        Log.i(TAG, "Adding Cards To SQL DB!");
                        // Cards are written only after the loop has mapped every result.
                        dbLogic.addCards(cardsList);
                        Log.i(TAG, "ADDED");
                        // The flag is written only after addCards returns, so it is true only once
                        // this fetch has stored its cards.
                        SaveBooleanToSharedPrefs("cardsImages", true);

                    }
                }

            }
        });
    }

    /**
     * Loads the URL into a SimpleTarget that does nothing with the bitmap; the only effect is
     * filling Glide's cache, and the callback only logs.
     */
    private void CacheImage(String cardImageUrl) {

        Glide.with(getApplicationContext())
                .load(cardImageUrl)
                .into(new SimpleTarget() {

                    @Override
                    public void onResourceReady(Object resource, GlideAnimation glideAnimation) {
                        Log.i(TAG, "Image Cached.");
                    }
                });

    }

    private void SaveBooleanToSharedPrefs(String name, Boolean value) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // apply() writes to disk asynchronously and does not report failure.
        settings.edit().putBoolean(name, value).apply();
    }

    private Boolean GetBooleanFromSharedPrefs(String name) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // A key that was never written reads as false.
        return settings.getBoolean(name, false);
    }
}
