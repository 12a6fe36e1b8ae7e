/*
 * Abstract base for the app's fragments that wires shared services into the Android lifecycle.
 * onAttach loads the font manager. onCreate injects dependencies through the application's
 * ObjectGraphProvider, makes a main-thread handler, restores fragmentForResult and caches the
 * action bar. onStart applies fonts and sends an analytics screen view. onResume registers with
 * the UI bus, checks sign-in and makes the fragment primary on its BaseActivity, and onPause
 * undoes the registration. The helpers forward spinner, alert and websocket work to the host
 * activity, and subclasses customise behaviour through the overridable hooks.
 */
package com.alvavia.unifivideo.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.trello.rxlifecycle.components.support.RxFragment;
import com.alvavia.unifivideo.R;
import com.alvavia.unifivideo.activity.BaseActivity;
import com.alvavia.unifivideo.net.thread.NVRWebsocketThread;
import com.alvavia.unifivideo.otto.UIBus;
import com.alvavia.unifivideo.util.FontManager;
import com.alvavia.unifivideo.util.ObjectGraphProvider;
import com.alvavia.unifivideo.util.Session;

import dagger.ObjectGraph;

import javax.inject.Inject;
import javax.inject.Named;

import timber.log.Timber;

/**
 * Base class for the app's fragments.
 */
public abstract class BaseFragment extends RxFragment {
    public static String               LOG_TAG   = BaseFragment.class.getSimpleName();
    /**
     * Injected in onCreate and checked in onResume when shouldVerifyAccount returns true.
     */
    @Inject protected Session               mSession;
    /**
     * The Named qualifier picks the Handler bound under "NetworkingHandler" rather than any other
     * Handler binding.
     */
    @Inject @Named("NetworkingHandler")
    protected Handler                       mNetworkHandler;
    protected ObjectGraph                   objectGraph;
    /**
     * Created in onCreate, so it is null before that.
     */
    protected Handler                       mUIHandler;
    /**
     * Stays null unless the host is an AppCompatActivity.
     */
    protected ActionBar                     mActionBar;
    @Inject
    protected Tracker                       mTracker;
    @Inject
    protected UIBus                         mUIBus;
    /**
     * Kept across recreation under the key "FRAGMENT_FOR_RESULT"; in onCreate, saved state takes
     * priority over the arguments.
     */
    protected String           fragmentForResult;
    /**
     * Subclasses set this to false to keep onResume from registering them as the activity's
     * primary fragment.
     */
    protected boolean          mShouldSetAsPrimaryFragment = true;
    /**
     * Set in onAttach, so it is already available in onCreate and in setFonts.
     */
    protected FontManager fontManager;

    /**
     * getTab returns null by default, meaning the fragment belongs to neither tab.
     */
    public static enum TAB {
        CAMERAS,
        RECORDINGS
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        fontManager = FontManager.getInstance(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inject dependencies
        inject(this);

        // Bound to the main looper, so posted work runs on the UI thread whichever thread posts
        // it.
        mUIHandler = new Handler(Looper.getMainLooper());

        // With no saved state and no arguments, the field keeps its current value, which is null
        // on a new instance.
        if (savedInstanceState != null) {
            fragmentForResult = savedInstanceState.getString("FRAGMENT_FOR_RESULT");
        } else if (getArguments() != null) {
            fragmentForResult = getArguments().getString("FRAGMENT_FOR_RESULT");
        }

        if (getActivity() instanceof AppCompatActivity){
            mActionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        setFonts();

        // Injection runs again if the tracker is still null, because the next two lines
        // dereference it.
        if(mTracker == null){
            inject(this);
        }

        // The screen name is the runtime subclass's simple name, and a hit is sent on every start,
        // including returns from the background.
        mTracker.setScreenName(this.getClass().getSimpleName());
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so bus events arrive only while the fragment is
        // resumed.
        mUIBus.register(this);

        if (shouldVerifyAccount()) {

            // On a failed sign-in check, an exception is logged for diagnostics and the session is
            // logged out; the early return skips the primary-fragment step, but the bus
            // registration stays.
            if(!mSession.isSignedIn()) {
                Timber.i(new Exception("isSignedIn returned false in " + getClass().getSimpleName()), null);
                mSession.logout();
                return;
            }
        }


        // Casts the host to BaseActivity; this is skipped when the fragment is detached or the
        // flag is false.
        if (getActivity() != null && mShouldSetAsPrimaryFragment){
            ((BaseActivity) getActivity()).setPrimaryFragment(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // If the bus rejects the unregister call, the error is logged instead of escaping onPause.
        try {
            mUIBus.unregister(this);
        } catch (Exception e) {
            Timber.e("Attempting to unregister " + getClass().getSimpleName() + " from the UI Bus when it wasn't previously registered.");
        }
    }

    /**
     * Injects any object, not just this fragment. While the fragment is added, the application is
     * reached through the activity, and an NPE with a message is thrown if that is unavailable;
     * otherwise getContext() is used. Either way, the application context must implement
     * ObjectGraphProvider.
     */
    public void inject(Object context) {
        if(this.isAdded()) {
            if (getActivity() == null || getActivity().getApplicationContext() == null) {
                throw new NullPointerException("Can't access Application Context to get object graph");
            }
            ((ObjectGraphProvider) getActivity().getApplicationContext()).inject(context);
        }else {
            ((ObjectGraphProvider) getContext().getApplicationContext()).inject(context);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored in onCreate when the fragment is recreated.
        outState.putString("FRAGMENT_FOR_RESULT", fragmentForResult);
    }

    public void startProgressSpinner() {
        // Does nothing when the host isn't a BaseActivity.
        if (getActivity() != null && getActivity() instanceof BaseActivity) {
            ((BaseActivity)getActivity()).startProgressSpinner();
        }
    }

    public void stopProgressSpinner() {
        if (getActivity() != null && getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).stopProgressSpinner();
        }
    }

    public void hideSoftKeyboard() {
        if(this.isAdded()) {
            // Hides the keyboard only when the view is attached to a window; otherwise nothing
            // happens.
            if (getView() != null && getView().getWindowToken() != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
            }
        }
    }

    public abstract CharSequence getTitle();

    /**
     * Null means no tab.
     */
    public TAB getTab(){
        return null;
    }

    /**
     * Return true once the back press has been handled; the default of false leaves it to the
     * host.
     */
    public boolean onBackPressed(){
        return false;
    }

    /**
     * @deprecated use {@link #startProgressSpinner()} and {@link #stopProgressSpinner()}.
     * @param visible whether the progress bar should be shown
     */
    @Deprecated
    protected void toggleProgressBar(final boolean visible) {

        if(visible) {
            startProgressSpinner();
        } else {
            stopProgressSpinner();
        }

        // Besides the spinner, also sets the visibility of the activity's progress_bar view on the
        // UI thread, and ignores the view if it is absent.
        if (getActivity() != null && getView() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    View progressBar = getActivity().findViewById(
                            R.id.progress_bar);
                    if (progressBar != null) {
                        progressBar.setVisibility(visible ? View.VISIBLE
                                : View.GONE);
                    }
                }
            });
        }
    }

    protected void showApplicationErrorAlert(String message) {
        // Uses the application_error string as the title and an OK button with no listener.
        showAlert(getString(R.string.application_error), message, null);
    }

    protected void showAlert(String title, String message,
                             DialogInterface.OnClickListener okClickListener) {

        // A detached fragment shows nothing, since it has no activity to build the dialog on.
        if (!this.isAdded()) {
            return;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message).setTitle(title)
                .setPositiveButton(R.string.ok, okClickListener);
        // The builder is prepared on the calling thread, but the dialog is created and shown on
        // the UI thread.
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                builder.create().show();
            }
        });
    }

    /**
     * Whether the session must be signed in when this fragment resumes.
     * If it isn't, the session is logged out.
     */
    public boolean shouldVerifyAccount() {
        // Subclasses return false for screens that work while signed out.
        return true;
    }

    /**
     * A no-op when the fragment is detached or the host has no websocket thread; the host is cast
     * to BaseActivity without a check.
     */
    protected void startNvrWebsocket() {
        if (!this.isAdded()) {
            return;
        }

        NVRWebsocketThread websocketThread = ((BaseActivity) getActivity()).getNvrWebsocket();
        if (websocketThread != null) {
            websocketThread.startWebsocketService();
        }
    }

    protected void stopNvrWebsocket() {
        if (!this.isAdded()) {
            return;
        }

        NVRWebsocketThread websocketThread = ((BaseActivity)getActivity()).getNvrWebsocket();
        if(websocketThread != null){
            websocketThread.stopWebsocketService();
        }
    }

    /**
     * Hook called on every onStart; it does nothing unless overridden.
     */
    protected void setFonts(){}
}
