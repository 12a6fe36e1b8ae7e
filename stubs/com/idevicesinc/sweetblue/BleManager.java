// Stand-in for SweetBlue (com.idevicesinc.sweetblue.BleManager), which is not served: one per
// application; scans through Android's BluetoothLeScanner, keeps a cache of the BleDevices it has
// found (by address) and reports each new one that the scan filter acknowledges. A periodic scan
// scans for one interval, pauses for another and repeats, while the app is resumed. Listener calls
// come on the main thread.
package com.idevicesinc.sweetblue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;

import com.idevicesinc.sweetblue.utils.Interval;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A single Runnable on a main-looper Handler drives the periodic scan: each run either starts a
 * scan or stops the one under way, then reposts itself after the scan or the pause interval.
 * onPause and stopAllScanning remove that Runnable before stopping any scan under way.
 * startPeriodicScan runs the first step at once only while resumed; otherwise onResume posts it.
 * If Bluetooth is off, startScan leaves mScanning false, so the next step tries to start again one
 * scan interval later. Each result is posted to the main thread and offered to the filter, and
 * only an acknowledged device whose address is not yet cached is cached and reported.
 */
public class BleManager {

    public interface DiscoveryListener {

        class DiscoveryEvent {
            private final BleDevice mDevice;

            DiscoveryEvent(BleDevice device) {
                mDevice = device;
            }

            public BleDevice device() {
                return mDevice;
            }
        }

        void onEvent(DiscoveryEvent e);
    }

    private static final String TAG = "BleManager";
    private static BleManager sInstance;

    private final Context mContext;
    private BleManagerConfig mConfig;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<String, BleDevice> mDevices = new HashMap<>();

    private boolean mResumed;
    private boolean mScanning;
    private Interval mScanTime;
    private Interval mPauseTime;
    private BleManagerConfig.ScanFilter mScanFilter;
    private DiscoveryListener mDiscoveryListener;

    private BleManager(Context context, BleManagerConfig config) {
        mContext = context;
        mConfig = config;
    }

    /**
     * The application's manager; the given config replaces the one it had.
     */
    public static BleManager get(Context context, BleManagerConfig config) {
        Context application = context.getApplicationContext();
        if (sInstance == null || sInstance.mContext != application) {
            sInstance = new BleManager(application, config);
        } else {
            sInstance.mConfig = config;
        }
        return sInstance;
    }

    /**
     * The app is in front: a periodic scan set before goes on.
     */
    public void onResume() {
        mResumed = true;
        if (mScanFilter != null && !mScanning) {
            mHandler.removeCallbacks(mScanStep);
            mHandler.post(mScanStep);
        }
    }

    /**
     * The app went to the background: scanning stops until onResume.
     */
    public void onPause() {
        mResumed = false;
        mHandler.removeCallbacks(mScanStep);
        stopScan();
    }

    public void startPeriodicScan(Interval scanTime, Interval pauseTime, BleManagerConfig.ScanFilter filter, DiscoveryListener listener) {
        mScanTime = scanTime;
        mPauseTime = pauseTime;
        mScanFilter = filter;
        mDiscoveryListener = listener;
        mHandler.removeCallbacks(mScanStep);
        stopScan();
        if (mResumed) {
            mScanStep.run();
        }
    }

    public void stopAllScanning() {
        mScanFilter = null;
        mDiscoveryListener = null;
        mHandler.removeCallbacks(mScanStep);
        stopScan();
    }

    /**
     * Forgets every device found; a later scan reports them again as new devices.
     */
    public void removeAllDevicesFromCache() {
        mDevices.clear();
    }

    public void removeDeviceFromCache(BleDevice device) {
        mDevices.remove(device.getNative().getAddress());
    }

    Context getContext() {
        return mContext;
    }

    BleManagerConfig getConfig() {
        return mConfig;
    }

    void log(String message) {
        if (mConfig.loggingEnabled) {
            Log.d(TAG, message);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Scanning

    // Alternates between scanning for mScanTime and pausing for mPauseTime.
    private final Runnable mScanStep = new Runnable() {
        @Override
        public void run() {
            if (mScanning) {
                stopScan();
                mHandler.postDelayed(this, mPauseTime.millis());
            } else {
                startScan();
                mHandler.postDelayed(this, mScanTime.millis());
            }
        }
    };

    private BluetoothLeScanner scanner() {
        BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        // null while Bluetooth is off
        return adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
    }

    private void startScan() {
        BluetoothLeScanner scanner = scanner();
        if (scanner == null) {
            log("no scanner, Bluetooth is off");
            return;
        }
        mScanning = true;
        log("scan started");
        scanner.startScan(null, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), mScanCallback);
    }

    private void stopScan() {
        if (!mScanning) {
            return;
        }
        mScanning = false;
        log("scan stopped");
        BluetoothLeScanner scanner = scanner();
        if (scanner != null) {
            scanner.stopScan(mScanCallback);
        }
    }

    private void onScanResult(ScanResult result) {
        if (mScanFilter == null) {
            return;
        }
        BluetoothDevice nativeDevice = result.getDevice();
        List<UUID> services = new ArrayList<>();
        if (result.getScanRecord() != null && result.getScanRecord().getServiceUuids() != null) {
            for (ParcelUuid uuid : result.getScanRecord().getServiceUuids()) {
                services.add(uuid.getUuid());
            }
        }
        BleManagerConfig.ScanFilter.Please please = mScanFilter.onEvent(new BleManagerConfig.ScanFilter.ScanEvent(services));
        if (please == null || !please.isAcknowledged() || mDevices.containsKey(nativeDevice.getAddress())) {
            return;
        }
        BleDevice device = new BleDevice(this, nativeDevice);
        mDevices.put(nativeDevice.getAddress(), device);
        log("discovered " + device);
        if (mDiscoveryListener != null) {
            mDiscoveryListener.onEvent(new DiscoveryListener.DiscoveryEvent(device));
        }
    }

    // Scan results come on a binder thread: handed to the main thread.
    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    BleManager.this.onScanResult(result);
                }
            });
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    };
}
