package com.alvavia.unifivideo;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.alvavia.unifivideo.activity.MainMenuActivity;
import com.alvavia.unifivideo.activity.WelcomeActivity;
import com.alvavia.unifivideo.fragment.login.EditNvrFragment;
import com.alvavia.unifivideo.fragment.login.SelectNvrFragment;
import com.alvavia.unifivideo.fragment.login.SsoFragment;

import console.ConsoleHost;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.cloud.CloudStandIn;
import stubs.media.PhoneMedia;
import stubs.nvr.NvrStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared support of the job tests (use with the RobolectricTestRunner): starts the recorder stand-in
 * in-process on free ports (HTTPS, self-signed; discovery.target points at it), and the SSO/cloud
 * stand-in when asked; gives the phone its codecs, microphone and surfaces ({@link PhoneMedia}); launches the app from WelcomeActivity and follows the activities it starts,
 * as the activity manager would; drives the screens by view id and waits, bounded, idling the main
 * looper. Implicit intents go to the app's activity that takes them (a deep link), else to
 * {@link #outside}.
 */
public class JobRule extends ExternalResource {

    public static final long TIMEOUT_MS = 20000;

    public NvrStandIn nvr;
    public CloudStandIn cloud;

    private boolean withCloud;
    private boolean withVideo;
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /** Intents no activity of the app takes (a web page, the store): kept for the test, opened nowhere. */
    public final List<Intent> outside = new ArrayList<>();
    private Bitmap frame;

    /** Also starts the SSO/cloud stand-in (sso.url, device.service.url), its device dev-home linked to the recorder. */
    public JobRule withCloud() {
        withCloud = true;
        return this;
    }

    /**
     * Also starts the recorder's live video server, on the port the app fixes (7446 for https), and
     * puts the recorder on the ports the app expects (7443, and 7080 for plain HTTP).
     */
    public JobRule withVideo() {
        withVideo = true;
        return this;
    }

    @Override
    protected void before() throws Throwable {
        PhoneMedia.install();
        // The app's ports are fixed: other runs on this machine may hold them for a while.
        for (long end = System.currentTimeMillis() + 120000; nvr == null; ) {
            NvrStandIn standIn = new NvrStandIn(new File("stubs/stubs/nvr/nvr-data.json"));
            try {
                nvr = standIn.start(withVideo ? 7443 : 0, true, withVideo ? 7446 : -1, 0, withCloud ? 0 : -1, withVideo ? 7080 : -1);
            } catch (java.net.BindException e) {
                standIn.stop();
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
        System.setProperty("discovery.target", "127.0.0.1:" + nvr.getDiscoveryPort());
        if (withCloud) {
            cloud = new CloudStandIn(new File("stubs/stubs/cloud/cloud-data.json")).start(0);
            cloud.setPeer("dev-home", "127.0.0.1:" + nvr.getPeerPort());
            System.setProperty("sso.url", cloud.getSsoUrl());
            System.setProperty("device.service.url", cloud.getDeviceServiceUrl());
        }
    }

    @Override
    protected void after() {
        while (!stack.isEmpty()) {
            stack.pop().close();
        }
        System.clearProperty("discovery.target");
        System.clearProperty("sso.url");
        System.clearProperty("device.service.url");
        nvr.stop();
        if (cloud != null) {
            cloud.stop();
        }
    }

    /** Starts the app from its launcher activity; returns the screen it lands on. */
    public Activity launch() {
        stack.push(Robolectric.buildActivity(WelcomeActivity.class).setup());
        step();
        return activity();
    }

    /** The activity on top. */
    public Activity activity() {
        return stack.peek().get();
    }

    /** The fragment the top activity shows in its container. */
    public Fragment fragment() {
        return ((FragmentActivity) activity()).getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Waits until the top activity shows a fragment of this type, and returns it. */
    public <T extends Fragment> T waitForFragment(final Class<T> type) {
        waitUntil(type.getSimpleName() + " shown", () -> type.isInstance(fragment()) && fragment().isResumed());
        return type.cast(fragment());
    }

    /** Waits until the top activity is of this type, and returns it. */
    public <T extends Activity> T waitForActivity(final Class<T> type) {
        waitUntil(type.getSimpleName() + " on top", () -> type.isInstance(activity()));
        return type.cast(activity());
    }

    /** Lets the main looper and background work run until the condition holds, at most TIMEOUT_MS. */
    public void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            step();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting until " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A view of the top activity by id. */
    @SuppressWarnings("unchecked")
    public <V extends View> V view(int id) {
        View v = activity().findViewById(id);
        if (v == null) {
            throw new AssertionError("No view " + activity().getResources().getResourceEntryName(id) + " on " + activity());
        }
        return (V) v;
    }

    public void tap(int id) {
        view(id).performClick();
        step();
    }

    /** Taps the shown text, i.e. the nearest clickable view holding it (a button, a list row). */
    public void tap(String text) {
        View v = find(activity().getWindow().getDecorView(), text);
        if (v == null) {
            throw new AssertionError("No \"" + text + "\" on " + activity());
        }
        while (!v.isClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
        step();
    }

    public void type(int id, String text) {
        TextView field = view(id);
        field.requestFocus();
        field.setText(text);
        step();
    }

    /** A finger drawn across 80% of the view (dx, dy: -1, 0 or 1: left/up, none, right/down) in 10 moves. */
    public void swipe(View v, int dx, int dy) {
        ConsoleHost.swipe(v, dx, dy, this::step);
    }

    /** Picks an item of the open popup menu. */
    public void menu(int itemId) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        popup.getMenu().performIdentifierAction(itemId, 0);
        popup.dismiss();
        step();
    }

    /** True when the top activity shows a view with this text. */
    public boolean shows(String text) {
        return find(activity().getWindow().getDecorView(), text) != null;
    }

    /** The shown view with this text in v, or null. */
    public static View find(View v, String text) {
        if (!v.isShown()) {
            return null;
        }
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** From the start, signs in to the cloud account on the sign-in screen; returns at its recorder list. */
    public SelectNvrFragment signInToCloud(String username, String password) {
        launch();
        waitForFragment(SsoFragment.class);
        type(R.id.sign_in_username, username);
        type(R.id.sign_in_password, password);
        tap(R.id.sign_in_button);
        return waitForFragment(SelectNvrFragment.class);
    }

    /** From the start: sign-in screen -> "connect directly" -> recorder list -> menu "add" -> the recorder form. */
    public EditNvrFragment openRecorderForm() {
        launch();
        waitForFragment(SsoFragment.class);
        tap(R.id.sign_in_connect_directly);
        waitForFragment(SelectNvrFragment.class);
        tap(R.id.action_bar_right_image_1);
        menu(R.id.action_add_new_nvr);
        return waitForFragment(EditNvrFragment.class);
    }

    /** Fills the recorder form with the stand-in's address and these credentials, and taps "sign in". */
    public void fillRecorderForm(String username, String password) {
        type(R.id.login_domain_text, nvr.getUrl());
        type(R.id.login_user_text, username);
        type(R.id.login_password_text, password);
        tap(R.id.sign_in_button);
    }

    /** From the start, signs in to the recorder stand-in through the screens; returns the camera screen. */
    public MainMenuActivity signInToRecorder(String username, String password) {
        openRecorderForm();
        fillRecorderForm(username, password);
        return waitForActivity(MainMenuActivity.class);
    }

    /** Idles the main looper (10 ms of looper time) and follows the activities the app started or finished. */
    public void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        Application app = RuntimeEnvironment.getApplication();
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (i.getComponent() == null) {
                ResolveInfo target = app.getPackageManager().resolveActivity(i, 0);
                if (target == null) {
                    outside.add(i);
                    continue;
                }
                i = new Intent(i).setClassName(app, target.activityInfo.name);
            }
            if ((i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                while (!stack.isEmpty()) {
                    stack.pop().close();
                }
            } else if (!stack.isEmpty() && !stack.peek().get().isFinishing()) {
                stack.peek().pause().stop();
            }
            try {
                Class<? extends Activity> type = Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class);
                stack.push(Robolectric.buildActivity(type, i).setup());
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        while (!stack.isEmpty() && stack.peek().get().isFinishing()) {
            stack.pop().close();
            if (!stack.isEmpty()) {
                stack.peek().restart().resume();
            }
        }
        if (!stack.isEmpty()) {
            // A frame, as a display draws one: scrolling views (e.g. a swiped row settling) move on while drawn.
            View decor = activity().getWindow().getDecorView();
            PhoneMedia.showSurfaces(decor);
            if (frame == null || frame.getWidth() != decor.getWidth() || frame.getHeight() != decor.getHeight()) {
                frame = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
            }
            decor.draw(new Canvas(frame));
        }
    }
}
