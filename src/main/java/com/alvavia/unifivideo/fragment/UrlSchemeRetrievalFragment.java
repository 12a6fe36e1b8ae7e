/*
 * Resolves a deep link into the right screen. It reads a recording id, camera UUID or camera id
 * from its arguments, asks NVRManager for that data in onResume, and waits for bus events. A
 * matching recording leads to a camera request, and the camera reply relaunches MainMenuActivity
 * on the recording player. A cameras reply relaunches it on the camera view instead. A timer
 * started in onResume and cancelled in onPause sends the user to the camera list if no redirect
 * happens in time. An opened controller WebRTC connection repeats the request.
 */
package com.alvavia.unifivideo.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.squareup.otto.Subscribe;
import com.alvavia.unifivideo.R;
import com.alvavia.unifivideo.activity.MainMenuActivity;
import com.alvavia.unifivideo.entity.Camera;
import com.alvavia.unifivideo.entity.NVR;
import com.alvavia.unifivideo.entity.Recording;
import com.alvavia.unifivideo.fragment.camera.ViewCameraFragment;
import com.alvavia.unifivideo.fragment.recording.ViewRecordingFragment;
import com.alvavia.unifivideo.otto.event.DataEvent;
import com.alvavia.unifivideo.otto.event.ShowToastEvent;
import com.alvavia.unifivideo.otto.event.WebRtcEvent;
import com.alvavia.unifivideo.util.CameraManager;
import com.alvavia.unifivideo.util.nvr.NVRManager;

import java.util.Timer;
import java.util.TimerTask;

import javax.inject.Inject;

import timber.log.Timber;

public class UrlSchemeRetrievalFragment extends BaseFragment {

    /**
     * Created anew on each onResume and cancelled and nulled in onPause, because a cancelled
     * java.util.Timer cannot schedule more tasks.
     */
    protected Timer failureTimer = null;
    /* Injected Objects */
    @Inject CameraManager   mCameraManager;
    @Inject NVRManager      mNvrManager;
    /**
     * When set, this takes priority over both camera ids, and the recording path is followed.
     */
    private String          mRecordingId;
    private String          mCameraUuid;
    private String          mCameraId;
    /**
     * Set by each RECORDING event and read later by the CAMERA branch, which compares against this
     * recording's camera.
     */
    private Recording       mRecording;

    /**
     * The extras become the fragment arguments, which onCreate reads under the keys RECORDING_ID,
     * CAMERA_UUID and CAMERA_ID.
     */
    public static UrlSchemeRetrievalFragment newInstance(Bundle extras) {
        UrlSchemeRetrievalFragment f = new UrlSchemeRetrievalFragment();
        f.setArguments(extras);

        return f;
    }
    /*===========================================================================================
    FRAGMENT LIFECYCLE
    ===========================================================================================*/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On a restore from saved state, the ids are not read. MainMenuActivity is restarted as a
        // fresh task, and the early return leaves all ids null, so onResume makes no request.
        if (savedInstanceState != null) {
            Intent intent = new Intent(getActivity(), MainMenuActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            return;
        }

        // A missing key yields null, so the matching path in onResume never fires.
        if (getArguments() != null) {
            mRecordingId = getArguments().getString("RECORDING_ID");
            mCameraUuid = getArguments().getString("CAMERA_UUID");
            mCameraId = getArguments().getString("CAMERA_ID");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_url_scheme_retrieval, container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A recording id wins. Cameras are requested only when there is no recording id but at
        // least one camera id.
        if (mRecordingId != null) {
            Timber.d("Attempting to retrieve recording for ID " + mRecordingId);
            mNvrManager.retrieveRecording(mRecordingId, false);
        } else if (mCameraUuid != null || mCameraId != null) {
            mNvrManager.retrieveCameras(true, false);
        }

        // java.util.Timer runs this task on its own background thread, not on the UI thread.
        TimerTask redirectTask = new TimerTask() {
            @Override
            public void run() {
                redirectToCameraList();
            }
        };

        // Redirect to camera list if nothing was retrieved in time
        failureTimer = new Timer("view-recording-timer");
        // The timeout is 20000 ms (20 s) over a cloud connection and 10000 ms (10 s) otherwise.
        if (mSession.isCloudConnection()) {
            failureTimer.schedule(redirectTask, 20000);
        } else {
            failureTimer.schedule(redirectTask, 10000);
        }
    }

    @Override
    public CharSequence getTitle() {
        return null;
    }

    @Override
    public boolean shouldVerifyAccount() {
        return false;
    }


    @Override
    public void onPause() {
        super.onPause();

        // Cancelling here stops a pending redirect from firing after the fragment is paused. The
        // next onResume sends a new request and schedules a new timer.
        if (failureTimer != null) {
            failureTimer.cancel();
            failureTimer = null;
        }
    }
    /*===========================================================================================
    EVENT HANDLING
    ===========================================================================================*/
    @Subscribe
    public void onWebRtcEvent(WebRtcEvent event) {
        Timber.d("WebRtcEvent received: " + event.toString());
        // Only an open controller connection triggers this. It repeats the same request as
        // onResume, so data can still be fetched once the connection comes up.
        if (event.getConnectionType() == WebRtcEvent.CONNECTION_TYPE.CONTROLLER &&
                event.getEventType() == WebRtcEvent.EVENT_TYPE.CONNECTION &&
                event.getStatus() == WebRtcEvent.STATUS.OPEN) {
            if (mRecordingId != null) {
                Timber.d("Attempting to retrieve recording for ID " + mRecordingId);
                mNvrManager.retrieveRecording(mRecordingId, false);
            } else if (mCameraUuid != null || mCameraId != null) {
                mNvrManager.retrieveCameras(true, false);
            }
        }
    }


    @Subscribe
    public void onDataEvent(DataEvent event) {
        Timber.d("Retrieve data event: %s",event);
        try {
            if (event.getDataType() == DataEvent.DATA_TYPE.RECORDING) {
                Timber.d("It's a RECORDING data event");

                // Make sure the recording response is for this fragment.
                if (mRecordingId == null) {
                    return;
                }

                Bundle bundle = event.getExtras();
                // This is stored before any check, so it is overwritten even when the recording id
                // differs or the not-found flag is set.
                mRecording = bundle.getParcelable("RECORDING");

                // The not-found flag is checked before the id match, so a missing recording always
                // goes to the recording list.
                if (bundle.getBoolean("RECORDING_NOT_FOUND")) {
                    mUIBus.post(new ShowToastEvent(
                            ShowToastEvent.TOAST_TYPE.WARNING, getString(R.string.recording_not_found),
                            getString(R.string.recording_no_longer_exists), Toast.LENGTH_LONG));

                    // Clear timer since we know it's failed
                    failureTimer.cancel();

                    // Redirect to recording list
                    redirectToRecordingList();

                } else if (mRecording != null && mRecording.getId().equals(mRecordingId)) {
                    Timber.d("Recording id matched. Retrieving camera.");
                    // At this point, we've gotten our recording details. Let's get the camera info.
                    if (mSession.getNvr().getFirmwareVersion() == NVR.FIRMWARE_VERSION.V3_1) {
                        // Firmware V3_1 NVRs are queried by the recording's camera UUID, and other
                        // versions by its camera id.
                        mNvrManager.retrieveCamera(mRecording.getCameraUuid(), true);
                    } else {
                        mNvrManager.retrieveCamera(mRecording.getCameraId(), true);
                    }
                }
            } else if (event.getDataType() == DataEvent.DATA_TYPE.CAMERA) {

                // Make sure this camera data event is meant for this fragment
                String camId = event.getExtras().getString("CAMERA_ID");
                // The camera is looked up by both the recording's camera id and UUID. The event is
                // accepted only if that camera's id equals the event's CAMERA_ID, so replies for
                // other cameras are ignored.
                Camera cam = mCameraManager.getCamera(mRecording.getCameraId(), mRecording.getCameraUuid());
                if (cam != null && cam.getId().equals(camId)) {
                    Timber.d("Retrieved recording and camera. Redirecting to player.");
                    // Redirect to main menu activity with info
                    Bundle b = event.getExtras();
                    // The event's own extras are reused as the player arguments, with RECORDING_ID
                    // added. They are passed under "ARGUMENTS", and the target fragment class name
                    // goes under "fragmentActive".
                    b.putString("RECORDING_ID", mRecording.getId());
                    Intent intent = new Intent(getActivity(), MainMenuActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtra("fragmentActive", ViewRecordingFragment.class.getName());
                    intent.putExtra("ARGUMENTS", b);
                    startActivity(intent);
                }
            } else if (event.getDataType() == DataEvent.DATA_TYPE.CAMERAS) {
                // Ignore us if we don't care about cameras
                if (mCameraId == null && mCameraUuid == null) {
                    Timber.d("Received a CAMERAS event, but we have no camera id. Ignoring.");
                } else {
                    Bundle b = event.getExtras();
                    // Only one key is added, and CAMERA_ID is preferred over CAMERA_UUID when both
                    // were supplied.
                    if (mCameraId != null) {
                        b.putString("CAMERA_ID", mCameraId);
                    } else {
                        b.putString("CAMERA_UUID", mCameraUuid);
                    }
                    // Redirect to main menu activity with info
                    Intent intent = new Intent(getActivity(), MainMenuActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    // ViewCameraFragment receives the cameras event extras plus the chosen camera
                    // key.
                    intent.putExtra("fragmentActive", ViewCameraFragment.class.getName());
                    intent.putExtra("ARGUMENTS", b);
                    startActivity(intent);
                }
            }
        } catch (Exception ex) {
            // Any exception from the branches above is logged and not rethrown. If the failure
            // timer is still scheduled, it remains the fallback redirect.
            Timber.e(ex,null);
        }
    }

    /*===========================================================================================
    HELPERS
    ===========================================================================================*/
    protected void redirectToCameraList() {
        // Unlike redirectToRecordingList, this sets no "fragmentActive" extra.
        Timber.i("Redirecting to camera list.");
        Intent intent = new Intent(getActivity(), MainMenuActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    protected void redirectToRecordingList() {
        // Redirect to recording list
        Timber.i("Redirecting to recording list.");
        Intent intent = new Intent(getActivity(), MainMenuActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Only the fragment class name is passed here, with no "ARGUMENTS" bundle, unlike the
        // player redirect in onDataEvent.
        intent.putExtra("fragmentActive", ViewRecordingFragment.class.getName());
        startActivity(intent);
    }

}
