package com.alvavia.unifivideo.fragment.login;

import com.alvavia.unifivideo.JobRule;
import com.alvavia.unifivideo.R;
import com.alvavia.unifivideo.activity.LoginActivity;
import com.alvavia.unifivideo.activity.MainMenuActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class RecorderSignInJobTest {

    @Rule
    public JobRule job = new JobRule();

    @Test
    public void sessionExpired() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        job.signInToRecorder("admin", "admin-pass");
        job.waitUntil("cameras shown", () -> job.shows("Front door") && job.shows("Garage"));
        System.out.println("EXPIRING");
        job.nvr.expireSessions();
        job.tap(R.id.tab_nav_recordings_icon);
        job.waitForActivity(LoginActivity.class);
        job.waitForFragment(SignInFragment.class);
        job.tap(R.id.sign_in_button);
        job.waitForFragment(SsoFragment.class);
        job.tap(R.id.sign_in_connect_directly);
        job.waitForFragment(SelectNvrFragment.class);
        job.waitUntil("saved recorder listed", () -> job.shows("Home NVR"));
        System.out.println("LISTED");
        job.tap("Home NVR");
        EditNvrFragment form = job.waitForFragment(EditNvrFragment.class);
        assertEquals(job.nvr.getUrl(), ((android.widget.TextView) job.view(R.id.login_domain_text)).getText().toString());
        job.tap(R.id.sign_in_button);
        job.waitForActivity(MainMenuActivity.class);
        job.waitUntil("cameras shown", () -> job.shows("Front door") && job.shows("Garage"));
    }
}
