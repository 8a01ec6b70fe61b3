// Stand-in for the Crittercism crash-reporting service, which no registry here serves: it keeps
// the app's calls working and reports nothing anywhere.
package com.crittercism.app;

import android.content.Context;
import android.util.Log;

public class Crittercism {

    private static final String TAG = "Crittercism";

    public static void initialize(Context context, String appId) {
        Log.i(TAG, "crash reporting stand-in started for " + appId);
    }

    public static void setUsername(String username) {
        Log.i(TAG, "user: " + username);
    }
}
