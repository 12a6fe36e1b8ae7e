// Stand-in for SweetBlue (com.idevicesinc.sweetblue.BleDeviceState), which is not served: the
// states a BleDevice goes through from connecting to ready (INITIALIZED) and back; ADVERTISING
// while it is not connected (it was found advertising by a scan).
package com.idevicesinc.sweetblue;

public enum BleDeviceState {
    DISCONNECTED,
    ADVERTISING,
    CONNECTING,
    RETRYING_BLE_CONNECTION,
    CONNECTED,
    DISCOVERING_SERVICES,
    AUTHENTICATING,
    INITIALIZING,
    INITIALIZED
}
