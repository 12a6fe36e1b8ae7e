/*
 * Signs in to a recorder through JobRule, then checks two things: exactly one account of the app's
 * account type is stored, and the app's authenticator service returns the session's current NVR
 * session id as that account's token. It then expires the recorder's sessions and expects the
 * recordings tab to lead back to LoginActivity. A fresh launch must list the stored recorder,
 * prefill its URL and user name, and sign in again to the main menu.
 */
package com.alvavia.unifivideo.jobs;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.widget.ListView;
import android.widget.TextView;

import com.alvavia.unifivideo.JobRule;
import com.alvavia.unifivideo.R;
import com.alvavia.unifivideo.activity.LoginActivity;
import com.alvavia.unifivideo.activity.MainMenuActivity;
import com.alvavia.unifivideo.fragment.login.EditNvrFragment;
import com.alvavia.unifivideo.fragment.login.SelectNvrFragment;
import com.alvavia.unifivideo.fragment.login.SsoFragment;
import com.alvavia.unifivideo.util.ObjectGraphProvider;
import com.alvavia.unifivideo.util.Session;
import com.alvavia.unifivideo.util.account.UnifiVideoAuthenticator;
import com.alvavia.unifivideo.util.account.UnifiVideoAuthenticatorService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The recorder account is kept in Android's AccountManager and reused at the next start.
 */
@RunWith(RobolectricTestRunner.class)
public class RecorderAccountJobTest {

    @Rule
    public final JobRule job = new JobRule();

    @Test
    public void recorderAccountKeptAndReused() throws Exception {
        job.signInToRecorder("admin", "admin-pass");
        AccountManager accounts = AccountManager.get(job.activity());
        Account[] kept = accounts.getAccountsByType(job.activity().getString(R.string.unifiVideoAccount));
        assertEquals(1, kept.length);
        // The token is fetched through the authenticator service's binder rather than
        // AccountManager, so the comparison covers the service's own answer for the stored
        // account.
        assertEquals(session().getNvrSessionId(), askAuthenticatorForToken(kept[0]));

        // After the recorder drops every session, the test expects the next tap on the recordings
        // tab to end in LoginActivity; the remaining steps rely on the account surviving that
        // return to login.
        job.nvr.expireSessions();
        job.tap(R.id.tab_nav_recordings_icon);
        job.waitForActivity(LoginActivity.class);

        // A new launch starts at the SSO screen; connecting directly leads to the list of known
        // recorders, where the kept account must be the single row.
        job.launch();
        job.waitForFragment(SsoFragment.class);
        job.tap(R.id.sign_in_connect_directly);
        job.waitForFragment(SelectNvrFragment.class);
        ListView list = job.view(R.id.nvr_listview);
        // The list fills asynchronously, so the row count is polled rather than read once; exactly
        // one row shows the account was neither lost nor duplicated.
        job.waitUntil("the kept recorder", () -> list.getChildCount() == 1);
        assertEquals("Home NVR", ((TextView) list.getChildAt(0).findViewById(R.id.nvr_name)).getText().toString());
        list.getChildAt(0).performClick();
        job.waitForFragment(EditNvrFragment.class);
        // Only the URL and user name are checked as prefilled; sign in is tapped without typing a
        // password, so the test expects the app to reuse what it stored with the account.
        assertEquals(job.nvr.getUrl(), job.<TextView>view(R.id.login_domain_text).getText().toString());
        assertEquals("admin", job.<TextView>view(R.id.login_user_text).getText().toString());
        job.tap(R.id.sign_in_button);
        job.waitForActivity(MainMenuActivity.class);
    }

    /** What the system gets when it asks the app's authenticator service for the account's token. */
    private static String askAuthenticatorForToken(Account account) throws RemoteException {
        // AbstractAccountAuthenticator's binder checks the caller's ACCOUNT_MANAGER permission and
        // throws SecurityException without it, so the test application is granted it first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        IBinder binder = Robolectric.setupService(UnifiVideoAuthenticatorService.class)
                .onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT));
        // The one-element array lets the anonymous callback hand the bundle back; it is read as
        // soon as getAuthToken returns, so the authenticator must answer within that call, or the
        // final getString dereferences null.
        final Bundle[] answer = new Bundle[1];
        IAccountAuthenticator.Stub.asInterface(binder).getAuthToken(new IAccountAuthenticatorResponse.Default() {
            @Override
            public void onResult(Bundle result) {
                answer[0] = result;
            }
        }, account, UnifiVideoAuthenticator.AUTH_TOKEN_TYPE, new Bundle());
        return answer[0].getString(AccountManager.KEY_AUTHTOKEN);
    }

    /**
     * The application must implement ObjectGraphProvider or this cast throws; the Session it
     * returns holds the NVR session id the account's token is compared with.
     */
    private static Session session() {
        return ((ObjectGraphProvider) RuntimeEnvironment.getApplication()).getObjectGraph().get(Session.class);
    }
}
