package com.alvavia.unifivideo.jobs;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.alvavia.unifivideo.R;
import com.alvavia.unifivideo.fragment.login.SelectNvrFragment;
import com.alvavia.unifivideo.util.ObjectGraphProvider;
import com.alvavia.unifivideo.util.Session;
import com.alvavia.unifivideo.gcm.FcmInstanceIdService;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import stubs.cloud.CloudStandIn;
import stubs.nvr.NvrStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The cloud account jobs, each from the app's start against the SSO/cloud and recorder stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudJobsTest {

    private static CloudStandIn cloud;
    private static NvrStandIn nvr;

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<? extends Activity> shown;

    @BeforeClass
    public static void startStandIns() throws Exception {
        nvr = new NvrStandIn(new File("stubs/stubs/nvr/nvr-data.json")).start(0, true, -1, -1, 0);
        cloud = new CloudStandIn(new File("stubs/stubs/cloud/cloud-data.json")).start(0);
        cloud.setPeer("dev-home", "127.0.0.1:" + nvr.getPeerPort());
        System.setProperty("sso.url", cloud.getSsoUrl());
        System.setProperty("device.service.url", cloud.getDeviceServiceUrl());
    }

    @org.junit.Before
    public void log() { org.robolectric.shadows.ShadowLog.stream = System.out; }

    @AfterClass
    public static void stopStandIns() {
        cloud.stop();
        nvr.stop();
    }

    /**
     * Job 1: SSO sign-in with a wrong password, the two-factor step and "keep account", then the
     * cloud recorders; at the next start the kept account signs in by itself.
     */
    @Test
    public void ssoSignInListsCloudRecorders() throws Exception {
        launch();
        View sso = screen();
        type(sso, R.id.sign_in_username, "grace");
        type(sso, R.id.sign_in_password, "wrong-pass");
        click(sso, R.id.sign_in_button);
        TextView signInText = sso.findViewById(R.id.sign_in_text);
        waitFor("the sign-in error", () -> app.getString(R.string.sign_in_failed).contentEquals(signInText.getText()));

        type(sso, R.id.sign_in_password, "grace-pass-1");
        assertTrue(((CheckBox) sso.findViewById(R.id.keep_account_checkbox)).isChecked());
        click(sso, R.id.sign_in_button);
        waitFor("the two-factor field", () -> sso.findViewById(R.id.sign_in_2fa).isShown());
        type(sso, R.id.sign_in_2fa, "424242");
        click(sso, R.id.sign_in_button);

        waitFor("the recorder list", () -> fragment() instanceof SelectNvrFragment && rows() > 0);
        ListView list = screen().findViewById(R.id.nvr_listview);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Home NVR", ((TextView) list.getChildAt(0).findViewById(R.id.nvr_name)).getText().toString());

        restart();
        View next = screen();
        assertEquals("grace", ((TextView) next.findViewById(R.id.sign_in_username)).getText().toString());
        waitFor("the two-factor field", () -> next.findViewById(R.id.sign_in_2fa).isShown());
    }

    /** Job 2: registering from the register tab; a taken user name is shown on its field. */
    @Test
    public void registerNewAccount() throws Exception {
        launch();
        View sso = screen();
        click(sso, R.id.register_section_layout);
        type(sso, R.id.register_first_name, "Alan");
        type(sso, R.id.register_last_name, "Turing");
        type(sso, R.id.register_username, "ada");
        type(sso, R.id.register_email, "alan@example.org");
        type(sso, R.id.register_password, "alan-pass-1");
        click(sso, R.id.register_button);
        TextView username = sso.findViewById(R.id.register_username);
        waitFor("the taken user name", () -> username.getError() != null);
        assertEquals(app.getString(R.string.register_username_not_available), username.getError().toString());

        type(sso, R.id.register_username, "alan");
        click(sso, R.id.register_button);
        waitFor("the recorder list", () -> fragment() instanceof SelectNvrFragment);
        assertEquals(View.GONE, screen().findViewById(R.id.connect_with_ubiquiti_account).getVisibility());
        assertEquals("alan", session().getSsoUser().getUsername());
    }

    /**
     * Job 22: the push service hands the app its token after the SSO sign-in (this host has no Play
     * Services, so the sign-in's own registration is skipped) and the token reaches the cloud.
     */
    @Test
    public void pushTokenRegisteredAfterSignIn() throws Exception {
        launch();
        signInToCloud("ada", "ada-pass-1");
        Intent refresh = new Intent(FirebaseInstanceIdService.INSTANCE_ID_EVENT).setClass(app, FcmInstanceIdService.class);
        Robolectric.buildService(FcmInstanceIdService.class, refresh).create().startCommand(0, 1);
        waitFor("the push token at the cloud", () -> !cloud.getPushTokens("ada").isEmpty());
        assertEquals(Collections.singleton(FirebaseInstanceId.getInstance().getToken()), cloud.getPushTokens("ada"));
    }

    private void signInToCloud(String user, String password) throws InterruptedException {
        View sso = screen();
        type(sso, R.id.sign_in_username, user);
        type(sso, R.id.sign_in_password, password);
        click(sso, R.id.sign_in_button);
        waitFor("the recorder list", () -> fragment() instanceof SelectNvrFragment && rows() > 0);
    }

    private Session session() {
        return ((ObjectGraphProvider) app).getObjectGraph().get(Session.class);
    }

    // --------------------------------------------------------------------------------- driving

    private void launch() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        app.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        idle();
    }

    /** The person leaves the app and starts it again. */
    private void restart() {
        shown.pause().stop().destroy();
        shown = null;
        launch();
    }

    /** Lets the app run a little and brings up the activities it started. */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (shown != null) {
                shown.pause().stop();
            }
            try {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                shown = Robolectric.buildActivity(type, next).setup();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            idle();
            Thread.sleep(20);
        }
    }

    private View screen() {
        return shown.get().findViewById(R.id.container);
    }

    private Fragment fragment() {
        return ((FragmentActivity) shown.get()).getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private int rows() {
        ListView list = screen().findViewById(R.id.nvr_listview);
        return list == null ? 0 : list.getChildCount();
    }

    private void type(View root, int id, String text) {
        TextView field = root.findViewById(id);
        field.requestFocus();
        field.setText(text);
        idle();
    }

    private void click(View root, int id) {
        View view = root.findViewById(id);
        assertTrue(view.isShown() && view.isEnabled());
        view.performClick();
        idle();
    }
}
