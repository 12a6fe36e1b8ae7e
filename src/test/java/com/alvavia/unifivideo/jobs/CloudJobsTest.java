package com.alvavia.unifivideo.jobs;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.alvavia.unifivideo.JobRule;
import com.alvavia.unifivideo.R;
import com.alvavia.unifivideo.activity.MainMenuActivity;
import com.alvavia.unifivideo.entity.NVR;
import com.alvavia.unifivideo.fragment.login.SelectNvrFragment;
import com.alvavia.unifivideo.fragment.login.SsoFragment;
import com.alvavia.unifivideo.fragment.recording.ViewRecordingFragment;
import com.alvavia.unifivideo.gcm.FcmInstanceIdService;
import com.alvavia.unifivideo.util.ObjectGraphProvider;
import com.alvavia.unifivideo.util.Session;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The cloud account jobs, each from the app's start against the SSO/cloud stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudJobsTest {

    @Rule
    public final JobRule job = new JobRule().withCloud();

    /**
     * SSO sign-in with a wrong password, the two-factor step and "keep account", then the
     * cloud recorders; at the next start the kept account signs in by itself.
     */
    @Test
    public void ssoSignInListsCloudRecorders() {
        job.launch();
        job.waitForFragment(SsoFragment.class);
        job.type(R.id.sign_in_username, "grace");
        job.type(R.id.sign_in_password, "wrong-pass");
        job.tap(R.id.sign_in_button);
        job.waitUntil("the sign-in error", () -> job.shows(job.activity().getString(R.string.sign_in_failed)));

        job.type(R.id.sign_in_password, "grace-pass-1");
        assertTrue(job.<CheckBox>view(R.id.keep_account_checkbox).isChecked());
        job.tap(R.id.sign_in_button);
        job.waitUntil("the two-factor field", () -> job.view(R.id.sign_in_2fa).isShown());
        job.type(R.id.sign_in_2fa, "424242");
        job.tap(R.id.sign_in_button);

        job.waitForFragment(SelectNvrFragment.class);
        job.waitUntil("the cloud recorder", () -> cloudRecorders().size() == 1);
        assertEquals("Home NVR", cloudRecorders().get(0).getName());

        job.launch();
        job.waitForFragment(SsoFragment.class);
        assertEquals("grace", job.<TextView>view(R.id.sign_in_username).getText().toString());
        job.waitUntil("the two-factor field", () -> job.view(R.id.sign_in_2fa).isShown());
    }

    /** Registering from the register tab; a taken user name is shown on its field. */
    @Test
    public void registerNewAccount() {
        job.launch();
        job.waitForFragment(SsoFragment.class);
        job.tap(R.id.register_section_layout);
        job.type(R.id.register_first_name, "Alan");
        job.type(R.id.register_last_name, "Turing");
        job.type(R.id.register_username, "ada");
        job.type(R.id.register_email, "alan@example.org");
        job.type(R.id.register_password, "alan-pass-1");
        job.tap(R.id.register_button);
        TextView username = job.view(R.id.register_username);
        job.waitUntil("the taken user name", () -> username.getError() != null);
        assertEquals(job.activity().getString(R.string.register_username_not_available), username.getError().toString());

        job.type(R.id.register_username, "alan");
        job.tap(R.id.register_button);
        job.waitForFragment(SelectNvrFragment.class);
        assertEquals(View.GONE, job.view(R.id.connect_with_ubiquiti_account).getVisibility());
        assertEquals("alan", session().getSsoUser().getUsername());
    }

    /**
     * The cloud recorder, not reachable directly (no Wi-Fi), is reached through the cloud
     * websocket's SDP exchange and the data channels to the recorder; its cameras are shown.
     */
    @Test
    public void remoteAccessThroughCloud() {
        signInToCloud("ada", "ada-pass-1");
        ListView list = job.view(R.id.nvr_listview);
        View row = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            if ("dev-home".equals(((NVR) list.getAdapter().getItem(i)).getDeviceId())) {
                row = list.getChildAt(i);
            }
        }
        row.performClick();
        job.waitForActivity(MainMenuActivity.class);
        job.waitUntil("the recorder's cameras", () -> job.shows("Front door") && job.shows("Garage"));
        assertTrue(session().isCloudConnection());

        // a recording downloaded over the link: its request goes out on a channel of its own
        job.tap(R.id.tab_nav_recordings_icon);
        StickyListHeadersListView recordings = job.waitForFragment(ViewRecordingFragment.class).getView()
                .findViewById(R.id.recordings_available_cameras_list);
        job.waitUntil("the recordings listed", () -> recordings.getWrappedList().getChildCount() > 1);
        ((ListView) recordings.getWrappedList()).performItemClick(recordings.getWrappedList().getChildAt(0), 0, 0);
        job.step();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        job.tap(R.id.tab_nav_download_recording);
        job.waitUntil("the downloaded file", () -> shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())));
    }

    /**
     * The push service hands the app its token after the SSO sign-in (this host has no Play
     * Services, so the sign-in's own registration is skipped) and the token reaches the cloud.
     */
    @Test
    public void pushTokenRegisteredAfterSignIn() {
        signInToCloud("ada", "ada-pass-1");
        refreshPushToken();
        job.waitUntil("the push token at the cloud", () -> !job.cloud.getPushTokens("ada").isEmpty());
        assertEquals(Collections.singleton(FirebaseInstanceId.getInstance().getToken()), job.cloud.getPushTokens("ada"));
    }

    @Test
    public void pushTokenRefusedBeforeSignInIsSentOnceSignedIn() {
        refreshPushToken();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        job.waitUntil("the cloud's answer", () -> prefs.contains("sentTokenToServer"));
        signInToCloud("ada", "ada-pass-1");
        refreshPushToken();
        job.waitUntil("the push token at the cloud", () -> !job.cloud.getPushTokens("ada").isEmpty());
    }

    private static void refreshPushToken() {
        Intent refresh = new Intent(FirebaseInstanceIdService.INSTANCE_ID_EVENT).setClass(RuntimeEnvironment.getApplication(), FcmInstanceIdService.class);
        Robolectric.buildService(FcmInstanceIdService.class, refresh).create().startCommand(0, 1);
    }

    /** From the start, signs in to the cloud account and waits for its recorders. */
    private void signInToCloud(String user, String password) {
        job.signInToCloud(user, password);
        job.waitUntil("the cloud recorders", () -> !cloudRecorders().isEmpty());
    }

    /** The rows of the recorder list that are cloud devices. */
    private List<NVR> cloudRecorders() {
        ListView list = job.view(R.id.nvr_listview);
        List<NVR> cloud = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            NVR nvr = (NVR) list.getAdapter().getItem(i);
            if (nvr.getDeviceId() != null) {
                cloud.add(nvr);
            }
        }
        return cloud;
    }

    private static Session session() {
        return ((ObjectGraphProvider) RuntimeEnvironment.getApplication()).getObjectGraph().get(Session.class);
    }
}
