/*
 * Checks what the app does on start without any sign-in. It is expected to load all 52 cards into
 * the local database with image URLs under the backend's files path, set the "cardsImages"
 * preference, and save the current installation so the backend can return it by its id.
 */
package com.cytetia.pokertime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.parse.ParseInstallation;

import org.junit.Test;

import java.util.concurrent.Callable;

public class PokerTimeApplicationTest extends AppTestBase {

    @Test
    public void startFetchesTheWholeDeckIntoTheLocalDb() throws Exception {
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // The wait ends only once the full 52-card deck is stored.
                return dbLogic.GetAllCards().size() == 52;
            }
        });
        assertTrue(dbLogic.GetCardUrlByName("Ah").startsWith(SERVER + "/files/"));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("cardsImages", false));
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ParseInstallation.getCurrentInstallation().getObjectId() != null;
            }
        });
        String installationId = ParseInstallation.getCurrentInstallation().getObjectId();
        // Reads the installation back with the master key, which shows it was saved on the server
        // and not only given an id on the device.
        assertEquals(installationId, backend("GET", "/installations/" + installationId, null).getString("objectId"));
    }
}
