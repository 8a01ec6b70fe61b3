/*
 * Tests the screen for creating a table after a sign-in, with the contacts provider set up before
 * the screen starts. pick() taps add, answers the picker with a contact URI from
 * ContactsTestProvider and removes the picker from the recorded starts. The tests check the player
 * rows, the limits on contacts, the create dialog, the backend invitations, and an alert when
 * there are no players.
 */
package com.cytetia.pokertime.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cytetia.pokertime.AppTestBase;
import com.cytetia.pokertime.R;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.util.concurrent.Callable;

public class CreateNewTableTest extends AppTestBase {

    private CreateNewTable screen;

    @Before
    public void openScreen() throws Exception {
        // Registered before the screen starts so its contact queries reach this provider.
        Robolectric.setupContentProvider(ContactsTestProvider.class, "com.android.contacts");
        signIn("Ann", uniquePhone());
        screen = start(CreateNewTable.class, new Intent()).get();
    }

    private void pick(Uri contact) {
        screen.findViewById(R.id.b_addContact).performClick();
        // The picker is recorded as a start for a result. It is consumed here and also dropped
        // from the plain queue below, so a later getNextStartedActivity returns the table screen
        // and not the picker.
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        // Delivers the picked contact as if the user had chosen it in the picker.
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(contact));
    }

    private LinearLayout rows() {
        return (LinearLayout) screen.findViewById(R.id.ll_createnewtable_root);
    }

    /**
     * Only whether expectAlert is empty matters. With no argument it waits for the screen to start
     * an activity; otherwise it waits for an AlertDialog that is not a ProgressDialog.
     * ProgressDialog extends AlertDialog, so the loading dialog would otherwise end the wait too
     * early.
     */
    private void createAndWait(final String... expectAlert) throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(R.id.cb_createtable_dlg_sms)).setChecked(true);
        dialog.findViewById(R.id.b_createtable_dlg_confirm).performClick();
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return expectAlert.length == 0 ? shadowOf(screen).peekNextStartedActivity() != null
                        : ShadowAlertDialog.getLatestAlertDialog() instanceof AlertDialog
                        && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
            }
        });
    }

    @Test
    public void createsATableWithThePickedFriends() throws Exception {
        // Keeps the last six digits of nanoTime so these phone numbers differ from those of
        // earlier runs on the same backend.
        long n = System.nanoTime() % 1000000;
        pick(ContactsTestProvider.add("1", "Bob", "+1666" + n));
        pick(ContactsTestProvider.add("2", "Cy", "+1777" + n));
        assertEquals("Number Of Players: 2", ((TextView) screen.findViewById(R.id.tv_create_table__status)).getText().toString());
        // Rows appear in pick order, so Cy, picked second, is child 1.
        assertEquals("Cy", ((TextView) rows().getChildAt(1).findViewById(R.id.createTable_player_row_name)).getText().toString());
        ((EditText) screen.findViewById(R.id.et_create_table_name)).setText("Friday Game");

        screen.findViewById(R.id.b_createNewTableAction).performClick();
        createAndWait();

        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(TableActivity.class.getName(), opened.getComponent().getClassName());
        String tableId = opened.getStringExtra("objectId");
        assertEquals("Friday Game", dbLogic.getTableById(tableId).getTableName());
        // Asks the backend for this table's invitations, URL-encoding the pointer filter and
        // ordering by createdAt so Bob's invitation comes first.
        String where = URLEncoder.encode("{\"theTable\":" + pointer("Table", tableId) + "}", "UTF-8");
        JSONArray invitations = backend("GET", "/classes/TableInvitation?order=createdAt&where=" + where, null).getJSONArray("results");
        assertEquals(2, invitations.length());
        assertEquals("+1666" + n, invitations.getJSONObject(0).getString("playerPhoneNumber"));
        assertEquals("+1777" + n, invitations.getJSONObject(1).getString("playerPhoneNumber"));
    }

    @Test
    public void refusesRepeatedNumberlessAndOverMaximumContacts() {
        pick(ContactsTestProvider.add("1", "Bob", "+16660000001"));
        // The same contact id and number twice gives the duplicate toast, and no second row is
        // added.
        pick(ContactsTestProvider.add("1", "Bob", "+16660000001"));
        assertEquals("This contact is already added", ShadowToast.getTextOfLatestToast());

        pick(ContactsTestProvider.add("2", "No Phone", null));
        assertEquals("Contact not valid", ShadowToast.getTextOfLatestToast());

        // Ids 3 to 10 get numbers +16660000013 to +16660000020. With Bob that makes nine valid
        // picks; eight rows remain and the maximum toast is shown, so the ninth is refused.
        for (int i = 3; i <= 10; i++) {
            pick(ContactsTestProvider.add(String.valueOf(i), "P" + i, "+166600000" + (10 + i)));
        }
        assertEquals(8, rows().getChildCount());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("8 Is the maximum amount of players per table"));

        // Always tapping the first row's edit-phone button removes a row each time until the list
        // is empty, after which both create buttons are expected to be hidden.
        while (rows().getChildCount() > 0) {
            rows().getChildAt(0).findViewById(R.id.ib_createTable_editPhone).performClick();
        }
        assertEquals("Number Of Players: 0", ((TextView) screen.findViewById(R.id.tv_create_table__status)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.b_createNewTableAction).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.b_createNewTableActionBar).getVisibility());

        // The edit-name button makes the name field focusable and then hides itself.
        screen.findViewById(R.id.ib_createTable_editTableName).performClick();
        assertTrue(screen.findViewById(R.id.et_create_table_name).isFocusable());
        assertEquals(View.GONE, screen.findViewById(R.id.ib_createTable_editTableName).getVisibility());
    }

    @Test
    public void aBackendErrorShowsAnAlert() throws Exception {
        // The create menu item is used with no players picked, which leads to the alert.
        shadowOf(screen).clickMenuItem(R.id.action_create);
        createAndWait("alert");

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Invite at least one player", shadowOf(alert).getMessage().toString());
        // The alert is the only result; no table screen is started.
        assertEquals(null, shadowOf(screen).getNextStartedActivity());
    }
}
