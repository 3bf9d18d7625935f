/*
 * Turns each push message into a device notification whose sound depends on the event id in the
 * message data. onMessageReceived pulls the text and event id from the data map and passes them to
 * sendNotification. That method looks up a per-event sound preference, falls back to the system
 * default, and records the fallback in the def field. On Android O and later it creates a
 * high-importance channel, posts through getAtlantisChannelNotificatio and also plays the ringtone
 * directly; older versions build the notification inline. The tap target depends on the activity
 * counter in GlobalVars.
 */
package com.lanravik.atlantisbike;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.StringTokenizer;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private NotificationManager manager;
    private static final String CHANNEL_ID = "com.lanravik.atlantisbike.atlantisbike";
    private static final String CHANNEL_NAME = "AtlantisMOTO";
    /**
     * sendNotification sets this before any notification is built, and
     * getAtlantisChannelNotificatio reads it, so both must run on the same call path. True means
     * the default notification sound is used.
     */
    boolean def;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        remoteMessage.getNotification();
        String msg;
        // Keeps "0" only if the lookup throws. An absent key makes get return null, which the
        // switch also treats as "0".
        String eventID = "0";
            // Without a message key the text is taken from the body key.
            msg = remoteMessage.getData().get("message");
            if (msg == null) {
                msg = remoteMessage.getData().get("body");
            }
            try {
                 eventID = remoteMessage.getData().get("eventId");
            } catch (Exception e){}

        sendNotification(eventID,msg);
    }

    private void sendNotification(String eventId, String msg){
        Log.i("INFO", "Notif message: " + msg);


        // Per-event settings live under keys aEv0 to aEv12. Each is read below as a pipe-separated
        // pair whose second part is the sound.
        SharedPreferences sharedpreferences = getSharedPreferences("MyPreferencesBIKE",Context.MODE_PRIVATE);

        // Its string form is the fallback sound, and its Uri is reused wherever def is true.
        Uri SOUND_NEW = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        RingtoneManager.getRingtone(this, SOUND_NEW);
        // Reset on every call because def is an instance field that outlives one message.
        def = false;
        String sonido = SOUND_NEW.toString();
        // cada evento configurado guarda "nombre|sonido"; si falla se usa el sonido por defecto
        switch (eventId == null ? "0" : eventId) {
            case "0":
                try {
                    def = true;
                    sonido = SOUND_NEW.toString();
                } catch (Exception ex) {
                    def = true;
                    ex.printStackTrace();
                }
                break;
            case "31600":
                try {
                    // Worked example: with the key unset, getString returns "def", which gives one
                    // token. The second nextToken then throws NoSuchElementException, and the
                    // catch switches to the default. "name|" fails the same way because
                    // StringTokenizer skips empty parts. Any tokens after the second are ignored.
                    String string = sharedpreferences.getString("aEv0", "def");
                    StringTokenizer st = new StringTokenizer(string, "|");
                    st.nextToken();
                    sonido = st.nextToken();
                } catch (Exception ex) {
                    def = true;
                    sonido = SOUND_NEW.toString();
                }
                break;
            case "10001":
                try {
                    String string = sharedpreferences.getString("aEv1", "def");
                    StringTokenizer st = new StringTokenizer(string, "|");
                    st.nextToken();
                    sonido = st.nextToken();
                } catch (Exception ex) {
                    def = true;
                    sonido = SOUND_NEW.toString();
                }
                break;
            case "10007":
                try {
                    String string = sharedpreferences.getString("aEv2", "def");
                    StringTokenizer st = new StringTokenizer(string, "|");
                    st.nextToken();
                    sonido = st.nextToken();
                } catch (Exception ex) {
                    def = true;
                    sonido = SOUND_NEW.toString();
                }
                break;
            case "30076":
                try {
                    String string = sharedpreferences.getString("aEv3", "def");
                    StringTokenizer st = new StringTokenizer(string, "|");
                    st.nextToken();
                    sonido = st.nextToken();
                } catch (Exception ex) {
                    def = true;
                    sonido = SOUND_NEW.toString();
                }
                break;
            case "10009":
                try {
                    String string = sharedpreferences.getString("aEv4", "def");
                    StringTokenizer st = new StringTokenizer(string, "|");
                    st.nextToken();
                    sonido = st.nextToken();
                } catch (Exception ex) {
                    def = true;
                    sonido = SOUND_NEW.toString();
                }
                break;
            case "10026":
                try {
                    String string = sharedpreferences.getString("aEv5", "def");
                    StringTokenizer st = new StringTokenizer(string, "|");
                    st.nextToken();
                    sonido = st.nextToken();
                } catch (Exception ex) {
                    def = true;
                    sonido = SOUND_NEW.toString();
                }
                break;
            case "10095":
                try {
                    String string = sharedpreferences.getString("aEv6", "def");
                    StringTokenizer st = new StringTokenizer(string, "|");
                    st.nextToken();
                    sonido = st.nextToken();
                } catch (Exception ex) {
                    def = true;
                    sonido = SOUND_NEW.toString();
                }
                break;
            case "10148":
                try {
                    String string = sharedpreferences.getString("aEv7", "def");
                    StringTokenizer st = new StringTokenizer(string, "|");
                    st.nextToken();
                    sonido = st.nextToken();
                } catch (Exception ex) {
                    def = true;
                    sonido = SOUND_NEW.toString();
                }
                break;
            case "50001":
                try {
                    String string = sharedpreferences.getString("aEv8", "def");
                    StringTokenizer st = new StringTokenizer(string, "|");
                    st.nextToken();
                    sonido = st.nextToken();
                } catch (Exception ex) {
                    def = true;
                    sonido = SOUND_NEW.toString();
                }
                break;
            case "51001":
                try {
                    String string = sharedpreferences.getString("aEv9", "def");
                    StringTokenizer st = new StringTokenizer(string, "|");
                    st.nextToken();
                    sonido = st.nextToken();
                } catch (Exception ex) {
                    def = true;
                    sonido = SOUND_NEW.toString();
                }
                break;
            case "30026":
                try {
                    String string = sharedpreferences.getString("aEv10", "def");
                    StringTokenizer st = new StringTokenizer(string, "|");
                    st.nextToken();
                    sonido = st.nextToken();
                } catch (Exception ex) {
                    def = true;
                    sonido = SOUND_NEW.toString();
                }
                break;
            case "30088":
                try {
                    String string = sharedpreferences.getString("aEv11", "def");
                    StringTokenizer st = new StringTokenizer(string, "|");
                    st.nextToken();
                    sonido = st.nextToken();
                } catch (Exception ex) {
                    def = true;
                    sonido = SOUND_NEW.toString();
                }
                break;
            case "30061":
                try {
                    String string = sharedpreferences.getString("aEv12", "def");
                    StringTokenizer st = new StringTokenizer(string, "|");
                    st.nextToken();
                    sonido = st.nextToken();
                } catch (Exception ex) {
                    def = true;
                    sonido = SOUND_NEW.toString();
                }
                break;
            default:
                try {
                    def = true;
                    sonido = SOUND_NEW.toString();
                } catch (Exception ex) {
                def = true;
                    ex.printStackTrace();
                }
                break;
        }
        // The switch always assigns sonido, so this sees either the default ringtone string or a
        // stored second token. notificationUri is used only in the pre-O branch.
        Uri notificationUri = Uri.parse(sonido);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                Intent intent = new Intent();
                String packageName = getPackageName();
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                // If the app is not exempt from battery optimisation, the system exemption request
                // screen is opened for this package. This repeats on every message until the
                // exemption is granted.
                if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                    intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + packageName));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
            Intent intent2;
            // Count 0 opens MainActivity. Otherwise the events table opens in events mode with the
            // message text as the notification extra.
            if (GlobalVars.getActivities()==0) {
                intent2 = new Intent(getApplicationContext(), MainActivity.class);
            }else{
                intent2 = new Intent(getApplicationContext(), EventsTableActivity.class);
                intent2.putExtra("events", true);
                intent2.putExtra("notification",msg);
            }


            // High importance lets the notification appear as a heads-up. A channel's sound is
            // fixed once the channel exists, so the channel has none and each message's sound is
            // played by hand below.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME,NotificationManager.IMPORTANCE_HIGH);
            Uri ring = Uri.parse(sonido);
            channel.enableLights(true);
            channel.enableVibration(true);
            AudioAttributes attributes = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
            channel.setSound(null, attributes);
            getManager().createNotificationChannel(channel);

            NotificationManager nmanger = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // FLAG_ONE_SHOT lets the tap intent be sent only once; Android 12 and later need FLAG_IMMUTABLE.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                    intent2, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            try {
                Uri ring2;
                // Besides posting, the chosen sound is played directly through a Ringtone, once.
                // Every message uses notification id 0, so each new one replaces the previous.
                if (def) {
                    ring2 = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    NotificationCompat.Builder nBuilder = getAtlantisChannelNotificatio("not", msg, pendingIntent, ring2);
                    nmanger.notify(0, nBuilder.build());
                    Ringtone rt = RingtoneManager.getRingtone(this, ring2);
                    if (rt != null) rt.play();
                }else {
                    NotificationCompat.Builder nBuilder = getAtlantisChannelNotificatio("not", msg, pendingIntent, ring);
                    nmanger.notify(0, nBuilder.build());
                    Ringtone rt = RingtoneManager.getRingtone(this, ring);
                    if (rt != null) rt.play();
                }
            } catch (Exception e) {
                // On any failure above, the notification is posted and the sound played again with
                // the same choice of Uri. An exception here is not caught and leaves the method.
                Uri ring2;
                if (def) {
                    ring2 = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    NotificationCompat.Builder nBuilder = getAtlantisChannelNotificatio("not", msg, pendingIntent, ring2);
                    nmanger.notify(0, nBuilder.build());
                    Ringtone rt = RingtoneManager.getRingtone(this, ring2);
                    if (rt != null) rt.play();
                }else {
                    NotificationCompat.Builder nBuilder = getAtlantisChannelNotificatio("not", msg, pendingIntent, ring);
                    nmanger.notify(0, nBuilder.build());
                    Ringtone rt = RingtoneManager.getRingtone(this, ring);
                    if (rt != null) rt.play();
                }
            }
        }else{
            Intent intent2;
            if (GlobalVars.getActivities()==0) {
                intent2 = new Intent(getApplicationContext(), MainActivity.class);
            }else{
                intent2 = new Intent(getApplicationContext(), EventsTableActivity.class);
                intent2.putExtra("events", true);
                intent2.putExtra("notification",msg);
            }
            // CLEAR_TOP brings an existing instance of the target activity to the top and finishes
            // any activities above it.
            intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /*request code*/, intent2, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
            Uri ring;
            if (def)
                ring = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            else
                ring = notificationUri;
            // Before O there are no channels, so the sound goes on the notification itself and
            // NotificationCompat ignores the channel id.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_notif_atlantis)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(msg)
                    .setAutoCancel(true)
                    .setSound(ring)
                    .setContentIntent(pendingIntent)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(msg));
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Same fixed id 0 as the O branch, so a newer message replaces the one shown.
            notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
        }

    }


    /**
     * Looks up the NotificationManager on first use and caches it in the field for later calls.
     */
    public NotificationManager getManager(){
        if (manager==null){
            manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return manager;
    }

    /**
     * Builds an auto-cancelling, expandable notification on CHANNEL_ID with the app name as title.
     * When def is true the default ringtone is used whatever soundUri is passed, so def must
     * already be set.
     */
    public NotificationCompat.Builder getAtlantisChannelNotificatio(String title, String body, PendingIntent pendingIntent, Uri soundUri){
        Uri ring=null;
        if (def)
            ring=RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        else
            ring=soundUri;
        return new NotificationCompat.Builder(getApplicationContext(),CHANNEL_ID)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body)).setSmallIcon(R.drawable.ic_notif_atlantis)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(body).setContentIntent(pendingIntent).setAutoCancel(true).setSound(ring);
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.e("NEW_TOKEN","token refreshed");
        // Kept where the login reads the device token, so the next LoginAppV3 sends it.
        GlobalVars.setdeviceToken(token);
        UsersSQLiteHelper usdbh = new UsersSQLiteHelper(this, "DBUsers", null, 1);
        usdbh.UpdateDeviceTokenDetail(usdbh.getWritableDatabase(), token);

    }

}
