/*
 * Drives the beacon screens and BluetoothBackgroundService through Host. Host.showBeacon,
 * pressBeacon and loseBeacon inject a beacon's appearance, button press and loss, and settle lets
 * the app react. Pairing goes through the scan list and a naming dialog into the pairedBeacons
 * string of the MyPreferencesBluetooth preferences. The tests read that string back to check
 * saving, renaming, tone choice and deletion. The devices screen's switch starts and stops the
 * service, which the tests then build themselves, and vibration and the service's player reveal
 * which alarms fired.
 */
package com.lanravik.atlantisbike;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import start.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BluetoothTest extends AppTest {
    /**
     * The address every test pairs first; other addresses serve as a second beacon or as one never
     * paired.
     */
    static final String KEYS = "AA:BB:CC:DD:EE:01";

    /**
     * The same preferences file the paired-beacon assertions read, so results are checked without
     * going back through screens.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MyPreferencesBluetooth", Context.MODE_PRIVATE);
    }

    /**
     * The advertised name and the saved name differ, so a test can tell which of the two was
     * stored.
     */
    private static ScanBluetoothActivity pair(String address, String name, String dialogName) {
        ScanBluetoothActivity scan = open(ScanBluetoothActivity.class);
        Host.showBeacon(address, name);
        settle();
        save(scan, dialogName);
        return scan;
    }

    private static void save(ScanBluetoothActivity scan, String dialogName) {
        ListView list = scan.findViewById(R.id.list_beacons);
        // Clicks row 0, which relies on the presented beacon being the first row of the scan list.
        list.performItemClick(null, 0, 0);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.nombre_input)).setText(dialogName);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(-1).performClick();
        // Lets the save finish before any caller reads the preferences.
        settle();
    }

    /** The service the switch starts, run as the system would. */
    private static ServiceController<BluetoothBackgroundService> startedService() {
        // Robolectric only records a started service, so its intent is taken here; the assertion
        // fails if nothing started one.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull("service not started", started);
        // Runs onCreate, then onStartCommand with flags 0 and start id 1, as the first start
        // would.
        ServiceController<BluetoothBackgroundService> service = Robolectric.buildService(BluetoothBackgroundService.class, started).create().startCommand(0, 1);
        settle();
        return service;
    }

    @Test
    public void scanListsThePresentedBeaconAndSavesItOnce() {
        ScanBluetoothActivity scan = pair(KEYS, "iTag", "Keys");
        String saved = prefs().getString("pairedBeacons", "");
        assertTrue(saved, saved.contains(KEYS) && saved.contains("Keys"));
        // Saving the same beacon again must leave the stored string unchanged, so duplicates are
        // not appended.
        save(scan, "Keys");
        assertEquals(saved, prefs().getString("pairedBeacons", ""));
    }

    @Test
    public void switchStartsTheServiceAndTheListShowsTheBeaconConnected() {
        pair(KEYS, "iTag", "Keys");
        BluetoothDevicesActivity list = open(BluetoothDevicesActivity.class);
        ((Switch) list.findViewById(R.id.swiActivar)).setChecked(true);
        ServiceController<BluetoothBackgroundService> service = startedService();
        // The beacon appears only after the service is running, so the connection is seen through
        // it.
        Host.showBeacon(KEYS, "iTag");
        settle();
        ListView beacons = list.findViewById(R.id.list_beacons);
        // Builds the first row straight from the adapter instead of relying on laid-out child
        // views.
        android.view.View row = beacons.getAdapter().getView(0, null, beacons);
        assertEquals("Keys", ((TextView) row.findViewById(R.id.title)).getText().toString());
        // A connected row shows the icontik drawable, compared by the resource id it was created
        // from.
        assertEquals(R.mipmap.icontik, shadowOf(((ImageView) row.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
        ((Switch) list.findViewById(R.id.swiActivar)).setChecked(false);
        // Unchecking the switch must issue a stop for exactly this service class.
        assertEquals(BluetoothBackgroundService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        // The test built the service by hand, so it also destroys it.
        service.destroy();
    }

    @Test
    public void buttonPressAndLostBeaconAlarmAsTheBeaconsSettingsSay() {
        pair(KEYS, "iTag", "Keys");
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), BluetoothSettingsActivity.class)
                .putExtra("address", KEYS).putExtra("name", "Keys");
        // Built without track(), so closeScreens will not pause or destroy this screen.
        BluetoothSettingsActivity settings = Robolectric.buildActivity(BluetoothSettingsActivity.class, edit).setup().get();
        ((Switch) settings.findViewById(R.id.swiActivarVibracion)).setChecked(true);
        ((Switch) settings.findViewById(R.id.swiActivarTonoDisc)).setChecked(false);
        Robolectric.buildActivity(BluetoothDevicesActivity.class).setup();
        // The enabled state is written directly, and the service on the next line is built without
        // a start intent.
        prefs().edit().putString("stateBeacons", "enabled").commit();
        BluetoothBackgroundService service = Robolectric.buildService(BluetoothBackgroundService.class).create().startCommand(0, 1).get();
        Host.showBeacon(KEYS, "iTag");
        settle();
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        // With vibration on, a button press must vibrate and create a player.
        Host.pressBeacon(KEYS);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertNotNull(service.player);
        // Cleared so that only a new player from the loss alarm could make it non-null again; the
        // disconnect tone was switched off, so it must stay null.
        service.player = null;
        Host.loseBeacon(KEYS);
        // Advances the main looper's clock by DISCONNECTION_DELAY, so delayed loss handling runs
        // without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BluetoothBackgroundService.DISCONNECTION_DELAY));
        assertEquals(null, service.player);
    }

    @Test
    public void settingsRenameChooseToneAndDelete() {
        pair(KEYS, "iTag", "Keys");
        // A second beacon shows that renaming and deletion touch only the edited entry.
        pair("AA:BB:CC:DD:EE:02", "Tag2", "Bag");
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), BluetoothSettingsActivity.class)
                .putExtra("address", KEYS).putExtra("name", "Keys");
        BluetoothSettingsActivity settings = Robolectric.buildActivity(BluetoothSettingsActivity.class, edit).setup().get();
        ((EditText) settings.findViewById(R.id.edTextName)).setText("House keys");
        settings.findViewById(R.id.btnChangeDeviceName).performClick();
        settings.findViewById(R.id.btnChangeTono).performClick();
        // The tone picker is started for a result; the test replies with the app's own raw sirena1
        // resource as the picked tone.
        Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
        Uri tone = Uri.parse("android.resource://" + settings.getPackageName() + "/raw/sirena1");
        shadowOf(settings).receiveResult(picker, android.app.Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        String saved = prefs().getString("pairedBeacons", "");
        // One stored string must hold the new name, the tone URI and the untouched second beacon.
        assertTrue(saved, saved.contains("House keys") && saved.contains(tone.toString()) && saved.contains("Bag"));
        settings.findViewById(R.id.btnDeleteDevice).performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(-1).performClick();
        // Runs the deletion the confirmation button triggers before the preferences are read.
        settle();
        saved = prefs().getString("pairedBeacons", "");
        assertFalse(saved, saved.contains(KEYS));
        assertTrue(saved, saved.contains("Bag"));
    }

    @Test
    public void settingsOfAnUnknownAddressChangeNoOtherBeacon() {
        pair(KEYS, "iTag", "Keys");
        // Snapshot taken before editing, compared byte for byte at the end.
        String saved = prefs().getString("pairedBeacons", "");
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), BluetoothSettingsActivity.class)
                .putExtra("address", "AA:BB:CC:DD:EE:99").putExtra("name", "Ghost");
        BluetoothSettingsActivity settings = Robolectric.buildActivity(BluetoothSettingsActivity.class, edit).setup().get();
        ((EditText) settings.findViewById(R.id.edTextName)).setText("Renamed");
        settings.findViewById(R.id.btnChangeDeviceName).performClick();
        ((Switch) settings.findViewById(R.id.swiActivarVibracion)).setChecked(true);
        // Neither the rename nor the vibration switch may alter any stored beacon when the address
        // is not paired.
        assertEquals(saved, prefs().getString("pairedBeacons", ""));
    }

    @Test
    public void bluetoothOffAsksBeforeTurningItOn() {
        // Bluetooth is off before the screen opens, so switching on must go through a
        // confirmation.
        shadowOf(Host.adapter()).setEnabled(false);
        BluetoothDevicesActivity list = open(BluetoothDevicesActivity.class);
        ((Switch) list.findViewById(R.id.swiActivar)).setChecked(true);
        assertEquals(list.getString(R.string.bleconfirmation), dialogMessage());
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(-1).performClick();
        settle();
        // Confirming enables the adapter and then starts the service, which is destroyed at once.
        assertTrue(Host.adapter().isEnabled());
        startedService().destroy();
    }
}
