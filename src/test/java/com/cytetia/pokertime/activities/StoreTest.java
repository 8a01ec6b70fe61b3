/*
 * Tests the in-app store window, which opens from the cash label in the lobby's action bar. The
 * setup waits until the two item buttons are built and then opens the store. A purchase closes the
 * store and sets the activity result, and the user's cash is checked on the backend through
 * backendCash().
 */
package com.cytetia.pokertime.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cytetia.pokertime.AppTestBase;
import com.cytetia.pokertime.R;
import com.cytetia.pokertime.billing.BillingTestAccess;

import org.junit.Before;
import org.junit.Test;

import java.time.Duration;
import java.util.concurrent.Callable;

public class StoreTest extends AppTestBase {

    private MainActivity main;
    private LinearLayout items;

    @Before
    public void openStore() throws Exception {
        main = start(MainActivity.class, signIn("Ann", uniquePhone())).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        items = (LinearLayout) main.findViewById(R.id.ll_itemsConteiner);
        // The item buttons are added after start, so the store is opened only once both exist.
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return items.getChildCount() == 2;
            }
        });
        main.findViewById(R.id.tv_main__actionbar_cash).performClick();
    }

    private int backendCash() throws Exception {
        return backend("GET", "/users/" + myId(), null).getInt("cash");
    }

    @Test
    public void showsTheItemsAndAnUnpaidPurchaseChangesNothing() throws Exception {
        View store = main.findViewById(R.id.rl_store_window_conteiner);
        assertEquals(View.VISIBLE, store.getVisibility());
        assertEquals("$5,000 for $0.99", ((Button) items.getChildAt(0)).getText().toString());
        assertEquals("PokerTime Store", ((TextView) main.findViewById(R.id.tv_store_main_title)).getText().toString());
        assertEquals("More cash, more tables", ((TextView) main.findViewById(R.id.tv_store_main_desc)).getText().toString());
        assertEquals("Balance: $1,000", ((TextView) main.findViewById(R.id.tv_store_main_title_balance)).getText().toString());

        // Without answerPaid(true) the purchase is not paid: the store closes, the result is
        // RESULT_CANCELED and the backend cash stays at 1000.
        items.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, store.getVisibility());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(main).getResultCode());
        assertEquals(1000, backendCash());

        // After reopening, a tap on the store's container outside any item closes it.
        main.findViewById(R.id.tv_main__actionbar_cash).performClick();
        store.performClick();
        assertEquals(View.GONE, store.getVisibility());
    }

    @Test
    public void aPaidPurchaseRewardsTheUserOnTheBackend() throws Exception {
        // Marks the next purchase as paid before the second item is tapped.
        BillingTestAccess.answerPaid(true);
        items.getChildAt(1).performClick();
        // The reward reaches the backend in the background; 31000 is the starting 1000 plus 30000
        // for the second item.
        idleUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return backendCash() == 31000;
            }
        });
        assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
        assertEquals(View.GONE, main.findViewById(R.id.rl_store_window_conteiner).getVisibility());
    }
}
