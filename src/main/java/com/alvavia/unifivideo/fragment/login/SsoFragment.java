/*
 * Runs the sign-in and registration screen and takes a successful single-sign-on login through to
 * a live controller connection. attemptLogin and attemptToRegister wipe the session and cookies,
 * set the cookie store as the JVM default handler and call SsoApi with a callback tagged by a
 * fresh request UUID; cancelling clears that UUID, so late results are dropped. On login success,
 * onSuccessfullLogin copies the auth cookie into the session and optionally saves the typed
 * credentials. If a device id is pending, it then looks up that device, connects to its controller
 * and polls until the connection and session are ready. Otherwise it opens SelectNvrFragment. When
 * a cameras DataEvent arrives, the screen fires the pending intent or opens MainMenuActivity. The
 * pending intent, NVR uuid and device id come from the arguments and are kept across recreation
 * through the saved state.
 */
package com.alvavia.unifivideo.fragment.login;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.support.transition.TransitionManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.squareup.otto.Subscribe;
import com.alvavia.ssolib.SsoApi;
import com.alvavia.ssolib.UbiquitiException;
import com.alvavia.ssolib.callbacks.SimpleUbiquitiCallback;
import com.alvavia.ssolib.models.SsoUser;
import com.alvavia.ssolib.net.UbiquitiCookieStore;
import com.alvavia.unifivideo.R;
import com.alvavia.unifivideo.UnifiVideoApplication;
import com.alvavia.unifivideo.activity.BaseActivity;
import com.alvavia.unifivideo.activity.LoginActivity;
import com.alvavia.unifivideo.activity.MainMenuActivity;
import com.alvavia.unifivideo.db.DeviceDB;
import com.alvavia.unifivideo.db.UniFiDatabaseHelper;
import com.alvavia.unifivideo.entity.Constants;
import com.alvavia.unifivideo.entity.NVR;
import com.alvavia.unifivideo.fragment.BaseFragment;
import com.alvavia.unifivideo.fragment.camera.ViewCameraFragment;
import com.alvavia.unifivideo.net.UBNTWebRTCConnectionFactory;
import com.alvavia.unifivideo.net.service.DeviceService;
import com.alvavia.unifivideo.otto.event.DataEvent;
import com.alvavia.unifivideo.otto.event.ShowFragmentEvent;
import com.alvavia.unifivideo.otto.event.ShowToastEvent;
import com.alvavia.unifivideo.util.AlertUtils;
import com.alvavia.unifivideo.util.AppPreferences;
import com.alvavia.unifivideo.util.FontManager;
import com.alvavia.unifivideo.util.NetworkUtils;
import com.alvavia.unifivideo.util.NotificationManager;
import com.alvavia.unifivideo.util.ObjectGraphProvider;
import com.alvavia.unifivideo.util.Session;
import com.alvavia.unifivideo.util.StringUtils;
import com.alvavia.unifivideo.util.nvr.NVRManager;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Named;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit.client.Response;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.functions.Action1;

import timber.log.Timber;

public class SsoFragment extends BaseFragment {

    public static final String LOG_TAG = SsoFragment.class.getSimpleName();

    // Fragment args
    //
    public static final String EXTRA_LAYOUT_STATE = "LAYOUT_STATE";

    ScrollView mScrollView;

    ViewGroup mSignInLayout;
    ViewGroup mSignInLayoutBottom;
    ImageView mSignInIndicator;
    ViewGroup mRegisterLayout;
    ImageView mRegisterIndicator;
    ViewGroup signInButton;
    @Bind(R.id.signInText)
    TextView signInText;
    @Bind(R.id.signInImage)
    ImageView signInImage;
    @Bind(R.id.signInSpinner)
    ProgressBar mSignInSpinner;
    @Bind(R.id.signInFakeFocus)
    View mSignInFakeFocus;
    @Bind(R.id.cancelLogin)
    ImageView mCancelLogin;
    ViewGroup mRegisterButton;
    @Bind(R.id.registerText)
    TextView mRegisterText;
    @Bind(R.id.registerSpinner)
    ProgressBar mRegisterSpinner;
    @Bind(R.id.registerCancelButton)
    ImageView mRegisterCancelButton;
    ViewGroup mEnvironmentLayout;
    TextView mProductionView;
    TextView mStagingView;
    @Bind(R.id.termsOfService)
    TextView termsOfService;
    @Bind(R.id.signInLabel)
    TextView mSignInLabel;
    @Bind(R.id.registerLabel)
    TextView mRegisterLabel;
    @Bind(R.id.appVersion)
    TextView appVersion;

    // Sign in
    @Bind(R.id.username)
    EditText mUsername;
    @Bind(R.id.password)
    EditText mPassword;
    @Bind(R.id.twoFactorAuthentification)
    EditText m2fa;
    @Bind(R.id.keepAccount)
    CheckBox mKeepAccountCheckBox;
    /**
     * True when both a stored username and a stored password were read in onCreateView. It decides
     * whether the normal sign-in button is shown and whether onResume may log in automatically.
     */
    private boolean mUbntAccountExisted;

    // Register
    @Bind(R.id.registerFirstName)
    TextView mRegisterFirstName;
    @Bind(R.id.registerLastName)
    TextView mRegisterLastName;
    @Bind(R.id.registerUsername)
    TextView mRegisterUsername;
    @Bind(R.id.registerEmail)
    TextView mRegisterEmail;
    @Bind(R.id.registerPassword)
    TextView mRegisterPassword;

    /**
     * The pending values come from the arguments or the saved state. A non-null mPendingDeviceId
     * makes a successful login connect straight to that device instead of showing NVR selection,
     * and mPendingIntent is fired once cameras load.
     */
    private PendingIntent mPendingIntent;
    private String mPendingNvrUuid;
    private String mPendingDeviceId;
    private String mPendingEmailAddress;

    @Inject
    SsoApi mSsoApi;
    @Inject
    UbiquitiCookieStore mCookieStore;
    /**
     * Only chooses between the production and development session timeouts stored after a login or
     * registration.
     */
    @Inject
    @Named("IS_WEB_PRODUCTION")
    boolean mIsProduction;

    @Inject
    UnifiVideoApplication mAPP;

    @Inject
    DeviceService mDeviceService;
    @Inject
    UBNTWebRTCConnectionFactory mWebRtcConnectionFactory;

    @Inject
    NVRManager mNvrManager;

    private Context mContext;
    /**
     * Allows a single automatic login on the first resume. onCreate sets it true unless the
     * arguments carry FROM_SELECTNVRFRAGMENT, and onResume clears it whatever happened.
     */
    private boolean mLogingInNVR;

    @Inject
    NotificationManager mNotificationManager;

    /**
     * The polling started by startWaitingForConnection, kept so stopWaitingForConnection can
     * unsubscribe it from onPause, the cancel button or a successful tick.
     */
    private Subscription mConnectionSubscription;

    private LAYOUT_STATE mLayoutState;
    /**
     * Id of the login or register call whose result is still wanted. A callback whose own id
     * differs drops its result, so setting this to null cancels, and each new call makes every
     * earlier callback stale.
     */
    private UUID mCurrentSsoRequestId;

    /**
     * Any edit to the username or password redraws the sign-in button in its normal visible state,
     * so the background follows whether both fields are filled and a FAILED look is cleared.
     */
    private TextWatcher signInTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            updateSignInButtonState(SIGN_IN_STATE.NORMAL_BUTTON_VISIBLE);
        }
    };

    /**
     * Any edit to a registration field reruns the check that enables the register button only when
     * all five fields are filled.
     */
    private TextWatcher registerTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            updateRegisterButtonState(REGISTER_STATE.NORMAL);
        }
    };

    public SsoFragment() {
        // Empty constructor required for fragment subclasses
    }

    /**
     * The bundle may carry DESTINATION_PENDINGINTENT, NVR_UUID, DEVICE_ID and
     * FROM_SELECTNVRFRAGMENT; onCreate reads them only when there is no saved state.
     */
    public static SsoFragment newInstance(Bundle intentBundle) {
        SsoFragment fragment = new SsoFragment();
        fragment.setArguments(intentBundle);
        return fragment;
    }

    @Override
    protected void setFonts() {
        fontManager.setTypefaceForView(FontManager.FontName.FONT_LATO_REGULAR, signInText, termsOfService, appVersion, mSignInLabel, mRegisterLabel);
        fontManager.setTypefaceForView(FontManager.FontName.FONT_LATO_REGULAR, mRegisterFirstName, mRegisterLastName, mRegisterUsername, mRegisterEmail, mRegisterPassword);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = getContext().getApplicationContext();
        Timber.d("getArguments() == null? %s", getArguments() == null);
        Timber.d("getArguments() %s", getArguments());
        mLogingInNVR = true;
        // A recreated fragment takes its layout and pending targets from the saved state, so a
        // layout the user switched to survives. mLogingInNVR stays true on this path.
        if (savedInstanceState != null) {
            mLayoutState = (LAYOUT_STATE) savedInstanceState.getSerializable(EXTRA_LAYOUT_STATE );
            mPendingIntent = savedInstanceState.getParcelable("DESTINATION_PENDINGINTENT");
            mPendingNvrUuid = savedInstanceState.getString("NVR_UUID");
            mPendingDeviceId = savedInstanceState.getString("DEVICE_ID");
        } else {
            // A fresh fragment opens on the sign-in panel.
            mLayoutState = LAYOUT_STATE.SIGN_IN;
            if (getArguments() != null) {
                mPendingIntent = getArguments().getParcelable("DESTINATION_PENDINGINTENT");
                mPendingNvrUuid = getArguments().getString("NVR_UUID");
                mPendingDeviceId = getArguments().getString("DEVICE_ID");
                // Arriving from SelectNvrFragment turns off the automatic login that onResume
                // would otherwise run with stored credentials.
                if(getArguments().getBoolean("FROM_SELECTNVRFRAGMENT", false)) {
                    mLogingInNVR = false;
                }
            }
        }
        Timber.d("mPendingEmailAddress: %s", mPendingEmailAddress);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_sso, container, false);
        // Fills the @Bind fields; every bound-view access below depends on this running first.
        ButterKnife.bind(this, rootView);

        // Set app version number
        appVersion.setText(getString(R.string.app_version_text, "1.3.6", 10306005));
        signInImage.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);

        mSignInSpinner.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.blue), android.graphics.PorterDuff.Mode.MULTIPLY);
        mRegisterSpinner.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.blue), android.graphics.PorterDuff.Mode.MULTIPLY);

        // Both getters return null while the keep-account box is unchecked, so stored credentials
        // are loaded only if the box is checked at this point.
        String accountUserName = getAccountUserName();
        if (accountUserName != null) {
            mUsername.setText(accountUserName);
        }
        String accountUserPwd = getAccountUserPwd();
        if (accountUserPwd != null) {
            mPassword.setText(accountUserPwd);
        }
        // Both values must be present; a stored username without a password counts as no stored
        // account.
        mUbntAccountExisted = (accountUserPwd != null && accountUserName != null) ? true : false;

        // These stay hidden until onResume picks the real sign-in button state.
        signInButton.setVisibility(View.GONE);
        mKeepAccountCheckBox.setVisibility(View.GONE);
        mSignInSpinner.setVisibility(View.GONE);
        mRegisterSpinner.setVisibility(View.GONE);
        mCancelLogin.setVisibility(View.GONE);

        /************* Sign In Handlers **************/
        mUsername.addTextChangedListener(signInTextWatcher);
        mUsername.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Next moves to the password only once a username is typed; returning false
                // otherwise leaves the keyboard's default handling.
                if (actionId == EditorInfo.IME_ACTION_NEXT && mUsername.getText().length() > 0) {
                    mPassword.requestFocus();
                    return true;
                }
                return false;
            }
        });
        mUsername.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    updateSignInButtonState(SIGN_IN_STATE.NORMAL_BUTTON_VISIBLE);
                }
            }
        });

        mPassword.addTextChangedListener(signInTextWatcher);
        mPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done on a non-empty password switches to production and starts a fresh login,
                // regardless of whether the two-factor field is showing.
                if (actionId == EditorInfo.IME_ACTION_DONE && mPassword.getText().length() > 0) {
                    productionEnvironmentSelected();
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });
        mPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    updateSignInButtonState(SIGN_IN_STATE.NORMAL_BUTTON_VISIBLE);
                }
            }
        });

        /************* Register Handlers **************/
        mRegisterFirstName.addTextChangedListener(registerTextWatcher);
        mRegisterLastName.addTextChangedListener(registerTextWatcher);
        mRegisterUsername.addTextChangedListener(registerTextWatcher);
        mRegisterEmail.addTextChangedListener(registerTextWatcher);
        mRegisterPassword.addTextChangedListener(registerTextWatcher);

        mRegisterPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Registration starts from the keyboard only when all five fields are non-empty,
                // the same rule that enables the register button.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (StringUtils.isTextViewEmpty(mRegisterFirstName) == false &&
                            StringUtils.isTextViewEmpty(mRegisterLastName) == false &&
                            StringUtils.isTextViewEmpty(mRegisterEmail) == false &&
                            StringUtils.isTextViewEmpty(mRegisterUsername) == false &&
                            StringUtils.isTextViewEmpty(mRegisterPassword) == false) {
                        attemptToRegister();
                        return true;
                    }
                }
                return false;
            }
        });

        /************* Cancel Handlers **************/
        mCancelLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the request id makes the outstanding LoginCallback ignore its result;
                // the controller poll is stopped too, and the button returns to normal.
                mCurrentSsoRequestId = null;
                stopWaitingForConnection();
                updateSignInButtonState(SIGN_IN_STATE.NORMAL_BUTTON_VISIBLE);
            }
        });

        /************* Register Handlers **************/
        mRegisterCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the request id makes the outstanding RegisterCallback ignore its
                // result.
                mCurrentSsoRequestId = null;
                updateRegisterButtonState(REGISTER_STATE.NORMAL);
            }
        });

        // Keep Account handler
        mKeepAccountCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

            }
        });

        // Leaves the environment selector hidden.
        updateEnvironmentButtons();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the remembered layout; for SIGN_IN that already sets the button state, which
        // the lines below set again.
        updateLayout(mLayoutState);
        if(mUbntAccountExisted) {
            updateSignInButtonState(SIGN_IN_STATE.NORMAL_BUTTON_VISIBLE);
        } else {
            updateSignInButtonState(SIGN_IN_STATE.NORMAL_BUTTON_GONE);
        }
        // Moving focus to the hidden placeholder view keeps the username and password fields from
        // grabbing focus and opening the keyboard on resume.
        mSignInFakeFocus.requestFocus();
        hideSoftKeyboard();
        // Automatic login needs stored credentials, mLogingInNVR still true and the host
        // activity's isCurrentLoggingIn flag; both flags are then cleared, so a later resume does
        // not log in again. The host must be a LoginActivity for these casts.
        if(mUbntAccountExisted) {
            if(mLogingInNVR && ((LoginActivity)getActivity()).isCurrentLoggingIn) {
                // Log in automatically with the stored account
                productionEnvironmentSelected();
                attemptLogin();
            }
        }
        ((LoginActivity)getActivity()).isCurrentLoggingIn = false;
        mLogingInNVR = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the controller poll while paused; an SSO callback that arrives later still runs.
        stopWaitingForConnection();
    }

    @Override
    public CharSequence getTitle() {
        return getString(R.string.sign_in);
    }

    @Override
    public BaseFragment.TAB getTab() {
        return null;
    }

    @Override
    public boolean shouldVerifyAccount() {
        return false;
    }

    @Override
    public boolean onBackPressed() {
        // Back quits through LoginActivity instead of popping this fragment; returning true
        // reports the press as handled even when no activity is attached.
        if(getActivity() != null && isAdded()) {
            ((LoginActivity)getActivity()).quitApp();
        }
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys match those read in onCreate, so the layout and pending targets come back on
        // recreation.
        outState.putSerializable(EXTRA_LAYOUT_STATE, mLayoutState);
        outState.putParcelable("DESTINATION_PENDINGINTENT", mPendingIntent);
        outState.putString("NVR_UUID", mPendingNvrUuid);
        outState.putString("DEVICE_ID", mPendingDeviceId);
    }

    @OnClick(R.id.connectDirectly)
    public void connectDirectlyClicked(View v) {
        // Skips sign-in and goes to NVR selection, passing the pending uuid and intent on but not
        // the device id.
        Bundle bundle = new Bundle();
        bundle.putString("NVR_UUID", mPendingNvrUuid);
        bundle.putParcelable("DESTINATION_PENDINGINTENT", mPendingIntent);
        mUIBus.post(new ShowFragmentEvent(SelectNvrFragment.newInstance(bundle)));
    }

    @OnClick(R.id.termsOfService)
    public void termsOfServiceClicked(View v) {
        // Opens the terms page in whatever app handles ACTION_VIEW for that URL.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.company.example/legal/termsofservice/mobile/")));
    }

    @OnClick(R.id.signInButton)
    public void signInClicked(View v) {
        // A visible two-factor field means the last login asked for a code, so the button resends
        // the credentials with that code; otherwise it switches to production and starts a fresh
        // login.
        if(m2fa.getVisibility() == View.VISIBLE) {
            attemptTwoFactorAuthentification(m2fa.getText().toString());
        } else {
            productionEnvironmentSelected();
            attemptLogin();
        }
    }

    @OnClick(R.id.signInLabel)
    public void signInLabelClicked(View v) {
        updateLayout(LAYOUT_STATE.SIGN_IN);
    }

    @OnClick(R.id.registerLabel)
    public void registerLabelClicked(View v) {
        updateLayout(LAYOUT_STATE.REGISTER);
    }

    @OnClick(R.id.registerButton)
    public void registerClicked(View v) {
        attemptToRegister();
    }

    /**
     * Flips the application's environment flag and then re-injects this fragment so its
     * dependencies come from the refreshed graph.
     */
    public void stagingEnvironmentSelected() {
        Timber.d("Setting Production false");
        mAPP.setIsProduction(false);
        refreshEnvironment();
    }

    public void productionEnvironmentSelected() {
        Timber.d("Setting Production true");
        mAPP.setIsProduction(true);
        refreshEnvironment();
    }

    /**
     * Records the layout for onSaveInstanceState and onResume, then shows one panel with its
     * indicator and hides the other. The default label shares the SIGN_IN branch, so any other
     * value behaves like SIGN_IN.
     */
    public void updateLayout(LAYOUT_STATE layout) {
        mLayoutState = layout;
        switch (layout) {
            default:
            case SIGN_IN:
                hideSoftKeyboard();
                mSignInLayout.setVisibility(View.VISIBLE);
                mSignInIndicator.setVisibility(View.VISIBLE);
                mRegisterLayout.setVisibility(View.GONE);
                mRegisterIndicator.setVisibility(View.GONE);
                if(mUbntAccountExisted) {
                    updateSignInButtonState(SIGN_IN_STATE.NORMAL_BUTTON_VISIBLE);
                } else {
                    updateSignInButtonState(SIGN_IN_STATE.NORMAL_BUTTON_GONE);
                }
                break;
            case REGISTER:
                hideSoftKeyboard();
                mSignInLayout.setVisibility(View.GONE);
                mSignInIndicator.setVisibility(View.GONE);
                mRegisterLayout.setVisibility(View.VISIBLE);
                mRegisterIndicator.setVisibility(View.VISIBLE);
                updateRegisterButtonState(REGISTER_STATE.NORMAL);
                break;
        }
    }

    /**
     * The environment selector is hidden in every case.
     */
    public void updateEnvironmentButtons() {
        mEnvironmentLayout.setVisibility(View.GONE);
    }

    /**
     * Posts the update to the UI thread so network callbacks can call it from any thread. Nothing
     * happens once the fragment has no activity, and an exception while touching views is logged
     * instead of propagated.
     */
    public void updateSignInButtonState(final SIGN_IN_STATE signInState) {
        if(getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        switch (signInState) {
                            default:
                            case NORMAL_BUTTON_VISIBLE:
                            case NORMAL_BUTTON_GONE:
                                // The two normal states differ only in visibility. VISIBLE shows
                                // the button and the keep-account box and hides the bottom area.
                                // GONE makes the button invisible, so it keeps its space, and
                                // shows the bottom area instead.
                                if(signInState == SIGN_IN_STATE.NORMAL_BUTTON_VISIBLE) {
                                    signInButton.setVisibility(View.VISIBLE);
                                    mKeepAccountCheckBox.setVisibility(View.VISIBLE);
                                    mSignInLayoutBottom.setVisibility(View.GONE);
                                } else {
                                    signInButton.setVisibility(View.INVISIBLE);
                                    mKeepAccountCheckBox.setVisibility(View.GONE);
                                    mSignInLayoutBottom.setVisibility(View.VISIBLE);
                                }

                                // The button stays clickable even with an empty field; only the
                                // background tells the user that both fields are needed.
                                signInButton.setEnabled(true);
                                if (mUsername.getText().length() > 0 && mPassword.getText().length() > 0) {
                                    signInButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_sign_in));
                                } else {
                                    signInButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_sign_in_disabled));
                                }
                                signInText.setText(getString(R.string.sign_in));
                                signInText.setTextColor(getResources().getColor(R.color.white));
                                signInImage.setVisibility(View.VISIBLE);
                                mSignInSpinner.setVisibility(View.INVISIBLE);
                                mCancelLogin.setVisibility(View.INVISIBLE);
                                break;
                            // CONNECTING covers the SSO request: the button is disabled and the
                            // spinner and cancel control are shown.
                            case CONNECTING:
                                signInButton.setEnabled(false);
                                signInButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_sign_in_authenticating));
                                signInText.setText(getString(R.string.sign_in_connecting));
                                signInText.setTextColor(getResources().getColor(R.color.light_blue));
                                signInImage.setVisibility(View.INVISIBLE);
                                mSignInSpinner.setVisibility(View.VISIBLE);
                                mCancelLogin.setVisibility(View.VISIBLE);
                                break;
                            // CONNECTED follows a successful login, before any controller
                            // connection; the spinner is hidden but cancel stays available.
                            case CONNECTED:
                                signInButton.setEnabled(false);
                                signInButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_sign_in_success));
                                signInText.setText(getString(R.string.sign_in_connected));
                                signInText.setTextColor(getResources().getColor(R.color.white));
                                signInImage.setVisibility(View.INVISIBLE);
                                mSignInSpinner.setVisibility(View.INVISIBLE);
                                mCancelLogin.setVisibility(View.VISIBLE);
                                break;
                            // LOADING covers the controller poll started by
                            // startWaitingForConnection.
                            case LOADING:
                                signInButton.setEnabled(false);
                                signInButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_sign_in_success));
                                signInText.setText(getString(R.string.sign_in_loading));
                                signInText.setTextColor(getResources().getColor(R.color.white));
                                signInImage.setVisibility(View.INVISIBLE);
                                mSignInSpinner.setVisibility(View.VISIBLE);
                                mCancelLogin.setVisibility(View.VISIBLE);
                                break;
                            // FAILED re-enables the button so the user can retry at once.
                            case FAILED:
                                signInButton.setEnabled(true);
                                signInButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_sign_in_failed));
                                signInText.setText(getString(R.string.sign_in_failed));
                                signInText.setTextColor(getResources().getColor(R.color.white));
                                signInImage.setVisibility(View.INVISIBLE);
                                mSignInSpinner.setVisibility(View.INVISIBLE);
                                mCancelLogin.setVisibility(View.INVISIBLE);
                                break;
                        }
                    } catch (Exception e) {
                        Timber.w(e, "Error updating sign in button state."
                                + " message: " + e.getMessage());
                    }
                }
            });
        }
    }

    /**
     * Order matters. Old user data and every device row are wiped and the button shows CONNECTING.
     * The session token, user and all cookies are then cleared, and the cookie store becomes the
     * default CookieHandler, so the login response's cookies land in the store where
     * onSuccessfullLogin reads them. Any exception before the request returns the button to normal
     * and shows a generic error.
     */
    public void attemptLogin() {
        try {
            UniFiDatabaseHelper.clearOldUserData(getActivity());

            // Remove existing devices if exist
            {
                SQLiteDatabase db = null;
                try {
                    db = new UniFiDatabaseHelper(getActivity()).getWritableDatabase();
                    DeviceDB.removeAll(db);
                    // VACUUM shrinks the database file after the device rows are deleted; the
                    // finally block closes the database even when removal fails.
                    db.execSQL("VACUUM");
                } finally {
                    UniFiDatabaseHelper.close(db);
                }
            }

            updateSignInButtonState(SIGN_IN_STATE.CONNECTING);
            // Both values are trimmed, the password included, before they are sent.
            String username = StringUtils.getTextViewValue(mUsername, "").trim();
            String password = StringUtils.getTextViewValue(mPassword, "").trim();
            hideSoftKeyboard();

            Timber.d("Setting SSOToken from SsoFragment: null");
            mSession.setSsoAuthenticationToken(null);
            mSession.setSsoUser(null);
            mCookieStore.removeAll();
            CookieHandler.setDefault(new CookieManager(mCookieStore, CookiePolicy.ACCEPT_ALL));

            // A new id replaces any earlier one, so a previous login still in flight has its
            // result ignored.
            mCurrentSsoRequestId = UUID.randomUUID();
            LoginCallback loginCallback = new LoginCallback(mCurrentSsoRequestId);
            // The null token marks a first attempt; attemptTwoFactorAuthentification repeats the
            // call with the code.
            mSsoApi.login(username, password, null, loginCallback);
        } catch (Exception e) {
            updateSignInButtonState(SIGN_IN_STATE.NORMAL_BUTTON_VISIBLE);
            Timber.e(e, null);
            AlertUtils.showDefaultApplicationError(getActivity());
        }
    }

    @Subscribe
    public void onDataEvent(DataEvent event) {
        Timber.d("onDataEvent: %s", event.getDataType());
        // Only CAMERAS events act; any other data type is ignored.
        if (event.getDataType() == DataEvent.DATA_TYPE.CAMERAS) {
            if (getActivity() instanceof BaseActivity) {
                ((BaseActivity)getActivity()).cancelToast();
            }
            if (mPendingIntent != null) {
                // The pending intent is sent only when no device was requested or the requested id
                // matches the session's NVR. For example, DEVICE_ID "abc" with session device
                // "abc" sends it, while "xyz" opens the main menu. A successful send returns; a
                // failed send falls through to the main menu.
                if (mPendingDeviceId == null || mPendingDeviceId.equals(mSession.getNvr().getDeviceId())) {
                    try {
                        mPendingIntent.send();
                        return;
                    } catch (Exception e) {
                        Timber.e(e, "Could not start pending intent.");
                    }
                }
            }
            Intent intent = new Intent(getActivity(), MainMenuActivity.class);
            // NEW_TASK with CLEAR_TASK removes the login task from the back stack, so Back from
            // the main menu does not return here.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("fragmentActive", ViewCameraFragment.class.getName());
            startActivity(intent);
        }
    }

    /**
     * Runs on the caller's thread; unlike updateSignInButtonState it does not post to the UI
     * thread. It is called from text watchers, click handlers and RegisterCallback.
     */
    public void updateRegisterButtonState(REGISTER_STATE state) {
        switch (state) {
            default:
            case NORMAL:
                // The button is enabled only when all five fields are non-empty. For example, four
                // filled fields and an empty password give a disabled button with the disabled
                // background.
                if (StringUtils.isTextViewEmpty(mRegisterFirstName) == false &&
                        StringUtils.isTextViewEmpty(mRegisterLastName) == false &&
                        StringUtils.isTextViewEmpty(mRegisterUsername) == false &&
                        StringUtils.isTextViewEmpty(mRegisterEmail) == false &&
                        StringUtils.isTextViewEmpty(mRegisterPassword) == false) {
                    mRegisterButton.setEnabled(true);
                    mRegisterButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_sign_in));
                } else {
                    mRegisterButton.setEnabled(false);
                    mRegisterButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_sign_in_disabled));
                }
                mRegisterText.setText(getString(R.string.register));
                mRegisterText.setTextColor(getResources().getColor(R.color.white));
                mRegisterSpinner.setVisibility(View.INVISIBLE);
                mRegisterCancelButton.setVisibility(View.INVISIBLE);
                break;
            case REGISTERING:
                mRegisterButton.setEnabled(false);
                mRegisterButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_sign_in_authenticating));
                mRegisterText.setText(getString(R.string.registering));
                mRegisterText.setTextColor(getResources().getColor(R.color.light_blue));
                mRegisterSpinner.setVisibility(View.VISIBLE);
                mRegisterCancelButton.setVisibility(View.VISIBLE);
                break;
            case SUCCESS:
                mRegisterButton.setEnabled(false);
                mRegisterButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_sign_in_success));
                mRegisterText.setText(getString(R.string.success_exclamation));
                mRegisterText.setTextColor(getResources().getColor(R.color.white));
                mRegisterSpinner.setVisibility(View.INVISIBLE);
                mRegisterCancelButton.setVisibility(View.INVISIBLE);
                break;
            case FAILED:
                mRegisterButton.setEnabled(true);
                mRegisterButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_sign_in_failed));
                mRegisterText.setText(getString(R.string.register_failed));
                mRegisterText.setTextColor(getResources().getColor(R.color.white));
                mRegisterSpinner.setVisibility(View.INVISIBLE);
                mRegisterCancelButton.setVisibility(View.INVISIBLE);
                break;
        }
    }

    public void attemptToRegister() {
        // Attempt to register user
        try {
            // The button shows REGISTERING first, and the checks below switch it to FAILED if the
            // input is rejected.
            updateRegisterButtonState(REGISTER_STATE.REGISTERING);
            mRegisterFirstName.setError(null);
            mRegisterLastName.setError(null);
            mRegisterEmail.setError(null);
            mRegisterUsername.setError(null);
            mRegisterPassword.setError(null);

            hideSoftKeyboard();

            String firstName = StringUtils.getTextViewValue(mRegisterFirstName, "").trim();
            String lastName = StringUtils.getTextViewValue(mRegisterLastName, "").trim();
            String username = StringUtils.getTextViewValue(mRegisterUsername, "").trim();
            String email = StringUtils.getTextViewValue(mRegisterEmail, "").trim();
            String password = StringUtils.getTextViewValue(mRegisterPassword, "").trim();

            boolean hasErrors = false;

            // Both checks run so that both errors can show together; either one marks the button
            // FAILED, and the method returns before any request is made.
            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                updateRegisterButtonState(REGISTER_STATE.FAILED);
                hasErrors = true;
                mRegisterEmail.setError(getString(R.string.register_email_not_valid));
            }

            // Length is counted after trimming, so "  abcdefg " (seven characters once trimmed) is
            // rejected.
            if (password.length() < 8) {
                updateRegisterButtonState(REGISTER_STATE.FAILED);
                hasErrors = true;
                mRegisterPassword.setError(getString(R.string.register_password_length));
            }

            if (hasErrors) {
                return;
            }

            // Uses the same session and cookie reset as attemptLogin, so the registration
            // response's auth cookie can be read from the store in RegisterCallback.
            Timber.d("Setting SSOToken from SsoFragment: null");
            mSession.setSsoAuthenticationToken(null);
            mSession.setSsoUser(null);
            mCookieStore.removeAll();
            CookieHandler.setDefault(new CookieManager(mCookieStore, CookiePolicy.ACCEPT_ALL));

            SsoUser user = new SsoUser();
            user.setFirstName(firstName);
            user.setLastName(lastName);
            user.setUsername(username);
            user.setEmail(email);
            user.setPassword(password);

            // A new id makes any earlier register or login callback stale.
            mCurrentSsoRequestId = UUID.randomUUID();
            mSsoApi.registerUser(user, new RegisterCallback(mCurrentSsoRequestId));
        } catch (Exception e) {
            // An unexpected exception returns the button to NORMAL, not FAILED, and shows a
            // generic error.
            updateRegisterButtonState(REGISTER_STATE.NORMAL);
            Timber.e(e, null);
            AlertUtils.showDefaultApplicationError(getActivity());
        }
    }

    /**
     * Returns null with no activity or while keep-account is unchecked; otherwise it returns the
     * stored username from AppPreferences.
     */
    public String getAccountUserName() {
        if (getActivity() == null) {
            return null;
        }
        if (mKeepAccountCheckBox.isChecked() == false) {
            return null;
        }
        return AppPreferences.from(getActivity().getApplicationContext()).getUsername();
    }

    /**
     * onSuccessfullLogin passes null here and to setAccountUserPwd when keep-account is unchecked.
     */
    public void setAccountUserName(String userName) {
        if (getActivity() == null) {
            return;
        }
        AppPreferences.from(getActivity().getApplicationContext()).setUserName(userName);
    }

    /**
     * Follows the same rules as getAccountUserName, reading the stored password instead.
     */
    public String getAccountUserPwd() {
        if (getActivity() == null) {
            return null;
        }
        if (mKeepAccountCheckBox.isChecked() == false) {
            return null;
        }
        return AppPreferences.from(getActivity().getApplicationContext()).getPassword();
    }

    public void setAccountUserPwd(String userPwd) {
        if (getActivity() == null) {
            return;
        }
        AppPreferences.from(getActivity().getApplicationContext()).setPassword(userPwd);
    }

    /**
     * Shows LOADING and cancels any earlier poll, then ticks at 0 ms and every 500 ms after, about
     * 60 ticks within the 30-second window. The first tick that finds the controller CONNECTED,
     * the API data channel open and the session signed in stops the poll and requests cameras.
     * Stopping unsubscribes, so onCompleted runs only when the 30 seconds pass without success; it
     * then shows a failure toast and calls stopCloudLogin.
     */
    protected void startWaitingForConnection() {
        updateSignInButtonState(SIGN_IN_STATE.LOADING);
        stopWaitingForConnection();
        // Poll every 500 ms for up to 30 seconds until the controller connection is ready
        mConnectionSubscription = Observable
                .interval(0L, 500L, TimeUnit.MILLISECONDS)
                .take(30L, TimeUnit.SECONDS)
                .subscribe(new Subscriber<Long>() {
                    @Override
                    public void onCompleted() {
                        Timber.d("onCompleted");
                        AlertUtils.showToast(getActivity(), AlertUtils.ALERT_TYPE.ALERT, "Connection failed", "Could not contact controller.");
                        stopCloudLogin();
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onNext(Long aLong) {
                        if (mWebRtcConnectionFactory.getControllerConnectionState() == UBNTWebRTCConnectionFactory.STATE.CONNECTED &&
                                mWebRtcConnectionFactory.isApiDataChannelOpen() && mSession.isSignedIn()) {
                            stopWaitingForConnection();
                            if (mNvrManager != null) {
                                Timber.d("Retrieving cameras.");
                                mNvrManager.retrieveCameras(true, false);
                            }
                        }
                    }
                });
    }

    /**
     * Puts the button back to normal, closes any controller connections and stops polling.
     */
    protected void stopCloudLogin() {
        updateSignInButtonState(SIGN_IN_STATE.NORMAL_BUTTON_VISIBLE);
        mWebRtcConnectionFactory.closeOpenConnections();
        stopWaitingForConnection();
    }

    /**
     * The field is not cleared after unsubscribing; calling this again just unsubscribes the same
     * Subscription, which RxJava treats as a no-op.
     */
    protected void stopWaitingForConnection() {
        if (mConnectionSubscription != null) {
            mConnectionSubscription.unsubscribe();
        }
    }

    /**
     * Re-runs injection on this fragment through the application's object graph, then asks a
     * BaseActivity host to rebuild its own graph. It needs an attached activity, because
     * getActivity() is dereferenced first.
     */
    private void refreshEnvironment() {
        ((ObjectGraphProvider)getActivity().getApplicationContext()).inject(this);
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity)getActivity()).refreshObjectGraph();
        }
        updateEnvironmentButtons();
    }

    /**
     * Called only when mPendingDeviceId is set. It scans the device list for the first entry whose
     * deviceId equals it, builds an NVR from that entry and connects to its controller, which the
     * running poll then waits on. With no match nothing is done and the poll runs until its
     * timeout. A parse or request error shows an error toast and resets the button while the poll
     * keeps running.
     */
    private void retrieveDevices() {
        mDeviceService.getDevices().subscribe(new Action1<Response>() {
            @Override
            public void call(Response response) {
                try {
                    JSONArray array = NetworkUtils.getResponseBodyAsJSONArray(response, true);
                    final int length = array.length();
                    for (int i = 0; i < length; i++) {
                        JSONObject obj = array.getJSONObject(i);
                        if (obj.has("deviceId")) {
                            if (mPendingDeviceId.equals(obj.getString("deviceId"))) {
                                NVR nvr = NVR.generateEmptyNVR();
                                nvr.setUuid(obj.getString("controllerUuid"));
                                nvr.setName(obj.getString("name"));
                                nvr.setDeviceId(obj.getString("deviceId"));
                                nvr.setOnline(obj.getBoolean("isOnline"));
                                Timber.d("device %s", nvr);
                                // Closing first leaves only the new controller connection open.
                                mWebRtcConnectionFactory.closeOpenConnections();
                                mWebRtcConnectionFactory.connectToController(nvr);
                                return;
                            }
                        }
                    }
                } catch (Exception e) {
                    mUIBus.post(new ShowToastEvent(ShowToastEvent.TOAST_TYPE.ALERT, getResources().getString(R.string.application_error),
                            getResources().getString(R.string.error_unable_to_perform_action), 0));
                    Timber.w(e, "Exception caught trying to process device list response.");
                    updateSignInButtonState(SIGN_IN_STATE.NORMAL_BUTTON_VISIBLE);
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable error) {
                mUIBus.post(new ShowToastEvent(ShowToastEvent.TOAST_TYPE.ALERT, getResources().getString(R.string.application_error),
                        getResources().getString(R.string.error_unable_to_perform_action), 0));
                Timber.w(error, "Unable to retrieve device list. %s", error.getMessage());
                updateSignInButtonState(SIGN_IN_STATE.NORMAL_BUTTON_VISIBLE);
            }
        });
    }

    private void showTwoFactorAuthentification() {
        // The field is revealed only while attached; the delayed transition animates it into the
        // sign-in layout. Once it is visible, signInClicked takes the two-factor path.
        if(isAdded()) {
            TransitionManager.beginDelayedTransition(mSignInLayout);
            m2fa.setVisibility(View.VISIBLE);
        }
    }

    class LoginCallback implements SimpleUbiquitiCallback<SsoUser> {
        /**
         * The id of the call this callback answers; both outcomes are dropped unless it still
         * equals mCurrentSsoRequestId.
         */
        private UUID mRequestId;

        LoginCallback(UUID requestId) {
            if (requestId == null) {
                throw new IllegalArgumentException("requestId cannot be null.");
            }
            mRequestId = requestId;
        }

        @Override
        public void onComplete(SsoUser ssoUser) {
            // If we've canceled the call in progress then don't do anything.
            if (mRequestId.equals(mCurrentSsoRequestId) == false) {
                Timber.i("Login request returned but action was canceled. Ignoring response.");
                return;
            }

            onSuccessfullLogin(ssoUser);
        }

        @Override
        public void onComplete(UbiquitiException exception) {

            // If we've canceled the call in progress
            if (mRequestId.equals(mCurrentSsoRequestId) == false) {
                Timber.i("Login request returned but action was canceled. Ignoring response.");
                return;
            }

            // Check if user has 2FA
            if(isTwoFactorAuthentificationException(exception)) {
                SsoFragment.this.showTwoFactorAuthentification();
                updateSignInButtonState(SIGN_IN_STATE.NORMAL_BUTTON_VISIBLE);
            } else {
                updateSignInButtonState(SIGN_IN_STATE.FAILED);
            }

            Timber.w(exception != null ? exception.toString() : "<no exception>");
        }

        private boolean isTwoFactorAuthentificationException(UbiquitiException exception) {
            if(exception != null && exception.getResponse() != null) {
                // A null exception or a missing response yields false.
                if (exception.getResponse().getResponseCode() == 499) {
                    return true;
                }
            }
            return false;
        }

    }

    /**
     * Called after getting the sso token
     */
    private void onSuccessfullLogin(SsoUser ssoUser) {
        // Shared by the first login and the two-factor retry. The button shows CONNECTED before
        // the session is filled in.
        updateSignInButtonState(SIGN_IN_STATE.CONNECTED);
        Timber.d(ssoUser != null ? ssoUser.toString() : "<login unsuccessful>");
        try {
            // A failure to store the user is only logged, so the cookie and navigation steps still
            // run.
            mSession.setSsoUser(ssoUser);
        } catch (Exception e) {
            Timber.e(e, null);
        }
        Timber.d("session(1): " + mSession);
        // The token is the value of the cookie named Constants.UBIC_AUTH in the store filled
        // during the request, and the session timeout follows mIsProduction. If no cookie matches,
        // the token stays null.
        for (HttpCookie cookie : mCookieStore.getCookies()) {
            if (Constants.UBIC_AUTH.equals(cookie.getName())) {
                Timber.d("Found " + Constants.UBIC_AUTH + " cookie");
                Timber.d("Setting SSOToken from SsoFragment");
                mSession.setSsoAuthenticationToken(cookie.getValue());
                mSession.setSessionTime(mIsProduction ? Session.SESSION_TIMEOUT_PRODUCTION : Session.SESSION_TIMEOUT_DEV);
            }
        }
        Timber.d("session(2): " + mSession);
        // Unsets the JVM-wide cookie handler so later HTTP traffic stops writing into the store.
        CookieHandler.setDefault(null);
        // Check if we should register for GCM notifications
        if (getActivity() != null) {
            // Notification registration needs an attached activity and a passing
            // checkPlayServices.
            if (NotificationManager.checkPlayServices(getActivity())) {
                mNotificationManager.registerForNotifications();
            }
        } else {
            Timber.i(LOG_TAG, "No valid Google Play Services APK found.");
        }
        // Store user info in app preferences to sign in automatically next time
        if(mKeepAccountCheckBox != null && mKeepAccountCheckBox.isChecked()) {
            setAccountUserName(mUsername.getText().toString());
            setAccountUserPwd(mPassword.getText().toString());
        } else {
            setAccountUserName(null);
            setAccountUserPwd(null);
        }
        Timber.d("user is signed in, save user %s", ssoUser.getUsername());

        Timber.d("user is signed in, log into proper nvr using pending device id: %s", mPendingDeviceId);
        // With a pending device, polling starts before the device lookup so that LOADING and the
        // 30-second timeout cover the connect. Without one, NVR selection opens with the pending
        // uuid and intent.
        if (mPendingDeviceId != null) {
            startWaitingForConnection();
            retrieveDevices();
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("NVR_UUID", mPendingNvrUuid);
            bundle.putParcelable("DESTINATION_PENDINGINTENT", mPendingIntent);
            mUIBus.post(new ShowFragmentEvent(SelectNvrFragment.newInstance(bundle)));
        }
    }

    /**
     * Handles the result of a registration request.
     */
    class RegisterCallback implements SimpleUbiquitiCallback<SsoUser> {
        /**
         * Same stale-result check as LoginCallback, against the id created in attemptToRegister.
         */
        private UUID mRequestId;

        public RegisterCallback(UUID requestId) {
            if (requestId == null) { throw new IllegalArgumentException("requestId cannot be null."); }
            mRequestId = requestId;
        }

        @Override
        public void onComplete(SsoUser ssoUser) {
            // If we've canceled the call in progress then don't do anything.
            if (mRequestId.equals(mCurrentSsoRequestId) == false) {
                Timber.i("Register request returned but action was canceled. Ignoring response.");
                return;
            }

            // Success stores the user, auth token and timeout as a login does, but saves no
            // credentials and opens NVR selection without the pending targets.
            updateRegisterButtonState(REGISTER_STATE.SUCCESS);
            Timber.d(ssoUser != null ? ssoUser.toString() : "<register unsuccessful>");
            try {
                SsoFragment.this.mSession.setSsoUser(ssoUser);
            } catch (Exception e) {
                Timber.e(e, null);
            }
            for (HttpCookie cookie : mCookieStore.getCookies()) {
                if (Constants.UBIC_AUTH.equals(cookie.getName())) {
                    Timber.d("Found " + Constants.UBIC_AUTH + " cookie");
                    Timber.d("Setting SSOToken from SsoFragment");
                    mSession.setSsoAuthenticationToken(cookie.getValue());
                    mSession.setSessionTime(mIsProduction ? Session.SESSION_TIMEOUT_PRODUCTION : Session.SESSION_TIMEOUT_DEV);
                }
            }
            CookieHandler.setDefault(null);
            mUIBus.post(new ShowFragmentEvent(SelectNvrFragment.newInstance(null)));
        }

        @Override
        public void onComplete(UbiquitiException exception) {
            // If we've canceled the call in progress
            if (mRequestId.equals(mCurrentSsoRequestId) == false) {
                Timber.i("Register request returned but action was canceled. Ignoring response.");
                return;
            }

            // The error body is parsed as JSON, and a fields_non_unique array marks each named
            // field as unavailable. For example, {"fields_non_unique":["email"]} sets an error
            // only on the email field. Other bodies are logged, and content that is not JSON is
            // caught and logged.
            updateRegisterButtonState(REGISTER_STATE.FAILED);

            if (exception != null && exception.getResponse() != null) {
                String responseContent = exception.getResponse().getResponseContent();
                try {
                    JSONObject jsonObj = new JSONObject(responseContent);
                    if (jsonObj.has("fields_non_unique")) {
                        JSONArray jsonFieldsArray = jsonObj.getJSONArray("fields_non_unique");
                        for (int i = 0; i < jsonFieldsArray.length(); i++) {
                            String fieldValue = jsonFieldsArray.getString(i);
                            if ("email".equals(fieldValue)) {
                                mRegisterEmail.setError(getString(R.string.register_email_not_available));
                            }
                            if ("username_lowercase".equals(fieldValue)) {
                                mRegisterUsername.setError(getString(R.string.register_username_not_available));
                            }
                        }
                    } else {
                        Timber.w(exception, "Unhandled registration error. " + exception.getResponse());
                    }
                } catch (Exception e) {
                    Timber.e(e, "Could not parse register error content. Content=" + responseContent);
                }
            } else {
                Timber.e(exception, "Unhandled registration error.");
            }
        }
    }

    /**
     * Logs in again with the entered username and password plus the two-factor token.
     */
    private void attemptTwoFactorAuthentification(String twoFactorToken) {
        String username = StringUtils.getTextViewValue(mUsername, "").trim();
        String password = StringUtils.getTextViewValue(mPassword, "").trim();
        // Reuses the trimmed field values but skips attemptLogin's data, session and cookie resets
        // and does not set a new request id; the callback applies its result without the
        // request-id check that LoginCallback makes.
        mSsoApi.login(username, password, twoFactorToken, new SimpleUbiquitiCallback<SsoUser>() {
            @Override
            public void onComplete(SsoUser ssoUser) {
                onSuccessfullLogin(ssoUser);
            }
            @Override
            public void onComplete(UbiquitiException exception) {
                Timber.w("D", "onComplete Exc"+exception);
                updateSignInButtonState(SIGN_IN_STATE.FAILED);
            }
        });
    }

    /**
     * Stored as a Serializable under EXTRA_LAYOUT_STATE so the chosen panel survives recreation.
     */
    enum LAYOUT_STATE {
        SIGN_IN,
        REGISTER
    }

    /**
     * Sign-in button looks in flow order: normal, CONNECTING during the SSO call, CONNECTED after
     * it succeeds, LOADING while waiting for the controller, and FAILED on error.
     */
    enum SIGN_IN_STATE {
        NORMAL_BUTTON_GONE,
        NORMAL_BUTTON_VISIBLE,
        CONNECTING,
        CONNECTED,
        LOADING,
        FAILED
    }

    /**
     * Register button looks: NORMAL for input, REGISTERING during the call, then FAILED or
     * SUCCESS.
     */
    enum REGISTER_STATE {
        NORMAL,
        REGISTERING,
        FAILED,
        SUCCESS
    }
}
