/*
 * Exercises the device settings screens end to end against the server store loaded from
 * devname.json. Each test logs in, accepts the legal notice, passes through the map and opens a
 * settings screen. It then checks both what the screen shows and what the server store or the
 * local SQLite databases hold afterwards. device() looks a device up in the store by IMEI so tests
 * can read it or alter it mid-flow. The same settings button opens different SIM screens for the
 * rider, phone and atl users.
 */
package com.lanravik.atlantisbike;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Device name, phone number, SIM, plan, credits, I/O labels and vehicle profile. */
public class DeviceProfileTest extends AppTest {

    /** Users of its own: maps other tests leave running refresh as their users, and must not reach these devices. */
    @Override
    protected String dataFile() { return "stubs/server/data/devname.json"; }

    /**
     * Some dialogs appear only after a network reply, so this waits up to 20 settle rounds of
     * about 1.2 s each for one to show, then presses its positive button. The cast assumes a
     * platform AlertDialog.
     */
    private static void positive() {
        for (int i = 0; i < 20 && (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()); i++) settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** Logs in, accepts the legal notice, lands on the map and opens the settings screen. */
    private static SettingsActivity settings(String user, String password) {
        // Logs in, then answers the dialog that follows the login.
        login(user, password);
        positive();
        next(LegalNoticeLoginActivity.class).findViewById(R.id.btnAcceptLegalNoticeLogin).performClick();
        // The map intent is not passed to next(), so the map is not tracked; bikeOnMap builds and
        // stops it itself.
        Intent map = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(RouteMapActivity.class.getName(), map.getComponent().getClassName());
        bikeOnMap(map);
        return open(SettingsActivity.class);
    }

    /** Shows the map, then leaves it (which stops its refresh timer); returns the device's marker. */
    private static Marker bikeOnMap(Intent intent) {
        ActivityController<RouteMapActivity> map = Robolectric.buildActivity(RouteMapActivity.class, intent).setup();
        settle();
        map.pause().stop();
        // Returns the first marker tagged "bike" that is not removed, or null when there is none.
        for (Marker m : GoogleMap.last().markers) if ("bike".equals(m.getTag()) && !m.removed) return m;
        return null;
    }

    private static <T extends Activity> T tap(Activity a, int id, Class<T> cls) {
        // Clears the queue so that next() sees only the activity this click starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        click(a, id);
        return next(cls);
    }

    private static void type(Activity a, int id, String text) { ((EditText) a.findViewById(id)).setText(text); }
    private static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }
    private static void select(Activity a, int id, int pos) { ((Spinner) a.findViewById(id)).setSelection(pos); settle(); }
    /**
     * Resolves strings through the application, so the assertions follow the active locale.
     */
    private static String msg(int id) { return RuntimeEnvironment.getApplication().getString(id); }

    /** The SMS composer (or other app) the screen started for a result. */
    private static Intent external(Activity a) { return shadowOf(a).getNextStartedActivityForResult().intent; }

    private static void item(Activity a, int pos) {
        AdapterView<?> list = a.findViewById(R.id.list_links);
        // Builds a fresh row view for the position and passes pos as both the position and the id.
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
        settle();
    }

    private static JsonObject device(String imei) {
        // Linear search over the store's devices array by Imei; returns null when nothing matches.
        for (JsonElement e : server.store().getAsJsonArray("devices"))
            if (e.getAsJsonObject().get("Imei").getAsString().equals(imei)) return e.getAsJsonObject();
        return null;
    }

    /** Picks the second make and fills the vehicle form (both profile screens share its ids). */
    private static void fillProfile(Activity a) {
        // Position 1 is the second make; callers of fillProfile then expect IdMarca 2 and model
        // 21.
        select(a, R.id.spinerMarca, 1);
        type(a, R.id.edtCilindrada, "125");
        type(a, R.id.edtKms, "900");
        type(a, R.id.edtAny, "2021");
        type(a, R.id.edtCodigoPostal, "08001");
    }

    /** What the previous app version left on the phone: the user and device in its preferences. */
    private static void olderInstall() {
        // Seeds the user, password and device IMEI before logging in.
        RuntimeEnvironment.getApplication().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).edit()
                .putString("user", "older").putString("password", "older1234").putString("currentDevice_imei", "861234567890400").commit();
        login("older", "older1234");
        positive(); // save the password
    }

    @After
    public void newProcess() { // statics that only a new process resets (a GMT200 login leaves ATL100 set)
        GlobalVars.Shared = 0;
        GlobalVars.setATL100(false);
    }

    @Test
    public void renameShowsOnTheMapAndTheMarkerImageIsPickedThenCleared() throws Exception {
        ChangeDeviceNameActivity a = tap(settings("rider", "rider1234"), R.id.btnChangeDeviceName, ChangeDeviceNameActivity.class);
        // The screen starts from the name currently stored for the device.
        assertEquals("My bike", text(a, R.id.edtDeviceNamePlaceHolder));
        type(a, R.id.edtDeviceNamePlaceHolder, "Red bike");
        click(a, R.id.btnChange);
        assertEquals(msg(R.string.deviceNameChangedOK), dialogMessage());
        // The rename must reach the server store, not just the screen.
        assertEquals("Red bike", device("861234567890123").get("DeviceName").getAsString());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        a.findViewById(R.id.edit1).performClick();
        // The edit image button must open a chooser for a result.
        ShadowActivity.IntentForResult chooser = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // A 60 by 60 green PNG is written to the cache directory and returned as the chosen file.
        File png = new File(a.getCacheDir(), "photo.png");
        Bitmap photo = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(png)) { photo.compress(Bitmap.CompressFormat.PNG, 100, out); }
        shadowOf(a).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        SharedPreferences prefs = a.getSharedPreferences("MyPreferencesBIKE", Context.MODE_PRIVATE);
        // The key is the user name followed by urlImageMarker, and the file it names must exist.
        assertTrue(new File(prefs.getString("riderurlImageMarker", "")).exists());
        // Built with no intent, so the marker reflects saved state only.
        Marker bike = bikeOnMap(null);
        View info = GoogleMap.last().infoWindowAdapter.getInfoContents(bike);
        assertEquals("Red bike", ((TextView) info.findViewById(R.id.marker_label)).getText().toString());
        assertEquals("Bitmap (56 x 56)\nBitmap", shadowOf(bike.icon.bitmap).getDescription()); // drawn with the picture

        a.findViewById(R.id.edit2).performClick();
        // Clearing the image asks for confirmation first.
        positive();
        // Default "x" proves the key now holds an empty string rather than being absent.
        assertEquals("", prefs.getString("riderurlImageMarker", "x"));
        // Without a picture the marker falls back to the default drawable.
        assertTrue(shadowOf(bikeOnMap(null).icon.bitmap).getDescription().endsWith("drawable/iconmarkerdefault"));
    }

    @Test
    public void phoneNumberWithoutApnIsShownAndAGoodOneIsStored() {
        ChangeDeviceMsisdnActivity a = tap(settings("phone", "phone1234"), R.id.btnChangeDeviceMSISDN, ChangeDeviceMsisdnActivity.class);
        assertEquals("+34600222333", text(a, R.id.edtMSISDNPlaceHolder));
        // Three prefixes are offered; position 1 turns 600999888 into +33600999888 in the store.
        assertEquals(3, ((Spinner) a.findViewById(R.id.spinnerPrefix)).getCount());
        select(a, R.id.spinnerPrefix, 1);
        type(a, R.id.edtNewMSISDN, "600999888");
        click(a, R.id.btnChange);
        assertEquals(msg(R.string.deviceMSISDNChangedOK), dialogMessage());
        assertEquals("+33600999888", device("861234567890200").get("Msisdn").getAsString());
        positive();
        type(a, R.id.edtNewMSISDN, "600111000");  // typed but not sent, then the screen is left
        // Calls performPause by reflection to run pause handling, after which the local Details
        // row must still hold the sent number, not the typed but unsent one.
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(a, "performPause");
        android.database.Cursor stored = new UsersSQLiteHelper(a, "DBUsers", null, 1).getReadableDatabase()
                .rawQuery("SELECT currentDevice_MSISDN FROM Details WHERE user = ?", new String[]{"phone"});
        assertTrue(stored.moveToFirst());
        assertEquals("+33600999888", stored.getString(0));
        stored.close();
    }

    @Test
    public void nonNumericPhoneNumberIsRefused() {
        ChangeDeviceMsisdnActivity a = tap(settings("phone", "phone1234"), R.id.btnChangeDeviceMSISDN, ChangeDeviceMsisdnActivity.class);
        type(a, R.id.edtNewMSISDN, "6001x2");
        click(a, R.id.btnChange);
        // The error text is the fieldMustBeNumerical format filled with the msisdn label, and the
        // stored number stays unchanged.
        assertEquals(String.format(msg(R.string.fieldMustBeNumerical), msg(R.string.msisdn)), dialogMessage());
        assertEquals("+34600222333", device("861234567890200").get("Msisdn").getAsString());
    }

    @Test
    public void simOptionsWithACustomApnOpenTheSmsComposerWithTheApnCommand() {
        ChangeSimOptions a = tap(settings("rider", "rider1234"), R.id.btnChangeDeviceMSISDN, ChangeSimOptions.class);
        assertEquals("+34600111222", text(a, R.id.edtMSISDNPlaceHolder));
        Spinner operator = a.findViewById(R.id.spinnerOperador);
        // The operator spinner starts on the entry that matches the device's stored APN.
        assertEquals("Movistar movistar.es", operator.getSelectedItem());
        select(a, R.id.spinnerPrefix, 0); // Andorra, which has no phone prefix
        // The last operator entry is the custom one, which enables the free-text operator and APN
        // fields.
        select(a, R.id.spinnerOperador, operator.getCount() - 1);
        type(a, R.id.editOperator, "Andorra Telecom");
        type(a, R.id.editApn, "internet.ad");
        type(a, R.id.editNumber, "376123456");
        click(a, R.id.btnChange);
        Intent sms = external(a);
        // With a prefix-less country the number is used exactly as typed.
        assertEquals("smsto:376123456", sms.getDataString());
        assertEquals("AT+GTBSI=gmt200,internet.ad,,,,,,,FFFF$", sms.getStringExtra("sms_body"));
        // The server store is updated before the SMS composer returns.
        JsonObject sim = device("861234567890123").getAsJsonObject("sim");
        assertEquals("internet.ad", sim.getAsJsonObject("Apn").get("ApnName").getAsString());
        assertEquals("376123456", sim.get("Msisdn").getAsString());
        // An OK result from the composer triggers the confirmation dialog and the local Devices
        // update.
        shadowOf(a).receiveResult(sms, Activity.RESULT_OK, null);
        settle();
        assertEquals(msg(R.string.changeSimDetails), dialogMessage());
        positive();
        Cursor local = new UsersSQLiteHelper(a, "DBUsers", null, 1).getReadableDatabase()
                .rawQuery("SELECT missdn FROM Devices WHERE imei = ?", new String[]{"861234567890123"});
        assertTrue(local.moveToFirst());
        assertEquals("376123456", local.getString(0)); // the new number, not the old one
    }

    @Test
    public void simPlanChangesRenewsAndChangesTheSimInRenewalMode() {
        ManageSimPlan a = tap(settings("atl", "atl12345"), R.id.btnChangeDeviceMSISDN, ManageSimPlan.class);
        // The plan's start and end dates are shown as day/month/year.
        assertEquals("01/01/2024", text(a, R.id.txtIni));
        assertEquals("31/12/2027", text(a, R.id.txtFi));
        assertTrue(text(a, R.id.valuefechaExp).startsWith(msg(R.string.Tequedan))); // the months left
        ProgressBar used = a.findViewById(R.id.seekBar2);
        // Progress strictly between 0 and max means a partly used plan.
        assertTrue(used.getProgress() > 0 && used.getProgress() < used.getMax());
        // Row 1 changes the plan after confirmation; the store then holds IdPlan 2 and the row
        // label is rebuilt.
        item(a, 1);
        positive();
        assertEquals(msg(R.string.changeSimSuccess), dialogMessage());
        assertEquals(2, device("861234567890300").getAsJsonObject("sim").get("IdPlan").getAsInt());
        AdapterView<?> list = a.findViewById(R.id.list_links);
        assertEquals(msg(R.string.changeto) + " Basic 1 year", list.getAdapter().getItem(1));

        // Row 0, after confirmation, opens the credits purchase page.
        item(a, 0);
        positive();
        Intent shop = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("https://shop.example/credits", shop.getDataString());

        // The last row is renewal: it opens the SIM options screen with the avisoRenove notice,
        // and btnChange2 sends the APN command by SMS.
        item(a, list.getAdapter().getCount() - 1);
        positive();
        ChangeSimOptions sim = next(ChangeSimOptions.class);
        assertEquals(msg(R.string.avisoRenove), dialogMessage());
        click(sim, R.id.btnChange2);
        Intent sms = external(sim);
        assertEquals("SETAPN,movistar.es,MOVISTAR,MOVISTAR", sms.getStringExtra("sms_body"));
        assertEquals(3, device("861234567890300").getAsJsonObject("sim").get("TypeSim").getAsInt());
    }

    @Test
    public void failedPlanChangeIsReported() {
        ManageSimPlan a = tap(settings("atl", "atl12345"), R.id.btnChangeDeviceMSISDN, ManageSimPlan.class);
        device("861234567890300").getAsJsonObject("sim").addProperty("IdPlan", 2); // changed elsewhere meanwhile
        // The store already holds plan 2, so the change is refused and cantchangesimcomercial is
        // shown.
        item(a, 1);
        positive();
        assertEquals(msg(R.string.cantchangesimcomercial), dialogMessage());
    }

    @Test
    public void creditsShowTheCountAndBuyOpensThePurchasePage() {
        ManageCredits a = tap(settings("rider", "rider1234"), R.id.btnManageCredits, ManageCredits.class);
        // The credit count and image come from the rider's device.
        assertEquals("20", text(a, R.id.txtCredits));
        assertTrue(((ImageView) a.findViewById(R.id.iv)).getDrawable() != null);
        a.findViewById(R.id.buttonMoreCredits).performClick();
        assertEquals("https://shop.example/credits", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }

    @Test
    public void inputAndOutputLabelsAndTheInputIconAreStored() {
        ManageIOLabelsActivity a = tap(settings("rider", "rider1234"), R.id.btnManageDigitalIOLabels, ManageIOLabelsActivity.class);
        assertEquals("Alarm", text(a, R.id.edtDigitalInputLabel));
        assertEquals("Output", text(a, R.id.edtDigitalOutputLabel));
        type(a, R.id.edtDigitalInputLabel, "Door");
        GalleryActivity g = tap(a, R.id.imgSen2, GalleryActivity.class);
        RecyclerView grid = g.findViewById(R.id.imagegallery);
        // The gallery offers five icons; tapping the second starts a new labels screen, on which
        // the typed "Door" must survive.
        assertEquals(5, grid.getAdapter().getItemCount());
        grid.getChildAt(1).findViewById(R.id.img).performClick();
        a = next(ManageIOLabelsActivity.class);
        assertEquals("Door", text(a, R.id.edtDigitalInputLabel));
        type(a, R.id.edtDigitalOutputLabel, "Light");
        click(a, R.id.btnChangeDigitalIOLabels);
        assertEquals(msg(R.string.digitalIOChangedOK), dialogMessage());
        String stored = device("861234567890123").getAsJsonArray("settings").toString();
        // Input setting type 42 is stored active with the label and a suffix after '|', and output
        // setting type 43 is stored inactive with the plain label.
        assertTrue(stored, stored.contains("\"TipoConfiguracion\":42,\"Activo\":true,\"Parameters\":\"Door|2\""));
        assertTrue(stored, stored.contains("\"TipoConfiguracion\":43,\"Activo\":false,\"Parameters\":\"Light\""));
    }

    @Test
    public void vehicleProfileIsEditedAndTheOdometerGoesToTheTracker() {
        ChangeVehicleProfile a = tap(settings("rider", "rider1234"), R.id.btnChangeVehicleSettings, ChangeVehicleProfile.class);
        // The make, model and year are loaded from the stored vehicle.
        assertEquals("Honda", ((Spinner) a.findViewById(R.id.spinerMarca)).getSelectedItem());
        assertEquals("PCX 125", ((Spinner) a.findViewById(R.id.spinnerModel)).getSelectedItem());
        assertEquals("2019", text(a, R.id.edtAny));
        select(a, R.id.spinerMarca, 1);
        select(a, R.id.spinnerKilometros, 0); // kilometres (the US locale shows miles)
        type(a, R.id.edtCilindrada, "155");
        type(a, R.id.edtKms, "16000");
        type(a, R.id.edtAny, "2020");
        click(a, R.id.btnNext1);
        // The whole vehicle object is compared exactly; the country and postal code were not
        // edited on this screen.
        assertEquals("{\"IdMarca\":2,\"IdModel\":21,\"Cilindrada\":155,\"Kms\":16000,\"AnyVehiculo\":2020,\"CodiPais\":\"ES\",\"Cp\":\"08007\"}",
                device("861234567890123").get("vehicle").toString());
        Intent sms = external(a);
        assertEquals("smsto:+34600111222", sms.getDataString());
        // The odometer goes to the device's own number as an AT+GTCFG command carrying 16000.
        assertTrue(sms.getStringExtra("sms_body").startsWith("AT+GTCFG=gmt200,,,1,16000,"));
    }

    @Test
    public void vehicleProfileWithAModelButNoMakeOpens() {
        SettingsActivity s = settings("rider", "rider1234");
        // The make is zeroed after settings opened but before the profile screen reads the
        // vehicle.
        device("861234567890123").getAsJsonObject("vehicle").addProperty("IdMarca", 0); // saved without a make
        ChangeVehicleProfile a = tap(s, R.id.btnChangeVehicleSettings, ChangeVehicleProfile.class);
        // The screen still loads and shows the stored year.
        assertEquals("2019", text(a, R.id.edtAny));
    }

    @Test
    public void profileMissing317OnTheProfileScreenAsksForANewOne() {
        olderInstall();
        // An older account lands on OlderVehicleProfile after login; this test leaves it and goes
        // to settings instead.
        next(OlderVehicleProfile.class);
        ChangeVehicleProfile a = tap(open(SettingsActivity.class), R.id.btnChangeVehicleSettings, ChangeVehicleProfile.class);
        // The profile screen reports the missing profile with the NoVehicleP message.
        assertEquals(msg(R.string.NoVehicleP), dialogMessage());
        fillProfile(a);
        click(a, R.id.btnNext1);
        // Saving stores model 21, which comes from the second make.
        assertEquals(21, device("861234567890400").getAsJsonObject("vehicle").get("IdModel").getAsInt());
    }

    @Test
    public void olderAccountWithoutAProfileCompletesItThenGoesOn() {
        olderInstall();
        OlderVehicleProfile a = next(OlderVehicleProfile.class);
        fillProfile(a);
        select(a, R.id.spinnerCountry, 2); // Spain (Andorra, France, Spain)
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // Clears the queue so that next() sees only what saving the profile starts.
        click(a, R.id.btnNext1);
        assertEquals("{\"IdMarca\":2,\"IdModel\":21,\"Cilindrada\":125,\"Kms\":900,\"AnyVehiculo\":2021,\"CodiPais\":\"ES\",\"Cp\":\"08001\"}",
                device("861234567890400").get("vehicle").toString());
        // After saving, the flow continues to the legal notice.
        next(LegalNoticeLoginActivity.class);
    }
}
