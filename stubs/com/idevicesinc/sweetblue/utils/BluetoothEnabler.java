// Stand-in for SweetBlue (com.idevicesinc.sweetblue.utils.BluetoothEnabler), which is not served:
// makes sure the phone's Bluetooth is on before the app scans. start() asks the filter at each
// step (turning Bluetooth on, then done); the default filter lets every step go ahead. Bluetooth
// is switched on through BluetoothAdapter.enable() and the adapter's ACTION_STATE_CHANGED
// broadcast tells when it is on.
package com.idevicesinc.sweetblue.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class BluetoothEnabler {

    public interface BluetoothEnablerFilter {

        enum Stage {
            BLUETOOTH,
            DONE
        }

        class BluetoothEnablerEvent {
            private final Stage mStage;

            BluetoothEnablerEvent(Stage stage) {
                mStage = stage;
            }

            public boolean isDone() {
                return mStage == Stage.DONE;
            }

            @Override
            public String toString() {
                return "BluetoothEnablerEvent{stage=" + mStage + '}';
            }
        }

        /**
         * The filter's answer to a step: go ahead with it, or stop there.
         */
        class Please {
            private final boolean mProceed;

            private Please(boolean proceed) {
                mProceed = proceed;
            }

            public static Please doNext() {
                return new Please(true);
            }

            boolean proceeds() {
                return mProceed;
            }
        }

        Please onEvent(BluetoothEnablerEvent e);
    }

    public static class DefaultBluetoothEnablerFilter implements BluetoothEnablerFilter {
        @Override
        public Please onEvent(BluetoothEnablerEvent e) {
            return Please.doNext();
        }
    }

    private final Context mContext;
    private final BluetoothEnablerFilter mFilter;

    private BluetoothEnabler(Context context, BluetoothEnablerFilter filter) {
        mContext = context.getApplicationContext();
        mFilter = filter;
    }

    /**
     * Runs the steps on the calling (main) thread; a device without Bluetooth never gets to done.
     */
    public static void start(Context context, BluetoothEnablerFilter filter) {
        new BluetoothEnabler(context, filter).run();
    }

    private void run() {
        BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        final BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null) {
            return;
        }
        if (adapter.isEnabled()) {
            mFilter.onEvent(new BluetoothEnablerFilter.BluetoothEnablerEvent(BluetoothEnablerFilter.Stage.DONE));
            return;
        }
        BluetoothEnablerFilter.Please please = mFilter.onEvent(new BluetoothEnablerFilter.BluetoothEnablerEvent(BluetoothEnablerFilter.Stage.BLUETOOTH));
        if (please == null || !please.proceeds()) {
            return;
        }
        final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_ON) {
                    done(this);
                }
            }
        };
        mContext.registerReceiver(receiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        if (adapter.enable() && adapter.isEnabled()) {
            // Already on when enable() returns (no broadcast follows).
            done(receiver);
        }
    }

    private void done(BroadcastReceiver receiver) {
        mContext.unregisterReceiver(receiver);
        mFilter.onEvent(new BluetoothEnablerFilter.BluetoothEnablerEvent(BluetoothEnablerFilter.Stage.DONE));
    }
}
