/*
 * Base class for the Robolectric tests that run the real app against a local Parse backend. Before
 * each test it takes the running application and opens a PokerTimeDBLogic on it. After each test
 * it resets Parse and billing state, the push receiver's static listeners and several singletons,
 * so no test inherits another's state. The helpers drive the login screen, pump the main looper
 * until a condition holds, and call the backend over HTTP with the master key so a test can create
 * or read server objects directly.
 */
package com.cytetia.pokertime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.cytetia.pokertime.activities.LoginActivity;
import com.cytetia.pokertime.billing.BillingTestAccess;
import com.parse.ParseTestReset;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.concurrent.Callable;

import db.PokerTimeDBLogic;

/**
 * Runs the app under Robolectric against the backend from stubs/ (stubs/backend/run.sh start).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestPokerTimeApplication.class)
public abstract class AppTestBase {

    /**
     * Base URL of the local Parse server; backend() appends a REST path to it, and tests compare
     * stored file URLs against it.
     */
    protected static final String SERVER = "http://127.0.0.1:1337/parse";
    protected Application app;
    protected PokerTimeDBLogic dbLogic;

    @Before
    public void setUpApp() {
        app = RuntimeEnvironment.getApplication();
        // Built on the same application object, so it reads the local database that the app's own
        // code writes.
        dbLogic = new PokerTimeDBLogic(app);
    }

    @After
    public void tearDownApp() throws Exception {
        // Statics outlive a test, so a push listener or current table id left set here would catch
        // pushes sent by the next test.
        ParseTestReset.reset();
        BillingTestAccess.answerPaid(false);
        CustomBroadcastReciever.thePushListener = null;
        CustomBroadcastReciever.thePushListenerLobby = null;
        CustomBroadcastReciever.currentId = null;
        // Each named class keeps a static field called instance; nulling it by reflection means
        // the next lookup builds a new object for the next test's application. A missing class or
        // field throws and fails the teardown.
        for (String singleton : new String[]{"utils.AppConfig", "utils.SharedPrefsHelper", "utils.NumberFormater", "utils.GcmKeepAlive"}) {
            java.lang.reflect.Field instance = Class.forName("com.cytetia.pokertime." + singleton).getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /** Runs the main looper until the condition holds, for at most 20 seconds. */
    protected void idleUntil(Callable<Boolean> condition) throws Exception {
        // The deadline is fixed once. Every pass idles the looper first, so work that background
        // threads posted since the last pass runs before the condition is checked.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // Fails only after a pass in which the condition was false and the deadline had
            // passed, so a condition that never holds fails the test after about 20 seconds
            // instead of hanging.
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Starts the app's launcher, signs in with the fields filled, and returns the intent it starts. */
    protected Intent signIn(String name, String phone) throws Exception {
        // setup() runs the activity through create, start and resume, as a launch would.
        final ActivityController<LoginActivity> launcher = Robolectric.buildActivity(LoginActivity.class).setup();
        ((EditText) launcher.get().findViewById(R.id.et_login_name)).setText(name);
        ((EditText) launcher.get().findViewById(R.id.et_login_phone)).setText(phone);
        launcher.get().findViewById(R.id.b_login_start).performClick();
        // Peeking leaves the start queued, so the getNextStartedActivity call below can return it
        // and remove it.
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(launcher.get()).peekNextStartedActivity() != null;
            }
        });
        return shadowOf(launcher.get()).getNextStartedActivity();
    }

    protected String myId() {
        return ParseUser.getCurrentUser().getObjectId();
    }

    protected static String uniquePhone() {
        // The remainder has at most seven digits, so the suffix changes between calls, e.g. a
        // nanoTime ending in 81234567 gives "+15551234567". Leading zeros are dropped, so the
        // length can vary.
        return "+1555" + (System.nanoTime() % 10000000);
    }

    protected <T extends Activity> ActivityController<T> start(Class<T> activityClass, Intent intent) {
        return Robolectric.buildActivity(activityClass, intent).setup();
    }

    /** A backend call with the master key, as the game's server would make it. */
    protected static JSONObject backend(String method, String path, String body) throws Exception {
        // A GET passes a null body, so nothing is written and no output stream is opened.
        HttpURLConnection connection = (HttpURLConnection) new URL(SERVER + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("X-Parse-Application-Id", "YOUR_PARSE_APPLICATION_ID");
        connection.setRequestProperty("X-Parse-Master-Key", "pokertime-local-master-key");
        connection.setRequestProperty("Content-Type", "application/json");
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        // For 400 and above the body is only on the error stream.
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        // The \A delimiter makes the whole stream one token, so next() returns the full response
        // text.
        String text = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        // The response text is the failure message, so a rejected call shows the server's error.
        assertEquals(text, true, status < 400);
        return new JSONObject(text);
    }

    /**
     * Builds Parse's JSON pointer form. The ids are inserted without escaping, so they must not
     * contain quotes.
     */
    protected static String pointer(String className, String objectId) {
        return "{\"__type\":\"Pointer\",\"className\":\"" + className + "\",\"objectId\":\"" + objectId + "\"}";
    }
}
