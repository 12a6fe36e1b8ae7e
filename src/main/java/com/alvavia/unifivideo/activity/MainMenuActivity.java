/*
 * Hosts the signed-in screens in one activity. onCreate picks the first screen from the launching
 * intent by class name; when a screen becomes primary, the toolbar title, the tab tints and the
 * options menu are set from it. Toolbar menu items and the download and MagicZoom icons do no work
 * themselves: they post ActionBarEvent or ToolbarEvent on the UI bus for the current screen to
 * handle. Full screen hides the toolbar, tab bar and status bar and is passed on to a listener the
 * current screen registers. WebRtcEvent updates drive a connection banner while connected through
 * the cloud.
 */
package com.alvavia.unifivideo.activity;

import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.squareup.otto.Subscribe;
import com.alvavia.unifivideo.BuildConfig;
import com.alvavia.unifivideo.R;
import com.alvavia.unifivideo.fragment.BaseFragment;
import com.alvavia.unifivideo.fragment.SettingsFragment;
import com.alvavia.unifivideo.fragment.camera.ViewCameraFragment;
import com.alvavia.unifivideo.fragment.camera.ViewMultiCameraLiveFeedFragment;
import com.alvavia.unifivideo.fragment.recording.RecordingFilterFragment;
import com.alvavia.unifivideo.fragment.recording.ViewRecordingFragment;
import com.alvavia.unifivideo.otto.event.ActionBarEvent;
import com.alvavia.unifivideo.otto.event.ToolbarEvent;
import com.alvavia.unifivideo.otto.event.WebRtcEvent;
import com.alvavia.unifivideo.view.MainRelativeLayout;

import timber.log.Timber;

/**
 * The signed-in host: toolbar on top, the current screen in the middle and the tabs (cameras,
 * recordings, settings, plus the download and MagicZoom actions) at the bottom.
 */
public class MainMenuActivity extends BaseActivity implements MainRelativeLayout.FullScreenListener {
    // Bound in MainMenuActivity_ViewBinding
    ImageView mCamerasNavTabIcon;
    ImageView mRecordingsNavTabIcon;
    ViewGroup mSettingsNavTab;
    ImageView mSettingsNavTabIcon;
    ImageView mDownloadRecordingIcon;
    ImageView mMagicZoomIcon;
    Toolbar mToolbar;
    MainRelativeLayout mMainRelativeLayout;
    ViewGroup mConnectionStatusLayout;
    TextView mConnectionStatus;

    /**
     * The applied state, so a repeated call with the same value changes nothing.
     */
    private boolean mFullScreen;
    /**
     * Set by the current screen; while null, full-screen requests from the layout are ignored.
     */
    private MainRelativeLayout.FullScreenListener mFullScreenListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_menu);
        ButterKnife.bind(this);
        setSupportActionBar(mToolbar);

        // The layout reports touches here through onRequestFullScreenSize.
        mMainRelativeLayout.setFullScreenListener(this);
        mConnectionStatusLayout.setVisibility(View.GONE);
        // Both icons start hidden and inert until a screen turns them on.
        enableDownloadButton(false, false);
        enableMagicZoom(false, false);

        // A non-null state means a recreation, where the restored fragments are kept rather than
        // replaced.
        if (savedInstanceState == null) {
            // The extra holds a fully qualified class name; without it the cameras screen is
            // shown.
            String fragmentClassString = getIntent().getStringExtra("fragmentActive");
            if (fragmentClassString == null) {
                fragmentClassString = ViewCameraFragment.class.getName();
            }
            Bundle args = getIntent().getBundleExtra("ARGUMENTS");

            BaseFragment fragment;
            try {
                // The named class needs a static newInstance(Bundle) returning a BaseFragment; any
                // failure (no class, no method, wrong type, an exception inside) falls back to the
                // cameras screen with no arguments.
                fragment = (BaseFragment) Class.forName(fragmentClassString).getDeclaredMethod("newInstance", Bundle.class).invoke(null, args);
            } catch (Exception ex) {
                Timber.w("Class not found for name=" + fragmentClassString, ex);
                fragment = ViewCameraFragment.newInstance(null);
            }
            replaceFragment(fragment);
        }
    }

    @Override
    public void setPrimaryFragment(BaseFragment fragment) {
        super.setPrimaryFragment(fragment);

        if (getSupportActionBar() != null) {
            CharSequence title = fragment.getTitle();
            // A null title becomes empty, so the previous screen's title is not left showing.
            getSupportActionBar().setTitle(title != null ? title : "");
        }

        BaseFragment.TAB tab = fragment.getTab();
        int selected = getResources().getColor(R.color.light_blue);
        int unselected = getResources().getColor(R.color.gray);
        // Cameras and recordings are matched by the screen's tab, settings by its class.
        mCamerasNavTabIcon.setColorFilter(tab == BaseFragment.TAB.CAMERAS ? selected : unselected);
        mRecordingsNavTabIcon.setColorFilter(tab == BaseFragment.TAB.RECORDINGS ? selected : unselected);
        mSettingsNavTabIcon.setColorFilter(fragment instanceof SettingsFragment ? selected : unselected);

        // Rebuilds the menu, since its items depend on the current screen.
        supportInvalidateOptionsMenu();
    }

    /**
     * Replaces the screen; public so the screens of other packages can switch to one another.
     */
    @Override
    public void replaceFragment(BaseFragment newContent) {
        super.replaceFragment(newContent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The multi-camera view has one layout per orientation.
        if (mCurrentFragment instanceof ViewMultiCameraLiveFeedFragment) {
            // reload is true so a new fragment inflates the layout of the new orientation.
            showMultiCameraView(true);
        }
    }

    // ---- Toolbar actions (ActionBarEvent) ----

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Cleared each time because the menu is rebuilt on every screen change.
        menu.clear();
        if (mCurrentFragment instanceof ViewCameraFragment && canAddCamera()) {
            // The item ID encodes the button type as Menu.FIRST plus its ordinal;
            // onOptionsItemSelected subtracts Menu.FIRST to get it back, e.g. ordinal 2 gives ID 3
            // and index 2.
            menu.add(Menu.NONE, Menu.FIRST + ActionBarEvent.BUTTON_TYPE.IMAGE_RIGHT_1.ordinal(), Menu.NONE, R.string.add_camera)
                    .setIcon(R.drawable.icon_add)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        } else if (mCurrentFragment instanceof RecordingFilterFragment) {
            menu.add(Menu.NONE, Menu.FIRST + ActionBarEvent.BUTTON_TYPE.TEXT_RIGHT_1.ordinal(), Menu.NONE, R.string.reset)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        // Returning false for an empty menu keeps it from showing.
        return menu.size() > 0;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int index = item.getItemId() - Menu.FIRST;
        // IDs outside the button-type range go to the default handling.
        if (index >= 0 && index < ActionBarEvent.BUTTON_TYPE.values().length) {
            mUIBus.post(new ActionBarEvent(ActionBarEvent.BUTTON_TYPE.values()[index]));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Cameras can be added over Wi-Fi by an administrator of a recorder reached directly.
     */
    private boolean canAddCamera() {
        return BuildConfig.ENABLE_ADD_NEW_CAMERA
                && getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI)
                && !mSession.isCloudConnection()
                && (mSession.isAdmin() || mSession.isSuperAdmin());
    }

    // ---- Tabs ----

    public void displayHome() {
        // A new screen is made only when another one is showing, so tapping the current tab keeps
        // its state.
        if (!(mCurrentFragment instanceof ViewCameraFragment)) {
            replaceFragment(ViewCameraFragment.newInstance(null));
        }
    }

    public void displayRecordings() {
        if (!(mCurrentFragment instanceof ViewRecordingFragment)) {
            replaceFragment(ViewRecordingFragment.newInstance(null));
        }
    }

    public void settingsClicked(View view) {
        // The View argument matches the click-handler signature and is not used.
        if (!(mCurrentFragment instanceof SettingsFragment)) {
            replaceFragment(SettingsFragment.newInstance(null));
        }
    }

    public void downloadRecording(View view) {
        mUIBus.post(new ToolbarEvent(ToolbarEvent.EVENT_TYPE.DOWNLOAD_RECORDING));
    }

    public void magicZoom(View view) {
        mUIBus.post(new ToolbarEvent(ToolbarEvent.EVENT_TYPE.MAGIC_ZOOM));
    }

    public void enableMagicZoom(boolean visible, boolean clickable) {
        mMagicZoomIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
        // Not clickable keeps the icon visible but inert; unlike the download icon it is not
        // dimmed.
        mMagicZoomIcon.setEnabled(clickable);
        mMagicZoomIcon.setClickable(clickable);
    }

    public boolean isMagicZoomVisible() {
        return mMagicZoomIcon.getVisibility() == View.VISIBLE;
    }

    public boolean isMagicZoomVisibleAndClickable() {
        return isMagicZoomVisible() && mMagicZoomIcon.isClickable();
    }

    public void enableDownloadButton(boolean visible, boolean enabled) {
        mDownloadRecordingIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
        mDownloadRecordingIcon.setEnabled(enabled);
        mDownloadRecordingIcon.setClickable(enabled);
        // A disabled download icon is drawn at half opacity.
        mDownloadRecordingIcon.setAlpha(enabled ? 1.0f : 0.5f);
    }

    // ---- Full screen ----

    /**
     * Full screen hides the status bar, the toolbar and the tabs.
     */
    public void setFullScreen(boolean fullScreen) {
        if (mFullScreen == fullScreen) {
            return;
        }
        mFullScreen = fullScreen;

        int visibility = fullScreen ? View.GONE : View.VISIBLE;
        mToolbar.setVisibility(visibility);
        // The tab bar is found by ID each time, as it has no bound field.
        findViewById(R.id.tab_bar).setVisibility(visibility);
        if (fullScreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    public void setFullScreenChangedListener(MainRelativeLayout.FullScreenListener listener) {
        mFullScreenListener = listener;
    }

    /**
     * A touch anywhere leaves full screen; the current screen is told.
     */
    @Override
    public void onRequestFullScreenSize(boolean shouldFullScreen) {
        if (mFullScreenListener != null) {
            // The state is applied before the screen is told, so the screen sees the bars already
            // hidden or shown.
            setFullScreen(shouldFullScreen);
            mFullScreenListener.onRequestFullScreenSize(shouldFullScreen);
        }
    }

    public void parentClicked() {
        // Asks to leave full screen, the same as a touch on the layout.
        onRequestFullScreenSize(false);
    }

    /**
     * Shows the multi-camera view; with reload it is made again even if already shown, so the
     * layout of the current orientation is inflated.
     */
    public void showMultiCameraView(boolean reload) {
        // Without reload, an already shown multi-camera view is kept.
        if (!reload && mCurrentFragment instanceof ViewMultiCameraLiveFeedFragment) {
            return;
        }
        replaceFragment(ViewMultiCameraLiveFeedFragment.newInstance(null));
    }

    // ---- Connection to a recorder through the cloud ----

    @Subscribe
    public void onWebRtcEvent(WebRtcEvent event) {
        // Only controller connection events of a cloud session change the banner; everything else
        // is ignored.
        if (!mSession.isCloudConnection()
                || event.getConnectionType() != WebRtcEvent.CONNECTION_TYPE.CONTROLLER
                || event.getEventType() != WebRtcEvent.EVENT_TYPE.CONNECTION) {
            return;
        }

        // Any other status leaves the banner as it is.
        switch (event.getStatus()) {
            case CONNECTING:
                mConnectionStatus.setText(R.string.sign_in_connecting);
                mConnectionStatusLayout.setVisibility(View.VISIBLE);
                break;
            case DISCONNECTED:
            // A lost and a closed connection both show the reconnect message.
            case CLOSED:
                mConnectionStatus.setText(R.string.toast_video_connection_attempting_reconnect);
                mConnectionStatusLayout.setVisibility(View.VISIBLE);
                break;
            case OPEN:
                mConnectionStatusLayout.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * Gives up on the lost connection and goes back to sign in.
     */
    public void cancelReconnect(View view) {
        mConnectionStatusLayout.setVisibility(View.GONE);
        // Open connections are closed before leaving for sign in, so none outlive the session
        // being abandoned.
        mWebRTCConnectionFactory.closeOpenConnections();
        redirectToSignInLogin();
    }
}
