/*
 * Walks the app's registration screens under Robolectric on the register data set. Step 1
 * validates an IMEI, step 2 takes the vehicle and step 3 the user; the tests then read the server
 * store to check the saved device, SIM, vehicle and user lists. Replies arrive at the host's pace,
 * so until() keeps calling settle() for up to 20 seconds, and await() and positive() wait for a
 * dialog whose message starts with the expected text. smsApp() answers the setup SMS composers the
 * app opens and returns their texts. nextOwn() skips other apps' intents before taking the app's
 * next screen.
 */
package com.lanravik.atlantisbike;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.android.gms.maps.GoogleMap;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A new user (with or without a tracker) and a tracker for an open-app account register through the app. */
public class RegistrationTest extends AppTest {

    /**
     * Switches these tests to the registration data set.
     */
    @Override
    protected String dataFile() {
        return "stubs/server/data/register.json";
    }

    private static void type(Activity a, Object... idText) {
        // Arguments come in id and text pairs; an odd count throws at idText[k + 1].
        for (int k = 0; k < idText.length; k += 2) ((EditText) a.findViewById((Integer) idText[k])).setText((String) idText[k + 1]);
    }

    /** Clicks a view, or picks the item at the position of a spinner. */
    private static void tap(Activity a, int id, int... position) {
        // With a position, the spinner's item at that index is selected; with none, the view is
        // clicked. Either way the queued work then runs.
        if (position.length > 0) ((Spinner) a.findViewById(id)).setSelection(position[0]);
        else a.findViewById(id).performClick();
        settle();
    }

    /** Lets the app run until the condition holds (replies come in at the machine's pace). */
    private static void until(BooleanSupplier done) {
        // A 20-second deadline on the wall clock, checked after each settle; when it passes the
        // loop just stops, and the caller's assertion reports the failure.
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) settle();
    }

    /** Waits for the dialog with that message (up to any markup in it). */
    private static void await(int message) {
        // Only the text before the first '<' is compared, so a message resource that contains HTML
        // markup still matches the plain text shown.
        String m = text(message).split("<")[0];
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && String.valueOf(dialogMessage()).startsWith(m));
        // Asserted again so that a timeout fails showing the message that was actually on screen.
        assertTrue(dialogMessage(), dialogMessage().startsWith(m));
    }

    private static void positive(int message) {
        await(message);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    private static Object selected(Activity a, int spinner) {
        // Spinners are filled from replies, so this waits until the spinner has a selected item.
        until(() -> ((Spinner) a.findViewById(spinner)).getSelectedItem() != null);
        return ((Spinner) a.findViewById(spinner)).getSelectedItem();
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static String missing(int field) {
        // Builds the empty-field message from its two fixed halves around the field's label,
        // joined with spaces.
        return text(R.string.fieldCannotBeEmpty1) + " " + text(field) + " " + text(R.string.fieldCannotBeEmpty2);
    }

    /** The SMS app answers the app's composer; returns the texts of all composers opened, newest first. */
    private static List<String> smsApp(Activity a, int result) {
        // Waits until the app has started something for a result, the SMS composer.
        until(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        List<String> bodies = new ArrayList<>();
        Intent i, last = null;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (Intent.ACTION_SENDTO.equals(i.getAction())) bodies.add((last = i).getStringExtra("sms_body")); // not the map's permission request
        }
        // Delivers the result code for the last composer taken, as the SMS app would after a send
        // or a cancel.
        shadowOf(a).receiveResult(last, result, null);
        settle();
        return bodies;
    }

    /** next() once the app has started a screen of its own, past those of other apps opened meanwhile. */
    private static <T extends Activity> T nextOwn(Class<T> expected) {
        org.robolectric.shadows.ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        until(() -> {
            while (app.peekNextStartedActivity() != null && app.peekNextStartedActivity().getComponent() == null) app.getNextStartedActivity();
            return app.peekNextStartedActivity() != null;
        });
        return next(expected);
    }

    private static JsonObject device(String imei) {
        return find("devices", "Imei", imei);
    }

    private static String devicesOf(String user) {
        JsonObject u = find("users", "user", user);
        // null when no such user exists; otherwise the devices array as JSON text, which tests
        // compare as a string.
        return u == null ? null : u.get("devices").toString();
    }

    private static JsonObject find(String list, String key, String value) {
        for (com.google.gson.JsonElement e : server.store().getAsJsonArray(list)) {
            // Returns the first entry whose key, read as a string, equals value, or null if none
            // matches.
            if (e.getAsJsonObject().get(key).getAsString().equals(value)) return e.getAsJsonObject();
        }
        return null;
    }

    /** Step 1 as the login screen's "new user" opens it, with the IMEI sent to ValidateImei. */
    private static RegisterStep1NewActivity step1(String imei) {
        // Opens step 1 directly, with no login screen in front of it.
        RegisterStep1NewActivity s1 = open(RegisterStep1NewActivity.class);
        type(s1, R.id.edtIMEIPlaceHolder, imei);
        tap(s1, R.id.buttonImei);
        return s1;
    }

    /** Step 2 filled in (125 cc, 1000 km or miles, 2020, 08001); returns step 3. */
    private static RegisterStep3NewActivity vehicle(RegisterStep2NewActivity s2, String name) {
        type(s2, R.id.edtDevice, name, R.id.edtCilindrada, "125", R.id.edtKms, "1000", R.id.edtAny, "2020", R.id.edtCodigoPostal, "08001");
        tap(s2, R.id.btnNext1);
        return next(RegisterStep3NewActivity.class);
    }

    private static void register(RegisterStep3NewActivity s3, String user, String alias) {
        // Password and confirmation match, and the email is built from the user name.
        type(s3, R.id.edtUsernamePlaceHolder, user, R.id.edtPasswordPlaceHolder, "pw1234", R.id.edtConfirmPasswordPlaceHolder, "pw1234",
                R.id.edtEmailPlaceHolder, user + "@example.com");
        if (alias != null) type(s3, R.id.edtAliasPlaceHolder, alias);
        // Resets dialog tracking so await sees only the dialogs this registration raises.
        ShadowDialog.reset();
        tap(s3, R.id.btnRegister);
    }

    /** Logs in, saving the password, and passes the legal notice to the map. */
    private static void toTheMap(String user, String password) {
        login(user, password);
        // Waits for the save-password question before accepting it.
        positive(R.string.SavePass);
        nextOwn(LegalNoticeLoginActivity.class).findViewById(R.id.btnAcceptLegalNoticeLogin).performClick();
        nextOwn(RouteMapActivity.class);
    }

    @Test
    public void phoneAndOperatorThenVehicleThenUserRegistersAndTheNewUserLogsIn() {
        RegisterStep1NewActivity s1 = step1("862345678901234"); // ValidateImei 3: number and operator
        positive(R.string.TextRegister);
        selected(s1, R.id.spinnerOperador);
        tap(s1, R.id.spinnerPrefix, 1); // +34 Spain: its operators
        // Choosing Spain reloads the operator list, and its first entry becomes the selection.
        assertEquals("Movistar movistar.es", selected(s1, R.id.spinnerOperador));
        type(s1, R.id.editNumber, "600555666");
        tap(s1, R.id.btnNext1);
        RegisterStep2NewActivity s2 = next(RegisterStep2NewActivity.class);
        tap(s2, R.id.btnNext1);
        // With the form empty, Next reports the missing displacement.
        assertEquals(missing(R.string.Displacement), dialogMessage());
        selected(s2, R.id.spinerMarca);
        tap(s2, R.id.spinerMarca, 1); // Yamaha: its models
        assertEquals("NMAX 125", selected(s2, R.id.spinnerModel));
        tap(s2, R.id.spinnerKilometros, 1); // miles
        RegisterStep3NewActivity s3 = vehicle(s2, "Moto");
        register(s3, "newbie", null);
        // 1000 typed with miles selected is sent as 1609, so the conversion happens before the SMS
        // is built.
        assertEquals("[AT+GTCFG=gmt200,,,1,1609,,,,,,,,,,,,,,,,,FFFF$, AT+GTBSI=gmt200,movistar.es,MOVISTAR,MOVISTAR,,,,,FFFF$]",
                smsApp(s3, Activity.RESULT_OK).toString()); // newest first: the odometer in km, the APN
        positive(R.string.smsSentOk);
        next(MainActivity.class);
        assertEquals("+34600555666", device("862345678901234").get("Msisdn").getAsString());
        // Kms is stored as 1609 as well, and CodiPais is US although +34 was chosen for the
        // number.
        assertEquals("{\"IdMarca\":2,\"IdModel\":21,\"Cilindrada\":125,\"Kms\":1609,\"AnyVehiculo\":2020,\"CodiPais\":\"US\",\"Cp\":\"08001\"}",
                device("862345678901234").get("vehicle").toString());
        toTheMap("newbie", "pw1234");
        // The new user's map shows a single marker, the tracker just registered.
        assertEquals(1, GoogleMap.last().markers.size());
    }

    @Test
    public void phoneOnlyWithAPendingSimActivatesItAndACancelledSmsIsAnError() {
        RegisterStep1NewActivity s1 = step1("862345678901235"); // ValidateImei 1: number only
        positive(R.string.TextRegister);
        // the phone's country (US) comes first; its prefix is empty and adds nothing to the number
        assertEquals("  United States", selected(s1, R.id.spinnerPrefix));
        tap(s1, R.id.btnNext1);
        assertEquals(missing(R.string.msisdn), dialogMessage());
        // A number typed without a prefix is stored just as typed.
        type(s1, R.id.editNumber, "2025550123");
        tap(s1, R.id.btnNext1);
        RegisterStep3NewActivity s3 = vehicle(nextOwn(RegisterStep2NewActivity.class), "Moto");
        register(s3, "newbie", null);
        positive(R.string.infoEmnify1); // the data SIM is activated (ChangeSIMservice), then the setup SMS
        // Only the odometer command is sent, and 1000 stays 1000 because miles were not chosen;
        // the composer is then cancelled.
        assertEquals("[AT+GTCFG=gmt200,,,1,1000,,,,,,,,,,,,,,,,,FFFF$]", smsApp(s3, Activity.RESULT_CANCELED).toString());
        JsonObject sim = device("862345678901235").getAsJsonObject("sim"); // activated
        // Activation leaves Status at 1 and PendingActivateSim at 0.
        assertEquals("1 0", sim.get("Status") + " " + sim.get("PendingActivateSim"));
        assertEquals("2025550123", device("862345678901235").get("Msisdn").getAsString());
        // The cancelled SMS ends in the send-error dialog.
        await(R.string.smsSentError);
    }

    @Test
    public void concoxWithImeiOnlyGetsItsSetupByGprs() {
        step1("358765432100001"); // ValidateImei 2: nothing more to ask
        positive(R.string.TextRegister);
        register(vehicle(nextOwn(RegisterStep2NewActivity.class), "Scooter"), "newbie", "rider");
        JsonObject d = device("358765432100001");
        // The GPRS setup command is queued on the device in the store once the reply is processed,
        // so the test waits for it.
        until(() -> d.getAsJsonArray("commands").size() > 0);
        // The expected command comes from ATLProtocol itself, so the check follows the app's own
        // command format.
        assertEquals(ATLProtocol.getLowRegisterCommandConc(54, 1000), d.getAsJsonArray("commands").get(0).getAsJsonObject().get("msg").getAsString());
        assertEquals("+33600000001", d.get("Msisdn").getAsString());
        positive(R.string.registerOK);
        next(MainActivity.class);
        // The new user's device list holds exactly this IMEI.
        assertEquals("[\"358765432100001\"]", devicesOf("newbie"));
    }

    @Test
    public void withoutImeiAnOpenAppAccountIsRegistered() {
        // An empty IMEI is refused with error201, after which the test takes the no-IMEI path.
        RegisterStep1NewActivity s1 = step1("");
        await(R.string.error201);
        tap(s1, R.id.btnNoImei);
        positive(R.string.infoOpenAPP);
        RegisterStep2NewActivity s2 = next(RegisterStep2NewActivity.class);
        tap(s2, R.id.btnNext1);
        assertEquals(missing(R.string.deviceName), dialogMessage());
        register(vehicle(s2, "My phone"), "walker", null);
        positive(R.string.registerOK);
        next(MainActivity.class);
        // Strips brackets and quotes from the one-element list to get the IMEI the server
        // generated.
        String imei = devicesOf("walker").replaceAll("[\\[\\]\"]", "");
        // The generated device's type and name are checked in the store.
        assertEquals(56, device(imei).get("DeviceTypeId").getAsInt());
        assertEquals("My phone", device(imei).get("DeviceName").getAsString());
    }

    @Test
    public void unknownImeiExistingUserAndExistingAliasAreRefused() {
        RegisterStep1NewActivity s1 = step1("862345678901299");
        // An IMEI unknown to the server is refused with error301; a known one is then entered on
        // the same screen.
        await(R.string.error301);
        type(s1, R.id.edtIMEIPlaceHolder, "358765432100001");
        tap(s1, R.id.buttonImei);
        positive(R.string.TextRegister);
        RegisterStep3NewActivity s3 = vehicle(nextOwn(RegisterStep2NewActivity.class), "Scooter");
        // The user name demo already exists in the data, so the registration is refused.
        register(s3, "demo", "rider");
        await(R.string.usernameExists);
        // A fresh user name with a taken alias is refused next.
        register(s3, "newbie", "friendy");
        await(R.string.aliasExists);
        // Neither attempt created the user.
        assertEquals(null, devicesOf("newbie"));
    }

    @Test
    public void openAppAccountRegistersATrackerThatShowsAfterTheNextLogin() {
        toTheMap("opener", "open1234");
        tap(open(SettingsActivity.class), R.id.btnBuy); // settings as the map's menu opens it
        Register1OpenActivity r1 = nextOwn(Register1OpenActivity.class);
        type(r1, R.id.edtIMEIPlaceHolder, "862345678901235");
        tap(r1, R.id.buttonImei);
        positive(R.string.TextRegister);
        selected(r1, R.id.spinnerPrefix);
        tap(r1, R.id.spinnerPrefix, 1); // +34 Spain
        type(r1, R.id.editNumber, "600555666");
        tap(r1, R.id.btnNext1);
        Register2OpenActivity r2 = next(Register2OpenActivity.class); // the vehicle profile fills the form
        assertEquals("NMAX 125", selected(r2, R.id.spinnerModel));
        // Only the km field is changed; the other fields stay as filled in.
        type(r2, R.id.edtKms, "3500");
        tap(r2, R.id.btnNext1);
        positive(R.string.infoEmnify1); // the data SIM is activated, then the setup SMS
        // A result of OK leads to the SIM check and the success dialog.
        smsApp(r2, Activity.RESULT_OK);
        assertEquals(1, device("862345678901235").getAsJsonObject("sim").get("Status").getAsInt());
        positive(R.string.smsSentOk);
        next(MainActivity.class);
        assertEquals("[\"862345678901235\"]", devicesOf("opener"));
        assertEquals("+34600555666", device("862345678901235").get("Msisdn").getAsString());
        // The second login goes straight to the map, which now shows the tracker as its only
        // marker.
        login("opener", "open1234");
        nextOwn(RouteMapActivity.class);
        assertEquals(1, GoogleMap.last().markers.size());
    }
}
