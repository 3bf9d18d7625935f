/*
 * Robolectric tests for the settings screen and the account screens it leads to. They cover which
 * buttons open which screens or stay disabled for each kind of account, the about screen, the
 * legal pages in the device language, email and password changes, and the list of notification
 * phones. Each test logs in through the app against the seeded settings data, often going on to
 * the map and its settings menu. It then checks started intents, dialog messages, the JSON store
 * and the local SQLite users table. Server replies can take several settle rounds, so await polls
 * a condition instead of settling once.
 */
package com.lanravik.atlantisbike;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTest {

    @Override
    protected String dataFile() {
        return "stubs/server/data/settings.json";  // users demo, friend (CONCOX), promo, open, atl (ATL100, comType 1)
    }

    /**
     * The ATL100 flag is static, so it is cleared before each test, as a new launch would have it.
     */
    @Before
    public void freshProcess() {
        GlobalVars.setATL100(false);
    }

    /** Settles until done (replies are slow on a loaded host). */
    private static void await(java.util.function.BooleanSupplier done) {
        // Runs at most 15 settle rounds and stops as soon as done is true. On timeout it returns
        // quietly and leaves the next assert to fail.
        for (int i = 0; i < 15 && !done.getAsBoolean(); i++) settle();
    }

    /** Taps a button that calls the server and returns the message of the dialog that answers. */
    private static String answer(Activity a, int button) {
        // The dialog from before the tap is kept so the wait ends only when a different dialog
        // object appears.
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        a.findViewById(button).performClick();
        await(() -> ShadowDialog.getLatestDialog() != before);
        return dialogMessage();
    }

    private static void loggedIn(String user, String password) {
        // Clearing the recorded dialogs makes the wait below see only the dialog that answers the
        // login.
        ShadowDialog.reset();
        login(user, password);
        await(() -> ShadowDialog.getLatestDialog() != null);
        positive();
    }

    private static void positive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(-1).performClick();
        settle();
    }

    /**
     * Logs in (saving the password), accepts the legal notice and waits for the device on the map.
     * The caller leaves the map, pausing it as the system would (its refresh timer would go on).
     */
    private static ActivityController<RouteMapActivity> map(String user, String password) {
        loggedIn(user, password);
        next(LegalNoticeLoginActivity.class).findViewById(R.id.btnAcceptLegalNoticeLogin).performClick();
        // The map is built from the intent the notice started, so that intent's extras reach it.
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<RouteMapActivity> map = Robolectric.buildActivity(RouteMapActivity.class, i).setup();
        // Waits until a map exists and holds at least one marker.
        await(() -> com.google.android.gms.maps.GoogleMap.last() != null && !com.google.android.gms.maps.GoogleMap.last().markers.isEmpty());
        return map;
    }

    private static SettingsActivity settings(String user, String password) {
        ActivityController<RouteMapActivity> map = map(user, password);
        shadowOf(map.get()).clickMenuItem(R.id.action_settings);
        // The click comes before the pause, as on a device: the settings screen is started first
        // and then the map pauses.
        map.pause();
        return next(SettingsActivity.class);
    }

    /** For promo and open-app accounts the map's menu is off at present, so the screen is opened as it would be. */
    private static SettingsActivity settingsOf(String user, String password) {
        map(user, password).pause();
        return open(SettingsActivity.class);
    }

    /**
     * Consumes and returns the intent the click started, or null if it started none.
     */
    private static Intent tap(Activity a, int button) {
        a.findViewById(button).performClick();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static void opens(Activity a, int button, Class<?> screen) {
        assertEquals(screen.getName(), tap(a, button).getComponent().getClassName());
    }

    /**
     * Buttons disabled for both the promo and the open-app accounts. Each of those tests checks
     * its own extra buttons separately.
     */
    static final int[] OPEN_OFF = {R.id.btnChangeDeviceMSISDN, R.id.btnChangeDeviceName, R.id.btnManageAppDevices,
            R.id.btnManageDigitalIOLabels, R.id.btnManageCommMethod, R.id.btnChangeUserAvisos, R.id.btnManageCredits,
            R.id.btnManageSound, R.id.btnBatteryStopped};

    private static void off(Activity a, int... buttons) {
        for (int id : buttons) assertFalse(a.findViewById(id).isEnabled());
    }

    private static JsonObject demo() {
        return server.store().getAsJsonArray("users").get(0).getAsJsonObject();
    }

    private static String localEmail() {
        // Opens the local users database by name and version 1, as the app does, and reads the
        // email saved for the demo user. It returns null when there is no row.
        Cursor c = new UsersSQLiteHelper(RuntimeEnvironment.getApplication(), "DBUsers", null, 1).getReadableDatabase()
                .rawQuery("SELECT currentEmail FROM Details WHERE user = ?", new String[]{"demo"});
        return c.moveToFirst() ? c.getString(0) : null;
    }

    @Test
    public void eachButtonOpensItsScreen() {
        SettingsActivity s = settings("demo", "demo1234");
        Intent sim = tap(s, R.id.btnChangeDeviceMSISDN);  // comType 3
        assertEquals(ChangeSimOptions.class.getName(), sim.getComponent().getClassName());
        // The default of true means this passes only if renoveSIM is present and false.
        assertFalse(sim.getBooleanExtra("renoveSIM", true));
        // buttons and screens are parallel arrays, so index i of one must match index i of the
        // other.
        int[] buttons = {R.id.btnChangeDeviceName, R.id.btnChangeVehicleSettings, R.id.btnManageAppDevices, R.id.btnManageDigitalIOLabels,
                R.id.btnManageCommMethod, R.id.btnManageCredits, R.id.btnManageSound, R.id.btnBatteryStopped, R.id.btnChangeUserEmail,
                R.id.btnChangeUserPassword, R.id.btnChangeUserAvisos, R.id.btnAmigos, R.id.btnCursas, R.id.btnPrivacity,
                R.id.btnLegalNotice, R.id.btnAboutUs};
        Class<?>[] screens = {ChangeDeviceNameActivity.class, ChangeVehicleProfile.class, ManageNotificationsActivity.class,
                ManageIOLabelsActivity.class, ManageCommMethodActivity.class, ManageCredits.class, ManageSound.class,
                ManageConsumption.class, ChangeUserEmailActivity.class, ChangeUserPasswordActivity.class,
                CirculoConfianzaActivity.class, FriendsActivity.class, CursesActivity.class, PrivacityPoliticActivity.class,
                LegalNoticeActivity.class, AboutUsActivity.class};
        for (int i = 0; i < buttons.length; i++) opens(s, buttons[i], screens[i]);
        // A full account has no buy button in its layout.
        assertNull(s.findViewById(R.id.btnBuy));
    }

    @Test
    public void promoAccountGetsTheNoticeAndItsButtonsDisabled() {
        SettingsActivity s = settingsOf("promo", "promo1234");
        // The promo account gets an info dialog as soon as the screen opens.
        assertEquals(s.getString(R.string.InfoOpen2), dialogMessage());
        off(s, OPEN_OFF);
        // Unlike the open-app account, promo also cannot change email, password, vehicle or
        // friends.
        off(s, R.id.btnChangeUserEmail, R.id.btnChangeUserPassword, R.id.btnChangeVehicleSettings, R.id.btnAmigos);
        assertNull(s.findViewById(R.id.btnBuy));
        opens(s, R.id.btnAboutUs, AboutUsActivity.class);
    }

    @Test
    public void openAppAccountCanBuyAndChangeItsAccount() {
        SettingsActivity s = settingsOf("open", "open1234");
        off(s, OPEN_OFF);
        // Only the open-app account gets the buy button, which leads to registration.
        opens(s, R.id.btnBuy, Register1OpenActivity.class);
        opens(s, R.id.btnChangeUserEmail, ChangeUserEmailActivity.class);
        opens(s, R.id.btnChangeVehicleSettings, ChangeVehicleProfile.class);
    }

    @Test
    public void comTypePicksTheSimScreenAndDeviceTypeTheSoundScreen() {
        SettingsActivity s = settings("friend", "friend1234");  // CONCOX, comType 2
        Intent sim = tap(s, R.id.btnChangeDeviceMSISDN);
        assertEquals(ManageSimPlan.class.getName(), sim.getComponent().getClassName());
        // The default of false means this passes only if renoveSIM is present and true.
        assertTrue(sim.getBooleanExtra("renoveSIM", false));
        opens(s, R.id.btnManageSound, ManageSoundC.class);
        assertFalse(s.findViewById(R.id.btnManageCommMethod).isEnabled());
        // A second login in the same test replaces the first. comType 1 leads to the plain MSISDN
        // screen.
        s = settings("atl", "atl1234");  // comType 1
        opens(s, R.id.btnChangeDeviceMSISDN, ChangeDeviceMsisdnActivity.class);
    }

    @Test
    public void anotherDeviceTypesLoginClearsTheAtl100Flag() {
        // The atl account's login sets the static ATL100 flag.
        loggedIn("atl", "atl1234");
        assertTrue(GlobalVars.getATL100());
        login("demo", "demo1234");  // same process; the password answer is already stored
        // Waits for the second login to start its next screen before reading the flag.
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertFalse(GlobalVars.getATL100());
    }

    @Test
    public void aboutUsShowsTheVersionTheCompanyAndTheDeviceTable() {
        SettingsActivity s = settings("atl", "atl1234");
        s.findViewById(R.id.btnAboutUs).performClick();
        AboutUsActivity about = next(AboutUsActivity.class);
        assertEquals("v 2.9.6.4", ((TextView) about.findViewById(R.id.txtversion)).getText().toString());
        // The company web link starts a VIEW intent for the site.
        Intent web = tap(about, R.id.txtHttpMailAtlantis);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://www.company.example", web.getDataString());
        // After an atl login, the device menu item opens the ATL100 device table.
        shadowOf(about).clickMenuItem(R.id.action_device);
        assertEquals(DeviceTableActivityATL100.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Sets the default locale only while the screen is built, and restores it in finally so a
     * failing open cannot leave it changed for later tests. Returns the asset URL the WebView
     * loaded last.
     */
    private static String page(Class<? extends Activity> screen, Locale locale) {
        Locale before = Locale.getDefault();
        Locale.setDefault(locale);
        try {
            return shadowOf((WebView) open(screen).findViewById(R.id.webView_legal_notice)).getLastLoadedUrl();
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void legalNoticeAndPrivacyPolicyInTheDeviceLanguage() {
        // Catalan and Spanish each have their own page. French falls back to the English page.
        assertEquals("file:///android_asset/legal-ca.html", page(LegalNoticeActivity.class, new Locale("ca")));
        assertEquals("file:///android_asset/legal-es.html", page(LegalNoticeActivity.class, new Locale("es")));
        assertEquals("file:///android_asset/legal-en.html", page(LegalNoticeActivity.class, Locale.FRENCH));
        assertEquals("file:///android_asset/politic-ca.html", page(PrivacityPoliticActivity.class, new Locale("ca")));
        assertEquals("file:///android_asset/politic-es.html", page(PrivacityPoliticActivity.class, new Locale("es")));
        assertEquals("file:///android_asset/politic-en.html", page(PrivacityPoliticActivity.class, Locale.ENGLISH));
    }

    @Test
    public void changeEmailChecksTheFormatStoresTheNewAddressAndKeepsItWhenRefused() {
        loggedIn("demo", "demo1234");
        ActivityController<ChangeUserEmailActivity> c = Robolectric.buildActivity(ChangeUserEmailActivity.class).setup();
        ChangeUserEmailActivity a = c.get();
        EditText email = a.findViewById(R.id.edtEmailPlaceHolder);
        email.setText("demo@mail");
        // A malformed address is refused by the screen before any request, so the stored email
        // stays the same.
        assertEquals(a.getString(R.string.emailFormatError), answer(a, R.id.btnChangeEmail));
        assertEquals("demo@example.com", demo().get("email").getAsString());  // no call
        email.setText("new@mail.com");
        assertEquals(a.getString(R.string.userEmailChangedOK), answer(a, R.id.btnChangeEmail));
        assertEquals("new@mail.com", demo().get("email").getAsString());
        // A change the server accepts is also written to the local users table.
        assertEquals("new@mail.com", localEmail());
        // Changing the stored password makes the server refuse the next change with the error204
        // message.
        demo().addProperty("password", "changed-elsewhere");
        email.setText("other@mail.com");
        assertEquals(a.getString(R.string.error204), answer(a, R.id.btnChangeEmail));
        // Even after the refusal and the pause, the local table keeps the last accepted address.
        c.pause();
        assertEquals("new@mail.com", localEmail());
    }

    /**
     * The confirm field gets the same new value, so only the current password can make the change
     * fail.
     */
    private static void changePassword(ChangeUserPasswordActivity a, String current, String next) {
        ((EditText) a.findViewById(R.id.edtCurrentPasswordPlaceholder)).setText(current);
        ((EditText) a.findViewById(R.id.edtNewPasswordPlaceholder)).setText(next);
        ((EditText) a.findViewById(R.id.edtConfirmDesiredPassword)).setText(next);
        answer(a, R.id.btnChangePassword);
    }

    /** The login form as a new start of the app fills it. */
    private static MainActivity restart() {
        // Clearing the user and password held in memory makes the login form fill itself from
        // saved data, as on a fresh start. The intents that screen starts are discarded.
        GlobalVars.setUserDB("");
        GlobalVars.setPasswordDB(null);
        MainActivity main = open(MainActivity.class);
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return main;
    }

    @Test
    public void wrongCurrentPasswordIsRefusedAndNotKept() {
        loggedIn("demo", "demo1234");
        ActivityController<ChangeUserPasswordActivity> c = Robolectric.buildActivity(ChangeUserPasswordActivity.class).setup();
        changePassword(c.get(), "wrong", "newpass1");
        assertEquals(c.get().getString(R.string.error204), dialogMessage());
        c.pause();
        // A refused change leaves the saved password as it was.
        assertEquals("demo1234", ((EditText) restart().findViewById(R.id.edtPassword)).getText().toString());
    }

    @Test
    public void newPasswordIsUsedNextTimeAndTheBoxSavesOrForgetsIt() {
        loggedIn("demo", "demo1234");
        ChangeUserPasswordActivity a = Robolectric.buildActivity(ChangeUserPasswordActivity.class).setup().get();
        CheckBox remember = a.findViewById(R.id.checkBoxRecordar);
        // The box starts checked after a login that saved the password.
        assertTrue(remember.isChecked());
        changePassword(a, "demo1234", "newpass1");
        assertEquals(a.getString(R.string.userPasswordChangedOK), dialogMessage());
        assertEquals("newpass1", demo().get("password").getAsString());
        // Unchecking and checking again saves the new password, which the restarted login form
        // then shows.
        remember.setChecked(false);
        remember.setChecked(true);
        MainActivity main = restart();
        assertEquals("newpass1", ((EditText) main.findViewById(R.id.edtPassword)).getText().toString());
        // Logging in with the new password reaches the legal notice, so the server accepts it.
        main.findViewById(R.id.btnLogin).performClick();
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        next(LegalNoticeLoginActivity.class);
        // Unchecking the box on a new password screen forgets the saved password, so the next
        // login form is empty.
        remember = Robolectric.buildActivity(ChangeUserPasswordActivity.class).setup().get().findViewById(R.id.checkBoxRecordar);
        remember.setChecked(false);
        assertEquals("", ((EditText) restart().findViewById(R.id.edtPassword)).getText().toString());
    }

    /** The list of phones once the reply has filled it. */
    private static ListView phones(ManageNotificationsActivity m) {
        ListView list = m.findViewById(R.id.list_devices);
        // The adapter is set only when the reply arrives, so waiting for it is the readiness
        // check.
        await(() -> list.getAdapter() != null);
        return list;
    }

    @Test
    public void phonesListMakeOneTheReceiverAndForgetOne() {
        settings("demo", "demo1234").findViewById(R.id.btnManageAppDevices).performClick();
        ManageNotificationsActivity m = next(ManageNotificationsActivity.class);
        ListView list = phones(m);
        assertEquals(3, list.getAdapter().getCount());  // two known phones and this one
        assertEquals("Old iPhone", list.getAdapter().getItem(1));
        // Position 1 opens the detail screen of the second phone.
        list.performItemClick(null, 1, 1);
        AppDeviceDetailActivity detail = next(AppDeviceDetailActivity.class);
        assertEquals("iOS", ((TextView) detail.findViewById(R.id.txtIos)).getText().toString());
        // That phone does not receive notifications yet.
        assertEquals(detail.getString(R.string.no), ((TextView) detail.findViewById(R.id.txtYes)).getText().toString());
        assertEquals(detail.getString(R.string.setAsDefaultNotificationsDeviceOK), answer(detail, R.id.btnNotifications));
        // Accepting the success dialog leads back to a new phones screen, which is taken with
        // next().
        positive();
        m = next(ManageNotificationsActivity.class);
        phones(m).performItemClick(null, 0, 0);
        // The phone at index 1 is now the receiver and the one at index 0 no longer is, read from
        // the screen's devUserList.
        assertTrue(m.devUserList.get(1).pushReception);
        assertFalse(m.devUserList.get(0).pushReception);
        detail = next(AppDeviceDetailActivity.class);
        // Forgetting the first phone leaves two, and the phone that was at index 1 moves to index
        // 0.
        assertEquals(detail.getString(R.string.forgetPhoneOK), answer(detail, R.id.btnForget));
        positive();
        m = next(ManageNotificationsActivity.class);
        assertEquals(2, phones(m).getAdapter().getCount());
        assertEquals("Old iPhone", m.devUserList.get(0).deviceDesc);
    }

    @Test
    public void phonesListShowsTheServersErrorOrNothing() {
        loggedIn("demo", "demo1234");
        // An empty appDevices array gives an empty list and no dialog.
        demo().add("appDevices", new JsonArray());  // all forgotten from another phone
        ShadowDialog.reset();
        assertEquals(0, phones(open(ManageNotificationsActivity.class)).getAdapter().getCount());
        assertNull(ShadowDialog.getLatestDialog());
        // A password changed elsewhere makes the list request fail, and the screen shows the
        // error204 message instead.
        demo().addProperty("password", "changed-elsewhere");
        open(ManageNotificationsActivity.class);
        await(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error204), dialogMessage());
    }
}
