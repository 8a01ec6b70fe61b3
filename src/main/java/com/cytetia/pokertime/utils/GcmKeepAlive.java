package com.cytetia.pokertime.utils;

import android.content.Context;
import android.content.Intent;

/**
 * Asks the push connection for a heartbeat, so that pushes keep arriving on networks that drop
 * idle connections.
 */
public class GcmKeepAlive {

    private static GcmKeepAlive instance;
    private final Context context;

    private GcmKeepAlive(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized GcmKeepAlive getInstance(Context context) {
        if (instance == null) {
            instance = new GcmKeepAlive(context);
        }
        return instance;
    }

    public void broadcastIntents() {
        context.sendBroadcast(new Intent("com.google.android.intent.action.GTALK_HEARTBEAT"));
        context.sendBroadcast(new Intent("com.google.android.intent.action.MCS_HEARTBEAT"));
    }
}
