/*
 * Takes a camera through provisioning in steps. The phone joins the camera's own Wi-Fi, logs in
 * and posts the target network and controller settings, then rejoins the phone's original Wi-Fi.
 * It then watches NVR data events until the camera appears, is adopted, is upgraded if needed, and
 * is reported as provisioned. Progress is kept in one overall PROVISIONING_STATE and five per-step
 * ICON_STATE fields, and the updateUI runnable posted to mUIHandler draws them. A
 * WifiChangeReceiver holding a target SSID and a callback watches the Wi-Fi changes, and each
 * network step arms a delayed failure runnable that its success path cancels. Setting the state to
 * STOPPED and posting updateUI turns every running step into FAILURE, and onRetry resumes from the
 * first failed step.
 */
package com.alvavia.unifivideo.fragment.setupDevice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.squareup.otto.Subscribe;
import com.alvavia.unifivideo.R;
import com.alvavia.unifivideo.activity.BaseActivity;
import com.alvavia.unifivideo.activity.MainMenuActivity;
import com.alvavia.unifivideo.entity.Camera;
import com.alvavia.unifivideo.entity.CameraSetupInfo;
import com.alvavia.unifivideo.entity.NVR;
import com.alvavia.unifivideo.fragment.BaseFragment;
import com.alvavia.unifivideo.fragment.camera.ViewCameraFragment;
import com.alvavia.unifivideo.net.service.CameraService;
import com.alvavia.unifivideo.net.service.NVRService;
import com.alvavia.unifivideo.otto.event.CameraProvisioningEvent;
import com.alvavia.unifivideo.otto.event.DataEvent;
import com.alvavia.unifivideo.otto.event.ShowFragmentEvent;
import com.alvavia.unifivideo.util.AlertUtils;
import com.alvavia.unifivideo.util.FontManager;
import com.alvavia.unifivideo.util.JSONUtils;
import com.alvavia.unifivideo.util.NetworkManager;
import com.alvavia.unifivideo.util.NetworkUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import javax.inject.Inject;

import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedInput;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class SetupDeviceProvisioningFragment extends BaseFragment {

    public static final String LOG_TAG = SetupDeviceProvisioningFragment.class.getSimpleName();

    @Bind(R.id.provisioning_add_device_title) TextView mProvisioningCameraTitle;
    @Bind(R.id.provisioned_layout) ViewGroup mProvisionedLayout;
    @Bind(R.id.unprovisioned_layout) ViewGroup mUnprovisionedLayout;
    /**
     * Bound to the connect_camera_layout view. updateUI shows it only while the upgrade step is
     * IN_PROGRESS or SUCCESS and hides it otherwise.
     */
    @Bind(R.id.connect_camera_layout) ViewGroup mUpgradeFirmwareLayout;
    @Bind(R.id.view_cameras) TextView mViewCameras;
    @Bind(R.id.configuring_camera_text) TextView mConfiguringCameraText;
    @Bind(R.id.configuring_camera_progress) ProgressBar mConfiguringCameraProgress;
    @Bind(R.id.configuring_camera_image) ImageView mConfiguringCameraImage;
    @Bind(R.id.reconnect_network_text) TextView mReconnectToNetworkText;
    @Bind(R.id.reconnect_network_progress) ProgressBar mReconnectToNetworkProgress;
    @Bind(R.id.reconnect_network_image) ImageView mReconnectToNetworkImage;
    @Bind(R.id.camera_detected_text) TextView mCameraRegisteredText;
    @Bind(R.id.camera_detected_progress) ProgressBar mCameraRegisteredProgress;
    @Bind(R.id.camera_detected_image) ImageView mCameraRegisteredImage;
    @Bind(R.id.manage_camera_text) TextView mManageCameraText;
    @Bind(R.id.manage_camera_progress) ProgressBar mManageCameraProgress;
    @Bind(R.id.manage_camera_image) ImageView mManageCameraImage;
    @Bind(R.id.upgrade_firmware_text) TextView mUpgradeFirmwareText;
    @Bind(R.id.upgrade_firmware_progress) ProgressBar mUpgradeFirmwareProgress;
    @Bind(R.id.upgrade_firmware_image) ImageView mUpgradeFirmwareImage;
    @Bind(R.id.success_image) ImageView mSuccessImage;
    @Bind(R.id.retry_configuration_button) TextView mRetryButton;

    /**
     * Holds the camera credentials, the target network settings, the MAC, the camera SSID and the
     * API version. It is read from the arguments on first creation and from the saved bundle
     * afterwards, under the same CAMERA_SETUP_INFO key.
     */
    private CameraSetupInfo mCameraSetupInfo;
    private ConnectivityManager mConnectivityManager;

    /**
     * Set to true by onRetry. After that, a timeout while joining the camera network counts as a
     * finished configure step and the flow moves on to the reconnect step instead of failing.
     */
    protected boolean mRetryAttempt;
    /**
     * Guards adoption so onDataEvent has at most one adopt request in flight. mAdoptionInProgress
     * is set before sending and cleared only on error, which allows another attempt.
     * mAdoptionPending is cleared after a successful response, which ends adoption attempts.
     */
    boolean mAdoptionPending = true;
    boolean mAdoptionInProgress = false;
    /**
     * Same guard pair for the firmware upgrade, driven by upgradeCamera.
     */
    boolean mUpgradePending = true;
    boolean mUpgradeInProgress = false;

    @Inject CameraService mCameraService;
    @Inject NVRService mNvrService;
    @Inject NetworkManager mNetworkManager;

    private WifiChangeReceiver mWifiChangeReceiver;

    /**
     * Bundle keys for the five step states. The overall state and the adopt and upgrade flags are
     * not saved.
     */
    public static final String STATE_CAMERA_CONFIGURED = "STATE_CAMERA_CONFIGURED";
    public static final String STATE_NETWORK_RECONNECTED = "STATE_NETWORK_RECONNECTED";
    public static final String STATE_CAMERA_DETECTED = "STATE_CAMERA_DETECTED";
    public static final String STATE_CAMERA_MANAGED = "STATE_CAMERA_MANAGED";
    public static final String STATE_CAMERA_UPGRADED = "STATE_CAMERA_UPGRADED";

    /**
     * Per-step status drawn by updateStatus. NONE hides both the spinner and the icon, IN_PROGRESS
     * shows the spinner, SUCCESS shows a check icon and FAILURE shows a close icon.
     */
    enum ICON_STATE {
        NONE,
        IN_PROGRESS,
        SUCCESS,
        FAILURE
    }

    /**
     * Overall run state. IN_PROGRESS labels the retry button Cancel, STOPPED labels it Retry and
     * fails the running steps, and SUCCESS reveals the view-cameras link.
     */
    enum PROVISIONING_STATE {
        IN_PROGRESS,
        SUCCESS,
        STOPPED
    }

    /**
     * Null until onStart first sets it, either through configureCamera or the success branch. It
     * is not restored from the bundle, so onStart rebuilds it from mCameraUpgradeState.
     */
    private PROVISIONING_STATE mProvisioningState;
    private ICON_STATE mCameraConfiguredState = ICON_STATE.NONE;
    private ICON_STATE mNetworkReconnectState = ICON_STATE.NONE;
    private ICON_STATE mCameraDetectedState = ICON_STATE.NONE;
    private ICON_STATE mCameraAdoptingState = ICON_STATE.NONE;
    private ICON_STATE mCameraUpgradeState = ICON_STATE.NONE;

    /**
     * The bundle is expected to carry a CameraSetupInfo under CAMERA_SETUP_INFO. onCreate reads
     * the arguments only when there is no saved state.
     */
    public static SetupDeviceProvisioningFragment newInstance(Bundle b) {
        SetupDeviceProvisioningFragment f = new SetupDeviceProvisioningFragment();
        f.setArguments(b);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A saved bundle takes priority over the arguments, so the restored setup info and step
        // states replace the ones passed in originally.
        if(savedInstanceState != null) {
            mCameraSetupInfo = savedInstanceState.getParcelable("CAMERA_SETUP_INFO");
            mCameraConfiguredState = (ICON_STATE) savedInstanceState.getSerializable(STATE_CAMERA_CONFIGURED);
            mNetworkReconnectState = (ICON_STATE) savedInstanceState.getSerializable(STATE_NETWORK_RECONNECTED);
            mCameraDetectedState = (ICON_STATE) savedInstanceState.getSerializable(STATE_CAMERA_DETECTED);
            mCameraAdoptingState = (ICON_STATE) savedInstanceState.getSerializable(STATE_CAMERA_MANAGED);
            mCameraUpgradeState = (ICON_STATE) savedInstanceState.getSerializable(STATE_CAMERA_UPGRADED);
        } else if(getArguments() != null) {
            mCameraSetupInfo = getArguments().getParcelable("CAMERA_SETUP_INFO");
        }

        mConnectivityManager = (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_setup_device_provisioning, container, false);
        ButterKnife.bind(this, v);

        // The reconnect step's label names the original SSID kept in the session.
        mReconnectToNetworkText.setText(getString(R.string.setup_device_reconnect_to_network, mSession.getOriginalNetworkSSID()));

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, including after a restore or a return from the background. Unless
        // provisioning already succeeded, it resets both the overall state and the configure icon
        // to IN_PROGRESS.
        if (mProvisioningState == PROVISIONING_STATE.SUCCESS || mCameraUpgradeState == ICON_STATE.SUCCESS) {
            mProvisioningState = PROVISIONING_STATE.SUCCESS;
            mUIHandler.post(provisioningWasSuccessful);
        } else {
            // Starts again from step one. configureCamera first checks whether the phone is
            // already on the camera SSID.
            configureCamera();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The websocket is stopped on every resume. It is started again only by
        // connectedToOriginalNetworkCallback or by onRetry.
        stopNvrWebsocket();
        mUIHandler.post(updateUI);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels all four pending failure runnables before dropping the Wi-Fi receiver. The
        // exception is swallowed because the receiver may not be registered at this point.
        removeTimeouts();
        try {
            getActivity().unregisterReceiver(mWifiChangeReceiver);
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Cancels the reconnect, camera-network, 45 second and 5 minute failure runnables. It is used
     * on pause and when the user cancels.
     */
    private void removeTimeouts() {
        mUIHandler.removeCallbacks(couldNotReconnectToOriginalNetwork);
        mUIHandler.removeCallbacks(couldNotConnectToCameraNetwork);
        mUIHandler.removeCallbacks(failAfter45Seconds);
        mUIHandler.removeCallbacks(failAfter5Minutes);
    }

    @Override
    public String getTitle() {
        return getString(R.string.setup_device_provisioning_title);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("CAMERA_SETUP_INFO", mCameraSetupInfo);
        outState.putSerializable(STATE_CAMERA_CONFIGURED, mCameraConfiguredState);
        outState.putSerializable(STATE_NETWORK_RECONNECTED, mNetworkReconnectState);
        outState.putSerializable(STATE_CAMERA_DETECTED, mCameraDetectedState);
        outState.putSerializable(STATE_CAMERA_MANAGED, mCameraAdoptingState);
        outState.putSerializable(STATE_CAMERA_UPGRADED, mCameraUpgradeState);
    }

    @OnClick(R.id.view_cameras)
    public void onViewCameras(View v) {
        // First tries to pop the back stack down to an existing ViewCameraFragment entry. Only
        // when that fails, or the activity is not a BaseActivity, does it post a ShowFragmentEvent
        // with a new instance.
        boolean success = false;
        if(getActivity() instanceof BaseActivity) {
            success = ((BaseActivity)getActivity()).popBackStackToFragment(ViewCameraFragment.class.getSimpleName());
            Timber.d("success: " + success);
        }

        if(!success) {
            Timber.d("success is false, using ShowFragmentEvent to redirect.");
            ShowFragmentEvent e = new ShowFragmentEvent(ViewCameraFragment.newInstance(null));
            mUIBus.post(e);
        }
    }

    @Override
    public boolean onBackPressed() {
        // When stopped or finished, it scans the back stack from the top for the nearest entry
        // whose name does not start with SetupDevice and pops back to it, keeping that entry. For
        // example, with the stack [Home, SetupDeviceA, SetupDeviceB], it pops back to Home. With
        // no such entry, it starts MainMenuActivity in a cleared task.
        if (mProvisioningState == PROVISIONING_STATE.STOPPED || mProvisioningState == PROVISIONING_STATE.SUCCESS) {
            for(int i = getFragmentManager().getBackStackEntryCount() - 1; i >= 0; i = i - 1) {
                FragmentManager.BackStackEntry e = getFragmentManager().getBackStackEntryAt(i);

                if(!e.getName().startsWith("SetupDevice")) {
                    getFragmentManager().popBackStack(e.getName(), 0);
                    return true;
                }
            }

            Intent intent = new Intent(getActivity(), MainMenuActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            getActivity().startActivity(intent);
        } else if (mProvisioningState != PROVISIONING_STATE.IN_PROGRESS) {
            getFragmentManager().popBackStack();
        }

        // Always reports the back press as handled.
        return true;
    }

    @OnClick(R.id.retry_configuration_button)
    public void onRetry() {
        Timber.d("retry/cancel clicked.");

        if(mProvisioningState == PROVISIONING_STATE.IN_PROGRESS) {
            Timber.d("stopping.");

            // The configure and reconnect steps have Wi-Fi receivers that can still be waiting at
            // this point.
            if(mCameraConfiguredState == ICON_STATE.IN_PROGRESS || mNetworkReconnectState == ICON_STATE.IN_PROGRESS) {
                try {
                    getActivity().unregisterReceiver(mWifiChangeReceiver);
                } catch (Exception e) {
                    // ignore
                }

                mProvisioningState = PROVISIONING_STATE.STOPPED;
            }

            // Cancels the timeouts and the websocket. Posting updateUI then turns each step still
            // IN_PROGRESS into FAILURE, which is what the retry branch below inspects.
            mProvisioningState = PROVISIONING_STATE.STOPPED;
            removeTimeouts();
            stopNvrWebsocket();

            mUIHandler.post(updateUI);

        } else if(mProvisioningState == PROVISIONING_STATE.STOPPED) {
            Timber.d("retrying.");

            // Resumes at the first failed step in pipeline order. A failed configure restarts from
            // the camera network, a failed reconnect redoes only the reconnect, and a failed
            // detection restarts the websocket. Otherwise, when adopt or upgrade failed, only the
            // websocket restarts.
            mProvisioningState = PROVISIONING_STATE.IN_PROGRESS;
            mUIHandler.post(updateUI);
            mRetryAttempt = true;

            if(mCameraConfiguredState == ICON_STATE.FAILURE) {
                configureCamera();
            } else if(mNetworkReconnectState == ICON_STATE.FAILURE) {
                cameraSetupComplete();
            } else if(mCameraDetectedState == ICON_STATE.FAILURE) {
                // Detection is reset to IN_PROGRESS before the websocket restarts, because
                // onDataEvent ignores the camera while that step is FAILURE. It posts
                // CAMERA_DETECTED only while the step is IN_PROGRESS.
                mCameraDetectedState = ICON_STATE.IN_PROGRESS;
                mUIHandler.post(updateUI);

                startNvrWebsocket();
            } else {
                startNvrWebsocket();
            }
        }
    }

    /**
     * Called by WifiChangeReceiver once the connected Wi-Fi SSID equals the one it was built with.
     */
    public interface WifiChangeReceiverCallback {
        public void success();
    }

    /**
     * Waits for a connectivity broadcast showing Wi-Fi connected to mSsid. On a match it
     * unregisters itself and calls the callback. On any other SSID it asks NetworkUtils to join
     * mSsid again and keeps listening.
     */
    protected class WifiChangeReceiver extends BroadcastReceiver {

        private String mSsid;
        private WifiChangeReceiverCallback mCallback;

        public WifiChangeReceiver(String ssid, WifiChangeReceiverCallback callback) {
            mSsid = ssid;
            mCallback = callback;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                // Broadcasts for any network type other than Wi-Fi are ignored, including those
                // with no type extra, which read as -1.
                int networkType = intent.getIntExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, -1);
                if (networkType == ConnectivityManager.TYPE_WIFI) {
                    NetworkInfo networkInfo;

                    // From API 17 on, the current Wi-Fi info is read from ConnectivityManager. On
                    // older releases, the NetworkInfo carried in the broadcast's extra is used.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                        networkInfo = cm.getNetworkInfo(networkType);
                    } else {
                        Timber.d("SDK is <= JELLY_BEAN_MR1");
                        networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    }

                    if (networkInfo != null) {
                        Timber.d(networkInfo.toString());

                        if (networkInfo.isConnected() && networkInfo.getExtraInfo() != null) {
                            // The SSID in getExtraInfo may be wrapped in double quotes, so every
                            // quote is removed before comparing it with the bare name in mSsid.
                            String connectedSSID = networkInfo.getExtraInfo().replace("\"", "");
                            if(connectedSSID.equals(mSsid)) {
                                try{
                                    // the receiver may already have been unregistered
                                    getActivity().unregisterReceiver(this);
                                } catch (Exception e) {
                                    // no-op
                                }

                                // Unregistering first keeps later connectivity broadcasts from
                                // invoking the callback again for this registration.
                                mCallback.success();
                            } else {
                                Timber.i("Connected to incorrect SSID: " + connectedSSID);
                                // Connected to some other network, so it asks to switch to mSsid
                                // again. The receiver stays registered for the next broadcast.
                                NetworkUtils.connectToWifiNetwork(getActivity(), mSsid);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Asks the NVR to take over the camera by sending managed=true, the chosen name, the camera's
     * credentials and okToOverrideConflict through updateCamera. On V3_1 NVR firmware, the server
     * is identified by serverUuid and the camera by its UUID; otherwise both use ids.
     * CAMERA_PROVISIONED comes later, from onDataEvent.
     */
    public void adoptCamera(final Camera camera, String username, String password) {
        mSession.getNvr();

        try {
            if(mSession.isCloudConnection()) {
                Timber.e("TODO: Implement adoption for cloud NVRs");

                mAdoptionPending = false;
            } else {
                JSONObject postParams = new JSONObject();

                postParams.put("managed", true);
                postParams.put("name", mCameraSetupInfo.getCameraName());

                if(mSession.getNvr().getFirmwareVersion() == NVR.FIRMWARE_VERSION.V3_1) {
                    postParams.put("serverUuid", mSession.getNvr().getUuid());
                } else {
                    postParams.put("serverId", mSession.getNvr().getId());
                }

                postParams.put("username", username);
                postParams.put("password", password);
                postParams.put("okToOverrideConflict", true);

                // Set before sending, so a data event arriving while the request is in flight does
                // not trigger a second adopt.
                mAdoptionInProgress = true;
                Timber.d("Sending adopt request.");

                String id;
                if(mSession.getNvr().getFirmwareVersion() == NVR.FIRMWARE_VERSION.V3_1) {
                    id = camera.getUuid();
                } else {
                    id = camera.getId();
                }

                // The request runs on the io scheduler and both callbacks run on the Android main
                // thread.
                mNvrService.updateCamera(id, JSONUtils.convertToTypedInput(postParams))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe(new Action1<Response>() {
                            @Override
                            public void call(Response response) {
                                try {
                                    BufferedReader reader = new BufferedReader(new InputStreamReader(response.getBody().in()));
                                    StringBuilder out = new StringBuilder();
                                    String line;
                                    while ((line = reader.readLine()) != null) {
                                        out.append(line);
                                    }

                                    Timber.d("adopt response: " + out.toString());

                                    // mAdoptionInProgress stays true here, and with pending now
                                    // false no later data event sends another adopt.
                                    mAdoptionPending = false;
                                } catch (Exception je) {
                                    Timber.e(je, null);
                                }
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                // Clearing only the in-progress flag lets the next matching data
                                // event send the adopt request again.
                                mAdoptionInProgress = false;
                                Timber.e("Unable to adopt new camera. " + throwable.getMessage(), throwable);
                            }
                        });
            }

        } catch(Exception je) {
            Timber.e(je, "Unable to adopt camera.");
        }
    }

    /**
     * Asks the NVR to upgrade the camera's firmware, choosing UUID or id by NVR firmware as
     * adoptCamera does. It follows the same flag scheme: pending is cleared on a successful
     * response, and in-progress is cleared on error.
     */
    public void upgradeCamera(final Camera camera) {
        try {
            mUpgradeInProgress = true;

            if(mSession.isCloudConnection()) {
                Timber.e("TODO: Implement upgrade for cloud NVRs");
                mUpgradeInProgress = false;
            } else {
                String id;
                if(mSession.getNvr().getFirmwareVersion() == NVR.FIRMWARE_VERSION.V3_1) {
                    id = camera.getUuid();
                } else {
                    id = camera.getId();
                }
                mNvrService.upgradeCamera(id)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe(new Action1<Response>() {
                            @Override
                            public void call(Response response) {
                                try {
                                    BufferedReader reader = new BufferedReader(new InputStreamReader(response.getBody().in()));
                                    StringBuilder out = new StringBuilder();
                                    String line;
                                    while ((line = reader.readLine()) != null) {
                                        out.append(line);
                                    }

                                    Timber.d(out.toString());

                                    mUpgradePending = false;
                                } catch (Exception je) {
                                    Timber.e(je, null);
                                }
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                // With pending still true, the next FIRMWARE_OUTDATED update will
                                // start another upgrade.
                                mUpgradeInProgress = false;
                                Timber.e("Unable to upgrade camera " + camera.getUuid() + ". " + throwable.getMessage(), throwable);
                            }
                        });
            }

        } catch(Exception e) {
            Timber.e(e, null);
        }
    }

    @Subscribe
    public void onCameraProvisioningEvent(CameraProvisioningEvent event) {
        switch (event.getType()) {
            case CAMERA_DETECTED:
                Timber.d("Camera Detected");

                mUIHandler.removeCallbacks(failAfter45Seconds);

                mCameraDetectedState = ICON_STATE.SUCCESS;
                mCameraAdoptingState = ICON_STATE.IN_PROGRESS;

                break;
            case CAMERA_NOT_DETECTED:
                Timber.d("Camera Not Detected");

                // Stopping makes updateUI fail whichever steps are still IN_PROGRESS.
                mProvisioningState = PROVISIONING_STATE.STOPPED;

                break;
            case CAMERA_PROVISIONED:
                Timber.d("Camera Provisioned");

                mUIHandler.removeCallbacks(failAfter5Minutes);

                mCameraAdoptingState = ICON_STATE.SUCCESS;
                // The upgrade step is marked SUCCESS whether or not an upgrade ran. onStart checks
                // this value to treat a recreated fragment as finished, and it also makes updateUI
                // show the upgrade layout.
                mCameraUpgradeState = ICON_STATE.SUCCESS;
                mProvisioningState = PROVISIONING_STATE.SUCCESS;
                mUIHandler.post(provisioningWasSuccessful);

                break;
            case CAMERA_FIRMWARE_UPGRADING:
                mCameraUpgradeState = ICON_STATE.IN_PROGRESS;

                break;
        }

        mUIHandler.post(updateUI);
    }

    @Subscribe
    public void onDataEvent(DataEvent event) {
        Timber.d("Received data event");

        if(event.getDataType() == DataEvent.DATA_TYPE.CAMERA) {
            Camera camera = event.getExtras().getParcelable("CAMERA");
            Timber.d("received CAMERA data event.");

            // Updates for other cameras are ignored. The MAC comparison is exact and
            // case-sensitive.
            if(camera != null && camera.getMac().equals(mCameraSetupInfo.getMacAddress())) {
                Timber.d("camera mac: " + mCameraSetupInfo.getMacAddress());
                if(mCameraDetectedState == ICON_STATE.IN_PROGRESS) {
                    mUIBus.post(new CameraProvisioningEvent(CameraProvisioningEvent.TYPE.CAMERA_DETECTED));
                }

                // After a detection timeout, further updates for this camera are ignored until
                // onRetry sets the step back to IN_PROGRESS.
                if (mCameraDetectedState != ICON_STATE.FAILURE) {
                    // The provisioned-and-connected case is tested first, so an adopted camera
                    // ends the run instead of being adopted again.
                    if (camera.isProvisioned() && "CONNECTED".equals(camera.getState())) {
                        mUIBus.post(new CameraProvisioningEvent(CameraProvisioningEvent.TYPE.CAMERA_PROVISIONED));
                    } else if ("CONNECTED".equals(camera.getState()) || "DISCONNECTED".equals(camera.getState()) || "MANAGEMENT_CONFLICT".equals(camera.getState())) {
                        if (mAdoptionPending && !mAdoptionInProgress) {
                            Timber.d("Adopting camera.");
                            adoptCamera(camera, mCameraSetupInfo.getCameraUserName(), mCameraSetupInfo.getCameraPassword());
                        }
                    } else if ("FIRMWARE_OUTDATED".equals(camera.getState())) {
                        if (mUpgradePending && !mUpgradeInProgress) {
                            Timber.d("Upgrading camera.");
                            upgradeCamera(camera);
                            // Puts the upgrade step into IN_PROGRESS, which also makes updateUI
                            // show the upgrade layout.
                            mUIBus.post(new CameraProvisioningEvent(CameraProvisioningEvent.TYPE.CAMERA_FIRMWARE_UPGRADING));
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void setFonts() {
        // Lato Regular is applied only to these text views. The progress bars and icons are left
        // unchanged.
        fontManager.setTypefaceForView(FontManager.FontName.FONT_LATO_REGULAR, mProvisioningCameraTitle, mViewCameras, mConfiguringCameraText, mReconnectToNetworkText, mCameraRegisteredText, mManageCameraText, mUpgradeFirmwareText, mRetryButton);
    }

    /**
     * Runs in two passes. If the phone is not on the camera SSID, it forgets and rejoins that
     * network, registers a receiver whose callback logs in and calls this method again, and arms a
     * 15 second failure timer. Once on the camera SSID, it builds the settings body and sends it
     * with setup0_1 or setup1_0, depending on the camera API version. Success continues through
     * cameraSetupComplete.
     */
    protected void configureCamera() {
        mProvisioningState = PROVISIONING_STATE.IN_PROGRESS;
        mCameraConfiguredState = ICON_STATE.IN_PROGRESS;

        mUIHandler.post(updateUI);

        try {
            NetworkInfo wifiNetworkInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            String ssid = null;
            if (wifiNetworkInfo != null && wifiNetworkInfo.getExtraInfo() != null) {
                ssid = wifiNetworkInfo.getExtraInfo().replace("\"", "");
            }

            // No Wi-Fi info, no SSID or a different SSID all count as not being on the camera
            // network.
            if(wifiNetworkInfo == null || ssid == null || !ssid.equals(mCameraSetupInfo.getCameraSSID())) {
                NetworkUtils.removeWifiNetwork(getActivity(), mCameraSetupInfo.getCameraSSID());
                NetworkUtils.connectToWifiNetwork(getActivity(), mCameraSetupInfo.getCameraSSID());

                mWifiChangeReceiver = new WifiChangeReceiver(mCameraSetupInfo.getCameraSSID(), connectedToCameraNetworkCallback);
                getActivity().registerReceiver(mWifiChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

                // After 15000 ms without a matching broadcast, couldNotConnectToCameraNetwork
                // runs. It fails the step, or on a retry moves on to reconnecting.
                mUIHandler.postDelayed(couldNotConnectToCameraNetwork, 15000);
            } else {
                JSONObject postParams = new JSONObject();
                // A WPA network sends wifiKey wpa, wifiAuth psk and the key. Any other security
                // value sends wifiKey none and no key.
                if(mCameraSetupInfo.getProvisionedNetworkSecurity() == CameraSetupInfo.NETWORK_SECURITY.WPA) {
                    postParams.put("wifiKey", "wpa");
                    postParams.put("wifiAuth", "psk");
                    postParams.put("wifiPsk", mCameraSetupInfo.getProvisionedNetworkKey());
                } else {
                    postParams.put("wifiKey", "none");
                }

                postParams.put("wifiSsid", mCameraSetupInfo.getProvisionedNetworkSSID());
                postParams.put("wifiCountryCode", "US");
                postParams.put("netMode", mCameraSetupInfo.getProvisionedNetworkMode());

                // The address, mask, gateway and DNS fields are sent only when the mode is exactly
                // "static". Other modes send netMode alone.
                if("static".equals(mCameraSetupInfo.getProvisionedNetworkMode())) {
                    postParams.put("netIp", mCameraSetupInfo.getStaticIP());
                    postParams.put("netMask", mCameraSetupInfo.getSubnetIP());
                    postParams.put("netGw", mCameraSetupInfo.getGatewayIP());
                    postParams.put("netDns1", mCameraSetupInfo.getPrimaryDNS());
                    postParams.put("netDns2", mCameraSetupInfo.getSecondaryDNS());
                }

                // ctlAddr and ctlUuid point the camera at the session's NVR. ctlUuid carries the
                // NVR id, not its UUID, whatever the NVR firmware.
                postParams.put("ctlAddr", mSession.getNvr().getNvrHostName());
                postParams.put("ctlUuid", mSession.getNvr().getId());
                postParams.put("ctlOverride", true);
                postParams.put("deviceName", mCameraSetupInfo.getCameraName());

                Timber.d("Sending config camera request.");

                final TypedInput setupInformation = JSONUtils.convertToTypedInput(postParams);

                // configureCamera is also called from the worker thread in the login callback, so
                // the subscription is made inside a runOnUiThread call.
                getActivity().runOnUiThread(new Thread() {
                    public void run() {
                        if(mCameraSetupInfo.getCameraApiVersion() == CameraSetupInfo.CAMERA_API_0_1) {
                            Timber.d("Sending 0.1 API setup request.");
                            mCameraService.setup0_1(setupInformation)
                                    .compose(SetupDeviceProvisioningFragment.this.<Response>bindToLifecycle())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribeOn(Schedulers.io())
                                    .subscribe(setupActionHandler, setupErrorHandler);
                        } else {
                            Timber.d("Sending 1.0 API setup request.");
                            mCameraService.setup1_0(setupInformation)
                                    .compose(SetupDeviceProvisioningFragment.this.<Response>bindToLifecycle())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribeOn(Schedulers.io())
                                    .subscribe(setupActionHandler, setupErrorHandler);
                        }
                    }
                });
            }
        } catch (Exception je) {
            // Any exception while reading Wi-Fi state, building the body or sending stops the run.
            // updateUI then marks the configure step FAILURE.
            mProvisioningState = PROVISIONING_STATE.STOPPED;
            mUIHandler.post(updateUI);

            Timber.e(je, null);
        }
    }

    /**
     * Registers the receiver before asking to join the original SSID, then forgets the camera
     * network. A 15 second timer fails the step if no matching broadcast arrives in time.
     */
    private void reconnectToOriginalNetwork() {
        // If the run was cancelled or finished in the meantime, the step is not started.
        if(mProvisioningState == PROVISIONING_STATE.IN_PROGRESS) {
            mNetworkReconnectState = ICON_STATE.IN_PROGRESS;
            mUIHandler.post(updateUI);

            mWifiChangeReceiver = new WifiChangeReceiver(mSession.getOriginalNetworkSSID(), connectedToOriginalNetworkCallback);
            getActivity().registerReceiver(mWifiChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

            NetworkUtils.removeWifiNetwork(getActivity(), mCameraSetupInfo.getCameraSSID());
            NetworkUtils.connectToWifiNetwork(getActivity(), mSession.getOriginalNetworkSSID());

            mUIHandler.postDelayed(couldNotReconnectToOriginalNetwork, 15000);
        }
    }

    /**
     * Marks configure as done and moves on to the reconnect step. Once the run is stopped or
     * finished it does nothing, so late setup responses after a cancel have no effect.
     */
    protected void cameraSetupComplete() {
        if(mProvisioningState == PROVISIONING_STATE.IN_PROGRESS) {
            mCameraConfiguredState = ICON_STATE.SUCCESS;
            mUIHandler.post(updateUI);
            reconnectToOriginalNetwork();
        }
    }

    /**
     * Draws the state. When STOPPED, it also stops the websocket and turns every IN_PROGRESS step
     * into FAILURE. This is the only place FAILURE is assigned, so any path that stops the run
     * must post it. For example, stopping during reconnect leaves configure at SUCCESS, reconnect
     * at FAILURE and the rest at NONE.
     */
    Runnable updateUI = new Runnable() {
        @Override
        public void run() {
            if(mProvisioningState == PROVISIONING_STATE.SUCCESS) {
                mViewCameras.setVisibility(View.VISIBLE);
            } else if(mProvisioningState == PROVISIONING_STATE.IN_PROGRESS) {
                mRetryButton.setText(R.string.cancel);
            } else if(mProvisioningState == PROVISIONING_STATE.STOPPED) {
                stopNvrWebsocket();
                mRetryButton.setText(R.string.setup_device_retry);

                if(mCameraConfiguredState == ICON_STATE.IN_PROGRESS)    mCameraConfiguredState = ICON_STATE.FAILURE;
                if(mNetworkReconnectState == ICON_STATE.IN_PROGRESS)    mNetworkReconnectState = ICON_STATE.FAILURE;
                if(mCameraDetectedState == ICON_STATE.IN_PROGRESS)      mCameraDetectedState = ICON_STATE.FAILURE;
                if(mCameraAdoptingState == ICON_STATE.IN_PROGRESS)      mCameraAdoptingState = ICON_STATE.FAILURE;
                if(mCameraUpgradeState == ICON_STATE.IN_PROGRESS)       mCameraUpgradeState = ICON_STATE.FAILURE;
            }

            updateStatus(mCameraConfiguredState, mConfiguringCameraProgress, mConfiguringCameraImage);
            updateStatus(mNetworkReconnectState, mReconnectToNetworkProgress, mReconnectToNetworkImage);
            updateStatus(mCameraDetectedState, mCameraRegisteredProgress, mCameraRegisteredImage);
            updateStatus(mCameraAdoptingState, mManageCameraProgress, mManageCameraImage);
            updateStatus(mCameraUpgradeState, mUpgradeFirmwareProgress, mUpgradeFirmwareImage);

            // The upgrade row appears only when an upgrade is running or the run has finished.
            if(mCameraUpgradeState == ICON_STATE.IN_PROGRESS || mCameraUpgradeState == ICON_STATE.SUCCESS) {
                mUpgradeFirmwareLayout.setVisibility(View.VISIBLE);
            } else {
                mUpgradeFirmwareLayout.setVisibility(View.GONE);
            }
        }
    };

    protected void updateStatus(ICON_STATE state, ProgressBar progress, ImageView status) {
        switch(state) {
            case FAILURE:
                progress.setVisibility(View.GONE);
                status.setImageDrawable(getResources().getDrawable(R.drawable.icon_close_blue));
                status.setVisibility(View.VISIBLE);
                break;
            case IN_PROGRESS:
                progress.setVisibility(View.VISIBLE);
                status.setVisibility(View.GONE);
                break;
            case NONE:
                progress.setVisibility(View.GONE);
                status.setVisibility(View.GONE);
                break;
            case SUCCESS:
                progress.setVisibility(View.GONE);
                status.setImageDrawable(getResources().getDrawable(R.drawable.icon_check));
                status.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Any successful response counts as a configured camera; the body is not read.
     */
    Action1<Response> setupActionHandler = new Action1<Response>() {
        @Override
        public void call(Response response) {
            cameraSetupComplete();
        }
    };

    /**
     * A RetrofitError caused by an ArrayIndexOutOfBoundsException is treated like success and
     * continues to the reconnect step. Any other error asks to rejoin the original network, stops
     * the run and shows a network-error toast with the message.
     */
    Action1<Throwable> setupErrorHandler = new Action1<Throwable>() {
        @Override
        public void call(Throwable throwable) {
            if(throwable instanceof RetrofitError && (throwable.getCause() != null && throwable.getCause() instanceof ArrayIndexOutOfBoundsException)) {
                cameraSetupComplete();
            } else {
                NetworkUtils.removeWifiNetwork(getActivity(), mCameraSetupInfo.getCameraSSID());
                NetworkUtils.connectToWifiNetwork(getActivity(), mSession.getOriginalNetworkSSID());

                mProvisioningState = PROVISIONING_STATE.STOPPED;
                mUIHandler.post(updateUI);

                Timber.e(throwable, "%s", throwable.getMessage());

                AlertUtils.showToast(getActivity(), AlertUtils.ALERT_TYPE.ALERT, getString(R.string.error_network_error), throwable.getMessage());
            }
        }
    };

    /**
     * Called once the phone is on the camera SSID. While IN_PROGRESS, it cancels the 15 second
     * timer and logs in with the camera credentials using the 0.1 or 1.0 API. A successful login
     * reads the body on a new thread and calls configureCamera again, which now takes the settings
     * branch.
     */
    WifiChangeReceiverCallback connectedToCameraNetworkCallback = new WifiChangeReceiverCallback() {
        @Override
        public void success() {
            if(mProvisioningState == PROVISIONING_STATE.IN_PROGRESS) {
                new Thread() {
                    @Override
                    public void run() {
                        Timber.i("Connected to camera SSID: " + mCameraSetupInfo.getCameraSSID());
                        mUIHandler.removeCallbacks(couldNotConnectToCameraNetwork);

                        try {
                            JSONObject postParams = new JSONObject();

                            postParams.put("username", mCameraSetupInfo.getCameraUserName());
                            postParams.put("password", mCameraSetupInfo.getCameraPassword());

                            final TypedInput loginInfo = JSONUtils.convertToTypedInput(postParams);

                            final Action1<Response> loginAction = new Action1<Response>() {
                                @Override
                                public void call(final Response response) {
                                    new Thread() {
                                        public void run() {
                                            try {
                                                BufferedReader reader = new BufferedReader(new InputStreamReader(response.getBody().in()));
                                                StringBuilder out = new StringBuilder();
                                                String line;
                                                while ((line = reader.readLine()) != null) {
                                                    out.append(line);
                                                }

                                                Timber.d(out.toString());

                                                configureCamera();

                                            } catch(Exception je) {
                                                Timber.e(je, null);
                                            }
                                        }
                                    }.start();
                                }
                            };

                            final Action1<Throwable> loginErrorAction = new Action1<Throwable>() {
                                @Override
                                public void call(Throwable throwable) {
                                    Timber.e(throwable, null);
                                    // A login failure stops the run, so updateUI marks the
                                    // configure step FAILURE.
                                    mProvisioningState = PROVISIONING_STATE.STOPPED;
                                    mUIHandler.post(updateUI);
                                }
                            };

                            if(mCameraSetupInfo.getCameraApiVersion() == CameraSetupInfo.CAMERA_API_0_1) {
                                mCameraService.login0_1(loginInfo)
                                        .compose(SetupDeviceProvisioningFragment.this.<Response>bindToLifecycle())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribeOn(Schedulers.io())
                                        .subscribe(loginAction, loginErrorAction);
                            } else {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mCameraService.login1_0(loginInfo)
                                                .compose(SetupDeviceProvisioningFragment.this.<Response>bindToLifecycle())
                                                .observeOn(AndroidSchedulers.mainThread())
                                                .subscribeOn(Schedulers.io())
                                                .subscribe(loginAction, loginErrorAction);
                                    }
                                });
                            }
                        } catch(Exception je) {
                            Timber.e(je, null);
                            mProvisioningState = PROVISIONING_STATE.STOPPED;
                            mUIHandler.post(updateUI);
                        }
                    }
                }.start();
            } else {
                // Joining finished after the run left IN_PROGRESS, so the connect-failure handler
                // runs directly and unregisters the receiver.
                couldNotConnectToCameraNetwork.run();
            }
        }
    };

    /**
     * Back on the original network, it marks the reconnect step done, starts detection by opening
     * the NVR websocket, and arms two timers counted from this moment. CAMERA_DETECTED cancels the
     * 45 second timer, and CAMERA_PROVISIONED cancels the 5 minute one. No run-state check is made
     * here.
     */
    WifiChangeReceiverCallback connectedToOriginalNetworkCallback = new WifiChangeReceiverCallback() {
        @Override
        public void success() {
            Timber.i("Connected to original SSID: " + mSession.getOriginalNetworkSSID());
            mUIHandler.removeCallbacks(couldNotReconnectToOriginalNetwork);

            mNetworkReconnectState = ICON_STATE.SUCCESS;
            // start the "register camera" step
            mCameraDetectedState = ICON_STATE.IN_PROGRESS;

            mUIHandler.post(updateUI);

            startNvrWebsocket();

            // fail if the camera isn't registered in 45 seconds.
            mUIHandler.postDelayed(failAfter45Seconds, 45 * 1000);

            // fail if the camera is still not provisioned within 5 minutes.
            mUIHandler.postDelayed(failAfter5Minutes, 5 * 60 * 1000);
        }
    };

    /**
     * Fires 15 seconds after the reconnect step starts unless its callback cancelled it. It stops
     * the run, so updateUI marks reconnect FAILURE, and then drops the receiver.
     */
    protected Runnable couldNotReconnectToOriginalNetwork = new Runnable() {
        @Override
        public void run() {
            mProvisioningState = PROVISIONING_STATE.STOPPED;
            mUIHandler.post(updateUI);
            try {
                getActivity().unregisterReceiver(mWifiChangeReceiver);
            } catch(Exception e) {
                // no-op
            }
        }
    };

    /**
     * Fires 15 seconds after the camera-network join starts, or directly from the connect callback
     * once the run is no longer IN_PROGRESS.
     */
    protected Runnable couldNotConnectToCameraNetwork = new Runnable() {
        @Override
        public void run() {
            try {
                getActivity().unregisterReceiver(mWifiChangeReceiver);
            } catch(Exception e) {
                // no-op
            }

            // on a retry, go on to reconnect to the original network and look for the camera there.
            if(mRetryAttempt) {
                // cameraSetupComplete acts only while IN_PROGRESS, so after a cancel this branch
                // changes nothing.
                cameraSetupComplete();
            } else {
                mProvisioningState = PROVISIONING_STATE.STOPPED;
                mUIHandler.post(updateUI);
            }
        }
    };

    /**
     * Runs unless CAMERA_DETECTED cancels it first. Stopping fails the detect step and any later
     * step still running.
     */
    protected Runnable failAfter45Seconds = new Runnable() {
        @Override
        public void run() {
            mProvisioningState = PROVISIONING_STATE.STOPPED;
            mUIHandler.post(updateUI);
        }
    };

    /**
     * Runs unless CAMERA_PROVISIONED cancels it first. Its 5 minute clock starts at reconnect, not
     * at detection.
     */
    protected Runnable failAfter5Minutes = new Runnable() {
        @Override
        public void run() {
            mProvisioningState = PROVISIONING_STATE.STOPPED;
            mUIHandler.post(updateUI);
        }
    };

    /**
     * Posted from onStart and on CAMERA_PROVISIONED. It calls clearAll on the injected
     * NetworkManager and swaps the unprovisioned layout for the provisioned one.
     */
    Runnable provisioningWasSuccessful = new Runnable() {
        @Override
        public void run() {
            mNetworkManager.clearAll();
            mUnprovisionedLayout.setVisibility(View.GONE);
            mProvisionedLayout.setVisibility(View.VISIBLE);
        }
    };
}
