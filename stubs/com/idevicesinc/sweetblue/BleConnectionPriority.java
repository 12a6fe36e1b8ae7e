// Stand-in for SweetBlue (com.idevicesinc.sweetblue.BleConnectionPriority), which is not served:
// the connection priority asked of the Bluetooth stack once connected.
package com.idevicesinc.sweetblue;

import android.bluetooth.BluetoothGatt;

public enum BleConnectionPriority {
    HIGH(BluetoothGatt.CONNECTION_PRIORITY_HIGH);

    private final int mNativeMode;

    BleConnectionPriority(int nativeMode) {
        mNativeMode = nativeMode;
    }

    int getNativeMode() {
        return mNativeMode;
    }
}
