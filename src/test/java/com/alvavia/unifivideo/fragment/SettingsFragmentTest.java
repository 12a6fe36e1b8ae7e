/*
 * Each test signs in through JobRule helpers, taps the settings tab and waits for SettingsFragment
 * before reading its views by id, with text(id) returning a TextView's string. The first test
 * signs in to the cloud account and then adds its recorder from the action bar menu. The second
 * sets the recorder's firmware and signs in to the recorder directly. After taps, both read
 * Session from the application's object graph, so the screen and the stored choice are checked
 * together.
 */
package com.alvavia.unifivideo.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvavia.unifivideo.JobRule;
import com.alvavia.unifivideo.R;
import com.alvavia.unifivideo.activity.MainMenuActivity;
import com.alvavia.unifivideo.fragment.login.EditNvrFragment;
import com.alvavia.unifivideo.util.ObjectGraphProvider;
import com.alvavia.unifivideo.util.Session;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Settings: signed in with the cloud account and then to its recorder, the settings tab
 * shows the account, recorder, time zones and versions; the time zone choice is kept; the
 * recorder is unlinked from the account and linked again; the help links go to the browser. Video
 * over HTTP is offered for 3.1 recorders only.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    /**
     * Both tests use the cloud-enabled rule; the second signs in to the recorder only.
     */
    @Rule
    public final JobRule app = new JobRule().withCloud();

    @Test
    public void settingsShowAccountAndRecorderUnlinkAndLinkIt() {
        app.signInToCloud("ada", "ada-pass-1");
        // The recorder is added from the right action bar icon's menu, and the filled form leads
        // to MainMenuActivity, whose resources and strings are used below.
        app.tap(R.id.action_bar_right_image_1);
        app.menu(R.id.action_add_new_nvr);
        app.waitForFragment(EditNvrFragment.class);
        app.fillRecorderForm("admin", "admin-pass");
        MainMenuActivity main = app.waitForActivity(MainMenuActivity.class);

        app.tap(R.id.tab_nav_settings_layout);
        app.waitForFragment(SettingsFragment.class);
        assertEquals("Ada Lovelace", text(R.id.settings_name_1));
        assertEquals("ada@example.org", text(R.id.settings_email));
        assertEquals("Home NVR", text(R.id.nvr_name));
        // setting3 shows the recorder's Europe/Berlin zone and setting2 shows the device's default
        // zone, both by display name.
        assertEquals(TimeZone.getTimeZone("Europe/Berlin").getDisplayName(), text(R.id.setting3_value));
        assertEquals(TimeZone.getDefault().getDisplayName(), text(R.id.setting2_value));
        assertEquals("Recorder version 3.10.1", text(R.id.controller_version_text));
        // Version 3.10.1 is not a 3.1 recorder, so the video over HTTP row stays hidden.
        assertFalse(app.view(R.id.force_http_video).isShown());

        Session session = ((ObjectGraphProvider) RuntimeEnvironment.getApplication()).getObjectGraph().get(Session.class);
        int white = main.getResources().getColor(R.color.white);
        // Before the tap the recorder zone text is not white; tapping setting1 turns on
        // useNvrTimeZone and turns that text white.
        assertNotEquals(white, ((TextView) app.view(R.id.setting3_value)).getCurrentTextColor());
        app.tap(R.id.setting1_value);
        assertTrue(session.useNvrTimeZone());
        assertEquals(white, ((TextView) app.view(R.id.setting3_value)).getCurrentTextColor());

        // The account's device list (cloud stand-in) named this recorder: it is linked.
        TextView link = app.view(R.id.sso_connection_status_label);
        assertEquals(main.getString(R.string.settings_disconnect_from_ubnt_account), link.getText().toString());
        app.tap(R.id.sso_connection_status_label);
        // The confirmation is the latest dialog Robolectric recorded, and its positive button
        // confirms the unlink.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The label change is waited for rather than asserted straight away after the confirm.
        app.waitUntil("unlinked", () -> main.getString(R.string.settings_connect_to_ubnt_account).contentEquals(link.getText()));
        // Unlinking clears the device id on the session's recorder.
        assertNull(session.getNvr().getDeviceId());

        // Linking again shows no dialog to confirm here, and afterwards the device id is set and
        // differs from "dev-home".
        app.tap(R.id.sso_connection_status_label);
        app.waitUntil("linked", () -> main.getString(R.string.settings_disconnect_from_ubnt_account).contentEquals(link.getText()));
        assertNotNull(session.getNvr().getDeviceId());
        assertNotEquals("dev-home", session.getNvr().getDeviceId());

        app.tap(R.id.support_forum_layout);
        app.tap(R.id.knowledge_base_layout);
        // outside holds the intents handed out of the app in tap order, so index 0 is the forum
        // and index 1 the knowledge base.
        assertEquals(2, app.outside.size());
        for (Intent page : app.outside) {
            assertEquals(Intent.ACTION_VIEW, page.getAction());
        }
        assertEquals("/forum", app.outside.get(0).getData().getPath());
        assertEquals("/knowledge-base", app.outside.get(1).getData().getPath());
    }

    @Test
    public void videoOverHttpIsOfferedFor31RecordersAndKept() {
        // The firmware is set before sign-in so the session's recorder is a 3.1 one.
        app.nvr.setFirmwareVersion("3.1.5");
        app.signInToRecorder("admin", "admin-pass");
        app.tap(R.id.tab_nav_settings_layout);
        app.waitForFragment(SettingsFragment.class);

        assertTrue(app.view(R.id.force_http_video).isShown());
        // Signed in to the recorder without the cloud account, the link label is hidden.
        assertFalse(app.view(R.id.sso_connection_status_label).isShown());
        ImageView toggle = app.view(R.id.setting6_value);
        // getCreatedFromResId shows which drawable the toggle displays; it goes from unchecked to
        // checked, and the choice is stored as useVideoOverHttp.
        assertEquals(R.drawable.control_selectunchecked, shadowOf(toggle.getDrawable()).getCreatedFromResId());
        app.tap(R.id.force_http_video);
        assertEquals(R.drawable.control_selectcheck, shadowOf(toggle.getDrawable()).getCreatedFromResId());
        assertTrue(((ObjectGraphProvider) RuntimeEnvironment.getApplication()).getObjectGraph().get(Session.class).useVideoOverHttp());
    }

    /**
     * Throws ClassCastException if the id is not a TextView.
     */
    private String text(int id) {
        return ((TextView) app.view(id)).getText().toString();
    }
}
