package start;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import com.lanravik.atlantisbike.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.Locale;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the phone brings that the app reads: every sound the app ships, playable, its volumes up,
 * its default notification, ring and alarm sounds, its contacts (the stand-in provider), its
 * language and country, its GPS position, and Bluetooth, on, with a beacon (a key finder with an
 * alert service and a button) it can present.
 */
public class Host {
    static final UUID ALERT = UUID.fromString("00001802-0000-1000-8000-00805f9b34fb");
    static final UUID LEVEL = UUID.fromString("00002a06-0000-1000-8000-00805f9b34fb");
    static final UUID BUTTON = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    static final UUID PRESSED = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");

    public static void prepare() {
        Context c = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_CONTACTS,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        standin.PhoneContacts.install();
        shadowOf(adapter()).setEnabled(true);
        // every sound the app ships plays, named (raw/sirena1) or by its number (2131755029)
        for (java.lang.reflect.Field raw : R.raw.class.getFields()) {
            for (String form : new String[]{"raw/" + raw.getName(), String.valueOf(c.getResources().getIdentifier(raw.getName(), "raw", c.getPackageName()))}) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(c, Uri.parse("android.resource://" + c.getPackageName() + "/" + form)),
                        new ShadowMediaPlayer.MediaInfo(1000, 0));
            }
        }
        Uri sound = Uri.parse("android.resource://" + c.getPackageName() + "/raw/sirena1");
        for (String name : new String[]{Settings.System.NOTIFICATION_SOUND, Settings.System.RINGTONE, Settings.System.ALARM_ALERT}) {
            Settings.System.putString(c.getContentResolver(), name, sound.toString());
        }
        AudioManager audio = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
        for (int stream : new int[]{AudioManager.STREAM_RING, AudioManager.STREAM_NOTIFICATION, AudioManager.STREAM_ALARM, AudioManager.STREAM_MUSIC}) {
            audio.setStreamVolume(stream, audio.getStreamMaxVolume(stream), 0);  // its volumes are up
        }
        for (int type : new int[]{RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_ALARM}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(c, RingtoneManager.getDefaultUri(type)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
    }

    /** The phone's language and country, as its settings set them, before the app starts. */
    public static void locale(Locale locale) {
        RuntimeEnvironment.setQualifiers("+" + locale.getLanguage() + (locale.getCountry().isEmpty() ? "" : "-r" + locale.getCountry()));
        Locale.setDefault(locale);
    }

    /** The phone's GPS reports this position: it becomes the last known location and listeners for updates get it. */
    public static void position(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
    }

    public static BluetoothAdapter adapter() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** The beacon comes in range: it answers scans and, once connected to, offers its services. */
    public static void showBeacon(String address, String name) {
        BluetoothDevice device = adapter().getRemoteDevice(address);
        ShadowBluetoothDevice shadow = shadowOf(device);
        shadow.setName(name);
        // a link asked for while the beacon is in range connects, as the stack would
        shadow.setGattConnectionInterceptor(gatt -> {
            offerServices(gatt);
            new Handler(Looper.getMainLooper()).post(() -> shadowOf(gatt).getGattCallback()
                    .onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothGatt.STATE_CONNECTED));
        });
        ScanResult seen = new ScanResult(device, null, -50, 0);
        ShadowBluetoothLeScanner scanner = shadowOf(adapter().getBluetoothLeScanner());
        scanner.addScanResult(seen);
        for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
            if (scan.scanCallback() != null) scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, seen);
        }
        for (BluetoothGatt gatt : shadow.getBluetoothGatts()) {
            if (gatt.getServices().isEmpty()) offerServices(gatt);
            shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothGatt.STATE_CONNECTED);
        }
    }

    private static void offerServices(BluetoothGatt gatt) {
        BluetoothGattService alert = new BluetoothGattService(ALERT, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        alert.addCharacteristic(new BluetoothGattCharacteristic(LEVEL, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, 0));
        BluetoothGattService button = new BluetoothGattService(BUTTON, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic pressed = new BluetoothGattCharacteristic(PRESSED, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        button.addCharacteristic(pressed);
        shadowOf(gatt).addDiscoverableService(alert);
        shadowOf(gatt).addDiscoverableService(button);
        shadowOf(gatt).allowCharacteristicNotification(pressed);
    }

    /** The beacon's button is pressed. */
    public static void pressBeacon(String address) {
        for (BluetoothGatt gatt : shadowOf(adapter().getRemoteDevice(address)).getBluetoothGatts()) {
            BluetoothGattService button = gatt.getService(BUTTON);
            if (button != null) shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, button.getCharacteristic(PRESSED));
        }
    }

    /** The beacon goes out of range. */
    public static void loseBeacon(String address) {
        shadowOf(adapter().getRemoteDevice(address)).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothGatt.STATE_DISCONNECTED);
    }
}
