// Stand-in for SweetBlue (com.idevicesinc.sweetblue.BleNode), which is not served: only the
// connection-fail answer type (ConnectionFailListener.Please) the code names.
package com.idevicesinc.sweetblue;

public abstract class BleNode {

    public interface ConnectionFailListener {

        /**
         * The listener's answer to a failed connection attempt: retry it or give up.
         */
        class Please {
            private final boolean mRetry;

            private Please(boolean retry) {
                mRetry = retry;
            }

            public static Please retry() {
                return new Please(true);
            }

            public static Please doNotRetry() {
                return new Please(false);
            }

            boolean isRetry() {
                return mRetry;
            }
        }
    }
}
