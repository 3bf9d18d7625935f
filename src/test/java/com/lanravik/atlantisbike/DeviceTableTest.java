/*
 * Drives the device-settings screens under Robolectric against a tracking server seeded from
 * devtab.json, checking the exact command text each screen sends and the setting the server stores
 * for it. Each test logs in with toMap, opens a screen, sets its controls with the check, select
 * and text helpers, then presses a send button. For SMS sends, sms answers the composer intent as
 * sent; GPRS sends are read from the device's commands array on the server instead. Stored
 * settings are read back by TipoConfiguracion through device and setting, and reopening a screen
 * checks that its controls load them. Replies can lag, so until and dialogSays settle the main
 * looper a few times before asserting.
 */
package com.lanravik.atlantisbike;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.widget.*;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.*;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import standin.TrackingServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Device tables (GMT200, Concox, ATL100), security zone, comm method, charge mode and sounds. */
public class DeviceTableTest extends AppTest {
    /**
     * Must match the Imei fields in the server data, or device returns null and setting fails with
     * a NullPointerException.
     */
    static final String GMT = "861234567890123", CONCOX = "358765432109876", ATL = "869876543210987";

    @Override
    protected String dataFile() {
        return "stubs/server/data/devtab.json";  // GMT200 comType 3; Concox and ATL100 comType 1 (SMS)
    }

    private static Context app() { return RuntimeEnvironment.getApplication(); }

    /**
     * setChecked runs the button's change listener without a click, so only the matching send
     * button makes the screen act on it.
     */
    private static void check(Activity a, int id, boolean on) { ((CompoundButton) a.findViewById(id)).setChecked(on); }

    private static boolean checked(Activity a, int id) { return ((CompoundButton) a.findViewById(id)).isChecked(); }

    private static void select(Activity a, int id, int position) { ((Spinner) a.findViewById(id)).setSelection(position); }

    private static void text(Activity a, int id, String s) { ((EditText) a.findViewById(id)).setText(s); }

    /**
     * The switch is set before the click so the button's handler reads the new state when it
     * builds the command.
     */
    private static void send(Activity a, int sw, boolean on, int button) {
        check(a, sw, on);
        click(a, button);
    }


    /** Settles until the condition holds: replies come in late when the machine is busy. */
    private static void until(BooleanSupplier done) {
        // Gives up after six settle rounds without failing; the caller's assertion then reports
        // the stale state.
        for (int i = 0; i < 6 && !done.getAsBoolean(); i++) settle();
    }

    private static void dialogSays(String expected) {
        // Both a dialog and matching text are required, because an earlier dialog can still be the
        // latest one while the reply is pending.
        until(() -> ShadowDialog.getLatestDialog() != null && expected.equals(dialogMessage()));
        assertEquals(expected, dialogMessage());
    }

    private static void toMap(String user, String pw) {
        // The first dialog after login is answered with its positive button, the legal notice is
        // accepted, and the route map must follow.
        login(user, pw);
        until(() -> ShadowDialog.getLatestDialog() != null);
        press(AlertDialog.BUTTON_POSITIVE);
        next(LegalNoticeLoginActivity.class).findViewById(R.id.btnAcceptLegalNoticeLogin).performClick();
        next(RouteMapActivity.class);
    }

    /** A settings screen as the program opens it: Settings, then its button. */
    private static <T extends Activity> T fromSettings(int button, Class<T> cls) {
        // The screen is started by Settings' own button, so it gets the intent Settings builds for
        // it rather than a bare one.
        open(SettingsActivity.class).findViewById(button).performClick();
        return next(cls);
    }

    /** The SMS composer (another app) the screen opened: answered as sent; returns its text. */
    private static String sms(Activity a) {
        // Takes one started intent off the application's list, so each call consumes one composer;
        // a screen that opens two needs two calls.
        Intent sms = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Fails here if the screen went straight to the server or opened some other screen instead
        // of the SMS composer.
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // Returning RESULT_OK for the same intent is what makes the screen treat the SMS as sent;
        // the settle after it lets the follow-up save to the server run.
        shadowOf(a).receiveResult(sms, Activity.RESULT_OK, null);
        settle();
        return sms.getStringExtra("sms_body");
    }

    /**
     * Like sms, but also waits for the smsSentOk dialog the screen shows once the setting is
     * saved.
     */
    private static String smsOk(Activity a) {
        String text = sms(a);
        dialogSays(a.getString(R.string.smsSentOk));
        return text;
    }

    private static JsonObject device(String imei) {
        // Linear search over the store's devices; null when no Imei matches.
        for (JsonElement d : server.store().getAsJsonArray("devices"))
            if (d.getAsJsonObject().get("Imei").getAsString().equals(imei)) return d.getAsJsonObject();
        return null;
    }

    /** A stored setting as "Activo Parameters", e.g. "true 2|2.17|41.38|800". */
    private static String setting(String imei, int type) {
        // Example: a type 56 entry with Activo true and Parameters "2|2.17|41.38|800" gives "true
        // 2|2.17|41.38|800"; with empty Parameters the trailing space is trimmed, giving just
        // "true".
        for (JsonElement e : device(imei).getAsJsonArray("settings")) {
            JsonObject o = e.getAsJsonObject();
            if (o.get("TipoConfiguracion").getAsInt() == type) return (o.get("Activo") + " " + o.get("Parameters").getAsString()).trim();
        }
        return null;
    }

    private static String lastGprs(String imei) {
        JsonArray c = device(imei).getAsJsonArray("commands");
        // The newest command is the last element; an empty commands array makes get(-1) throw
        // IndexOutOfBoundsException.
        return c.get(c.size() - 1).getAsJsonObject().get("msg").getAsString();
    }

    @Test
    public void gmt200SendsBySmsAndReadsTheSettingsBack() {
        toMap("demo", "demo1234");
        DeviceTableActivity t = open(DeviceTableActivity.class);
        send(t, R.id.swiAlarm, false, R.id.btnSendAlarm);
        assertEquals("AT+GTDIS=gmt200,,,,,,0,,,,,,,,FFFF$", smsOk(t));
        send(t, R.id.swiDigitalOutput, true, R.id.btnSendDigitalOutput);
        assertEquals("AT+GTOUT=gmt200,1,,,,,,,,,,,,,FFFF$", smsOk(t));
        // Position 2 shows up as the 12 in the tow command below.
        select(t, R.id.spiSensibility, 2);  // tow 12
        ((SeekBar) t.findViewById(R.id.seekBar)).setProgress(3);          // sensitivity 6
        click(t, R.id.btnSendUnathorizedMovement);
        assertEquals("AT+GTTOW=gmt200,1,,,,1,1,,,12,,6,,,,,,,,,FFFF$", smsOk(t));
        send(t, R.id.swiInhibicio, true, R.id.btnSendInhibicio);
        assertEquals("AT+GTJDC=gmt200,2,25,,5,10,10,,0,0,,,,FFFF$", smsOk(t));
        check(t, R.id.swiBatterySabotage, false);
        send(t, R.id.swiMotostate, true, R.id.btnSendExtraAlerts);
        assertEquals("AT+GTCFG=gmt200,,,,,,,,,,8800,,,,,,,,,,,FFFF$", smsOk(t));
        // Six stored types joined by "|", in the order of the five sends above; the output
        // switch's entry is 43 and the extra alerts end up in 80.
        assertEquals("false Alarm|true Output|true 1|0|6|12|true 25|5|0|false|true", setting(GMT, 42) + "|" + setting(GMT, 43)
                + "|" + setting(GMT, 11) + "|" + setting(GMT, 57) + "|" + setting(GMT, 47) + "|" + setting(GMT, 80));
        DeviceTableActivity again = open(DeviceTableActivity.class);
        // Settings load asynchronously on the new screen, so it waits for the alarm switch to show
        // the stored false before reading the rest.
        until(() -> !checked(again, R.id.swiAlarm));
        assertFalse(checked(again, R.id.swiAlarm) || checked(again, R.id.swiBatterySabotage));
        assertTrue(checked(again, R.id.swiDigitalOutput) && checked(again, R.id.swiInhibicio) && checked(again, R.id.swiMotostate));
        assertEquals(2, ((Spinner) again.findViewById(R.id.spiSensibility)).getSelectedItemPosition());
    }

    @Test
    public void gmt200RangesAreCheckedAndTrackingWarnsOfItsCost() {
        toMap("demo", "demo1234");
        DeviceTableActivity t = open(DeviceTableActivity.class);  // en_US: speeds in mph, 20-245
        assertEquals("75", ((EditText) t.findViewById(R.id.edtKmh)).getText().toString());  // 120 km/h
        // Each row holds two out-of-range inputs for one field and the name of the string resource
        // its error dialog must show; ids holds the matching field and send button at the same
        // index.
        String[][] wrong = {{"19", "", "MphRange"}, {"8.9", "30.5", "voltageRange"}, {"29", "86401", "intervalTrackRange"}};
        int[][] ids = {{R.id.edtKmh, R.id.btnSendVelocity}, {R.id.edtMax, R.id.btnSendLowBattery}, {R.id.edtIntervalET, R.id.btnSendEmergencyTrack}};
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 2; j++) {
                text(t, ids[i][0], wrong[i][j]);
                click(t, ids[i][1]);
                // The resource is looked up by name at run time, so each row's third entry must
                // name an existing string.
                assertEquals(t.getString(t.getResources().getIdentifier(wrong[i][2], "string", t.getPackageName())), dialogMessage());
            }
        }
        text(t, R.id.edtKmh, "50");
        send(t, R.id.swiVelocity, true, R.id.btnSendVelocity);
        assertEquals("AT+GTSPD=gmt200,2,0,80,,,,,,,,,,,,,,,,,,FFFF$", smsOk(t));  // 50 mph = 80 km/h
        text(t, R.id.edtMax, "12.5");
        click(t, R.id.btnSendLowBattery);
        // 12.5 is entered as is, sent multiplied by 1000 as 12500, and stored back as 12.5.
        assertEquals("AT+GTEPS=gmt200,1,,12500,,,,,,,1,,,,FFFF$", smsOk(t));
        text(t, R.id.edtIntervalET, "60");
        send(t, R.id.swiEmergencyTrack, true, R.id.btnSendEmergencyTrack);
        // Turning tracking on asks to accept its cost first; the composer opens only after the
        // positive button.
        assertEquals(t.getString(R.string.MesDespeses), dialogMessage());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("AT+GTFRI=gmt200,1,0,,0,0000,0000,60,60,1000,1000,,40,60,,,,,FFFF$", smsOk(t));
        // The speed is stored in km/h, so the 50 mph entered above reads back as 80.
        assertEquals("true 80|true 12.5|true 60", setting(GMT, 4) + "|" + setting(GMT, 3) + "|" + setting(GMT, 58));
    }

    @Test
    public void gmt200LoneDecimalPointAsSpeedIsOutOfRange() {
        toMap("demo", "demo1234");
        DeviceTableActivity t = open(DeviceTableActivity.class);
        // A lone "." is not a number, so the range error appears instead of a send.
        text(t, R.id.edtKmh, ".");
        click(t, R.id.btnSendVelocity);
        assertEquals(t.getString(R.string.MphRange), dialogMessage());
    }

    @Test
    public void commMethodGprsForSettingsAndSaveMode() {
        toMap("demo", "demo1234");
        ManageCommMethodActivity m = fromSettings(R.id.btnManageCommMethod, ManageCommMethodActivity.class);
        // Selects GPRS as the way other settings are sent before any table command.
        send(m, R.id.radioOtherGPRS, true, R.id.btnCommMethodChange);
        assertEquals(m.getString(R.string.commMethodChangedOK), dialogMessage());
        DeviceTableActivity t = open(DeviceTableActivity.class);
        send(t, R.id.swiAlarm, false, R.id.btnSendAlarm);  // SendGPRSmsg, no SMS composer
        dialogSays(t.getString(R.string.smsSentOk));
        // With GPRS the command lands in the server's commands array rather than a composer
        // intent.
        assertEquals("AT+GTDIS=gmt200,,,,,,0,,,,,,,,FFFF$", lastGprs(GMT));
        assertEquals("false Alarm", setting(GMT, 42));
        // SAVE asks for confirmation, then for the channel to send by, so two dialogs are answered
        // in turn.
        click(m, R.id.btnSAVE);
        assertEquals(m.getString(R.string.commmodemessage), dialogMessage());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(m.getString(R.string.canalEnviar), dialogMessage());
        press(AlertDialog.BUTTON_NEGATIVE);  // GPRS
        assertEquals("AT+GTSRI=gmt200,2,,,,,,,,5,1,,,,,FFFF$", lastGprs(GMT));
        // The save mode is stored as type 77 with Activo true and Parameters "1".
        assertEquals("true 1", setting(GMT, 77));
        ManageCommMethodActivity again = fromSettings(R.id.btnManageCommMethod, ManageCommMethodActivity.class);
        // The reopened screen loads its state asynchronously, so it waits for the change button to
        // turn disabled.
        until(() -> !again.findViewById(R.id.btnCommMethodChange).isEnabled());
        assertFalse(again.findViewById(R.id.btnCommMethodChange).isEnabled());
        assertTrue(checked(again, R.id.radioOtherSMS));
    }

    @Test
    public void commMethodChangeIsSavedEvenWhenTheSettingsDidNotLoad() throws Exception {
        toMap("demo", "demo1234");
        SettingsActivity settings = open(SettingsActivity.class);
        int port = server.getPort();
        // The server is stopped after the settings screen is open, so the comm method screen's own
        // load fails.
        server.stop();
        try {
            settings.findViewById(R.id.btnManageCommMethod).performClick();
            ManageCommMethodActivity m = next(ManageCommMethodActivity.class);
            // The load failure shows NoconexionIn, yet the screen still allows a change.
            dialogSays(m.getString(R.string.NoconexionIn));
            check(m, R.id.radioOtherGPRS, true);
            click(m, R.id.btnCommMethodChange);
            assertEquals(m.getString(R.string.commMethodChangedOK), dialogMessage());
            UsersSQLiteHelper h = new UsersSQLiteHelper(app(), "DBUsers", null, 1);
            // The choice reaches the local database even without the server: the row read back
            // holds 2 for otherConfigs.
            assertEquals(2, h.ReturnCommMethodOpts(h.getWritableDatabase(), 3, 45).otherConfigs);
        } finally {
            // Restarted on the same port in finally so the shared server field is live again
            // whatever the assertions did.
            server = TrackingServer.start(SAMPLE, port);
        }
    }

    @Test
    public void zoneIsSentForTheStoredDeviceWhenTheServerIsDown() throws Exception {
        toMap("demo", "demo1234");
        int port = server.getPort();
        server.stop();
        try {
            MapsNewZone z = open(MapsNewZone.class);
            // With the server down the zone still goes out, built from the device data already
            // stored on the phone.
            click(z, R.id.btnSendZone);  // around the stored device, by its stored way of sending
            // Only the first 20 characters, up to and including the ",3," type field, are
            // compared, since the coordinates follow.
            assertEquals("AT+GTGEO=gmt200,0,3,", sms(z).substring(0, 20));
        } finally {
            server = TrackingServer.start(SAMPLE, port);
        }
    }

    @Test
    public void concoxReadingSensitivityAndSounds() {
        toMap("friend", "friend1234");
        DeviceTableActivityConcox t = open(DeviceTableActivityConcox.class);
        send(t, R.id.swiLectura, true, R.id.btnSendLectura);
        assertEquals("ADT,ON,3600#", smsOk(t));
        // Turning reading on stores type 81 without touching the output setting 43.
        assertEquals("true|false Output", setting(CONCOX, 81) + "|" + setting(CONCOX, 43));  // not an output change
        ((SeekBar) t.findViewById(R.id.seekBar)).setProgress(1);  // sensitivity 4
        send(t, R.id.swiMoviment, true, R.id.btnSendUnathorizedMovement);
        assertEquals("LEVEL,4#", sms(t));  // two composers, the last one first
        assertEquals("SENALM,ON,0#", sms(t));
        assertEquals("true 4", setting(CONCOX, 11));
        DeviceTableActivityConcox again = open(DeviceTableActivityConcox.class);
        until(() -> checked(again, R.id.swiLectura));
        assertTrue(checked(again, R.id.swiLectura) && checked(again, R.id.swiMoviment));
        assertEquals(1, ((SeekBar) again.findViewById(R.id.seekBar)).getProgress());
        ManageSoundC s = fromSettings(R.id.btnManageSound, ManageSoundC.class);  // first run seeds every key it reads
        SharedPreferences p = app().getSharedPreferences("MyPreferencesBIKE", 0);
        // The defaults differ ("-" and ""), so equality proves both keys were written with the
        // same value.
        assertEquals(p.getString("aEv2", "-"), p.getString("aEv0", ""));
        click(s, R.id.btnAddSound);
        ShadowDialog.getLatestDialog().findViewById(R.id.rbSoundPhone).performClick();
        Intent picker = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        // An OK result with no picked URI is the picker's silent choice; the check after it shows
        // the sound keys stay as they were.
        shadowOf(s).receiveResult(picker, Activity.RESULT_OK, new Intent());  // "Silent": no sound picked
        settle();
        assertEquals(p.getString("aEv2", "-"), p.getString("aEv0", ""));
    }

    @Test
    public void atl100DisplacementFromAboutUs() {
        toMap("atl", "atl12345");
        open(SettingsActivity.class).findViewById(R.id.btnAboutUs).performClick();
        // The device table is reached here through the About Us menu item rather than Settings.
        shadowOf(next(AboutUsActivity.class)).clickMenuItem(R.id.action_device);
        DeviceTableActivityATL100 t = next(DeviceTableActivityATL100.class);
        // Spinner position 3 is the 800 sent and stored below.
        select(t, R.id.spinnerDes, 3);
        send(t, R.id.swiDespla, true, R.id.btnSendDespla);
        assertEquals("SETDISPALM,ON,800", smsOk(t));
        assertEquals("true 800", setting(ATL, 65));
        DeviceTableActivityATL100 again = open(DeviceTableActivityATL100.class);
        until(() -> checked(again, R.id.swiDespla));
        assertEquals(3, ((Spinner) again.findViewById(R.id.spinnerDes)).getSelectedItemPosition());
    }

    @Test
    public void securityZoneOnThroughTheMapThenOff() {
        toMap("demo", "demo1234");
        // A granted permission and a fake last GPS fix at 41.40, 2.18 give the phone-centre option
        // a location to use.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        Location phone = new Location(LocationManager.GPS_PROVIDER);
        phone.setLatitude(41.40); phone.setLongitude(2.18);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, phone);
        DeviceTableActivity t = open(DeviceTableActivity.class);
        send(t, R.id.swiSecurityZone, true, R.id.btnSendSecurityZone);
        MapsNewZone z = next(MapsNewZone.class);
        GoogleMap map = GoogleMap.last();
        // Before any choice the circle is drawn around the device's stored position.
        assertEquals(41.3874, last(map).center.latitude, 1e-4);  // centred on the device first
        click(z, R.id.rTelefono);
        assertEquals(new LatLng(41.40, 2.18), last(map).center);
        click(z, R.id.rCustom);
        assertEquals(z.getString(R.string.customZoneLong), dialogMessage());
        press(AlertDialog.BUTTON_POSITIVE);
        // Custom mode needs a tapped centre; until then the hint dialog comes back and no composer
        // starts, as the null below shows.
        click(z, R.id.btnSendZone);  // no centre tapped yet: nothing is sent
        assertEquals(z.getString(R.string.customZoneLong), dialogMessage());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // A map tap at 41.38, 2.17 sets the custom centre.
        map.mapClickListener.onMapClick(new LatLng(41.38, 2.17));
        click(z, R.id.btnLayers);  // the layers dialog shared with the map screen
        ShadowDialog.getLatestDialog().findViewById(R.id.relativeSatellite).performClick();
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.mapType);
        // Position 4 of the radius spinner is 800, checked on the redrawn circle after settling.
        select(z, R.id.spinnerRadio, 4);
        settle();
        assertEquals(800, last(map).radius, 0);
        // With entry and exit both unchecked the send is refused with TipoAvisoVacio.
        check(z, R.id.cEntrada, false);
        send(z, R.id.cSalida, false, R.id.btnSendZone);
        assertEquals(z.getString(R.string.TipoAvisoVacio), dialogMessage());
        send(z, R.id.cSalida, true, R.id.btnSendZone);  // exit only
        // The command puts longitude before latitude, so the tapped 41.38, 2.17 appears as
        // 2.17,41.38, followed by the 800 radius.
        assertEquals("AT+GTGEO=gmt200,0,2,2.17,41.38,800,30,,,,,,,,,FFFF$", smsOk(z));
        assertEquals("true 2|2.17|41.38|800", setting(GMT, 56));
        // Answering the sent dialog returns to the device table, whose zone switch now shows on.
        press(AlertDialog.BUTTON_POSITIVE);
        t = next(DeviceTableActivity.class);
        assertTrue(checked(t, R.id.swiSecurityZone));
        send(t, R.id.swiSecurityZone, false, R.id.btnSendSecurityZone);
        // Switching the zone off sends type 0 with no centre or radius, and the stored entry
        // becomes "false 0|||".
        assertEquals("AT+GTGEO=gmt200,0,0,,,,,,,,,,,,,FFFF$", sms(t));
        assertEquals("false 0|||", setting(GMT, 56));
    }

    /**
     * The most recently drawn circle; throws if the map has none.
     */
    private static Circle last(GoogleMap map) { return map.circles.get(map.circles.size() - 1); }

    @Test
    public void zoneScreenWithoutAPhoneFixOrWithoutLocationPermission() {
        toMap("demo", "demo1234");
        // Built through an ActivityController so the screen can be paused, stopped and resumed
        // later, as on a trip to the location settings.
        org.robolectric.android.controller.ActivityController<MapsNewZone> c =
                track(org.robolectric.Robolectric.buildActivity(MapsNewZone.class).setup());
        settle();
        MapsNewZone z = c.get();
        GoogleMap map = GoogleMap.last();
        // With no fix the my-location listener returns false.
        assertFalse(map.myLocationButtonClickListener.onMyLocationButtonClick());  // no fix yet
        click(z, R.id.rTelefono);
        assertEquals(z.getString(R.string.GPSAlert), dialogMessage());
        press(AlertDialog.BUTTON_POSITIVE);  // to the location settings, and back still without a fix
        c.pause().stop().restart().resume();
        // Six seconds of idle time let the screen's wait for a fix run out, which shows NoGps.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6));
        assertEquals(z.getString(R.string.NoGps), dialogMessage());
        press(AlertDialog.BUTTON_POSITIVE);
        // After NoGps the centre choice is back on the motorbike option.
        assertTrue(checked(z, R.id.rMoto));
        // Location permission is denied before the screen is reopened; a custom centre from a map
        // tap still works without it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);
        z = open(MapsNewZone.class);
        map = GoogleMap.last();
        click(z, R.id.rCustom);
        map.mapClickListener.onMapClick(new LatLng(41.38, 2.17));
        assertEquals(new LatLng(41.38, 2.17), last(map).center);
    }
    @Test
    public void chargeModeAfterConfirmation() {
        toMap("demo", "demo1234");
        ManageConsumption c = fromSettings(R.id.btnBatteryStopped, ManageConsumption.class);
        until(() -> checked(c, R.id.rbInternalBattery));  // stored 79 "1"
        CompoundButton zero = c.findViewById(R.id.rbConsume0);
        // The button is set pressed before the click, as a touch would leave it, and the click
        // then asks for confirmation.
        zero.setPressed(true);
        zero.performClick();
        assertEquals(c.getString(R.string.consumo0pop), dialogMessage());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("AT+GTCFG=gmt200,,,,,,,,,,,,,,,,,1,,,,FFFF$", sms(c));
        // Confirming sends the config command and stores type 79 as "true 2", where the screen
        // first loaded "1".
        assertEquals("true 2", setting(GMT, 79));
        ManageConsumption again = fromSettings(R.id.btnBatteryStopped, ManageConsumption.class);
        until(() -> checked(again, R.id.rbConsume0));
        CompoundButton battery = again.findViewById(R.id.rbInternalBattery);
        battery.setPressed(true);
        battery.performClick();
        assertEquals(c.getString(R.string.estassegur), dialogMessage());
        press(AlertDialog.BUTTON_NEGATIVE);  // cancelled: stays at zero consumption
        assertTrue(checked(again, R.id.rbConsume0));
    }

    @Test
    public void soundsForAllEventsOrOneEventArePreviewedAndSaved() {
        // Each id in this range must be a raw resource, so the android.resource URIs built from
        // these numbers below point at sounds.
        for (int id = 2131755028; id <= 2131755037; id++) {  // the ten raw sounds, by their fixed numbers (the phone plays each: Host)
            assertEquals("raw", app().getResources().getResourceTypeName(id));
        }
        toMap("demo", "demo1234");
        ManageSound s = fromSettings(R.id.btnManageSound, ManageSound.class);
        click(s, R.id.btnAddSound);
        ShadowDialog.getLatestDialog().findViewById(R.id.rbSoundAtlantis).performClick();
        Dialog list = ShadowDialog.getLatestDialog();
        list.findViewById(R.id.radioButton2).performClick();
        // The expected URI is built from the package name and the numeric resource id.
        String moto2 = "android.resource://" + app().getPackageName() + "/2131755035";
        // Picking a sound previews it: the player's data source is this URI and it is playing.
        assertEquals(DataSource.toDataSource(app(), Uri.parse(moto2)), shadowOf(s.mPlayer).getDataSource());
        assertTrue(s.mPlayer.isPlaying());
        list.findViewById(R.id.buttonAddE).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonAddE).performClick();  // all events
        SharedPreferences p = app().getSharedPreferences("MyPreferencesBIKE", 0);
        assertTrue(p.getBoolean("allEv", false));
        // The all-events value is the sound's name and URI joined by "|".
        assertEquals("MotoAlarm2|" + moto2, p.getString("aEvAll", ""));
        click(s, R.id.btnAddSound);
        ShadowDialog.getLatestDialog().findViewById(R.id.rbSoundPhone).performClick();
        Intent picker = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        Uri tone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        // The picker returns the default alarm tone as the picked URI, which leads to the events
        // dialog.
        shadowOf(s).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        settle();
        Dialog events = ShadowDialog.getLatestDialog();
        ((CompoundButton) events.findViewById(R.id.swiOverspeed)).setChecked(true);
        events.findViewById(R.id.buttonAddE).performClick();
        // Choosing single events clears allEv, yet the earlier sound is kept for the events it was
        // given.
        assertFalse(p.getBoolean("allEv", true));
        assertTrue(p.getString("aEv5", "").endsWith("|" + tone));  // read by the push message for overspeed
        assertEquals("MotoAlarm2|" + moto2, p.getString("aEv4", ""));
        // Finds the MotoAlarm2 row by its shown name and opens its events dialog, then cancels it
        // without saving.
        TableLayout custom = s.findViewById(R.id.tblcustom);  // Motorbike alarm 2's events, closed unsaved
        for (int i = 0; i < custom.getChildCount(); i++) {
            TextView name = custom.getChildAt(i).findViewById(R.id.txtsoundname);
            if (name != null && name.getText().toString().equals(s.getString(R.string.MotoAlarm2))) {
                custom.getChildAt(i).findViewById(R.id.btn_events).performClick();
            }
        }
        ShadowDialog.getLatestDialog().cancel();
        click(s, R.id.btnAddSound);
        ShadowDialog.getLatestDialog().findViewById(R.id.rbSoundAtlantis).performClick();
        list = ShadowDialog.getLatestDialog();
        // The third sound is given only the alarm event, stored under aEv1 with its name first.
        list.findViewById(R.id.radioButton3).performClick();
        list.findViewById(R.id.buttonAddE).performClick();
        events = ShadowDialog.getLatestDialog();
        ((CompoundButton) events.findViewById(R.id.swiAlarm)).setChecked(true);
        events.findViewById(R.id.buttonAddE).performClick();
        assertTrue(p.getString("aEv1", "").startsWith("MotoAlarm3|"));
        assertEquals("MotoAlarm2|" + moto2, p.getString("aEv4", ""));  // left as it was
    }

    @Test
    public void failedSettingsCallShowsItsOwnErrorInTheThreeTables() {
        toMap("demo", "demo1234");
        // Every stored device row gets an Imei that is not the logged-in user's, so each screen's
        // settings call is refused with 302.
        new UsersSQLiteHelper(app(), "DBUsers", null, 1).getWritableDatabase()
                .execSQL("UPDATE Devices SET imei = ?", new Object[]{CONCOX});  // not demo's: 302
        for (Class<? extends Activity> c : Arrays.asList(DeviceTableActivity.class, DeviceTableActivityConcox.class, DeviceTableActivityATL100.class)) {
            open(c);
            dialogSays(app().getString(R.string.error302));
            // Clears the dialog record so the next screen's wait cannot match the previous
            // screen's error.
            ShadowDialog.reset();
        }
    }
}
