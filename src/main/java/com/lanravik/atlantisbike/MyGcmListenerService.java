/*
 * Receives push messages through GcmListenerService and posts each one as a notification whose
 * sound depends on the message's event id. onMessageReceived reads the "message" and "eventId"
 * extras and maps the id to one of thirteen preferences in "MyPreferencesBIKE". It parses that
 * preference into a sound name and a sound URI, both kept in fields. sendNotification then reads
 * the uri field: on Android 8 and later it posts through a silent high-importance channel and
 * plays the ringtone itself, and on older versions it attaches the sound to the notification.
 * Every message reuses notification id 0, so a new message replaces the one on screen.
 */
package com.lanravik.atlantisbike;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.gcm.GcmListenerService;

import java.util.StringTokenizer;

    public class MyGcmListenerService extends GcmListenerService {
        private NotificationManager mNotificationManager;
        private static final String CHANNEL_ID = "com.lanravik.atlantisbike" +
                ".atlantisbike";
        private static final String CHANNEL_NAME = "AtlantisMOTO";

        private String userPrf;
        private String passwordPrf;

        private static final String TAG = "MyGcmListenerService";
        /**
         * Filled on first use by getManager and reused after that.
         */
        private NotificationManager manager;
        private NotificationCompat.Builder mBuilder;
        Device dev;
        /**
         * Sound URI for the message being handled; it starts as the default notification sound.
         * sendNotification and getAtlantisChannelNotificatio both read it, so onMessageReceived
         * must set it before either of them runs.
         */
        private String uri;
        /**
         * Sound name taken from the first part of the chosen preference.
         */
        String sname;
        private SharedPreferences sharedpreferences;

        @Override
        public void onMessageReceived(String from, Bundle data) {
            // Either extra may be absent. A null message is still posted, and a null eventId is
            // handled by the catch below.
            String message = data.getString("message");
            Log.d("INFO", "From: " + from);
            Log.d("INFO", "Message: " + message);
            String eventid = "";


            sharedpreferences = getSharedPreferences("MyPreferencesBIKE", Context
                    .MODE_PRIVATE);

            eventid = data.getString("eventId");

            UsersSQLiteHelper usdbh =
                    new UsersSQLiteHelper(this, "DBUsers", null, 1);

            final SQLiteDatabase db = usdbh.getWritableDatabase();
            usdbh.close();

            // The system default notification sound, used whenever no per-event sound can be
            // parsed.
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(this, defaultSoundUri);
            uri = defaultSoundUri.toString();

            try {
                int c;
                // Switching on a null eventId throws NullPointerException, which the catch below
                // turns into the default sound. Known id strings map to indexes 0 to 12, and any
                // other id maps to -1.
                switch (eventid) {
                    case "10001":
                        c = 0;
                        break;
                    case "10007":
                        c = 1;
                        break;
                    case "30076":
                        c = 2;
                        break;
                    case "10009":
                        c = 3;
                        break;
                    case "10026":
                        c = 4;
                        break;
                    case "10095":
                        c = 5;
                        break;
                    case "10148":
                        c = 6;
                        break;
                    case "50001":
                        c = 7;
                        break;
                    case "51001":
                        c = 8;
                        break;
                    case "30026":
                        c = 9;
                        break;
                    case "30088":
                        c = 10;
                        break;
                    case "30061":
                        c = 11;
                        break;
                    case "31600":
                        c = 12;
                        break;
                    default:
                        c = -1;
                }

                // Each stored preference holds "soundName|soundUri" for its event type
                switch (c) {
                    case 0:
                        String noEvent = sharedpreferences.getString("aEv1", "def");
                        StringTokenizer tN = new StringTokenizer(noEvent, "|");
                        sname = tN.nextToken();
                        uri = tN.nextToken();
                        break;
                    case 1:
                        String login = sharedpreferences.getString("aEv2", "def");
                        StringTokenizer tL = new StringTokenizer(login, "|");
                        sname = tL.nextToken();
                        uri = tL.nextToken();
                        break;
                    case 2:
                        String feature = sharedpreferences.getString("aEv3", "def");
                        StringTokenizer tF = new StringTokenizer(feature, "|");
                        sname = tF.nextToken();
                        uri = tF.nextToken();
                        break;
                    case 3:
                        String device_state = sharedpreferences.getString("aEv4", "def");
                        StringTokenizer tDS = new StringTokenizer(device_state, "|");
                        sname = tDS.nextToken();
                        uri = tDS.nextToken();
                        break;
                    case 4:
                        String geotag = sharedpreferences.getString("aEv5", "def");
                        StringTokenizer tG = new StringTokenizer(geotag, "|");
                        sname = tG.nextToken();
                        uri = tG.nextToken();
                        break;
                    case 5:
                        String otro = sharedpreferences.getString("aEv6", "def");
                        StringTokenizer tO = new StringTokenizer(otro, "|");
                        sname = tO.nextToken();
                        uri = tO.nextToken();
                        break;
                    case 6:
                        String mover = sharedpreferences.getString("aEv7", "def");
                        StringTokenizer tM = new StringTokenizer(mover, "|");
                        sname = tM.nextToken();
                        uri = tM.nextToken();
                        break;
                    case 7:
                        String globil = sharedpreferences.getString("aEv8", "def");
                        StringTokenizer tU = new StringTokenizer(globil, "|");
                        sname = tU.nextToken();
                        uri = tU.nextToken();
                        break;
                    case 8:
                        String globic = sharedpreferences.getString("aEv9", "def");
                        StringTokenizer tC = new StringTokenizer(globic, "|");
                        sname = tC.nextToken();
                        uri = tC.nextToken();
                        break;
                    case 9:
                        String clavesTH = sharedpreferences.getString("aEv10", "def");
                        StringTokenizer tTh = new StringTokenizer(clavesTH, "|");
                        sname = tTh.nextToken();
                        uri = tTh.nextToken();
                        break;
                    case 10:
                        String intTemp = sharedpreferences.getString("aEv11", "def");
                        StringTokenizer tTemp = new StringTokenizer(intTemp, "|");
                        sname = tTemp.nextToken();
                        uri = tTemp.nextToken();
                        break;
                    case 11:
                        String gettingon = sharedpreferences.getString("aEv12", "def");
                        StringTokenizer tGOn = new StringTokenizer(gettingon, "|");
                        sname = tGOn.nextToken();
                        uri = tGOn.nextToken();
                        break;
                    case 12:
                        String noEvents = sharedpreferences.getString("aEv0", "def");
                        StringTokenizer tNE = new StringTokenizer(noEvents, "|");
                        sname = tNE.nextToken();
                        uri = tNE.nextToken();
                        break;
                    default:
                        // Event ids with no mapping keep the system default notification sound.
                        uri = defaultSoundUri.toString();
                }
            } catch (Exception e) {
                uri = defaultSoundUri.toString();
            }
            // Failures while notifying are logged and not rethrown, so a bad sound URI or
            // notification error never propagates out of the listener.
            try{
                sendNotification(message);
            }catch (Exception e){
                Log.e(TAG, "Notification could not be posted", e);
            }
        }
        /**
         * Posts the message as notification id 0 with the sound held in uri. Both branches choose
         * the tap target the same way. The Android 8+ branch registers the channel on every call,
         * and re-creating an existing channel does not change its sound, which stays off.
         */
        private void sendNotification(String message) {
            Log.i("INFO", "Notif message: " + message);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                PendingIntent contentIntent ;

                Intent intent_ = new Intent();
                String packageName = getPackageName();
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                // On Android 8 and later, each message that arrives while the app is not exempt
                // from battery optimizations opens the system screen that asks the user to exempt
                // it. FLAG_ACTIVITY_NEW_TASK is needed because a service has no task of its own to
                // start an activity in.
                if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                    intent_.setAction(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    intent_.setData(Uri.parse("package:" + packageName));
                    intent_.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent_);
                }

                Intent on;
                // When GlobalVars.getActivities() returns 0, a tap opens MainActivity. Any other
                // value opens EventsTableActivity with the "events" flag and the message text as
                // extras.
                if(GlobalVars.getActivities() == 0) {
                    on = new Intent(getApplicationContext(), MainActivity.class);
                }
                else {
                    on = new Intent(getApplicationContext(), EventsTableActivity.class);
                    on.putExtra("events", true);
                    on.putExtra("notification", message);

                }

                NotificationChannel c;
                // A channel's sound is fixed once the channel exists, so the channel has none and
                // each event's chosen sound is played by hand below.
                c = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
                Uri sonido = Uri.parse(uri);
                c.enableLights(true);
                c.enableVibration(true);
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build();
                c.setSound(null, audioAttributes);

                getManager().createNotificationChannel(c);
                NotificationManager notificationManager = (NotificationManager)
                        getSystemService(Context.NOTIFICATION_SERVICE);
                // With request code 0 and FLAG_UPDATE_CURRENT, each message overwrites the extras
                // of the pending intent left by the previous one. FLAG_ONE_SHOT lets the intent
                // fire only once, and newer Android targets require an explicit mutability flag.
                contentIntent = PendingIntent.getActivity(this,
                        0, on,PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                try {
                    // Notification id 0 is shared by every message, so each post replaces the
                    // notification already shown.
                    notificationManager.notify(0, getAtlantisChannelNotificatio("not", message,
                            contentIntent).build());
                    Ringtone r = RingtoneManager.getRingtone(this, sonido);
                    // The event's sound, played by hand as the channel is silent.
                    r.play();
                } catch (Exception e) {
                    // On failure the notify is retried once; an exception here reaches the
                    // caller's catch.
                    notificationManager.notify(0, getAtlantisChannelNotificatio("not", message,
                            contentIntent).build());
                    Ringtone r = RingtoneManager.getRingtone(this, sonido);
                    r.play();
                }
            } else {
                // Before Android 8 there are no channels, so the sound goes on the notification
                // itself through setSound and no separate ringtone is played.
                PendingIntent contentIntent = null;

                Intent on;
                if(GlobalVars.getActivities()  == 0) {
                    on = new Intent(getApplicationContext(), MainActivity.class);
                }
                else {
                    on = new Intent(getApplicationContext(), EventsTableActivity.class);
                    on.putExtra("events", true);
                    on.putExtra("notification", message);
                }

                // Only this branch adds FLAG_ACTIVITY_CLEAR_TOP: if the target activity is already
                // in the task, the activities above it are closed.
                on.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                contentIntent = PendingIntent.getActivity(this, 0, on,
                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

                Uri sonido = Uri.parse(uri);
                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(this)
                                .setSmallIcon(R.drawable.ic_notif_atlantis)
                                .setContentTitle(getString(R.string.app_name))
                                .setContentText(message)
                                .setAutoCancel(true)
                                .setSound(sonido)
                                .setContentIntent(contentIntent)
                                .setStyle(new NotificationCompat.BigTextStyle().bigText(message));
                NotificationManager notificationManager = (NotificationManager)
                        getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(0, mBuilder.build());
            }
        }

        /**
         * Fetches the NotificationManager lazily and keeps it in manager so later calls reuse it.
         */
        public NotificationManager getManager() {
            if (manager == null) {
                manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE
                );
            }
            return manager;
        }

        /**
         * Builds a notification on CHANNEL_ID with the app name as its title and body as its text.
         * The sound comes from the uri field, not from a parameter. On Android 8 and later the
         * channel's silent setting decides, so setSound on the builder has no audible effect
         * there, which is why sendNotification plays the ringtone itself.
         */
        public  NotificationCompat.Builder getAtlantisChannelNotificatio(String title,
                                                                                String body,
                                                                         PendingIntent
                                                                                      intent) {
            Uri sonido = Uri.parse(uri);
            return new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                    .setSmallIcon(R.drawable.ic_notif_atlantis)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(body)
                    .setContentIntent(intent)
                    .setAutoCancel(true)
                    .setSound(sonido);
        }
    }
