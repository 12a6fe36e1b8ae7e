/*
 * Console host: stands in for a device's screen, touch input and activity manager. It starts the
 * stand-in servers of stubs/ (each class there with a main method, in-process), launches the app's
 * launcher activity (read from the manifest) with its real Application under Robolectric, shows the
 * screen as text and takes typed commands from standard input (a person, or a file fed to it).
 * It also plays the phone's radios: Bluetooth with a camera in reach, Wi-Fi with the Wi-Fi camera's
 * setup hotspot and the networks of its data file in range, joining the network the app enables;
 * and its media (stubs.media.PhoneMedia): codecs, microphone, and a surface for each TextureView drawn.
 * "send" delivers an intent from outside the app (a link, a system event) as the system does.
 * Once the app's last activity closes the home screen is shown; "send android.intent.action.MAIN"
 * starts the app again as the launcher does, in the same process.
 * Not a test: JUnit only carries Robolectric's runner; surefire runs *Test classes, not this one.
 */
package console;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AbsSpinner;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;
import com.alvavia.ble.auth.DefaultAuth;
import com.android.internal.view.menu.MenuPopupHelper;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import stubs.ble.BleCameraStandIn;
import stubs.media.PhoneMedia;
import stubs.wifi.PhoneWifi;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = PhoneMedia.Encoder.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConsoleHost {

    private static final String HELP = "commands: screen | tap <view> | row [<list>] <n> | type <view> <text>"
            + " | swipe <view> left|right|up|down | pinch <view> out|in | allow | deny | back | menu <item id> | send <action> [<uri>] | wait [<ms>] | shot <file.png> | quit\n"
            + "  <view> is an id or a text on the screen; <n>:<id> is a view in row n of the first list, <n>: the row";

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(ConsoleHost.class);
        for (Failure f : result.getFailures()) System.err.println(f.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private ActivityController<? extends Activity> resumed;
    private int toasts;
    private Bitmap screen;
    private String wifi; // the network the phone's Wi-Fi is on
    private static final String PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";
    private static final String PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";
    private ShadowActivity.PermissionsRequest permissionRequest; // the open permission dialog's request, if any

    @Test
    public void run() throws Exception {
        startStandIns();
        // the phone's Bluetooth is on, and a camera to set up over Bluetooth LE is in reach
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        // with Bluetooth LE the app sets cameras up over it; -Dphone.ble=false: over Wi-Fi
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, Boolean.parseBoolean(System.getProperty("phone.ble", "true")));
        PhoneMedia.install();
        new BleCameraStandIn(app, "02005E100021", "UVC Micro", DefaultAuth.DEFAULT_KEY).addNetwork("Home", "home-pass", -50).powerOn();
        wifiInRange(Paths.get("stubs/stubs/nvr/camera-data.json"));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (launch == null) throw new IllegalStateException("the manifest names no MAIN/LAUNCHER activity");
        app.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        step(500);
        System.out.println(HELP);
        show();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        boolean echo = System.console() == null;
        while (true) {
            if (!echo) System.out.print("> ");
            String line = in.readLine();
            if (line == null) break;
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (echo) System.out.println("> " + line);
            String cmd = line.split("\\s+")[0], rest = line.substring(cmd.length()).trim();
            if (cmd.equals("quit")) break;
            try {
                if (command(cmd, rest)) {
                    step(300);
                    show();
                }
            } catch (Throwable e) {
                report(e);
            }
        }
    }

    /** Runs one command; true when the screen is to be shown again after it. */
    private boolean command(String cmd, String rest) throws Exception {
        String[] w = rest.split("\\s+");
        switch (cmd) {
            case "screen": show(); return false;
            case "tap": tap(find(rest)); return true;
            case "row": row(w); return true;
            case "type": {
                TextView field = (TextView) find(w[0]);
                field.requestFocus();
                field.setText(rest.substring(w[0].length()).trim());
                return true;
            }
            case "swipe": swipe(find(rest.substring(0, rest.lastIndexOf(' ')).trim()), w[w.length - 1]); return true;
            case "pinch": pinch(find(w[0]), w[1].equals("out") ? 1 : -1, ConsoleHost::settle); return true;
            case "back": back(); return true;
            case "menu": menu(w[0]); return true;
            case "allow": answerPermissions(true); return true;
            case "deny": answerPermissions(false); return true;
            case "send": send(w[0], w.length > 1 ? w[1] : null); return true;
            case "wait": step(rest.isEmpty() ? 2000 : Long.parseLong(rest)); show(); return false;
            case "shot": shot(rest); return false;
            default: System.out.println(HELP); return false;
        }
    }

    /** Prints an error with the stack frames below the host's own. */
    private static void report(Throwable e) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            System.out.println((t == e ? "" : "caused by ") + t);
            for (StackTraceElement f : t.getStackTrace()) {
                if (f.getClassName().startsWith(ConsoleHost.class.getName())) break;
                System.out.println("\tat " + f);
            }
        }
    }

    /** Starts, in-process, every stand-in class of stubs/ that has a main method. */
    private static void startStandIns() throws Exception {
        Path stubs = Paths.get("stubs");
        if (!Files.isDirectory(stubs)) return;
        List<Path> files;
        try (Stream<Path> s = Files.walk(stubs)) {
            files = s.filter(p -> p.toString().endsWith(".java") && !p.startsWith(stubs.resolve("host"))).collect(Collectors.toList());
        }
        for (Path f : files) {
            if (!new String(Files.readAllBytes(f), StandardCharsets.UTF_8).contains("static void main(")) continue;
            String name = stubs.relativize(f).toString().replaceAll("\\.java$", "").replace(File.separatorChar, '.');
            Method main = Class.forName(name).getMethod("main", String[].class);
            Thread t = new Thread(() -> {
                try {
                    main.invoke(null, (Object) new String[0]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }, name);
            t.setDaemon(true);
            t.start();
            System.out.println("started stand-in " + name);
        }
    }

    /** The Wi-Fi camera's hotspot and the networks of its data file in range; the phone is on the first network. */
    private void wifiInRange(Path cameraData) throws Exception {
        JsonObject data = new JsonParser().parse(new String(Files.readAllBytes(cameraData), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonArray networks = data.getAsJsonArray("networks");
        List<ScanResult> scan = new ArrayList<>();
        scan.add(ShadowScanResult.newInstance(data.get("ssid").getAsString(), "02:00:5e:00:01:00", "[ESS]", -40, 2412));
        for (JsonElement e : networks) {
            JsonObject n = e.getAsJsonObject();
            scan.add(ShadowScanResult.newInstance(n.get("essid").getAsString(), "02:00:5e:00:01:0" + scan.size(),
                    n.get("encryption").getAsString().equals("none") ? "[ESS]" : "[WPA2-PSK-CCMP][ESS]", n.get("signal").getAsInt(), 2407 + 5 * n.get("channel").getAsInt()));
        }
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(scan);
        PhoneWifi.join(app, wifi = networks.get(0).getAsJsonObject().get("essid").getAsString());
    }

    /** Lets the main looper and background threads run for about ms (real and looper time alike), drawing frames. */
    private void step(long ms) throws Exception {
        for (long t = 0; t < ms; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            String enabled = PhoneWifi.enabled(app);
            if (enabled != null && !enabled.equals(wifi)) PhoneWifi.join(app, wifi = enabled);
            manageActivities();
            if (!stack.isEmpty()) drawScreen();
            Thread.sleep(20);
        }
    }

    /** The activity manager's part: creates the activities the app started, destroys finished ones. */
    private void manageActivities() throws Exception {
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (PERMISSIONS.equals(i.getAction())) { // the system's permission dialog, over the asking activity
                permissionRequest = shadowOf(resumed.get()).getLastRequestedPermission();
                resumed.pause();
                continue;
            }
            ResolveInfo r = app.getPackageManager().resolveActivity(i, 0);
            if (r == null || !app.getPackageName().equals(r.activityInfo.packageName)) {
                System.out.println("(no activity of this app takes " + i + ")");
                continue;
            }
            if (resumed != null) resumed.pause().stop();
            if ((i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                for (ActivityController<?> c : stack) c.close();
                stack.clear();
            }
            stack.push(resumed = Robolectric.buildActivity(Class.forName(r.activityInfo.name).asSubclass(Activity.class), i).setup());
        }
        stack.removeIf(c -> {
            if (!c.get().isFinishing()) return false;
            c.close();
            if (c == resumed) resumed = null;
            return true;
        });
        if (resumed == null && !stack.isEmpty()) resumed = stack.peek().restart().resume();
    }

    /** Answers the open permission dialog as Android does: the grants, the asking activity's result, then it resumes. */
    private void answerPermissions(boolean allow) {
        if (permissionRequest == null) throw new IllegalArgumentException("no permission request is open");
        String[] names = permissionRequest.requestedPermissions;
        int[] results = new int[names.length];
        if (allow) shadowOf(app).grantPermissions(names);
        else Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        Intent data = new Intent().putExtra(PERMISSION_NAMES, names).putExtra(PERMISSION_RESULTS, results);
        ReflectionHelpers.callInstanceMethod(Activity.class, resumed.get(), "dispatchRequestPermissionsResult",
                ReflectionHelpers.ClassParameter.from(int.class, permissionRequest.requestCode), ReflectionHelpers.ClassParameter.from(Intent.class, data));
        permissionRequest = null;
        resumed.resume();
    }

    /** The top activity's windows, bottom first: its own, then its dialogs and popups in the order they were added. */
    private List<View> windows() {
        List<View> out = new ArrayList<>();
        if (stack.isEmpty()) return out; // the home screen
        Activity top = stack.peek().get();
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            Context c = root.getContext();
            while (c instanceof ContextWrapper && !(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
            if (root == top.getWindow().getDecorView()) out.add(0, root);
            else if (c == top) out.add(root);
        }
        return out;
    }

    private void show() {
        if (stack.isEmpty()) {
            System.out.println("== home screen (the app has no activity left; send " + Intent.ACTION_MAIN + " starts it again)");
            return;
        }
        Activity top = stack.peek().get();
        System.out.println("== " + top.getClass().getSimpleName() + " \"" + top.getTitle() + "\"");
        List<View> windows = windows();
        for (int i = 0; i < windows.size(); i++) {
            if (i > 0) System.out.println("-- window " + i);
            show(windows.get(i), "  ");
        }
        PopupMenu popup = openPopup();
        if (popup != null) {
            for (int i = 0; i < popup.getMenu().size(); i++) {
                System.out.println("  menu #" + idName(popup.getMenu().getItem(i).getItemId()) + " \"" + popup.getMenu().getItem(i).getTitle() + "\"");
            }
        }
        if (permissionRequest != null) {
            System.out.println("-- permission request: " + String.join(", ", permissionRequest.requestedPermissions) + " (allow | deny)");
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            Toast toast = ShadowToast.getLatestToast();
            System.out.println("  toast " + (toast.getView() != null ? texts(toast.getView()) : "\"" + ShadowToast.getTextOfLatestToast() + "\""));
        }
    }

    private void show(View v, String indent) {
        if (!onScreen(v)) return;
        String id = idName(v.getId()), at = id == null ? "" : " #" + id, text = text(v);
        if (v instanceof EditText) {
            CharSequence hint = ((EditText) v).getHint(), error = ((EditText) v).getError();
            System.out.println(indent + "edit" + at + " \"" + text + "\"" + (hint == null ? "" : " (" + hint + ")") + (error == null ? "" : " error \"" + error + "\""));
        } else if (v instanceof CompoundButton) {
            System.out.println(indent + (((CompoundButton) v).isChecked() ? "[x]" : "[ ]") + at + " \"" + text + "\"");
        } else if (v instanceof AbsSpinner) {
            AbsSpinner s = (AbsSpinner) v;
            System.out.println(indent + "choice" + at + " \"" + s.getSelectedItem() + "\" (rows 0-" + (s.getCount() - 1) + ")");
            return;
        } else if (v instanceof Button || (v.isClickable() && !isList(v) && (id != null || !text.isEmpty()))) {
            System.out.println(indent + "button" + at + (text.isEmpty() ? "" : " \"" + text + "\"") + (v.isSelected() ? " (selected)" : ""));
        } else if (!text.isEmpty()) {
            System.out.println(indent + "text" + at + " \"" + text + "\"");
        }
        if (!(v instanceof ViewGroup)) return;
        ViewGroup g = (ViewGroup) v;
        boolean list = isList(v);
        String parentId = g.getParent() instanceof View ? idName(((View) g.getParent()).getId()) : null;
        if (list) System.out.println(indent + "list" + (id != null ? at : parentId != null ? " #" + parentId : ""));
        for (int i = 0; i < g.getChildCount(); i++) {
            View child = g.getChildAt(i);
            if (list && onScreen(child)) System.out.println(indent + "  row " + position(g, child) + ":");
            show(child, list ? indent + "    " : indent);
        }
    }

    /** The texts a view (a custom toast's) holds, each quoted. */
    private static String texts(View v) {
        if (v.getVisibility() != View.VISIBLE) return "";
        String t = v instanceof TextView && !text(v).isEmpty() ? "\"" + text(v) + "\" " : "";
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) t += texts(((ViewGroup) v).getChildAt(i));
        return t;
    }

    private static boolean onScreen(View v) {
        return v.getVisibility() == View.VISIBLE && v.getGlobalVisibleRect(new Rect());
    }

    private String idName(int id) {
        try {
            return id == View.NO_ID || id >>> 24 == 0 ? null : app.getResources().getResourceEntryName(id); // no package: not a resource
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    /** Its text, or its description where it shows none (an icon, e.g. an action bar item). */
    private static String text(View v) {
        CharSequence t = v instanceof TextView ? ((TextView) v).getText() : null;
        if ((t == null || t.length() == 0) && !(v instanceof EditText)) t = v.getContentDescription();
        return t == null ? "" : t.toString().trim();
    }

    private static boolean isList(View v) {
        return v instanceof AdapterView || v instanceof RecyclerView;
    }

    private static int position(ViewGroup list, View row) {
        return list instanceof AdapterView ? ((AdapterView<?>) list).getPositionForView(row) : ((RecyclerView) list).getChildAdapterPosition(row);
    }

    private static View rowView(ViewGroup list, int n) {
        if (list instanceof AdapterView) return list.getChildAt(n - ((AdapterView<?>) list).getFirstVisiblePosition());
        RecyclerView.ViewHolder holder = ((RecyclerView) list).findViewHolderForAdapterPosition(n);
        return holder == null ? null : holder.itemView;
    }

    /** v if it is a list, else the first list inside it. */
    private static ViewGroup listIn(View v) {
        if (isList(v)) return (ViewGroup) v;
        if (!(v instanceof ViewGroup) || !onScreen(v)) return null;
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            ViewGroup l = listIn(((ViewGroup) v).getChildAt(i));
            if (l != null) return l;
        }
        return null;
    }

    private ViewGroup firstList() {
        List<View> roots = windows();
        Collections.reverse(roots);
        for (View root : roots) if (listIn(root) != null) return listIn(root);
        throw new IllegalArgumentException("no list on the screen");
    }

    /** Finds a view by id or text, topmost window first; "n:name" searches row n of the first list. */
    private View find(String ref) {
        List<View> roots = windows();
        Collections.reverse(roots);
        String name = ref;
        int colon = ref.indexOf(':');
        if (colon > 0 && ref.substring(0, colon).matches("\\d+")) {
            View row = rowView(firstList(), Integer.parseInt(ref.substring(0, colon)));
            name = ref.substring(colon + 1);
            if (name.isEmpty() && row != null) return row;
            roots = row == null ? Collections.<View>emptyList() : Collections.singletonList(row);
        }
        for (View root : roots) {
            View v = find(root, name);
            if (v != null) return v;
        }
        throw new IllegalArgumentException("nothing on the screen is " + ref);
    }

    private View find(View v, String name) {
        if (!onScreen(v)) return null;
        if (name.equals(idName(v.getId())) || name.equals(text(v))) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), name);
            if (f != null) return f;
        }
        return null;
    }

    /** A finger's tap on the middle of the view's part on the screen: it goes to the view there that takes touches. */
    private static void tap(View v) {
        Rect r = new Rect();
        v.getGlobalVisibleRect(r);
        long down = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            touch(v, down, action, r.exactCenterX(), r.exactCenterY());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** One finger's event at (x, y) in the view's window, dispatched through the window as the screen does. */
    private static void touch(View v, long down, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        e.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        v.getRootView().dispatchTouchEvent(e);
        e.recycle();
    }

    /** Lets the main looper run 10 ms, between a finger's moves. */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    private void row(String[] w) {
        int n = Integer.parseInt(w[w.length - 1]);
        ViewGroup list = w.length > 1 ? listIn(find(w[0])) : firstList();
        if (list instanceof AbsSpinner) {
            ((AbsSpinner) list).setSelection(n);
        } else if (rowView(list, n) == null) {
            throw new IllegalArgumentException("row " + n + " is not on the screen");
        } else {
            tap(rowView(list, n));
        }
    }

    /** A finger drawn across 80% of the view, or of the scrolling view holding it that can scroll that way, in 10 moves, 10 ms apart. */
    private static void swipe(View v, String direction) {
        int dx = direction.equals("left") ? -1 : direction.equals("right") ? 1 : 0;
        int dy = direction.equals("up") ? -1 : direction.equals("down") ? 1 : 0;
        if (dx == 0 && dy == 0) throw new IllegalArgumentException("swipe <view> left|right|up|down");
        for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null) {
            if (dy != 0 ? c.canScrollVertically(-dy) : c.canScrollHorizontally(-dx)) {
                v = c;
                break;
            }
        }
        swipe(v, dx, dy, ConsoleHost::settle);
    }

    /** A finger drawn across 80% of the view (dx, dy: -1, 0 or 1: left/up, none, right/down) in 10 moves, each followed by between. */
    public static void swipe(View v, int dx, int dy, Runnable between) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float w = v.getWidth(), h = v.getHeight(), x = at[0] + w / 2 - dx * w * 0.4f, y = at[1] + h / 2 - dy * h * 0.4f;
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i <= 11; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            int k = Math.min(i, 10);
            touch(v, down, action, x + dx * w * 0.08f * k, y + dy * h * 0.08f * k);
            between.run();
        }
    }

    /** Two fingers on the view's middle moving apart (out: 1) or together (in: -1), in 8 moves, each followed by between. */
    public static void pinch(View v, int out, Runnable between) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float cx = at[0] + v.getWidth() / 2f, cy = at[1] + v.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i <= 11; i++) {
            int k = Math.min(Math.max(i - 1, 0), 8); // how far the fingers have spread: 0 as the second lands, 8 as it lifts
            int half = out > 0 ? 20 + 10 * k : 100 - 10 * k;
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 1 ? MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT
                    : i == 10 ? MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT : i == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            int fingers = i == 0 || i == 11 ? 1 : 2;
            MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[fingers];
            MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
            for (int f = 0; f < fingers; f++) {
                props[f] = new MotionEvent.PointerProperties();
                props[f].id = f;
                props[f].toolType = MotionEvent.TOOL_TYPE_FINGER;
                coords[f] = new MotionEvent.PointerCoords();
                coords[f].x = cx + (f == 0 ? -half : half);
                coords[f].y = cy;
                coords[f].pressure = 1;
                coords[f].size = 1;
            }
            MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, fingers, props, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
            v.getRootView().dispatchTouchEvent(e);
            e.recycle();
            between.run();
        }
    }

    /** The back key, to the topmost window (the permission dialog, a dialog, else the activity). */
    private void back() {
        if (permissionRequest != null) {
            answerPermissions(false);
            return;
        }
        List<View> windows = windows();
        if (windows.isEmpty()) return; // the home screen stays
        View top = windows.get(windows.size() - 1);
        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private static PopupMenu openPopup() {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        return popup != null && ((MenuPopupHelper) ReflectionHelpers.getField(popup, "mPopup")).isShowing() ? popup : null;
    }

    /** Picks an item of the open popup menu, else of the activity's options menu. */
    private void menu(String idName) {
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        if (id == 0) throw new IllegalArgumentException("no id " + idName);
        PopupMenu popup = openPopup();
        if (popup != null) {
            popup.getMenu().performIdentifierAction(id, 0);
            popup.dismiss();
        } else {
            if (!shadowOf(stack.peek().get()).clickMenuItem(id)) System.out.println("(no menu took " + idName + ")");
        }
    }

    /** Delivers an intent from outside the app as the system does: to the app's activity whose filter takes it (started on top), else its service; MAIN as the launcher sends it. */
    private void send(String action, String uri) throws Exception {
        Intent i = new Intent(action, uri == null ? null : Uri.parse(uri)).setPackage(app.getPackageName());
        if (action.equals(Intent.ACTION_MAIN)) i.addCategory(Intent.CATEGORY_LAUNCHER);
        ResolveInfo r = app.getPackageManager().resolveActivity(i, 0);
        if (r != null) {
            app.startActivity(i.setClassName(app, r.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else if ((r = app.getPackageManager().resolveService(i, 0)) != null) {
            Robolectric.buildService(Class.forName(r.serviceInfo.name).asSubclass(Service.class), i.setClassName(app, r.serviceInfo.name)).create().startCommand(0, 1);
        } else {
            System.out.println("(nothing of this app takes " + i + ")");
        }
    }

    /** Saves the screen as a PNG. */
    private void shot(String file) throws Exception {
        try (OutputStream out = new FileOutputStream(file)) {
            drawScreen().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + new File(file).getAbsolutePath());
    }

    /** Draws the top activity's windows where the window manager puts them, as a display does each frame. */
    private Bitmap drawScreen() {
        DisplayMetrics d = app.getResources().getDisplayMetrics();
        if (screen == null) screen = Bitmap.createBitmap(d.widthPixels, d.heightPixels, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        canvas.drawColor(Color.BLACK);
        for (View root : windows()) {
            PhoneMedia.showSurfaces(root);
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) root.getLayoutParams();
            if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) canvas.drawARGB((int) (lp.dimAmount * 255), 0, 0, 0);
            Rect frame = new Rect();
            Gravity.apply(lp.gravity, root.getWidth(), root.getHeight(), new Rect(0, 0, d.widthPixels, d.heightPixels), lp.x, lp.y, frame);
            canvas.save();
            canvas.translate(frame.left, frame.top);
            root.draw(canvas);
            canvas.restore();
        }
        return screen;
    }
}
