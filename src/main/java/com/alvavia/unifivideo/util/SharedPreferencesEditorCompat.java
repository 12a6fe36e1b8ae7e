package com.alvavia.unifivideo.util;

import android.content.SharedPreferences;

import java.lang.reflect.Method;

public class SharedPreferencesEditorCompat {
    /**
     * Looked up once by reflection. It is null when Editor has no apply method.
     */
    private static final Method Editor_apply = CompatUtil.getMethod(SharedPreferences.Editor.class, "apply");

    /**
     * Commits a {@link SharedPreferences.Editor} in the most
     * performant way possible for the framework version.
     */
    public static void apply(SharedPreferences.Editor editor) {
        // apply writes in the background. commit is the fallback and writes synchronously.
        if(Editor_apply != null) {
            CompatUtil.invoke(Editor_apply, editor);
        } else {
            editor.commit();
        }
    }

    private SharedPreferencesEditorCompat() { }
}
