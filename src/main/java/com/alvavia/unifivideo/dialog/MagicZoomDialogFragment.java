/*
 * Confirmation dialog that writes a chosen digital zoom into a camera's ISP settings. onCreate
 * restores the camera, scroll position, scaled image size, scale and pixel offsets, either from
 * saved state or from the arguments on first creation, and onSaveInstanceState writes the same
 * keys back so the values survive recreation. onOkButton turns offsets and scale into percentage
 * and step values, puts them in the camera JSON's ispSettings, and saves the camera through the
 * NVR manager. Both buttons dismiss the dialog and post a DismissDialogFragmentEvent on the UI bus
 * whose bundle says which button was pressed.
 */
package com.alvavia.unifivideo.dialog;

import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.alvavia.unifivideo.R;
import com.alvavia.unifivideo.entity.Camera;
import com.alvavia.unifivideo.otto.event.DismissDialogFragmentEvent;
import com.alvavia.unifivideo.util.FontManager;
import com.alvavia.unifivideo.util.nvr.NVRManager;

import javax.inject.Inject;

import org.json.JSONObject;

import timber.log.Timber;

public class MagicZoomDialogFragment extends BaseDialogFragment {
    /**
     * CANCEL_CLICKED and OK_CLICKED are flags in the dismiss event's bundle; the other keys name
     * the values read in onCreate and written in onSaveInstanceState, next to the camera's literal
     * "CAMERA" key.
     */
    public static final String CANCEL_CLICKED = "CANCEL_CLICKED";
    public static final String OK_CLICKED = "OK_CLICKED";
    public static final String SCROLL_POSITION = "SCROLL_POSITION";
    public static final String OFFSET_Y = "OFFSET_Y";
    public static final String OFFSET_X = "OFFSET_X";
    public static final String SCALE = "SCALE";
    public static final String SCALED_HEIGHT = "SCALED_HEIGHT";
    public static final String SCALED_WIDTH = "SCALED_WIDTH";
    /**
     * Filled by MagicZoomDialogFragment_ViewBinding when onCreateView calls ButterKnife.bind, and
     * null before that.
     */
    TextView mTitle;
    TextView mLine0;
    TextView mLine1;
    TextView mLine2;
    TextView mLine3;
    TextView mOkButton;
    TextView mCancelButton;
    @Inject
    NVRManager mNVRManager;
    Camera mCamera;
    /**
     * Pixel size that offsetX and offsetY are measured against; onOkButton divides by these, so a
     * zero width gives an infinite center, or NaN when the offset is also zero.
     */
    int scaledWidth;
    int scaledHeight;
    Point scrollPosition;
    double offsetX;
    double offsetY;
    double scale;

    public static MagicZoomDialogFragment newInstance(Bundle bundle) {
        MagicZoomDialogFragment mInstance = new MagicZoomDialogFragment();
        mInstance.setArguments(bundle);
        return mInstance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to run before the dialog is created, and onCreate comes early enough for
        // that.
        setStyle(STYLE_NORMAL, R.style.DefaultDialog);

        // Saved state takes priority over the arguments so values restored after recreation win;
        // missing keys leave 0, 0.0 or null.
        if (savedInstanceState != null) {
            mCamera = savedInstanceState.getParcelable("CAMERA");
            scrollPosition = savedInstanceState.getParcelable(SCROLL_POSITION);
            scaledWidth = savedInstanceState.getInt(SCALED_WIDTH);
            scaledHeight = savedInstanceState.getInt(SCALED_HEIGHT);
            scale = savedInstanceState.getDouble(SCALE);
            offsetX = savedInstanceState.getDouble(OFFSET_X);
            offsetY = savedInstanceState.getDouble(OFFSET_Y);
        } else {
            Bundle bundle = getArguments();
            if (bundle != null) {
                mCamera = bundle.getParcelable("CAMERA");
                scrollPosition = bundle.getParcelable(SCROLL_POSITION);
                scaledWidth = bundle.getInt(SCALED_WIDTH);
                scaledHeight = bundle.getInt(SCALED_HEIGHT);
                scale = bundle.getDouble(SCALE);
                offsetX = bundle.getDouble(OFFSET_X);
                offsetY = bundle.getDouble(OFFSET_Y);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_magic_zoom_popup, container, false);
        // Must come before the font calls because the TextView fields stay null until bound.
        ButterKnife.bind(this, view);

        final FontManager mFontManager = FontManager.getInstance(getActivity());
        mFontManager.setTypefaceForView(FontManager.FontName.FONT_LATO_REGULAR, mTitle,
                mLine0, mLine1, mLine2, mLine3, mOkButton, mCancelButton);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("CAMERA", mCamera);
        outState.putParcelable(SCROLL_POSITION, scrollPosition);
        outState.putInt(SCALED_WIDTH, scaledWidth);
        outState.putInt(SCALED_HEIGHT, scaledHeight);
        outState.putDouble(SCALE, scale);
        outState.putDouble(OFFSET_X, offsetX);
        outState.putDouble(OFFSET_Y, offsetY);
    }

    public void onOkButton() {
        JSONObject ispSettings;
        try {
            ispSettings = mCamera.getJson().getJSONObject("ispSettings");
            Timber.d("before ispSetting: %s", ispSettings.toString());
            if (mCamera != null) {
                // Center as a percentage of the scaled image: offsetX 320 on a scaledWidth of 1280
                // gives 320*100/1280 = 25.0, stored as 25 after Math.round.
                double dCenterX = (offsetX * 100) / (scaledWidth*1f);
                double dCenterY = (offsetY * 100) / (scaledHeight*1f);
                Timber.d("offsetX=%f offsetY=%f, dCenterX=%f, dCenterY=%f", offsetX, offsetY, dCenterX, dCenterY);
                double step = 0.07;
                // Counts 0.07 steps above 1x: a scale of 1.35 gives (1.35-1)/0.07 = 5.0, rounded
                // to 5, and a scale of 1 gives 0.
                double dZoomScale = (scale-1)/step;

                ispSettings.put("dZoomStreamId", 0);
                ispSettings.put("dZoomCenterX", Math.round(dCenterX));
                ispSettings.put("dZoomCenterY", Math.round(dCenterY));
                ispSettings.put("dZoomScale", Math.round(dZoomScale));
                Timber.d("after ispSetting: %s", ispSettings.toString());
                mNVRManager.saveCamera(mCamera);
            }
        } catch (Exception e) {
            Timber.e(e, null);
        }
        // The result travels as a bus event; listeners tell dialogs apart by the simple class name
        // and read the OK_CLICKED flag.
        dismiss();
        Bundle bundle = new Bundle();
        bundle.putBoolean(OK_CLICKED, true);
        mUIBus.post(new DismissDialogFragmentEvent(MagicZoomDialogFragment.class.getSimpleName(), bundle));
    }

    /**
     * Leaves the camera untouched and reports CANCEL_CLICKED instead.
     */
    public void onCancelClick() {
        dismiss();
        Bundle bundle = new Bundle();
        bundle.putBoolean(CANCEL_CLICKED, true);
        mUIBus.post(new DismissDialogFragmentEvent(MagicZoomDialogFragment.class.getSimpleName(), bundle));
    }
}
