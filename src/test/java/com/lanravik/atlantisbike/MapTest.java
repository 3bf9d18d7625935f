/*
 * Drives the map screen under Robolectric from login onwards. Each test logs in through the
 * AppTest helpers, accepts the legal notice and builds the RouteMapActivity the app started. It
 * then reads the map object's markers, circles, polylines, camera and listeners, and the server
 * store loaded from map.json. The helpers share static state: every controller that build creates
 * goes into maps, which pauseMaps pauses and empties after each test, and noNavigation clears both
 * navigator flags before each test. Tests that change the store or the phone do so before map(),
 * so the first load already sees the change.
 */
package com.lanravik.atlantisbike;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The map hub, RouteMapActivity, as the app opens it after login, against the stand-ins (data: map.json). */
public class MapTest extends AppTest {
    /**
     * Every map controller built during the current test, kept so pauseMaps can pause them; it is
     * static because build and map are static helpers.
     */
    static final List<ActivityController<RouteMapActivity>> maps = new ArrayList<>();

    /**
     * Overrides AppTest.dataFile so this class's tests run on the map data set.
     */
    @Override
    protected String dataFile() {
        return "stubs/server/data/map.json";
    }

    @Before
    public void noNavigation() {
        // navigate() sets these static flags; clearing them first keeps a navigation from an
        // earlier test from putting the next map into route or race mode.
        GlobalVars.routeNavigator = false;
        GlobalVars.raceNavigator = false;
    }

    /** Pausing stops a map's refresh timers; replies still on their way land here, not in the next test. */
    @After
    public void pauseMaps() {
        // Clearing after pausing keeps the next test from pausing controllers it never built.
        for (ActivityController<RouteMapActivity> c : maps) c.pause();
        maps.clear();
        settle();
    }

    /** The map the app started (or is started with), built as the system would. */
    static ActivityController<RouteMapActivity> build(Intent i) {
        // Fails at once if the app started some other screen, rather than building the map from
        // the wrong intent.
        assertEquals(RouteMapActivity.class.getName(), i.getComponent().getClassName());
        // Robolectric's setup runs create, start, post-create, resume and visible, so the map's
        // first load starts here.
        ActivityController<RouteMapActivity> c = Robolectric.buildActivity(RouteMapActivity.class, i).setup();
        maps.add(c);
        settle();
        // Drops the intents the new map started while loading, so the next started() in a test
        // returns only what the test itself triggered.
        shadowOf(app()).clearNextStartedActivities();
        return c;
    }

    /** Log in, save the password, accept the legal notice: the map the app then starts. */
    static ActivityController<RouteMapActivity> map(String user) {
        // The password is the user name plus a fixed suffix, so map("demo") logs in as demo with
        // demo1234.
        login(user, user + "1234");
        positive();
        // Accepting the legal notice is what makes the app start the map, whose intent started()
        // then takes.
        next(LegalNoticeLoginActivity.class).findViewById(R.id.btnAcceptLegalNoticeLogin).performClick();
        return build(started());
    }

    /**
     * Clicks the positive button of the newest dialog, whichever AlertDialog class built it; -1 is
     * DialogInterface.BUTTON_POSITIVE for both.
     */
    static void positive() {
        Dialog d = ShadowDialog.getLatestDialog();
        (d instanceof AlertDialog ? ((AlertDialog) d).getButton(-1) : ((androidx.appcompat.app.AlertDialog) d).getButton(-1)).performClick();
        // Lets the work queued by the click run before the caller checks any state.
        settle();
    }

    static Application app() { return RuntimeEnvironment.getApplication(); }

    static Intent started() { return shadowOf(app()).getNextStartedActivity(); }

    /**
     * The map object created most recently; tests read its recorded markers, circles, polylines,
     * type and listeners directly.
     */
    static GoogleMap g() { return GoogleMap.last(); }

    /**
     * Returns the store's own JSON object, so an edit made through it changes what later requests
     * get back.
     */
    static JsonObject device(int i) { return server.store().getAsJsonArray("devices").get(i).getAsJsonObject(); }

    static Marker tagged(String tag) {
        // Linear search by tag, returning null when nothing matches; tests use the null to show
        // that a marker was not drawn.
        for (Marker m : g().markers) if (tag.equals(m.getTag())) return m;
        return null;
    }

    static String text(Object in, int id) {
        // Works for a dialog or for any view, such as a marker's info window; the cast fails if
        // the id is not a TextView.
        return ((TextView) (in instanceof Dialog ? ((Dialog) in).findViewById(id) : ((View) in).findViewById(id))).getText().toString();
    }

    static void hereIAm(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        // Sets the GPS provider's last known fix on the shadow LocationManager; tests call this
        // before map() so the map finds the fix when it first asks.
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
    }

    /** "See zone map", kept on the phone (the device table sets it). */
    static void zoneShownOnMap() {
        // Writes through the app's own SQLite helper before login, so the setting is already
        // stored when the map loads.
        UsersSQLiteHelper h = new UsersSQLiteHelper(app(), "DBUsers", null, 1);
        h.insertSettings(h.getWritableDatabase(), true, "861234567890123", 10);
    }

    static Dialog layers(RouteMapActivity m) {
        // Each click opens a new layers dialog and this returns the newest one, which is why the
        // layers test calls this again for every option.
        m.findViewById(R.id.btnLayers).performClick();
        settle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void deviceMarkerWindowLocateAndRefresh() {
        zoneShownOnMap();
        device(0).getAsJsonArray("settings").get(6).getAsJsonObject().addProperty("Activo", false);  // zone off
        ActivityController<RouteMapActivity> c = map("demo");
        RouteMapActivity m = c.get();
        Marker bike = tagged("bike");
        // The bike marker sits at the device's last position in the store.
        assertEquals(41.3874, bike.getPosition().latitude, 1e-4);
        assertEquals(2.1686, bike.getPosition().longitude, 1e-4);
        // With the zone switched off in the device settings, neither its circle nor its pos marker
        // is drawn, even though the phone setting asks for the zone.
        assertTrue(g().circles.isEmpty() && tagged("pos") == null);
        bike.showInfoWindow();
        assertEquals("My bike", text(bike.infoWindowView, R.id.marker_label));
        // Compared through Util.formatDateTime, so the check follows the app's own date format
        // instead of a fixed string.
        assertEquals(Util.formatDateTime("20240612093000"), text(bike.infoWindowView, R.id.marker_label2));
        m.findViewById(R.id.ibtn_device).performClick();  // locate it: an SMS to the tracker
        assertEquals("smsto:+34600111222", started().getDataString());
        // Moves the stored position after the first load; only a later refresh can carry it to the
        // marker.
        device(0).getAsJsonObject("LastPosition").addProperty("Latitude", 41.5);
        c.pause().resume();  // the refresh timer starts at once
        settle();
        assertEquals(41.5, tagged("bike").getPosition().latitude, 1e-4);
    }

    @Test
    public void noDeviceInTheReplyLeavesTheMapEmpty() {
        // Removes the first entry of the first user's device list before login, so the login reply
        // carries no device.
        server.store().getAsJsonArray("users").get(0).getAsJsonObject().getAsJsonArray("devices").remove(0);
        map("demo");
        assertTrue(g().markers.isEmpty());
    }

    @Test
    public void centreOnMeAndShareTheDevicesPosition() {
        // The phone's fix is near the bike but not on it, so the camera target of 41.3874 below
        // shows that the view centres on the bike.
        hereIAm(41.38, 2.15);
        RouteMapActivity m = map("demo").get();
        m.findViewById(R.id.ibtn_centrar).performClick();
        assertTrue(g().myLocationEnabled);
        assertEquals(15f, g().getCameraPosition().zoom, 1e-3);
        assertEquals(41.3874, g().getCameraPosition().target.latitude, 1e-4);
        m.findViewById(R.id.ibtn_share).performClick();
        Intent chooser = started();
        assertEquals("Enviar a:", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // Only the first three decimals of each coordinate are matched, so the check does not
        // depend on how many digits the app prints.
        assertTrue(shared, shared.contains("My bike") && shared.contains("lat=41.387") && shared.contains("lon=2.168"));
    }

    @Test
    public void securityZoneOnDrawsItsCircleAndMarker() {
        zoneShownOnMap();
        RouteMapActivity m = map("demo").get();
        // The zone's centre and radius from the store become the first circle; a Circle's radius
        // is in metres.
        Circle zone = g().circles.get(0);
        assertEquals(41.39, zone.center.latitude, 1e-4);
        assertEquals(2.17, zone.center.longitude, 1e-4);
        assertEquals(400, zone.radius, 1e-6);
        Marker pos = tagged("pos");
        pos.showInfoWindow();
        assertEquals(m.getString(R.string.securityZone), text(pos.infoWindowView, R.id.marker_labelEve));
    }

    @Test
    public void layersSetTheMapTypeAndListTheSubscribedRaces() {
        RouteMapActivity m = map("demo").get();
        Dialog d = layers(m);
        // The subscribed-races section is shown because the demo user has a subscription in the
        // data, listed as one row.
        assertEquals(View.VISIBLE, d.findViewById(R.id.linearSubscribedEvents).getVisibility());
        assertEquals(1, ((RecyclerView) d.findViewById(R.id.tableSubscribedEvents)).getAdapter().getItemCount());
        // Each pair holds a layer option's view id and the map type a click on it must set.
        int[][] types = {{R.id.relativeTopografico, GoogleMap.MAP_TYPE_TERRAIN}, {R.id.relativeSatellite, GoogleMap.MAP_TYPE_HYBRID},
                {R.id.relativeNormal, GoogleMap.MAP_TYPE_NORMAL}};
        for (int[] t : types) {
            // A fresh dialog is opened for each option, as a user would open it each time.
            layers(m).findViewById(t[0]).performClick();
            assertEquals(t[1], g().mapType);
        }
        layers(m).findViewById(R.id.relativeTrafico).performClick();
        assertTrue(g().trafficEnabled);
    }

    @Test
    public void friendsSharingTheirPlaceShowInTheirColour() {
        // Stores colour 3 for friend 1002, together with its updated flag, under keys made of the
        // user name and the number in the marker's tag.
        app().getSharedPreferences("MyPreferencesBIKE", Context.MODE_PRIVATE).edit()
                .putBoolean("demo1002colorUpdated", true).putInt("demo1002color", 3).commit();
        map("demo");
        Marker friend = tagged("1002/FRIEND");
        assertEquals(48.8566, friend.getPosition().latitude, 1e-4);
        // The icons are compared by their string form, with the expected one built from the same
        // mipmap resource.
        assertEquals(BitmapDescriptorFactory.fromResource(R.mipmap.friend_3).toString(), friend.icon.toString());
        // Nothing is drawn for the second friend.
        assertNull(tagged("1003/FRIEND"));  // shy: demo does not show it on the map
        friend.showInfoWindow();
        assertEquals("friendy", text(friend.infoWindowView, R.id.marker_label));
        // Calls the listener the map registered, as a tap on the info window would; the friend's
        // details dialog opens.
        g().infoWindowClickListener.onInfoWindowClick(friend);
        assertEquals("Scooter in Paris", text(ShadowDialog.getLatestDialog(), R.id.textView22));
    }

    @Test
    public void noticesListAndOpenTheirScreensOrShowTheError() {
        RouteMapActivity m = map("demo").get();
        View notices = m.findViewById(R.id.ibtn_avisos);
        assertEquals(View.VISIBLE, notices.getVisibility());
        notices.performClick();
        ListView list = next(NoticesActivity.class).findViewById(R.id.list_notices);
        // The screen each notice row must open, in list order; the count check ties the list's
        // length to this array.
        Class<?>[] opens = {ManageCredits.class, ManageSimPlan.class, FriendsActivity.class};
        assertEquals(opens.length, list.getAdapter().getCount());
        for (int i = 0; i < opens.length; i++) {
            // performItemClick with a null view still runs the list's item click listener for that
            // position.
            list.performItemClick(null, i, 0);
            assertEquals(opens[i].getName(), started().getComponent().getClassName());
        }
        // Changing the stored password makes the saved credentials fail on the next request.
        server.store().getAsJsonArray("users").get(0).getAsJsonObject().addProperty("password", "changed elsewhere");
        open(NoticesActivity.class);  // GetNotices fails: the server's error shows
        assertEquals(app().getString(R.string.error204), dialogMessage());
    }

    @Test
    public void promoAccountShowsPromoMarkersAndDialog() {
        RouteMapActivity m = map("promo").get();
        // Promo accounts get no device button; INVISIBLE keeps its space in the layout.
        assertEquals(View.INVISIBLE, m.findViewById(R.id.ibtn_device).getVisibility());
        Marker garage = tagged("0/Promo");
        assertEquals(41.395, garage.getPosition().latitude, 1e-4);
        assertNotNull(garage.icon);  // its icon, loaded from its URL
        assertNotNull(tagged("1/Promo").icon);
        garage.showInfoWindow();
        // Settles before reading the dialog, because the promo dialog opens through queued work
        // and not at once.
        settle();
        Dialog promo = ShadowDialog.getLatestDialog();
        assertEquals("Garage", text(promo, R.id.txtTitol));
        m.findViewById(R.id.ibtn_avisos).performClick();
        Intent browser = started();
        while (!Intent.ACTION_VIEW.equals(browser.getAction())) browser = started();
        assertEquals("https://promo.example/", browser.getDataString());
        // Device management is refused for promo accounts with the menu-disabled message.
        shadowOf(m).clickMenuItem(R.id.action_device);
        assertEquals(m.getString(R.string.menuDisabled), dialogMessage());
    }

    @Test
    public void openAppAccountSavesThePhonesPosition() {
        hereIAm(41.42, 2.20);
        ActivityController<RouteMapActivity> c = map("open");
        // Pausing and resuming starts a refresh, which for this account reads the phone's fix and
        // saves it as the device's position.
        c.pause().resume();
        // Moves the main looper's clock two seconds ahead, so work the refresh posted with a delay
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        settle();
        JsonObject saved = device(4).getAsJsonObject("LastPosition");
        // Joining both values in one string makes a failure show latitude and longitude together.
        assertEquals("41.42 2.2", saved.get("Latitude") + " " + saved.get("Longitude"));
        // The bike marker follows the phone's fix.
        assertEquals(41.42, tagged("bike").getPosition().latitude, 1e-6);
        shadowOf(c.get()).clickMenuItem(R.id.action_events);
        assertEquals(app().getString(R.string.menuDisabled), dialogMessage());
        shadowOf(c.get()).clickMenuItem(R.id.action_settings);
        next(SettingsActivity.class);
    }

    /** As EditRouteActivity and RouteDetailActivity start a route's navigation. */
    static RouteMapActivity navigate() {
        // Logs in first; the navigation map below is then a second map, built from an explicit
        // intent instead of one the app started.
        map("demo");
        GlobalVars.routeNavigator = true;
        GlobalVars.routeNavigationsPostions = new ArrayList<>();
        float[][] pts = {{41.3874f, 2.1686f}, {41.3917f, 2.1649f}, {41.4036f, 2.1744f}};
        // The three points become events in the order given; only latitude and longitude vary, the
        // other fields are fixed.
        for (float[] p : pts) GlobalVars.routeNavigationsPostions.add(new Events(0, 12, 1, "20240611180000", 0, p[0], p[1], 0));
        RouteMapActivity m = build(new Intent(app(), RouteMapActivity.class)).get();
        // Opens the route options dialog, which tests then take as the latest dialog.
        m.findViewById(R.id.btnRoute).performClick();
        return m;
    }

    @Test
    public void routeNavigationDrawsTheRouteExportsItAndStops() throws Exception {
        // Storage permissions are granted up front, so both exports write at once without asking.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        RouteMapActivity m = navigate();
        // One polyline runs through all three route points.
        assertEquals(3, g().polylines.get(0).points.size());
        // Marker 1 is the end marker, at the last point.
        assertEquals(41.4036, g().markers.get(1).getPosition().latitude, 1e-4);  // start, then end
        Dialog options = ShadowDialog.getLatestDialog();
        options.findViewById(R.id.btnImportRouteKML).performClick();
        options.findViewById(R.id.btnImportRouteGPX).performClick();
        File[] files = new File(m.getExternalFilesDir(null), "atlantisMOTORutas").listFiles();
        // The two exports give exactly one KML and one GPX file in the app's external files
        // folder.
        assertEquals(2, files.length);
        for (File f : files) {
            String xml = new String(Files.readAllBytes(f.toPath()), "UTF-8");
            // KML writes longitude before latitude, while GPX writes lat and lon attributes, so
            // each file is checked for the middle point in its own format.
            assertTrue(xml, f.getName().endsWith(".kml") ? xml.contains("2.1649,41.3917") : xml.contains("lat=\"41.3917\" lon=\"2.1649\""));
        }
        shadowOf(m).clickMenuItem(R.id.action_events);
        // Events are refused while a route is being navigated.
        assertEquals(m.getString(R.string.menuDisabled), dialogMessage());
        // Stopping clears the flag and starts a new map, which no longer shows the route button.
        options.findViewById(R.id.btnStopNavigation).performClick();
        assertFalse(GlobalVars.routeNavigator);
        assertEquals(View.GONE, build(started()).get().findViewById(R.id.btnRoute).getVisibility());
    }

    @Test
    public void storagePermissionAnswerDoesNotLocateTheDevice() {
        RouteMapActivity m = navigate();
        // Denied, so the GPX export has to ask, and that request's code is replayed below.
        shadowOf(app()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnImportRouteGPX).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(m).getLastRequestedPermission();
        // Clears the started intents, so only what the result handler starts is seen.
        shadowOf(app()).clearNextStartedActivities();
        // Feeds a granted answer for the same request code, as the system would after the user
        // agreed.
        m.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertNull(started());  // no SMS to the tracker
    }

    @Test
    public void raceNavigationDrawsTrackCompetitorsPoisAndSharesMyPosition() {
        Dialog d = layers(map("demo").get());
        RecyclerView races = d.findViewById(R.id.tableSubscribedEvents);
        // Gives the RecyclerView a size and a layout pass so that it creates its row views;
        // without this getChildAt(0) has no row to return.
        races.measure(0, 0);
        races.layout(0, 0, 500, 500);
        // Tapping the first race row starts a race map, which build then creates.
        races.getChildAt(0).performClick();
        ActivityController<RouteMapActivity> c = build(started());
        settle();
        assertEquals(3, g().polylines.get(0).points.size());  // the track's KML
        assertEquals(48.8566, tagged("friendy").getPosition().latitude, 1e-4);  // a competitor
        c.pause().resume();  // a refresh sets the map's info windows again
        settle();
        // The point-of-interest marker is looked up by its tag.
        Marker poi = tagged("7");
        poi.showInfoWindow();
        assertEquals("Start line", text(poi.infoWindowView, R.id.markertitle));
        g().infoWindowClickListener.onInfoWindowClick(poi);
        settle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Meet here at 22:00", text(info, R.id.tvDesc));
        assertEquals("https://blog.example/ride", text(info, R.id.tvUrl));
        c.get().findViewById(R.id.btnRoute).performClick();
        ((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.cbSharePosition)).setChecked(true);
        positive();
        positive();  // the warning
        // The second subscriber of the first race in the store now has share set to 1.
        assertEquals(1, server.store().getAsJsonArray("races").get(0).getAsJsonObject().getAsJsonArray("subscribers")
                .get(1).getAsJsonObject().get("share").getAsInt());
    }

    @Test
    public void menuOpensDeviceEventsAndSettings() {
        RouteMapActivity m = map("demo").get();
        // Parallel arrays: menu item i must start the screen at opens[i].
        int[] items = {R.id.action_device, R.id.action_events, R.id.action_settings};
        Class<?>[] opens = {DeviceTableActivity.class, HistoricalActivtiy.class, SettingsActivity.class};
        for (int i = 0; i < items.length; i++) {
            shadowOf(m).clickMenuItem(items[i]);
            assertEquals(opens[i].getName(), started().getComponent().getClassName());
        }
    }
}
