package start;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** The app as the launcher starts it, driven by the steps that {@link Start} names. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class Run {
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private int shot;
    private int toasts;
    private Intent external;
    private final java.util.Map<String, org.robolectric.android.controller.ServiceController<? extends android.app.Service>> services = new java.util.HashMap<>();

    @Test
    public void run() throws Exception {
        String steps = System.getProperty("start.steps");
        File out = new File(System.getProperty("start.out"));
        out.mkdirs();
        Host.prepare();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        stack.push(Robolectric.buildActivity(MainActivity.class, launcher).setup());
        settle(1500);
        print("start", out);
        BufferedReader in = new BufferedReader("-".equals(steps)
                ? new InputStreamReader(System.in) : new FileReader(steps));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            try {
                step(line.split(" ", 3));
            } catch (Exception e) {
                System.out.println("step failed: " + line + ": " + e);
            }
            settle(1500);
            print(line, out);
        }
    }

    private Activity current() {
        return stack.peek().get();
    }

    private View view(String idName) {
        Activity a = current();
        int id = a.getResources().getIdentifier(idName, "id", a.getPackageName());
        Dialog d = ShadowDialog.getLatestDialog();
        View v = d != null && d.isShowing() ? d.findViewById(id) : null;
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
                View v = view(w[1]);
                if (v instanceof Spinner && w.length > 2) {
                    ((Spinner) v).setSelection(Integer.parseInt(w[2]));
                } else if (!v.performClick() && !(v instanceof CompoundButton)) {
                    throw new IllegalStateException(w[1] + " has no click handler");
                }
                break;
            case "item":
                AdapterView<?> list = (AdapterView<?>) view(w[1]);
                int pos = Integer.parseInt(w[2]);
                list.performItemClick(list.getChildAt(pos - list.getFirstVisiblePosition()), pos, pos);
                break;
            case "menu":
                Activity a = current();
                shadowOf(a).clickMenuItem(a.getResources().getIdentifier(w[1], "id", a.getPackageName()));
                break;
            case "dialog":
                dialog(w.length > 2 ? w[1] + " " + w[2] : w[1]);
                break;
            case "back":
                current().onBackPressed();
                break;
            case "result":
                android.net.Uri uri = w.length > 2 ? android.net.Uri.parse(w[2]) : null;
                Intent data = uri == null ? null : new Intent().setData(uri).putExtra(android.media.RingtoneManager.EXTRA_RINGTONE_PICKED_URI, uri);
                shadowOf(current()).receiveResult(external, "ok".equals(w[1]) ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
                break;
            case "push":
                push(w[1], w.length > 2 ? w[2] : "");
                break;
            case "beacon":
                String[] b = w[2].split(" ", 2);
                if ("show".equals(w[1])) Host.showBeacon(b[0], b.length > 1 ? b[1] : null);
                else if ("press".equals(w[1])) Host.pressBeacon(b[0]);
                else Host.loseBeacon(b[0]);
                break;
            case "wait":
                settle((long) (Double.parseDouble(w[1]) * 1000));
                break;
            default:
                throw new IllegalArgumentException("unknown step " + w[0]);
        }
    }

    private void dialog(String which) {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) throw new IllegalStateException("no dialog open");
        int button = "positive".equals(which) ? -1 : "negative".equals(which) ? -2 : "neutral".equals(which) ? -3 : 0;
        if (button != 0) {
            Button b = d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getButton(button)
                    : ((androidx.appcompat.app.AlertDialog) d).getButton(button);
            b.performClick();
            return;
        }
        ListView lv = d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getListView()
                : d instanceof androidx.appcompat.app.AlertDialog ? ((androidx.appcompat.app.AlertDialog) d).getListView() : null;
        for (int i = 0; lv != null && i < lv.getAdapter().getCount(); i++) {
            if (which.equals(String.valueOf(lv.getAdapter().getItem(i)))) {
                lv.performItemClick(lv.getChildAt(i), i, i);
                return;
            }
        }
        View v = d.getWindow().getDecorView();
        for (View t : v.getTouchables()) {
            if (t instanceof TextView && which.equals(((TextView) t).getText().toString())) {
                t.performClick();
                return;
            }
        }
        throw new IllegalArgumentException("no dialog button " + which);
    }

    /** Runs the main looper while network replies come in, and follows started activities. */
    private void settle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            follow();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    @SuppressWarnings("unchecked")
    private void follow() {
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            ComponentName c = next.getComponent();
            if (c == null || !c.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                System.out.println("intent to another app: " + next + " extras " + next.getExtras());
                external = next;
                continue;
            }
            try {
                Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(c.getClassName());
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
            if (s != null) s.destroy();
        }
        while (stack.size() > 1 && current().isFinishing()) {
            ActivityController<? extends Activity> done = stack.pop();
            done.pause().stop().destroy();
            try {
                shadowOf(current()).receiveResult(done.getIntent(), shadowOf(done.get()).getResultCode(), shadowOf(done.get()).getResultIntent());
            } catch (RuntimeException notForResult) {
                // the finished activity was not started for a result
            }
            stack.peek().restart().resume();
        }
    }

    /** Hands a data message to the service the manifest declares for push messages, as the push service would. */
    @SuppressWarnings("unchecked")
    private void push(String eventId, String message) throws Exception {
        android.content.pm.ResolveInfo r = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentServices(new Intent("com.google.firebase.MESSAGING_EVENT"), 0).get(0);
        Class<? extends FirebaseMessagingService> cls = (Class<? extends FirebaseMessagingService>) Class.forName(r.serviceInfo.name);
        java.util.Map<String, String> m = new java.util.HashMap<>();
        m.put("message", message);
        m.put("eventId", eventId);
        Robolectric.buildService(cls).create().get().onMessageReceived(new RemoteMessage(m));
    }

    private void print(String step, File out) throws Exception {
        Activity a = current();
        StringBuilder s = new StringBuilder("== " + step + " -> " + a.getClass().getSimpleName() + "\n");
        texts(a.getWindow().getDecorView(), s, "  ");
        Bitmap screen = draw(a.getWindow().getDecorView(), null);
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (!d.isShowing()) continue;
            s.append("  [dialog]\n");
            texts(d.getWindow().getDecorView(), s, "    ");
            screen = draw(d.getWindow().getDecorView(), screen);
        }
        List<Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toasts < shown.size(); toasts++) {
            s.append("  [toast] ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        GoogleMap map = GoogleMap.last();
        if (map != null && a.getClass().getSimpleName().contains("Map")) s.append(map.describe()).append('\n');
        System.out.print(s);
        File png = new File(out, String.format("%03d.png", shot++));
        try (FileOutputStream f = new FileOutputStream(png)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, f);
        }
    }

    private static Bitmap draw(View v, Bitmap under) {
        int w = Math.max(1, v.getWidth()), h = Math.max(1, v.getHeight());
        if (under == null) {
            under = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            under.eraseColor(Color.WHITE);
        }
        Canvas c = new Canvas(under);
        c.translate((under.getWidth() - w) / 2f, (under.getHeight() - h) / 2f);
        v.draw(c);
        return under;
    }

    private static void texts(View v, StringBuilder s, String indent) {
        if (!v.isShown()) return;
        String id = v.getId() > 0 ? idName(v) : "";
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            String text = t.getText().length() > 0 ? t.getText().toString() : "(" + t.getHint() + ")";
            String state = v instanceof CompoundButton ? (((CompoundButton) v).isChecked() ? " [x]" : " [ ]") : "";
            s.append(indent).append(id).append(": ").append(text.replace('\n', ' ')).append(state)
                    .append(v.isEnabled() ? "" : " (disabled)").append('\n');
        } else if (v instanceof ImageView && v.isClickable()) {
            s.append(indent).append(id).append(": <").append(v.getContentDescription()).append(">\n");
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i), s, indent);
        }
    }

    private static String idName(View v) {
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return "";
        }
    }
}
