// Stand-in for SweetBlue (com.idevicesinc.sweetblue.utils.Interval), which is not served: a span
// of time, with only the members the code calls.
package com.idevicesinc.sweetblue.utils;

public class Interval {

    private final double mSecs;

    private Interval(double secs) {
        mSecs = secs;
    }

    public static Interval secs(double secs) {
        return new Interval(secs);
    }

    public long millis() {
        return Math.round(mSecs * 1000);
    }

    @Override
    public String toString() {
        return mSecs + "s";
    }
}
