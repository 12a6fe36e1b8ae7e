/*
 * Shows a dialog with three radio buttons for a camera's recording resolution. It reads the
 * current choice from the camera JSON's recordingSettings.channel. When the user picks another
 * button, it writes the new channel back, saves the camera through NVRManager and dismisses. The
 * camera arrives as the "CAMERA" parcelable, and camera data events with the same id replace it.
 * RecordResolutionFragment_ViewBinding wires the buttons' checked-change callbacks, so setting a
 * button while filling the view would start a save; the loading flag blocks that.
 */
package com.alvavia.unifivideo.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;

import com.squareup.otto.Subscribe;
import com.alvavia.unifivideo.R;
import com.alvavia.unifivideo.entity.Camera;
import com.alvavia.unifivideo.entity.Channel;
import com.alvavia.unifivideo.otto.event.DataEvent;
import com.alvavia.unifivideo.util.FragmentResultManager;
import com.alvavia.unifivideo.util.nvr.NVRManager;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class RecordResolutionFragment extends BaseDialogFragment {
    public static final String LOG_TAG = RecordResolutionFragment.class.getSimpleName();

    /**
     * Set by the injection adapter's injectMembers before the BaseDialogFragment members are
     * injected; updateVideo uses it to persist the edited camera.
     */
    @Inject
    NVRManager mNvrManager;

    @BindView(R.id.record_resolution_high)
    RadioButton layoutHigh;
    @BindView(R.id.record_resolution_medium)
    RadioButton layoutMedium;
    @BindView(R.id.record_resolution_low)
    RadioButton layoutLow;

    private Camera mCamera;
    private JSONObject video = null;
    /**
     * True only while onCreateView fills in the buttons, so updateVideo ignores the checked-change
     * callbacks that loadData's setChecked calls trigger.
     */
    private boolean loading = false;

    /**
     * The bundle needs a "CAMERA" parcelable, because onCreate reads it from the arguments when
     * there is no saved state.
     */
    public static RecordResolutionFragment newInstance(Bundle bundle) {
        RecordResolutionFragment f = new RecordResolutionFragment();
        f.setArguments(bundle);

        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state wins, so a recreated dialog uses the camera stored by onSaveInstanceState
        // under the same "CAMERA" key, not the original argument.
        if (savedInstanceState != null) {
            mCamera = savedInstanceState.getParcelable("CAMERA");
        } else {
            mCamera = getArguments().getParcelable("CAMERA");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        loading = true;

        View v = inflater.inflate(R.layout.fragment_record_resolution, container, false);

        // Binding must come before loadData and setLabelName, because the radio button fields stay
        // null until it runs.
        ButterKnife.bind(this, v);

        loadData();
        setLabelName();

        loading = false;

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable("CAMERA", mCamera);
    }

    @OnCheckedChanged(R.id.record_resolution_high)
    public void onHighChecked(boolean checked) {
        if (checked) {
            updateVideo("0");
        }
    }

    @OnCheckedChanged(R.id.record_resolution_medium)
    public void onMediumChecked(boolean checked) {
        if (checked) {
            updateVideo("1");
        }
    }

    @OnCheckedChanged(R.id.record_resolution_low)
    public void onLowChecked(boolean checked) {
        if (checked) {
            updateVideo("2");
        }
    }

    @Subscribe
    public void onDataEvent(DataEvent event) {
        if (event.getDataType() == DataEvent.DATA_TYPE.CAMERA) {
            Camera camera = event.getExtras().getParcelable("CAMERA");

            // Only an update for the same camera id replaces mCamera, so a later save sends the
            // latest camera data.
            if (mCamera.getId().equals(camera.getId())) {
                mCamera = camera;
            }
        }
    }


    protected void updateVideo(String channel) {
        if (loading) {
            return;
        }

        try {
            // The nested recordingSettings object is changed in place, so the new channel lands in
            // mCamera's own JSON before saveCamera sends it.
            video = mCamera.getJson().getJSONObject("recordingSettings");
            video.put("channel", channel);

            mNvrManager.saveCamera(mCamera);
        } catch (JSONException e) {
            Timber.e(e, null);
        }

        // Runs even when reading recordingSettings fails, so a selection always closes the dialog.
        saveCameraAndDismiss();
    }

    private void saveCameraAndDismiss() {
        // The updated camera is handed back only when a result target is set and the host activity
        // implements FragmentResultManager; dismiss runs either way.
        if (fragmentForResult != null && getActivity() instanceof FragmentResultManager) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("CAMERA", mCamera);

            ((FragmentResultManager) getActivity()).setFragmentResult(fragmentForResult, bundle);
        }

        dismiss();
    }

    private void setLabelName() {
        layoutHigh.setText(getString(R.string.HIGH_RESOLUTION_TEXT));
        layoutMedium.setText(getString(R.string.MEDIUM_RESOLUTION_TEXT));
        layoutLow.setText(getString(R.string.LOW_RESOLUTION_TEXT));
    }

    private void loadData() {
        try {
            video = mCamera.getJson().getJSONObject("recordingSettings");

            String mode = video.getString("channel");

            final int index;

            // The channel string becomes an index first: "0" gives 2, "1" gives 1, "2" gives 0 and
            // any other value gives -1.
            switch (mode) {
                case Channel.HIGH_RESOLUTION: {
                    index = 2;
                    break;
                }
                case Channel.MEDIUM_RESOLUTION: {
                    index = 1;
                    break;
                }
                case Channel.LOW_RESOLUTION: {
                    index = 0;
                    break;
                }
                default: {
                    index = -1;
                }
            }

            // Index 0 checks low and 1 checks medium; 2 and -1 both reach the default and check
            // high, so an unrecognised channel is shown as high.
            switch (index) {
                case 0: {
                    layoutLow.setChecked(true);
                    break;
                }
                case 1: {
                    layoutMedium.setChecked(true);
                    break;
                }
                default: {
                    layoutHigh.setChecked(true);
                    break;
                }
            }
        } catch (JSONException e) {
            Timber.w(e, null);
        }
    }
}
