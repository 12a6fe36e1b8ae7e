// Stand-in for SweetBlue (com.idevicesinc.sweetblue.BleDeviceState), which is not served: the
// states a BleDevice goes through from connecting to ready (INITIALIZED) and back.
package com.idevicesinc.sweetblue;

public enum BleDeviceState {
    DISCONNECTED,
    CONNECTING,
    RETRYING_BLE_CONNECTION,
    CONNECTED,
    DISCOVERING_SERVICES,
    AUTHENTICATING,
    INITIALIZING,
    INITIALIZED
}
