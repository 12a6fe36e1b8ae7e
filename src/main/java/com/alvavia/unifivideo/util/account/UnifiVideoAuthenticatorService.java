package com.alvavia.unifivideo.util.account;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import timber.log.Timber;

/**
 * Service to handle Account authentication. It instantiates the authenticator and returns its IBinder.
 *
 */
public class UnifiVideoAuthenticatorService extends Service {
    public static final String LOG_TAG = UnifiVideoAuthenticatorService.class.getName();

    private UnifiVideoAuthenticator mAuthenticator;

    @Override
    public void onCreate() {
        // Created once in onCreate, so every bind gets the binder of the same authenticator
        // instance.
        mAuthenticator = new UnifiVideoAuthenticator(this);
    }

    /*
     * When the system binds to this Service to make the RPC call
     * return the authenticator's IBinder.
     */
    @Override
    public IBinder onBind(Intent intent) {

        Timber.i("UnifiVideoAuthenticatorService:onBind called.");

        // The intent is not inspected; every caller receives the same binder.
        return mAuthenticator.getIBinder();
    }
}
