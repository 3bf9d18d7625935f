/*
 * Drives the friends and trust-circle screens end to end against the test server's JSON store.
 * Each test logs in, goes from the map through settings to one screen, works its views and
 * dialogs, then checks both what the screen shows and what the store now holds. The static map
 * controller is shared by enter and leaveTheMap, so whatever map a test reached is paused and
 * stopped before settings opens and again after the test. Friend links are written straight into
 * the store with link before login, so the screens load them as if they had been sent earlier.
 */
package com.lanravik.atlantisbike;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.PhoneContacts;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FriendsTest extends AppTest {
    /** The map shown last; paused when the user leaves it, as the system does, which stops its refresh timer. */
    private static ActivityController<RouteMapActivity> map;

    private static Dialog dialog() { return ShadowDialog.getLatestDialog(); }
    private static String str(int id) { return RuntimeEnvironment.getApplication().getString(id); }
    /**
     * Looks the id up in an activity or a dialog; any other object is cast to View, so passing
     * something else throws ClassCastException.
     */
    private static <V extends View> V view(Object in, int id) {
        return in instanceof Activity ? ((Activity) in).findViewById(id)
                : in instanceof Dialog ? ((Dialog) in).findViewById(id) : ((View) in).findViewById(id);
    }
    private static void type(Object in, int id, String text) { ((EditText) view(in, id)).setText(text); }
    private static void tick(Object in, int id, boolean on) { ((CompoundButton) view(in, id)).setChecked(on); }
    private static String text(Object in, int id) { return ((TextView) view(in, id)).getText().toString(); }

    /**
     * Settles after every click so that a request the click starts has its reply handled before
     * the test reads the screen.
     */
    private static void click(Object in, int id) {
        view(in, id).performClick();
        settle();
    }


    /** Lets replies come in until done (a loaded machine needs more than one settle). */
    private static void until(BooleanSupplier done) {
        // Stops after 8 settles without failing, so a reply that never comes shows up as the
        // caller's next assertion failing rather than as a hang.
        for (int k = 0; k < 8 && !done.getAsBoolean(); k++) settle();
    }

    /** Logs in as a user would and arrives at the map. */
    private static RouteMapActivity enter(String user) {
        login(user, user + "1234");
        until(() -> {
            // Any dialog still showing while waiting gets its positive button, and waiting ends
            // once some activity start is queued.
            if (dialog() != null && dialog().isShowing()) press(AlertDialog.BUTTON_POSITIVE); // save the password
            return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
        });
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The legal notice comes between login and the map only on a user's first login, so it is
        // accepted here and the start that follows is taken instead.
        if (i.getComponent().getClassName().equals(LegalNoticeLoginActivity.class.getName())) {
            Robolectric.buildActivity(LegalNoticeLoginActivity.class, i).setup().get().findViewById(R.id.btnAcceptLegalNoticeLogin).performClick();
            i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertEquals(RouteMapActivity.class.getName(), i.getComponent().getClassName());
        // Kept in the static field so that leaveTheMap can pause it later.
        map = Robolectric.buildActivity(RouteMapActivity.class, i).setup();
        settle();
        return map.get();
    }

    @After
    public void leaveTheMap() {
        // Pause before stop follows the order the system uses when the user leaves a screen.
        if (map != null) map.pause().stop();
        map = null;
    }

    /** Logs in, then map → settings → the settings button. */
    private <T extends Activity> T fromSettings(String user, int button, Class<T> screen) {
        shadowOf(enter(user)).clickMenuItem(R.id.action_settings);
        // The map is left as soon as settings opens, so its refresh stops before the next screen
        // loads.
        leaveTheMap();
        next(SettingsActivity.class).findViewById(button).performClick();
        T a = next(screen);
        // Waits until the screen has its data; only FriendsActivity and CirculoConfianzaActivity
        // are handled, and any other screen type fails the cast.
        until(() -> a instanceof FriendsActivity ? ((FriendsActivity) a).Myprofile != null : ((CirculoConfianzaActivity) a).listAvisos != null);
        return a;
    }

    private static JsonArray links() { return server.store().getAsJsonArray("friends"); }
    private static JsonObject demo() { return server.store().getAsJsonArray("users").get(0).getAsJsonObject(); }
    private static TableLayout table(Activity a, int id) { return a.findViewById(id); }
    /**
     * Reads the tv_no text of one row; the friends tables show aliases there, for example
     * "friendy" or "demo".
     */
    private static String rowText(TableLayout t, int row) { return text(t.getChildAt(row), R.id.tv_no); }

    private static int icon(TableLayout t, int row) {
        // Returns the resource id the row's icon was made from, which is how the tests tell one
        // friend's colour from another.
        return shadowOf(((ImageView) t.getChildAt(row).findViewById(R.id.imageView2)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Adds a link between two profile ids. In these tests state 0 is a pending request, listed as
     * sent for from and received for to, and state 1 is an accepted friendship. Both visibility
     * and location flags start true on each side.
     */
    private static void link(int from, int to, int state) {
        links().add(JsonParser.parseString("{\"from\":" + from + ",\"to\":" + to + ",\"state\":" + state + ",\"date\":\"01/06/2024\","
                + "\"fromVisible\":true,\"fromLocation\":true,\"toVisible\":true,\"toLocation\":true}"));
    }

    @Test
    public void profileSharingAndARequestByAlias() {
        FriendsActivity friends = fromSettings("demo", R.id.btnAmigos, FriendsActivity.class);
        // Name and short info are the values the sample store holds for demo.
        assertEquals("demo Rides around Barcelona", text(friends, R.id.txtNomPerfil) + " " + text(friends, R.id.txtInfo));
        click(friends, R.id.btnConfigProfile);
        type(dialog(), R.id.edtProfileInfo, "Weekend rides");
        click(dialog(), R.id.btnUpadateProfile);
        assertEquals("Weekend rides", demo().get("ShortProfileInfo").getAsString());
        assertEquals("Weekend rides", text(friends, R.id.txtInfo));
        tick(friends, R.id.swiLoc, false);
        settle();
        // Ticking the switch saves at once, with no update button.
        assertFalse(demo().get("ShareLocationEnabled").getAsBoolean());
        click(friends, R.id.btnNew);
        Dialog ask = dialog();
        type(ask, R.id.edtAliasB, "nobody");
        click(ask, R.id.buttonAdd);
        // An alias no user has is answered with error329, and no link is stored.
        assertEquals(str(R.string.error329), dialogMessage());
        assertEquals(0, links().size());
        type(ask, R.id.edtAliasB, "friendy");
        click(ask, R.id.buttonAdd);
        assertEquals(str(R.string.okrequest), dialogMessage());
        // The request shows up in the sent table without reopening the screen.
        assertEquals("friendy", rowText(table(friends, R.id.tableLayoutSend), 0));
    }

    @Test
    public void anAcceptedRequestShowsTheFriendOnTheOthersMap() {
        // A pending request from demo (1001) to friend (1002), made before friend logs in.
        link(1001, 1002, 0);
        FriendsActivity friends = fromSettings("friend", R.id.btnAmigos, FriendsActivity.class);
        TableLayout received = table(friends, R.id.tableLayout);
        assertEquals("demo", rowText(received, 0));
        received.getChildAt(0).performClick();
        // The positive button accepts; the row moves from the received table to the accepted one.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(str(R.string.managedrequest2), dialogMessage());
        assertEquals(0, received.getChildCount());
        assertEquals("demo", rowText(table(friends, R.id.tableLayoutAcept), 0));
        // Logs demo in again, so the map now built is demo's.
        enter("demo");
        boolean seen = false;
        for (Marker m : GoogleMap.last().markers) {
            // A friend's marker is tagged with their profile id and "FRIEND", and must sit at the
            // friend's stored latitude to within 0.001.
            seen |= "1002/FRIEND".equals(m.getTag()) && Math.abs(m.getPosition().latitude - 48.8566) < 1e-3;
        }
        assertTrue("friendy on demo's map", seen);
    }

    @Test
    public void aRejectedOrCancelledRequestLeavesNoFriend() {
        link(1001, 1002, 0);
        FriendsActivity friends = fromSettings("friend", R.id.btnAmigos, FriendsActivity.class);
        table(friends, R.id.tableLayout).getChildAt(0).performClick();
        // The negative button rejects, and the link is removed from the store rather than kept
        // with another state.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(str(R.string.managedrequest), dialogMessage());
        assertEquals(0, links().size());
        assertEquals(0, table(friends, R.id.tableLayoutAcept).getChildCount());
        link(1001, 1002, 0);
        friends = fromSettings("demo", R.id.btnAmigos, FriendsActivity.class);
        // Seen from the sender's side, the same kind of request sits in the sent table; confirming
        // there cancels it and also removes the link.
        table(friends, R.id.tableLayoutSend).getChildAt(0).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, links().size());
        assertEquals(0, table(friends, R.id.tableLayoutSend).getChildCount());
    }

    @Test
    public void friendOptionsColoursAndDelete() {
        // A third user, 1003, so that demo has two accepted friends to tell apart.
        server.store().getAsJsonArray("users").add(JsonParser.parseString("{\"user\":\"third\",\"password\":\"third1234\","
                + "\"alias\":\"tercer\",\"IdProfile\":1003,\"ShortProfileInfo\":\"\",\"ShareLocationEnabled\":true,\"devices\":[]}"));
        link(1001, 1002, 1);
        // Here demo is the to side, so demo's friends are one link it sent and one it received.
        link(1003, 1001, 1);
        TableLayout accepted = table(fromSettings("demo", R.id.btnAmigos, FriendsActivity.class), R.id.tableLayoutAcept);
        assertEquals(R.mipmap.friends_1, icon(accepted, 0));  // each friend its own colour
        assertEquals(R.mipmap.friend_2, icon(accepted, 1));
        accepted.getChildAt(0).performClick();
        ConfigFriendsActivity config = next(ConfigFriendsActivity.class);
        tick(config, R.id.swBloq, false);
        type(config, R.id.edtAliasB, "Pierre");
        click(config, R.id.btnUpdate);
        assertEquals(str(R.string.profileFriend), dialogMessage());
        // Link 0 is demo→friend, so demo's blocking switch clears the from side's visibility flag
        // on that link.
        assertFalse(links().get(0).getAsJsonObject().get("fromVisible").getAsBoolean());
        click(config, R.id.btnColor);
        Dialog colours = dialog();
        click(colours, R.id.rbColor7);
        click(colours, R.id.btnUpdate);
        // The friends screen is reopened to see the new alias and colour; the config screen stays
        // usable for the delete that follows.
        accepted = table(open(FriendsActivity.class), R.id.tableLayoutAcept);
        assertEquals("Pierre", rowText(accepted, 0));
        assertEquals(R.mipmap.friend_7, icon(accepted, 0));
        click(config, R.id.btnDelete);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(str(R.string.deleteFriend), dialogMessage());
        // Only the link with third is left.
        assertEquals(1, links().size());
        next(FriendsActivity.class);
    }

    private CirculoConfianzaActivity circle(String user) {
        // The permission is granted and PhoneContacts installed before the screen opens, so the
        // list can load contact names.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        PhoneContacts.install();
        return fromSettings(user, R.id.btnChangeUserAvisos, CirculoConfianzaActivity.class);
    }

    /** The user refuses the contacts permission the system asks for. */
    private static void refuse(Activity a) {
        // Answers the pending request the activity started for a result with RESULT_CANCELED, as a
        // refusal.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        settle();
    }

    private static String row(CirculoConfianzaActivity c, int pos) {
        until(() -> c.listAvisos != null);
        ListView list = c.findViewById(R.id.list_events);
        // Builds the row text plus the list size, so "Mum\n2 of 14 alerts (1)" means row text
        // "Mum\n2 of 14 alerts" in a list of one entry.
        return ((TextView) list.getAdapter().getView(pos, null, list).findViewById(R.id.txttel)).getText() + " (" + list.getCount() + ")";
    }

    private static JsonArray alerts(int device) {
        // Indexes the store's devices array: 0 is demo's device and 1 is friend's in these tests.
        return server.store().getAsJsonArray("devices").get(device).getAsJsonObject().getAsJsonArray("alerts");
    }

    @Test
    public void trustCircleAddsAPickedContact() {
        CirculoConfianzaActivity circle = circle("demo");
        assertEquals("Mum\n2 of 14 alerts (1)", row(circle, 0));
        click(circle, R.id.buttonAdd);
        Intent pick = shadowOf(circle).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Contact 3 has a number but no name, so the editor and later the list show the number.
        shadowOf(circle).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/contacts/3")));
        NewCirculoConfianzaActivity editor = next(NewCirculoConfianzaActivity.class);  // a contact with no name
        assertTrue(text(editor, R.id.txtDADES).endsWith("+34600777666"));
        tick(editor, R.id.swiOverspeed, true);
        click(editor, R.id.buttonAddE);
        // Only the ticked overspeed switch is saved, as a single event, beside the existing entry
        // at index 0.
        assertEquals("{\"Phone\":\"+34600777666\",\"DeviceTypeId\":45,\"Events\":[{\"Event\":10026}]}", alerts(0).get(1).toString());
        assertEquals("+34600777666\n1 of 14 alerts (2)", row(next(CirculoConfianzaActivity.class), 1));
    }

    @Test
    public void theEditorChangesAContactsEvents() {
        CirculoConfianzaActivity circle = circle("demo");
        ((ListView) circle.findViewById(R.id.list_events)).performItemClick(null, 0, 0);
        NewCirculoConfianzaActivity editor = next(NewCirculoConfianzaActivity.class);
        assertTrue(((CompoundButton) editor.findViewById(R.id.swiBatteryLow)).isChecked());
        assertEquals(View.INVISIBLE, editor.findViewById(R.id.swiSIM).getVisibility());  // GMT200
        tick(editor, R.id.swiBatteryLow, false);
        tick(editor, R.id.swiSabotage, true);
        click(editor, R.id.buttonAddE);
        // Battery low off and sabotage on leaves one event, so the count drops from 2 to 1 of 14.
        assertEquals("[{\"Event\":10007}]", alerts(0).get(0).getAsJsonObject().get("Events").toString());
        assertEquals("Mum\n1 of 14 alerts (1)", row(next(CirculoConfianzaActivity.class), 0));
    }

    @Test
    public void concoxWithoutCreditsIsRefusedThenTypesANumberForItsSevenEvents() {
        // Friend's device starts without credits, so adding is refused before any contact is
        // picked.
        click(circle("friend"), R.id.buttonAdd);
        assertEquals(str(R.string.InfoNoCredits), dialogMessage());
        // Five credits on device 1 allow the add; the permission is then denied so the reopened
        // screen asks for it.
        server.store().getAsJsonArray("devices").get(1).getAsJsonObject().addProperty("credits", 5);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS);
        CirculoConfianzaActivity refused = open(CirculoConfianzaActivity.class);
        refuse(refused);  // the list loads with numbers for names
        until(() -> refused.listAvisos != null);
        click(refused, R.id.buttonAdd);
        // Cancelling the contact picker falls back to the dialog for typing a number.
        shadowOf(refused).receiveResult(shadowOf(refused).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);  // typed instead
        type(dialog(), R.id.edtTel, "612000111");
        click(dialog(), R.id.buttonAdd);  // before the prefix list came in: nothing happens
        ((Spinner) dialog().findViewById(R.id.spinnerPrefix)).setSelection(0);  // +33 France
        click(dialog(), R.id.buttonAdd);
        NewCirculoConfianzaConcoxActivity editor = next(NewCirculoConfianzaConcoxActivity.class);
        int offered = 0;
        // Counts every touchable Switch in the editor, which must be 7 for this device type,
        // against 14 on the other.
        for (View v : editor.getWindow().getDecorView().getTouchables()) offered += v instanceof Switch ? 1 : 0;
        assertEquals(7, offered);
        tick(editor, R.id.swiBatteryLow, true);
        tick(editor, R.id.swiDesplazamiento, true);
        click(editor, R.id.buttonAddE);
        // The stored phone is the chosen prefix followed by the typed digits: "+33" + "612000111"
        // = "+33612000111".
        assertEquals("{\"Phone\":\"+33612000111\",\"DeviceTypeId\":54,\"Events\":[{\"Event\":30001},{\"Event\":31600}]}",
                alerts(1).get(0).toString());
        // Granted again before the list reloads, so its row can be checked.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        assertEquals("+33612000111\n2 of 7 alerts (1)", row(next(CirculoConfianzaActivity.class), 0));
    }
}
