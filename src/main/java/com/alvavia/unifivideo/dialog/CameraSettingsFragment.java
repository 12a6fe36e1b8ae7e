/*
 * Shows a camera's sound motion alert and status LED switches, taken from the CAMERA parcelable in
 * the arguments, and sends changed values to NVRManager when OK is pressed. A switch appears only
 * when all of these hold: the user is an admin, the NVR firmware is not V3_1, the camera reports a
 * value for it, and the model supports it. Otherwise the switch is hidden and the divider below it
 * is re-aligned. Another button closes the dialog and asks the UI bus to show the image settings
 * screen with the same arguments.
 */
package com.alvavia.unifivideo.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.ButterKnife;

import com.alvavia.unifivideo.R;
import com.alvavia.unifivideo.entity.Camera;
import com.alvavia.unifivideo.entity.NVR;
import com.alvavia.unifivideo.fragment.camera.ImageSettingsFragment;
import com.alvavia.unifivideo.otto.event.ShowFragmentEvent;
import com.alvavia.unifivideo.util.Session;
import com.alvavia.unifivideo.util.nvr.NVRManager;

import javax.inject.Inject;

/**
 * Dialog for a camera's sound motion alert and status LED settings,
 * with a link to the image settings screen.
 */
public class CameraSettingsFragment extends BaseDialogFragment {
    public static final String LOG_TAG = CameraSettingsFragment.class.getSimpleName();
    /**
     * Read from the arguments in onCreateView. It stays null when there is no CAMERA entry, and
     * then OK only dismisses the dialog.
     */
    Camera camera;

    /**
     * These six views are assigned by ButterKnife.bind in onCreateView and set back to null by the
     * binding's unbind.
     */
    ToggleButton mSoundMotionToggle;

    TextView mSoundMotionLabel;

    View mSoundMotionDivider;

    ToggleButton mCameraLEDToggle;

    TextView mCameraLEDLabel;

    View mCameraLEDDivider;

    @Inject NVRManager mNVRManager;
    @Inject Session mSession;

    //region Basic Fragment Lifecycle & Constructors
    public static CameraSettingsFragment newInstance(Bundle args)
    {
        CameraSettingsFragment dialogFragment = new CameraSettingsFragment();
        dialogFragment.setArguments(args);
        return dialogFragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Set default style for all DialogFragments to the default (0)
        setStyle(STYLE_NORMAL, R.style.DefaultDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view returned here is discarded, but the call still applies the base class's
        // canceled-on-touch-outside setting.
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_camera_settings_popup, container, false);
        ButterKnife.bind(this, v);

        Bundle args = getArguments();
        if (args != null) {
            camera = args.getParcelable("CAMERA");
            // Sound alert is offered only for the UVC Micro and UVC Pro models, the status LED
            // only for UVC Micro. For example, an admin on non-V3_1 firmware viewing a UVC Pro
            // with both values set sees the sound switch but not the LED switch. The null checks
            // also keep setChecked from unboxing a null value.
            if (camera != null) {
                //Options that can't be changed are hidden and the following divider is re-anchored.
                if (mSession.getNvr().getFirmwareVersion() == NVR.FIRMWARE_VERSION.V3_1 ||
                        camera.getEnableSoundAlert() == null ||
                        (!"UVC Micro".equals(camera.getModel()) &&
                                !"UVC Pro".equals(camera.getModel())) ||
                        !mSession.isAdmin()) {
                    mSoundMotionToggle.setVisibility(View.GONE);
                    mSoundMotionLabel.setVisibility(View.GONE);
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mSoundMotionDivider.getLayoutParams();
                    // The hidden views are GONE, so aligning this divider's bottom with the
                    // previous divider closes the empty row.
                    lp.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.image_settings_divider);
                } else {
                    mSoundMotionToggle.setChecked(camera.getEnableSoundAlert());
                }

                if (mSession.getNvr().getFirmwareVersion() == NVR.FIRMWARE_VERSION.V3_1 ||
                        camera.getEnableStatusLed() == null ||
                        !"UVC Micro".equals(camera.getModel()) ||
                        !mSession.isAdmin()) {
                    mCameraLEDLabel.setVisibility(View.GONE);
                    mCameraLEDToggle.setVisibility(View.GONE);
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)mCameraLEDDivider.getLayoutParams();
                    lp.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.sound_motion_divider);
                } else {
                    mCameraLEDToggle.setChecked(camera.getEnableStatusLed());
                }
            }
        }
        return v;
    }
    //endregion

    //region Click Handlers
    public void onOKClick() {
        // Only visible switches are copied into the camera, so hidden settings keep their loaded
        // values; the dialog closes whether or not a save took place.
        if (mNVRManager != null && camera != null)
        {
            if (mCameraLEDToggle.getVisibility() == View.VISIBLE) {
                camera.setEnableStatusLed(mCameraLEDToggle.isChecked());
            }
            if (mSoundMotionToggle.getVisibility() == View.VISIBLE) {
                camera.setEnableSoundAlert(mSoundMotionToggle.isChecked());
            }
            mNVRManager.saveCamera(camera);
        }
        dismiss();
    }

    public void onCancelClick() {
        dismiss();
    }

    public void onImageSettingsClick() {
        // The same arguments, including the CAMERA entry, are passed to the image settings screen.
        dismiss();
        mUIBus.post(new ShowFragmentEvent(ImageSettingsFragment.newInstance(getArguments())));
    }
    //endregion
}
