/*
 * Keeps a GATT connection to every paired beacon saved by ScanBluetoothActivity in the
 * "MyPreferencesBluetooth" preferences (key "pairedBeacons", a JSON array of string maps).
 * BluetoothDevicesActivity starts and stops it. Each connect, disconnect and alarm-service discovery
 * is broadcast with the beacon's address under "address", and "stateDevices" is answered with
 * "stateDevicesResult". A press of a beacon's button, or the loss of a connected beacon that has not
 * come back within DISCONNECTION_DELAY, rings and/or vibrates as that beacon's stored "Btn..." or
 * "Disc..." settings say. The settings are read again on every alarm, so changes made in
 * BluetoothSettingsActivity apply at once.
 */
package com.lanravik.atlantisbike;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Runs as a started, unbound foreground service. onCreate gives up when there is no adapter;
 * otherwise it registers the command receiver and shows the notification. Each start command then
 * loads the stored beacons and opens one GATT per beacon. Per-beacon state lives in the
 * PairedBeacon objects held in beacons, and onDestroy closes them all.
 */
public class BluetoothBackgroundService extends Service {
    private static final String TAG = "AtlantisBackground";
    /**
     * Sent for a connect, a disconnect, a found alarm service and a button press, in that order.
     */
    static final String ACTION_GATT_CONNECTED = "com.lanravik.atlantiscar.ACTION_GATT_CONNECTED";
    static final String ACTION_GATT_DISCONNECTED = "com.lanravik.atlantiscar.ACTION_GATT_DISCONNECTED";
    static final String ACTION_GATT_SERVICES_DISCOVERED = "com.lanravik.atlantiscar.ACTION_GATT_SERVICES_DISCOVERED";
    static final String ACTION_DATA_AVAILABLE = "com.lanravik.atlantiscar.ACTION_DATA_AVAILABLE";
    /** Immediate Alert service and its Alert Level characteristic: written to make the beacon ring. */
    static final UUID ALARM_SERVICE = UUID.fromString("00001802-0000-1000-8000-00805f9b34fb");
    static final UUID ALARM_LEVEL = UUID.fromString("00002a06-0000-1000-8000-00805f9b34fb");
    /** Key-finder button service; its characteristic notifies each press of the beacon's button. */
    static final UUID BUTTON_SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    static final UUID BUTTON_CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    /**
     * Client Characteristic Configuration descriptor. Writing the enable-notification value to it
     * on the button characteristic turns on press notifications at the beacon.
     */
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** A connected beacon must stay away this long before the disconnection alarm goes off. */
    static final long DISCONNECTION_DELAY = 5000;
    /**
     * Channel and id of the ongoing notification that keeps the service in the foreground.
     * startForeground needs a non-zero id.
     */
    private static final String CHANNEL_ID = "com.lanravik.atlantisbike.beacons";
    private static final int NOTIFICATION_ID = 4711;

    /** Keyed by address, in stored order. */
    private final Map<String, PairedBeacon> beacons = new LinkedHashMap<>();
    /**
     * Main-thread handler. Disconnection timeouts run on it and button presses are forwarded to
     * it, so alarm and the player run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Null when the device has no Bluetooth. The receiver is registered and beacons are loaded
     * only after onCreate has found it non-null.
     */
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * The ringtone player now in use, if any. ring releases the previous one before creating
     * another, and the completion listener clears it.
     */
    MediaPlayer player;

    /**
     * Posted when a connected beacon disconnects and removed if it connects again first; when it
     * runs, the beacon is still away, so the disconnection alarm goes off.
     */
    class DisconnectionTimeout implements Runnable {
        private final PairedBeacon beacon;

        DisconnectionTimeout(PairedBeacon beacon) {
            this.beacon = beacon;
        }

        @Override
        public void run() {
            // The identity check skips a beacon that has since been deleted or replaced in beacons
            // by a new PairedBeacon for the same address. The connected check skips one that has
            // come back.
            if (!beacon.getConnected() && beacons.get(beacon.getAddress()) == beacon) {
                alarm(beacon.getAddress(), "Disc");
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        // getSystemService can return null, so a missing manager is treated like a missing
        // adapter.
        mBluetoothAdapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
        // "bleoff" unchecks and disables the switch in BluetoothDevicesActivity, which stops this
        // service: without a Bluetooth adapter there is nothing to monitor.
        sendBroadcast(new Intent(mBluetoothAdapter == null ? "bleoff" : "bleon"));
        // Returning here leaves the receiver unregistered and the service not in the foreground;
        // onDestroy tolerates the failed unregister.
        if (mBluetoothAdapter == null) {
            stopSelf();
            return;
        }
        // Commands from the app's screens, plus system Bluetooth on/off changes, all handled by
        // receiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction("stateDevices");
        filter.addAction("SetAlarm");
        filter.addAction("deleteDevice");
        filter.addAction("newPairedBeacon");
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // The export flag exists from API 33. RECEIVER_NOT_EXPORTED keeps out broadcasts from
        // other apps, while the protected system ACTION_STATE_CHANGED is still delivered.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
        // A failure to go foreground is only printed, and the service keeps running without the
        // notification.
        startInForeground();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start rescans storage. Beacons already in the map are kept, and only those without
        // a GATT are connected.
        if (mBluetoothAdapter != null) {
            loadPairedBeacons();
        }
        // After the process is killed the system recreates the service and calls onStartCommand
        // again, possibly with a null intent, which is never read here.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Throws IllegalArgumentException when onCreate stopped early and never registered the
            // receiver; that is caught here.
            unregisterReceiver(receiver);
        } catch (Exception e) {
            Log.i(TAG, "Receiver not registered");
        }
        for (PairedBeacon beacon : beacons.values()) {
            closeGatt(beacon);
        }
        beacons.clear();
        // closeGatt has already removed each beacon's timeout; this also drops button rings still
        // queued on the handler.
        handler.removeCallbacksAndMessages(null);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void startInForeground() {
        try {
            // Notification channels exist from API 26; on older systems the builder ignores the
            // channel id.
            if (Build.VERSION.SDK_INT >= 26) {
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                        new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            }
            Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(getString(R.string.app_name))
                    .setOngoing(true)
                    .build();
            startForeground(NOTIFICATION_ID, notification);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The stored beacons, each a map of string keys to string values; empty when none are saved. */
    private List<Map<String, String>> readPairedBeacons() {
        // Storage is parsed afresh on each call. A missing key or unparseable JSON leaves list
        // null, so callers get an empty list instead.
        List<Map<String, String>> list = null;
        try {
            list = new Gson().fromJson(getSharedPreferences("MyPreferencesBluetooth", Context.MODE_PRIVATE)
                    .getString("pairedBeacons", ""), new TypeToken<List<Map<String, String>>>() {}.getType());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list == null ? new ArrayList<Map<String, String>>() : list;
    }

    /** Adds the stored beacons not yet known and connects every beacon that has no GATT yet. */
    private void loadPairedBeacons() {
        // Entries without an address are skipped, and a duplicated address keeps the first entry's
        // name. Beacons dropped from storage stay in the map; only deleteDevice removes them.
        for (Map<String, String> stored : readPairedBeacons()) {
            String address = stored.get("address");
            if (address != null && !beacons.containsKey(address)) {
                beacons.put(address, new PairedBeacon(address, stored.get("name")));
            }
        }
        // This also retries beacons whose earlier connect threw, or that were closed when
        // Bluetooth went off, since both have a null GATT.
        for (PairedBeacon beacon : beacons.values()) {
            if (beacon.getGatt() == null) {
                connect(beacon);
            }
        }
    }

    private void connect(final PairedBeacon beacon) {
        try {
            beacon.connectTried = true;
            // autoConnect lets the stack connect again by itself whenever the beacon comes back.
            beacon.setGatt(mBluetoothAdapter.getRemoteDevice(beacon.getAddress()).connectGatt(this, true, new BluetoothGattCallback() {
                // Each callback closes over this beacon, so events reach its PairedBeacon without
                // an address lookup.
                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                    onBeaconConnectionChange(beacon, gatt, newState);
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    onBeaconServicesDiscovered(beacon, gatt);
                }

                @Override
                public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                    // Only the button characteristic is acted on; any other notification is
                    // ignored.
                    if (BUTTON_CHARACTERISTIC.equals(characteristic.getUuid())) {
                        sendAddress(ACTION_DATA_AVAILABLE, beacon.getAddress());
                        Runnable ring = new Runnable() {
                            @Override
                            public void run() {
                                alarm(beacon.getAddress(), "Btn");
                            }
                        };
                        // The player is only touched on the main thread.
                        if (Looper.myLooper() == Looper.getMainLooper()) ring.run();
                        else handler.post(ring);
                    }
                }
            }));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from the GATT callback with the link's new state. Intermediate states such as
     * connecting or disconnecting match neither branch and are ignored.
     */
    private void onBeaconConnectionChange(PairedBeacon beacon, BluetoothGatt gatt, int newState) {
        try {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                beacon.setConnected(true);
                // A reconnect within DISCONNECTION_DELAY cancels the pending alarm. For example, a
                // beacon lost at 0 s and back at 3 s rings nothing; back at 6 s, its alarm has
                // already gone off at 5 s.
                if (beacon.getTimeout() != null) {
                    handler.removeCallbacks(beacon.getTimeout());
                }
                sendAddress(ACTION_GATT_CONNECTED, beacon.getAddress());
                // The result arrives in onBeaconServicesDiscovered, which sets hasAlarm again and
                // subscribes to the button again on every connect.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Read before clearing: a disconnect report for a beacon that was never connected,
                // or is already marked away, starts no timer.
                boolean wasConnected = beacon.getConnected();
                beacon.setConnected(false);
                // A lost link clears the ring toggle, so the first SetAlarm after reconnecting
                // makes the beacon ring rather than stop.
                beacon.setHasAlarm(false);
                beacon.setRingEnabled(false);
                sendAddress(ACTION_GATT_DISCONNECTED, beacon.getAddress());
                int state = mBluetoothAdapter.getState();
                // Links dropped because Bluetooth itself is going off are not a lost beacon.
                if (wasConnected && state != BluetoothAdapter.STATE_TURNING_OFF && state != BluetoothAdapter.STATE_OFF) {
                    // Stored on the beacon so that a reconnect or closeGatt can remove it from
                    // handler.
                    beacon.setTimeout(new DisconnectionTimeout(beacon));
                    handler.postDelayed(beacon.getTimeout(), DISCONNECTION_DELAY);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Finds the alarm and button services and subscribes to the button's notifications. */
    private void onBeaconServicesDiscovered(PairedBeacon beacon, BluetoothGatt gatt) {
        try {
            // Either service may be absent on a beacon, and its field is then null.
            beacon.setServices(gatt.getServices());
            beacon.setGattServiceAlarm(gatt.getService(ALARM_SERVICE));
            beacon.setGattServiceButton(gatt.getService(BUTTON_SERVICE));
            // hasAlarm and this broadcast mark a beacon that toggleBeaconAlarm can make ring.
            if (beacon.getGattServiceAlarm() != null) {
                beacon.setHasAlarm(true);
                sendAddress(ACTION_GATT_SERVICES_DISCOVERED, beacon.getAddress());
            }
            BluetoothGattService button = beacon.getGattServiceButton();
            BluetoothGattCharacteristic pressed = button == null ? null : button.getCharacteristic(BUTTON_CHARACTERISTIC);
            if (pressed != null) {
                // Enables notifications on the local side; buttonService records whether that call
                // succeeded.
                beacon.setButtonService(gatt.setCharacteristicNotification(pressed, true));
                BluetoothGattDescriptor config = pressed.getDescriptor(CLIENT_CONFIG);
                if (config != null) {
                    // The beacon only sends notifications once its CCC descriptor holds the enable
                    // value; the local flag alone is not enough.
                    config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    gatt.writeDescriptor(config);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels the pending timeout first, so a deliberate close never ends in a disconnection
     * alarm. It then disconnects, closes and nulls the GATT, so loadPairedBeacons will connect the
     * beacon again. Used on delete, on Bluetooth off and in onDestroy.
     */
    private void closeGatt(PairedBeacon beacon) {
        if (beacon.getTimeout() != null) {
            handler.removeCallbacks(beacon.getTimeout());
        }
        if (beacon.getGatt() != null) {
            beacon.getGatt().disconnect();
            beacon.getGatt().close();
            beacon.setGatt(null);
        }
        beacon.setConnected(false);
        beacon.setHasAlarm(false);
    }

    private void sendAddress(String action, String address) {
        Intent intent = new Intent(action);
        intent.putExtra("address", address);
        sendBroadcast(intent);
    }

    /** Rings and/or vibrates as the stored settings with the given prefix ("Btn" or "Disc") say. */
    void alarm(String address, String prefix) {
        // Settings are looked up by address in freshly read storage. With duplicate entries the
        // last one wins, and a beacon no longer stored raises no alarm.
        Map<String, String> settings = null;
        for (Map<String, String> stored : readPairedBeacons()) {
            if (address.equals(stored.get("address"))) {
                settings = stored;
            }
        }
        if (settings == null) {
            return;
        }
        Log.i(TAG, "Alarm " + prefix + " " + address);
        // Boolean.valueOf is true only for "true" in any case, so a missing key or any other text
        // leaves that part off.
        if (Boolean.valueOf(settings.get(prefix + "VibrationEnabled"))) {
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (vibrator != null) {
                // The timings are in ms: no wait, then three 800 ms buzzes with 400 ms gaps, 3.2 s
                // in all. Repeat index -1 plays the pattern once.
                vibrator.vibrate(new long[]{0, 800, 400, 800, 400, 800}, -1);
            }
        }
        if (Boolean.valueOf(settings.get(prefix + "RingEnabled"))) {
            String tone = settings.get(prefix + "RingTone");
            // An empty or missing tone falls back to the system's default alarm sound.
            ring(TextUtils.isEmpty(tone) ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM) : Uri.parse(tone));
        }
    }

    /**
     * One sound at a time: a new alarm releases the previous player, cutting its sound off.
     */
    private void ring(Uri uri) {
        try {
            if (player != null) {
                player.release();
            }
            player = new MediaPlayer();
            // The alarm usage makes playback follow the alarm volume rather than the media volume.
            player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build());
            player.setDataSource(this, uri);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                    // A newer ring may have replaced this player already; the field is cleared
                    // only while it still points at this one.
                    if (player == mp) {
                        player = null;
                    }
                }
            });
            // prepare blocks until the source is ready; an unreadable URI throws here, and no
            // sound plays.
            player.prepare();
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Makes the beacon ring, or stops it if it is ringing, through its Alert Level characteristic. */
    private void toggleBeaconAlarm(PairedBeacon beacon) {
        // Nothing happens until discovery has found an alarm service; an unknown address arrives
        // here as null from beacons.
        if (beacon == null || beacon.getGatt() == null || beacon.getGattServiceAlarm() == null) {
            return;
        }
        BluetoothGattCharacteristic level = beacon.getGattServiceAlarm().getCharacteristic(ALARM_LEVEL);
        if (level != null) {
            // ringEnabled is flipped first, then the matching Alert Level is written: 2 (high
            // alert) to ring, 0 (no alert) to stop.
            beacon.setRingEnabled(!beacon.getRingEnabled());
            level.setValue(new byte[]{(byte) (beacon.getRingEnabled() ? 2 : 0)});
            beacon.getGatt().writeCharacteristic(level);
        }
    }

    /**
     * Splits beacons into connected and away in map order, and also lists those with an alarm
     * service. Each list is sent as addresses joined by "&", or an empty string when empty. With A
     * connected with an alarm service and B away, the extras are "A", "B" and "A".
     */
    private void sendState() {
        List<String> connected = new ArrayList<>();
        List<String> disconnected = new ArrayList<>();
        List<String> alarms = new ArrayList<>();
        for (PairedBeacon beacon : beacons.values()) {
            (beacon.getConnected() ? connected : disconnected).add(beacon.getAddress());
            if (beacon.getHasAlarm()) {
                alarms.add(beacon.getAddress());
            }
        }
        Intent intent = new Intent("stateDevicesResult");
        intent.putExtra("connectedDevices", TextUtils.join("&", connected));
        intent.putExtra("disconnectedDevices", TextUtils.join("&", disconnected));
        intent.putExtra("alarmDevices", TextUtils.join("&", alarms));
        sendBroadcast(intent);
    }

    /**
     * Runs on the main thread; any exception from a command is only printed.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                if ("stateDevices".equals(action)) {
                    sendState();
                } else if ("SetAlarm".equals(action)) {
                    // An unknown address gives null, which toggleBeaconAlarm ignores.
                    toggleBeaconAlarm(beacons.get(intent.getStringExtra("addressAlarm")));
                } else if ("deleteDevice".equals(action)) {
                    // The beacon is only forgotten in memory and closed. Its stored entry stays,
                    // so a later load adds it back unless storage has changed too.
                    PairedBeacon beacon = beacons.remove(intent.getStringExtra("address"));
                    if (beacon != null) {
                        closeGatt(beacon);
                    }
                } else if ("newPairedBeacon".equals(action)) {
                    loadPairedBeacons();
                } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                    // -1 marks a missing extra and matches no branch; STATE_TURNING_ON is also
                    // ignored.
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                    if (state == BluetoothAdapter.STATE_TURNING_OFF || state == BluetoothAdapter.STATE_OFF) {
                        // Beacons stay in the map with a null GATT, ready for reconnection.
                        for (PairedBeacon beacon : beacons.values()) {
                            closeGatt(beacon);
                        }
                    } else if (state == BluetoothAdapter.STATE_ON) {
                        // When Bluetooth is back on, every beacon with a null GATT is connected
                        // again.
                        loadPairedBeacons();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
}
