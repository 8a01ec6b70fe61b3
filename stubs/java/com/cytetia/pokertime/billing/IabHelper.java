// Stand-in for Google Play in-app billing, which is not here. Setup succeeds; every purchase comes
// back unpaid (cancelled). Only a test, from code among the tests, can set answersPaid.
package com.cytetia.pokertime.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

/**
 * Posts every setup and purchase answer to the main looper's queue, so listeners run later on the
 * main thread; a purchase uses answersPaid as read when it is launched.
 */
public class IabHelper {

    static boolean answersPaid = false;

    private final Handler handler = new Handler(Looper.getMainLooper());

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public IabHelper(Context context) {
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(new IabResult(IabResult.RESPONSE_OK, "Setup successful"));
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, final String sku, int requestCode,
                                   final OnIabPurchaseFinishedListener listener) {
        final boolean paid = answersPaid;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (paid) {
                    listener.onIabPurchaseFinished(new IabResult(IabResult.RESPONSE_OK, "Paid"), new Purchase(sku));
                } else {
                    listener.onIabPurchaseFinished(new IabResult(IabResult.RESPONSE_USER_CANCELED, "Not paid"), null);
                }
            }
        });
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
    }
}
