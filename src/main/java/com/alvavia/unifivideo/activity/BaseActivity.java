package com.alvavia.unifivideo.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.otto.Subscribe;
import com.alvavia.unifivideo.R;
import com.alvavia.unifivideo.UnifiVideoApplication;
import com.alvavia.unifivideo.entity.Constants;
import com.alvavia.unifivideo.exception.UnauthorizedException;
import com.alvavia.unifivideo.fragment.BaseFragment;
import com.alvavia.unifivideo.fragment.camera.ViewMultiCameraLiveFeedFragment;
import com.alvavia.unifivideo.fragment.login.SignInFragment;
import com.alvavia.unifivideo.net.UBNTWebRTCConnectionFactory;
import com.alvavia.unifivideo.net.thread.NVRWebsocketThread;
import com.alvavia.unifivideo.otto.UIBus;
import com.alvavia.unifivideo.otto.event.NetworkErrorEvent;
import com.alvavia.unifivideo.otto.event.ShowDialogFragmentEvent;
import com.alvavia.unifivideo.otto.event.ShowFragmentEvent;
import com.alvavia.unifivideo.otto.event.ShowToastEvent;
import com.alvavia.unifivideo.util.FontManager;
import com.alvavia.unifivideo.util.FragmentResultManager;
import com.alvavia.unifivideo.util.ObjectGraphProvider;
import com.alvavia.unifivideo.util.Session;

import dagger.ObjectGraph;

import java.util.HashMap;

import javax.inject.Inject;

import timber.log.Timber;

public class BaseActivity extends AppCompatActivity implements FragmentResultManager {

    public static String LOG_TAG = BaseActivity.class.getSimpleName();

    // Results from Fragments
    protected static HashMap<String, Bundle> mFragmentResults = new HashMap<String,Bundle>();

    // Websocket service thread
    protected NVRWebsocketThread mServiceThread;

    // Keep track of the latest Toast (needed for canceling old ones)
    protected Toast mToast;
    protected FontManager fontManager;

    // Current AlertDialog and Fragment
    protected AlertDialog alertDialog;
    protected BaseFragment mCurrentFragment;

    // Handler for receiving messages/events from the UI EventBus
    protected UIBusMessageHandler mUIBusMessageHandler = new UIBusMessageHandler();

    // DI
    @Inject protected UIBus mUIBus;
    @Inject protected Session mSession;
    @Inject protected Tracker mTracker;
    @Inject protected UBNTWebRTCConnectionFactory mWebRTCConnectionFactory;

    // Spinner
    Animation progressAnimation;

    protected ObjectGraph objectGraph;

    /**
     * Registered in onResume and unregistered in onPause, so a session timeout is acted on only
     * while this activity is in the foreground.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        // Called when a session timeout is received in local broadcast.
        Timber.v("Session timed out. Redirecting to Login Activity.");
        mSession.logout();
        }
    };

    /**
     * Called when the Activity becomes visible.
     */
    @Override
    public void onStart() {
        super.onStart();
        Timber.v("onStart()");

        // Set the Fonts
        setFonts();

        // Analytics
        if (mTracker != null) {
            // Uses the runtime subclass name, so every subclass reports its own screen view
            // without overriding onStart.
            mTracker.setScreenName(this.getClass().getSimpleName());
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Handles redirecting the user appropriately to the SignInLogin fragment.
     */
    public void redirectToSignInLogin() {
        Timber.v("redirectToSignInLogin()");
        UnifiVideoApplication.from(this).setIsProduction(true);
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("fragmentActive", SignInFragment.class.getName());
        // Clearing the task means back from the login screen cannot return to this or any earlier
        // activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Called when the user presses the back button.
     */
    @Override
    public void onBackPressed() {
        Timber.v("onBackPressed()");
        FragmentManager fm = getSupportFragmentManager();
        // The current fragment gets the first chance to consume back. The stack is popped only
        // above one entry; with a single entry the activity finishes instead of leaving an empty
        // container.
        if (mCurrentFragment != null && mCurrentFragment.onBackPressed()) {
            // noop
        } else if (fm.getBackStackEntryCount() > 1) {
            super.onBackPressed();
        } else {
            finish();
        }
    }

    /**
     * Callback that receives the result of a permission request and forwards it
     * to the current fragment.
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Timber.v("onRequestPermissionResult(%s, ..., ...)", requestCode);

        // Send the result to whichever fragment requested it.
        if (mCurrentFragment != null) {
            mCurrentFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        else {
            Timber.v("onRequestPermissionResult() - no handler exists to process it");
        }
    }

    /**
     * Sets the current "primary" Fragment.
     * @param currentFragment
     */
    public void setPrimaryFragment(BaseFragment currentFragment){
        Timber.v("setPrimaryFragment(%s)", currentFragment);
        this.mCurrentFragment = currentFragment;
    }

    /**
     * Shows the progress bar by adding it to the view.
     */
    public void startProgressSpinner() {
        Timber.i("startProgressSpinner()");

        // The spinner is added as an extra child of the window's content root, so it overlays
        // whatever fragment is showing.
        final ViewGroup rootView = (ViewGroup) this.findViewById(android.R.id.content);
        if (rootView == null) {
            Timber.e("startProgressSpinner() - Unable to find rootView");
            return;
        }

        // Execute on the UI Thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Show spinner only if it isn't already present
                if (rootView.findViewWithTag("PROGRESSBAR") == null) {
                    View spinnerView = getLayoutInflater().inflate(R.layout.fragment_progress_bar, null);
                    if (spinnerView != null) {
                        Timber.v("startProgressSpinner() - spinner should show");
                        ImageView spinnerProgress = (ImageView) spinnerView.findViewById(R.id.spinner_progress);
                        spinnerView.setTag("PROGRESSBAR");
                        rootView.addView(spinnerView);
                        // This shares the animation built in onCreate, so the spinner only turns
                        // if it is started after onCreate has run.
                        spinnerProgress.setAnimation(progressAnimation);
                    } else {
                        Timber.e("startProgressSpinner() - Could not find fragment_progress_bar.");
                    }
                }
            }
        });
    }

    /**
     * Hides the spinner by removing it from the view.
     */
    public void stopProgressSpinner() {
        Timber.v("stopProgressSpinner()");

        // The root view is looked up on the calling thread, but the removal itself always runs on
        // the UI thread.
        final ViewGroup rootView = (ViewGroup) this.findViewById(android.R.id.content);
        if (rootView == null) {
            return;
        }

        // Execute on the UI Thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View spinnerView = rootView.findViewWithTag("PROGRESSBAR");
                if (spinnerView != null ) {
                    rootView.removeView(spinnerView);
                }
            }
        });
    }

    protected void setFonts() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    /**
     * Subclasses return false to skip creating the websocket thread on resume and stopping it on
     * pause.
     */
    public boolean runWebsocketService() {
        // Defaults to true.
        return true;
    }

    /**
     * Subclasses return false to skip the sign-in check in onResume, for example on screens shown
     * before sign-in.
     */
    protected boolean shouldVerifyAccount() {
        return true;
    }

    /**
     * Hides the soft keyboard if it is present.
     */
    public void hideSoftKeyboard() {
        Timber.v("hideSoftKeyboard()");
        if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    public void setupUI(View view) {
        Timber.v("setupUI()");
        // Set up touch listener for non-text box views to hide keyboard.
        if(!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    hideSoftKeyboard();
                    // Returning false leaves the touch unconsumed, so the view's normal click and
                    // scroll handling still runs.
                    return false;
                }
            });
        }

        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {
            // This walks the whole tree depth-first. Views added after this call get no listener.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupUI(innerView);
            }
        }
    }

    /**
     * Allows Fragments to peek inside the back stack and pop back to any fragment.  The
     * tag needs to match the fragment's tag exactly (set in replaceFragment most likely)
     * @param tag
     * @return
     */
    public boolean popBackStackToFragment(String tag) {
        Timber.v("popBackStackToFragment()");

        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            // The search runs from the top of the stack, so the most recent entry with this name
            // wins. Popping with flag 0 removes everything above that entry but keeps the entry
            // itself.
            for (int i = getSupportFragmentManager().getBackStackEntryCount()-1; i >= 0; --i) {
                FragmentManager.BackStackEntry backStackEntry = getSupportFragmentManager().getBackStackEntryAt(i);
                Timber.d(i + ": " + backStackEntry.getName());
                if (backStackEntry.getName().equals(tag)) {
                    Timber.d("Found fragment, popping back to position "+i);
                    getSupportFragmentManager().popBackStack(backStackEntry.getName(), 0);
                    return true;
                }
            }
        }

        return false;
    }

   public NVRWebsocketThread getNvrWebsocket() {
        return mServiceThread;
    }

    /**
     * Allows an activity to refresh its object graph.
     *
     */
    public void refreshObjectGraph() {
        Timber.v("refreshObjectGraph()");


        // Otto throws if an object that is not registered is unregistered, so each call is guarded
        // separately. One failure must not stop the other from unregistering.
        try {
            mUIBus.unregister(this);
        } catch (Exception e) {
            Timber.e(e, null);
        }

        try {
            mUIBus.unregister(mUIBusMessageHandler);
        } catch (Exception e) {
            Timber.e(e, null);
        }

        // Unregistering happens before reinjection because inject may replace mUIBus. The
        // registers below then go to the newly injected bus.
        inject(this);

        mUIBus.register(BaseActivity.this);
        mUIBus.register(mUIBusMessageHandler);
    }

    /**
     * Removes any visible Toast without disabling any future Toast.
     */
    public void cancelToast() {
        Timber.v("cancelToast()");
        if (mToast != null) {
            mToast.cancel();
        }
    }

    /**
     * Injects dependencies.
     */
    public void inject(Object target) {
        Timber.v("inject()");

        ((ObjectGraphProvider)getApplicationContext()).inject(target);
    }

    /**
     * Allows for a fragment to be queried for a result object.
     */
    @Override
    public Bundle getFragmentResult(String tag) {
        Timber.v("getFragmentResult()");
        // Results are one-shot: a second read of the same tag returns null. Because the map is
        // static, results are shared by every activity and survive activity recreation.
        Bundle result = mFragmentResults.get(tag);
        // Little garbage collection
        mFragmentResults.remove(tag);
        return result;
    }

    /**
     * Allows for a fragment to store a results bundle.
     */
    @Override
    public void setFragmentResult(String tag, Bundle args) {
        Timber.v("setFragmentResult()");

        // A later result under the same tag overwrites an unread earlier one.
        mFragmentResults.put(tag, args);
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.v("onCreate()");

        // Inject Dependencies.
        inject(this);

        fontManager = FontManager.getInstance(this);

        // Init the progress bar animation
        progressAnimation = AnimationUtils.loadAnimation(this, R.anim.progress);
        progressAnimation.setDuration(1000);
        Interpolator interpolator = new Interpolator() {
            private final int mFrameCount = 24;
            @Override
            public float getInterpolation(float input) {
                // Quantizes progress into 24 steps, so the 1000 ms spin jumps in frames of about
                // 41.7 ms. For example, 0.51 maps to floor(12.24)/24 = 0.5.
                return (float)Math.floor(input*mFrameCount)/mFrameCount;
            }
        };
        progressAnimation.setInterpolator(interpolator);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Register this so that events fired to the bus will be posted back.
        mUIBus.register(this);
        mUIBus.register(mUIBusMessageHandler);

        // Sanity check.  Alert issues with #isSignedIn()
        if (shouldVerifyAccount()) {
            if (!mSession.isSignedIn()) {
                // The exception is only logged, not thrown, so a signed-out state is reported
                // without crashing.
                Timber.e(new RuntimeException("isSignedIn returned false in " + this.getClass().getSimpleName()), null);
                // Only logout and skip initializing the websocket service if the Activity
                // requested that account verification take place.
                mSession.logout();
                return;
            }
        }

        // On a cloud session the WebRTC shutdown timer runs only while paused, so the connection
        // is torn down only if the app stays in the background.
        if (mSession.isCloudConnection()) {
            mWebRTCConnectionFactory.stopShutdownTimer();
        }

        // A new websocket thread is created on every resume and only for non-cloud sessions. It
        // must be started before startWebsocketService is called on it.
        if (runWebsocketService() && !mSession.isCloudConnection()) {
            mServiceThread = new NVRWebsocketThread(this);
            mServiceThread.setPriority(Thread.MIN_PRIORITY);
            mServiceThread.start();
            mServiceThread.startWebsocketService();
        }

        // Register to receive local session timeout messages
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter(Constants.SESSION_TIMEOUT_HANDLER));
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Unregister this BaseActivity from the UI Bus
        mUIBus.unregister(this);
        mUIBus.unregister(mUIBusMessageHandler);

        // Local Messages
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);

        // The dialog is cancelled on pause so it is not left attached to a window that may be
        // going away.
        if (alertDialog != null) {
            alertDialog.cancel();
            alertDialog = null;
        }

        if (mSession.isCloudConnection()) {
            mWebRTCConnectionFactory.startShutdownTimer();
        }

        if (runWebsocketService() && mServiceThread != null) {
            mServiceThread.stopWebsocketService();

            // Kill the websocket service thread.
            mServiceThread.interrupt();
        }
    }

    /**
     * Convenience method to turn the progress bar on or off.
     */
    @Deprecated
    protected void toggleProgressBar(boolean show) {
        if (show) {
            startProgressSpinner();
        } else {
            stopProgressSpinner();
        }
    }

    /**
     * Replace the content of the Activity with the Fragment.
     * @param newContent - The Fragment to display.
     */
    protected void replaceFragment(BaseFragment newContent) {
        replaceFragment(newContent, true);
    }

    /**
     * Replace the content of the Activity with the Fragment.
     * @param newContent - The Fragment to display.
     * @param addToBackStack - Should this Fragment be added to the backstack?
     */
    protected void replaceFragment(BaseFragment newContent, boolean addToBackStack) {
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // The simple class name is used both as the fragment tag and, below, as the back-stack
            // name. popBackStackToFragment matches against this name.
            transaction.replace(R.id.container, newContent, newContent.getClass().getSimpleName());

            // The multi-camera live view is never added to the back stack.
            if (addToBackStack && !(newContent instanceof ViewMultiCameraLiveFeedFragment)) {
                transaction.addToBackStack(newContent.getClass().getSimpleName());
            }
            // commit() throws IllegalStateException once state has been saved. The catch then logs
            // it and the transaction is dropped.
            transaction.commit();

        }
        catch (Exception ex) {
            Timber.e(ex, null);
        }
    }

    /**
     * Handles dispatching messages to the BaseActivity on the UI thread.
     */
    class UIBusMessageHandler {

        @Subscribe public void onShowFragment(ShowFragmentEvent event) {
            Timber.d("onShowFragment.");
            if (event.getFragment() != null) {
                replaceFragment(event.getFragment(), event.addToBackStack());
            } else {
                Timber.e("ShowFragment sent but no fragment was specified.");
            }
        }

        @Subscribe public void onShowDialogFragment(ShowDialogFragmentEvent event) {
            Timber.d("onShowDialogFragment.");
            if (event.getFragment() != null) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                // The dialog is put on the back stack so that back dismisses it like any other
                // pushed screen.
                transaction.addToBackStack(event.getFragment().getClass().getSimpleName());
                event.getFragment().show(transaction, event.getFragment().getClass().getSimpleName());
            } else {
                Timber.e("ShowDialogFragment sent but no fragment was specified.");
            }
        }

        /**
         * Handles network error events: logs the user out on unauthorized errors,
         * otherwise shows an alert if the event asks for it.
         */
        @Subscribe public void onNetworkErrorEvent(NetworkErrorEvent event) {
            Timber.d(event.getThrowable(), "Received network error event: "+event.toString());

            // An unauthorized error always logs out, whatever the notify flag says.
            if ((event.getThrowable() != null) &&
                (event.getThrowable() instanceof UnauthorizedException)) {

                Timber.w("Received UnauthorizedException, logging user out.");
                mSession.logout();
            } else if (event.isNotifyUserOnError()){
                // The alert is posted back onto the bus and, while this handler is registered, is
                // shown by onShowAlertEvent below.
                mUIBus.post(new ShowToastEvent(ShowToastEvent.TOAST_TYPE.ALERT,
                getString(R.string.error_network_error), event.getMessage(), Toast.LENGTH_SHORT));
            }
        }

        /**
         * Displays the alert on the screen, cancels the old Toast if it has yet to be dismissed.
         */
        @Subscribe public void onShowAlertEvent(final ShowToastEvent event) {

            // The colour is chosen on the posting thread and captured as a final value for the
            // UI-thread runnable.
            final int backgroundColorResourceId;

            // Infer the background color based upon the type of message.
            switch(event.getToastType()) {
                case ALERT:
                    backgroundColorResourceId = R.color.toast_alert;
                    break;
                case WARNING:
                    backgroundColorResourceId = R.color.toast_warning;
                    break;
                case HAPPY:
                    backgroundColorResourceId = R.color.toast_happy;
                    break;
                default:
                    backgroundColorResourceId = R.color.toast_default;
                    break;
            }

            BaseActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Perform work only on the UI thread.

                    View layout = getLayoutInflater().inflate(R.layout.toast_error,
                            (ViewGroup) findViewById(R.id.layout_toast_error));
                    layout.setBackgroundColor(getResources().getColor(backgroundColorResourceId));

                    TextView title = (TextView) layout.findViewById(R.id.error_title);
                    TextView detail = (TextView) layout.findViewById(R.id.error_detail);

                    title.setText(event.getTitle());
                    detail.setText(event.getDetail());

                    // The previous toast is cancelled so only the newest one is visible; mToast
                    // always holds the last one shown.
                    if (mToast != null) {
                        mToast.cancel();
                    }

                    mToast = new Toast(BaseActivity.this);
                    mToast.setGravity(Gravity.TOP, 0, 20);
                    // Toast accepts only its two duration constants, so any value other than
                    // LENGTH_LONG becomes LENGTH_SHORT.
                    mToast.setDuration(event.getDuration() == Toast.LENGTH_LONG ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
                    mToast.setView(layout);
                    mToast.show();
                }
            });
        }
    }
}
