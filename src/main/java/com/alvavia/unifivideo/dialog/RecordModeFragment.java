/*
 * Dialog that lets the user pick one of three recording modes for a camera: never, on motion, or
 * always. onCreateView binds the radio buttons and checks the one matching the camera JSON's
 * recordingSettings, with mLoading muting the change listeners during that setup. Picking a button
 * rewrites recordingSettings and the per-channel recordingStatus flags and saves the camera
 * through the NVR manager. It then hands the camera back as a fragment result when the host
 * activity supports that, and dismisses.
 */
package com.alvavia.unifivideo.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import butterknife.ButterKnife;

import com.alvavia.unifivideo.R;
import com.alvavia.unifivideo.entity.Camera;
import com.alvavia.unifivideo.util.FragmentResultManager;
import com.alvavia.unifivideo.util.nvr.NVRManager;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class RecordModeFragment extends BaseDialogFragment {

    public static final String LOG_TAG = RecordModeFragment.class.getSimpleName();
    @Inject
    NVRManager mNvrManager;

    RadioGroup mGroup;
    RadioButton mNeverRecording;
    RadioButton mMotionRecording;
    RadioButton mAlwaysRecording;

    private Camera mCamera;
    /**
     * Mirror the two recordingSettings flags; null until loadData or a selection assigns them.
     */
    private Boolean mFullTimeRecordingEnabled;
    private Boolean mMotionRecordingEnabled;
    /**
     * True only while onCreateView checks the first radio button, so that listener call neither
     * saves nor dismisses.
     */
    private boolean mLoading = false;

    public RecordModeFragment() {
        // Required empty public constructor
    }

    public static RecordModeFragment newInstance(Bundle bundle) {
        RecordModeFragment mInstance = new RecordModeFragment();
        mInstance.setArguments(bundle);
        return mInstance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments is used without a null check, so first creation needs newInstance with a
        // bundle holding the camera under "CAMERA".
        if (savedInstanceState != null) {
            mCamera = savedInstanceState.getParcelable("CAMERA");
        } else {
            mCamera = getArguments().getParcelable("CAMERA");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_record_mode, container, false);
        // Set before bind because loadData's setChecked fires the listeners bind installs; cleared
        // afterwards so later taps are acted on.
        mLoading = true;
        ButterKnife.bind(this, view);

        loadData();

        mLoading = false;
        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("CAMERA", mCamera);
    }

    /**
     * In a radio group the button losing its check also gets a call; only the call with checked
     * true acts. For example, tapping Never gives motion false and full-time false.
     */
    public void onNoRecording(boolean checked) {
        if(checked && !mLoading) {
            setRecordingOptions(false, false);
            saveCameraAndDismiss();
        }
    }

    public void onMotionRecording(boolean checked) {
        if(checked && !mLoading) {
            setRecordingOptions(true, false);
            saveCameraAndDismiss();
        }
    }

    public void onFullRecording(boolean checked) {
        if(checked && !mLoading) {
            setRecordingOptions(false, true);
            saveCameraAndDismiss();
        }
    }

    /**
     * Full-time takes priority over motion, so a camera with both flags true shows Always. A
     * missing key or non-boolean value throws a JSONException, which is logged and leaves no
     * button checked.
     */
    private void loadData() {
        try {
            JSONObject recordingSetting = mCamera.getJson().getJSONObject("recordingSettings");
            mFullTimeRecordingEnabled = recordingSetting.getBoolean("fullTimeRecordEnabled");
            mMotionRecordingEnabled = recordingSetting.getBoolean("motionRecordEnabled");
            if (mFullTimeRecordingEnabled) {
                mAlwaysRecording.setChecked(true);
            } else if (mMotionRecordingEnabled) {
                mMotionRecording.setChecked(true);
            } else {
                mNeverRecording.setChecked(true);
            }
        } catch (JSONException e) {
            Timber.e(e, null);
        }
    }

    /**
     * The camera is returned only when a target fragment is set in fragmentForResult and the
     * activity implements FragmentResultManager; otherwise the dialog just closes.
     */
    private void saveCameraAndDismiss() {
        if (fragmentForResult != null && getActivity() instanceof FragmentResultManager) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("CAMERA", mCamera);
            ((FragmentResultManager)getActivity()).setFragmentResult(fragmentForResult, bundle);
        }
        dismiss();
    }

    /**
     * Writes into the JSON from mCamera.getJson() and then calls saveCamera. A JSONException at
     * any lookup is logged and skips the save, keeping earlier writes, yet the caller still
     * dismisses.
     */
    private void setRecordingOptions(boolean motion, boolean fulltime) {
        try {
            JSONObject cameraJson = mCamera.getJson();
            JSONObject recordingSettings = cameraJson.getJSONObject("recordingSettings");
            mMotionRecordingEnabled = motion;
            mFullTimeRecordingEnabled = fulltime;

            recordingSettings.put("motionRecordEnabled", mMotionRecordingEnabled);
            recordingSettings.put("fullTimeRecordEnabled", mFullTimeRecordingEnabled);

            JSONObject recordingStatus = cameraJson.getJSONObject("status").getJSONObject("recordingStatus");
            // getString can return the text "null" for a JSON null, hence the string comparison
            // before the fallback channel is written back.
            String channel = recordingSettings.getString("channel");
            if (channel == null || channel.equals("null")) {
                Timber.e("Found null channel value while attempt to update settings", mCamera.getJson());
                channel = "2";
                recordingSettings.put("channel", channel);
            }
            // Run once per key, so each flag ends up true on at most the chosen channel. With
            // channel "1" and motion true, entries "0" and "2" get false and entry "1" gets true.
            setRecordingStatus(recordingStatus, channel, "motionRecordEnabled", mMotionRecordingEnabled);
            setRecordingStatus(recordingStatus, channel, "fullTimeRecordEnabled", mFullTimeRecordingEnabled);

            mNvrManager.saveCamera(mCamera);
        } catch (JSONException e) {
            Timber.e(e, null);
        }
    }

    /**
     * All three entries are cleared before the chosen one is set. A channel outside "0" to "2"
     * leaves all three false and the last lookup throws, which is logged. A missing "0", "1" or
     * "2" entry stops the method there and keeps the earlier writes.
     */
    private void setRecordingStatus(JSONObject recordingStatus, String channel, String key, Boolean value){
        try {
            //Make sure all other channels are disabled
            recordingStatus.getJSONObject("0").put(key, false);
            recordingStatus.getJSONObject("1").put(key, false);
            recordingStatus.getJSONObject("2").put(key, false);

            recordingStatus.getJSONObject(channel).put(key, value);
        } catch (JSONException e){
            Timber.e(e, null);
        }
    }
}
