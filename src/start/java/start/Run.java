/*
 * Runs the app under Robolectric as one JUnit test. It starts the main activity from a launcher
 * intent, then reads steps one per line from a file or standard input and applies each as a user
 * or the system would. After each step it lets the main looper settle and reports the screen. A
 * stack of activity controllers mirrors the back stack, and follow() updates it as activities
 * start and finish; follow() also starts and stops services. After every step, print() writes the
 * visible texts, dialogs, new toasts, notifications, sounds, vibration and map to standard output,
 * and writes a numbered PNG of the screen to the out folder.
 */
package start;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsSeekBar;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lanravik.atlantisbike.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.function.Predicate;

import static org.robolectric.Shadows.shadowOf;

/** The app as the launcher starts it, driven by the steps that {@link Start} names. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi", shadows = {Run.RealTabHost.class, Run.RealTabSpec.class, Run.HostDateFormat.class, Run.Speaker.class})
public class Run {
    /** TabHost and its tabs as on a phone: Robolectric's own shadows add no indicators and show every tab's content. */
    @Implements(TabHost.class)
    public static class RealTabHost extends org.robolectric.shadows.ShadowViewGroup {
    }

    // Listed in @Config beside RealTabHost, so TabSpec gets this empty shadow and not
    // Robolectric's own.
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    /** The JVM's localized date patterns lack Android's stand-alone month (L, as in Catalan): such months are given as M. */
    @Implements(android.text.format.DateFormat.class)
    public static class HostDateFormat {
        @org.robolectric.annotation.Implementation
        protected static String getBestDateTimePattern(java.util.Locale locale, String skeleton) {
            // Every L in the chosen pattern becomes M, so a skeleton that yields "LLLL" is
            // formatted as "MMMM", which the JVM formatter reads as the full month name.
            return android.icu.text.DateTimePatternGenerator.getInstance(locale).getBestPattern(skeleton).replace('L', 'M');
        }
    }

    /** The phone's speaker: it tells each sound that starts playing. */
    @Implements(android.media.MediaPlayer.class)
    public static class Speaker extends org.robolectric.shadows.ShadowMediaPlayer {
        /**
         * Static because each MediaPlayer has its own shadow instance; print() appends and then
         * clears these entries once per step, so each sound is reported in the block of the step
         * that started it.
         */
        static final List<String> started = new java.util.ArrayList<>();

        @org.robolectric.annotation.Implementation
        @Override
        protected void start() {
            super.start();
            // The source is recorded only if the base shadow actually entered the playing state.
            // The string is read by reflection from the shadow's data source object, and print()
            // later parses it as a URI.
            if (isPlaying()) started.add(ReflectionHelpers.getField(getDataSource(), "dataSource"));
        }
    }

    // The top entry is the current activity. follow() pushes a controller for each started
    // activity of this app and pops finishing ones, but never pops the bottom one, so the stack is
    // never empty once run() has pushed the main activity.
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    // The counter that names the screenshots: 0 gives 000.png, 12 gives 012.png.
    private int shot;
    // The number of the app's shown toasts already printed, so each toast is printed in one step
    // block only.
    private int toasts;
    // The last intent that went to another app, other than a permission request; the "result" step
    // answers it.
    private Intent external;
    // One controller per service class name. It is created at the first start, reused for later
    // starts, and removed and destroyed when the service is stopped.
    private final java.util.Map<String, org.robolectric.android.controller.ServiceController<? extends android.app.Service>> services = new java.util.HashMap<>();
    // Each activity's map, as assigned by map().
    private final java.util.Map<Activity, GoogleMap> maps = new java.util.HashMap<>();
    // The permission request last answered. Later permission steps then change only the
    // permission's state and do not deliver a second result for the same request.
    private Object answered;
    // The notification object last seen for each id. A different object under the same id marks it
    // as new in print().
    private final java.util.Map<Integer, Notification> posted = new java.util.HashMap<>();
    // The vibrator pattern seen at the previous print. A pattern array that is not this same array
    // counts as a new vibration.
    private long[] vibrated;

    @Test
    public void run() throws Exception {
        // These properties are set by Start before JUnit runs this class.
        String steps = System.getProperty("start.steps");
        File out = new File(System.getProperty("start.out"));
        out.mkdirs();
        if (System.getProperty("start.locale") != null) Host.locale(java.util.Locale.forLanguageTag(System.getProperty("start.locale")));
        // a spinner tells its listener of a new selection once, from the layout, as on a phone (Robolectric's
        // own shadow also calls the listener from every setSelection, the app's too, even of the same item)
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        Host.prepare();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        // setup() takes the activity through create, start and resume until it is visible, as a
        // launcher start would.
        stack.push(Robolectric.buildActivity(MainActivity.class, launcher).setup());
        // The looper runs for 1.5 s of real time without moving the clock, so replies from the
        // network can arrive before the first report.
        settle(1500, false);
        print("start", out);
        // A steps name of "-" reads the steps from standard input, which allows steps to be piped
        // in one at a time.
        BufferedReader in = new BufferedReader("-".equals(steps)
                ? new InputStreamReader(System.in) : new FileReader(steps));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            // Blank lines and lines starting with # are skipped without settling or printing, so
            // they produce no screenshot.
            if (line.isEmpty() || line.startsWith("#")) continue;
            try {
                // The line is split into at most three parts, so the last part keeps its spaces:
                // "swipe list 2 right" gives ["swipe", "list", "2 right"].
                step(line.split(" ", 3));
            } catch (Exception e) {
                // A failing step is only printed. The loop still settles and prints, so every step
                // line gets one report and one PNG.
                System.out.println("step failed: " + line + ": " + e);
            }
            settle(1500, false);
            print(line, out);
        }
    }

    private Activity current() {
        // This is the top of the stack, which follow() keeps up to date after every settle.
        return stack.peek().get();
    }

    private View view(String idName) {
        Activity a = current();
        // The name is looked up first among the app's ids, then among the platform's (android)
        // ids.
        int id = a.getResources().getIdentifier(idName, "id", a.getPackageName());
        if (id == 0) id = a.getResources().getIdentifier(idName, "id", "android");
        Dialog d = openDialog();
        // "-": the one edit field of the open dialog, which has no id
        if ("-".equals(idName) && d != null) return find(d.getWindow().getDecorView(), t -> t instanceof EditText);
        // A showing dialog is searched before the activity, since a dialog covers the screen
        // beneath it.
        View v = d != null ? d.findViewById(id) : null;
        if (v == null) v = a.findViewById(id);
        if (v == null) throw new IllegalArgumentException("no view " + idName);
        return v;
    }

    private void step(String[] w) throws Exception {
        switch (w[0]) {
            case "type":
                ((EditText) view(w[1])).setText(w.length > 2 ? w[2] : "");
                break;
            case "tap":
                View v = shown(w[1]);
                // A spinner tapped with an index selects that item directly instead of opening its
                // popup.
                if (v instanceof Spinner && w.length > 2) {
                    ((Spinner) v).setSelection(Integer.parseInt(w[2]));
                    break;
                }
                touch(v, v.getWidth() / 2f, v.getHeight() / 2f);
                // The touch has already been sent when this check runs. A view without a click
                // listener that is neither checkable nor a spinner is reported as a failed step.
                if (!v.hasOnClickListeners() && !(v instanceof CompoundButton) && !(v instanceof Spinner)) {
                    throw new IllegalStateException(w[1] + " has no click handler");
                }
                break;
            case "item":
                View l = shown(w[1]);
                int pos = Integer.parseInt(w[2]);
                if (l instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) l;
                    // The child index is counted from the first visible row: position 12 with row
                    // 10 first visible gives child 2.
                    list.performItemClick(list.getChildAt(pos - list.getFirstVisiblePosition()), pos, pos);
                } else { // a RecyclerView or a table: the finger lands on the row's view that takes clicks
                    // If no view in the row has a click listener, find() returns the row itself,
                    // and the row is touched.
                    View r = find(row(l, pos), View::hasOnClickListeners);
                    touch(r, r.getWidth() / 2f, r.getHeight() / 2f);
                }
                break;
            case "swipe":
                // The step "swipe list 3 right" gives s = ["3", "right"]. Without a second word
                // the swipe goes left.
                String[] s = w[2].split(" ");
                RecyclerView rv = (RecyclerView) view(w[1]);
                View r = row(rv, Integer.parseInt(s[0]));
                float x = r.getX() + r.getWidth() / 2f, y = r.getY() + r.getHeight() / 2f;
                // On a list 360 px wide, a swipe to the right moves dx = 288 px; to the left, -288
                // px.
                float dx = rv.getWidth() * ("right".equals(s.length > 1 ? s[1] : "left") ? 0.8f : -0.8f);
                long t = SystemClock.uptimeMillis();
                for (int i = 0; i <= 11; i++) { // down, ten moves across the row, up
                    int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
                    // Events are 16 ms apart. With dx = 288, move i lands at x + 28.8·i, and the
                    // up event at i = 11 stays at x + 288, because min(i, 10) caps the distance.
                    rv.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, action, x + dx * Math.min(i, 10) / 10, y, 0));
                }
                break;
            case "tab":
                // The tab's indicator is touched near its top-left corner, at (1, 1) in its own
                // coordinates.
                touch(((TabHost) view(w[1])).getTabWidget().getChildTabViewAt(Integer.parseInt(w[2])), 1, 1);
                break;
            case "set": // a finger taps the bar where that value lies
                AbsSeekBar bar = (AbsSeekBar) shown(w[1]);
                // A rating bar takes its value in stars, which become progress units: with max 10
                // and 5 stars, "3.5" gives 7.
                float value = Float.parseFloat(w[2]) * (bar instanceof RatingBar ? bar.getMax() / (float) ((RatingBar) bar).getNumStars() : 1);
                float offset = ReflectionHelpers.getField(bar, "mTouchProgressOffset");
                int width = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
                // The value is placed along the track between the paddings. With min 0, max 100, a
                // track 300 px wide, left padding 16 and offset 0, a value of 25 lands at x = 16 +
                // 75 = 91.
                touch(bar, bar.getPaddingLeft() + width * (value - offset - bar.getMin()) / (bar.getMax() - bar.getMin()), bar.getHeight() / 2f);
                break;
            case "date":
                // The words are joined and split again, so d holds every word. Four words ("date Y
                // M D") go to the open material picker; five words also name the id of a
                // DatePicker. The month is given from 1 and stored from 0.
                String[] d = String.join(" ", w).split(" ");
                int n = d.length;
                int year = Integer.parseInt(d[n - 3]), month = Integer.parseInt(d[n - 2]) - 1, day = Integer.parseInt(d[n - 1]);
                if (n == 5) {
                    ((DatePicker) view(d[1])).updateDate(year, month, day);
                    break;
                }
                for (Fragment f : ((FragmentActivity) current()).getSupportFragmentManager().getFragments()) {
                    if (!(f instanceof com.wdullaer.materialdatetimepicker.date.DatePickerDialog)) continue;
                    com.wdullaer.materialdatetimepicker.date.DatePickerDialog p = (com.wdullaer.materialdatetimepicker.date.DatePickerDialog) f;
                    // The step fails, without selecting anything, if the picker's range excludes
                    // that day.
                    if (p.isOutOfRange(year, month, day)) throw new IllegalArgumentException("the picker does not offer that day");
                    p.onDayOfMonthSelected(year, month, day);
                    // After the day is selected, the picker's OK button is tapped, as a user
                    // confirms the choice.
                    touch(view("mdtp_ok"), 1, 1);
                    return;
                }
                throw new IllegalStateException("no date picker open");
            case "menu":
                Activity a = current();
                // The id is looked up only among the app's ids, and the item is clicked without
                // the menu being opened.
                shadowOf(a).clickMenuItem(a.getResources().getIdentifier(w[1], "id", a.getPackageName()));
                break;
            case "dialog":
                // The rest of the line is rejoined, so a label with spaces, such as an item's
                // text, can be matched.
                dialog(w.length > 2 ? w[1] + " " + w[2] : w[1]);
                break;
            case "back": // an open dialog takes the back key first
                Dialog open = openDialog();
                if (open != null) open.onBackPressed();
                else current().onBackPressed();
                break;
            case "result":
                android.net.Uri uri = w.length > 2 ? android.net.Uri.parse(w[2]) : null;
                // Given a URI, the data carries it both as the intent's data and as the ringtone
                // picker's picked URI. Without a URI, the data is null.
                Intent data = uri == null ? null : new Intent().setData(uri).putExtra(android.media.RingtoneManager.EXTRA_RINGTONE_PICKED_URI, uri);
                // The result answers the last intent sent to another app. Any first word other
                // than "ok" means the result is cancelled.
                shadowOf(current()).receiveResult(external, "ok".equals(w[1]) ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
                break;
            case "push":
                push(w[1], w.length > 2 ? w[2] : "");
                break;
            case "beacon":
                // The part after the verb is an id and an optional rest. The verbs "show" and
                // "press" are handled; any other verb loses the beacon.
                String[] b = w[2].split(" ", 2);
                if ("show".equals(w[1])) Host.showBeacon(b[0], b.length > 1 ? b[1] : null);
                else if ("press".equals(w[1])) Host.pressBeacon(b[0]);
                else Host.loseBeacon(b[0]);
                break;
            case "wait":
                // Seconds may have a fraction: "wait 2.5" settles for 2500 ms with the clock
                // moving.
                settle((long) (Double.parseDouble(w[1]) * 1000), true);
                break;
            case "maptap":
                GoogleMap here = map();
                if (here == null || here.mapClickListener == null) throw new IllegalStateException("no map click listener here");
                here.mapClickListener.onMapClick(new com.google.android.gms.maps.model.LatLng(Double.parseDouble(w[1]), Double.parseDouble(w[2])));
                break;
            case "position":
                Host.position(Double.parseDouble(w[1]), Double.parseDouble(w[2]));
                break;
            case "notification": // tapped in the shade: its content intent is sent; an auto-cancel one goes away
                // The id is looked up among the notifications currently posted.
                Notification tapped = shadowOf(notifications()).getNotification(Integer.parseInt(w[1]));
                if (tapped == null) throw new IllegalArgumentException("no notification " + w[1]);
                tapped.contentIntent.send();
                if ((tapped.flags & Notification.FLAG_AUTO_CANCEL) != 0) notifications().cancel(Integer.parseInt(w[1]));
                break;
            case "permission":
                // A bare name gets the platform prefix: "CAMERA" becomes
                // "android.permission.CAMERA"; a name containing a dot is used as given.
                permission("grant".equals(w[1]), w[2].contains(".") ? w[2] : "android.permission." + w[2]);
                break;
            default:
                throw new IllegalArgumentException("unknown step " + w[0]);
        }
    }

    /** A view that is on screen, as a finger can reach only those. */
    private View shown(String idName) {
        View v = view(idName);
        // isShown() also requires every ancestor to be visible and the view to be attached to a
        // window, so a view inside a hidden tab fails here.
        if (!v.isShown()) throw new IllegalStateException(idName + " is not on screen");
        return v;
    }

    /** The dialogs of the current activity that are showing, oldest first. */
    private List<Dialog> dialogs() {
        List<Dialog> open = new java.util.ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            android.content.Context c = d.getContext();
            while (c instanceof android.content.ContextWrapper && c != current()) c = ((android.content.ContextWrapper) c).getBaseContext();
            // Only showing dialogs of the current activity count. A dialog that appears more than
            // once in the shadow's list is kept once.
            if (d.isShowing() && c == current() && !open.contains(d)) open.add(d);
        }
        return open;
    }

    /** The newest dialog of the current activity that is showing; else null. */
    private Dialog openDialog() {
        List<Dialog> open = dialogs();
        return open.isEmpty() ? null : open.get(open.size() - 1);
    }

    private void dialog(String which) {
        Dialog d = openDialog();
        if (d == null) throw new IllegalStateException("no dialog open");
        // -1, -2 and -3 are the platform's positive, negative and neutral button ids. Any other
        // word is taken as a list item or a label.
        int button = "positive".equals(which) ? -1 : "negative".equals(which) ? -2 : "neutral".equals(which) ? -3 : 0;
        if (button != 0) {
            // A dialog that is not a platform AlertDialog is cast to the AndroidX AlertDialog.
            Button b = d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getButton(button)
                    : ((androidx.appcompat.app.AlertDialog) d).getButton(button);
            b.performClick();
            return;
        }
        ListView lv = d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getListView()
                : d instanceof androidx.appcompat.app.AlertDialog ? ((androidx.appcompat.app.AlertDialog) d).getListView() : null;
        for (int i = 0; lv != null && i < lv.getAdapter().getCount(); i++) {
            // A list item is matched by the exact string form of its adapter item.
            if (which.equals(String.valueOf(lv.getAdapter().getItem(i)))) {
                lv.performItemClick(lv.getChildAt(i), i, i);
                return;
            }
        }
        View v = d.getWindow().getDecorView();
        // As a last resort, any touchable text view in the dialog whose text equals the word is
        // clicked.
        for (View t : v.getTouchables()) {
            if (t instanceof TextView && which.equals(((TextView) t).getText().toString())) {
                t.performClick();
                return;
            }
        }
        throw new IllegalArgumentException("no dialog button " + which);
    }

    /** Sets the permission's state and, if the current activity asked for it, answers as the system dialog would. */
    private void permission(boolean grant, String name) {
        // The permission's state is set for the whole application before any request is answered.
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(name);
        else shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(name);
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(current()).getLastRequestedPermission();
        // The last request is answered only when it names this permission and has not been
        // answered yet.
        if (asked == null || asked == answered || !java.util.Arrays.asList(asked.requestedPermissions).contains(name)) return;
        answered = asked;
        int[] results = new int[asked.requestedPermissions.length];
        // Each result is read back after the change, so permissions in the request that have not
        // been granted come back as denied.
        for (int i = 0; i < results.length; i++) results[i] = current().checkSelfPermission(asked.requestedPermissions[i]);
        // The result goes back as the result of the permission request intent, the way the
        // system's permission dialog returns its answer.
        shadowOf(current()).receiveResult(current().getPackageManager().buildRequestPermissionsIntent(asked.requestedPermissions), Activity.RESULT_OK,
                new Intent().putExtra(android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
                        .putExtra(android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    /** The map of the current activity: a new map belongs to the activity with a map fragment that is current when it appears. */
    private GoogleMap map() {
        GoogleMap last = GoogleMap.last();
        boolean holds = current().getFragmentManager().getFragments().stream().anyMatch(f -> f instanceof com.google.android.gms.maps.MapFragment);
        // The newest map is assigned only to an activity holding a platform MapFragment, and only
        // if no activity has it yet. A later, unassigned map replaces the current activity's
        // entry.
        if (last != null && holds && !maps.containsValue(last)) maps.put(current(), last);
        return maps.get(current());
    }

    /**
     * Runs the main looper while network replies come in, and follows started activities. With
     * clock, the phone's clock moves on with the real time, so delayed work falls due.
     */
    private void settle(long ms, boolean clock) throws InterruptedException {
        long start = System.currentTimeMillis();
        for (long moved = 0, now; ; moved = now) {
            // now is capped at ms, so the last pass idles at most up to the requested time.
            now = Math.min(ms, System.currentTimeMillis() - start);
            // With the clock on, each pass moves it by the real time since the previous pass, so
            // the moves add up to ms. Without the clock, only tasks already due run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(clock ? now - moved : 0));
            // follow() runs after every pass, so an activity started while settling is built
            // before the next pass.
            follow();
            // The check comes after the idle and follow, so the final pass at now == ms always
            // runs.
            if (now >= ms) return;
            Thread.sleep(20);
        }
    }

    /** A finger's tap at (x, y) of the view: down, then up, so the view is pressed while its click runs. */
    private static void touch(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // The coordinates are local to the view because the events are sent to it directly. Both
        // events share one down time, and the up comes 50 ms later.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The row at a position of a RecyclerView (scrolled to and laid out) or of a table. */
    private static View row(View list, int pos) {
        // A view that is not a RecyclerView, such as a table, gives its plain child at that index.
        if (!(list instanceof RecyclerView)) return ((ViewGroup) list).getChildAt(pos);
        ((RecyclerView) list).scrollToPosition(pos);
        // The scroll only takes effect after a layout pass. Without this idle, the holder for a
        // row off screen would be null.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView.ViewHolder h = ((RecyclerView) list).findViewHolderForAdapterPosition(pos);
        if (h == null) throw new IllegalArgumentException("no row " + pos);
        return h.itemView;
    }

    /** The first view of the tree that matches, or the tree's root. */
    private static View find(View v, Predicate<View> p) {
        // The search is depth first and in child order. It stops as soon as the view itself
        // matches.
        for (int i = 0; !p.test(v) && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View c = find(((ViewGroup) v).getChildAt(i), p);
            if (p.test(c)) return c;
        }
        return v;
    }

    @SuppressWarnings("unchecked")
    private void follow() {
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            ComponentName c = next.getComponent();
            // An intent without a component, or one aimed at another package, is printed with its
            // extras and not started.
            if (c == null || !c.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                System.out.println("intent to another app: " + next + " extras " + next.getExtras());
                // A permission request is left out because the permission step answers it.
                if (!android.content.pm.PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) external = next; // the permission step answers that one
                continue;
            }
            try {
                Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(c.getClassName());
                // The current activity is paused and stopped before the new one is set up, as when
                // one activity covers another.
                stack.peek().pause().stop();
                stack.push(Robolectric.buildActivity(cls, next).setup());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        // services start and stop as the system would run them
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            try {
                String name = next.getComponent().getClassName();
                // A service is created once. Each further start only delivers its intent to the
                // same instance.
                if (!services.containsKey(name)) {
                    services.put(name, Robolectric.buildService((Class<? extends android.app.Service>) Class.forName(name), next).create());
                }
                services.get(name).withIntent(next).startCommand(0, services.size());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null) {
            org.robolectric.android.controller.ServiceController<? extends android.app.Service> s = services.remove(next.getComponent().getClassName());
            // A stop for a service that was never started here is ignored.
            if (s != null) s.destroy();
        }
        // More than one activity may finish at once; the loop pops each finishing activity, but
        // the bottom one always stays.
        while (stack.size() > 1 && current().isFinishing()) {
            ActivityController<? extends Activity> done = stack.pop();
            done.pause().stop().destroy();
            try {
                // The finished activity's result code and data go to the activity below it,
                // matched by the intent it was started with.
                shadowOf(current()).receiveResult(done.getIntent(), shadowOf(done.get()).getResultCode(), shadowOf(done.get()).getResultIntent());
            } catch (RuntimeException notForResult) {
                // the finished activity was not started for a result
            }
            // The exposed activity is restarted and resumed, as when it comes back to the front.
            stack.peek().restart().resume();
        }
    }

    /** Hands a data message to the service the manifest declares for push messages, as the push service would. */
    @SuppressWarnings("unchecked")
    private void push(String eventId, String message) throws Exception {
        // The first service in the manifest that handles the messaging event action is used. If
        // there is none, get(0) throws and the step fails.
        android.content.pm.ResolveInfo r = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentServices(new Intent("com.google.firebase.MESSAGING_EVENT"), 0).get(0);
        Class<? extends FirebaseMessagingService> cls = (Class<? extends FirebaseMessagingService>) Class.forName(r.serviceInfo.name);
        java.util.Map<String, String> m = new java.util.HashMap<>();
        m.put("message", message);
        m.put("eventId", eventId);
        // Each push creates a new service instance, and the data map holds the keys "message" and
        // "eventId".
        Robolectric.buildService(cls).create().get().onMessageReceived(new RemoteMessage(m));
    }

    private void print(String step, File out) throws Exception {
        Activity a = current();
        // Each block opens with the step line and the simple name of the current activity.
        StringBuilder s = new StringBuilder("== " + step + " -> " + a.getClass().getSimpleName() + "\n");
        texts(a.getWindow().getDecorView(), s, "  ");
        // The activity's window is drawn first. Each showing dialog is then drawn over it in
        // order, oldest first.
        Bitmap screen = draw(a.getWindow().getDecorView(), null);
        for (Dialog d : dialogs()) {
            s.append("  [dialog]\n");
            texts(d.getWindow().getDecorView(), s, "    ");
            screen = draw(d.getWindow().getDecorView(), screen);
        }
        List<Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        // Only toasts added since the last print are reported.
        for (; toasts < shown.size(); toasts++) {
            s.append("  [toast] ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        for (android.service.notification.StatusBarNotification posting : notifications().getActiveNotifications()) {
            Notification n = posting.getNotification();
            // A notification counts as fresh when the object under its id differs from the one
            // seen at the last print, whether it is new or posted again.
            boolean fresh = posted.put(posting.getId(), n) != n;
            NotificationChannel ch = notifications().getNotificationChannel(n.getChannelId());
            // Without a channel, the notification is treated as ringing and its own sound is used.
            // With a channel, only importance default or higher rings.
            boolean rings = ch == null || ch.getImportance() >= NotificationManager.IMPORTANCE_DEFAULT;
            CharSequence text = n.extras.getCharSequence(Notification.EXTRA_TEXT);
            Intent opens = n.contentIntent == null ? null : shadowOf(n.contentIntent).getSavedIntent();
            // A tap is described by the target's short class name, or by its action when the
            // target has no component.
            s.append("  [notification ").append(posting.getId()).append(fresh ? ", new] " : "] ")
                    .append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append(text == null ? "" : ": " + text)
                    .append("; sound ").append(rings ? sound(ch == null ? n.sound : ch.getSound()) : "none")
                    .append("; a tap opens ").append(opens == null ? "nothing" : opens.getComponent() != null ? opens.getComponent().getShortClassName() : opens.getAction()).append('\n');
            // a new one rings its channel's sound and vibrates as the channel says
            if (fresh && rings && ch != null) {
                // A fresh ringing notification also adds a sound line and a vibration line when
                // its channel has them.
                if (ch.getSound() != null) s.append("  [sound] ").append(sound(ch.getSound())).append(" (notification)\n");
                if (ch.shouldVibrate()) s.append("  [vibration] (notification)\n");
            }
        }
        // These lines list sounds started through MediaPlayer since the last print.
        for (String source : Speaker.started) s.append("  [sound] ").append(sound(android.net.Uri.parse(source))).append('\n');
        Speaker.started.clear();
        long[] pattern = shadowOf((android.os.Vibrator) a.getSystemService(android.content.Context.VIBRATOR_SERVICE)).getPattern();
        // Arrays are compared by identity, so only a pattern set since the last print is reported.
        if (pattern != vibrated) s.append("  [vibration] ").append(java.util.Arrays.toString(pattern)).append(" ms\n");
        vibrated = pattern;
        GoogleMap map = map();
        if (map != null) s.append(map.describe()).append('\n');
        System.out.print(s);
        File png = new File(out, String.format("%03d.png", shot++));
        try (FileOutputStream f = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            screen.compress(Bitmap.CompressFormat.PNG, 100, f);
        }
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
    }

    /** A sound's address, with the app's sound or the phone's setting it names. */
    private static String sound(android.net.Uri u) {
        android.content.Context c = RuntimeEnvironment.getApplication();
        if (u == null) return "none";
        // A settings URI is shown with the value stored under its last path segment:
        // ".../system/notification_sound" shows the value of "notification_sound".
        if ("settings".equals(u.getAuthority())) return u + " (" + android.provider.Settings.System.getString(c.getContentResolver(), u.getLastPathSegment()) + ")";
        // An android.resource URI ending in a number is shown with that resource's entry name, as
        // in "(raw/<name>)".
        if ("android.resource".equals(u.getScheme()) && u.getLastPathSegment().matches("\\d+")) {
            return u + " (raw/" + c.getResources().getResourceEntryName(Integer.parseInt(u.getLastPathSegment())) + ")";
        }
        return u.toString();
    }

    private static Bitmap draw(View v, Bitmap under) {
        // Each size is at least 1, because a bitmap cannot be created with zero width or height,
        // as happens for a view not yet laid out.
        int w = Math.max(1, v.getWidth()), h = Math.max(1, v.getHeight());
        if (under == null) {
            under = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            under.eraseColor(Color.WHITE);
        }
        Canvas c = new Canvas(under);
        // A later view is centered on the first one. A 300×200 dialog drawn onto a 360×640 screen
        // is moved by (30, 220).
        c.translate((under.getWidth() - w) / 2f, (under.getHeight() - h) / 2f);
        v.draw(c);
        return under;
    }

    private static void texts(View v, StringBuilder s, String indent) {
        // A view that is not shown is skipped together with its whole subtree.
        if (!v.isShown()) return;
        String id = v.getId() > 0 ? idName(v) : "";
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            // An empty text view lists its hint in parentheses instead of its text.
            String text = t.getText().length() > 0 ? t.getText().toString() : "(" + t.getHint() + ")";
            String state = v instanceof CompoundButton ? (((CompoundButton) v).isChecked() ? " [x]" : " [ ]") : "";
            s.append(indent).append(id).append(": ").append(text.replace('\n', ' ')).append(state)
                    .append(v.isEnabled() ? "" : " (disabled)").append('\n');
        } else if (v instanceof android.webkit.WebView) {
            org.robolectric.shadows.ShadowWebView w = shadowOf((android.webkit.WebView) v);
            s.append(indent).append(id).append(": [page] ").append(w.getLastLoadedUrl() != null ? w.getLastLoadedUrl()
                    : w.getLastLoadData() != null ? w.getLastLoadData().data.replace('\n', ' ') : "(none)").append('\n');
        } else if (v instanceof ImageView && v.isClickable()) {
            // Only clickable images are listed, by their content description, since they act as
            // buttons.
            s.append(indent).append(id).append(": <").append(v.getContentDescription()).append(">\n");
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            // Children use the same indent, so the list of views is flat in tree order.
            for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i), s, indent);
        }
    }

    private static String idName(View v) {
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            // An id with no resource entry, such as a generated one, gives an empty name.
            return "";
        }
    }
}
