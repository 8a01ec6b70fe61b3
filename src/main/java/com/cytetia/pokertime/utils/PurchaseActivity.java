/*
 * An abstract base activity for buying store items. onCreate creates an IabHelper and starts setup
 * with this activity as the listener, and the result goes to the two abstract hooks that
 * subclasses implement. purchaseItem launches the purchase flow and sends the outcome to the
 * overridable success or failure hook. onActivityResult lets the helper consume the purchase
 * result first. onDestroy disposes the helper.
 */
package com.cytetia.pokertime.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.cytetia.pokertime.billing.IabHelper;
import com.cytetia.pokertime.billing.IabResult;
import com.cytetia.pokertime.billing.Purchase;

/**
 * An activity that sets in-app billing up when it is created and buys store items. Outcomes come
 * back through the dealWith* hooks.
 */
public abstract class PurchaseActivity extends Activity implements IabHelper.OnIabSetupFinishedListener {

    private static final String TAG = "pokerTime";
    /**
     * The request code the purchase flow is launched with; handleActivityResult is given it back
     * in onActivityResult.
     */
    private static final int PURCHASE_REQUEST = 10001;
    private IabHelper billingHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        billingHelper = new IabHelper(this);
        billingHelper.startSetup(this);
    }

    @Override
    public void onIabSetupFinished(IabResult result) {
        if (result.isSuccess()) {
            dealWithIabSetupSuccess();
        } else {
            dealWithIabSetupFailure();
        }
    }

    protected abstract void dealWithIabSetupSuccess();

    protected abstract void dealWithIabSetupFailure();

    protected void purchaseItem(String sku) {
        billingHelper.launchPurchaseFlow(this, sku, PURCHASE_REQUEST, new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase info) {
                if (result.isFailure()) {
                    dealWithPurchaseFailed(result);
                } else {
                    dealWithPurchaseSuccess(result, info);
                }
            }
        });
    }

    /**
     * The default only logs the SKU; subclasses override it to act on the purchase.
     */
    protected void dealWithPurchaseSuccess(IabResult result, Purchase info) {
        Log.i(TAG, "Purchased " + info.getSku());
    }

    protected void dealWithPurchaseFailed(IabResult result) {
        Log.w(TAG, "Purchase failed: " + result.getMessage());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When the helper reports that it handled the result, the superclass is skipped.
        if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        billingHelper.dispose();
    }
}
