/*
 * Writes a string preference through an editor; a null value removes the key, so later reads fall
 * back to their default.
 */
package com.alvavia.unifivideo.util;

import android.content.SharedPreferences;

public class SharedPreferencesUtil {

    public static void setString(SharedPreferences.Editor editor, String key, String value) {
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }
    }
}
