/*
 * Manages push-notification registration for the signed-in SSO user, keeping a per-user enabled
 * flag and a registration ID tagged with the app version code in a private preferences file, and a
 * "sentTokenToServer" flag in the default preferences. registerForNotifications checks the flag
 * and the stored ID, and when no valid ID exists but Firebase already has a token, it uploads that
 * token to the device service on a background task. The ID is stored only after the service
 * answers 204. unregisterFromNotifications removes the stored ID and deletes the Firebase instance
 * ID in the background. A change of app version code makes the stored ID count as missing, so the
 * next register call sends the token again.
 */
package com.alvavia.unifivideo.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;
import com.alvavia.ssolib.models.SsoUser;
import com.alvavia.unifivideo.net.service.DeviceService;

import java.io.IOException;

import javax.inject.Inject;

import org.json.JSONObject;

import retrofit.client.Response;

import rx.functions.Action1;

import timber.log.Timber;

public class NotificationManager {

    DeviceService mDeviceService;
    Context mContext;
    Session mSession;

    /**
     * Name of the private preferences file that holds the registration ID, the version code it was
     * saved under and the per-user enabled flags; "sentTokenToServer" lives in the default
     * preferences instead.
     */
    private static final String FCM_STORAGE = "fcm_settings";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    public static final String PREF_NOTIFICATION_REGISTRATION_ID = "registration_id";
    /**
     * The full key is this prefix followed by the SSO user's ID, so a user with ID 42 is stored
     * under "notification_enabled_42".
     */
    public static final String PREF_NOTIFICATION_ENABLED_PREFIX = "notification_enabled_";
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Returns true only when Play Services reports SUCCESS; for a user-fixable problem it shows
     * the Play Services error dialog on the activity but still returns false, so callers get false
     * until a later check passes.
     */
    public static boolean checkPlayServices(Activity activity) {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(activity);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(activity, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Timber.i("This device does not support Google Play Services.");
            }
            return false;
        }
        return true;
    }

    /**
     * Gets the current app version.
     *
     * @return Current app version code.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                            .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // The checked lookup failure for the app's own package is rethrown unchecked, so
            // getRegistrationId and storeRegistrationId can end in a RuntimeException.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    @Inject
    public NotificationManager(Context context, DeviceService deviceService, Session session) {
        mContext = context;
        mDeviceService = deviceService;
        mSession = session;
    }

    /**
     * Nothing happens when the user turned notifications off or a current-version ID is already
     * stored.
     */
    public void registerForNotifications() {
        Timber.d("registerForNotification, areNotificationsEnabled(): %s", areNotificationsEnabled());
        if (!areNotificationsEnabled() || isRegistered()) {
            Timber.d("Not registering for notifications.");
            return;
        }
        // Past the isRegistered check this ID is normally empty, so registration really depends on
        // Firebase already having a token; with a null token nothing is sent and no retry is
        // arranged here.
        String regId = getRegistrationId();
        Timber.d("regid: %s", regId);
        if (regId.isEmpty() && FirebaseInstanceId.getInstance().getToken() != null) {
            registerInBackground();
            return;
        }
    }

    /**
     * Only a current-version ID counts here, so an ID saved under an older version code is neither
     * removed nor followed by deletion of the Firebase instance ID.
     */
    public void unregisterFromNotifications() {
        if (getRegistrationId().isEmpty()) {
            return;
        }
        unregisterInBackground();
    }

    public boolean isRegistered() {
        String regId = getRegistrationId();
        return !regId.isEmpty();
    }

    /**
     * Defaults to enabled both when no SSO user is signed in and when that user's key has never
     * been written.
     */
    public boolean areNotificationsEnabled() {
        SsoUser user = mSession.getSsoUser();
        if (user != null) {
            SharedPreferences prefs = getFcmPreferences();
            Timber.d("areNotificationsEnabled: " + prefs.getBoolean(PREF_NOTIFICATION_ENABLED_PREFIX + user.getId(), true));
            return prefs.getBoolean(PREF_NOTIFICATION_ENABLED_PREFIX + user.getId(), true);
        }
        return true;
    }

    /**
     * Without a signed-in SSO user the choice is dropped, not stored; apply() writes to disk later
     * but updates the in-memory preferences at once, so areNotificationsEnabled sees it straight
     * away.
     */
    public void setNotificationsEnabled(boolean enable) {
        SsoUser user = mSession.getSsoUser();
        Timber.d("ssoUser: %s", user);
        Timber.d("setNotificationsEnabled: %s", enable);
        if (user != null) {
            SharedPreferences prefs = getFcmPreferences();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(PREF_NOTIFICATION_ENABLED_PREFIX + user.getId(), enable);
            editor.apply();
        }
    }

    /**
     * Gets the stored registration ID, if there is one for the current app version.
     *
     * @return registration ID, or empty string if there is no existing
     *         registration ID.
     */
    public String getRegistrationId() {
        final SharedPreferences prefs = getFcmPreferences();
        String registrationId = prefs.getString(PREF_NOTIFICATION_REGISTRATION_ID, "");
        if (registrationId.isEmpty()) {
            Timber.d("Registration not found.");
            return "";
        }
        // A registration ID stored under a different app version is treated as missing.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        // Example: an ID saved on version code 12 read after an update to 13 makes this method
        // return "", so isRegistered turns false and a token is sent again; the MIN_VALUE default
        // makes an ID with no stored version count as missing too.
        int currentVersion = getAppVersion(mContext);
        if (registeredVersion != currentVersion) {
            Timber.d("App version changed.");
            return "";
        }
        Timber.d("retrieved registration id: %s", registrationId);
        return registrationId;
    }

    /**
     * The background task always returns "", so onPostExecute never logs anything.
     */
    private void registerInBackground() {

        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
                try {
                    String token = FirebaseInstanceId.getInstance().getToken();
                    Timber.d("GCM Registration Token: " + token);

                    // sendRegistrationToServer catches its own exceptions, so a failed send does
                    // not reach the catch below. The flag is set and the ID stored only when the
                    // server reports success.
                    sendRegistrationToServer(token);

                } catch (Exception e) {
                    Timber.d("Failed to complete token refresh", e);
                    // Reached only for failures outside sendRegistrationToServer, such as fetching
                    // the token; the broadcast below is still sent.
                    sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
                }

                // Notify that registration has completed.
                Intent registrationComplete = new Intent("registrationComplete");
                // Sent once sendRegistrationToServer returns, whether or not the server accepted
                // the token, so receivers cannot rely on an ID being stored yet.
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(registrationComplete);

                return "";
            }

            @Override
            protected void onPostExecute(String msg) {
                if (!TextUtils.isEmpty(msg)) {
                    Timber.d(msg);
                 }
            }
        }.execute(null, null, null);


    }

    /**
     * storeRegistrationId(null) commits the removal before the Firebase deletion, so if
     * deleteInstanceId throws IOException the app already counts as unregistered and the error is
     * only logged.
     */
    private void unregisterInBackground() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg;
                try {
                    storeRegistrationId(null);
                    FirebaseInstanceId.getInstance().deleteInstanceId();
                    msg = "Device unregistered from notifications.";
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                Timber.d(msg);
            }
        }.execute(null, null, null);
    }

    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param registrationId registration ID
     */
    private void storeRegistrationId(String registrationId) {
        final SharedPreferences prefs = getFcmPreferences();
        int appVersion = getAppVersion(mContext);
        Timber.d("Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        // A null ID removes the key, after which getRegistrationId reports "", while the current
        // version code is written in both cases.
        if (registrationId != null) {
            editor.putString(PREF_NOTIFICATION_REGISTRATION_ID, registrationId);
        } else {
            editor.remove(PREF_NOTIFICATION_REGISTRATION_ID);
        }
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // commit() writes synchronously, unlike the apply() calls elsewhere, so the ID is on disk
        // when this returns.
        editor.commit();
    }

    /**
     * @return Application's {@code SharedPreferences}.
     */
    private SharedPreferences getFcmPreferences() {
        return mContext.getSharedPreferences(FCM_STORAGE, Context.MODE_PRIVATE);
    }

    /*
     * Send token to device service.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(final String token) {
        Timber.d("sending notification token to device service: " + token );
        // The catch-all below logs JSON or request-building errors so they never reach
        // registerInBackground; the request's outcome is handled only by the two subscribe
        // callbacks.
        try {
            JSONObject jObj = new JSONObject();
            jObj.put("token", token);
            mDeviceService.sendNotificationRegistrationToken(JSONUtils.convertToTypedInput(jObj))
                    .subscribe(new Action1<Response>() {
                                   @Override
                                   public void call(Response response) {
                                       // Only status 204 counts as success; any other status, even
                                       // another 2xx, leaves no ID stored, so the next
                                       // registerForNotifications call tries again.
                                       if (response.getStatus() == 204) {
                                           Timber.d("device is registered for Cloud notifications.");
                                           // Remember whether the token has been sent to the server.
                                           PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean("sentTokenToServer", true).apply();
                                           storeRegistrationId(token);
                                       } else {
                                           Timber.e(response.toString());
                                           PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean("sentTokenToServer", false).apply();
                                       }
                                   }
                               },
                            new Action1<Throwable>() {
                                @Override
                                public void call(Throwable throwable) {
                                    // Network and conversion errors arrive here rather than in the
                                    // catch below, and also leave no ID stored.
                                    Timber.e(throwable, "Error registering device for cloud notifications.");
                                    PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean("sentTokenToServer", false).apply();
                                }
                            }
                    );
        } catch (Exception e) {
            Timber.e(e, null);
        }
    }

}
