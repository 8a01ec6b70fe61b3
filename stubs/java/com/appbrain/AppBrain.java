// Stand-in for the AppBrain ad service, which no registry here serves: it keeps the app's calls
// working, shows no ads and sends nothing anywhere.
package com.appbrain;

import android.content.Context;
import android.util.Log;

public class AppBrain {

    private static final AdvertiserService advertiserService = new AdvertiserService();

    public static void init(Context context) {
        Log.i("AppBrain", "ad service stand-in started");
    }

    public static AdvertiserService getAdvertiserService() {
        return advertiserService;
    }
}
