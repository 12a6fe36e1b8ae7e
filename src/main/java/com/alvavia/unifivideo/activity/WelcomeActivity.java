package com.alvavia.unifivideo.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.alvavia.unifivideo.fragment.camera.ViewCameraFragment;
import com.alvavia.unifivideo.fragment.login.SsoFragment;
import com.alvavia.unifivideo.util.ObjectGraphProvider;
import com.alvavia.unifivideo.util.Session;

import javax.inject.Inject;

import timber.log.Timber;

/**
 * The launcher. Shows nothing: a signed-in user goes to the camera list, anyone else to the
 * sign-in screen.
 */
public class WelcomeActivity extends Activity {

    @Inject
    Session mSession;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((ObjectGraphProvider) getApplicationContext()).inject(this);

        Intent intent;
        if (mSession.isSignedIn()) {
            Timber.d("User is signed in, showing the camera list.");
            intent = new Intent(this, MainMenuActivity.class);
            intent.putExtra("fragmentActive", ViewCameraFragment.class.getName());
        } else {
            Timber.d("User is not signed in, showing sign in.");
            intent = new Intent(this, LoginActivity.class);
            intent.putExtra("fragmentActive", SsoFragment.class.getName());
        }
        // Replaces this task, so Back from the next screen does not come back here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
