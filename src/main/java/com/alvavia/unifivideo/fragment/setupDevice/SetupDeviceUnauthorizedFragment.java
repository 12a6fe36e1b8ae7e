/*
 * Collects a camera username and password during device setup, signs in to the camera, and passes
 * the enriched setup info to the naming step. The setup info comes in a parcelable under one key,
 * from saved state or arguments, and is written back on save, so values set here survive
 * recreation. Continue or Enter calls continueClicked, which validates input and sends a login
 * request chosen by API version. The reply reaches one of two handler fields. On success, the
 * camera's JSON reply is parsed and an event posted on the UI bus shows the next fragment with the
 * same bundle key.
 */
package com.alvavia.unifivideo.fragment.setupDevice;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.squareup.otto.Subscribe;
import com.alvavia.unifivideo.R;
import com.alvavia.unifivideo.entity.CameraSetupInfo;
import com.alvavia.unifivideo.exception.UnauthorizedException;
import com.alvavia.unifivideo.fragment.BaseFragment;
import com.alvavia.unifivideo.net.service.CameraService;
import com.alvavia.unifivideo.otto.event.ActionBarEvent;
import com.alvavia.unifivideo.otto.event.ShowFragmentEvent;
import com.alvavia.unifivideo.util.AlertUtils;
import com.alvavia.unifivideo.util.FontManager;
import com.alvavia.unifivideo.util.JSONUtils;
import com.alvavia.unifivideo.util.NetworkUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import javax.inject.Inject;

import org.json.JSONObject;

import retrofit.client.Response;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import timber.log.Timber;

/**
 * The inject adapter sets mCameraService and then injects the BaseFragment members. The view
 * binding fills the four view fields in onCreateView and clears them on unbind.
 */
public class SetupDeviceUnauthorizedFragment extends BaseFragment {

    @Inject
    CameraService mCameraService;

    TextView mTitleText;

    EditText mUsernameText;

    EditText mPasswordText;

    Button mContinueButton;

    /**
     * Shared by continueClicked and both handlers, and changed in place with credentials and
     * camera details before it is parcelled forward.
     */
    private CameraSetupInfo mCameraSetupInfo;
    private Drawable greyBackground;
    private Drawable blueBackground;

    public static SetupDeviceUnauthorizedFragment newInstance(Bundle bundle) {
        SetupDeviceUnauthorizedFragment fragment = new SetupDeviceUnauthorizedFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state wins over the arguments, so a recreated fragment keeps details gathered
        // after it was first shown.
        if (savedInstanceState != null) {
            mCameraSetupInfo = savedInstanceState.getParcelable("CAMERA_SETUP_INFO");
        } else if (getArguments() != null) {
            mCameraSetupInfo = getArguments().getParcelable("CAMERA_SETUP_INFO");
        }

        // SRC_ATOP keeps the grey drawable's shape and alpha but paints it in the gray colour. The
        // blue drawable is used untinted.
        PorterDuff.Mode filterMode = PorterDuff.Mode.SRC_ATOP;
        blueBackground = getResources().getDrawable(R.drawable.btn_small_rect);
        greyBackground = getResources().getDrawable(R.drawable.btn_small_rect_to_grey);
        greyBackground.setColorFilter(getResources().getColor(R.color.gray), filterMode);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View droneSetup = inflater.inflate(R.layout.fragment_setup_device_unauthorized, container, false);

        // Must run before the key listener is set, since it fills mPasswordText. It also wires the
        // Continue button to continueClicked.
        ButterKnife.bind(this, droneSetup);

        mPasswordText.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter with a non-empty password submits only on key-down, so the matching key-up
                // does not send a second login, and returning false leaves the event unconsumed.
                // Enter on an empty password returns true, which swallows it without submitting.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (mPasswordText.getText().length() > 0) {
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            continueClicked();
                        }

                        return false;
                    } else {
                        return true;
                    }
                }
                return false;
            }
        });

        return droneSetup;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the key onCreate reads first, so credentials already stored on the info are
        // restored too.
        outState.putParcelable("CAMERA_SETUP_INFO", mCameraSetupInfo);
    }

    /**
     * The button is disabled first so repeated taps cannot start parallel logins. Validation
     * failures and the catch re-enable it. Once a request has started, only the error handler or a
     * failing success handler turns it back on.
     */
    public void continueClicked() {
        try {
            mContinueButton.setEnabled(false);

            if (TextUtils.isEmpty(mUsernameText.getText())) {
                AlertUtils.showAlert(getActivity(), getString(R.string.validation_error), getString(R.string.setup_device_unauthorized_enter_username), null);
                mContinueButton.setEnabled(true);
                return;
            }

            if (TextUtils.isEmpty(mPasswordText.getText())) {
                AlertUtils.showAlert(getActivity(), getString(R.string.validation_error), getString(R.string.setup_device_unauthorized_enter_password), null);
                mContinueButton.setEnabled(true);
                return;
            }

            // Stored before the request, so the credentials travel in the bundle to later steps
            // and into saved state.
            mCameraSetupInfo.setCameraUserName(mUsernameText.getText().toString());
            mCameraSetupInfo.setCameraPassword(mPasswordText.getText().toString());

            JSONObject loginObj = new JSONObject();
            loginObj.put("username", mCameraSetupInfo.getCameraUserName());
            loginObj.put("password", mCameraSetupInfo.getCameraPassword());

            // API version 0 uses login0_1, as in SetupDeviceSelectCameraFragment; any other value
            // uses login1_0.
            if (mCameraSetupInfo.getCameraApiVersion() == CameraSetupInfo.CAMERA_API_0_1) {
                // Subscribed on the IO scheduler and observed on the main thread, so both handlers
                // may touch views. The request is first composed with the base class's
                // bindToLifecycle.
                mCameraService.login0_1(JSONUtils.convertToTypedInput(loginObj))
                        .compose(bindToLifecycle())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe(loginActionHandler, loginErrorHandler);
            } else {
                mCameraService.login1_0(JSONUtils.convertToTypedInput(loginObj))
                        .compose(bindToLifecycle())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe(loginActionHandler, loginErrorHandler);
            }

        } catch (Exception ex) {
            // Any exception while building the JSON or starting the request, including a null
            // setup info, ends here and only re-enables the button, with no alert.
            Timber.e(ex, null);
            mContinueButton.setEnabled(true);
        }
    }

    protected Action1<Throwable> loginErrorHandler = new Action1<Throwable>() {
        @Override
        public void call(Throwable throwable) {
            mContinueButton.setEnabled(true);

            // Rejected credentials get a localized message and are not logged. Any other failure
            // is logged and its raw message shown.
            if (throwable instanceof UnauthorizedException) {
                AlertUtils.showToast(getActivity(), AlertUtils.ALERT_TYPE.ALERT, getString(R.string.error), getString(R.string.setup_device_unauthorized_invalid_login));
                return;
            }

            Timber.e(throwable, "%s", throwable.getMessage());
            AlertUtils.showToast(getActivity(), AlertUtils.ALERT_TYPE.ALERT, getString(R.string.application_error), throwable.getMessage());
        }
    };

    protected Action1<Response> loginActionHandler = new Action1<Response>() {
        @Override
        public void call(Response response) {
            try {

                // Lines are joined without separators. JSON stays valid because line breaks
                // between tokens are only whitespace.
                BufferedReader reader = new BufferedReader(new InputStreamReader(response.getBody().in()));
                StringBuilder out = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    out.append(line);
                }
                String loginJson = out.toString();

                JSONObject respJSON = new JSONObject(loginJson);
                // A missing key sets its field to null instead of keeping an old value. For a
                // reply of {"fwver":"a","model":"b"}, firmware and model are set and the MAC
                // address becomes null.
                mCameraSetupInfo.setFirmwareVersion(respJSON.has("fwver") ? respJSON.getString("fwver") : null);
                mCameraSetupInfo.setMacAddress(respJSON.has("mac") ? respJSON.getString("mac") : null);
                mCameraSetupInfo.setModel(respJSON.has("model") ? respJSON.getString("model") : null);

                Bundle bundle = new Bundle();
                bundle.putParcelable("CAMERA_SETUP_INFO", mCameraSetupInfo);
                // The button stays disabled on this path. The next fragment gets the updated info
                // under the same key.
                mUIBus.post(new ShowFragmentEvent(SetupDeviceNameFragment.newInstance(bundle)));

            } catch (Exception ex) {
                // A read or parse failure re-enables the button, reconnects to the network whose
                // SSID the session stored as the original one, and shows the exception message.
                Timber.e(ex, null);

                mContinueButton.setEnabled(true);
                NetworkUtils.connectToWifiNetwork(getActivity(), mSession.getOriginalNetworkSSID());
                AlertUtils.showToast(getActivity(), AlertUtils.ALERT_TYPE.ALERT, getString(R.string.application_error), ex.getMessage());
            }
        }
    };

    @Subscribe
    public void onActionBarEvent(ActionBarEvent event) {
    }

    @Override
    protected void setFonts() {
        // Needs the view binding to have run, since all four views come from it.
        fontManager.setTypefaceForView(FontManager.FontName.FONT_LATO_REGULAR, mTitleText, mUsernameText, mPasswordText, mContinueButton);
    }

    /**
     * Pairs each enabled state with the background prepared in onCreate: blue when enabled, grey
     * when disabled.
     */
    private void setContinueEnableButton(boolean enable) {
        if (enable) {
            mContinueButton.setEnabled(true);
            mContinueButton.setBackgroundDrawable(blueBackground);
        } else {
            mContinueButton.setEnabled(false);
            mContinueButton.setBackgroundDrawable(greyBackground);
        }
    }

    @Override
    public String getTitle() {
        return "";
    }
}
