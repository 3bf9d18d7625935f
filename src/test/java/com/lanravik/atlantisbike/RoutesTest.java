/*
 * Robolectric tests that drive the app's route screens in order: the route book on the history
 * screen, creating a route from one day's trips, editing and navigating a route, the explore list
 * and its distance filter, route detail with follow, rating, link and the monthly navigation
 * limit, followed users, and race search and subscription. Each test signs in through the real
 * login flow first. It then moves from screen to screen with next() and open(), and checks both
 * the widgets and the JSON that server.store() returns, which the screens' requests change in
 * place. Helpers give each RecyclerView a fixed layout so its rows are bound, and reach
 * ItemTouchHelper's callback by reflection to swipe rows. The static navigation flags are reset
 * after each test.
 */
package com.lanravik.atlantisbike;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Route book, create, edit, explore and filter, detail, followed users and races, against the stand-in. */
public class RoutesTest extends AppTest {

    /**
     * Seeds the server with the routes data set, which the tests depend on: two routes (IdRoute 1
     * owned by another user, IdRoute 2 by the demo account) and one race that already has one
     * subscriber.
     */
    @Override
    protected String dataFile() {
        return "stubs/server/data/routes.json"; // demo follows friendy and has link profile 5; the race has a POI
    }

    /**
     * Runs after every test because both navigation tests set GlobalVars.routeNavigator, and the
     * static flags would otherwise carry into later tests in the same process.
     */
    @After
    public void endNavigation() { // navigating a route leaves these set for the app's later screens
        GlobalVars.routeNavigator = false;
        GlobalVars.raceNavigator = false;
    }

    /** Logs demo in through the app up to the map screen. */
    private static void signIn() {
        // Waits up to five settle rounds for the dialog that answers the login, then accepts it
        // with press(-1).
        login("demo", "demo1234");
        for (int i = 0; i < 5 && ShadowDialog.getLatestDialog() == null; i++) settle();
        press(-1);
        // Not every login shows the legal notice, so the next intent is only peeked, which leaves
        // it queued. When the notice is there its accept button is pressed, and either way the map
        // screen must be the next one started.
        if (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity().getComponent().getClassName().endsWith("LegalNoticeLoginActivity"))
            next(LegalNoticeLoginActivity.class).findViewById(R.id.btnAcceptLegalNoticeLogin).performClick();
        next(RouteMapActivity.class);
    }


    /** A list laid out as on screen, so its rows exist. */
    private static RecyclerView list(Activity a, int id) {
        // Robolectric does no layout pass on its own, so this measures and lays out the list at an
        // exact 1000 by 2000 pixels to make the adapter bind rows. Without it,
        // findViewHolderForAdapterPosition returns null.
        RecyclerView rv = a.findViewById(id);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 2000);
        return rv;
    }

    private static int count(Activity a, int id) { return list(a, id).getAdapter().getItemCount(); }

    /**
     * Only rows that fit in the 2000-pixel layout are bound, so a position past them gives a null
     * holder and a NullPointerException.
     */
    private static View row(Activity a, int id, int pos) { return list(a, id).findViewHolderForAdapterPosition(pos).itemView; }

    private static void tapRow(Activity a, int id, int pos) { row(a, id, pos).performClick(); settle(); }

    private static String text(View v, int id) { return ((TextView) v.findViewById(id)).getText().toString(); }

    private static String text(Activity a, int id) { return text(a.getWindow().getDecorView(), id); }

    private static void type(Activity a, int id, String s) { ((EditText) a.findViewById(id)).setText(s); }

    private static JsonObject demo() { return server.store().getAsJsonArray("users").get(0).getAsJsonObject(); }

    /**
     * Consumes the next started intent, so each call checks a new one, and returns the class name
     * relative to the package, for example ".RouteMapActivity".
     */
    private static String started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getShortClassName();
    }

    /** Swipes a row as the list's swipe handler sees it. */
    private static void swipe(Activity a, int id, int pos) throws Exception {
        // Relies on ItemTouchHelper adding itself to the list as an item decoration when attached,
        // so the last decoration is taken as the screen's helper. Its private mCallback is then
        // read.
        RecyclerView rv = list(a, id);
        Field f = ItemTouchHelper.class.getDeclaredField("mCallback");
        // Calling onSwiped directly with LEFT skips the drag gesture but runs the screen's own
        // swipe handling on the row's view holder.
        f.setAccessible(true);
        ((ItemTouchHelper.Callback) f.get(rv.getItemDecorationAt(rv.getItemDecorationCount() - 1))).onSwiped(rv.findViewHolderForAdapterPosition(pos), ItemTouchHelper.LEFT);
    }

    /** The text field of the dialog shown last. */
    private static EditText edit(View v) {
        // Depth-first search that returns v when it is an EditText, otherwise the first EditText
        // among its children in order, and null when there is none. A child that matches is
        // searched a second time to return the result.
        for (int i = 0; !(v instanceof EditText) && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            if (edit(((ViewGroup) v).getChildAt(i)) != null) return edit(((ViewGroup) v).getChildAt(i));
        return v instanceof EditText ? (EditText) v : null;
    }

    /**
     * Linear search of the store's routes by IdRoute. It returns null when nothing matches, which
     * the tests use to prove a delete reached the store.
     */
    private static JsonObject route(int id) {
        for (JsonElement e : server.store().getAsJsonArray("routes"))
            if (e.getAsJsonObject().get("IdRoute").getAsInt() == id) return e.getAsJsonObject();
        return null;
    }

    /** The history screen as the menu opens it (events on), with the extras given. */
    private static ActivityController<HistoricalActivtiy> history(Intent i) {
        // setup() runs create, start and resume, and settle() follows so the screen's first
        // requests are answered before the caller reads the lists.
        ActivityController<HistoricalActivtiy> h = Robolectric.buildActivity(HistoricalActivtiy.class, i.putExtra("events", true)).setup();
        settle();
        return h;
    }

    /** The history screen on its routes tab. */
    private static HistoricalActivtiy book() {
        return book(history(new Intent(RuntimeEnvironment.getApplication(), HistoricalActivtiy.class)));
    }

    private static HistoricalActivtiy book(ActivityController<HistoricalActivtiy> c) {
        ((TabHost) c.get().findViewById(android.R.id.tabhost)).setCurrentTabByTag("mitab3");
        settle();
        return c.get();
    }

    @Test
    public void routeBookListsOwnRoutesAndDeletesByTapOrSwipe() throws Exception {
        signIn();
        ActivityController<HistoricalActivtiy> ctl = history(new Intent(RuntimeEnvironment.getApplication(), HistoricalActivtiy.class));
        HistoricalActivtiy h = book(ctl);
        // Only the demo account's own route is listed, although the store holds two routes.
        assertEquals(1, count(h, R.id.routesList));
        h.findViewById(R.id.btnFilterRoutes).performClick(); // the own routes' filter offers only days with routes
        RouteFilterActivity f = next(RouteFilterActivity.class);
        f.findViewById(R.id.tvDateValue).performClick();
        settle();
        // The picker is found by its fragment tag. Its selectable days are only the days that have
        // own routes, here exactly one. The string joins the count, year, month and day, and
        // Calendar.MONTH is zero-based, so the month shows one less than the calendar month.
        DatePickerDialog picker = (DatePickerDialog) f.getSupportFragmentManager().findFragmentByTag("DatePickerDialog");
        Calendar day = picker.getSelectableDays()[0];
        assertEquals("1 2024 5 11", picker.getSelectableDays().length + " " + day.get(Calendar.YEAR) + " " + day.get(Calendar.MONTH) + " " + day.get(Calendar.DAY_OF_MONTH));
        // Calls onDateSet directly with the same zero-based month, as the picker would pass it.
        f.onDateSet(picker, 2024, 5, 11);
        f.findViewById(R.id.btnFilterRoutes).performClick();
        // Pausing and resuming makes the history screen reload, so the filter chosen on
        // RouteFilterActivity takes effect.
        ctl.pause().resume();
        settle();
        assertEquals(1, count(h, R.id.routesList));
        // Once a filter is set, the button label gains a count in parentheses.
        assertEquals(h.getString(R.string.filter) + " (1)", text(h, R.id.btnFilterRoutes));
        tapRow(h, R.id.routesList, 0);
        assertEquals("Gracia to Sagrada Familia", dialogMessage());
        press(-1); // delete
        press(-1); // accept
        // The route is gone from the store, not just from the list.
        assertNull(route(2));
        assertEquals(0, count(h, R.id.routesList));
        route(1).addProperty("owner", "demo"); // one more of demo's routes, then a swipe deletes it
        // Clearing the filter lists all own routes again, so the route that was just given to the
        // demo account sits at position 0 for the swipe.
        h.findViewById(R.id.btnClearFilter).performClick();
        settle();
        swipe(h, R.id.routesList, 0);
        assertEquals(h.getString(R.string.askDeleteRoute), dialogMessage());
        press(-1);
        // Both seeded routes are now deleted from the store.
        assertEquals(0, server.store().getAsJsonArray("routes").size());
    }

    @Test
    public void createRouteFromADaysTrips() {
        signIn();
        // initialTab 2 opens the trips tab, and the start and end values cover a single whole day.
        HistoricalActivtiy h = history(new Intent(RuntimeEnvironment.getApplication(), HistoricalActivtiy.class)
                .putExtra("initialTab", "2").putExtra("initialDate", "20240612000000").putExtra("endDate", "20240612235959")).get();
        h.findViewById(R.id.btnDescargar).performClick();
        press(-3); // create a route
        press(-1); // whole day
        CreateRouteActitvity c = next(CreateRouteActitvity.class);
        c.findViewById(R.id.btnSubmit).performClick();
        // Submitting without a name only shows a toast and does not finish the screen.
        assertEquals(c.getString(R.string.routename_missing), ShadowToast.getTextOfLatestToast());
        type(c, R.id.etName, "Morning ride");
        type(c, R.id.etDescription, "Back home");
        ((Spinner) c.findViewById(R.id.spinnerCategory)).setSelection(1);
        ((Spinner) c.findViewById(R.id.spinnerDifficulty)).setSelection(2);
        ((Spinner) c.findViewById(R.id.spinnerVisibility)).setSelection(1);
        c.findViewById(R.id.rbCircularYes).performClick();
        c.findViewById(R.id.btnSubmit).performClick();
        press(-1);
        // The new route gets IdRoute 3, the next after the two seeded ones.
        JsonObject r = route(3);
        // Each spinner stores its position plus one: category 1 becomes 2, difficulty 2 becomes 3
        // and visibility 1 becomes 2. The circular radio stores 1, and the track keeps the day's
        // three points.
        assertEquals("Morning ride|Back home|2|3|2|1|3", r.get("NameRoute").getAsString() + "|" + r.get("Description").getAsString() + "|"
                + r.get("IdCategory") + "|" + r.get("IdLevel") + "|" + r.get("TypeVisibility") + "|" + r.get("CircularRoute") + "|" + r.getAsJsonArray("Track").size());
        assertEquals("", r.get("ExtraLink").getAsString()); // no link typed
        assertTrue(c.isFinishing());
        // A fresh history screen lists two own routes: the seeded one and the one just created.
        assertEquals(2, count(book(), R.id.routesList));
    }

    @Test
    public void editRouteFromTheBookThenNavigateIt() {
        signIn();
        HistoricalActivtiy h = book();
        tapRow(h, R.id.routesList, 0);
        press(-2); // edit
        EditRouteActivity e = next(EditRouteActivity.class);
        assertEquals("Gracia to Sagrada Familia", text(e, R.id.etName));
        // The edit form is filled from the stored route, including the preferred flag.
        assertTrue(((RadioButton) e.findViewById(R.id.rbPreferredYes)).isChecked());
        e.findViewById(R.id.btnEnableEdit).performClick();
        type(e, R.id.etName, "Gracia loop");
        type(e, R.id.etAuthor, "routes.example/gracia");
        e.findViewById(R.id.btnSubmit).performClick();
        settle();
        JsonObject r = route(2);
        assertEquals("Gracia loop|http://routes.example/gracia|20240611000000|20240612000000", r.get("NameRoute").getAsString() + "|"
                + r.get("ExtraLink").getAsString() + "|" + r.get("DateRoute").getAsString() + "|" + r.get("DatePublication").getAsString());
        assertTrue(e.isFinishing());
        h = book();
        assertEquals("Gracia loop", text(row(h, R.id.routesList, 0), R.id.routeName));
        tapRow(h, R.id.routesList, 0);
        press(-2);
        next(EditRouteActivity.class).findViewById(R.id.btnStartNav).performClick();
        settle();
        // Starting navigation from the edit screen opens the map with routeNavigator set, and the
        // user's stored UsedNavigate count reads 2 afterwards.
        assertEquals(".RouteMapActivity", started());
        assertTrue(GlobalVars.routeNavigator);
        assertEquals(2, demo().getAsJsonObject("navigate").get("UsedNavigate").getAsInt());
    }

    @Test
    public void exploreShowsRoutesAndTheFilterNarrowsThemNearThePhone() {
        signIn();
        // Fine location is granted and a last known GPS fix is set, so the explore screen has a
        // position to measure route distances from.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(41.3640); // by the Montjuic loop's start, 2.7 km from demo's route
        here.setLongitude(2.1590);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        ActivityController<RoutesListAcitivty> ctl = Robolectric.buildActivity(RoutesListAcitivty.class).setup();
        settle();
        RoutesListAcitivty r = ctl.get();
        // The map holds one marker for each of the two routes, matching both the vertical and the
        // horizontal list.
        assertEquals(2, GoogleMap.last().markers.size());
        assertEquals(2, count(r, R.id.routesList));
        assertEquals(2, count(r, R.id.routesListHoritzontal));
        r.findViewById(R.id.btnFilterRoutesList).performClick();
        RouteFilterActivity f = next(RouteFilterActivity.class);
        ((Spinner) f.findViewById(R.id.spinnerDistance)).setSelection(0); // 1 km
        f.findViewById(R.id.btnFilterRoutes).performClick();
        assertTrue(f.isFinishing());
        ctl.pause().resume();
        settle();
        // With a 1 km radius only the route that starts near the fix remains, both in the list and
        // on the map.
        assertEquals(1, count(r, R.id.routesList));
        assertEquals(1, GoogleMap.last().markers.size());
        assertEquals(r.getString(R.string.filter) + " (1)", text(r, R.id.btnFilterRoutesList));
        r.findViewById(R.id.btnClearFilterList).performClick();
        settle();
        assertEquals(2, count(r, R.id.routesList));
        // After clearing, the label returns to the plain text with no count.
        assertEquals(r.getString(R.string.filter), text(r, R.id.btnFilterRoutesList));
    }

    @Test
    public void routeDetailFollowRateLinkAndNavigateUpToTheLimit() {
        signIn();
        tapRow(open(RoutesListAcitivty.class), R.id.routesList, 0); // friendy's route, from the explore list
        RouteDetailActivity d = next(RouteDetailActivity.class);
        // The distance shows with one decimal and the KMS suffix, and category and difficulty show
        // names rather than ids.
        assertEquals("Montjuic loop|friendy|3.2KMS|Road|Medium", text(d, R.id.tvNameValue) + "|" + text(d, R.id.tvAuthorValue) + "|"
                + text(d, R.id.tvDistanceValue) + "|" + text(d, R.id.tvCategoryValue) + "|" + text(d, R.id.tvDifficultyValue));
        // The detail map draws the route's track as a single polyline.
        assertEquals(1, GoogleMap.last().polylines.size());
        // This is the store's own array object, so later asserts see the screen's follow changes
        // without reading it again.
        JsonArray following = demo().getAsJsonArray("following");
        // The demo account starts out following the route's author, so Unfollow is offered first.
        // After confirming it, Follow becomes visible.
        d.findViewById(R.id.tvUnfollow).performClick();
        press(-1);
        assertEquals(0, following.size());
        assertEquals(View.VISIBLE, d.findViewById(R.id.tvFollow).getVisibility());
        d.findViewById(R.id.tvFollow).performClick();
        press(-1);
        assertEquals("friendy", following.get(0).getAsString());
        d.findViewById(R.id.tvSetRating).performClick();
        ((RatingBar) ShadowDialog.getLatestDialog().findViewById(R.id.ratingBar)).setRating(2);
        press(-1);
        // The route now holds two ratings: the seeded one and the new one.
        assertEquals(2, route(1).getAsJsonArray("ratings").size());
        assertEquals(3, ((RatingBar) d.findViewById(R.id.ratingBar)).getRating(), 0.01); // (4 + 2) / 2
        assertEquals(d.getString(R.string.ratings) + " (2)", text(d, R.id.tvRating));
        d.findViewById(R.id.tvEnlaceValue).performClick(); // no browser here: the link is copied
        ClipboardManager clip = (ClipboardManager) d.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://routes.example/montjuic", clip.getPrimaryClip().getItemAt(0).getText().toString());
        shadowOf(d).clickMenuItem(R.id.mybutton); // navigate: 2 of 10 this month
        settle();
        assertEquals(".RouteMapActivity", started());
        // Setting UsedNavigate to the limit of 10 makes the next attempt show the limit dialog,
        // which includes the count.
        demo().getAsJsonObject("navigate").addProperty("UsedNavigate", 10);
        shadowOf(d).clickMenuItem(R.id.mybutton);
        settle();
        assertEquals(d.getString(R.string.limitNaviagtionReached) + " 10/" + d.getString(R.string.month) + ".", dialogMessage());
        // A null intent proves the refused attempt started no screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void followedUsersAndTheirRoutes() {
        signIn();
        FollowListActivity f = open(FollowListActivity.class);
        assertEquals(1, count(f, R.id.usersList));
        View user = row(f, R.id.usersList, 0);
        assertEquals("friendy", text(user, R.id.tvAlias));
        // Tapping a user fills a nested list in that row with the user's routes.
        user.performClick();
        settle();
        RecyclerView routes = user.findViewById(R.id.userRoutesList);
        assertEquals(1, routes.getAdapter().getItemCount());
        // The outer list is laid out again so the nested list, filled by the tap, binds its row
        // before that row is tapped.
        list(f, R.id.usersList);
        routes.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The detail screen receives the route as a Serializable Route under "route", inside the
        // bundle extra named "extra".
        assertEquals("Montjuic loop", ((Route) next(RouteDetailActivity.class).getIntent().getBundleExtra("extra").getSerializable("route")).getName());
    }

    @Test
    public void raceListIsRefilledFromANullOrItsOwnList() {
        // The adapter is built with null data and a listener that does nothing. updateData first
        // gets a one-item list and then the adapter's own list, and it must still hold that one
        // item.
        CursasArrayAdapter a = new CursasArrayAdapter(RuntimeEnvironment.getApplication(), null, (event, position) -> { });
        a.updateData(java.util.Collections.singletonList(new EventCursa()));
        a.updateData(a.getData());  // the list the adapter shares, passed back
        assertEquals(1, a.getItemCount());
    }

    /** Settings → races (those running now) → search a date range → the races found. */
    private static CursesActivity races() {
        signIn();
        open(SettingsActivity.class).findViewById(R.id.btnCursas).performClick();
        CursesActivity c = next(CursesActivity.class);
        // The races screen opens on the races running now, which is one.
        assertEquals(1, count(c, R.id.eventsList));
        c.findViewById(R.id.ibtnSearch).performClick();
        SelectDateCurses s = next(SelectDateCurses.class);
        // The search runs from the start of a fixed past year to the current day, so the seeded
        // race falls inside the range whenever the test runs.
        Calendar now = Calendar.getInstance();
        ((DatePicker) s.findViewById(R.id.datePickerFrom)).updateDate(2024, 0, 1);
        ((DatePicker) s.findViewById(R.id.datePickerTo)).updateDate(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
        s.findViewById(R.id.btnView).performClick();
        settle();
        android.os.Parcel p = android.os.Parcel.obtain(); // the races go on as the system sends them, POIs and all
        // Writing the peeked intent to a Parcel puts its extras through parceling as on a device,
        // so the races and their POIs must survive it. Peeking leaves the intent queued for
        // next().
        shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity().writeToParcel(p, 0);
        p.recycle();
        return next(CursesActivity.class);
    }

    @Test
    public void racesInARangeSubscribeRefusedThenAcceptedAndUnsubscribe() throws Exception {
        CursesActivity c = races();
        assertEquals(1, count(c, R.id.eventsList));
        assertEquals("Barcelona night ride", text(row(c, R.id.eventsList, 0), R.id.tvTitle));
        tapRow(c, R.id.eventsList, 0);
        // The code dialog's text field is found by walking the dialog's view tree.
        edit(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText(" ");
        press(-1);
        assertEquals(c.getString(R.string.subscriptionError), dialogMessage()); // a blank code is refused
        tapRow(c, R.id.eventsList, 0);
        edit(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText("DEMO7");
        press(-1);
        assertEquals(c.getString(R.string.managedSuscribed), dialogMessage());
        JsonArray subs = server.store().getAsJsonArray("races").get(0).getAsJsonObject().getAsJsonArray("subscribers");
        // The new subscriber comes second in the race's subscribers, after the seeded one.
        assertEquals("DEMO7", subs.get(1).getAsJsonObject().get("code").getAsString());
        assertEquals(c.getString(R.string.alreadySubscribed), text(row(c, R.id.eventsList, 0), R.id.tvSubscribed));
        RouteMapActivity m = open(RouteMapActivity.class); // the map's layers offer the race
        m.findViewById(R.id.btnLayers).performClick();
        settle();
        // The layers dialog lists the subscribed races, here one.
        assertEquals(1, ((RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.tableSubscribedEvents)).getAdapter().getItemCount());
        // The swipe goes to the races screen, which is still alive behind the map.
        swipe(c, R.id.eventsList, 0);
        assertEquals(c.getString(R.string.confirmUnsubscribe), dialogMessage());
        press(-1);
        // Only the seeded subscriber remains, and the row's subscribed label is blank again.
        assertEquals(1, subs.size());
        assertEquals("", text(row(c, R.id.eventsList, 0), R.id.tvSubscribed));
    }
}
