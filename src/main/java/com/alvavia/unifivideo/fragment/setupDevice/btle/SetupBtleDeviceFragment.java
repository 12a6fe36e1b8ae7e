/*
 * Runs the Bluetooth LE camera setup screen as the view side of a presenter. It lists scanned
 * devices, then the camera's reported access points, collects Wi-Fi credentials and then the
 * camera's name and login, and shows progress, errors and success. onCreate builds and initializes
 * the repository, then creates the presenter with this fragment as its view, and lifecycle calls
 * are forwarded to it. One RecyclerView swaps between the device adapter and a Wi-Fi adapter. The
 * error panel doubles as a welcome screen, and the two states are told apart by the error icon's
 * alpha: 0.5 for welcome and 1 for error.
 */
package com.alvavia.unifivideo.fragment.setupDevice.btle;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.transition.TransitionManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.idevicesinc.sweetblue.BleDevice;
import com.alvavia.unifivideo.R;
import com.alvavia.unifivideo.fragment.BaseFragment;
import com.alvavia.unifivideo.fragment.camera.ViewCameraFragment;
import com.alvavia.unifivideo.otto.event.ShowFragmentEvent;
import com.alvavia.unifivideo.util.DimenUtils;
import com.alvavia.unifivideo.util.FontManager;

import java.util.ArrayList;
import java.util.List;

public class SetupBtleDeviceFragment extends BaseFragment implements SetupBtleDeviceView {

    @BindView(R.id.list)
    RecyclerView mRecycler;
    @BindView(R.id.error)
    LinearLayout mError;
    @BindView(R.id.error_icon)
    ImageView mErrorIcon;
    @BindView(R.id.error_text)
    TextView mErrorText;
    @BindView(R.id.error_button)
    TextView mErrorButton;
    @BindView(R.id.btn_positive)
    TextView mWifiDialogPositiveButton;
    @BindView(R.id.btn_negative)
    TextView mWifiDialogNegativeButton;
    @BindView(R.id.title)
    TextView mWifiDialogTitle;
    @BindView(R.id.wifi_form)
    FrameLayout mWifiDialog;
    @BindView(R.id.ssid)
    EditText mWifiSSID;
    @BindView(R.id.wifi_error)
    TextView mWifiErrorText;
    /**
     * The generated binding looks this up as wifi_password, apart from mCameraPassword.
     */
    @BindView(R.id.password)
    EditText mWifiPassword;
    @BindView(R.id.progressbar)
    ProgressBar mProgressBar;
    @BindView(R.id.success)
    ImageView mSuccess;
    @BindView(R.id.text)
    TextView mStatusText;
    @BindView(R.id.status)
    LinearLayout mStatus;
    @BindView(R.id.name_label)
    TextView mCameraNameLabel;
    @BindView(R.id.name)
    EditText mCameraName;
    @BindView(R.id.username_label)
    TextView mCameraUsernameLabel;
    @BindView(R.id.username)
    EditText mCameraUsername;
    @BindView(R.id.password_label)
    TextView mCameraPasswordLabel;
    @BindView(R.id.password)
    EditText mCameraPassword;
    @BindView(R.id.form)
    View mCameraNameForm;

    /**
     * Created in onCreate, before any view exists, and used by every view callback and lifecycle
     * forward below.
     */
    private SetupBtleDevicePresenter mPresenter;

    private BleDeviceAdapter mAdapter;
    /**
     * Device rows shared by reference with mAdapter; only addScannedDevice changes this list, by
     * appending to it.
     */
    private final List<BleDevice> mDiscoveredDevices = new ArrayList<>();
    /**
     * The last toast shown, kept so that showToast can cancel it before showing the next one
     * instead of letting them queue.
     */
    private Toast mToast;
    /**
     * Set by showSuccess and never cleared; while it is true, isErrorShown is false, so Back no
     * longer closes the success panel.
     */
    private boolean mCameraProvisioned = false;

    @Override
    public String getTitle() {
        return getString(R.string.setup_device_select_camera_title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The repository is injected and initialized before the presenter receives it, so the
        // presenter starts with a ready repository.
        SetupBtleDeviceRepository repository = new SetupBtleDeviceRepository();
        inject(repository);
        repository.initialize();
        mPresenter = new SetupBtleDevicePresenter(getActivity(), this, repository);
        inject(mPresenter);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return LayoutInflater.from(getActivity()).inflate(R.layout.fragment_setup_btle_device, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Binding must run before any @BindView field below is touched.
        ButterKnife.bind(this, view);
        mRecycler.addItemDecoration(new DeviceSeparator(getActivity()));
        mRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));

        setupError();
        setupCameraForm();

        // The adapter draws its rows from mDiscoveredDevices; the isAdded check drops taps
        // delivered once the fragment is no longer added.
        mAdapter = new BleDeviceAdapter(getActivity(), mDiscoveredDevices, new BleDeviceAdapter.OnBleDeviceSelectedListener() {
            @Override
            public void onBleDeviceSelected(BleDevice device) {
                if (isAdded()) {
                    mPresenter.connectToBluetoothDevice(device);
                }
            }
        });

        // The screen opens on the device list, and showAvailableAccessPoints later replaces this
        // adapter.
        showBtleDevices();

        fontManager.setTypefaceForView(FontManager.FontName.FONT_LATO_REGULAR, mCameraName, mCameraPassword, mCameraUsername, mWifiSSID, mWifiPassword);
    }

    private void setupError() {
        showProgress(R.string.setup_device_select_network_searching);
        // The half-transparent camera icon marks the welcome state; on the first device,
        // addScannedDevice switches it to the error icon at full alpha.
        mErrorIcon.setImageResource(R.drawable.g3_micro);
        mErrorIcon.setAlpha(0.5f); // show welcome screen
        mErrorText.setText(R.string.no_cameras);
    }

    private void setupCameraForm() {
        mCameraNameForm.setAlpha(0f); // hide camera form
        // Posting waits for layout, so mCameraName.getHeight() returns a measured height rather
        // than 0, and alpha 0 keeps the form invisible until then. showCameraSetupForm later
        // slides the form from this offset back to 0.
        mCameraNameForm.post(new Runnable() {
            @Override
            public void run() {
                // move camera form under keyboard, and reveal
                mCameraNameForm.setVisibility(View.GONE);
                mCameraNameForm.setTranslationY(mCameraName.getHeight());
                mCameraNameForm.setAlpha(1f);
            }
        });
    }

    @Override
    public boolean onBackPressed() {
        // An open error panel is closed first, then a Wi-Fi dialog that shows its cancel button.
        // The manual-SSID dialog, which hides cancel, falls through to the default Back handling.
        if (isErrorShown()) { // show welcome screen
            hideError();
            return true;
        } else if (mWifiDialog.getVisibility() == View.VISIBLE && mWifiDialogNegativeButton.getVisibility() == View.VISIBLE) {
            TransitionManager.beginDelayedTransition((ViewGroup) getView());
            hideWifiDialog(null);
            return true;
        } else {
            return super.onBackPressed();
        }
    }

    private boolean isErrorShown() {
        // Only the full-alpha error state counts; the welcome state at alpha 0.5 and the
        // post-success panel are both left to the default Back handling.
        return mError.getVisibility() == View.VISIBLE && mErrorIcon.getAlpha() == 1f && !mCameraProvisioned;
    }

    @Override
    public void onResume() {
        super.onResume();
        mPresenter.onResume();
    }

    @Override
    public void onPause() {
        // The presenter is paused, and later destroyed, before the fragment's own teardown runs.
        mPresenter.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        mPresenter.onDestroy();
        super.onDestroy();
    }

    @Override
    public void showError(@StringRes int messageResId, @StringRes int buttonResId, View.OnClickListener onClickListener) {
        // The one-argument overload hides the button, so it must run first; the button is then
        // shown again with its text and listener, and any open Wi-Fi dialog is closed.
        showError(messageResId);
        hideWifiDialog(null);
        mErrorButton.setVisibility(View.VISIBLE);
        mErrorButton.setText(buttonResId);
        mErrorButton.setOnClickListener(onClickListener);
    }

    @Override
    public void showError(@StringRes int messageResId) {
        mErrorText.setText(messageResId);
        // Errors paint the status line in the error color; showSuccess repaints it green
        // afterwards.
        mStatusText.setTextColor(ContextCompat.getColor(getActivity(), R.color.camera_setup_error_text));
        mError.setVisibility(View.VISIBLE);
        // Starting one panel height below its rest position and animating translationY back to 0
        // slides the panel up from the bottom edge.
        mError.setTranslationY(mError.getHeight());
        mErrorButton.setVisibility(View.GONE);
        mError.setAlpha(1f);
        mError.animate().translationY(0).withEndAction(null);
    }

    @Override
    public void hideError() {
        mError.animate().translationY(mError.getHeight()).withEndAction(new Runnable() {
            @Override
            public void run() {
                // The end action can fire after the fragment has been removed, so the panel is
                // only hidden while the fragment is still added.
                if (isAdded()) {
                    mError.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void showToast(@StringRes int stringResId, Object... optionalArgs) {
        if (isAdded()) {
            if (mToast != null) {
                mToast.cancel();
            }
            // Extra arguments fill the string's format slots, as when showCameraNameTooLongError
            // passes the maximum length.
            mToast = Toast.makeText(getActivity(), getString(stringResId, optionalArgs), Toast.LENGTH_SHORT);
            mToast.show();
        }
    }

    @Override
    public void showCameraNameEmptyError() {
        showToast(R.string.setup_device_name_enter_valid_name);
        shake(mCameraName);
        shake(mCameraNameLabel);
    }

    @Override
    public void showCameraNameTooLongError(int maxCharacterCount) {
        showToast(R.string.setup_device_name_max_character_count, maxCharacterCount);
        shake(mCameraName);
        shake(mCameraNameLabel);
    }

    @Override
    public void showCameraUsernameEmptyError() {
        showToast(R.string.setup_device_unauthorized_enter_username);
        shake(mCameraUsername);
        shake(mCameraUsernameLabel);
    }

    @Override
    public void showCameraPasswordEmptyError() {
        showToast(R.string.setup_device_unauthorized_enter_password);
        shake(mCameraPassword);
        shake(mCameraPasswordLabel);
    }

    private void shake(View v) {
        // Keyframes at DimenUtils.dp(16), dp(8) and dp(4), each taken positive then negative
        // between 0 and 0, make every swing smaller and leave the view at rest, over the
        // animator's default duration.
        int large = DimenUtils.dp(16);
        int medium = DimenUtils.dp(8);
        int small = DimenUtils.dp(4);
        ObjectAnimator.ofFloat(v, "translationX", 0, large, -large, medium, -medium, small, -small, 0).start();

    }

    @Override
    public void showProgress(@StringRes int statusTextId) {
        // The delayed transition animates the visibility changes below; showing progress always
        // hides the success tick and restores the spinner.
        TransitionManager.beginDelayedTransition((ViewGroup) getView());
        mStatus.setVisibility(View.VISIBLE);
        mStatusText.setText(statusTextId);
        mSuccess.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideProgress() {
        TransitionManager.beginDelayedTransition((ViewGroup) getView());
        mStatus.setVisibility(View.GONE);
    }

    @Override
    public void showSuccess() {
        hideCameraSetupForm();
        mCameraProvisioned = true;
        mStatus.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.GONE);
        mSuccess.setVisibility(View.VISIBLE);
        mStatusText.setText(R.string.setup_device_camera_success);
        mErrorIcon.setImageResource(R.drawable.g3_micro);
        // The error panel is reused as the success screen; its button posts a ShowFragmentEvent on
        // the UI bus that opens the camera view.
        showError(R.string.setup_device_camera_added, R.string.setup_device_continue, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mUIBus.post(new ShowFragmentEvent(ViewCameraFragment.newInstance(null)));
            }
        });
        // Applied after showError because that method paints the status text in the error color.
        mStatusText.setTextColor(ContextCompat.getColor(getActivity(), R.color.green_success));

        hideKeyboard();
    }

    @Override
    public void addScannedDevice(BleDevice device) {
        // Two devices count as the same when their native addresses match, whichever object the
        // scan delivered.
        if (indexOfDevice(device) == -1) {
            // The first new device leaves the welcome state: the icon becomes the error icon at
            // full alpha, ready for later errors, and the panel slides away to reveal the list.
            if (mErrorIcon.getAlpha() != 1f) {
                // if welcome screen, then show error screen and add item
                mErrorIcon.setImageResource(R.drawable.ic_setup_error);
                mErrorIcon.setAlpha(1f);
                hideError();
            }
            mDiscoveredDevices.add(device);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * A linear scan that compares native addresses; the position comes from indexOf on the matched
     * element, and -1 means no device has that address.
     */
    private int indexOfDevice(final BleDevice device) {
        for (BleDevice d : mDiscoveredDevices) {
            if (d.getNative().getAddress().equals(device.getNative().getAddress())) {
                return mDiscoveredDevices.indexOf(d);
            }
        }
        return -1;
    }

    @Override
    public void requestCoarseLocationPermission() {
        requestPermissions(new String[] { Manifest.permission.ACCESS_COARSE_LOCATION }, 2);
    }

    @Override
    public void showWifiDialog(@Nullable final AvailableWifi wifi) {
        hideError();
        mProgressBar.setVisibility(View.GONE);
        TransitionManager.beginDelayedTransition((ViewGroup) getView());
        // The tag keeps the chosen network, which may be null, so that the Retry button from
        // showWifiErrorDialog can reopen this same dialog.
        mWifiDialog.setTag(wifi);
        mWifiDialog.setVisibility(View.VISIBLE);
        mWifiErrorText.setVisibility(View.GONE);
        mWifiDialogTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_wifi, 0, 0, 0);

        // A known network fills the hidden SSID field for adoptCamera and offers cancel. Null
        // means manual entry: the SSID field is visible and empty and there is no cancel button,
        // which also stops Back from closing the dialog.
        if (wifi != null) {
            mWifiDialogTitle.setText(wifi.getEssid());
            mWifiSSID.setText(wifi.getEssid());
            mWifiSSID.setVisibility(View.GONE);
            mWifiDialogNegativeButton.setVisibility(View.VISIBLE);
            mWifiPassword.requestFocus();
        } else {
            mWifiDialogNegativeButton.setVisibility(View.GONE);
            mWifiSSID.setVisibility(View.VISIBLE);
            mWifiSSID.setText("");
            mWifiDialogTitle.setText(R.string.title_activity_setup_device_network);
            mWifiSSID.requestFocus();
        }

        showKeyboard();

        // The password field and the Continue action are restored on every call because
        // showWifiErrorDialog hides the field and swaps the button to Retry.
        mWifiPassword.setVisibility(View.VISIBLE);
        mWifiDialogPositiveButton.setText(R.string.setup_device_continue);
        mWifiDialogPositiveButton.setOnClickListener(new WifiDialogPositiveClick());
    }

    @Override
    public void showWifiErrorDialog() {
        hideError();
        mWifiDialogTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_info, 0, 0, 0);
        // The message names the SSID still held in the field from the failed attempt.
        mWifiErrorText.setText(getString(R.string.setup_device_bluetooth_incorrect_wifi_password, mWifiSSID.getText().toString()));
        mWifiDialog.setVisibility(View.VISIBLE);
        mWifiErrorText.setVisibility(View.VISIBLE);
        mWifiPassword.setVisibility(View.GONE);
        mWifiSSID.setVisibility(View.GONE);
        mWifiDialogPositiveButton.setText(R.string.retry);
        mWifiDialogPositiveButton.setOnClickListener(new WifiErrorDialogPositiveClick());
    }

    @Override
    public void hideWifiDialog() {
        hideWifiDialog(null);
    }

    private void hideKeyboard() {
        // The SSID field's window token closes the keyboard for the whole window; the step is
        // skipped while the field is unbound.
        if (mWifiSSID != null) {
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mWifiSSID.getWindowToken(), 0);
        }
    }

    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    // click callback on cancel button in wifi dialog
    @OnClick(R.id.btn_negative)
    void hideWifiDialog(View v) {
        // The view argument is unused, so internal callers pass null; the keyboard is hidden
        // before the dialog goes.
        hideKeyboard();
        TransitionManager.beginDelayedTransition((ViewGroup) getView());
        mWifiDialog.setVisibility(View.GONE);
    }

    @Override
    public void showAvailableAccessPoints(final ApListResponse apList) {
        // showProgress shows the network header with a spinner, and the spinner is then hidden so
        // only the header remains.
        showProgress(R.string.setup_device_select_network_header);
        mProgressBar.setVisibility(View.GONE);
        // A new Wi-Fi adapter replaces the device adapter on the same RecyclerView; taps are
        // ignored while setWifiListEnabled(false) keeps the list disabled.
        WifiAdapter mWifiAdapter  = new WifiAdapter(getActivity(), apList.getApList(), new WifiAdapter.OnWifiSelectedListener() {
            @Override
            public void onWifiSelected(AvailableWifi wifi) {
                if (mRecycler.isEnabled()) { // if tapping is allowed
                    showWifiDialog(wifi);
                }
            }
        });
        mRecycler.setAdapter(mWifiAdapter);
    }

    @Override
    public void setWifiListEnabled(boolean enabled) {
        mRecycler.setEnabled(enabled);
    }

    @Override
    public void showCameraSetupForm(@NonNull String cameraName) {
        hideError();
        mCameraNameForm.setVisibility(View.VISIBLE);
        // Slides the form up from the offset set in setupCameraForm; the username and password
        // fields are prefilled with fixed defaults.
        mCameraNameForm.animate().translationY(0).withEndAction(null);
        mCameraName.setText(cameraName);
        mCameraUsername.setText("ubnt");
        mCameraPassword.setText("ubnt");
    }

    @Override
    public void showBtleDevices() {
        mRecycler.setAdapter(mAdapter);
    }

    private void hideCameraSetupForm() {
        // Slides the form down by its own height and removes it from the layout once the slide
        // ends.
        mCameraNameForm.animate().translationY(mCameraNameForm.getHeight()).withEndAction(new Runnable() {
            @Override
            public void run() {
                mCameraNameForm.setVisibility(View.GONE);
            }
        });
    }


    @OnClick(R.id.btn_positive)
    void sendUsername(View v) {
        mPresenter.sendCameraUsername(mCameraName.getText().toString(), mCameraUsername.getText().toString(), mCameraPassword.getText().toString());
    }

    private final class WifiDialogPositiveClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The camera receives the SSID, the password and an address made of the session's NVR
            // id plus :7443, so an id of abc gives abc:7443; the dialog then closes.
            mPresenter.adoptCamera(mWifiSSID.getText().toString(), mWifiPassword.getText().toString(), mSession.getNvr().getId()+":7443");
            hideWifiDialog(null);
        }
    }

    private final class WifiErrorDialogPositiveClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Reads the network stored by showWifiDialog; a null tag reopens the dialog in
            // manual-entry mode.
            AvailableWifi wifi = (AvailableWifi) mWifiDialog.getTag();
            showWifiDialog(wifi);
        }
    }

}
