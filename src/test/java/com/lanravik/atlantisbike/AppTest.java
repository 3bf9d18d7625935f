package com.lanravik.atlantisbike;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.TrackingServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests that run the app against the tracking-server stand-in: one server a sandbox,
 * its store loaded afresh from the data file before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String SAMPLE = "stubs/server/data/sample.json";
    static TrackingServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        if (server == null) {
            server = TrackingServer.start(SAMPLE, 0);
            System.setProperty("tracker.url", "http://127.0.0.1:" + server.getPort() + "/WSapp/");
        }
    }

    /** The data file each test starts from; a test class may name its own. */
    protected String dataFile() {
        return SAMPLE;
    }

    @Before
    public void loadStore() throws Exception {
        server.load(dataFile());
        start.Host.prepare();
    }

    private static final java.util.List<ActivityController<?>> opened = new java.util.ArrayList<>();

    static <T extends Activity> ActivityController<T> track(ActivityController<T> c) {
        opened.add(c);
        return c;
    }

    /** Screens left open stop, so that their timers do not poll into the next test. */
    @After
    public void closeScreens() {
        for (ActivityController<?> c : opened) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException alreadyGone) {
                // finished or destroyed by the app itself
            }
        }
        opened.clear();
    }

    /** Runs the main looper until network replies have come in and been handled. */
    protected static void settle() {
        long end = System.currentTimeMillis() + 1200;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end);
    }

    /** The next activity the app started, built as the system would, of the class expected. */
    protected static <T extends Activity> T next(Class<T> expected) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        T activity = track(Robolectric.buildActivity(expected, intent).setup()).get();
        settle();
        return activity;
    }

    protected static <T extends Activity> T open(Class<T> cls) {
        T activity = track(Robolectric.buildActivity(cls).setup()).get();
        settle();
        return activity;
    }

    /** Logs in from the login screen as a user would; returns the login screen. */
    protected static MainActivity login(String user, String password) {
        MainActivity main = open(MainActivity.class);
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        ((EditText) main.findViewById(R.id.edtUsername)).setText(user);
        ((EditText) main.findViewById(R.id.edtPassword)).setText(password);
        main.findViewById(R.id.btnLogin).performClick();
        settle();
        return main;
    }

    protected static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        settle();
    }

    /** Presses a button (-1 positive, -2 negative) of the dialog shown last. */
    protected static void press(int which) {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d instanceof android.app.AlertDialog) ((android.app.AlertDialog) d).getButton(which).performClick();
        else ((androidx.appcompat.app.AlertDialog) d).getButton(which).performClick();
        settle();
    }

    /** The message of the dialog shown last. */
    protected static String dialogMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", d);
        TextView message = d.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }
}
