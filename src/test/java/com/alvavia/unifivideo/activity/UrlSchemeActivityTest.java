package com.alvavia.unifivideo.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.alvavia.unifivideo.JobRule;
import com.alvavia.unifivideo.R;
import com.alvavia.unifivideo.fragment.camera.ViewCameraFragment;
import com.alvavia.unifivideo.fragment.login.EditNvrFragment;
import com.alvavia.unifivideo.fragment.login.SsoFragment;
import com.alvavia.unifivideo.fragment.recording.ViewRecordingFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Deep links through UrlSchemeActivity: an unknown link goes to the start; a camera link to
 * a recorder not signed in to asks for the sign-in first, then opens that camera; a recording link
 * while signed in opens that recording (both through UrlSchemeRetrievalFragment).
 */
@RunWith(RobolectricTestRunner.class)
public class UrlSchemeActivityTest {

    private static final String RECORDER = "unifivideo://local/6b0f7c1e-3a52-4d8e-9b61-0c2f4e8a1d37";

    @Rule
    public final JobRule app = new JobRule();

    @Test
    public void linksOpenTheirCameraOrRecordingAfterSignIn() {
        app.launch();
        app.waitForFragment(SsoFragment.class);

        follow(RECORDER + "/snapshots/1");
        assertTrue(app.activity() instanceof LoginActivity);
        app.waitForFragment(SsoFragment.class);

        follow(RECORDER + "/cameras/cam-front?url=" + Uri.encode(app.nvr.getUrl()) + "&name=Home");
        app.waitForFragment(EditNvrFragment.class);
        assertEquals(app.nvr.getUrl(), ((TextView) app.view(R.id.login_domain_text)).getText().toString());
        app.type(R.id.login_user_text, "admin");
        app.type(R.id.login_password_text, "admin-pass");
        app.tap(R.id.sign_in_button);
        app.waitForFragment(ViewCameraFragment.class);
        app.waitUntil("the linked camera shown", () -> "Front door".contentEquals(((TextView) app.view(R.id.camera_name)).getText()));

        follow(RECORDER + "/recordings/rec-0003"); // UrlSchemeRetrievalFragment, often too briefly to be seen
        app.waitForFragment(ViewRecordingFragment.class);
        app.waitUntil("the linked recording shown",
                () -> "Garage".contentEquals(((TextView) app.view(R.id.recording_player_camera_value)).getText()));
    }

    /** A link tapped in another app: the system hands it to the app's activity that takes it. */
    private void follow(String link) {
        Application system = RuntimeEnvironment.getApplication();
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        assertEquals(UrlSchemeActivity.class.getName(), system.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        Activity before = app.activity();
        system.startActivity(view);
        app.waitUntil("the link followed", () -> app.activity() != before);
    }
}
