// Stand-in for SweetBlue (com.idevicesinc.sweetblue.DeviceStateListener), which is not served:
// receives a BleDevice's state changes.
package com.idevicesinc.sweetblue;

public interface DeviceStateListener {

    void onEvent(BleDevice.StateListener.StateEvent e);
}
