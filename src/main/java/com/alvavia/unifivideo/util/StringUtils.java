package com.alvavia.unifivideo.util;

import android.widget.TextView;

/**
 * Text field helpers.
 */
public class StringUtils {

    /**
     * The field's text, or the default when it has none.
     */
    public static String getTextViewValue(TextView textView, String defaultValue) {
        CharSequence text = textView.getText();
        if (text == null || text.length() == 0) {
            return defaultValue;
        }
        return text.toString();
    }

    /**
     * True when the field holds nothing but white space.
     */
    public static boolean isTextViewEmpty(TextView textView) {
        return getTextViewValue(textView, "").trim().length() == 0;
    }

    private StringUtils() {
    }
}
