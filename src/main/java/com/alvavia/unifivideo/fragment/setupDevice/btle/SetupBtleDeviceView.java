/*
 * Operations the BLE device setup screen offers to the code that drives it: listing scanned
 * devices and Wi-Fi access points, the Wi-Fi dialog, progress, success and error messages, and
 * camera form validation errors. Messages and titles are passed as resource ids.
 */
package com.alvavia.unifivideo.fragment.setupDevice.btle;

import android.view.View;

import com.idevicesinc.sweetblue.BleDevice;

interface SetupBtleDeviceView {

    void showWifiErrorDialog();

    void addScannedDevice(BleDevice device);

    void requestCoarseLocationPermission();

    void showProgress(int titleId);

    void showAvailableAccessPoints(ApListResponse apListResponse);

    void showWifiDialog(AvailableWifi availableWifi);

    void hideWifiDialog();

    void hideProgress();

    /**
     * Shows the message with an action button whose label is actionMessage and whose taps go to
     * clickListener.
     */
    void showError(int message, int actionMessage, View.OnClickListener clickListener);

    void showError(int message);

    void showSuccess();

    void hideError();

    void showCameraNameEmptyError();

    /**
     * maxLen is the length limit to show in the message.
     */
    void showCameraNameTooLongError(int maxLen);

    /**
     * param supplies the format arguments for the message resource.
     */
    void showToast(int message, Object...param);

    void showCameraSetupForm(String macAddress);

    void showCameraPasswordEmptyError();

    void showCameraUsernameEmptyError();

    void showBtleDevices();

    void setWifiListEnabled(boolean b);

}
