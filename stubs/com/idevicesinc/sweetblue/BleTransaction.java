// Stand-in for SweetBlue (com.idevicesinc.sweetblue.BleTransaction), which is not served: a step
// a BleDevice runs while connecting (Auth, then Init) that ends with succeed() or fail().
package com.idevicesinc.sweetblue;

public abstract class BleTransaction {

    interface EndListener {
        void onEnd(BleTransaction transaction, boolean succeeded);
    }

    public abstract static class Auth extends BleTransaction {
    }

    public abstract static class Init extends BleTransaction {
    }

    private BleDevice mDevice;
    private EndListener mEndListener;
    private boolean mRunning;

    protected abstract void start(BleDevice device);

    public BleDevice getDevice() {
        return mDevice;
    }

    public boolean isRunning() {
        return mRunning;
    }

    protected void succeed() {
        end(true);
    }

    protected void fail() {
        end(false);
    }

    void run(BleDevice device, EndListener endListener) {
        mDevice = device;
        mEndListener = endListener;
        mRunning = true;
        start(device);
    }

    /**
     * Ends the transaction without telling the device (it is disconnecting).
     */
    void cancel() {
        mRunning = false;
        mEndListener = null;
    }

    // Only the first succeed() or fail() of a run counts.
    private void end(boolean succeeded) {
        if (!mRunning) {
            return;
        }
        mRunning = false;
        EndListener endListener = mEndListener;
        mEndListener = null;
        if (endListener != null) {
            endListener.onEnd(this, succeeded);
        }
    }
}
