/*
 * Firebase calls onTokenRefresh when the push token changes, and the refresh is passed on to
 * NotificationManager.
 */
package com.alvavia.unifivideo.gcm;

import com.alvavia.unifivideo.util.NotificationManager;
import com.alvavia.unifivideo.util.ObjectGraphProvider;
import com.google.firebase.iid.FirebaseInstanceIdService;

import javax.inject.Inject;

import timber.log.Timber;

/**
 * Hands a new push token to NotificationManager, which registers it with the device service.
 */
public class FcmInstanceIdService extends FirebaseInstanceIdService {

    @Inject
    NotificationManager mNotificationManager;

    @Override
    public void onCreate() {
        // Injection needs the application to implement ObjectGraphProvider, and it must run before
        // onTokenRefresh uses mNotificationManager.
        super.onCreate();
        ((ObjectGraphProvider) getApplicationContext()).inject(this);
    }

    @Override
    public void onTokenRefresh() {
        Timber.d("Push token refreshed.");
        mNotificationManager.registerForNotifications();
    }
}
