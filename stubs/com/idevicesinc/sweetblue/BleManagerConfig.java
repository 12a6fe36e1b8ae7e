// Stand-in for SweetBlue (com.idevicesinc.sweetblue.BleManagerConfig), which is not served: the
// BleManager's settings (write striping, logging, task timeouts) and the scan filter that picks
// which advertising devices a scan reports.
package com.idevicesinc.sweetblue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BleManagerConfig extends BleNodeConfig {

    /**
     * Default ATT MTU (23) less the 3-byte write header: the most one plain write carries.
     */
    static final int DEFAULT_WRITE_CHUNK = 20;

    /**
     * True: writes longer than one packet are split into several GATT writes. False: each write
     * goes out whole (the stack makes a long write of it).
     */
    public boolean autoStripeWrites = true;

    /**
     * True: the manager and its devices log their Bluetooth traffic.
     */
    public boolean loggingEnabled = false;

    public interface ScanFilter {

        /**
         * One advertisement seen during a scan.
         */
        class ScanEvent {
            private final List<UUID> mAdvertisedServices;

            ScanEvent(List<UUID> advertisedServices) {
                mAdvertisedServices = advertisedServices;
            }

            public List<UUID> advertisedServices() {
                return mAdvertisedServices;
            }
        }

        /**
         * The filter's answer: report the device or pass it by.
         */
        class Please {
            private final boolean mAcknowledge;

            private Please(boolean acknowledge) {
                mAcknowledge = acknowledge;
            }

            public static Please acknowledgeIf(boolean condition) {
                return new Please(condition);
            }

            boolean isAcknowledged() {
                return mAcknowledge;
            }
        }

        Please onEvent(ScanEvent e);
    }

    /**
     * Reports the devices that advertise at least one of the given services.
     */
    public static class DefaultScanFilter implements ScanFilter {
        private final List<UUID> mWhitelist;

        public DefaultScanFilter(List<UUID> whitelist) {
            mWhitelist = new ArrayList<>(whitelist);
        }

        @Override
        public Please onEvent(ScanEvent e) {
            for (UUID uuid : e.advertisedServices()) {
                if (mWhitelist.contains(uuid)) {
                    return Please.acknowledgeIf(true);
                }
            }
            return Please.acknowledgeIf(false);
        }
    }
}
