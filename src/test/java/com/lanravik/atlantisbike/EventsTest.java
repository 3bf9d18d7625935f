/*
 * Drives the events and trips screens under Robolectric against server data from events.json: the
 * event list in HistoricalActivtiy and EventsTableActivity, the event map, deletion by swipe, the
 * period filter, the trips of a picked June 2024 day, trip detail, fuel cost, and export. Tests
 * edit the server's JSON store through device and setting before logging in, so the screens load
 * the changed data; codes and setting read it back afterwards. events logs in and opens a screen
 * from the map's menu. row lays out the RecyclerView so view holders exist, and titles, tapEvent
 * and swipe work on them. Waits settle up to eight times, since replies can come late.
 */
package com.lanravik.atlantisbike;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EventsTest extends AppTest {
    private static final android.app.Application APP = RuntimeEnvironment.getApplication();

    @Override
    protected String dataFile() {
        return "stubs/server/data/events.json";  // three input labels (42), trip age limit (75) 9999 days
    }


    /**
     * Event codes in stored order with spaces removed, e.g. "[10012,10026]" after the first event
     * is deleted.
     */
    private String codes() {
        List<Integer> l = new ArrayList<>();
        for (com.google.gson.JsonElement ev : device().getAsJsonArray("events")) l.add(ev.getAsJsonObject().get("EventCode").getAsInt());
        return l.toString().replace(" ", "");
    }

    private JsonObject device() {
        // The tests treat the first stored device as the logged-in user's.
        return server.store().getAsJsonArray("devices").get(0).getAsJsonObject();
    }

    /**
     * Returns the stored object itself, so a test can change its Parameters in place before the
     * screen reads it; null when no entry has that type.
     */
    private JsonObject setting(int type) {
        for (com.google.gson.JsonElement s : device().getAsJsonArray("settings"))
            if (s.getAsJsonObject().get("TipoConfiguracion").getAsInt() == type) return s.getAsJsonObject();
        return null;
    }

    /** Logs in to the map, then opens the events screen from its menu. */
    private <T extends Activity> T events(Class<T> screen) {
        login("demo", "demo1234");
        // The login replies with the SavePass dialog, answered with its positive button.
        awaitDialog(APP.getString(R.string.SavePass));
        press(AlertDialog.BUTTON_POSITIVE);
        nextAfterReply(LegalNoticeLoginActivity.class).findViewById(R.id.btnAcceptLegalNoticeLogin).performClick();
        RouteMapActivity map = next(RouteMapActivity.class);
        // Clears the intents started so far, so next sees only the screen the menu item starts.
        shadowOf(APP).clearNextStartedActivities();
        map.onOptionsItemSelected(new RoboMenuItem(R.id.action_events));
        return next(screen);
    }

    /** The last dialog's message, once it is the one expected (the machine may be busy). */
    private static String awaitDialog(String message) {
        // Returns whatever message is shown after at most eight rounds, so a caller's assertion
        // reports a mismatch.
        for (int i = 0; i < 8 && !(ShadowDialog.getLatestDialog() != null && message.equals(dialogMessage())); i++) settle();
        return dialogMessage();
    }

    /** next(), once the reply that starts it has come in (the machine may be busy). */
    private static <T extends Activity> T nextAfterReply(Class<T> expected) {
        // peekNextStartedActivity leaves the intent in place for next to take.
        for (int i = 0; i < 8 && shadowOf(APP).peekNextStartedActivity() == null; i++) settle();
        return next(expected);
    }

    private static RecyclerView.ViewHolder row(RecyclerView rv, int i) {
        // A RecyclerView binds no rows until it is measured and laid out; 480 by 3000 exactly is
        // tall enough here for every row of these short lists.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 3000);
        return rv.findViewHolderForAdapterPosition(i);
    }

    private static List<String> titles(Activity a) {
        RecyclerView rv = a.findViewById(R.id.recyclerView);
        List<String> l = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) l.add(((TextView) row(rv, i).itemView.findViewById(R.id.title)).getText().toString());
        return l;
    }

    /** The gesture is the library's; its end is the callback's onSwiped. */
    private static void swipe(Activity a, int i, int answer) throws Exception {
        RecyclerView rv = a.findViewById(R.id.recyclerView);
        // The swipe callback is private in ItemTouchHelper, so it is read by reflection from the
        // helper, taken as the last item decoration since attaching one adds it as a decoration.
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        ((ItemTouchHelper.Callback) callback.get(rv.getItemDecorationAt(rv.getItemDecorationCount() - 1))).onSwiped(row(rv, i), ItemTouchHelper.LEFT);
        press(answer);
    }

    private static void tapEvent(Activity a, int i) {
        row(a.findViewById(R.id.recyclerView), i).itemView.findViewById(R.id.title).performClick();
    }

    /** The trips tab with the day picked in the calendar (June 2024). */
    private HistoricalActivtiy trips(int day) {
        HistoricalActivtiy h = events(HistoricalActivtiy.class);
        ((TabHost) h.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        h.findViewById(R.id.editDate).performClick();
        // Only the two days that have events may be picked in the calendar.
        assertEquals(2, h.datePickerDialog.getSelectableDays().length);  // the days with events
        // Months are zero-based, so 5 is June.
        h.onDateSet(h.datePickerDialog, 2024, 5, day);
        settle();
        return h;
    }

    private static String text(Object in, int id) {
        // Accepts an Activity or a View so screen fields and list rows share one reader.
        View v = in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    private static View trip(Activity a, int i) {
        ListView lv = a.findViewById(R.id.list_trips);
        // A null convert view makes the adapter build a fresh row view.
        return lv.getAdapter().getView(i, null, lv);
    }

    @Test
    public void eventsTabListsLabelsReordersRefreshesAndOpensTheEventOnTheMap() {
        HistoricalActivtiy h = events(HistoricalActivtiy.class);
        List<String> newestFirst = Arrays.asList(h.getString(R.string.ev10009), "Panic button", h.getString(R.string.ev10026));
        assertEquals(newestFirst, titles(h));
        // The second newest event, the panic button, gets the SOS icon.
        assertEquals(R.mipmap.sosbutton_and, h.iconsValues[1]);
        h.findViewById(R.id.btnOrdenar).performClick();
        assertEquals(Arrays.asList(newestFirst.get(2), newestFirst.get(1), newestFirst.get(0)), titles(h));
        // Refresh reloads the list newest first again, undoing the reverse order.
        click(h, R.id.ibtnRefresh);
        assertEquals(newestFirst, titles(h));

        tapEvent(h, 1);
        MapsEventActivity m = next(MapsEventActivity.class);
        GoogleMap map = GoogleMap.last();
        Marker marker = map.markers.get(0);
        assertEquals(41.4036, marker.getPosition().latitude, 1e-4);
        assertEquals("Panic button", marker.getTitle());
        // The info window shows the event time formatted by Util.formatDateTime.
        assertEquals(Util.formatDateTime("20240611183000"), text(map.infoWindowAdapter.getInfoContents(marker), R.id.marker_labelEve2));
        m.findViewById(R.id.btnLayers).performClick();
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.mapType);
        m.findViewById(R.id.ibtnShareEvent).performClick();
        // Sharing starts a chooser, whose EXTRA_INTENT holds the actual ACTION_SEND intent.
        Intent send = shadowOf(APP).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("lat=41.4036&lon=2.1744"));
    }

    @Test
    public void swipeWithConfirmationDeletesTheEventAndTheRowsStayWithTheirEvents() throws Exception {
        // ComType 1 is set in the store before login, as in the other EventsTableActivity tests.
        device().addProperty("ComType", 1);
        EventsTableActivity e = events(EventsTableActivity.class);
        String alarm = e.getString(R.string.ev10012), speed = e.getString(R.string.ev10026);
        assertEquals(Arrays.asList(e.getString(R.string.ev10009), alarm, speed), titles(e));
        swipe(e, 1, AlertDialog.BUTTON_NEGATIVE);  // cancelled: the list is reloaded
        swipe(e, 0, AlertDialog.BUTTON_POSITIVE);
        // The confirmed swipe removed the first event, 10009, on the server; the cancelled one
        // removed nothing.
        assertEquals("[10012,10026]", codes());
        assertEquals(Arrays.asList(alarm, speed), titles(e));
        tapEvent(e, 0);
        Intent map = shadowOf(APP).getNextStartedActivity();
        // The map intent carries the event's shown description in the eventcode extra.
        assertEquals(alarm, map.getStringExtra("eventcode"));
        assertEquals(41.4036f, map.getFloatExtra("lat", 0), 1e-4);
        click(e, R.id.ibtnRefresh);
        assertEquals(Arrays.asList(alarm, speed), titles(e));
    }

    @Test
    public void aRefusedDeleteShowsTheDeleteError() throws Exception {
        HistoricalActivtiy h = events(HistoricalActivtiy.class);
        // Changing the stored password makes the delete request fail with error204.
        server.store().getAsJsonArray("users").get(0).getAsJsonObject().addProperty("password", "changed");
        swipe(h, 0, AlertDialog.BUTTON_POSITIVE);
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // The error dialog is second to last, since another dialog is shown after it.
        TextView deleteError = shown.get(shown.size() - 2).findViewById(android.R.id.message);
        assertEquals(h.getString(R.string.error204), deleteError.getText().toString());
        assertEquals(3, device().getAsJsonArray("events").size());
    }

    @Test
    public void noEventsSaysSo() {
        device().addProperty("ComType", 1);
        // An empty events array makes the screen show notEvent.
        device().add("events", new com.google.gson.JsonArray());
        EventsTableActivity e = events(EventsTableActivity.class);
        assertEquals(e.getString(R.string.notEvent), awaitDialog(e.getString(R.string.notEvent)));
    }

    /** No input labels (type 42) and the alarm (10012) sent as digital input 1 (10001). */
    private void inputEventWithoutLabels() {
        for (java.util.Iterator<com.google.gson.JsonElement> s = device().getAsJsonArray("settings").iterator(); s.hasNext(); )
            if (s.next().getAsJsonObject().get("TipoConfiguracion").getAsInt() == 42) s.remove();
        device().getAsJsonArray("events").get(0).getAsJsonObject().addProperty("EventCode", 10001);
    }

    @Test
    public void anInputEventWithoutInputLabelsIsListedWithItsStockDescription() {
        inputEventWithoutLabels();
        HistoricalActivtiy h = events(HistoricalActivtiy.class);
        assertEquals(Arrays.asList(h.getString(R.string.ev10009), h.getString(R.string.ev10012), h.getString(R.string.ev10026)), titles(h));
    }

    @Test
    public void anInputEventWithoutInputLabelsIsListedWithItsStockDescriptionBySms() {
        device().addProperty("ComType", 1);
        inputEventWithoutLabels();
        EventsTableActivity e = events(EventsTableActivity.class);
        assertEquals(Arrays.asList(e.getString(R.string.ev10009), e.getString(R.string.ev10012), e.getString(R.string.ev10026)), titles(e));
    }

    @Test
    public void periodFilterShowsOnlyThatTypeOrSaysThereAreNone() {
        HistoricalActivtiy h = events(HistoricalActivtiy.class);
        h.findViewById(R.id.ibtnSearch).performClick();
        SelectEventsPeriodActivity p = next(SelectEventsPeriodActivity.class);
        // Both ends of the period are 11 June 2024, since months are zero-based.
        for (int id : new int[]{R.id.datePickerFrom, R.id.datePickerTo}) ((DatePicker) p.findViewById(id)).updateDate(2024, 5, 11);
        Spinner type = p.findViewById(R.id.spinnerFiltre);
        type.setSelection(5);  // speed
        click(p, R.id.btnView);
        assertEquals(Arrays.asList(h.getString(R.string.ev10026)), titles(nextAfterReply(HistoricalActivtiy.class)));

        assertEquals(p.getString(R.string.ev31608), type.getItemAtPosition(14));  // GMT200: no SIM entry
        type.setSelection(14);
        click(p, R.id.btnView);
        // With no events of that type the screen shows tvNotEvents.
        assertEquals(View.VISIBLE, nextAfterReply(HistoricalActivtiy.class).findViewById(R.id.tvNotEvents).getVisibility());
    }

    @Test
    public void tripsOfAPickedDayWithTotalsAndTheDateBroadcastByLocale() {
        Locale locale = Locale.getDefault();
        // The US locale gives distances in miles; the default locale is restored in finally so it
        // does not leak into other tests.
        Locale.setDefault(Locale.US);
        try {
            HistoricalActivtiy h = trips(11);
            View trip = trip(h, 0);
            assertTrue(text(trip, R.id.tvCarrer1).startsWith("Passeig de Gracia 1, 08007"));
            assertTrue(text(trip, R.id.tvKms).endsWith(" Mi"));
            assertTrue(text(trip, R.id.tvMoney).endsWith(" €"));
            assertEquals("30min", text(h, R.id.tvTimeTotalized));
            assertTrue(text(h, R.id.tvFuelTotalized).endsWith(" L"));

            Locale.setDefault(new Locale("es", "ES"));
            DatePickerFragment picker = new DatePickerFragment();
            // commitNow attaches the fragment at once, so its onDateSet can reach the activity.
            h.getSupportFragmentManager().beginTransaction().add(picker, "date").commitNow();
            picker.onDateSet(null, 2024, 5, 12);
            settle();
            // Under es_ES the picked date is written day first, and the next day's trip lists
            // distances in Kms.
            assertEquals("12/06/2024", text(h, R.id.editDate));
            trip = trip(h, 0);
            assertTrue(text(trip, R.id.tvCarrer1).startsWith("Carrer de Mallorca 401"));
            assertTrue(text(trip, R.id.tvKms).endsWith(" Kms"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    private TripDetailActivity detail() {
        HistoricalActivtiy h = trips(11);
        ((ListView) h.findViewById(R.id.list_trips)).performItemClick(trip(h, 0), 0, 0);
        return next(TripDetailActivity.class);
    }

    @Test
    public void aTripOverAnHourWithoutACountryShowsItsWholeMinutesAndItsFigures() {
        JsonObject first = device().getAsJsonArray("trips").get(0).getAsJsonObject();
        first.addProperty("end", "20240611191300");  // 73 minutes
        first.addProperty("endAddress", "Carrer de Mallorca|401|x|08013|Barcelona|Catalunya|");  // no country
        HistoricalActivtiy h = trips(11);
        // 73 minutes is shown as 1h 13min in the total, the row and the detail.
        assertEquals("1h 13min", text(h, R.id.tvTimeTotalized));
        assertEquals("1h 13min", text(trip(h, 0), R.id.tvTime));
        ((ListView) h.findViewById(R.id.list_trips)).performItemClick(trip(h, 0), 0, 0);
        TripDetailActivity t = next(TripDetailActivity.class);
        assertEquals("1h 13min", text(t, R.id.tvMinutes));
        // Without a country the end address still shows street and number.
        assertEquals("Carrer de Mallorca 401", text(t, R.id.tvEndStreet));
    }

    @Test
    public void tripDetailShowsAddressesFiguresTrackAndOpensDirections() {
        TripDetailActivity t = detail();
        assertEquals("Passeig de Gracia 1", text(t, R.id.tvStartStreet));
        assertEquals("Carrer de Mallorca 401", text(t, R.id.tvEndStreet));
        assertEquals("30min", text(t, R.id.tvMinutes));
        GoogleMap map = GoogleMap.last();
        // The track is drawn with four points, plus start and end markers.
        assertEquals(4, map.polylines.get(0).points.size());
        assertEquals(2, map.markers.size());
        t.findViewById(R.id.relPos1).performClick();
        // The start row opens directions from the trip start (saddr) to its end (daddr).
        assertTrue(shadowOf(APP).getNextStartedActivity().getDataString().contains("saddr=41.3874,2.1686&daddr=41.4036,2.1744"));
    }

    @Test
    public void aTripOverTheAgeLimitShowsOnlyItsMarkers() {
        // Lowering the trip age limit from 9999 to 7 days gives this trip the warning and no
        // track, only its two markers.
        setting(75).addProperty("Parameters", "7");
        TripDetailActivity t = detail();
        String warning = String.format(t.getString(R.string.Warningctrips), "7");
        assertEquals(warning, awaitDialog(warning));
        assertTrue(GoogleMap.last().polylines.isEmpty());
        assertEquals(2, GoogleMap.last().markers.size());
    }

    @Test
    public void fuelCostIsStoredAsType72AndTheTripsCostFromIt() {
        HistoricalActivtiy h = trips(11);
        h.findViewById(R.id.iconEdit).performClick();
        ManageGasActivity gas = next(ManageGasActivity.class);
        EditText consumption = gas.findViewById(R.id.editText1), price = gas.findViewById(R.id.editText2);
        assertEquals("5", consumption.getText().toString());
        assertEquals("1.6", price.getText().toString());
        consumption.setText("10");
        price.setText("1");
        click(gas, R.id.btnSaveConfigs);
        assertEquals(gas.getString(R.string.savedCorrectly), awaitDialog(gas.getString(R.string.savedCorrectly)));
        // Consumption, price, currency and a last field are stored joined by "|" as type 72.
        assertEquals("10|1|EUR|0", setting(72).get("Parameters").getAsString());

        gas.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        View trip = trip(next(HistoricalActivtiy.class), 0);
        // At 1 € per litre the trip's cost equals its fuel, so the two figures match once their
        // units are removed.
        assertEquals(text(trip, R.id.tvFuel).replace(" L", ""), text(trip, R.id.tvMoney).replace(" €", ""));  // 1 €/L
    }

    @Test
    public void exportsTheDayAsGpxAndPickedTripsAsKmlThatReadBackAndHandsTheTrackToCreateRoute() throws Exception {
        // Exporting writes files, so storage permissions are granted first.
        shadowOf(APP).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        HistoricalActivtiy h = trips(11);
        View download = h.findViewById(R.id.btnDescargar);
        download.performClick();
        press(AlertDialog.BUTTON_NEGATIVE);  // GPX
        press(AlertDialog.BUTTON_POSITIVE);  // whole day
        String gpx = read(new File(h.getExternalFilesDir(null), "acmeMOTORutas"));
        // Splitting on "<trkpt " gives one more piece than there are points, so 4 means four
        // points.
        assertEquals(4, gpx.split("<trkpt ").length - 1);
        assertTrue(gpx.contains("<trkpt lat=\"41.3874\" lon=\"2.1686\"><time>2024-06-11T18:00:00Z</time>"));

        download.performClick();
        press(AlertDialog.BUTTON_POSITIVE);  // KML
        press(AlertDialog.BUTTON_NEGATIVE);  // picked trips
        // After the confirm, a trip is picked in the list and the download button writes the file.
        press(AlertDialog.BUTTON_POSITIVE);
        ((ListView) h.findViewById(R.id.list_trips)).performItemClick(trip(h, 0), 0, 0);
        download.performClick();
        settle();
        String kml = read(new File(h.getExternalFilesDir(null), "atlantisMOTORutas"));
        // KML coordinates are longitude first, one point per line.
        assertTrue(kml.contains("<coordinates>\n2.1686,41.3874\n2.1649,41.3917\n2.162,41.395\n2.1744,41.4036\n</coordinates>"));

        download.performClick();
        press(AlertDialog.BUTTON_NEUTRAL);  // create route
        press(AlertDialog.BUTTON_POSITIVE);  // whole day
        Intent create = shadowOf(APP).getNextStartedActivity();
        assertEquals(CreateRouteActitvity.class.getName(), create.getComponent().getClassName());
        // The whole day's trip lasts 30 minutes, passed as 1800.
        assertEquals(1800, create.getBundleExtra("extra").getLong("routeTotalTime"));
        // The route's points are handed over through GlobalVars rather than the intent.
        assertEquals(4, GlobalVars.listEventsRoute.size());
    }

    private static String read(File folder) throws Exception {
        File[] files = folder.listFiles();
        // Each export folder must hold exactly one file, read whole as UTF-8.
        assertEquals(1, files.length);
        return new String(Files.readAllBytes(files[0].toPath()), "UTF-8");
    }
}
