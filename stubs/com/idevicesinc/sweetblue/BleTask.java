// Stand-in for SweetBlue (com.idevicesinc.sweetblue.BleTask), which is not served: the kinds of
// Bluetooth work a BleDevice waits on, each with its own timeout (BleNodeConfig.taskTimeoutRequestFilter).
package com.idevicesinc.sweetblue;

public enum BleTask {
    CONNECT,
    DISCOVER_SERVICES,
    TOGGLE_NOTIFY,
    WRITE,
    /**
     * Recovering a Bluetooth stack that stopped answering; named by timeout filters, never run by
     * this stand-in.
     */
    RESOLVE_CRASHES
}
