package com.cytetia.pokertime;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

/**
 * The app's own Application, with the install-time permissions Android grants before it starts.
 */
public class TestPokerTimeApplication extends PokerTimeApplication {

    @Override
    public void onCreate() {
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.READ_CONTACTS);
        super.onCreate();
    }
}
