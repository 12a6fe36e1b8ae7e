/*
 * Sits between the BLE camera setup screen and three sources: the local SQLite camera tables,
 * NVRManager, and an AfvBleClient for the connected camera. BLE requests subscribe on the io
 * scheduler and deliver results on the Android main thread to a Callback, and each one reports
 * onNoBleDevice when no client is set. The required order is initialize before
 * findCameraByAddress, setConnectedBleDevice before any BLE request, and close at the end.
 */
package com.alvavia.unifivideo.fragment.setupDevice.btle;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.alvavia.ble.AfvBleClient;
import com.alvavia.ble.UnifiBleDevice;
import com.alvavia.unifivideo.db.CameraDB;
import com.alvavia.unifivideo.db.UniFiDatabaseHelper;
import com.alvavia.unifivideo.entity.Camera;
import com.alvavia.unifivideo.entity.CameraSetupInfo;
import com.alvavia.unifivideo.util.JsonResponseHandler;
import com.alvavia.unifivideo.util.nvr.NVRManager;

import java.util.List;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.client.Header;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class SetupBtleDeviceRepository {

    /**
     * Opened by initialize and released by close; findCameraByAddress reads it without a null
     * check, so initialize must run first.
     */
    private SQLiteDatabase mDb;
    @Inject UniFiDatabaseHelper mDbHelper;
    @Inject NVRManager mNVRManager;
    /**
     * Null until setConnectedBleDevice receives a device; each BLE request checks it before use.
     */
    private AfvBleClient mAfvBleClient;

    void initialize() {
        // Opens only when there is no handle or the current one is no longer open, so repeated
        // calls reuse a live handle.
        if (mDb == null || !mDb.isOpen()) {
            mDb = mDbHelper.getReadableDatabase();
        }
    }

    void requestCameras() {
        mNVRManager.retrieveCameras(true, false);
    }

    void updateCamera(Camera camera, CameraSetupInfo cameraSetupInfo) {
        mNVRManager.updateCamera(camera, cameraSetupInfo);
    }

    void setConnectedBleDevice(UnifiBleDevice device) {
        if(device == null) {
            mAfvBleClient = null;
        }else{
            // Each call wraps the device in a new client; passing null drops the current one so
            // later BLE requests end in onNoBleDevice.
            mAfvBleClient = new AfvBleClient(device);
        }
    }

    /**
     * Scans the managed or unmanaged rows one by one and returns the first camera whose MAC
     * matches ignoring case, so "AA:BB" matches "aa:bb"; returns null when none match, and the
     * cursor is closed on both paths.
     */
    Camera findCameraByAddress(String macAddress, boolean managed) {

        Cursor c;
        if (managed) {
            c = CameraDB.findManagedCursor(mDb);
        } else {
            c = CameraDB.findUnmanagedCursor(mDb);
        }

        // A fresh cursor sits before its first row, so moveToNext visits every row starting from
        // the first.
        while (c.moveToNext()) {
            Camera camera = CameraDB.createCamera(c);
            if (camera.getMac().equalsIgnoreCase(macAddress)) {
                c.close();
                return camera;
            }
        }

        c.close();
        return null;
    }

    void requestCameraAccessPoints(final Callback listener) {
        if(mAfvBleClient == null) {
            listener.onNoBleDevice();
            return;
        }
        mAfvBleClient.getAP()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object o) {
                        // Each emitted item is turned back into text and parsed by Gson into
                        // ApListResponse.
                        ApListResponse response = new Gson().fromJson(o.toString(), ApListResponse.class);
                        listener.onCameraAccessPointsLoaded(response);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // The listener hears of the failure before it is logged; no retry is made.
                        listener.onCameraAccessPointsError();
                        Timber.w(throwable, "Get AP List failure!");
                    }
                });
    }

    void requestManagementPayload(final Callback callback) {
        mNVRManager.managePayload(new JsonResponseHandler() {
            @Override
            public void processResponse(int status, List<Header> headers, JSONObject response) {
                try {
                    Timber.d("Got the management payload " + response);

                    // The payload is the first string in the "data" array; a missing key or an
                    // empty array raises JSONException, which ends in onManagementPayloadError.
                    JSONArray jsonArray = response.getJSONArray("data");
                    if(jsonArray != null) {
                        callback.onManagementPayloadLoaded(jsonArray.getString(0));
                    } else {
                        callback.onManagementPayloadError();
                    }
                } catch (JSONException e) {
                    Timber.d("Management payload error", e);
                    callback.onManagementPayloadError();
                }
            }
        });
    }

    /**
     * Sends the payload with the address and port over BLE; the outcome goes through the same
     * onCameraWifiCredentials callbacks that sendWifiCredentials uses.
     */
    void sendManagementPayload(String payload,
                               String address, String port,
                               final Callback callback) {
        if(mAfvBleClient == null) {
            callback.onNoBleDevice();
            return;
        }
        mAfvBleClient.sendManagementPayload(payload, address, port)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer status) {

                        Timber.d("Camera adoption complete " + status);

                        // Only status 200 counts as success; any other code, such as 201 or 500,
                        // goes to onCameraWifiCredentialsSendError.
                        if (status == 200) {
                            callback.onCameraWifiCredentialsSent();
                        } else {
                            callback.onCameraWifiCredentialsSendError();
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        callback.onCameraWifiCredentialsSendError();
                        throwable.printStackTrace();
                    }
                });
    }

    /**
     * Same flow as sendManagementPayload, with the SSID, password and security type sent to the
     * camera instead.
     */
    void sendWifiCredentials(String ssid, String password, String security,
                             final Callback callback) {
        if(mAfvBleClient == null) {
            callback.onNoBleDevice();
            return;
        }
        mAfvBleClient.sendWifiCredentials(ssid, password, security)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer status) {
                        Timber.d("scan send wifi credentials!: " + status);

                        if (status == 200) {
                            callback.onCameraWifiCredentialsSent();
                        } else {
                            callback.onCameraWifiCredentialsSendError();
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        callback.onCameraWifiCredentialsSendError();
                        throwable.printStackTrace();
                    }
                });

    }

    void close() {
        // Releases the handle from initialize; a later initialize opens a new one if this one is
        // no longer open.
        UniFiDatabaseHelper.close(mDb);
    }

    /**
     * Results of the repository's requests; the BLE ones arrive on the main thread, and
     * onNoBleDevice means the request was never sent.
     */
    interface Callback {
        void onManagementPayloadLoaded(String managementPayload);
        void onManagementPayloadError();
        void onNoBleDevice();
        void onCameraAccessPointsError();
        void onCameraAccessPointsLoaded(ApListResponse apListResponse);
        void onCameraWifiCredentialsSendError();
        void onCameraWifiCredentialsSent();
    }
}
