/*
 * Follows the path from the app's start to the recorder list without signing in: the SSO screen,
 * then connect-directly, then the list of recorders. It waits until the rule's recorder is found
 * on the network and listed with both its name and its address. It then taps that entry and checks
 * that the edit form opens filled with the same name and address.
 */
package com.alvavia.unifivideo.fragment.login;

import android.widget.TextView;

import com.alvavia.unifivideo.JobRule;
import com.alvavia.unifivideo.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** LAN discovery in the recorder list (LoginActivity's DiscoveryService), pointed at the stand-in by discovery.target. */
@RunWith(RobolectricTestRunner.class)
public class RecorderDiscoveryJobTest {

    @Rule
    public JobRule job = new JobRule();

    @Test
    public void discoveredRecorderListedAndPicked() {
        job.launch();
        job.waitForFragment(SsoFragment.class);
        job.tap(R.id.sign_in_connect_directly);
        job.waitForFragment(SelectNvrFragment.class);

        job.waitUntil("the recorder found on the network", () -> job.shows("Home NVR") && job.shows("127.0.0.1"));
        job.tap("Home NVR");

        job.waitForFragment(EditNvrFragment.class);
        assertEquals("Home NVR", job.<TextView>view(R.id.nvr_name_text).getText().toString());
        assertEquals("127.0.0.1", job.<TextView>view(R.id.login_domain_text).getText().toString());
    }
}
