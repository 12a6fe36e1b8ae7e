/*
 * Drives WelcomeActivity straight through Robolectric, without the JobRule used elsewhere. Each
 * test reads the one intent the welcome screen started, builds that activity from the same intent
 * and idles the main looper before checking which fragment fills the container. The signed-in case
 * fills Session from the application's object graph before launch, so the routing depends on that
 * state alone.
 */
package com.alvavia.unifivideo.activity;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

import com.alvavia.unifivideo.R;
import com.alvavia.unifivideo.entity.NVR;
import com.alvavia.unifivideo.fragment.camera.ViewCameraFragment;
import com.alvavia.unifivideo.fragment.login.SsoFragment;
import com.alvavia.unifivideo.util.ObjectGraphProvider;
import com.alvavia.unifivideo.util.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app starts from its launcher: the welcome screen sends a user without a session to the
 * sign-in form and a user signed in to a recorder to the camera list.
 */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    @Test
    public void withoutSessionLandsOnSignInForm() {
        // launchWelcome also checks that the welcome screen finishes itself, so it only routes and
        // stays out of the back stack.
        Intent next = launchWelcome();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        // setup() takes the activity through create, start and resume; idling the main looper then
        // runs posted fragment transactions so the container is filled before it is queried.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();

        Fragment shown = login.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(shown instanceof SsoFragment);
        assertEquals(View.VISIBLE, shown.getView().findViewById(R.id.sign_in_layout).getVisibility());
        // isShown needs this view and every ancestor to be visible, a stronger check than the
        // VISIBLE state asserted on the layout above.
        assertTrue(shown.getView().findViewById(R.id.sign_in_username).isShown());
    }

    @Test
    public void withRecorderSessionLandsOnCameraList() throws Exception {
        // Session comes from the application's object graph rather than being constructed, so the
        // activities built below can read what is set here.
        Session session = ((ObjectGraphProvider) RuntimeEnvironment.getApplication()).getObjectGraph().get(Session.class);
        NVR nvr = NVR.generateEmptyNVR();
        nvr.setId("nvr-1");
        nvr.setName("Recorder");
        session.setNvr(nvr);
        session.setNvrSessionId("session-1");
        // Recorder, session id and timeout are all set before launchWelcome, because the welcome
        // screen picks its target during setup().
        session.setSessionTimeout();

        Intent next = launchWelcome();
        assertEquals(MainMenuActivity.class.getName(), next.getComponent().getClassName());

        MainMenuActivity mainMenu = Robolectric.buildActivity(MainMenuActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();

        Fragment shown = mainMenu.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(shown instanceof ViewCameraFragment);
        assertTrue(shown.getView().findViewById(R.id.container_left).isShown());
    }

    /**
     * Robolectric's getNextStartedActivity returns and removes the intent most recently started by
     * the welcome activity.
     */
    private Intent launchWelcome() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertTrue(welcome.isFinishing());
        return shadowOf(welcome).getNextStartedActivity();
    }
}
