/*
 * Feeds push messages to the app's messaging services as the system delivers them, then checks the
 * notification that results: its channel, its text, the sound played and the screen a tap opens.
 * service() finds the service class through the manifest by intent action and creates it. push()
 * wraps a data map in a RemoteMessage for the Firebase service, while the GCM test calls the older
 * listener directly with a Bundle. A MediaPlayer create listener, registered before each test,
 * collects every player, so sound() can tell which one was started. Tests that need the app open
 * log in through enterMap, and the map it builds is paused after each test.
 */
package com.lanravik.atlantisbike;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.gcm.GcmListenerService;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonElement;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends AppTest {
    /**
     * Resource URIs of two of the app's raw sounds, stored as a user's choice and expected back
     * from the player.
     */
    static final String SIREN = "android.resource://com.lanravik.atlantisbike/raw/sirena1";
    static final String MOTO2 = "android.resource://com.lanravik.atlantisbike/raw/motoalarm2";

    /** The service the manifest declares for the action, created as the system would. */
    @SuppressWarnings("unchecked")
    private static <T extends Service> T service(String action) throws Exception {
        // Asks the package manager for services that handle the action and takes the first match;
        // get(0) throws if the manifest declares none.
        String name = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentServices(new Intent(action), 0).get(0).serviceInfo.name;
        // create() runs onCreate, so the service is ready as a started one would be.
        return Robolectric.buildService((Class<T>) Class.forName(name)).create().get();
    }

    private static void push(String key, String text, String eventId) throws Exception {
        // Data payload with the text under the given key (message or body) and the eventId.
        Map<String, String> m = new HashMap<>();
        m.put(key, text);
        m.put("eventId", eventId);
        PushTest.<FirebaseMessagingService>service("com.google.firebase.MESSAGING_EVENT").onMessageReceived(new RemoteMessage(m));
    }

    private static Notification shown() {
        Application app = RuntimeEnvironment.getApplication();
        // Reads notification id 0, the id under which these tests expect the app to post.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
    }

    private static final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void listen() {
        // The list is static, so it is cleared before each test; the listener then adds the shadow
        // of every MediaPlayer the app creates.
        players.clear();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    /**
     * What the phone rings for it, once: its channel is silent (on Android O and later a channel
     * keeps its first sound) and the app plays the one sound started since the last call.
     */
    private static Uri sound(Notification n) {
        Application app = RuntimeEnvironment.getApplication();
        assertNull(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel(n.getChannelId()).getSound());
        List<Uri> started = new ArrayList<>();
        for (ShadowMediaPlayer p : players) {
            // Only players in the STARTED state count; each data source's URI string is read by
            // reflection from its dataSource field.
            if (p.getState() == ShadowMediaPlayer.State.STARTED) started.add(Uri.parse(ReflectionHelpers.<String>getField(p.getDataSource(), "dataSource")));
        }
        players.clear();
        // Exactly one started player is required; two sounds would also fail here.
        assertEquals(1, started.size());
        return started.get(0);
    }

    private static Intent tap(Notification n) {
        // The intent the notification's PendingIntent would fire, read through its shadow.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    /** Settles until done (replies may be slow on a loaded host). */
    private static void await(java.util.function.BooleanSupplier done) {
        // Runs at most 15 settle rounds and stops early once done holds; if it never holds, the
        // caller's own check fails.
        for (int i = 0; i < 15 && !done.getAsBoolean(); i++) settle();
    }

    private static void enterMap(String user, String password) {
        login(user, password);
        // The save-password dialog comes only after the login reply, so the test waits for any
        // dialog before clicking its positive button.
        await(() -> ShadowDialog.getLatestDialog() != null);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(-1).performClick();
        settle();
        next(LegalNoticeLoginActivity.class).findViewById(R.id.btnAcceptLegalNoticeLogin).performClick();
        // Builds the map from the intent the app started after the legal notice, as the system
        // would.
        map = Robolectric.buildActivity(RouteMapActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
    }

    private static ActivityController<RouteMapActivity> map;

    /** Leaves the map as the system would, or its refresh timer goes on into later tests. */
    @After
    public void leaveTheMap() {
        if (map != null) map.pause();
        map = null;
    }

    @Test
    public void eventWhileTheAppIsOpenRingsItsChosenSoundAndOpensTheEvents() throws Exception {
        enterMap("demo", "demo1234");
        RuntimeEnvironment.getApplication().getSharedPreferences("MyPreferencesBIKE", Context.MODE_PRIVATE)
                .edit().putString("aEv1", "Siren|" + SIREN).commit();  // as ManageSound keeps the choice
        push("message", "Alarm on My bike", "10001");
        Notification n = shown();
        // The channel id is checked here so the second event below can be seen to reuse it.
        assertEquals("com.lanravik.atlantisbike.atlantisbike", n.getChannelId());
        assertEquals("Alarm on My bike", n.extras.getCharSequence(NotificationCompat.EXTRA_TEXT).toString());
        assertEquals(Uri.parse(SIREN), sound(n));
        Intent open = tap(n);
        assertEquals(EventsTableActivity.class.getName(), open.getComponent().getClassName());
        // A tap opens the events table flagged as coming from a notification, carrying the
        // notification's text.
        assertTrue(open.getBooleanExtra("events", false));
        assertEquals("Alarm on My bike", open.getStringExtra("notification"));
        RuntimeEnvironment.getApplication().getSharedPreferences("MyPreferencesBIKE", Context.MODE_PRIVATE)
                .edit().putString("aEv5", "MotoAlarm2|" + MOTO2).commit();
        // A new choice is stored for another event before this second push.
        push("message", "Speed", "10026");  // another event, another sound, on the same channel
        assertEquals(Uri.parse(MOTO2), sound(shown()));
    }

    @Test
    public void unknownEventWhileTheAppIsClosedRingsTheDefaultAndOpensTheLogin() throws Exception {
        GlobalVars.setActivities(0);  // no screen of the app is started
        push("body", "Low battery", "99999");
        Notification n = shown();
        assertEquals("Low battery", n.extras.getCharSequence(NotificationCompat.EXTRA_TEXT).toString());
        // An eventId with no stored sound choice falls back to the system's default notification
        // sound.
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), sound(n));
        // With no screen of the app started, a tap opens MainActivity instead of the events table.
        assertEquals(MainActivity.class.getName(), tap(n).getComponent().getClassName());
    }

    @Test
    public void knownEventWithoutAChosenSoundRingsTheDefault() throws Exception {
        // No login and no stored choice for this event, so the default sound plays even for a
        // known event.
        push("message", "Speed", "10026");
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), sound(shown()));
    }

    @Test
    public void newTokenIsSentByTheNextLogin() throws Exception {
        enterMap("demo", "demo1234");
        // Firebase must be initialised before getInstance; issue makes the instance id report
        // token-2 as the current token.
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
        FirebaseInstanceId.getInstance().issue("token-2");  // the push service renews the token
        PushTest.<FirebaseMessagingService>service("com.google.firebase.MESSAGING_EVENT").onNewToken("token-2");
        assertEquals("token-2", GlobalVars.getdeviceToken());
        // Forgets the first login's dialogs before logging in again.
        ShadowDialog.reset();
        login("demo", "demo1234");
        // Waits until the second login starts a screen, by which time its requests have reached
        // the server.
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        boolean sent = false;
        for (JsonElement d : server.store().getAsJsonArray("users").get(0).getAsJsonObject().getAsJsonArray("appDevices")) {
            // Any of the user's app devices may hold the token; |= keeps a match once one is
            // found.
            sent |= d.getAsJsonObject().get("DeviceToken").getAsString().equals("token-2");
        }
        assertTrue(sent);
    }

    @Test
    public void legacyGcmMessageIsHandledTheSameWay() throws Exception {
        GlobalVars.setActivities(1);  // a screen of the app is open
        RuntimeEnvironment.getApplication().getSharedPreferences("MyPreferencesBIKE", Context.MODE_PRIVATE)
                .edit().putString("aEv1", "Siren|" + SIREN).commit();
        Bundle data = new Bundle();
        data.putString("message", "Alarm on My bike");
        data.putString("eventId", "10001");
        // The legacy GCM service is found through its C2DM action and is handed a sender and a
        // Bundle directly.
        PushTest.<GcmListenerService>service("com.google.android.c2dm.intent.RECEIVE").onMessageReceived("gcm", data);
        Notification n = shown();
        assertEquals("com.lanravik.atlantisbike.atlantisbike", n.getChannelId());
        assertEquals("Alarm on My bike", n.extras.getCharSequence(NotificationCompat.EXTRA_TEXT).toString());
        assertEquals(Uri.parse(SIREN), sound(n));
        assertEquals(EventsTableActivity.class.getName(), tap(n).getComponent().getClassName());
        // Only checks that the notification text reached the tapped intent; its exact value is not
        // asserted here.
        assertFalse(tap(n).getStringExtra("notification").isEmpty());
    }
}
