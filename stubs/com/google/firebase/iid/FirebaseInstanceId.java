/*
 * Stand-in for com.google.firebase.iid.FirebaseInstanceId of Firebase Instance ID (the served
 * versions need AndroidX, which clashes with the support library). Only the members the app calls.
 * There is no push service here: the token is made on this device, from secure random bytes, and
 * lives until deleteInstanceId().
 */
package com.google.firebase.iid;

import android.util.Base64;

import java.io.IOException;
import java.security.SecureRandom;

public class FirebaseInstanceId {

    private static FirebaseInstanceId sInstance;

    private final SecureRandom mRandom = new SecureRandom();
    private String mToken;

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseInstanceId();
        }
        return sInstance;
    }

    /**
     * The token of this app instance; a new one after deleteInstanceId().
     */
    public synchronized String getToken() {
        if (mToken == null) {
            byte[] bytes = new byte[32];
            mRandom.nextBytes(bytes);
            mToken = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        }
        return mToken;
    }

    /**
     * Drops the token.
     */
    public synchronized void deleteInstanceId() throws IOException {
        mToken = null;
    }
}
