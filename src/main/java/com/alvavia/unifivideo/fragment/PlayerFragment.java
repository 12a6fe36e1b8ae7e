/*
 * Base of screens that play video beside a list: subclasses supply the layout, the player, the
 * content and the selection, and this class lays out the panes and follows the playback state.
 * onCreateView binds the views, installs the media controller, listens for the texture surface and
 * creates the player. onResume registers the bus handler, lays the screen out and replays a
 * remembered camera, while onPause unregisters it, releases the player and marks playback stopped.
 * Player callbacks set mPlaybackState on the caller's thread and post all view work to mUIHandler,
 * and updateUI turns orientation, device size and selection into pane visibility and a video size.
 */
package com.alvavia.unifivideo.fragment;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.squareup.otto.Subscribe;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.alvavia.unifivideo.activity.LoginActivity;
import com.alvavia.unifivideo.activity.MainMenuActivity;
import com.alvavia.unifivideo.db.UniFiDatabaseHelper;
import com.alvavia.unifivideo.entity.Camera;
import com.alvavia.unifivideo.entity.NVR;
import com.alvavia.unifivideo.fragment.login.SelectNvrFragment;
import com.alvavia.unifivideo.net.UBNTWebRTCConnectionFactory;
import com.alvavia.unifivideo.otto.event.WebRtcEvent;
import com.alvavia.unifivideo.player.UnifiPlayer;
import com.alvavia.unifivideo.util.ImageRequestBuilder;
import com.alvavia.unifivideo.util.ThumbnailBufferManager;
import com.alvavia.unifivideo.view.UniFiMediaController;
import com.alvavia.unifivideo.view.ZoomableTextureViewGroup;

import javax.inject.Inject;

import timber.log.Timber;

/**
 * Base of the screens that play video next to a list: the list on the left pane, the player and
 * its controls on the right. Phones show one pane at a time and the video full screen in
 * landscape; tablets show both panes in landscape.
 */
public abstract class PlayerFragment extends BaseFragment
        implements PlayerInterface, ZoomableTextureViewGroup.SurfaceListener {

    /**
     * A live stream that delivers no data for this long (ms) is restarted.
     */
    public static final long CHECK_PERIOD = 10000;

    /**
     * Direction handed to loopCameraPlayerFragment after a swipe over the video.
     */
    public enum GESTURE_DIRECTION {
        SWIPE_LEFT,
        SWIPE_RIGHT
    }

    /**
     * Which panes to show; passed as the "VIEW_STATE" argument.
     */
    public enum VIEW_STATE {
        /**
         * Keeps the right pane always visible and stops back from returning to the list.
         */
        RIGHT_ONLY
    }

    /**
     * STARTING is set by playbackIsStarting, STARTED by playbackHasStarted, STOPPED by
     * playbackHasStopped; isCaching is true only in STARTING.
     */
    public enum PLAYBACK_STATE {
        STOPPED,
        STARTING,
        STARTED
    }

    // Bound in PlayerFragment_ViewBinding
    protected ZoomableTextureViewGroup zoomableTextureViewGroup;
    protected View zoomCameraOverlayCover;
    protected ImageView bufferingProgress;
    protected ViewGroup videoLayout;
    protected ImageView portraitStaticImage;
    protected ViewGroup mControlLayout;
    protected RelativeLayout mContainerLeft;
    protected RelativeLayout mContainerRight;
    protected ViewGroup mediaControllerLayout;
    protected ViewGroup root;

    @Inject protected ConnectivityManager mConnectivityManager;
    @Inject protected UBNTWebRTCConnectionFactory mWebRTCConnectionFactory;
    @Inject protected Picasso mPicasso;

    /**
     * Kept across pause, so onResume can play it again.
     */
    protected Camera mCamera;
    protected NVR mNvr;
    protected Cursor mCursor;
    protected SQLiteDatabase mDb;
    protected int currentPlayedIndex;
    protected UnifiPlayer player;
    protected UniFiMediaController mediaController;
    protected Surface mSurface;
    protected boolean mFullScreen;
    /**
     * Written on the players' threads and read in posted runnables; it starts STOPPED so onResume
     * may start a remembered camera.
     */
    protected PLAYBACK_STATE mPlaybackState = PLAYBACK_STATE.STOPPED;

    private Unbinder mUnbinder;
    private VIEW_STATE mViewState;
    /**
     * From the "FULL_SCREEN_PLAYBACK_ONLY" argument: any selected item plays full screen, and back
     * is not handled here.
     */
    private boolean mFullScreenPlaybackOnly;
    private final ImageRequestBuilder mImageRequestBuilder = new ImageRequestBuilder();

    // Otto does not look at superclass @Subscribe methods, so the events this class handles go to
    // this object instead of the subclass that BaseFragment registers.
    private final PlayerBusHandler mPlayerBusHandler = new PlayerBusHandler();

    /**
     * The layout resource inflated in onCreateView; it must hold every view bound by
     * PlayerFragment_ViewBinding.
     */
    protected abstract int getContentViewResourceId();

    protected abstract UnifiPlayer createUnifiPlayer();

    protected abstract void preparePlayer();

    protected abstract Uri getContentUri();

    protected abstract boolean isItemSelected();

    protected abstract void deselectItem();

    protected abstract UniFiMediaController getUniFiMediaController();

    protected abstract void initUI();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mNvr = mSession.getNvr();

        if (getArguments() != null) {
            // A missing argument leaves mViewState null, which behaves like not RIGHT_ONLY.
            mViewState = (VIEW_STATE) getArguments().getSerializable("VIEW_STATE");
            mFullScreenPlaybackOnly = getArguments().getBoolean("FULL_SCREEN_PLAYBACK_ONLY", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getContentViewResourceId(), container, false);
        // Binding must come first: the next lines use mediaControllerLayout and
        // zoomableTextureViewGroup.
        mUnbinder = ButterKnife.bind(this, view);

        mediaController = getUniFiMediaController();
        // Clears whatever the layout put in the container so it holds only the controller.
        mediaControllerLayout.removeAllViews();
        mediaControllerLayout.addView(mediaController,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Must be in place before the texture view gets its surface.
        zoomableTextureViewGroup.addSurfaceListener(this);

        // Made after the surface listener is added; if the surface arrives while player is still
        // null, surfaceCreated only stores it in mSurface.
        player = createUnifiPlayer();
        initUI();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so events reach the handler only while resumed.
        mUIBus.register(mPlayerBusHandler);

        // No view was created, so there is nothing to lay out or play into.
        if (zoomableTextureViewGroup == null) {
            return;
        }

        updateUI(getResources().getConfiguration());

        // A camera chosen before (arguments, saved state, or before the screen was left) plays
        // again.
        if (mCamera != null && mPlaybackState == PLAYBACK_STATE.STOPPED) {
            playCamera(mCamera);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Otto throws when unregistering an object that is not registered, for example if onResume
        // returned before registering.
        try {
            mUIBus.unregister(mPlayerBusHandler);
        } catch (Exception e) {
            Timber.w("Player bus handler was not registered.");
        }

        if (player != null) {
            player.releasePlayer();
        }
        // Marking STOPPED here is what lets onResume replay mCamera.
        playbackHasStopped();

        if (getActivity() instanceof MainMenuActivity) {
            ((MainMenuActivity) getActivity()).setFullScreen(false);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops pending posted runnables before the views they touch are unbound.
        mUIHandler.removeCallbacksAndMessages(null);
        if (zoomableTextureViewGroup != null) {
            zoomableTextureViewGroup.removeSurfaceListener();
        }
        mSurface = null;
        if (mUnbinder != null) {
            // Unbinding nulls the bound views; posted code checks them for null.
            mUnbinder.unbind();
            mUnbinder = null;
        }
    }

    @Override
    public void onDestroy() {
        // Subclasses may have closed them already.
        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
        }
        mCursor = null;
        if (mDb != null && mDb.isOpen()) {
            mDb.close();
        }
        mDb = null;
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (zoomableTextureViewGroup != null) {
            updateUI(newConfig);
        }
    }

    @Override
    public boolean onBackPressed() {
        // Where the list is hidden behind the player, back returns to the list.
        if (isItemSelected() && !isBothShown() && mViewState != VIEW_STATE.RIGHT_ONLY && !mFullScreenPlaybackOnly) {
            // Handled only with an item selected, one pane shown, not RIGHT_ONLY and not
            // full-screen-only; the player is released and marked stopped before deselecting, so
            // the relayout shows the list again.
            cleanupPlayer();
            playbackHasStopped();
            deselectItem();
            updateUI(getResources().getConfiguration());
            return true;
        }
        return false;
    }

    /**
     * Lays out the panes and sizes the video for the orientation and the selection.
     */
    protected void updateUI(Configuration configuration) {
        if (zoomableTextureViewGroup == null || getActivity() == null) {
            return;
        }

        boolean landscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
        boolean rightOnly = mViewState == VIEW_STATE.RIGHT_ONLY;

        // Phone in landscape with a selection: mFullScreen true, only the right pane shows. Tablet
        // in landscape, not RIGHT_ONLY, not full-screen-only: showBoth true, so both panes show.
        // Phone in portrait, nothing selected, not RIGHT_ONLY: showRight false, so only the list
        // shows.
        mFullScreen = isItemSelected() && (mFullScreenPlaybackOnly || (!isTablet() && landscape));
        boolean showBoth = !mFullScreen && isTablet() && landscape && !rightOnly;
        boolean showRight = mFullScreen || showBoth || rightOnly || isItemSelected();
        boolean showLeft = showBoth || !showRight;

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;
        // Side by side, the list takes a third of the width.
        int rightWidth = showBoth ? screenWidth * 2 / 3 : screenWidth;

        mContainerLeft.setVisibility(showLeft ? View.VISIBLE : View.GONE);
        mContainerRight.setVisibility(showRight ? View.VISIBLE : View.GONE);
        setWidth(mContainerLeft, showBoth ? screenWidth - rightWidth : ViewGroup.LayoutParams.MATCH_PARENT);
        setWidth(mContainerRight, showBoth ? rightWidth : ViewGroup.LayoutParams.MATCH_PARENT);

        int videoWidth;
        int videoHeight;
        if (mFullScreen) {
            videoWidth = screenWidth;
            videoHeight = screenHeight;
        } else {
            videoWidth = rightWidth;
            // 16:9 with integer division: 1280 gives 720, and 1000 gives 562.
            videoHeight = rightWidth * 9 / 16;
        }

        ViewGroup.LayoutParams videoParams = videoLayout.getLayoutParams();
        videoParams.width = videoWidth;
        videoParams.height = videoHeight;
        videoLayout.setLayoutParams(videoParams);
        // The texture group gets the same size as its container so the zoomed video fills it.
        zoomableTextureViewGroup.setSize(videoWidth, videoHeight);

        // The controls start right under the video.
        ViewGroup.LayoutParams controlParams = mControlLayout.getLayoutParams();
        if (controlParams instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) controlParams).topMargin = videoHeight;
            mControlLayout.setLayoutParams(controlParams);
        }
        // Controls are hidden in full screen, where the video takes the whole screen.
        mControlLayout.setVisibility(mFullScreen ? View.GONE : View.VISIBLE);

        if (getActivity() instanceof MainMenuActivity) {
            ((MainMenuActivity) getActivity()).setFullScreen(mFullScreen);
        }

        updatePlayerControls();
    }

    protected boolean isTablet() {
        // 600 dp smallest width is the tablet threshold used by isTablet and updateUI.
        return getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    protected boolean isRightOrOnlyRightShown() {
        return mContainerRight != null && mContainerRight.getVisibility() == View.VISIBLE;
    }

    protected boolean isBothShown() {
        // mContainerLeft is bound together with mContainerRight, so the right pane's null check
        // covers both.
        return isRightOrOnlyRightShown() && mContainerLeft.getVisibility() == View.VISIBLE;
    }

    public void setCurrentPlayedIndex(int index) {
        currentPlayedIndex = index;
    }

    /**
     * Plays the camera. Only screens that show live cameras do anything here.
     */
    public void playCamera(Camera camera) {
    }

    /**
     * Moves to the previous or next item after a swipe over the video.
     */
    public void loopCameraPlayerFragment(GESTURE_DIRECTION direction) {
    }

    /**
     * These defaults report no talkback; updatePlayerControls hands them to the media controller.
     */
    public boolean isTalkbackAvailable() {
        return false;
    }

    public boolean isTalkbackOn() {
        return false;
    }

    public void toggleTalkback() {
    }

    /**
     * True while playback is starting and the player fills its buffers.
     */
    public boolean isCaching() {
        return mPlaybackState == PLAYBACK_STATE.STARTING;
    }

    protected void openDatabaseConnection() {
        // Opens a readable connection only when none exists or the last one was closed; onDestroy
        // closes it.
        if (mDb == null || !mDb.isOpen()) {
            mDb = new UniFiDatabaseHelper(getActivity()).getReadableDatabase();
        }
    }

    /**
     * Takes the surface away from the current player and releases it, before another one is made.
     */
    protected void cleanupPlayer() {
        if (player != null) {
            // The surface is cleared, waiting for it to finish, before the release, so a new
            // player can take the surface afterwards.
            player.blockingClearSurface();
            player.releasePlayer();
        }
    }

    /**
     * Shows the last picture of the camera until the video starts: the one the list row held,
     * then a fresh snapshot from the recorder.
     */
    protected void startRefreshThumbnailTask() {
        if (mCamera == null || portraitStaticImage == null || getActivity() == null) {
            return;
        }

        // The list's cached picture is keyed by camera id; anything other than a Drawable is
        // ignored, and the image view is shown even when nothing is cached.
        Object cached = ThumbnailBufferManager.from(getActivity()).getObjectFromCache(mCamera.getId());
        if (cached instanceof Drawable) {
            portraitStaticImage.setImageDrawable((Drawable) cached);
        }
        portraitStaticImage.setVisibility(View.VISIBLE);

        try {
            mImageRequestBuilder.setPicasso(mPicasso);
            mImageRequestBuilder.setIsCloudSession(mSession.isCloudConnection());
            mImageRequestBuilder.setFIRMWAREVersion(mSession.getNvr().getFirmwareVersion());
            mImageRequestBuilder.setEndpoint(mSession.getEndpoint());
            mImageRequestBuilder.setCamera(mCamera);
            // NO_CACHE makes Picasso skip its memory cache so the snapshot is fresh, and
            // noPlaceholder keeps the cached picture on screen until the snapshot loads.
            mImageRequestBuilder
                    .buildSnapShot()
                    .fit()
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .noPlaceholder()
                    .into(portraitStaticImage);
        } catch (Exception e) {
            // Any failure setting up the request is only logged, and the cached picture stays.
            Timber.w(e, "Could not load the camera snapshot.");
        }
    }

    /**
     * Used when the screen can't be shown for the current session: back to picking a recorder.
     */
    protected void navigateToNvrSelectionPage() {
        if (getActivity() == null) {
            return;
        }
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        intent.putExtra("fragmentActive", SelectNvrFragment.class.getName());
        // Clearing the task means back cannot return to this screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Shows the controls, e.g. when playback ended so it can be started again.
     */
    public void showControls() {
        // Posted so the controller is changed on the handler's thread whatever thread calls this.
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mediaController != null) {
                    mediaController.setVisibility(View.VISIBLE);
                    mediaController.setEnabled(true);
                    mediaController.refresh();
                }
            }
        });
    }

    // ---- PlayerInterface (called from the players' threads) ----

    @Override
    public void playbackIsStarting(boolean isUpdatingWithHighPriority, boolean isCycling) {
        // The state changes at once on the caller's thread; only the view work is posted.
        mPlaybackState = PLAYBACK_STATE.STARTING;
        Runnable showBuffering = new Runnable() {
            @Override
            public void run() {
                if (bufferingProgress == null) {
                    return;
                }
                bufferingProgress.setVisibility(View.VISIBLE);
                if (bufferingProgress.getDrawable() instanceof AnimationDrawable) {
                    ((AnimationDrawable) bufferingProgress.getDrawable()).start();
                }
                updatePlayerControls();
            }
        };
        // High priority puts the indicator ahead of runnables already waiting in the queue.
        if (isUpdatingWithHighPriority) {
            mUIHandler.postAtFrontOfQueue(showBuffering);
        } else {
            mUIHandler.post(showBuffering);
        }
    }

    /**
     * @param delay ms before the buffering indicator and the still picture are taken away
     */
    @Override
    public void playbackHasStarted(int delay) {
        // Example: delay 500 keeps the buffering indicator and the still picture for half a second
        // after the player reports it has started.
        mPlaybackState = PLAYBACK_STATE.STARTED;
        mUIHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A stop or restart during the delay changes the state, and then the indicator
                // stays.
                if (mPlaybackState != PLAYBACK_STATE.STARTED) {
                    return;
                }
                hideBuffering();
                if (portraitStaticImage != null) {
                    portraitStaticImage.setVisibility(View.GONE);
                }
                updatePlayerControls();
            }
        }, delay);
    }

    @Override
    public void playbackHasStopped() {
        mPlaybackState = PLAYBACK_STATE.STOPPED;
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                hideBuffering();
                updatePlayerControls();
            }
        });
    }

    @Override
    public void updatePlayerControls() {
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mediaController == null) {
                    return;
                }
                // The click listener toggles talkback and refreshes the controls again so the
                // button shows the new state.
                mediaController.setTalkback(isTalkbackAvailable(), isTalkbackOn(), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleTalkback();
                        updatePlayerControls();
                    }
                });
                mediaController.refresh();
            }
        });
    }

    @Override
    public void volumeChanged(float volume) {
    }

    @Override
    public void audioOn() {
        updatePlayerControls();
    }

    @Override
    public void audioOff() {
        updatePlayerControls();
    }

    // ---- ZoomableTextureViewGroup.SurfaceListener ----

    @Override
    public void surfaceCreated(Surface surface, int width, int height) {
        // Stored so it can be handed to the player later; an existing player gets it right away.
        mSurface = surface;
        if (player != null) {
            player.setSurface(mSurface);
        }
    }

    @Override
    public void surfaceChanged(Surface surface, int width, int height) {
        mSurface = surface;
    }

    @Override
    public void surfaceDestroyed(Surface surface) {
        if (player != null) {
            // Waits until the player has let go of the surface before it is forgotten.
            player.blockingClearSurface();
        }
        mSurface = null;
    }

    private void hideBuffering() {
        if (bufferingProgress == null) {
            return;
        }
        if (bufferingProgress.getDrawable() instanceof AnimationDrawable) {
            ((AnimationDrawable) bufferingProgress.getDrawable()).stop();
        }
        bufferingProgress.setVisibility(View.GONE);
    }

    private static void setWidth(View view, int width) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Layout params are set only when the width really changes, avoiding needless layout
        // requests.
        if (params != null && params.width != width) {
            params.width = width;
            view.setLayoutParams(params);
        }
    }

    /**
     * Restarts the stream when the player asks for it, and when the connection to the recorder
     * came back while playback was waiting for it.
     */
    class PlayerBusHandler {

        @Subscribe
        public void onWebRtcEvent(WebRtcEvent event) {
            // Restarts when the EMS connection reports RESTARTED, or when a connection opens while
            // playback is still STARTING.
            boolean restarted = event.getConnectionType() == WebRtcEvent.CONNECTION_TYPE.EMS
                    && event.getStatus() == WebRtcEvent.STATUS.RESTARTED;
            boolean reconnected = event.getEventType() == WebRtcEvent.EVENT_TYPE.CONNECTION
                    && event.getStatus() == WebRtcEvent.STATUS.OPEN
                    && mPlaybackState == PLAYBACK_STATE.STARTING;
            if (restarted || reconnected) {
                mUIHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The restart is skipped if the fragment was detached or its views unbound
                        // before the posted code ran.
                        if (isAdded() && zoomableTextureViewGroup != null) {
                            restartCamera();
                        }
                    }
                });
            }
        }
    }
}
