package com.alvavia.unifivideo.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.alvavia.unifivideo.R;
import com.alvavia.unifivideo.fragment.UrlSchemeRetrievalFragment;
import com.alvavia.unifivideo.fragment.camera.ViewCameraFragment;
import com.alvavia.unifivideo.fragment.login.EditNvrFragment;
import com.alvavia.unifivideo.fragment.login.SsoFragment;
import com.alvavia.unifivideo.fragment.recording.ViewRecordingFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.function.BooleanSupplier;

import stubs.nvr.NvrStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 19, deep links: an unknown link goes to the start; a camera link to a recorder not signed in
 * to asks for the sign-in first and then opens that camera; a recording link while signed in opens
 * that recording (both through UrlSchemeRetrievalFragment).
 */
@RunWith(RobolectricTestRunner.class)
public class UrlSchemeActivityTest {

    private static final String RECORDER = "6b0f7c1e-3a52-4d8e-9b61-0c2f4e8a1d37";

    private final Application app = RuntimeEnvironment.getApplication();
    private NvrStandIn nvr;

    @Before
    public void startRecorder() throws Exception {
        nvr = new NvrStandIn(new File("stubs/stubs/nvr/nvr-data.json")).start(0, false, -1, -1, -1);
    }

    @After
    public void stopRecorder() {
        nvr.stop();
    }

    @Test
    public void linksOpenTheirCameraOrRecordingAfterSignIn() throws Exception {
        follow(Robolectric.buildActivity(WelcomeActivity.class).setup().get());

        Activity start = follow(open("unifivideo://local/" + RECORDER + "/snapshots/1"));
        assertTrue(shown(start) instanceof SsoFragment);

        FragmentActivity login = follow(open("unifivideo://local/" + RECORDER + "/cameras/cam-front?url="
                + Uri.encode(nvr.getUrl()) + "&name=Home"));
        EditNvrFragment edit = (EditNvrFragment) shown(login);
        assertEquals(nvr.getUrl(), ((TextView) edit.getView().findViewById(R.id.login_domain_text)).getText().toString());
        ((TextView) edit.getView().findViewById(R.id.login_user_text)).setText("admin");
        ((TextView) edit.getView().findViewById(R.id.login_password_text)).setText("admin-pass");
        edit.getView().findViewById(R.id.sign_in_button).performClick();

        FragmentActivity retrieval = followWhenStarted();
        assertTrue(shown(retrieval) instanceof UrlSchemeRetrievalFragment);
        FragmentActivity camera = followWhenStarted();
        assertTrue(shown(camera) instanceof ViewCameraFragment);
        assertEquals("Front door", ((TextView) camera.findViewById(R.id.camera_name)).getText().toString());

        retrieval = follow(open("unifivideo://local/" + RECORDER + "/recordings/rec-0003"));
        assertTrue(shown(retrieval) instanceof UrlSchemeRetrievalFragment);
        FragmentActivity recording = followWhenStarted();
        assertTrue(shown(recording) instanceof ViewRecordingFragment);
        waitUntil(() -> "Garage".contentEquals(((TextView) recording.findViewById(R.id.recording_player_camera_value)).getText()));
    }

    /** The system's part for a tapped link: the manifest routes it to UrlSchemeActivity. */
    private UrlSchemeActivity open(String link) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo target = app.getPackageManager().resolveActivity(view, 0);
        assertEquals(UrlSchemeActivity.class.getName(), target.activityInfo.name);
        return Robolectric.buildActivity(UrlSchemeActivity.class, view.setClassName(app, target.activityInfo.name)).setup().get();
    }

    /** Starts the activity the given one started. */
    private <T extends Activity> T follow(Activity from) throws Exception {
        Intent next = shadowOf(app).getNextStartedActivity();
        assertTrue("nothing started from " + from, next != null);
        return start(next);
    }

    private <T extends Activity> T followWhenStarted() throws Exception {
        final Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return start(next[0]);
    }

    private final java.util.List<org.robolectric.android.controller.ActivityController<?>> task = new java.util.ArrayList<>();

    @SuppressWarnings("unchecked")
    private <T extends Activity> T start(Intent intent) throws Exception {
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (org.robolectric.android.controller.ActivityController<?> c : task) {
                c.pause().stop().destroy();
            }
            task.clear();
        }
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        org.robolectric.android.controller.ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        task.add(c);
        shadowOf(Looper.getMainLooper()).idle();
        return c.get();
    }

    private static Fragment shown(Activity activity) {
        return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }
}
