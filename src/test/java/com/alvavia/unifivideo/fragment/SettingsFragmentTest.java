package com.alvavia.unifivideo.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.alvavia.unifivideo.R;
import com.alvavia.unifivideo.activity.WelcomeActivity;
import com.alvavia.unifivideo.fragment.login.EditNvrFragment;
import com.alvavia.unifivideo.fragment.login.SelectNvrFragment;
import com.alvavia.unifivideo.util.ObjectGraphProvider;
import com.alvavia.unifivideo.util.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import stubs.cloud.CloudStandIn;
import stubs.nvr.NvrStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 16, settings: signed in with the cloud account and then to its recorder, the settings tab
 * shows the account, recorder, time zones and versions; the time zone choice is kept; the
 * recorder is unlinked from the account and linked again; the help links go to the browser.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<?>> task = new ArrayList<>();
    private NvrStandIn nvr;
    private CloudStandIn cloud;

    @Before
    public void startStandIns() throws Exception {
        nvr = new NvrStandIn(new File("stubs/stubs/nvr/nvr-data.json")).start(0, false, -1, -1, -1);
        cloud = new CloudStandIn(new File("stubs/stubs/cloud/cloud-data.json")).start(0);
        System.setProperty("sso.url", cloud.getSsoUrl());
        System.setProperty("device.service.url", cloud.getDeviceServiceUrl());
    }

    @After
    public void stopStandIns() {
        nvr.stop();
        cloud.stop();
    }

    @Test
    public void settingsShowAccountAndRecorderAndUnlinkAndLinkIt() throws Exception {
        FragmentActivity screen = start(next());
        Fragment sso = shown(screen);
        ((TextView) sso.getView().findViewById(R.id.sign_in_username)).setText("ada");
        ((TextView) sso.getView().findViewById(R.id.sign_in_password)).setText("ada-pass-1");
        tap(sso.getView().findViewById(R.id.sign_in_button));
        FragmentActivity login = screen;
        waitUntil(() -> shown(login) instanceof SelectNvrFragment);
        tap(shown(login).getView().findViewById(R.id.action_bar_right_image_1));
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_add_new_nvr));
        waitUntil(() -> shown(login) instanceof EditNvrFragment);
        View edit = shown(login).getView();
        ((TextView) edit.findViewById(R.id.login_domain_text)).setText(nvr.getUrl());
        ((TextView) edit.findViewById(R.id.login_user_text)).setText("admin");
        ((TextView) edit.findViewById(R.id.login_password_text)).setText("admin-pass");
        tap(edit.findViewById(R.id.sign_in_button));

        FragmentActivity main = startWhenStarted();
        tap(main.findViewById(R.id.tab_nav_settings_layout));
        View settings = shown(main).getView();
        assertEquals("Ada Lovelace", text(settings, R.id.settings_name_1));
        assertEquals("ada@example.org", text(settings, R.id.settings_email));
        assertEquals("Home NVR", text(settings, R.id.nvr_name));
        assertEquals(TimeZone.getTimeZone("Europe/Berlin").getDisplayName(), text(settings, R.id.setting3_value));
        assertEquals("Recorder version 3.10.1", text(settings, R.id.controller_version_text));
        assertEquals(View.GONE, settings.findViewById(R.id.force_http_video).getVisibility());

        Session session = ((ObjectGraphProvider) app).getObjectGraph().get(Session.class);
        assertFalse(session.useNvrTimeZone());
        tap(settings.findViewById(R.id.setting1_value));
        assertTrue(session.useNvrTimeZone());
        assertEquals(main.getResources().getColor(R.color.white),
                ((TextView) settings.findViewById(R.id.setting3_value)).getCurrentTextColor());

        // The cloud account's device list named this recorder: it is linked and can be unlinked.
        TextView link = settings.findViewById(R.id.sso_connection_status_label);
        assertEquals(main.getString(R.string.settings_disconnect_from_ubnt_account), link.getText().toString());
        tap(link);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        tap(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
        waitUntil(() -> main.getString(R.string.settings_connect_to_ubnt_account).contentEquals(link.getText()));
        assertEquals(null, session.getNvr().getDeviceId());

        tap(link);
        waitUntil(() -> main.getString(R.string.settings_disconnect_from_ubnt_account).contentEquals(link.getText()));
        assertNotEquals(null, session.getNvr().getDeviceId());
        assertNotEquals("dev-home", session.getNvr().getDeviceId());

        tap(settings.findViewById(R.id.support_forum_layout));
        Intent forum = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, forum.getAction());
        assertEquals("/forum", forum.getData().getPath());
        tap(settings.findViewById(R.id.knowledge_base_layout));
        assertEquals("/knowledge-base", shadowOf(app).getNextStartedActivity().getData().getPath());
    }

    /** A tap, and the main looper runs on as it does between a person's taps. */
    private static void tap(View view) {
        assertTrue(view.performClick());
        idle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private Intent next() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        return shadowOf(app).getNextStartedActivity();
    }

    private FragmentActivity startWhenStarted() throws Exception {
        final Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return start(next[0]);
    }

    @SuppressWarnings("unchecked")
    private FragmentActivity start(Intent intent) throws Exception {
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (ActivityController<?> c : task) {
                c.pause().stop().destroy();
            }
            task.clear();
        }
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> c = Robolectric.buildActivity(type, intent).setup();
        task.add(c);
        idle();
        return (FragmentActivity) c.get();
    }

    private static Fragment shown(Activity activity) {
        return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }
}
