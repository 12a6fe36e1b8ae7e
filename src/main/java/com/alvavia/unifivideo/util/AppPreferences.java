package com.alvavia.unifivideo.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The single-sign-on credentials kept when "keep account" is ticked.
 */
public class AppPreferences {

    private static final String PREFERENCES_NAME = "APP_PREFERENCES";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_PASSWORD = "password";

    private final SharedPreferences mPreferences;

    public static AppPreferences from(Context context) {
        return new AppPreferences(context);
    }

    private AppPreferences(Context context) {
        mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public String getUsername() {
        return mPreferences.getString(KEY_USERNAME, null);
    }

    /**
     * Null removes the stored value.
     */
    public void setUserName(String username) {
        put(KEY_USERNAME, username);
    }

    public String getPassword() {
        return mPreferences.getString(KEY_PASSWORD, null);
    }

    public void setPassword(String password) {
        put(KEY_PASSWORD, password);
    }

    private void put(String key, String value) {
        SharedPreferences.Editor editor = mPreferences.edit();
        if (value != null) {
            editor.putString(key, value);
        } else {
            editor.remove(key);
        }
        editor.apply();
    }
}
