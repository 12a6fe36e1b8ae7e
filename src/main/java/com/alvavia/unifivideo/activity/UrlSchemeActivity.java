/*
 * Turns an incoming deep link into navigation. onCreate parses the intent data into a UrlScheme
 * and dispatches by type to the camera or recording handler. When the data cannot be parsed or the
 * type is neither, it falls back to the camera list or the sign-in screen. Each handler builds a
 * MainMenuActivity intent that names the fragment to show under fragmentActive, then either starts
 * it at once or wraps it in a PendingIntent. redirectToNVRLogin hands that PendingIntent, with any
 * NVR details, to LoginActivity under ARGUMENTS. mSession, injected at the start of onCreate,
 * supplies the sign-in state and current NVR for these decisions.
 */
package com.alvavia.unifivideo.activity;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.alvavia.unifivideo.entity.NVR;
import com.alvavia.unifivideo.entity.UrlScheme;
import com.alvavia.unifivideo.fragment.UrlSchemeRetrievalFragment;
import com.alvavia.unifivideo.fragment.camera.ViewCameraFragment;
import com.alvavia.unifivideo.fragment.login.EditNvrFragment;
import com.alvavia.unifivideo.fragment.login.SignInFragment;
import com.alvavia.unifivideo.fragment.login.SsoFragment;
import com.alvavia.unifivideo.fragment.recording.ViewRecordingFragment;
import com.alvavia.unifivideo.util.AccountManagerUtils;
import com.alvavia.unifivideo.util.ObjectGraphProvider;
import com.alvavia.unifivideo.util.Session;

import javax.inject.Inject;

import timber.log.Timber;

/**
 * This Activity handles url schemes
 * <p>
 * Flow: if the user is not signed in yet, redirect them to login and direct them to the camera once logged in.
 * If the user is already logged in but logged into a different NVR then redirect to the NVR login screen with the
 * appropriate NVR filled in.  If the user is already logged in to this NVR over the matching connection type,
 * redirect them to the camera immediately.
 * <p>
 * This same flow also applies to recordings except that the ultimate destination is the recording and not the camera.
 */
public class UrlSchemeActivity extends Activity {

    /**
     * Fragment class names passed to LoginActivity as the fragmentActive value.
     */
    public static final String SIGN_IN_FRAGMENT = SignInFragment.class.getName();
    public static final String SSO_FRAGMENT = SsoFragment.class.getName();

    public static final String EDIT_NVR_FRAGMENT = EditNvrFragment.class.getName();

    /**
     * Filled by the object graph in onCreate; every handler reads it, and it is null before that
     * injection runs.
     */
    @Inject
    Session mSession;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        ((ObjectGraphProvider) getApplicationContext()).inject(this);

        // Injection must come before this point, since every branch below reads mSession; parseUri
        // yields null for data it cannot parse, which falls through to the default below.
        Uri data = getIntent().getData();
        UrlScheme urlScheme = UrlScheme.parseUri(data);
        if (urlScheme != null) {

            Timber.d("url scheme: %s", urlScheme);
            // type 1: camera
            if (urlScheme.getType() == UrlScheme.CAMERAS) {

                processCameraUrlScheme(urlScheme);
                return;
            }
            // type 0: recording
            if (urlScheme.getType() == UrlScheme.RECORDINGS) {

                processRecordingUrlScheme(urlScheme);
                return;
            }
        } else {

            Timber.d("url scheme could not be determined: %s", data);
        }

        // unknown or unparsable scheme: fall back to the camera list or login
        if (mSession.isSignedIn()) {

            Timber.d("User is logged in, redirecting to camera list.");

            Intent launchCamera = new Intent(this, MainMenuActivity.class);
            // NEW_TASK with CLEAR_TASK discards the existing task, so the started activity becomes
            // the only one in it.
            launchCamera.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            launchCamera.putExtra("fragmentActive", ViewCameraFragment.class.getName());
            startActivity(launchCamera);

        } else {

            startLoginIntent(SSO_FRAGMENT, null);
        }
    }

    /**
     * Starts LoginActivity as the root of a fresh task, showing the named fragment; extras are
     * attached under ARGUMENTS only when non-null.
     */
    protected void startLoginIntent(String loginFragment, Bundle extras) {
        Intent intent = new Intent(UrlSchemeActivity.this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("fragmentActive", loginFragment);
        if (extras != null) {
            intent.putExtra("ARGUMENTS", extras);
        }
        startActivity(intent);
    }

    /**
     * Packs everything the sign-in screen needs into one Bundle: the destination PendingIntent,
     * then either the SSO identifiers or NVR details. SSO links go to SsoFragment; every other
     * connection type goes to EditNvrFragment.
     */
    protected void redirectToNVRLogin(UrlScheme urlScheme, PendingIntent intent) {
        Timber.i("User is not signed in or is signed into the wrong NVR. Storing destination and redirecting to sign in.");
        Bundle extras = new Bundle();
        if (intent != null) {
            extras.putParcelable("DESTINATION_PENDINGINTENT", intent);
        }

        if (urlScheme.getConnectionType() == UrlScheme.SSO) {

            if (urlScheme.getDeviceId() != null) {
                extras.putString("DEVICE_ID", urlScheme.getDeviceId());
            }

            if (urlScheme.getEmailAddress() != null) {
                extras.putString("EMAIL_ADDRESS", urlScheme.getEmailAddress());
            }

            startLoginIntent(SSO_FRAGMENT, extras);

        } else {

            // The UUID is passed whenever present. A stored account's NVR is preferred, and a
            // blank NVR filled from the link's url and name is built only when no stored one is
            // found and url is non-empty.
            AccountManager accountManager = AccountManager.get(UrlSchemeActivity.this);

            if (urlScheme.getNvrUuid() != null) {

                NVR nvr = AccountManagerUtils.getNVRByUuid(UrlSchemeActivity.this, accountManager, urlScheme.getNvrUuid());
                extras.putString("NVR_UUID", urlScheme.getNvrUuid());

                if (nvr != null) {

                    extras.putParcelable("NVR", nvr);

                } else if (!TextUtils.isEmpty(urlScheme.getUrl())) {

                    NVR genericNvr = NVR.generateEmptyNVR();
                    genericNvr.setUrl(urlScheme.getUrl());
                    genericNvr.setName(urlScheme.getName());

                    extras.putParcelable("NVR", genericNvr);
                }

            } else if (!TextUtils.isEmpty(urlScheme.getUrl())) {

                // Without a UUID, a non-empty url still yields a blank NVR, here also carrying the
                // email address as username; with neither UUID nor url, only the PendingIntent (if
                // any) is passed.
                NVR genericNvr = NVR.generateEmptyNVR();
                genericNvr.setUrl(urlScheme.getUrl());
                genericNvr.setName(urlScheme.getName());
                genericNvr.setUsername(urlScheme.getEmailAddress());

                extras.putParcelable("NVR", genericNvr);
            }

            startLoginIntent(EDIT_NVR_FRAGMENT, extras);
        }
    }

    /**
     * With a camera id, the camera opens directly only when the session matches the link's NVR and
     * connection; otherwise the same destination is deferred behind sign-in. Without a camera id,
     * the camera list is the destination.
     */
    protected void processCameraUrlScheme(UrlScheme urlScheme) {

        boolean isSignedIn = mSession.isSignedIn();

        if (urlScheme.getCameraId() != null) {

            if (isSignedIn) {

                boolean isLoggedInToThisNVRLocally = false;
                boolean isLoggedInToThisNvrRemotely = false;

                // Both flags must end up true. For SSO the device ids must match and the session
                // must be a cloud connection; for LOCAL the NVR UUIDs must match and the session
                // must not be a cloud connection. Any other connection type leaves both false and
                // goes to sign-in.
                if (urlScheme.getConnectionType() == UrlScheme.SSO) {

                    isLoggedInToThisNVRLocally = urlScheme.getDeviceId().equals(mSession.getNvr().getDeviceId());
                    isLoggedInToThisNvrRemotely = mSession.isCloudConnection();

                } else if (urlScheme.getConnectionType() == UrlScheme.LOCAL) {

                    isLoggedInToThisNVRLocally = urlScheme.getNvrUuid().equals(mSession.getNvr().getUuid());
                    isLoggedInToThisNvrRemotely = !mSession.isCloudConnection();
                }

                // For example, a LOCAL link whose UUID equals the session NVR's but arrives while
                // the session is a cloud connection fails the second check and is sent to sign-in.
                if (isLoggedInToThisNVRLocally && isLoggedInToThisNvrRemotely) {

                    Bundle urlSchemeBundle = new Bundle();
                    urlSchemeBundle.putString("CAMERA_ID", urlScheme.getCameraId());

                    Intent destinationIntent = new Intent(UrlSchemeActivity.this, MainMenuActivity.class);
                    destinationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    destinationIntent.putExtra("fragmentActive", UrlSchemeRetrievalFragment.class.getName());
                    destinationIntent.putExtra("ARGUMENTS", urlSchemeBundle);

                    Timber.i("User is signed in to this NVR, redirect to destination");
                    startActivity(destinationIntent);
                    return;
                }
            }

            // Reached when the user is not signed in or the session does not match; builds the
            // same destination as above.
            Bundle urlSchemeBundle = new Bundle();
            urlSchemeBundle.putString("CAMERA_ID", urlScheme.getCameraId());

            Intent destinationIntent = new Intent(UrlSchemeActivity.this, MainMenuActivity.class);
            destinationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            destinationIntent.putExtra("fragmentActive", UrlSchemeRetrievalFragment.class.getName());
            destinationIntent.putExtra("ARGUMENTS", urlSchemeBundle);

            // Request code 0 with FLAG_UPDATE_CURRENT reuses any existing matching PendingIntent
            // but replaces its extras, so the most recent CAMERA_ID is the one delivered.
            PendingIntent pendingIntent = PendingIntent.getActivity(UrlSchemeActivity.this, 0, destinationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            redirectToNVRLogin(urlScheme, pendingIntent);

        } else {

            Intent destinationIntent = new Intent(this, MainMenuActivity.class);
            destinationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            destinationIntent.putExtra("fragmentActive", ViewCameraFragment.class.getName());

            // A one-entry stack: it is started directly when signed in, or turned into a one-shot
            // PendingIntent that can be sent only once, after sign-in.
            TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(UrlSchemeActivity.this);
            taskStackBuilder.addNextIntent(destinationIntent);

            if (isSignedIn) {

                Timber.i("User is signed in, sending to camera list.");
                taskStackBuilder.startActivities();
            } else {

                Timber.i("Redirecting to login. Destination: camera list.");
                PendingIntent pendingIntent = taskStackBuilder.getPendingIntent(0, PendingIntent.FLAG_ONE_SHOT);
                redirectToNVRLogin(urlScheme, pendingIntent);
            }
        }
    }

    /**
     * Same decision as processCameraUrlScheme, but the destination intent is built once, before
     * the sign-in check, and reused on every path.
     */
    protected void processRecordingUrlScheme(UrlScheme urlScheme) {

        boolean isSignedIn = mSession.isSignedIn();

        if (urlScheme.getRecordingId() != null) {

            Bundle extras = new Bundle();
            extras.putString("RECORDING_ID", urlScheme.getRecordingId());

            Intent destinationIntent = new Intent(this, MainMenuActivity.class);
            destinationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            destinationIntent.putExtra("fragmentActive", UrlSchemeRetrievalFragment.class.getName());
            destinationIntent.putExtra("ARGUMENTS", extras);

            if (isSignedIn) {

                boolean isLoggedInToThisNVR = false;
                boolean isLoggedInToThisNvrRemotely = false;

                // Matching rules are identical to the camera case: SSO needs equal device ids on a
                // cloud connection, and LOCAL needs equal UUIDs on a non-cloud one.
                if (urlScheme.getConnectionType() == UrlScheme.SSO) {

                    isLoggedInToThisNVR = urlScheme.getDeviceId().equals(mSession.getNvr().getDeviceId());
                    isLoggedInToThisNvrRemotely = mSession.isCloudConnection();

                } else if (urlScheme.getConnectionType() == UrlScheme.LOCAL) {

                    isLoggedInToThisNVR = urlScheme.getNvrUuid().equals(mSession.getNvr().getUuid());
                    isLoggedInToThisNvrRemotely = !mSession.isCloudConnection();
                }

                if (isLoggedInToThisNVR && isLoggedInToThisNvrRemotely) {

                    Timber.i("User is signed in to this NVR, redirect to destination");
                    startActivity(destinationIntent);

                } else {

                    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, destinationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    redirectToNVRLogin(urlScheme, pendingIntent);
                }
            } else {

                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, destinationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                redirectToNVRLogin(urlScheme, pendingIntent);
            }
        } else {

            // Without a recording id, the destination is the recording list.
            Timber.i("Redirecting to login. Destination: recording list.");

            Intent destinationIntent = new Intent(this, MainMenuActivity.class);
            destinationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            destinationIntent.putExtra("fragmentActive", ViewRecordingFragment.class.getName());

            TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(this);
            taskStackBuilder.addNextIntent(destinationIntent);

            // Signed-in users go straight to the list with no NVR match check, unlike the
            // single-recording path.
            if (isSignedIn) {

                Timber.i("User is signed in to this NVR, redirect to destination");
                taskStackBuilder.startActivities();

            } else {

                PendingIntent pendingIntent = taskStackBuilder.getPendingIntent(0, PendingIntent.FLAG_ONE_SHOT);
                redirectToNVRLogin(urlScheme, pendingIntent);
            }
        }
    }
}
