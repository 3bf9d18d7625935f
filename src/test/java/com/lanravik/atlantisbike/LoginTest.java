/*
 * Checks the login screen and the screens it leads to against the tracking server: good and bad
 * logins, what happens with no reply, the saved password, access recovery, data protection,
 * registration and help. Tests that stop the server restart it with SAMPLE on the same port in a
 * finally block, so later tests still find it. Each test reads results through dialog messages,
 * queued activity starts and view state after settling.
 */
package com.lanravik.atlantisbike;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.TrackingServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTest {

    /**
     * Button id -1 is AlertDialog.BUTTON_POSITIVE, pressed on the latest dialog and followed by a
     * settle.
     */
    private static void positive() {
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(-1).performClick();
        settle();
    }

    @Test
    public void goodLoginShowsTheLegalNoticeOnceThenTheDeviceOnTheMap() {
        login("demo", "demo1234");
        // The positive answer saves the password, which is why the second login below gets no such
        // dialog.
        positive(); // save the password
        LegalNoticeLoginActivity legal = next(LegalNoticeLoginActivity.class);
        legal.findViewById(R.id.btnAcceptLegalNoticeLogin).performClick();
        next(RouteMapActivity.class);
        // The first marker is the device, at the sample store's position to within 0.0001 degrees.
        Marker device = GoogleMap.last().markers.get(0);
        assertEquals(41.3874, device.getPosition().latitude, 1e-4);
        assertEquals(2.1686, device.getPosition().longitude, 1e-4);

        // The second login goes straight to the map: the legal notice is not shown again.
        login("demo", "demo1234");
        next(RouteMapActivity.class);
    }

    @Test
    public void wrongPasswordOrUnknownUserGetTheServersError() {
        String refused = RuntimeEnvironment.getApplication().getString(R.string.error204);
        login("demo", "nope");
        assertEquals(refused, dialogMessage());
        login("nobody", "demo1234");
        // A wrong password and an unknown user get the same error204 message, so the reply does
        // not tell which field was wrong.
        assertEquals(refused, dialogMessage());
        // Neither refusal starts another screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void quotedPasswordIsRefusedWithoutACall() throws Exception {
        int port = server.getPort();
        // With the server stopped, the error can only come from a check made before any call.
        server.stop();
        try {
            login("demo", "'demo1234");
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error204), dialogMessage());
        } finally {
            server = TrackingServer.start(SAMPLE, port);
        }
    }

    @Test
    public void noReplyLeavesTheLoginScreen() throws Exception {
        int port = server.getPort();
        server.stop();
        try {
            // Clears earlier dialogs so the null check below only sees ones this login opened.
            ShadowDialog.reset();
            login("demo", "demo1234");
            assertNull(ShadowDialog.getLatestDialog());
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        } finally {
            server = TrackingServer.start(SAMPLE, port);
        }
    }

    @Test
    public void savedPasswordFillsTheFormUntilCleared() {
        login("demo", "demo1234");
        positive();
        MainActivity main = open(MainActivity.class);
        assertEquals("demo", ((EditText) main.findViewById(R.id.edtUsername)).getText().toString());
        assertEquals("demo1234", ((EditText) main.findViewById(R.id.edtPassword)).getText().toString());
        View clear = main.findViewById(R.id.btnLimpiarPass);
        // The clear button is shown only while a password is saved.
        assertEquals(View.VISIBLE, clear.getVisibility());
        clear.performClick();
        GlobalVars.setUserDB("");  // the next start is a new process
        GlobalVars.setPasswordDB(null);
        main = open(MainActivity.class);
        assertEquals("", ((EditText) main.findViewById(R.id.edtUsername)).getText().toString());
        assertEquals("", ((EditText) main.findViewById(R.id.edtPassword)).getText().toString());
    }

    @Test
    public void forgottenAccessByUserNameAndByEmail() {
        open(MainActivity.class).findViewById(R.id.btnForgotten).performClick();
        AccessForgottenActivity forgot = next(AccessForgottenActivity.class);
        EditText email = forgot.findViewById(R.id.edtKnownEmail);
        forgot.findViewById(R.id.btnRequestEmail).performClick();
        // An empty email field is refused with the email label formatted into fieldCannotBeEmpty.
        assertEquals(String.format(forgot.getString(R.string.fieldCannotBeEmpty), forgot.getString(R.string.email)), dialogMessage());
        email.setText("demo@example");
        forgot.findViewById(R.id.btnRequestEmail).performClick();
        // An address without a dot in its domain part fails the format check before any request.
        assertEquals(forgot.getString(R.string.emailFormatError), dialogMessage());
        email.setText("demo@example.com");
        forgot.findViewById(R.id.btnRequestEmail).performClick();
        // Only this valid address reaches the server, so a settle is needed before its reply is
        // shown.
        settle();
        assertEquals(forgot.getString(R.string.recoverResultOK), dialogMessage());
        ((EditText) forgot.findViewById(R.id.edtKnownUsername)).setText("nobody");
        forgot.findViewById(R.id.btnRequestUsername).performClick();
        settle();
        // An unknown user name gets a message other than recoverResultOK.
        assertTrue(!forgot.getString(R.string.recoverResultOK).equals(dialogMessage()));
        ((EditText) forgot.findViewById(R.id.edtKnownUsername)).setText("demo");
        forgot.findViewById(R.id.btnRequestUsername).performClick();
        settle();
        assertEquals(forgot.getString(R.string.recoverResultOK), dialogMessage());
    }

    @Test
    public void dataProtectionShowsItsPageAndReadMoreOpensThePolicy() {
        open(MainActivity.class).findViewById(R.id.btnDataP).performClick();
        DataProtectionActivity data = next(DataProtectionActivity.class);
        // The short policy page is loaded from the app's assets.
        assertEquals("file:///android_asset/politic-short-en.html", shadowOf((WebView) data.findViewById(R.id.webView_legal_notice)).getLastLoadedUrl());
        data.findViewById(R.id.btnreadmore).performClick();
        next(PrivacityPoliticActivity.class);
    }

    @Test
    public void newUserAndHelp() {
        MainActivity main = open(MainActivity.class);
        // Clears starts queued while opening the main screen, so next() sees the registration
        // screen.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        main.findViewById(R.id.btnNewUser).performClick();
        next(RegisterStep1NewActivity.class);
        main.findViewById(R.id.btn_ayuda).performClick();
        Intent help = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        // Help opens the manual as an ACTION_VIEW intent whose data ends with the PDF's file name.
        assertTrue(help.getDataString().endsWith("MANUAL_MOTO_ANDROID_ENG.pdf"));
    }
}
