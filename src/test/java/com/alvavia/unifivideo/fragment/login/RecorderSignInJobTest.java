/*
 * Covers signing in to a recorder directly and what follows: the self-signed certificate flag, the
 * saved account in AccountManager, signing in again after the recorder ends the session, removing
 * the saved recorder, and failures that must save nothing. Saved recorders are counted through
 * accounts(), which lists the accounts of the app's account type. signInThenExpire brings a test
 * back to the recorder list with one account already saved. One test calls DomainParser alone,
 * without the UI.
 */
package com.alvavia.unifivideo.fragment.login;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.widget.TextView;

import com.alvavia.unifivideo.JobRule;
import com.alvavia.unifivideo.R;
import com.alvavia.unifivideo.activity.LoginActivity;
import com.alvavia.unifivideo.activity.MainMenuActivity;
import com.alvavia.unifivideo.entity.Constants;
import com.alvavia.unifivideo.util.DomainParser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Signing in to a recorder directly (EditNvrFragment -> SessionUtils.login, retried with the
 * self-signed certificate accepted -> NVRManager.retrieveCameras -> MainMenuActivity), the saved
 * recorder account, and signing in again after the recorder ended the session.
 */
@RunWith(RobolectricTestRunner.class)
public class RecorderSignInJobTest {

    @Rule
    public JobRule job = new JobRule();

    @Test
    public void signInDirectlySavesTheRecorder() {
        job.signInToRecorder("admin", "admin-pass");
        job.waitUntil("cameras shown", () -> job.shows("Front door") && job.shows("Garage"));
        // Signed in on the retry that accepts the stand-in's self-signed certificate.
        Context app = RuntimeEnvironment.getApplication();
        // The flag is read from the private preferences file named after the package; false as the
        // default means a missing key fails the check.
        assertTrue(app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).getBoolean(Constants.SSL_IS_SELF_SIGNED, false));

        Account[] saved = accounts();
        assertEquals(1, saved.length);
        AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
        // The account keeps the URL and user name as user data and the password as the account
        // password.
        assertEquals(job.nvr.getUrl(), accounts.getUserData(saved[0], "url"));
        assertEquals("admin", accounts.getUserData(saved[0], "username"));
        assertEquals("admin-pass", accounts.getPassword(saved[0]));
    }

    @Test
    public void sessionExpiredSignsInAgainWithTheSavedRecorder() {
        signInThenExpire();

        // The saved recorder, filled in; edited to another user of the recorder.
        job.tap("Home NVR");
        job.waitForFragment(EditNvrFragment.class);
        // The form is filled from the saved account; the user name and password are then replaced
        // with the viewer's.
        assertEquals(job.nvr.getUrl(), text(R.id.login_domain_text));
        assertEquals("admin", text(R.id.login_user_text));
        job.type(R.id.login_user_text, "viewer");
        job.type(R.id.login_password_text, "viewer-pass");
        job.tap(R.id.sign_in_button);

        job.waitForActivity(MainMenuActivity.class);
        job.waitUntil("the viewer's camera shown", () -> job.shows("Front door"));
        // The viewer sees Front door but not Garage, which shows that the session belongs to the
        // new user.
        assertFalse(job.shows("Garage"));
        // Signing in as another user of the same recorder leaves one account, now holding the new
        // user name, rather than adding a second.
        assertEquals(1, accounts().length);
        assertEquals("viewer", AccountManager.get(RuntimeEnvironment.getApplication()).getUserData(accounts()[0], "username"));
    }

    @Test
    public void savedRecorderRemovedBySwipingItsRow() {
        signInThenExpire();
        assertEquals(1, accounts().length);

        // The row is found by its label from the window's root view, and swiping it left deletes
        // the saved account.
        job.swipe(JobRule.find(job.activity().getWindow().getDecorView(), "Home NVR"), -1, 0);

        job.waitUntil("saved recorder removed", () -> accounts().length == 0);
    }

    @Test
    public void recorderAddressWithAShortHostNameKeepsItsPort() {
        // A short host name with a port gets the https scheme and keeps the port it was given.
        assertEquals("https://nvr:7443", DomainParser.getUserProtocolandPort("nvr:7443"));
    }

    @Test
    public void wrongPasswordFailsAndSavesNothing() {
        job.openRecorderForm();
        job.fillRecorderForm("admin", "not-the-password");

        job.waitUntil("sign-in failed shown", () -> job.shows(job.activity().getString(R.string.sign_in_failed)));
        assertTrue(job.activity() instanceof LoginActivity);
        assertEquals(0, accounts().length);
    }

    @Test
    public void unreachableAddressShowsAnErrorAndSavesNothing() throws Exception {
        int closedPort;
        // A server socket on port 0 gets a free port from the system; closing it at once leaves a
        // port that most likely nothing listens on, so the connection fails.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        job.openRecorderForm();
        job.type(R.id.login_domain_text, "https://127.0.0.1:" + closedPort);
        job.type(R.id.login_user_text, "admin");
        job.type(R.id.login_password_text, "admin-pass");
        job.tap(R.id.sign_in_button);

        String title = job.activity().getString(R.string.application_error);
        // Waits for the latest alert to carry the app's error title; its message must then name
        // the host and the closed port.
        job.waitUntil("the app's error shown", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        ShadowAlertDialog alert = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(alert.getMessage().toString(), alert.getMessage().toString().contains("127.0.0.1:" + closedPort));
        assertTrue(job.activity() instanceof LoginActivity);
        assertEquals(0, accounts().length);
    }

    /** Signs in, the recorder ends the session, the next request goes back to sign-in and on to the recorder list. */
    private void signInThenExpire() {
        job.signInToRecorder("admin", "admin-pass");
        job.waitUntil("cameras shown", () -> job.shows("Front door"));
        // The recorder drops the session; opening the recordings tab makes the next request, which
        // sends the app back to sign-in.
        job.nvr.expireSessions();
        job.tap(R.id.tab_nav_recordings_icon);

        job.waitForActivity(LoginActivity.class);
        job.waitForFragment(SignInFragment.class);
        job.tap(R.id.sign_in_button);
        job.waitForFragment(SsoFragment.class);
        job.tap(R.id.sign_in_connect_directly);
        job.waitForFragment(SelectNvrFragment.class);
        // The list settles once the network search (1 s after the screen opens) has answered too.
        job.waitUntil("saved recorder listed, network searched",
                () -> job.shows("Home NVR") && !((LoginActivity) job.activity()).getDiscoveredNVRs().isEmpty());
        // One more step after the list has settled, so callers act on a list that is no longer
        // changing.
        job.step();
    }

    private String text(int id) {
        return job.<TextView>view(id).getText().toString();
    }

    /**
     * An empty array means no recorder is saved.
     */
    private static Account[] accounts() {
        return AccountManager.get(RuntimeEnvironment.getApplication())
                .getAccountsByType(RuntimeEnvironment.getApplication().getString(R.string.unifiVideoAccount));
    }
}
