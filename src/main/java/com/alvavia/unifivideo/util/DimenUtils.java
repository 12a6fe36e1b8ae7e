/*
 * Converts a density-independent pixel count to whole pixels using the system display metrics,
 * dropping any fraction.
 */
package com.alvavia.unifivideo.util;

import android.content.res.Resources;
import android.util.TypedValue;

public class DimenUtils {
    public static int dp(int value) {
        int newV = (int) TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, Resources.getSystem().getDisplayMetrics());
        return newV;
    }
}
