/*
 * Runs Bluetooth LE camera setup. It scans for devices advertising either of two service UUIDs and
 * connects to the one the user picks. Over that connection it loads the access points and a
 * management payload, then sends Wi-Fi credentials. After that it polls the camera list until the
 * camera appears, and finally sends the name and login the user entered. Repository results come
 * back through the Callback methods and through Otto bus events, and a Handler schedules the
 * polls, their one-minute timeout and the connection retries. onResume and onPause register with
 * the bus and start or stop scanning. onDestroy nulls the context, view and repository, which most
 * callbacks check through isDestroyed before they touch them.
 */
package com.alvavia.unifivideo.fragment.setupDevice.btle;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.content.Context;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.idevicesinc.sweetblue.BleDevice;
import com.idevicesinc.sweetblue.BleDeviceState;
import com.idevicesinc.sweetblue.BleManager;
import com.idevicesinc.sweetblue.BleManagerConfig;
import com.idevicesinc.sweetblue.DeviceStateListener;
import com.idevicesinc.sweetblue.utils.BluetoothEnabler;
import com.idevicesinc.sweetblue.utils.BluetoothEnabler.BluetoothEnablerFilter;
import com.idevicesinc.sweetblue.utils.BluetoothEnabler.DefaultBluetoothEnablerFilter;
import com.idevicesinc.sweetblue.utils.Interval;
import com.squareup.otto.Subscribe;
import com.alvavia.ble.UnifiBleDevice;
import com.alvavia.unifivideo.R;
import com.alvavia.unifivideo.entity.Camera;
import com.alvavia.unifivideo.entity.CameraSetupInfo;
import com.alvavia.unifivideo.otto.UIBus;
import com.alvavia.unifivideo.otto.event.DataEvent;
import com.alvavia.unifivideo.otto.event.NetworkErrorEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.inject.Inject;

import timber.log.Timber;

@SuppressWarnings("WeakerAccess")
public class SetupBtleDevicePresenter implements SetupBtleDeviceRepository.Callback {

    /**
     * Double-brace initialisation fills an anonymous ArrayList subclass with the service UUIDs
     * that the scan filter accepts.
     */
    private static final List<UUID> cameraUuids = new ArrayList<UUID>() {
        {
            add(UUID.fromString("021470b2-cf86-40c7-9267-f1c16a1f23dc"));
            add(UUID.fromString("0a5418ad-2432-4660-bb00-99516298aa1c"));
        }
    };

    /**
     * 1 × 60 × 1000 = 60,000 ms, the total time allowed for the camera to appear once credentials
     * have been sent.
     */
    private static final int DEVICE_POLLING_TIMEOUT = 1 * 60 * 1000;
    /**
     * 5,000 ms between camera-list requests; since each poll is only reposted after its answer
     * arrives, roughly 12 fit in the timeout at most.
     */
    private static final int DEVICE_POLLING_INTERVAL = 5 * 1000;
    /**
     * Retries go on while the failure count differs from 3: failures 1 and 2 each trigger a retry,
     * and failure 3 gives up, so a device gets three connection attempts.
     */
    private static final int MAX_RETRY_TIMES = 3;
    private static final int MAX_CHARACTER_COUNT_FOR_CAMERA_NAME = 25;

    /**
     * Single instances, so removeCallbacks can cancel exactly the runnables that were posted.
     */
    private final DevicePollingTimeout mPollingTimeoutAction = new DevicePollingTimeout();
    private final DevicePolling mPollingAction = new DevicePolling();
    private SetupBtleDeviceView mView;
    private SetupBtleDeviceRepository mRepository;
    private BleManager mBleManager;
    private UnifiBleDevice mUnifiBleDevice;
    private Context mContext;
    private Camera mCamera;
    private String mManagementPayload;
    private ApListResponse mAccessPoints;
    /**
     * Collects the Wi-Fi details in adoptCamera and the camera name and login in
     * sendCameraUsername; the CAMERA event later compares against the stored name.
     */
    private CameraSetupInfo mCameraSetupInfo = new CameraSetupInfo();
    private Handler mHandler;
    private int mTimesFailed = 0;
    /**
     * Once a connection has reached INITIALIZED, later failure events are no longer retried.
     */
    private boolean mDidConnect = false;
    /**
     * Set by the timeout runnable; the event handlers check it so they stop reposting polls after
     * the minute is up.
     */
    private boolean mPollingTimedOut = false;

    /**
     * Filled by the Dagger adapter; it must be set before onResume registers with the bus.
     */
    @Inject
    protected UIBus mUIBus;

    SetupBtleDevicePresenter(final Context context, final SetupBtleDeviceView view, final SetupBtleDeviceRepository repository) {
        mContext = context;
        mView = view;
        mRepository = repository;
        // A Handler with no arguments binds to the current thread's Looper, so the presenter must
        // be built on a looper thread and all posted work runs there.
        mHandler = new Handler();
        initializeBleManager(context);
    }

    private void initializeBleManager(Context context) {
        final BleManagerConfig config = new BleManagerConfig();
        config.autoStripeWrites = false;
        config.loggingEnabled = false;

        config.taskTimeoutRequestFilter = new TaskTimeoutFilter();

        mBleManager = BleManager.get(context, config);
    }

    void connectToBluetoothDevice(BleDevice bleDevice) {
        // While a device is connecting or connected, further picks are ignored; the device is
        // cleared only after a final failure or in onDestroy.
        if (mUnifiBleDevice == null) {
            mTimesFailed = 0;
            mDidConnect = false;

            mView.showProgress(R.string.setup_device_select_camera_connecting_to_camera);
            mBleManager.stopAllScanning();

            mUnifiBleDevice = new UnifiBleDevice(bleDevice, new BleDeviceStateListener());
            mUnifiBleDevice.connect();
        }
    }

    private boolean hasPermissionToAccessLocation() {
        // After onDestroy the context is null, so this returns false instead of passing null to
        // checkSelfPermission.
        if (isDestroyed()) return false;
        return ContextCompat.checkSelfPermission(mContext, ACCESS_COARSE_LOCATION) == PERMISSION_GRANTED;
    }

    private boolean isDestroyed() {
        return mContext == null || mView == null || mRepository == null;
    }

    void onResume() {
        mUIBus.register(this);
        startScanning();
    }

    private void startScanning() {
        mBleManager.onResume();

        if (hasPermissionToAccessLocation()) {
            // BluetoothEnabler walks through turning Bluetooth on, and the scan is only started
            // once its event reports that it is done.
            BluetoothEnabler.start(mContext, new DefaultBluetoothEnablerFilter() {
                @Override
                public BluetoothEnablerFilter.Please onEvent(BluetoothEnablerFilter.BluetoothEnablerEvent e) {
                    if (e.isDone()) {
                        // The default scan filter keeps only devices that advertise one of
                        // cameraUuids; the override just delegates to it.
                        BleManagerConfig.ScanFilter scanFilter = new BleManagerConfig.DefaultScanFilter(cameraUuids) {
                            @Override
                            public Please onEvent(ScanEvent event) {
                                return super.onEvent(event);
                            }
                        };

                        // Scans for 2 s, pauses for 5 s and repeats; each discovery event hands
                        // the device to the view's list.
                        Interval scanInterval = Interval.secs(2.0);
                        Interval repeatInterval = Interval.secs(5.0);

                        mBleManager.startPeriodicScan(scanInterval, repeatInterval, scanFilter, new BleManager.DiscoveryListener() {
                            @Override
                            public void onEvent(DiscoveryEvent e) {
                                mView.addScannedDevice(e.device());
                            }
                        });
                    }
                    return super.onEvent(e);
                }
            });
        } else {
            // Without location permission no scan is started here; the view asks for the
            // permission instead.
            mView.requestCoarseLocationPermission();
        }
    }

    void adoptCamera(String ssid, String password, String countryCode) {
        mCameraSetupInfo.setProvisionedNetworkSSID(ssid);
        mCameraSetupInfo.setProvisionedNetworkKey(password);

        mView.showProgress(R.string.setup_device_provisioning_sending_configuration);
        mView.setWifiListEnabled(false);

        // If onManagementPayloadLoaded has stored a payload, it is sent with the credentials and
        // countryCode goes unused; otherwise the credentials go out with the country code.
        if (mManagementPayload != null) {
            mRepository.sendManagementPayload(mManagementPayload, ssid, password, this);
        } else {
            mRepository.sendWifiCredentials(ssid, password, countryCode, this);
        }
    }

    /**
     * The checks run in order and only the first failure is shown: an empty name together with an
     * empty username reports only the name, and a 26-character name reports the limit of 25.
     */
    void sendCameraUsername(String cameraName, String username, String password) {
        if (TextUtils.isEmpty(cameraName)) {
            mView.showCameraNameEmptyError();
            return;
        }
        if (TextUtils.isEmpty(username)) {
            mView.showCameraUsernameEmptyError();
            return;
        }
        if (TextUtils.isEmpty(password)) {
            mView.showCameraPasswordEmptyError();
            return;
        }
        if (cameraName.length() > MAX_CHARACTER_COUNT_FOR_CAMERA_NAME) {
            mView.showCameraNameTooLongError(MAX_CHARACTER_COUNT_FOR_CAMERA_NAME);
            return;
        }

        mCameraSetupInfo.setCameraName(cameraName);
        mCameraSetupInfo.setCameraUserName(username);
        mCameraSetupInfo.setCameraPassword(password);
        // mCamera was set when the polled camera list matched this device; success is detected
        // later from a CAMERA data event.
        mRepository.updateCamera(mCamera, mCameraSetupInfo);
    }

    void onPause() {
        mUIBus.unregister(this);
        stopScanning();
    }

    private void stopScanning() {
        mBleManager.onPause();
        mBleManager.stopAllScanning();
        // Dropping cached devices means scanning after the next onResume starts with an empty
        // cache.
        mBleManager.removeAllDevicesFromCache();
    }

    /**
     * Posted runnables are not removed here; each returns early because isDestroyed is now true.
     */
    void onDestroy() {
        mContext = null;
        mView = null;

        if (mRepository != null) {
            mRepository.close();
            mRepository = null;
        }
        if (mBleManager != null) {
            mBleManager.stopAllScanning();
            mBleManager.removeAllDevicesFromCache();
            mBleManager = null;
        }
        if (mUnifiBleDevice != null) {
            mUnifiBleDevice.disconnect();
            mUnifiBleDevice = null;
        }
    }

    @Override
    public void onNoBleDevice() {
        mView.hideError();
        mView.hideWifiDialog();
        mView.showBtleDevices();
    }

    @Override
    public void onCameraWifiCredentialsSent() {
        // Example: the timeout fires at 60 s and the first poll at 5 s. Each poll calls
        // requestCameras, and the CAMERAS event or network error it produces posts the next poll
        // until the camera is found or the timeout fires.
        if (!isDestroyed()) {
            mView.showProgress(R.string.setup_device_provisioning_managing_camera);
            mView.setWifiListEnabled(true);

            /*
            Check for the device to appear in cameras over time
             */
            mPollingTimedOut = false;
            mHandler.postDelayed(mPollingTimeoutAction, DEVICE_POLLING_TIMEOUT);
            mHandler.postDelayed(mPollingAction, DEVICE_POLLING_INTERVAL);
        }
    }

    @Override
    public void onCameraWifiCredentialsSendError() {
        if (!isDestroyed()) {
            mView.setWifiListEnabled(true);
            mView.hideProgress();
            mView.showWifiErrorDialog();
        }
    }

    @Override
    public void onCameraAccessPointsLoaded(ApListResponse apListResponse) {
        if (!isDestroyed()) {
            this.mAccessPoints = apListResponse;
            mView.hideProgress();
            mView.showAvailableAccessPoints(mAccessPoints);
        }
    }

    @Override
    public void onCameraAccessPointsError() {
        if (!isDestroyed()) {
            mView.hideProgress();
            // If the access points cannot be loaded, the Wi-Fi dialog is shown instead of the
            // list.
            mView.showWifiDialog(null);
        }
    }

    @Override
    public void onManagementPayloadError() {

    }

    @Override
    public void onManagementPayloadLoaded(String managementPayload) {
        // Stored for two uses: adoptCamera picks the payload branch, and the camera lookup is told
        // whether this path is in use.
        mManagementPayload = managementPayload;
    }

    /**
     * A state change counts as a failure when it leaves INITIALIZED, enters ADVERTISING or enters
     * DISCONNECTED.
     */
    private boolean isFailEvent(BleDevice.StateListener.StateEvent event) {
        return event.didExit(BleDeviceState.INITIALIZED) ||
                (event.didEnter(BleDeviceState.DISCONNECTED) && event.didExit(BleDeviceState.RETRYING_BLE_CONNECTION)) ||
                event.didEnter(BleDeviceState.ADVERTISING) ||
                event.didEnter(BleDeviceState.DISCONNECTED);
    }

    @Subscribe
    public void onDataEvent(DataEvent event) {
        if (isDestroyed()) return;
        switch (event.getDataType()) {
            case CAMERAS:
                // Matching only runs while a device is held and no camera has been found yet, so
                // later camera-list events are ignored.
                if (mUnifiBleDevice != null && mCamera == null) {
                    // The last dash-separated part of the Bluetooth name is used as the address:
                    // "X-Y-ABC" gives "ABC", and a name with no dash is used whole.
                    final String[] deviceNameParts = mUnifiBleDevice.getBleDevice().getNative().getName().split("-");
                    final String address = deviceNameParts[deviceNameParts.length - 1];
                    final Camera camera = mRepository.findCameraByAddress(address, mManagementPayload != null);

                    if (camera != null) {
                        mCamera = camera;
                        // The timeout is cancelled, and no new poll is posted on this branch, so
                        // polling ends here.
                        mHandler.removeCallbacks(mPollingTimeoutAction);
                        mUnifiBleDevice.disconnect();
                        mBleManager.removeDeviceFromCache(mUnifiBleDevice.getBleDevice());
                        mView.showCameraSetupForm(camera.getModel());
                    } else {
                        // try again later
                        if (!mPollingTimedOut) {
                            mHandler.postDelayed(mPollingAction, DEVICE_POLLING_INTERVAL);
                        }
                    }
                }
                break;
            case CAMERA:
                final Camera updatedCamera = event.getExtras().getParcelable("CAMERA");
                // Success is shown only when the update is for the matched camera's id and carries
                // the name just sent, so unrelated camera updates are ignored.
                if (mCamera != null) {
                    if (updatedCamera != null && mCameraSetupInfo.getCameraName() != null &&
                            mCamera.getId().equals(updatedCamera.getId()) && mCameraSetupInfo.getCameraName().equals(updatedCamera.getName())) {
                        mView.hideError();
                        mView.hideProgress();
                        mView.showSuccess();
                    }
                }
                break;
            default:
                break;
        }
    }

    @Subscribe
    public void onNetworkErrorEvent(NetworkErrorEvent event) {
        if (!isDestroyed()) {
            // A failed camera-list fetch is treated like "not found yet": the next poll is posted
            // unless the timeout has fired.
            if (event.isErrorWhileRetreivingCameras()) {
                if (!mPollingTimedOut) {
                    mHandler.postDelayed(mPollingAction, DEVICE_POLLING_INTERVAL);
                }
            } else if (event.isErrorWhileUpdatingCamera()) {
                mView.showError(R.string.setup_device_select_camera_connection_error);
                mView.hideProgress();
            }
        }
    }

    /**
     * Returns to the device list with a Bluetooth error and starts scanning again.
     */
    private void resetView() {
        mView.hideProgress();
        mView.hideWifiDialog();
        mView.showBtleDevices();
        mView.showError(R.string.setup_device_bluetooth_connection_error);
        startScanning();
    }

    private final class DevicePolling implements Runnable {
        @Override
        public void run() {
            if (!isDestroyed()) {
                // The answer arrives later as a CAMERAS data event or a network error event, and
                // those reschedule the next poll.
                mRepository.requestCameras();
            }
        }
    }

    private final class DevicePollingTimeout implements Runnable {
        @Override
        public void run() {
            if (!isDestroyed()) {
                mView.showError(R.string.setup_device_cant_find_camera_error);
                // The flag is set and the pending poll removed so that a reply already in flight
                // does not post another poll.
                mPollingTimedOut = true;
                mHandler.removeCallbacks(mPollingAction);
                mView.hideProgress();
            }
        }
    }

    private final class BleDeviceStateListener implements DeviceStateListener {
        @Override
        public void onEvent(BleDevice.StateListener.StateEvent event) {
            if (isDestroyed()) return;

            Timber.d("StateListener onEvent, event: %s", event.toString());

            if (event.didEnter(BleDeviceState.INITIALIZED)) {
                Timber.d("Connected!");
                mView.showProgress(R.string.setup_device_select_camera_network_loading);
                mRepository.setConnectedBleDevice(mUnifiBleDevice);
                mRepository.requestManagementPayload(SetupBtleDevicePresenter.this);
                mRepository.requestCameraAccessPoints(SetupBtleDevicePresenter.this);
                // From now on a disconnect is not retried, even before the camera has been
                // matched.
                mDidConnect = true;
            } else {
                // did not connect
                if (isFailEvent(event)) {
                    // Example: failures 1 and 2 each post a reconnect one second later; failure 3,
                    // or any failure after a successful connect, goes to the final branch.
                    mTimesFailed++;
                    mRepository.setConnectedBleDevice(null);

                    if (mTimesFailed != MAX_RETRY_TIMES && !mDidConnect && mUnifiBleDevice != null) {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (isDestroyed()) return;

                                // The device is checked again when the retry runs, since a final
                                // failure may have cleared it during the one-second delay.
                                if (mUnifiBleDevice == null) {
                                    resetView();
                                } else {
                                    Timber.d("Connection failed (" + mTimesFailed + ")");
                                    mUnifiBleDevice.connect();
                                }
                            }
                        }, DateUtils.SECOND_IN_MILLIS);
                    } else {
                        // Once the camera is matched, the planned disconnect also arrives here as
                        // a failure; the non-null mCamera keeps the setup form on screen instead
                        // of resetting.
                        if (mCamera == null) {
                            resetView();
                        }

                        if (mUnifiBleDevice != null) {
                            mUnifiBleDevice.disconnect();
                            mUnifiBleDevice = null;
                        }
                    }
                }
            }
        }
    }
}
