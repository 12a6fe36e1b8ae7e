// Stand-in for Crashlytics (com.crashlytics.android.Crashlytics, crash reporting), which is not
// served: only logException(Throwable), the member the code calls. With no crash reporting
// service here, a non-fatal exception is written to the device log.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    private static final String TAG = "Crashlytics";

    private Crashlytics() {}

    /**
     * Records a non-fatal exception.
     */
    public static void logException(Throwable throwable) {
        Log.w(TAG, "Non-fatal exception", throwable);
    }
}
