/*
 * Drives the sign-in form for one NVR. The NVR comes from saved state or the arguments and fills
 * the address, username and password fields. A sign-in clears the camera and recording tables and
 * calls SessionUtils.login, and its callbacks move the button through SIGN_IN_STATE. On success a
 * CameraRefreshListener is put on the UI bus and cameras are requested; the first CAMERAS event
 * then fires the pending intent or opens MainMenuActivity. onCreate must set mNvr before
 * onCreateView reads it, and at most one listener is kept in mCameraRefreshListener.
 */
package com.alvavia.unifivideo.fragment.login;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.squareup.otto.Subscribe;
import com.alvavia.unifivideo.R;
import com.alvavia.unifivideo.activity.MainMenuActivity;
import com.alvavia.unifivideo.db.CameraDB;
import com.alvavia.unifivideo.db.RecordingDB;
import com.alvavia.unifivideo.db.UniFiDatabaseHelper;
import com.alvavia.unifivideo.entity.Constants;
import com.alvavia.unifivideo.entity.NVR;
import com.alvavia.unifivideo.exception.UnsupportedControllerVersionException;
import com.alvavia.unifivideo.fragment.BaseFragment;
import com.alvavia.unifivideo.fragment.camera.ViewCameraFragment;
import com.alvavia.unifivideo.otto.UIBus;
import com.alvavia.unifivideo.otto.event.DataEvent;
import com.alvavia.unifivideo.util.AlertUtils;
import com.alvavia.unifivideo.util.DomainParser;
import com.alvavia.unifivideo.util.FontManager;
import com.alvavia.unifivideo.util.ObjectGraphProvider;
import com.alvavia.unifivideo.util.Session;
import com.alvavia.unifivideo.util.SessionUtils;
import com.alvavia.unifivideo.util.StringUtils;
import com.alvavia.unifivideo.util.nvr.NVRManager;

import dagger.ObjectGraph;

import javax.inject.Inject;

import timber.log.Timber;

/**
 * mDbHelper is filled by the inject adapter, which sets this field first and then injects the
 * BaseFragment members.
 */
public class EditNvrFragment extends BaseFragment {

    // ////////////////////////////////////
    // Constants
    // ////////////////////////////////////

    public static final String LOG_TAG = EditNvrFragment.class.getSimpleName();

    // ////////////////////////////////////
    // Enums
    // ////////////////////////////////////

    enum SIGN_IN_STATE {
        /**
         * Only DEFAULT looks at the field contents; DEFAULT and FAILED leave the button enabled,
         * while CONNECTING, CONNECTED and LOADING disable it.
         */
        DEFAULT, CONNECTING, CONNECTED, LOADING, FAILED
    }

    // ////////////////////////////////////
    // Members
    // ////////////////////////////////////

    protected NVR mNvr;

    /**
     * These view fields are set by the view binding when onCreateView calls ButterKnife.bind, so
     * none of them can be used before that call.
     */
    @BindView(R.id.login_domain_text)
    EditText domainText;

    @BindView(R.id.login_user_text)
    EditText usernameView;

    @BindView(R.id.login_password_text)
    EditText passwordView;

    @BindView(R.id.sign_in_button)
    ViewGroup mSignInButton;

    @BindView(R.id.sign_in_image)
    ImageView mSignInImage;

    @BindView(R.id.sign_in_text)
    TextView mSignInText;

    @BindView(R.id.progress_login)
    ProgressBar mSignInSpinner;

    @BindView(R.id.login_cancel_image)
    ImageView mCancelLogin;

    @BindView(R.id.nvr_name_text)
    TextView nvrName;

    /**
     * Used only in attemptLogin, to empty the camera and recording tables before each login.
     */
    @Inject
    UniFiDatabaseHelper mDbHelper;

    /**
     * Started in place of the main menu once cameras have loaded; read from the
     * "DESTINATION_PENDINGINTENT" key of the saved state or the arguments.
     */
    protected PendingIntent mPendingIntent;
    /**
     * When non-null, the pending intent is used only if this equals the UUID of the NVR held by
     * the session after login.
     */
    protected String mPendingNvrUuid;
    protected AccountManager mAccountManager;
    /**
     * The listener now registered on the UI bus, or null; it is replaced on each successful login
     * and cleared on cancel, on destroy, or once it handles the camera event.
     */
    protected CameraRefreshListener mCameraRefreshListener;
    /**
     * Lets the unsupported-version alert show once per attempt: set true when a sign-in starts and
     * when the alert is dismissed, set false when it is shown, and false at creation.
     */
    private boolean inflate;

    // ////////////////////////////////////
    // Lifecycle Methods
    // ////////////////////////////////////

    public static EditNvrFragment newInstance(Bundle args) {
        EditNvrFragment fragment = new EditNvrFragment();
        // onCreate reads "NVR", "DESTINATION_PENDINGINTENT" and "NVR_UUID" from these arguments.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state takes precedence, so a recreated fragment restores what onSaveInstanceState
        // wrote instead of the original arguments.
        if (savedInstanceState != null) {
            mNvr = savedInstanceState.getParcelable("NVR");
            mPendingIntent = savedInstanceState.getParcelable("DESTINATION_PENDINGINTENT");
            mPendingNvrUuid = savedInstanceState.getString("NVR_UUID");
        } else if (getArguments() != null) {
            mNvr = getArguments().getParcelable("NVR");
            mPendingIntent = getArguments().getParcelable("DESTINATION_PENDINGINTENT");
            Timber.d("Destination intent was passed? " + (mPendingIntent != null));
            mPendingNvrUuid = getArguments().getString("NVR_UUID");
            Timber.d("Destination NVR UUID: " + mPendingNvrUuid);
        }

        // Ensures setFieldData always has an NVR object to read from, even with no arguments.
        if (mNvr == null) {
            mNvr = NVR.generateEmptyNVR();
        }

        mAccountManager = AccountManager.get(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_edit_nvr, container, false);
        // Binding must come before the calls below, since each of them reads bound views.
        ButterKnife.bind(this, view);

        // Text is set before addListeners attaches the text watchers, so filling the fields fires
        // no state update; the DEFAULT call below sets the first button look explicitly.
        setFieldData();
        setupUI(view);
        setHints();
        addListeners();
        setFonts();
        setColor();
        updateSignInButtonState(SIGN_IN_STATE.DEFAULT);
        // Rejects a whole insertion that holds any space character: returning "" drops it, while
        // null keeps the input. Pasting "a b" inserts nothing; typing "ab" passes.
        InputFilter filter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                for (int i = start; i < end; i++) {
                    if (Character.isSpaceChar(source.charAt(i))) {
                        return "";
                    }
                }
                return null;
            }
        };
        // setFilters replaces any filters the layout set, and only the address and username get
        // this one, so the password may contain spaces.
        domainText.setFilters(new InputFilter[] { filter });
        usernameView.setFilters(new InputFilter[] { filter });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Removed before the fragment goes away so a late camera event does not try to start an
        // activity from it.
        unregisterCameraRefreshListener();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys match those read back in onCreate.
        super.onSaveInstanceState(outState);
        outState.putParcelable("NVR", mNvr);
        outState.putParcelable("DESTINATION_PENDINGINTENT", mPendingIntent);
        outState.putString("NVR_UUID", mPendingNvrUuid);
    }

    /**
     * Does nothing when no listener is held, so callers can invoke it unconditionally.
     */
    private void unregisterCameraRefreshListener() {
        if (mCameraRefreshListener != null) {
            mCameraRefreshListener.mUIBus.unregister(mCameraRefreshListener);
            mCameraRefreshListener = null;
        }
    }

    // ////////////////////////////////////
    // Abstract Method Overrides
    // ////////////////////////////////////

    @Override
    public CharSequence getTitle() {
        return getString(R.string.sign_in);
    }

    @Override
    public TAB getTab() {
        return null;
    }

    @Override
    public boolean shouldVerifyAccount() {
        return false;
    }

    // ////////////////////////////////////
    // Methods
    // ////////////////////////////////////

    public void setupUI(View view) {

        // Walks the view tree recursively. Every view that is not an EditText, ViewGroups
        // included, gets a touch listener that hides the keyboard and returns false so the touch
        // is still handled normally. Tapping a field therefore keeps the keyboard open.
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    hideSoftKeyboard();
                    return false;
                }
            });
        }

        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupUI(innerView);
            }
        }
    }

    /**
     * Maps a state onto the button's enabled flag, background, label, colour, icon, spinner and
     * cancel icon. It is called from login callbacks that may arrive after the fragment has left
     * its activity, where getString and getResources throw IllegalStateException, so failures are
     * only logged.
     */
    public void updateSignInButtonState(SIGN_IN_STATE state) {
        try {
            switch (state) {
                case CONNECTING: {
                    mSignInButton.setEnabled(false);
                    mSignInButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_sign_in_authenticating));
                    mSignInText.setText(getString(R.string.sign_in_connecting));
                    mSignInText.setTextColor(getResources().getColor(R.color.light_blue));
                    mSignInImage.setVisibility(View.INVISIBLE);
                    mSignInSpinner.setVisibility(View.VISIBLE);
                    mCancelLogin.setVisibility(View.VISIBLE);
                    break;
                }
                case CONNECTED: {
                    mSignInButton.setEnabled(false);
                    mSignInButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_sign_in_success));
                    mSignInText.setText(getString(R.string.sign_in_connected));
                    mSignInText.setTextColor(getResources().getColor(R.color.white));
                    mSignInImage.setVisibility(View.INVISIBLE);
                    mSignInSpinner.setVisibility(View.INVISIBLE);
                    mCancelLogin.setVisibility(View.INVISIBLE);
                    break;
                }
                case LOADING: {
                    mSignInButton.setEnabled(false);
                    mSignInButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_sign_in_success));
                    mSignInText.setText(getString(R.string.sign_in_loading));
                    mSignInText.setTextColor(getResources().getColor(R.color.white));
                    mSignInImage.setVisibility(View.INVISIBLE);
                    mSignInSpinner.setVisibility(View.VISIBLE);
                    mCancelLogin.setVisibility(View.VISIBLE);
                    break;
                }
                case FAILED: {
                    mSignInButton.setEnabled(true);
                    mSignInButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_sign_in_failed));
                    mSignInText.setText(getString(R.string.sign_in_failed));
                    mSignInText.setTextColor(getResources().getColor(R.color.white));
                    mSignInImage.setVisibility(View.INVISIBLE);
                    mSignInSpinner.setVisibility(View.INVISIBLE);
                    mCancelLogin.setVisibility(View.INVISIBLE);
                    break;
                }
                case DEFAULT:
                default: {
                    mSignInButton.setEnabled(true);
                    // The button stays enabled even with empty fields and only its background
                    // changes; continuesProcess is what refuses to proceed when a field is empty.
                    if (!TextUtils.isEmpty(usernameView.getText().toString())
                            && !TextUtils.isEmpty(passwordView.getText().toString())
                            && !TextUtils.isEmpty(domainText.getText().toString())) {
                        mSignInButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_sign_in));
                    } else {
                        mSignInButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_sign_in_disabled));
                    }
                    mSignInText.setText(getString(R.string.sign_in));
                    mSignInText.setTextColor(getResources().getColor(R.color.white));
                    mSignInImage.setVisibility(View.VISIBLE);
                    mSignInSpinner.setVisibility(View.INVISIBLE);
                    mCancelLogin.setVisibility(View.INVISIBLE);
                    break;
                }
            }

        } catch (IllegalStateException e) {
            // A detached fragment gives the "not attached to Activity" message, which is logged at
            // info level; any other IllegalStateException is logged as a warning.
            if (e.getMessage() != null && e.getMessage().contains("not attached to Activity")) {
                Timber.i("Could not update UI because Activity no longer exists.");
            } else {
                Timber.w(e, "Could not update UI.");
            }
        } catch (Exception e) {
            Timber.w(e, "Could not update UI.");
        }
    }

    /**
     * Resets every hint to grey so that only the field continuesProcess marks next shows red.
     */
    public void paintAllGrey() {
        domainText.setHintTextColor(getResources().getColor(R.color.gray));
        usernameView.setHintTextColor(getResources().getColor(R.color.gray));
        passwordView.setHintTextColor(getResources().getColor(R.color.gray));
    }

    /**
     * Checks the address and then the username, treating a missing value as ""; only the first
     * empty field gets an error and false is returned. The password is not checked here.
     */
    protected boolean validate() {

        if (TextUtils.isEmpty(StringUtils.getTextViewValue(domainText, ""))) {
            domainText.setError(AlertUtils.getSetErrorMessage(getString(R.string.login_no_value_ip)));
            return false;
        }

        if (TextUtils.isEmpty(StringUtils.getTextViewValue(usernameView, ""))) {
            usernameView.setError(AlertUtils.getSetErrorMessage(getString(R.string.login_no_value_email)));
            return false;
        }
        return true;
    }

    @Override
    protected void setFonts() {
        FontManager.getInstance(getActivity()).setTypefaceForView(FontManager.FontName.FONT_LATO_REGULAR, usernameView, passwordView,
                mSignInText, domainText);
    }

    /**
     * The SSL flag is written to the private preferences named after the package; commit() writes
     * synchronously, so the value is stored before login starts.
     */
    protected void attemptLogin(boolean useCustomSSLContext) {
        // Remember whether the custom SSL context is used for this login.
        SharedPreferences preferences = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(Constants.SSL_IS_SELF_SIGNED, useCustomSSLContext);
        editor.commit();

        // Disabled at once so a second tap cannot start a parallel login.
        mSignInButton.setEnabled(false);
        startSpinner();
        String domain = domainText.getText().toString();
        String username = usernameView.getText().toString();
        String password = passwordView.getText().toString();

        // The wipe runs on every attempt, the SSL retry included. A failure is only logged and
        // login continues, and close runs in either case, with db still null if
        // getWritableDatabase threw.
        SQLiteDatabase db = null;
        try {
            db = mDbHelper.getWritableDatabase();
            CameraDB.removeAll(db);
            RecordingDB.removeAll(db);
        } catch (Exception e) {
            Timber.e(e, "Could not clean database.");
        } finally {
            UniFiDatabaseHelper.close(db);
        }

        String userProtocolandPort = DomainParser.getUserProtocolandPort(domain);
        SessionUtils.login(getActivity(), userProtocolandPort, username, password, new SessionUtils.LoginCallback() {
            @Override
            public void onConnected() {
                updateSignInButtonState(SIGN_IN_STATE.CONNECTED);
            }

            @Override
            public void onSuccess() {
                // The callback may arrive after the fragment has left its activity, and everything
                // below needs the activity.
                if (getActivity() == null) {
                    Timber.w("Could not properly handle onSuccess because Activity no longer exists.");
                    return;
                }
                updateSignInButtonState(SIGN_IN_STATE.LOADING);

                // The application context must implement ObjectGraphProvider, otherwise this cast
                // throws.
                ObjectGraph objectGraph = ((ObjectGraphProvider)getActivity().getApplicationContext()).getObjectGraph();
                UIBus uiBus = objectGraph.get(UIBus.class);
                Session session = objectGraph.get(Session.class);
                NVRManager nvrManager = objectGraph.get(NVRManager.class);

                // Register to listen for event when camera list is complete.
                unregisterCameraRefreshListener();
                // The old listener is dropped first so only one is on the bus and a single camera
                // event leads to one navigation.
                mCameraRefreshListener = new CameraRefreshListener(session, uiBus);
                uiBus.register(mCameraRefreshListener);

                // With no NVRManager no cameras are requested, and the listener stays registered
                // waiting for an event.
                if (nvrManager != null) {
                    Timber.d("Retrieving cameras.");
                    nvrManager.retrieveCameras(true, false);
                }
            }

            @Override
            public void onError(Throwable error) {

                // A message containing "CertPathValidatorException" retries once with the custom
                // SSL context; if that retry fails the same way, useCustomSSLContext is true and
                // the error is shown. Trace: attemptLogin(false) fails, attemptLogin(true) fails,
                // alert shown.
                if (getActivity() != null) {
                    // Retry if self-signed cert detected
                    if (error.getMessage() != null && error.getMessage().contains("CertPathValidatorException")) {
                        if (!useCustomSSLContext) {
                            Timber.w("SSL cert appears to be self-signed, retrying login with custom SSL context.");
                            attemptLogin(true);
                        } else {
                            AlertUtils.showApplicationError(getActivity(), error.getMessage(), null, error);
                            mSignInButton.setEnabled(true);
                        }
                    }
                    // Else, do regular error handling.
                    else {
                        if (error instanceof UnsupportedControllerVersionException) {
                            updateSignInButtonState(SIGN_IN_STATE.FAILED);
                            // Shows the version alert only if none has been shown since this
                            // sign-in began.
                            if (inflate) {
                                UnsupportedControllerVersionException ctlrError = (UnsupportedControllerVersionException) error;
                                inflateAlert(ctlrError.getVersion());
                                inflate = false;
                            }
                            mSignInButton.setEnabled(true);
                        } else {

                            updateSignInButtonState(SIGN_IN_STATE.FAILED);

                            String errorMessage = "";
                            if (error.getMessage() != null) {
                                errorMessage = error.getMessage();
                            }

                            // "timeout" must match exactly and "failed to connect" is a prefix;
                            // both show the could-not-connect text. A "403 " prefix returns
                            // without an alert, as FAILED already re-enables the button. Anything
                            // else, including a null message turned into "", is shown as it
                            // stands.
                            if (errorMessage.equals("timeout")) {
                                String message = getActivity().getString(R.string.login_could_not_connect);

                                // Display alert.
                                AlertUtils.showApplicationError(getActivity(), message, null, error);
                            } else if (errorMessage.startsWith("failed to connect")) {
                                String message = getActivity().getString(R.string.login_could_not_connect);

                                // Display alert.
                                AlertUtils.showApplicationError(getActivity(), message, null, error);
                            } else if (errorMessage.startsWith("403 ")) {
                                // ERROR_INVALID_AUTHENTICATION.
                                updateSignInButtonState(SIGN_IN_STATE.FAILED);
                                return;
                            } else {
                                // Display alert.
                                AlertUtils.showApplicationError(getActivity(), errorMessage, null, error);
                            }

                            mSignInButton.setEnabled(true);
                        }
                    }
                } else {
                    Timber.w(error, "Could not properly handle onError because Activity no longer exists.");
                }
            }
        });
    }

    private void setHints() {
        domainText.setHint(getString(R.string.nvr_address_hint));
        usernameView.setHint(getString(R.string.username_hint));
        passwordView.setHint(getString(R.string.password_hint));
    }

    /**
     * SRC_ATOP paints the icon white over its own shape; MULTIPLY tints the spinner's drawable
     * blue.
     */
    private void setColor() {
        // set color to white for the image
        mSignInImage.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);

        // set color to blue for progress spinner
        mSignInSpinner.getIndeterminateDrawable().setColorFilter(this.getResources().getColor(R.color.blue), PorterDuff.Mode.MULTIPLY);
    }

    /**
     * The address comes from the URL first, then the IP; with neither the field is emptied.
     */
    private void setFieldData() {
        // set NVR name. If none exists, failover to blank string.
        nvrName.setText(mNvr.getName() != null ? mNvr.getName() : "");

        // set URL. If URL is not set, failover to IP.
        if (mNvr.getUrl() != null) {
            domainText.setText(mNvr.getUrl());
        } else if (mNvr.getIpAddress() != null) {
            domainText.setText(mNvr.getIpAddress());
        } else {
            domainText.setText(null);
        }

        // set username and password.
        usernameView.setText(mNvr.getUsername());
        passwordView.setText(mNvr.getPassword());
    }

    private void addListeners() {
        // Cancel logs out the session, drops the camera listener so a later camera event cannot
        // navigate, and resets the button.
        mCancelLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSession.logout();
                unregisterCameraRefreshListener();
                updateSignInButtonState(SIGN_IN_STATE.DEFAULT);
            }
        });

        mSignInButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                continuesProcess();
            }
        });

        // Enter in the password field follows the same path as tapping the button.
        passwordView.setOnKeyListener(passwordOnKeyListener);
        domainText.addTextChangedListener(textWatcher);
        usernameView.addTextChangedListener(textWatcher);
        passwordView.addTextChangedListener(textWatcher);
    }

    // ////////////////////////////////////
    // Helper Methods
    // ////////////////////////////////////

    private TextWatcher textWatcher = new TextWatcher() {
        // Any edit in the three fields returns the button to DEFAULT, which clears a FAILED look
        // and rechecks whether all fields are filled.
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            updateSignInButtonState(SIGN_IN_STATE.DEFAULT);
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }
    };

    /**
     * Enter counts only when the password is non-empty; the key is then consumed by returning
     * true, and any other key falls through to normal handling.
     */
    private View.OnKeyListener passwordOnKeyListener = new View.OnKeyListener() {
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if ((keyCode == KeyEvent.KEYCODE_ENTER) && passwordView.getText().length() > 0) {
                continuesProcess();
                return true;
            }
            return false;
        }
    };

    /**
     * Posted to the UI thread. A version starting with "3.2" gets a fixed message; any other has
     * VERSIONTOUPGRADE replaced, so "3.1.5" shows in the text. Pressing OK sets inflate again and
     * resets the button.
     */
    private void inflateAlert(final String version) {
        getActivity().runOnUiThread(new Thread() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), 3);
                builder.setTitle(R.string.version_not_supported);

                if (version.startsWith("3.2")) {
                    builder.setMessage(getString(R.string.unsupported_controller_version));
                } else {
                    builder.setMessage(getString(R.string.version_upgrade).replace("VERSIONTOUPGRADE", version));
                }
                builder.setCancelable(false);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        inflate = true;
                        updateSignInButtonState(SIGN_IN_STATE.DEFAULT);
                    }
                });
                builder.show();

            }
        });
    }

    /**
     * Only disables the button, posting the change to the UI thread.
     */
    private void startSpinner() {
        getActivity().runOnUiThread(new Thread() {
            @Override
            public void run() {
                mSignInButton.setEnabled(false);
            }
        });
    }

    /**
     * Checks the address, username and password in that order; the first empty one gets a red hint
     * and nothing more happens. When all are filled it hides the keyboard, shows CONNECTING, arms
     * the version alert, and logs in without the custom SSL context if validate passes.
     */
    private void continuesProcess() {
        if (StringUtils.getTextViewValue(domainText, "").length() == 0) {
            paintAllGrey();
            domainText.setHintTextColor(getResources().getColor(R.color.red_failed));
        } else {
            if (StringUtils.getTextViewValue(usernameView, "").length() == 0) {
                paintAllGrey();
                usernameView.setHintTextColor(getResources().getColor(R.color.red_failed));
            } else {
                if (StringUtils.getTextViewValue(passwordView, "").length() == 0) {
                    paintAllGrey();
                    passwordView.setHintTextColor(getResources().getColor(R.color.red_failed));
                } else {
                    hideSoftKeyboard();
                    paintAllGrey();
                    mSignInButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_login_edittext));
                    updateSignInButtonState(SIGN_IN_STATE.CONNECTING);
                    inflate = true;

                    boolean walidate = validate();
                    if (walidate) {
                        attemptLogin(false);
                    }
                }
            }
        }
    }

    class CameraRefreshListener {

        private Session mSession;
        private UIBus mUIBus;

        public CameraRefreshListener(Session session, UIBus uiBus) {
            this.mSession = session;
            this.mUIBus = uiBus;
        }

        @Subscribe
        public void onDataEvent(final DataEvent event) {
            Timber.d("received event: " + event);
            // Other data types are ignored and the listener stays registered.
            if (event.getDataType() == DataEvent.DATA_TYPE.CAMERAS) {
                mUIBus.unregister(this);
                // Clears the field only if it still holds this listener and not a newer one.
                if (mCameraRefreshListener == this) {
                    mCameraRefreshListener = null;
                }
                if (mPendingIntent != null) {
                    // Use the pending intent if no pending NVR UUID is specified,
                    // or if the pending UUID matches the logged in NVR UUID.
                    if ((mPendingNvrUuid == null) || (mPendingNvrUuid.equals(mSession.getNvr().getUuid()))) {
                        try {
                            // Start the destination pending intent.
                            mPendingIntent.send();
                            return;
                        } catch (Exception e) {
                            Timber.e(e, "Could not start pending intent.");
                        }
                    }
                }

                // Start MainMenuActivity in a new, cleared task.
                Intent mainMenuActiviyIntent = new Intent(getActivity(), MainMenuActivity.class);
                // NEW_TASK with CLEAR_TASK starts the main menu in a fresh task, so Back does not
                // return to sign-in.
                mainMenuActiviyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                mainMenuActiviyIntent.putExtra("fragmentActive", ViewCameraFragment.class.getName());
                startActivity(mainMenuActiviyIntent);
            }
        }
    }

}
