/*
 * Screen for viewing and changing a camera's image settings, all of which live in the
 * "ispSettings" object inside the camera's JSON. A row of tabs selects one control panel: loadData
 * grays every tab, redraws each panel's highlight from the JSON, then darkens the active tab and
 * shows only that tab's panel. Listeners wired in addListeners edit that same JSON object in place
 * and pass the whole camera to mNVRManager.saveCamera; a CAMERA DataEvent carrying the same id
 * replaces mCamera and reloads the screen. While the fragment is resumed, a Timer fetches a
 * snapshot thumbnail every second, over WebRTC for cloud sessions and through Picasso otherwise.
 * onCreate must resolve mCamera before onCreateView runs, because view setup reads the camera's
 * model and JSON.
 */
package com.alvavia.unifivideo.fragment.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.squareup.otto.Subscribe;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.alvavia.unifivideo.R;
import com.alvavia.unifivideo.entity.Camera;
import com.alvavia.unifivideo.entity.Channel;
import com.alvavia.unifivideo.entity.NVR;
import com.alvavia.unifivideo.fragment.BaseFragment;
import com.alvavia.unifivideo.net.UBNTWebRTCConnectionFactory;
import com.alvavia.unifivideo.otto.event.DataEvent;
import com.alvavia.unifivideo.util.BinaryResponseHandler;
import com.alvavia.unifivideo.util.CameraManager;
import com.alvavia.unifivideo.util.FontManager;
import com.alvavia.unifivideo.util.nvr.NVRManager;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.client.Header;

import timber.log.Timber;

/**
 * Uses mUIHandler, mSession and fontManager without declaring them, so they come from BaseFragment
 * and must be ready before onCreateView and onResume run.
 */
public class ImageSettingsFragment extends BaseFragment {
    public static final String LOG_TAG = ImageSettingsFragment.class.getSimpleName();

    /**
     * Exactly one of the two scroll views may be present, depending on the inflated layout;
     * findViewById then returns null for the other, and autoScroll checks the vertical one first.
     */
    private HorizontalScrollView horizontalScrollView;

    private ScrollView verticalScrollView;

    private ImageView brightnessIcon;

    private TextView brightnessText;

    private LinearLayout brightnessLayout;

    private ImageView contrastIcon;

    private TextView contrastText;

    private LinearLayout contrastLayout;

    private ImageView hueIcon;

    private TextView hueText;

    private LinearLayout hueLayout;

    private ImageView saturationIcon;

    private TextView saturationText;

    private LinearLayout saturationLayout;

    private ImageView gammaIcon;

    private TextView gammaText;

    private LinearLayout gammaLayout;

    private ImageView sharpnessIcon;

    private TextView sharpnessText;

    private LinearLayout sharpnessLayout;

    private ImageView denoiseIcon;

    private TextView denoiseText;

    private LinearLayout denoiseLayout;

    private ImageView orientationIcon;

    private TextView orientationText;

    private LinearLayout orientationTabLayout;

    private ImageView infraRedIcon;

    private TextView infraRedText;

    private LinearLayout infraRedTabLayout;

    private ImageView zoomIcon;

    private TextView zoomText;

    private LinearLayout zoomTabLayout;

    private ImageView AutoExposureIcon;

    private TextView AutoExposureText;

    private LinearLayout AutoExposureTabLayout;

    private ImageView focusAutoIcon;

    private TextView focusAutoText;

    private LinearLayout focusAutoTabLayout;

    private ImageView wdrIcon;

    private TextView wdrText;

    private LinearLayout wdrTabLayout;

    private ImageView resetIcon;

    private TextView resetText;

    private LinearLayout resetTabLayout;

    private ImageView flipHorizontal;

    private TextView flipHorizontalText;

    private ImageView flipVertical;

    private TextView flipVerticalText;

    private TextView seekBarText;

    private SeekBar seekBar;

    /**
     * From here on the fields are the per-tab control panels. setGoneVisibilityLayout hides all of
     * them, and loadData then shows the one that belongs to activeIcon.
     */
    private LinearLayout orientationLayout;

    /**
     * This is the three-button Auto/On/Off infra-red panel, used for every model except the one
     * that loadData sends to infraRedProLayout.
     */
    private ViewGroup infraRedLayout;

    /**
     * Panel with Auto/Manual buttons and a level slider. It is shown instead of infraRedLayout for
     * one model string.
     */
    private RelativeLayout infraRedProLayout;

    private ViewGroup exposureLayout;

    private ViewGroup focusLayout;

    private ViewGroup wdrLayout;

    private LinearLayout resetLayout;

    private LinearLayout resetLayoutButton;

    private TextView resetButtonText;

    private ImageView resetButtonImage;

    private TextView notStreamText;

    private ImageView notStreamImage;

    private LinearLayout notStreamLayout;

    /**
     * The level slider for the pro infra-red panel. Its value is written to "irLedLevel" when the
     * user releases it.
     */
    private SeekBar infraRedProBar;

    private TextView infraRedProBarProgress;

    private TextView infraRedAuto;

    private TextView infraRedOn;

    private TextView infraRedOff;

    private TextView exposureAuto;

    private TextView exposure50;

    private TextView exposure60;

    private TextView wdrLowest;

    private TextView wdrLow;

    private TextView wdrMid;

    private TextView wdrHigh;

    private TextView infraRedProAuto;

    private ImageView infraRedProAutoImage;

    private ImageView infraRedProManual;

    private TextView infraRedProManualText;

    private TextView focusManual;

    private TextView focusAuto;

    private TextView focusZoomTriggered;

    /**
     * Both slider listeners and the layout-change listener read this view's width to work out how
     * far the floating progress labels should slide.
     */
    private ViewGroup toggleLayout;

    /**
     * These fields are package-private so that the inject adapter in the same package can assign
     * them directly.
     */
    @Inject
    CameraManager mCameraManager;

    @Inject
    NVRManager mNVRManager;

    @Inject
    UBNTWebRTCConnectionFactory mWebRTCConnectionFactory;

    @Inject
    Picasso mPicasso;

    /**
     * String values stored under "focusMode", "irLedMode" and "aeMode" in the ispSettings JSON.
     * "none" marks a mode the user has switched off by tapping the selected option again.
     */
    public static final String NONE_MINUSCULA = "none";
    public static final String AUTO = "auto";
    public static final String MANUAL = "manual";
    public static final String FLICK_50 = "flick50";
    public static final String FLICK_60 = "flick60";
    public static final String ZTRIG = "ztrig";
    /**
     * Bundle key under which activeIcon survives recreation.
     */
    public static final String ACTIVE_ICON = "activeIcon";
    /**
     * Tab indices held in activeIcon, from 0 to 13. autoScroll also treats each index as the tab's
     * position when it computes the scroll offset.
     */
    public static final int BRIGHTNESS_ICON = 0;
    public static final int CONTRAST_ICON = 1;
    public static final int HUE_ICON = 2;
    public static final int SATURATION_ICON = 3;
    public static final int GAMMA_ICON = 4;
    public static final int SHARPNESS_ICON = 5;
    public static final int DENOISE_ICON = 6;
    public static final int ORIENTATION_ICON = 7;
    public static final int INFRA_RED_ICON = 8;
    public static final int EXPOSURE_ICON = 9;
    public static final int FOCUS_ICON = 10;
    public static final int ZOOM_ICON = 11;
    public static final int WDR_ICON = 12;
    public static final int RESET_ICON = 13;
    /**
     * Starts at 0, so a fresh screen opens on the brightness tab.
     */
    private int activeIcon = 0;
    /**
     * The last slider value that loadData read from the JSON for the active slider tab.
     */
    private int seekNumber;
    /**
     * Copies of "mirror" and "flip" cached by setColorOrientation. The flip click listeners read
     * these copies to decide which value to toggle to.
     */
    private int mirror;
    private int flip;
    private Camera mCamera;
    /**
     * The Timer that drives thumbnail refresh. It is cancelled in onPause and replaced by
     * startThumbnailRefreshTimer.
     */
    protected Timer autoUpdate;
    /**
     * autoScroll compares this value against 3, 4 and 5 to decide whether to shift the scroll
     * target back by one tab width.
     */
    private int cameraModelID;
    /**
     * Holds the last thumbnail that loaded successfully. It is reused as the Picasso placeholder
     * and restored into a recreated view by setView.
     */
    protected Drawable mBitmapDrawable;
    /**
     * Set by the timer task and cleared by every completion path of refreshThumbnail, so the timer
     * never starts a second fetch while one is still in flight.
     */
    protected boolean retrievingThumbnail;

    /**
     * Refresh period in milliseconds.
     */
    public static final int THUMBNAIL_REFRESH_DELAY = 1000;

    /**
     * The arguments should hold a "CAMERA_ID" string, which onCreate reads when no saved state
     * exists.
     */
    public static ImageSettingsFragment newInstance(Bundle args) {
        ImageSettingsFragment fragment = new ImageSettingsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns the drawable's own bitmap when it has one. Otherwise it renders the drawable into a
     * new ARGB_8888 bitmap at its intrinsic size.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {

        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        // Drawables that report no intrinsic size give -1 here, and Bitmap.createBitmap rejects
        // that size with an IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }


    /**
     * Resolves mCamera from the first source that exists: saved state, then fragment arguments,
     * then the activity's intent. It relies on mCameraManager already being injected at this
     * point.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restore any previous saved state
        if(savedInstanceState != null) {
            final String cameraId = savedInstanceState.getString("CAMERA_ID");
            // Only a restored state brings back the selected tab; the other two paths keep the
            // default of 0.
            activeIcon = savedInstanceState.getInt(ACTIVE_ICON);
            mCamera = mCameraManager.getCamera(cameraId);

            // Next attempt to restore camera ID data from arguments
        } else if(getArguments() != null) {
            final String cameraId = getArguments().getString("CAMERA_ID");
            mCamera = mCameraManager.getCamera(cameraId);
            // If all else fails, attempt to fall back on intent
        } else {
            // If the intent has no "CAMERA_ID" either, the id passed on is null, and what
            // getCamera does with it decides what mCamera becomes.
            final String cameraId = getActivity().getIntent().getStringExtra("CAMERA_ID");
            mCamera = mCameraManager.getCamera(cameraId);
        }
        // Dereferences mCamera, so an id that getCamera cannot resolve to a camera fails here
        // rather than later.
        Timber.d("mCamera: " + mCamera.toString());
    }

    /**
     * The order of these calls matters. Views are looked up before fonts and listeners touch them.
     * Listeners are attached before loadData calls setProgress, so the slider's label is placed at
     * once. The thumbnail is resized only after notStreamImage exists.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_camera_settings, container, false);
        // Binding connects the @OnClick reset handler to reset_layout_button.
        ButterKnife.bind(this, view);

        setView(view);

        createHorizontalScrollView(view);

        setFont();

        addListeners();

        // true makes loadData scroll the tab strip to the restored activeIcon.
        loadData(true);

        resizeThumbnailImageView();

        return view;
    }

    /**
     * A camera whose state is "CONNECTED" gets the repeating refresh. Any other camera gets a
     * single snapshot attempt.
     */
    @Override
    public void onResume() {
        super.onResume();

        if(mCamera.getState().equals("CONNECTED")) {
            startThumbnailRefreshTimer();
        }
        else {
            // This one-shot post does not set retrievingThumbnail, but the refresh clears the flag
            // whatever the outcome.
            mUIHandler.post(refreshThumbnail);
        }
    }

    /**
     * A cancelled java.util.Timer cannot be scheduled again, which is why
     * startThumbnailRefreshTimer always builds a new one.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (autoUpdate != null) {
            autoUpdate.cancel();
        }
    }

    @Override
    public String getTitle() {
        return getString(R.string.camera_settings_menu_option_title);
    }

    /**
     * Saves only the camera id and the selected tab. Camera data is looked up again through
     * mCameraManager in onCreate.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("CAMERA_ID", mCamera.getId());
        outState.putInt(ACTIVE_ICON, activeIcon);
    }

    @Override
    public TAB getTab() {
        return TAB.CAMERAS;
    }

    /**
     * The button stays unclickable until onDataEvent receives a CAMERA event, which re-enables it.
     */
    @OnClick(R.id.reset_layout_button)
    public void onResetClicked(final View v) {
        resetLayoutButton.setClickable(false);
        mNVRManager.resetCamera(mCamera);
    }

    /**
     * The change is posted to the activity's UI thread, so callers on any thread can use this
     * method. getActivity() must still be non-null when it is called.
     */
    public void setResetButtonClickable(final Boolean clickable) {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                resetLayoutButton.setClickable(clickable);
            }
        });
    }

    /**
     * Otto subscriber. Events of any other data type are ignored.
     */
    @Subscribe
    public void onDataEvent(final DataEvent event) {
        if(event.getDataType() == DataEvent.DATA_TYPE.CAMERA) {

            // The reset button is re-enabled for every CAMERA event, even one about a different
            // camera.
            setResetButtonClickable(true);

            final Camera camera = event.getExtras().getParcelable("CAMERA");

            // Only an update for the displayed camera replaces mCamera. loadData(true) then
            // redraws every panel from the new JSON and scrolls back to the active tab.
            if(mCamera.getId().equals(camera.getId())) {
                mCamera = camera;
                loadData(true);
            }
        }
    }

    /**
     * Sizes the thumbnail view to the aspect ratio of channel "0", keeping the height from the
     * layout. If there is no camera or no channel, it only logs and leaves the size as it is.
     */
    protected void resizeThumbnailImageView()
    {
        Channel video0Channel = null;


        try {
            // Find the channel 0
            if (mCamera != null)
                video0Channel = mCamera.getChannel("0");

            if(video0Channel != null)
            {
                int videoWidth = video0Channel.getWidth();
                int videoHeight = video0Channel.getHeight();

                // Get device display dimensions
                Display display = getActivity().getWindowManager().getDefaultDisplay();
                Point screenSize = new Point();
                display.getSize(screenSize);

                int height = 0;
                int width = 0;
                // In landscape the screen's x and y are swapped, so width and height describe the
                // screen in portrait order in both orientations.
                boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

                if (isPortrait)
                {
                    width = screenSize.x;
                    height = screenSize.y;
                }
                else
                {
                    width = screenSize.y;
                    height = screenSize.x;
                }

                Timber.d("video width="+videoWidth + ", height="+videoHeight + ", displayWidth: " + width + ", displayHeight: "+ height );

                ViewGroup.LayoutParams vidParms = notStreamImage.getLayoutParams();

                // The width is derived from the existing height. For example, a 200 px height with
                // a 1920x1080 channel gives 200*1920/1080 = 355 px, with the fraction dropped by
                // integer division.
                vidParms.width = vidParms.height * videoWidth / videoHeight;

                notStreamImage.setLayoutParams(vidParms);

                Timber.d("preview dimensions, width=" + vidParms.width + ", height=" + vidParms.height);


            }
            else
            {
                Timber.d("Unable to get the video1 Channel, not resizing Thumbnail view");
            }
        } catch (Exception e) {
            // This also catches the ArithmeticException that a channel height of 0 would cause in
            // the division above; it is logged and the view keeps its size.
            Timber.e(e, null);
        }
    }

    /**
     * Fires every THUMBNAIL_REFRESH_DELAY ms, starting at once, for as long as the fragment is
     * resumed.
     */
    protected void startThumbnailRefreshTimer() {
        // Cancelling any earlier timer first stops two timers from refreshing side by side after
        // repeated resumes.
        if(autoUpdate != null) { autoUpdate.cancel(); }

        autoUpdate = new Timer();
        autoUpdate.schedule(new TimerTask() {
            @Override
            public void run() {

                // Only start the refresh if a previous one isn't active
                if(!retrievingThumbnail) {
                    retrievingThumbnail = true;
                    // The TimerTask runs on the Timer's own thread, so the view work is posted to
                    // the UI handler.
                    mUIHandler.post(refreshThumbnail);
                }
            }
        }, 0, THUMBNAIL_REFRESH_DELAY);
    }

    /**
     * Requests one snapshot of mCamera, sized to a height of 200. Every exit path clears
     * retrievingThumbnail, whether it succeeds, reports an error or throws.
     */
    protected Runnable refreshThumbnail = new Runnable() {
        @Override
        public void run() {
            try {
                // The snapshot path uses the camera's UUID when the NVR firmware is V3_1 and the
                // camera id otherwise.
                String apiCall = "/api/2.0/snapshot/camera/" + (mSession.getNvr().getFirmwareVersion() == NVR.FIRMWARE_VERSION.V3_1 ? mCamera.getUuid() : mCamera.getId());
                if(mSession.isCloudConnection()) {
                    // Cloud sessions send the request through the WebRTC connection factory
                    // instead of HTTP, passing the same query string without the leading "?".
                    mWebRTCConnectionFactory.sendApiRequest(apiCall, "GET", "force=true&height=200&noredirect=true", null, new BinaryResponseHandler() {
                        @Override
                        public void processResponse(int statusCode, List<Header> headers, byte[] responseData) {
                            // decodeByteArray returns null for data it cannot decode, and the
                            // result is then set on the view as is.
                            final Bitmap bmp = BitmapFactory.decodeByteArray(responseData, 0, responseData.length);
                            // The response callback is not assumed to be on the main thread, so
                            // the view update is posted to the main looper.
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    notStreamImage.setImageBitmap(bmp);
                                    // The flag is cleared only after the bitmap is shown, so the
                                    // next timer tick cannot overtake this update.
                                    retrievingThumbnail = false;
                                }
                            });
                        }

                        @Override
                        public void onError(Throwable e) {
                            Timber.w(e, null);
                            retrievingThumbnail = false;
                        }
                    });
                }
                else {
                    // Direct connections fetch the same path from the session endpoint, with the
                    // query appended.
                    final String thumbnailUrl = mSession.getEndpoint() + apiCall + "?force=true&height=200&noredirect=true";

                    // The previous image is used as the placeholder so the view does not go blank
                    // between ticks. fit() scales the image to the view's bounds. NO_CACHE skips
                    // the memory-cache lookup, so each tick loads a new snapshot for the unchanged
                    // URL.
                    mPicasso.load(thumbnailUrl)
                            .placeholder(mBitmapDrawable)
                            .fit()
                            .memoryPolicy(MemoryPolicy.NO_CACHE)
                            .into(notStreamImage, new Callback() {
                                @Override
                                public void onSuccess() {
                                    // Keeps the drawable Picasso just set, so it can serve as the
                                    // next placeholder and survive view recreation.
                                    mBitmapDrawable = notStreamImage.getDrawable();
                                    retrievingThumbnail = false;
                                }

                                @Override
                                public void onError() {
                                    Timber.i("Picasso onError");
                                    retrievingThumbnail = false;
                                }
                            });
                }

            } catch(Exception e) {
                Timber.e(e, null);
                retrievingThumbnail = false;
            }
        }
    };

    /**
     * setColor must run first because it grays every tab; the calls that follow then redraw each
     * sub-panel's highlight from the current JSON.
     */
    private void setColorInitial() {

        setColor();

        setColorWdr();

        setColorOrientation();

        setColorInfraRedPro();

        setColorInfraRed();

        setColorAutoExposure();

        setColorFocusMode();

    }

    /**
     * notStreamImage is looked up here rather than in createHorizontalScrollView so that a cached
     * thumbnail can be shown immediately.
     */
    private void setView(final View view) {
        notStreamImage = (ImageView) view.findViewById(R.id.not_stream_image);
        notStreamLayout = (LinearLayout) view.findViewById(R.id.not_stream_layout);

        // The fragment instance, and so mBitmapDrawable, outlives its view; a recreated view
        // therefore starts with the last thumbnail instead of an empty image.
        if (mBitmapDrawable != null){
            notStreamImage.setImageDrawable(mBitmapDrawable);
        }
    }

    /**
     * Looks up every tab, panel and button. It has to finish before setFont, addListeners or
     * loadData, all of which use these fields without null checks.
     */
    private void createHorizontalScrollView(final View view) {

        horizontalScrollView = (HorizontalScrollView) view.findViewById(R.id.camera_settings_horizontal_scroll_view);
        verticalScrollView = (ScrollView) view.findViewById(R.id.camera_settings_vertical_scroll_view);
        // Brightness
        brightnessIcon = (ImageView) view.findViewById(R.id.camera_settings_brightness_icon);
        brightnessText = (TextView) view.findViewById(R.id.camera_settings_brightness_text);
        brightnessLayout = (LinearLayout) view.findViewById(R.id.camera_settings_brightness_layout);

        // Contrast
        contrastIcon = (ImageView) view.findViewById(R.id.camera_settings_contrast_icon);
        contrastText = (TextView) view.findViewById(R.id.camera_settings_contrast_text);
        contrastLayout = (LinearLayout) view.findViewById(R.id.camera_settings_contrast_layout);

        // Hue
        hueIcon = (ImageView) view.findViewById(R.id.camera_settings_hue_icon);
        hueText = (TextView) view.findViewById(R.id.camera_settings_hue_text);
        hueLayout = (LinearLayout) view.findViewById(R.id.camera_settings_hue_layout);

        // Saturation
        saturationIcon = (ImageView) view.findViewById(R.id.camera_settings_saturation_icon);
        saturationText = (TextView) view.findViewById(R.id.camera_settings_saturation_text);
        saturationLayout = (LinearLayout) view.findViewById(R.id.camera_settings_saturation_layout);

        // Gamma
        gammaIcon = (ImageView) view.findViewById(R.id.camera_settings_gamma_icon);
        gammaText = (TextView) view.findViewById(R.id.camera_settings_gamma_text);
        gammaLayout = (LinearLayout) view.findViewById(R.id.camera_settings_gamma_layout);

        // Sharpness
        sharpnessIcon = (ImageView) view.findViewById(R.id.camera_settings_sharpness_icon);
        sharpnessText = (TextView) view.findViewById(R.id.camera_settings_sharpness_text);
        sharpnessLayout = (LinearLayout) view.findViewById(R.id.camera_settings_sharpness_layout);

        // Denoise
        denoiseIcon = (ImageView) view.findViewById(R.id.camera_settings_denoise_icon);
        denoiseText = (TextView) view.findViewById(R.id.camera_settings_denoise_text);
        denoiseLayout = (LinearLayout) view.findViewById(R.id.camera_settings_denoise_layout);

        // Orientation
        orientationIcon = (ImageView) view.findViewById(R.id.camera_settings_orientation_icon);
        orientationText = (TextView) view.findViewById(R.id.camera_settings_orientation_text);
        orientationTabLayout = (LinearLayout) view.findViewById(R.id.camera_settings_orientation_layout);

        // Infra-red
        infraRedIcon = (ImageView) view.findViewById(R.id.camera_settings_infra_red_icon);
        infraRedText = (TextView) view.findViewById(R.id.camera_settings_infra_red_text);
        infraRedTabLayout = (LinearLayout) view.findViewById(R.id.camera_settings_infra_red_layout);

        // Zoom
        zoomIcon = (ImageView) view.findViewById(R.id.camera_settings_zoom_icon);
        zoomText = (TextView) view.findViewById(R.id.camera_settings_zoom_text);
        zoomTabLayout = (LinearLayout) view.findViewById(R.id.camera_settings_zoom_layout);

        // Auto exposure
        AutoExposureIcon = (ImageView) view.findViewById(R.id.camera_settings_auto_exposure_icon);
        AutoExposureText = (TextView) view.findViewById(R.id.camera_settings_auto_exposure_text);
        AutoExposureTabLayout = (LinearLayout) view.findViewById(R.id.camera_settings_auto_exposure_layout);

        // Focus mode
        focusAutoIcon = (ImageView) view.findViewById(R.id.camera_settings_focus_mode_icon);
        focusAutoText = (TextView) view.findViewById(R.id.camera_settings_focus_mode_text);
        focusAutoTabLayout = (LinearLayout) view.findViewById(R.id.camera_settings_focus_mode_layout);

        // WDR
        wdrIcon = (ImageView) view.findViewById(R.id.camera_settings_wdr_icon);
        wdrText = (TextView) view.findViewById(R.id.camera_settings_wdr_text);
        wdrTabLayout = (LinearLayout) view.findViewById(R.id.camera_settings_wdr_layout);

        // Reset
        resetIcon = (ImageView) view.findViewById(R.id.camera_settings_reset_icon);
        resetText = (TextView) view.findViewById(R.id.camera_settings_reset_text);
        resetTabLayout = (LinearLayout) view.findViewById(R.id.camera_settings_reset_layout);

        //Flip horizontal and vertical
        flipHorizontal = (ImageView) view.findViewById(R.id.camera_settings_flip_horizontal);
        flipHorizontalText = (TextView) view.findViewById(R.id.camera_settings_flip_horizontal_text);
        flipVertical = (ImageView) view.findViewById(R.id.camera_settings_flip_vertical);
        flipVerticalText = (TextView) view.findViewById(R.id.camera_settings_flip_vertical_text);

        //SeekBar, progress Text and SeekBar Layout of all the tab layouts
        seekBarText = (TextView) view.findViewById(R.id.camera_settings_seek_bar_progress);
        seekBar = (SeekBar) view.findViewById(R.id.camera_settings_seek_bar);
        orientationLayout = (LinearLayout) view.findViewById(R.id.orientation_layout);
        infraRedLayout = (ViewGroup) view.findViewById(R.id.infra_red_layout);
        infraRedProLayout = (RelativeLayout) view.findViewById(R.id.infra_red_pro_layout);
        exposureLayout = (ViewGroup) view.findViewById(R.id.exposure_layout);
        focusLayout = (ViewGroup) view.findViewById(R.id.focus_layout);
        wdrLayout = (ViewGroup) view.findViewById(R.id.wdr_layout);
        resetLayout = (LinearLayout) view.findViewById(R.id.reset_layout);
        resetLayoutButton = (LinearLayout) view.findViewById(R.id.reset_layout_button);
        resetButtonText = (TextView) view.findViewById(R.id.reset_button_text);
        resetButtonImage = (ImageView) view.findViewById(R.id.reset_button);

        notStreamText = (TextView) view.findViewById(R.id.not_stream_text);

        infraRedProBar = (SeekBar) view.findViewById(R.id.camera_settings_infra_red_pro_bar);
        infraRedProBarProgress = (TextView) view.findViewById(R.id.camera_settings_infra_red_pro_bar_progress);

        infraRedAuto = (TextView) view.findViewById(R.id.infra_red_auto_text_view);
        infraRedOn = (TextView) view.findViewById(R.id.infra_red_on_text_view);
        infraRedOff = (TextView) view.findViewById(R.id.infra_red_off_text_view);

        exposureAuto = (TextView) view.findViewById(R.id.exposure_auto_text_view);
        exposure50 = (TextView) view.findViewById(R.id.exposure_50_hz_text_view);
        exposure60 = (TextView) view.findViewById(R.id.exposure_60_hz_text_view);

        wdrLowest = (TextView) view.findViewById(R.id.wdr_lowest_text_view);
        wdrLow = (TextView)view.findViewById(R.id.wdr_low_text_view);
        wdrMid = (TextView)view.findViewById(R.id.wdr_mid_text_view);
        wdrHigh = (TextView)view.findViewById(R.id.wdr_high_text_view);

        infraRedProAuto = (TextView)view.findViewById(R.id.infra_red_pro_auto_text);
        infraRedProAutoImage = (ImageView)view.findViewById(R.id.infra_red_pro_auto_image);
        infraRedProManual = (ImageView)view.findViewById(R.id.infra_red_pro_manual_image);
        infraRedProManualText = (TextView)view.findViewById(R.id.infra_red_pro_manual_text);

        focusManual = (TextView)view.findViewById(R.id.focus_manual_text_view);
        focusAuto = (TextView)view.findViewById(R.id.focus_auto_text_view);
        focusZoomTriggered = (TextView)view.findViewById(R.id.focus_zoom_triggered_text_view);

        // Needs mCamera and the tab layouts found above.
        setScrollVisibility();

        // toggleLayout is found after the visibility pass, but still before addListeners attaches
        // the layout-change listener to it.
        toggleLayout = (ViewGroup)view.findViewById(R.id.toggle_layout);
    }

    /**
     * Each known model string decides which of the infra-red, gamma, WDR, exposure, focus and zoom
     * tabs are visible. The brightness, contrast, hue, saturation, sharpness, denoise, orientation
     * and reset tabs are never touched here.
     */
    private void setScrollVisibility() {
        // A switch on a String throws NullPointerException when getModel() returns null.
        switch (mCamera.getModel()) {
            case "UVC G3 Dome":
                infraRedTabLayout.setVisibility(View.VISIBLE);
                gammaLayout.setVisibility(View.GONE);
                wdrTabLayout.setVisibility(View.VISIBLE);
                AutoExposureTabLayout.setVisibility(View.VISIBLE);
                focusAutoTabLayout.setVisibility(View.GONE);
                zoomTabLayout.setVisibility(View.GONE);
                break;

            case "UVC G3":
                infraRedTabLayout.setVisibility(View.VISIBLE);
                gammaLayout.setVisibility(View.GONE);
                wdrTabLayout.setVisibility(View.VISIBLE);
                AutoExposureTabLayout.setVisibility(View.VISIBLE);
                focusAutoTabLayout.setVisibility(View.GONE);
                zoomTabLayout.setVisibility(View.GONE);
                break;

            case "UVC Micro":
                infraRedTabLayout.setVisibility(View.VISIBLE);
                gammaLayout.setVisibility(View.GONE);
                wdrTabLayout.setVisibility(View.VISIBLE);
                AutoExposureTabLayout.setVisibility(View.VISIBLE);
                focusAutoTabLayout.setVisibility(View.GONE);
                zoomTabLayout.setVisibility(View.GONE);
                break;

            // This is the only case that shows the focus and zoom tabs. The same model string is
            // the one loadData routes to infraRedProLayout.
            case "UVC Pro":
                AutoExposureTabLayout.setVisibility(View.VISIBLE);
                infraRedTabLayout.setVisibility(View.VISIBLE);
                gammaLayout.setVisibility(View.GONE);
                wdrTabLayout.setVisibility(View.VISIBLE);
                focusAutoTabLayout.setVisibility(View.VISIBLE);
                zoomTabLayout.setVisibility(View.VISIBLE);
                break;

            case "UVC Dome":
                AutoExposureTabLayout.setVisibility(View.VISIBLE);
                infraRedTabLayout.setVisibility(View.VISIBLE);
                gammaLayout.setVisibility(View.GONE);
                wdrTabLayout.setVisibility(View.VISIBLE);
                focusAutoTabLayout.setVisibility(View.GONE);
                zoomTabLayout.setVisibility(View.GONE);
                break;

            case "UVC":
                infraRedTabLayout.setVisibility(View.VISIBLE);
                AutoExposureTabLayout.setVisibility(View.VISIBLE);
                gammaLayout.setVisibility(View.GONE);
                wdrTabLayout.setVisibility(View.VISIBLE);
                focusAutoTabLayout.setVisibility(View.GONE);
                zoomTabLayout.setVisibility(View.GONE);
                break;

            case "airCam Mini":
                infraRedTabLayout.setVisibility(View.GONE);
                AutoExposureTabLayout.setVisibility(View.GONE);
                gammaLayout.setVisibility(View.VISIBLE);
                wdrTabLayout.setVisibility(View.GONE);
                focusAutoTabLayout.setVisibility(View.GONE);
                zoomTabLayout.setVisibility(View.GONE);
                break;

            case "airCam Dome":
                infraRedTabLayout.setVisibility(View.GONE);
                gammaLayout.setVisibility(View.VISIBLE);
                AutoExposureTabLayout.setVisibility(View.GONE);
                wdrTabLayout.setVisibility(View.GONE);
                focusAutoTabLayout.setVisibility(View.GONE);
                zoomTabLayout.setVisibility(View.GONE);
                break;

            case "UVC G3 Micro":
                infraRedTabLayout.setVisibility(View.VISIBLE);
                gammaLayout.setVisibility(View.VISIBLE);
                wdrTabLayout.setVisibility(View.GONE);
                AutoExposureTabLayout.setVisibility(View.GONE);
                focusAutoTabLayout.setVisibility(View.GONE);
                zoomTabLayout.setVisibility(View.GONE);
                break;

            case "UVC G3 Flex":
                infraRedTabLayout.setVisibility(View.VISIBLE);
                gammaLayout.setVisibility(View.VISIBLE);
                wdrTabLayout.setVisibility(View.GONE);
                AutoExposureTabLayout.setVisibility(View.GONE);
                focusAutoTabLayout.setVisibility(View.GONE);
                zoomTabLayout.setVisibility(View.GONE);
                break;

            // Unknown models show only the gamma tab among the optional ones.
            default:
                infraRedTabLayout.setVisibility(View.GONE);
                gammaLayout.setVisibility(View.VISIBLE);
                wdrTabLayout.setVisibility(View.GONE);
                AutoExposureTabLayout.setVisibility(View.GONE);
                focusAutoTabLayout.setVisibility(View.GONE);
                zoomTabLayout.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Sets the same typeface on each tab label and on the reset and flip labels. The option
     * buttons inside the panels keep the typeface from the layout.
     */
    private void setFont() {

        fontManager.setTypefaceForView(FontManager.FontName.FONT_LATO_REGULAR, brightnessText);
        fontManager.setTypefaceForView(FontManager.FontName.FONT_LATO_REGULAR, contrastText);
        fontManager.setTypefaceForView(FontManager.FontName.FONT_LATO_REGULAR, hueText);
        fontManager.setTypefaceForView(FontManager.FontName.FONT_LATO_REGULAR, saturationText);
        fontManager.setTypefaceForView(FontManager.FontName.FONT_LATO_REGULAR, gammaText);
        fontManager.setTypefaceForView(FontManager.FontName.FONT_LATO_REGULAR, sharpnessText);
        fontManager.setTypefaceForView(FontManager.FontName.FONT_LATO_REGULAR, denoiseText);
        fontManager.setTypefaceForView(FontManager.FontName.FONT_LATO_REGULAR, orientationText);
        fontManager.setTypefaceForView(FontManager.FontName.FONT_LATO_REGULAR, resetText);
        fontManager.setTypefaceForView(FontManager.FontName.FONT_LATO_REGULAR, resetButtonText);
        fontManager.setTypefaceForView(FontManager.FontName.FONT_LATO_REGULAR, flipHorizontalText);
        fontManager.setTypefaceForView(FontManager.FontName.FONT_LATO_REGULAR, flipVerticalText);
        fontManager.setTypefaceForView(FontManager.FontName.FONT_LATO_REGULAR, notStreamText);

    }

    /**
     * Scrolls the tab strip so the active tab sits near the start. The offset is active*tabWidth -
     * tabWidth - 3/5 of tabWidth, where every tab is assumed to be as wide as the brightness tab.
     */
    private void autoScroll(final int active) {

        int brightnessWidth = brightnessLayout.getWidth();

        // For the model ids 3 and 4, and for id 5 from tab index 5 onward, the position is counted
        // one tab earlier.
        if (cameraModelID == 3 || cameraModelID == 4 || (cameraModelID == 5 && active >= 5)){
            // Example: tab width 100 and active 4 give 3*100 - 100 - 60 = 140. A negative result,
            // as for the first tabs, is clamped to 0 by smoothScrollTo.
            if (verticalScrollView != null)
                verticalScrollView.smoothScrollTo(0, (active-1)*brightnessWidth - brightnessWidth - brightnessWidth*3/5);
            else if (horizontalScrollView != null)
                horizontalScrollView.smoothScrollTo((active-1)*brightnessWidth - brightnessWidth - brightnessWidth*3/5, 0);
        }
        else {
            // Example: tab width 100 and active 4 give 4*100 - 100 - 60 = 240. Before the first
            // layout the width is 0, so the target is 0.
            if (verticalScrollView != null)
                verticalScrollView.smoothScrollTo(0, active*brightnessWidth - brightnessWidth - brightnessWidth*3/5);
            else if (horizontalScrollView != null)
                horizontalScrollView.smoothScrollTo(active*brightnessWidth - brightnessWidth - brightnessWidth*3/5, 0);
        }

    }

    /**
     * Redraws the whole settings screen from mCamera's JSON for the current activeIcon. The
     * animation flag only decides whether the tab strip scrolls.
     */
    private void loadData(final boolean animation) {
        JSONObject settingsObject;
        setColorInitial();
        // Cleared by onResetClicked; loading new data makes the reset button usable again.
        resetLayoutButton.setEnabled(true);
        try {
            // A camera JSON without "ispSettings" jumps to the catch before any panel is shown,
            // leaving the panels as they were.
            settingsObject = mCamera.getJson().getJSONObject("ispSettings");
            if (animation)
                autoScroll(activeIcon);
            // Every case hides all panels first and then shows only its own, so at most one panel
            // is visible.
            switch (activeIcon) {
                case BRIGHTNESS_ICON:
                    setGoneVisibilityLayout();
                    seekBarText.setVisibility(View.VISIBLE);
                    seekBar.setVisibility(View.VISIBLE);
                    brightnessIcon.setColorFilter(getResources().getColor(R.color.black));
                    brightnessText.setTextColor(getResources().getColor(R.color.black));
                    // getInt throws JSONException for a missing key; the catch then resets the
                    // slider to 0.
                    seekNumber = settingsObject.getInt("brightness");
                    // setProgress also fires the slider's onProgressChanged, which updates and
                    // moves the label. It does not fire onStopTrackingTouch, so loading never
                    // saves anything.
                    seekBar.setProgress(seekNumber);
                    break;
                case CONTRAST_ICON:
                    setGoneVisibilityLayout();
                    seekBarText.setVisibility(View.VISIBLE);
                    seekBar.setVisibility(View.VISIBLE);
                    contrastIcon.setColorFilter(getResources().getColor(R.color.black));
                    contrastText.setTextColor(getResources().getColor(R.color.black));
                    seekNumber = settingsObject.getInt("contrast");
                    seekBar.setProgress(seekNumber);
                    break;
                case HUE_ICON:
                    setGoneVisibilityLayout();
                    seekBarText.setVisibility(View.VISIBLE);
                    seekBar.setVisibility(View.VISIBLE);
                    hueIcon.setColorFilter(getResources().getColor(R.color.black));
                    hueText.setTextColor(getResources().getColor(R.color.black));
                    seekNumber = settingsObject.getInt("hue");
                    seekBar.setProgress(seekNumber);
                    break;
                case SATURATION_ICON:
                    setGoneVisibilityLayout();
                    seekBarText.setVisibility(View.VISIBLE);
                    seekBar.setVisibility(View.VISIBLE);
                    saturationIcon.setColorFilter(getResources().getColor(R.color.black));
                    saturationText.setTextColor(getResources().getColor(R.color.black));
                    seekNumber = settingsObject.getInt("saturation");
                    seekBar.setProgress(seekNumber);
                    break;
                case GAMMA_ICON:
                    setGoneVisibilityLayout();
                    seekBarText.setVisibility(View.VISIBLE);
                    seekBar.setVisibility(View.VISIBLE);
                    gammaIcon.setColorFilter(getResources().getColor(R.color.black));
                    gammaText.setTextColor(getResources().getColor(R.color.black));
                    seekNumber = settingsObject.getInt("gamma");
                    seekBar.setProgress(seekNumber);
                    break;
                case SHARPNESS_ICON:
                    setGoneVisibilityLayout();
                    seekBarText.setVisibility(View.VISIBLE);
                    seekBar.setVisibility(View.VISIBLE);
                    sharpnessIcon.setColorFilter(getResources().getColor(R.color.black));
                    sharpnessText.setTextColor(getResources().getColor(R.color.black));
                    seekNumber = settingsObject.getInt("sharpness");
                    seekBar.setProgress(seekNumber);
                    break;
                case DENOISE_ICON:
                    setGoneVisibilityLayout();
                    seekBarText.setVisibility(View.VISIBLE);
                    seekBar.setVisibility(View.VISIBLE);
                    denoiseIcon.setColorFilter(getResources().getColor(R.color.black));
                    denoiseText.setTextColor(getResources().getColor(R.color.black));
                    seekNumber = settingsObject.getInt("denoise");
                    seekBar.setProgress(seekNumber);
                    break;
                // The mirror and flip highlights were already set by setColorOrientation in
                // setColorInitial.
                case ORIENTATION_ICON:
                    setGoneVisibilityLayout();
                    orientationLayout.setVisibility(View.VISIBLE);
                    orientationIcon.setColorFilter(getResources().getColor(R.color.black));
                    orientationText.setTextColor(getResources().getColor(R.color.black));

                    break;
                case INFRA_RED_ICON:
                    setGoneVisibilityLayout();
                    infraRedIcon.setColorFilter(getResources().getColor(R.color.black));
                    infraRedText.setTextColor(getResources().getColor(R.color.black));
                    // Must match the model string that setScrollVisibility gives focus and zoom
                    // tabs, so the pro panel and the level slider appear for that model only.
                    if (mCamera.getModel().equals("UVC Pro")){
                        infraRedLayout.setVisibility(View.GONE);
                        infraRedProLayout.setVisibility(View.VISIBLE);
                    }
                    else {
                        infraRedProLayout.setVisibility(View.GONE);
                        infraRedLayout.setVisibility(View.VISIBLE);
                    }
                    // Repeats the call made by setColorInitial; it does not touch the pro panel's
                    // colors.
                    setColorInfraRed();
                    break;
                case EXPOSURE_ICON:
                    setGoneVisibilityLayout();
                    AutoExposureIcon.setColorFilter(getResources().getColor(R.color.black));
                    AutoExposureText.setTextColor(getResources().getColor(R.color.black));
                    exposureLayout.setVisibility(View.VISIBLE);
                    break;
                case FOCUS_ICON:
                    setGoneVisibilityLayout();
                    focusAutoIcon.setColorFilter(getResources().getColor(R.color.black));
                    focusAutoText.setTextColor(getResources().getColor(R.color.black));
                    focusLayout.setVisibility(View.VISIBLE);
                    setColorFocusMode();
                    break;
                // Zoom shares the common slider; onStopTrackingTouch writes it to "zoomPosition"
                // while this tab is active.
                case ZOOM_ICON:
                    setGoneVisibilityLayout();
                    seekBar.setVisibility(View.VISIBLE);
                    seekBarText.setVisibility(View.VISIBLE);
                    zoomIcon.setColorFilter(getResources().getColor(R.color.black));
                    zoomText.setTextColor(getResources().getColor(R.color.black));
                    seekNumber = settingsObject.getInt("zoomPosition");
                    seekBar.setProgress(seekNumber);
                    break;
                // The WDR highlight is redrawn again here. setWdr also writes the matched level
                // back into the JSON.
                case WDR_ICON:
                    setGoneVisibilityLayout();
                    wdrIcon.setColorFilter(getResources().getColor(R.color.black));
                    wdrText.setTextColor(getResources().getColor(R.color.black));
                    wdrLayout.setVisibility(View.VISIBLE);
                    setColorWdr();
                    break;
                // Shows only the reset panel, which holds the button bound to onResetClicked.
                case RESET_ICON:
                    setGoneVisibilityLayout();
                    resetLayout.setVisibility(View.VISIBLE);
                    resetIcon.setColorFilter(getResources().getColor(R.color.black));
                    resetText.setTextColor(getResources().getColor(R.color.black));
                    break;
            }
        } catch (JSONException e) {
            // The toast shows the literal text "0".
            seekBar.setProgress(0);
            Toast.makeText(getActivity(), "0", Toast.LENGTH_LONG).show();
        }


    }

    /**
     * Hides the shared slider, its label and every sub-panel. Tab highlighting is left to
     * setColor.
     */
    private void setGoneVisibilityLayout(){
        seekBarText.setVisibility(View.GONE);
        seekBar.setVisibility(View.GONE);
        orientationLayout.setVisibility(View.GONE);
        resetLayout.setVisibility(View.GONE);
        infraRedLayout.setVisibility(View.GONE);
        exposureLayout.setVisibility(View.GONE);
        wdrLayout.setVisibility(View.GONE);
        infraRedProLayout.setVisibility(View.GONE);
        focusLayout.setVisibility(View.GONE);
    }

    /**
     * Resets every tab icon and label to gray, so only the active tab ends up black after
     * loadData.
     */
    private void setColor() {

        brightnessIcon.setColorFilter(getResources().getColor(R.color.gray));
        brightnessText.setTextColor(getResources().getColor(R.color.gray));
        contrastIcon.setColorFilter(getResources().getColor(R.color.gray));
        contrastText.setTextColor(getResources().getColor(R.color.gray));
        hueIcon.setColorFilter(getResources().getColor(R.color.gray));
        hueText.setTextColor(getResources().getColor(R.color.gray));
        saturationIcon.setColorFilter(getResources().getColor(R.color.gray));
        saturationText.setTextColor(getResources().getColor(R.color.gray));
        gammaIcon.setColorFilter(getResources().getColor(R.color.gray));
        gammaText.setTextColor(getResources().getColor(R.color.gray));
        sharpnessIcon.setColorFilter(getResources().getColor(R.color.gray));
        sharpnessText.setTextColor(getResources().getColor(R.color.gray));
        denoiseIcon.setColorFilter(getResources().getColor(R.color.gray));
        denoiseText.setTextColor(getResources().getColor(R.color.gray));
        orientationIcon.setColorFilter(getResources().getColor(R.color.gray));
        orientationText.setTextColor(getResources().getColor(R.color.gray));
        infraRedIcon.setColorFilter(getResources().getColor(R.color.gray));
        infraRedText.setTextColor(getResources().getColor(R.color.gray));
        zoomIcon.setColorFilter(getResources().getColor(R.color.gray));
        zoomText.setTextColor(getResources().getColor(R.color.gray));
        AutoExposureIcon.setColorFilter(getResources().getColor(R.color.gray));
        AutoExposureText.setTextColor(getResources().getColor(R.color.gray));
        focusAutoIcon.setColorFilter(getResources().getColor(R.color.gray));
        focusAutoText.setTextColor(getResources().getColor(R.color.gray));
        wdrIcon.setColorFilter(getResources().getColor(R.color.gray));
        wdrText.setTextColor(getResources().getColor(R.color.gray));
        resetIcon.setColorFilter(getResources().getColor(R.color.gray));
        resetText.setTextColor(getResources().getColor(R.color.gray));
        // The reset button's image is tinted white whatever the active tab.
        resetButtonImage.setColorFilter(getResources().getColor(R.color.white));

    }

    /**
     * Highlights the WDR button that matches "wdr": 0 is lowest, 1 low, 2 mid, and any other value
     * is treated as high.
     */
    private void setColorWdr(){
        JSONObject cameraJSON;
        int wdr;
        try {
            cameraJSON = mCamera.getJson().getJSONObject("ispSettings");
            wdr = cameraJSON.getInt("wdr");
            if (wdr == 0){
                setWdr(wdrLowest, 0);
            }
            else if (wdr == 1) {
                setWdr(wdrLow, 1);
            }
            else if (wdr == 2) {
                setWdr(wdrMid, 2);
            }
            else {
                // A value such as 5 or -1 lands here; setWdr then writes 3 into the local JSON
                // without saving it.
                setWdr(wdrHigh, 3);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Highlights the button for "focusMode". Any value other than auto, manual or ztrig, including
     * "none", clears every highlight.
     */
    private void setColorFocusMode() {
        JSONObject cameraJSON;
        String focusMode;
        try {
            cameraJSON = mCamera.getJson().getJSONObject("ispSettings");
            focusMode = cameraJSON.getString("focusMode");
            if (focusMode.equals(AUTO)){
                setColorFocus(focusAuto);
            }
            else if (focusMode.equals(MANUAL)){
                setColorFocus(focusManual);
            }
            else if (focusMode.equals(ZTRIG)){
                setColorFocus(focusZoomTriggered);
            }
            else {
                setColorFocus(null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Highlights the button for "aeMode": flick60, flick50 or auto. Any other value, such as
     * "none", leaves none highlighted.
     */
    private void setColorAutoExposure(){
        JSONObject cameraJSON;
        String mode;
        try {
            cameraJSON = mCamera.getJson().getJSONObject("ispSettings");
            mode = cameraJSON.getString("aeMode");
            if (mode.equals(FLICK_60)){
                setColorExposure(exposure60);
            }
            else if (mode.equals(FLICK_50)){
                setColorExposure(exposure50);
            }
            else if (mode.equals(AUTO)){
                setColorExposure(exposureAuto);
            }
            else{
                setColorExposure(null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Colors the pro panel's Auto/Manual controls from "irLedMode" and moves the level slider and
     * its label to "irLedLevel". Both keys are read before any change, so if either is missing
     * nothing is updated.
     */
    private void setColorInfraRedPro(){
        JSONObject cameraJSON;
        String mode;
        int infraRedProLevel;
        try {
            cameraJSON = mCamera.getJson().getJSONObject("ispSettings");
            mode = cameraJSON.getString("irLedMode");
            infraRedProLevel = cameraJSON.getInt("irLedLevel");
            if (mode.equals(AUTO)){
                infraRedProAuto.setTextColor(getResources().getColor(R.color.light_blue_motion));
                infraRedProManualText.setTextColor(getResources().getColor(R.color.background_login));
                infraRedProAutoImage.setColorFilter(getResources().getColor(R.color.light_blue_motion));
                infraRedProManual.setColorFilter(getResources().getColor(R.color.white));
            }
            else if (mode.equals(MANUAL)){
                infraRedProAuto.setTextColor(getResources().getColor(R.color.background_login));
                infraRedProManualText.setTextColor(getResources().getColor(R.color.light_blue_motion));
                infraRedProAutoImage.setColorFilter(getResources().getColor(R.color.white));
                infraRedProManual.setColorFilter(getResources().getColor(R.color.light_blue_motion));
            }
            else{
                infraRedProAuto.setTextColor(getResources().getColor(R.color.background_login));
                infraRedProManualText.setTextColor(getResources().getColor(R.color.background_login));
                infraRedProAutoImage.setColorFilter(getResources().getColor(R.color.white));
                infraRedProManual.setColorFilter(getResources().getColor(R.color.white));
            }

            // The slider's own listener sets the label as well; setSeekBarText then places it
            // again using the display width.
            infraRedProBar.setProgress(infraRedProLevel);
            setSeekBarText(infraRedProLevel);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the stored mode and level onto one of the three buttons. Auto is highlighted for "auto"
     * and for anything that is not manual with level 255 (On) or level 0 (Off), such as manual at
     * level 128.
     */
    private void setColorInfraRed(){
        JSONObject cameraJSON;
        String mode;
        int infraRedProLevel;
        try {
            cameraJSON = mCamera.getJson().getJSONObject("ispSettings");
            mode = cameraJSON.getString("irLedMode");
            infraRedProLevel = cameraJSON.getInt("irLedLevel");
            if (mode.equals(AUTO)){
                setColorImageInfraRed(infraRedAuto);
            }
            else if (mode.equals(MANUAL) && infraRedProLevel == 255){
                setColorImageInfraRed(infraRedOn);
            }
            else if (mode.equals(MANUAL) && infraRedProLevel == 0){
                setColorImageInfraRed(infraRedOff);
            }
            else{
                setColorImageInfraRed(infraRedAuto);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the pro slider's label to i and shifts it in proportion to i across the display width
     * minus 60 dp. The integer arithmetic drops any fraction.
     */
    private void setSeekBarText(final int i) {
        Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        float dp = 60;
        Resources r = getResources();
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
        // Example: a 1080 px display at density 3 gives px = 180, so minus = 900.
        int minus = display.getWidth() - (int)px;

        infraRedProBarProgress.setText(""+i+"");
        // Continuing the example, i = 128 with a max of 255 gives 900*128/255 = 451 px.
        infraRedProBarProgress.setTranslationX(minus * i / infraRedProBar.getMax());
    }

    /**
     * Wires every tab, option button and slider. It must run after the views are found and before
     * loadData sets slider values.
     */
    private void addListeners() {

        infraRedAuto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The level passed for Auto is 0; setInfraRed writes it only when switching into
                // auto from another state.
                setInfraRed(infraRedAuto, AUTO, 0);
            }
        });

        infraRedOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On is stored as manual mode at full level 255; Off below is manual mode at level
                // 0. setColorInfraRed reads them back the same way.
                setInfraRed(infraRedOn, MANUAL, 255);
            }
        });

        infraRedOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setInfraRed(infraRedOff, MANUAL, 0);
            }
        });

        infraRedProAutoImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The pro panel switches only the mode; its level comes from infraRedProBar.
                setModeToInfraRedPro(AUTO);

            }
        });

        infraRedProManual.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setModeToInfraRedPro(MANUAL);

            }
        });

        exposureAuto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the exposure option that is already selected sets "aeMode" to "none";
                // see setExposure.
                setExposure(exposureAuto, AUTO);
            }
        });

        exposure50.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setExposure(exposure50, FLICK_50);

            }
        });

        exposure60.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setExposure(exposure60, FLICK_60);
            }
        });

        wdrLowest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // setWdr only edits the JSON, so each WDR button saves the camera itself.
                setWdr(wdrLowest, 0);
                mNVRManager.saveCamera(mCamera);
            }
        });

        wdrLow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setWdr(wdrLow, 1);
                mNVRManager.saveCamera(mCamera);
            }
        });

        wdrMid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setWdr(wdrMid, 2);
                mNVRManager.saveCamera(mCamera);
            }
        });

        wdrHigh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setWdr(wdrHigh, 3);
                mNVRManager.saveCamera(mCamera);
            }
        });

        focusManual.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the focus option that is already selected sets "focusMode" to "none";
                // see setFocus.
                setFocus(focusManual, MANUAL);
            }
        });

        focusAuto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setFocus(focusAuto, AUTO);
            }
        });

        focusZoomTriggered.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setFocus(focusZoomTriggered, ZTRIG);
            }
        });

        brightnessLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tab clicks reload without scrolling, because the tapped tab is already on
                // screen.
                activeIcon = BRIGHTNESS_ICON;
                loadData(false);
            }
        });

        contrastLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activeIcon = CONTRAST_ICON;
                loadData(false);
            }
        });

        hueLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activeIcon = HUE_ICON;
                loadData(false);
            }
        });

        saturationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activeIcon = SATURATION_ICON;
                loadData(false);
            }
        });

        gammaLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activeIcon = GAMMA_ICON;
                loadData(false);
            }
        });

        sharpnessLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activeIcon = SHARPNESS_ICON;
                loadData(false);
            }
        });

        denoiseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activeIcon = DENOISE_ICON;
                loadData(false);
            }
        });

        orientationTabLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activeIcon = ORIENTATION_ICON;
                loadData(false);
            }
        });

        infraRedTabLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activeIcon = INFRA_RED_ICON;
                loadData(false);
            }
        });

        zoomTabLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activeIcon = ZOOM_ICON;
                loadData(false);
            }
        });

        AutoExposureTabLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activeIcon = EXPOSURE_ICON;
                loadData(false);
            }
        });

        focusAutoTabLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activeIcon = FOCUS_ICON;
                loadData(false);
            }
        });

        wdrTabLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activeIcon = WDR_ICON;
                loadData(false);
            }
        });

        resetTabLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activeIcon = RESET_ICON;
                loadData(false);
            }
        });

        // Toggles "mirror" between 0 and 1, saves the camera, and then redraws the highlights.
        flipHorizontal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                JSONObject cameraJSON = null;
                try {
                    cameraJSON = mCamera.getJson().getJSONObject("ispSettings");
                    // The toggle uses the mirror value cached by the last setColorOrientation, not
                    // a fresh read of the JSON.
                    if (mirror == 0) {
                        cameraJSON.put("mirror", 1);
                    }
                    else {
                        cameraJSON.put("mirror", 0);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The camera is saved even if the JSON edit threw.
                mNVRManager.saveCamera(mCamera);
                // Re-reading here refreshes the cached mirror, so the next tap toggles back.
                setColorOrientation();
            }
        });

        flipVertical.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                JSONObject cameraJSON;
                try {
                    cameraJSON = mCamera.getJson().getJSONObject("ispSettings");
                    // Toggles "flip" the same way, from the cached value.
                    if (flip == 0) {
                        cameraJSON.put("flip", 1);
                    }
                    else {
                        cameraJSON.put("flip", 0);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mNVRManager.saveCamera(mCamera);
                setColorOrientation();
            }
        });

        // Handles the pro infra-red level slider. The label follows every change, but the level is
        // saved only when the thumb is released.
        infraRedProBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Leading spaces pad single- and double-digit values toward three characters. For
                // example, 7 is shown as "  7" and 42 as " 42".
                if (progress < 10) {
                    infraRedProBarProgress.setText("  "+progress);
                }
                else if (progress < 100) {
                    infraRedProBarProgress.setText(" "+progress);
                }
                else {
                    infraRedProBarProgress.setText(""+progress);
                }
                float dp = 60;
                Resources r = getResources();
                float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
                // The offset is measured across toggleLayout's width minus 60 dp, unlike
                // setSeekBarText, which uses the full display width.
                int minus = toggleLayout.getWidth() - (int)px;

                infraRedProBarProgress.setTranslationX(minus * progress / seekBar.getMax());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                JSONObject cameraJSON;
                try {
                    cameraJSON = mCamera.getJson().getJSONObject("ispSettings");
                    // Writes "irLedLevel" without changing "irLedMode".
                    cameraJSON.put("irLedLevel", seekBar.getProgress());
                    mNVRManager.saveCamera(mCamera);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Handles the shared slider used by the brightness, contrast, hue, saturation, gamma,
        // sharpness, denoise and zoom tabs. The label is positioned with the same padding and
        // offset rules as the pro slider.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (progress < 10){
                    seekBarText.setText("  "+progress);
                }
                else if (progress < 100) {
                    seekBarText.setText(" "+progress);
                }
                else {
                    seekBarText.setText(""+progress);
                }
                float dp = 60;
                Resources r = getResources();
                float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
                int minus = toggleLayout.getWidth() - (int)px;

                // Example: a toggleLayout 1000 px wide at density 3 leaves 820 px. Progress 50 of
                // 100 moves the label 410 px.
                seekBarText.setTranslationX(minus * progress / seekBar.getMax());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            // Saves only when the thumb is released, so one drag produces a single saveCamera
            // call.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                JSONObject cameraJSON;
                int progress;
                try {
                    cameraJSON = mCamera.getJson().getJSONObject("ispSettings");
                    progress = seekBar.getProgress();
                    // activeIcon selects the JSON key. The slider is hidden on the other tabs, so
                    // their indices have no case here.
                    switch (activeIcon){
                        case BRIGHTNESS_ICON:
                            cameraJSON.put("brightness", progress);
                            break;
                        case CONTRAST_ICON:
                            cameraJSON.put("contrast", progress);
                            break;
                        case HUE_ICON:
                            cameraJSON.put("hue", progress);
                            break;
                        case SATURATION_ICON:
                            cameraJSON.put("saturation", progress);
                            break;
                        case GAMMA_ICON:
                            // The gamma value is stored as progress modulo 20.
                            cameraJSON.put("gamma", progress%20);
                            break;
                        case SHARPNESS_ICON:
                            cameraJSON.put("sharpness", progress);
                            break;
                        case DENOISE_ICON:
                            cameraJSON.put("denoise", progress);
                            break;
                        case ZOOM_ICON:
                            cameraJSON.put("zoomPosition", progress);
                            break;
                    }
                    mNVRManager.saveCamera(mCamera);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // Before the first layout, toggleLayout's width is 0, so labels placed during loadData get
        // a negative offset. This listener repositions both labels once real widths exist.
        toggleLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {

                float dp = 60;
                Resources r = getResources();
                float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
                int minus = toggleLayout.getWidth() - (int)px;

                int pro = seekBar.getProgress();
                seekBarText.setTranslationX(minus * pro / seekBar.getMax());

                int proInfra = infraRedProBar.getProgress();
                infraRedProBarProgress.setTranslationX(minus * proInfra / infraRedProBar.getMax());

                // Removing itself makes this a one-time correction after the first layout; later
                // label moves come from the slider listeners.
                toggleLayout.removeOnLayoutChangeListener(this);
            }
        });
    }

    /**
     * Reads "mirror" and "flip", caches them in the fields, and highlights each flip button whose
     * value is 1. Any other value shows it as off.
     */
    private void setColorOrientation() {
        JSONObject cameraJSON;
        try {
            cameraJSON = mCamera.getJson().getJSONObject("ispSettings");
            mirror = cameraJSON.getInt("mirror");
            flip = cameraJSON.getInt("flip");
            if (mirror == 1) {
                flipHorizontal.setColorFilter(getResources().getColor(R.color.light_blue_motion));
                flipHorizontalText.setTextColor(getResources().getColor(R.color.light_blue_motion));
            }
            else {
                flipHorizontal.setColorFilter(getResources().getColor(R.color.white));
                flipHorizontalText.setTextColor(getResources().getColor(R.color.background_login));
            }
            if (flip == 1) {
                flipVertical.setColorFilter(getResources().getColor(R.color.light_blue_motion));
                flipVerticalText.setTextColor(getResources().getColor(R.color.light_blue_motion));
            }
            else {
                flipVertical.setColorFilter(getResources().getColor(R.color.white));
                flipVerticalText.setTextColor(getResources().getColor(R.color.background_login));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    /**
     * Slides a layout down from one of its own heights above into place over 1000 ms.
     */
    private void animation(LinearLayout layout) {
        TranslateAnimation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, -1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        animation.setDuration(1000);
        layout.startAnimation(animation);
    }

    /**
     * Sets infra-red mode and level from the Auto, On and Off buttons. Tapping the option that is
     * already active returns the mode to auto, and each branch saves the camera.
     */
    private void setInfraRed(TextView textView, String mode, int pro) {
        JSONObject cameraJSON;
        try {
            cameraJSON = mCamera.getJson().getJSONObject("ispSettings");
            // This counts as a match when the mode is equal and, for manual, the level is equal
            // too. For example, manual at level 255 plus a tap on On matches, while the same state
            // plus a tap on Off does not.
            if (cameraJSON.getString("irLedMode").equals(mode)
                    && (AUTO.equals(mode) || cameraJSON.getInt("irLedLevel") == pro)) {
                // Only the mode changes on this path; the stored level stays as it was.
                cameraJSON.put("irLedMode", AUTO);
                mNVRManager.saveCamera(mCamera);
                setColorImageInfraRed(infraRedAuto);
            } else {
                cameraJSON.put("irLedMode", mode);
                cameraJSON.put("irLedLevel", pro);
                mNVRManager.saveCamera(mCamera);
                setColorImageInfraRed(textView);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws every exposure option as unselected, then fills the given one. A null argument leaves
     * all of them unselected.
     */
    private void setColorExposure(TextView exposureTextView) {
        exposureAuto.setTextColor(getResources().getColor(R.color.light_blue));
        exposureAuto.setBackground(getResources().getDrawable(R.drawable.background_infra_red));
        exposure50.setTextColor(getResources().getColor(R.color.light_blue));
        exposure50.setBackground(getResources().getDrawable(R.drawable.background_infra_red));
        exposure60.setTextColor(getResources().getColor(R.color.light_blue));
        exposure60.setBackground(getResources().getDrawable(R.drawable.background_infra_red));
        if (exposureTextView != null){
            exposureTextView.setTextColor(getResources().getColor(R.color.white));
            exposureTextView.setBackground(getResources().getDrawable(R.drawable.background_infra_red_filled));
        }
    }

    /**
     * Highlights textView as the only selected WDR option and writes progress to "wdr". It does
     * not save; the callers that need a save do it themselves.
     */
    private void setWdr(TextView textView, int progress) {

        wdrLowest.setTextColor(getResources().getColor(R.color.light_blue));
        wdrLowest.setBackground(getResources().getDrawable(R.drawable.background_infra_red));
        wdrLow.setTextColor(getResources().getColor(R.color.light_blue));
        wdrLow.setBackground(getResources().getDrawable(R.drawable.background_infra_red));
        wdrMid.setTextColor(getResources().getColor(R.color.light_blue));
        wdrMid.setBackground(getResources().getDrawable(R.drawable.background_infra_red));
        wdrHigh.setTextColor(getResources().getColor(R.color.light_blue));
        wdrHigh.setBackground(getResources().getDrawable(R.drawable.background_infra_red));
        textView.setTextColor(getResources().getColor(R.color.white));
        textView.setBackground(getResources().getDrawable(R.drawable.background_infra_red_filled));

        JSONObject cameraJSON;
        try {
            cameraJSON = mCamera.getJson().getJSONObject("ispSettings");
            // Runs for both user taps and setColorWdr's redraw, so the in-memory JSON always holds
            // the level that is shown.
            cameraJSON.put("wdr", progress);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws every focus option as unselected, then fills the given one. A null argument leaves all
     * of them unselected.
     */
    private void setColorFocus(TextView focusTextView) {
        focusManual.setBackground(getResources().getDrawable(R.drawable.background_infra_red));
        focusManual.setTextColor(getResources().getColor(R.color.light_blue));
        focusAuto.setTextColor(getResources().getColor(R.color.light_blue));
        focusAuto.setBackground(getResources().getDrawable(R.drawable.background_infra_red));
        focusZoomTriggered.setTextColor(getResources().getColor(R.color.light_blue));
        focusZoomTriggered.setBackground(getResources().getDrawable(R.drawable.background_infra_red));

        if (focusTextView != null){
            focusTextView.setTextColor(getResources().getColor(R.color.white));
            focusTextView.setBackground(getResources().getDrawable(R.drawable.background_infra_red_filled));
        }
    }

    /**
     * Tapping the exposure option that is already active clears "aeMode" to "none"; any other tap
     * stores its mode. Each branch saves the camera and redraws the buttons.
     */
    private void setExposure(TextView textView, String mode) {
        JSONObject cameraJSON;
        try {
            cameraJSON = mCamera.getJson().getJSONObject("ispSettings");
            String aeMode = cameraJSON.getString("aeMode");
            if (aeMode != null && aeMode.equals(mode)) {
                cameraJSON.put("aeMode", "none");
                mNVRManager.saveCamera(mCamera);
                setColorExposure(null);
            } else {
                cameraJSON.put("aeMode", mode);
                mNVRManager.saveCamera(mCamera);
                setColorExposure(textView);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same toggle rule as setExposure, applied to "focusMode".
     */
    private void setFocus(TextView textView, String mode) {

        JSONObject cameraJSON = null;
        try {
            cameraJSON = mCamera.getJson().getJSONObject("ispSettings");
            if (cameraJSON.getString("focusMode").equals(mode)) {
                cameraJSON.put("focusMode", NONE_MINUSCULA);
                mNVRManager.saveCamera(mCamera);
                setColorFocus(null);

            } else {
                cameraJSON.put("focusMode", mode);
                mNVRManager.saveCamera(mCamera);
                setColorFocus(textView);

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Same toggle rule for the pro panel: tapping the active mode stores "none" in "irLedMode",
     * and either branch saves and recolors.
     */
    private void setModeToInfraRedPro(String mode) {
        JSONObject cameraJSON;
        try {
            cameraJSON = mCamera.getJson().getJSONObject("ispSettings");
            if (cameraJSON.getString("irLedMode").equals(mode)) {
                cameraJSON.put("irLedMode", NONE_MINUSCULA);
                mNVRManager.saveCamera(mCamera);
                setColorImageInfraRedPro(NONE_MINUSCULA);
            } else {
                cameraJSON.put("irLedMode", mode);
                mNVRManager.saveCamera(mCamera);
                setColorImageInfraRedPro(mode);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Colors the pro Auto/Manual controls for the given mode without reading the JSON. "none" or
     * any other value shows both as off.
     */
    private void setColorImageInfraRedPro(String mode) {
        if (mode.equals(AUTO)){
            infraRedProAuto.setTextColor(getResources().getColor(R.color.light_blue));
            infraRedProManualText.setTextColor(getResources().getColor(R.color.background_login));
            infraRedProAutoImage.setColorFilter(getResources().getColor(R.color.light_blue));
            infraRedProManual.setColorFilter(getResources().getColor(R.color.white));
        }
        else if (mode.equals(MANUAL)){
            infraRedProAuto.setTextColor(getResources().getColor(R.color.background_login));
            infraRedProManualText.setTextColor(getResources().getColor(R.color.light_blue));
            infraRedProAutoImage.setColorFilter(getResources().getColor(R.color.white));
            infraRedProManual.setColorFilter(getResources().getColor(R.color.light_blue));
        }
        else{
            infraRedProAuto.setTextColor(getResources().getColor(R.color.background_login));
            infraRedProManualText.setTextColor(getResources().getColor(R.color.background_login));
            infraRedProAutoImage.setColorFilter(getResources().getColor(R.color.white));
            infraRedProManual.setColorFilter(getResources().getColor(R.color.white));
        }
    }

    /**
     * Draws all three Auto/On/Off buttons as unselected, then fills the given one. A null argument
     * leaves all three unselected.
     */
    private void setColorImageInfraRed(TextView textView) {
        infraRedAuto.setTextColor(getResources().getColor(R.color.light_blue));
        infraRedAuto.setBackground(getResources().getDrawable(R.drawable.background_infra_red));
        infraRedOn.setTextColor(getResources().getColor(R.color.light_blue));
        infraRedOn.setBackground(getResources().getDrawable(R.drawable.background_infra_red));
        infraRedOff.setTextColor(getResources().getColor(R.color.light_blue));
        infraRedOff.setBackground(getResources().getDrawable(R.drawable.background_infra_red));

        if (textView != null){
            textView.setTextColor(getResources().getColor(R.color.white));
            textView.setBackground(getResources().getDrawable(R.drawable.background_infra_red_filled));
        }
    }
}
