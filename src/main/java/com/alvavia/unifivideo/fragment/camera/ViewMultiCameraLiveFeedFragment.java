/*
 * Shows up to four live camera feeds, each in a slot indexed 0 to 3 that pairs a TextureView, a
 * player, a Surface, a snapshot image, a buffering animation, a status label and an options
 * overlay. On resume it picks the cameras: those saved per NVR in SharedPreferences, or else the
 * first connected ones from the database. It refreshes them from CameraManager and creates a
 * UnifiEmsPlayer for each connected camera, joining player and Surface in whichever order the two
 * become ready. While resumed, a 2-second Rx interval reloads snapshots, a Timer restarts cloud
 * players that are still buffering, and a 10-second countdown switches the activity to full
 * screen. onPause stops all three and releases every player under the lock the timer task also
 * takes.
 */
package com.alvavia.unifivideo.fragment.camera;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.squareup.otto.Subscribe;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.alvavia.unifivideo.R;
import com.alvavia.unifivideo.activity.MainMenuActivity;
import com.alvavia.unifivideo.db.CameraDB;
import com.alvavia.unifivideo.db.UniFiDatabaseHelper;
import com.alvavia.unifivideo.entity.Camera;
import com.alvavia.unifivideo.entity.Channel;
import com.alvavia.unifivideo.fragment.BaseFragment;
import com.alvavia.unifivideo.fragment.PlayerFragment;
import com.alvavia.unifivideo.fragment.PlayerInterface;
import com.alvavia.unifivideo.net.UBNTWebRTCConnectionFactory;
import com.alvavia.unifivideo.otto.event.DataEvent;
import com.alvavia.unifivideo.player.UnifiEmsPlayer;
import com.alvavia.unifivideo.util.CameraManager;
import com.alvavia.unifivideo.util.ImageRequestBuilder;
import com.alvavia.unifivideo.view.MainRelativeLayout;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func0;
import rx.schedulers.Schedulers;

import timber.log.Timber;

/**
 * Registered with MainMenuActivity as the full-screen listener only between onResume and onPause.
 */
public class ViewMultiCameraLiveFeedFragment extends BaseFragment implements MainRelativeLayout.FullScreenListener {

    @Bind(R.id.camera_status1)
    TextView mCameraStatus1;
    @Bind(R.id.camera_status2)
    TextView mCameraStatus2;
    @Bind(R.id.camera_status3)
    TextView mCameraStatus3;
    @Bind(R.id.camera_status4)
    TextView mCameraStatus4;

    @Bind(R.id.buffering1)
    ImageView mBuffering1;
    @Bind(R.id.buffering2)
    ImageView mBuffering2;
    @Bind(R.id.buffering3)
    ImageView mBuffering3;
    @Bind(R.id.buffering4)
    ImageView mBuffering4;

    @Bind(R.id.snapshot1)
    ImageView mSnapShot1;
    @Bind(R.id.snapshot2)
    ImageView mSnapShot2;
    @Bind(R.id.snapshot3)
    ImageView mSnapShot3;
    @Bind(R.id.snapshot4)
    ImageView mSnapShot4;

    @Bind(R.id.view_camera1)
    TextView mViewCamera1;
    @Bind(R.id.view_camera2)
    TextView mViewCamera2;
    @Bind(R.id.view_camera3)
    TextView mViewCamera3;
    @Bind(R.id.view_camera4)
    TextView mViewCamera4;

    @Bind(R.id.switch_camera1)
    TextView mSwitchCamera1;
    @Bind(R.id.switch_camera2)
    TextView mSwitchCamera2;
    @Bind(R.id.switch_camera3)
    TextView mSwitchCamera3;
    @Bind(R.id.switch_camera4)
    TextView mSwitchCamera4;

    @Bind(R.id.fullscreen_camera1)
    TextView mFullScreenCamera1;
    @Bind(R.id.fullscreen_camera2)
    TextView mFullScreenCamera2;
    @Bind(R.id.fullscreen_camera3)
    TextView mFullScreenCamera3;
    @Bind(R.id.fullscreen_camera4)
    TextView mFullScreenCamera4;

    @Bind(R.id.textureview1)
    TextureView mTextureView1;
    @Bind(R.id.textureview2)
    TextureView mTextureView2;
    @Bind(R.id.textureview3)
    TextureView mTextureView3;
    @Bind(R.id.textureview4)
    TextureView mTextureView4;

    @Bind(R.id.textureview1options)
    View mTextureViewOptions1;
    @Bind(R.id.textureview2options)
    View mTextureViewOptions2;
    @Bind(R.id.textureview3options)
    View mTextureViewOptions3;
    @Bind(R.id.textureview4options)
    View mTextureViewOptions4;

    /**
     * Root of the inflated layout; the ButterKnife fields above are bound against it.
     */
    View mRootView;

    // only present in the landscape layout
    @Nullable
    @Bind(R.id.landscape)
    View mLandscape;

    @Inject
    UniFiDatabaseHelper mDbHelper;

    @Inject
    Picasso mPicasso;

    @Inject
    CameraManager mCameraManager;

    @Inject
    UBNTWebRTCConnectionFactory mWebRTCConnectionFactory;

    /**
     * Slot count shared by every per-slot array below; index i in each array refers to the same
     * on-screen tile.
     */
    public final static int MAX_LIVE_STREAMS = 4;
    /**
     * Filled in onCreateView from the bound views; the index-to-view switch methods further down
     * return the same objects.
     */
    protected TextureView[] mTextureViews = new TextureView[MAX_LIVE_STREAMS];
    protected PlayerInterface[] mPlayerInterfaces = new PlayerInterface[MAX_LIVE_STREAMS];
    protected ImageView[] mSnapShots = new ImageView[MAX_LIVE_STREAMS];
    /**
     * Null until loadCameras runs in onResume. Both sources it reads return a four-element array,
     * and empty slots hold null.
     */
    protected Camera[] mCameras = null;
    /**
     * One player per slot, created by createPlayer and set back to null by releasePlayer; null for
     * empty or not-connected slots.
     */
    protected UnifiEmsPlayer[] mPlayers = new UnifiEmsPlayer[MAX_LIVE_STREAMS];
    /**
     * Created when a slot's SurfaceTexture becomes available and released when it is destroyed,
     * independently of the player, so a player created later can still find it here.
     */
    protected Surface[] mSurfaces = new Surface[MAX_LIVE_STREAMS];
    protected TextView[] mCameraStatus = new TextView[MAX_LIVE_STREAMS];
    /**
     * Holds the pending full-screen countdown so a new one can cancel the old one.
     */
    private Subscription mFullScreenTimerSubscription;

    private ColorFilter mColorFilter;
    /**
     * One builder shared by all slots; loadThumbnail resets every setting before each use, so no
     * slot inherits another slot's camera.
     */
    protected ImageRequestBuilder mBuilder = new ImageRequestBuilder();

    /**
     * Guarded by synchronized(this); onPause sets it to null inside that lock, which the timer
     * task checks to detect that the fragment has paused.
     */
    protected Timer connectionTestTimer;

    /**
     * Creates the fragment with the given Bundle as its arguments.
     */
    public static BaseFragment newInstance(Bundle b) {
        BaseFragment baseFragment = new ViewMultiCameraLiveFeedFragment();
        baseFragment.setArguments(b);
        return baseFragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mRootView = inflater.inflate(R.layout.fragment_multi_camera_live_feed, container, false);
        ButterKnife.bind(this, mRootView);

        // Only the slot 1 buttons are tinted here, and each tint goes on compound drawable index
        // 1, the top one.
        int color = getResources().getColor(R.color.white);
        setCompoundDrawableColor(mViewCamera1, 1, color, PorterDuff.Mode.SRC_IN);
        setCompoundDrawableColor(mFullScreenCamera1, 1, color, PorterDuff.Mode.SRC_IN);
        setCompoundDrawableColor(mSwitchCamera1, 1, color, PorterDuff.Mode.SRC_IN);

        // The parallel arrays are filled here, so every per-index loop in onResume and later
        // depends on the view being created first.
        mTextureViews[0] = mTextureView1;
        mTextureViews[1] = mTextureView2;
        mTextureViews[2] = mTextureView3;
        mTextureViews[3] = mTextureView4;

        // The four listener fields are initialised at construction, so these entries are never
        // null.
        mPlayerInterfaces[0] = mPlayerInterface1;
        mPlayerInterfaces[1] = mPlayerInterface2;
        mPlayerInterfaces[2] = mPlayerInterface3;
        mPlayerInterfaces[3] = mPlayerInterface4;

        mCameraStatus[0] = mCameraStatus1;
        mCameraStatus[1] = mCameraStatus2;
        mCameraStatus[2] = mCameraStatus3;
        mCameraStatus[3] = mCameraStatus4;

        mSnapShots[0] = mSnapShot1;
        mSnapShots[1] = mSnapShot2;
        mSnapShots[2] = mSnapShot3;
        mSnapShots[3] = mSnapShot4;
        return mRootView;
    }

    /**
     * getCompoundDrawables returns left, top, right and bottom in that order, so blueVideoId picks
     * the position. If that position has no drawable, the element is null and setColorFilter
     * throws.
     */
    private void setCompoundDrawableColor(TextView textView, int blueVideoId, int color, PorterDuff.Mode mode) {
        Drawable redCam = textView.getCompoundDrawables()[blueVideoId];
        redCam.setColorFilter(color, mode);
    }


    @SuppressLint("DefaultLocale")
    @Override
    public void onResume() {
        // Order matters: loadCameras must fill mCameras before displaySelectedCameras and
        // onCamerasUpdated loop over it, and player preparation comes after the slots are tagged.
        super.onResume();

        ((MainMenuActivity) getActivity()).setFullScreenChangedListener(this);
        // Each resume restarts the 10-second countdown to full screen.
        startFullScreenCountDown();

        // load the cameras to display.
        loadCameras();
        displaySelectedCameras();
        onCamerasUpdated();

        int orientation = getResources().getConfiguration().orientation;
        // A mismatch between the inflated layout and the current orientation is passed to the
        // activity through showMultiCameraView(true).
        if (shouldReloadNow(orientation)) {
            ((MainMenuActivity) getActivity()).showMultiCameraView(true);
        }

        prepareAllPlayers();

        // Runs on the Timer's own thread, not the main thread. connectToEms runs outside the lock;
        // the player checks run inside it so they cannot overlap onPause releasing players.
        TimerTask statusTask = new TimerTask() {
            @Override
            public void run() {
                Timber.d("Checking decoder status");
                connectToEms();
                synchronized (ViewMultiCameraLiveFeedFragment.this) {
                    // Null means onPause has already cancelled the timer and released the players,
                    // so a run that was already in progress exits without re-creating them.
                    if (connectionTestTimer == null) {
                        return;
                    }
                    try {
                        // Restarts happen only for cloud connections; on other connections the
                        // task only retries connectToEms, which itself does nothing unless the
                        // session is a cloud connection.
                        if (mSession.isCloudConnection()) {
                            Timber.d("EMS connection state: %s", mWebRTCConnectionFactory.getEmsConnectionState());
                            for (int i = 0; i < mCameras.length; i++) {
                                if (mPlayers[i] != null) {
                                    boolean isActive = mPlayers[i].isVideoChannelActive();
                                    Timber.d("Player[%d] Data Channel active: %s, isPlaying: %s", i, isActive, mPlayers[i].isPlaying());
                                    ImageView buffer = getBufferingImageView(i);
                                    // The buffering view is visible between a
                                    // playbackIsStarting(true) callback and playbackHasStarted, so
                                    // a slot still showing it after 8 seconds is prepared again
                                    // from scratch.
                                    if (buffer.getVisibility() == View.VISIBLE) {
                                        // restart players that are still buffering
                                        Timber.d("Player[%d] is being restarted.", i);
                                        preparePlayer(i);
                                    }
                                } else {
                                    Timber.d("Player[%d] does not exist.", i);
                                }
                            }
                        }
                    } catch (Throwable t) {
                        // Catching Throwable keeps the task alive, because an uncaught exception
                        // in a TimerTask ends the Timer's thread and cancels every later run.
                        Timber.e(t, null);
                    }
                }
            }
        };
        connectionTestTimer = new Timer("discovery-timer");
        // The first check runs 4000 ms after resume, then every 8000 ms. This schedule overload is
        // fixed-delay, so a slow run pushes the next one back.
        connectionTestTimer.schedule(statusTask, 4000, 1000 * 8);

        // Fires immediately, then every 2 seconds, delivered on the main thread. The subscription
        // is kept so onPause can stop the polling; errors are ignored.
        mSubscription = Observable.interval(0, 2, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Long>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(Long tick) {
                        loadThumbnails();
                    }
                });
    }

    /**
     * Hops to the main thread before touching views. loadThumbnail skips slots with no camera or
     * with a hidden snapshot, so slots that are already playing video are not reloaded.
     */
    public void loadThumbnails() {
        Observable.just(1)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Integer>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        Timber.e(e, "Failed to load image");
                    }

                    @Override
                    public void onNext(Integer integer) {
                        // mCameras has four entries once loadCameras has run, so this visits every
                        // slot.
                        for (int i = 0; i < mCameras.length; i++) {
                            loadThumbnail(i);
                        }
                    }
                });
    }

    private Subscription mSubscription;

    @Override
    public void onPause() {
        // Teardown order is: stop snapshot polling, cancel the full-screen countdown, detach from
        // the activity and leave full screen, then stop the timer and release players.
        super.onPause();

        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
            mSubscription = null;
        }

        if (mFullScreenTimerSubscription != null && !mFullScreenTimerSubscription.isUnsubscribed()) {
            // The field is not cleared here; startFullScreenCountDown checks isUnsubscribed, so
            // reusing the old reference is harmless.
            mFullScreenTimerSubscription.unsubscribe();
        }

        ((MainMenuActivity) getActivity()).setFullScreenChangedListener(null);
        ((MainMenuActivity) getActivity()).setFullScreen(false);

        // Same monitor as the timer task, so a status check cannot call preparePlayer between the
        // timer being cancelled and the players being released.
        synchronized (this) {
            if (connectionTestTimer != null) {
                connectionTestTimer.cancel();
                connectionTestTimer = null;
            }

            for (int i = 0; i < mCameras.length; i++) {
                releasePlayer(i);
            }
        }
    }

    /**
     * Maps the tapped texture view to its slot; an unknown id falls back to slot 0.
     */
    public void onShowOptions(TextureView view) {
        int position = 0;
        if (R.id.textureview1 == view.getId()) {
            position = 0;
        } else if (R.id.textureview2 == view.getId()) {
            position = 1;
        } else if (R.id.textureview3 == view.getId()) {
            position = 2;
        } else if (R.id.textureview4 == view.getId()) {
            position = 3;
        }

        try {
            // Shows the overlay only on the chosen slot. Other slots that hold a camera get their
            // overlay hidden, and empty slots are left alone so their selection overlay stays up.
            for (int i = 0; i < MAX_LIVE_STREAMS; i++) {
                if (i == position) {
                    getTextureViewForIndex(position).setVisibility(View.VISIBLE);
                    getCameraOptionsViewForIndex(position).setVisibility(View.VISIBLE);
                } else {
                    if (mCameras != null && mCameras.length > i && mCameras[i] != null) {
                        getTextureViewForIndex(i).setVisibility(View.VISIBLE);
                        getCameraOptionsViewForIndex(i).setVisibility(View.INVISIBLE);
                    }
                }
            }
        } catch (Exception e) {
            Timber.e(e, "Failed to toggle camera options");
        }
    }

    /**
     * Hides the options overlay for one slot, again defaulting to slot 0 for an unknown id.
     */
    public void onHideOptions(View view) {
        int position = 0;
        if (R.id.textureview1options == view.getId()) {
            position = 0;
        } else if (R.id.textureview2options == view.getId()) {
            position = 1;
        } else if (R.id.textureview3options == view.getId()) {
            position = 2;
        } else if (R.id.textureview4options == view.getId()) {
            position = 3;
        }

        try {
            getTextureViewForIndex(position).setVisibility(View.VISIBLE);
            getCameraOptionsViewForIndex(position).setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            Timber.e(e, "Failed to toggle camera options");
        }
    }

    @Override
    public boolean onBackPressed() {
        // Returns true, meaning the back press was consumed, only when the host is
        // MainMenuActivity and the fragment is attached; otherwise the caller handles it.
        if (isAdded() && getActivity() != null && getActivity() instanceof MainMenuActivity) {
            ((MainMenuActivity) getActivity()).displayHome();
            return true;
        }
        return false;
    }

    /**
     * The button id picks the slot, with slot 0 as the default. In an empty slot the texture
     * view's tag is null, so onViewCamera throws at c.getId() and the catch below only logs it.
     */
    public void onViewCameraClickByIndex(View view) {
        int position = 0;
        if (R.id.view_camera1 == view.getId()) {
            position = 0;
        } else if (R.id.view_camera2 == view.getId()) {
            position = 1;
        } else if (R.id.view_camera3 == view.getId()) {
            position = 2;
        } else if (R.id.view_camera4 == view.getId()) {
            position = 3;
        }
        try {
            onViewCamera(position);
        } catch (Exception e) {
            Timber.e(e, "Failed to toggle camera options");
        }
    }

    /**
     * Unlike the view buttons, this also works on an empty slot, because onCameraChange only adds
     * the camera fields when a camera is present.
     */
    public void onChangeCameraByIndex(View view) {
        int position = 0;
        if (R.id.switch_camera1 == view.getId()) {
            position = 0;
        } else if (R.id.switch_camera2 == view.getId()) {
            position = 1;
        } else if (R.id.switch_camera3 == view.getId()) {
            position = 2;
        } else if (R.id.switch_camera4 == view.getId()) {
            position = 3;
        }

        try {
            onCameraChange(position);
        } catch (Exception e) {
            Timber.e(e, "Failed to toggle camera options");
        }
    }

    /**
     * Same slot mapping as the other buttons, leading to the full-screen-only single camera view.
     */
    public void onFullCameraViewByIndex(View view) {
        int position = 0;
        if (R.id.fullscreen_camera1 == view.getId()) {
            position = 0;
        } else if (R.id.fullscreen_camera2 == view.getId()) {
            position = 1;
        } else if (R.id.fullscreen_camera3 == view.getId()) {
            position = 2;
        } else if (R.id.fullscreen_camera4 == view.getId()) {
            position = 3;
        }

        try {
            onViewFullScreenCamera(position);
        } catch (Exception e) {
            Timber.e(e, "Failed to toggle camera options");
        }
    }

    /*
        subscribe to camera update events....
     */
    @Subscribe
    public void onDataEvent(DataEvent event) {
        DataEvent.DATA_TYPE type = event.getDataType();
        if (type == DataEvent.DATA_TYPE.CAMERA) {
            try {
                Bundle b = event.getExtras();
                // An event with no extras, or one arriving before cameras are loaded, is ignored.
                if (b != null && mCameras != null && mCameras.length > 0) {

                    Camera c = (Camera) b.getParcelable("CAMERA");
                    for (int i = 0; i < mCameras.length; i++) {
                        if (c != null && mCameras[i] != null && c.getId().equals(mCameras[i].getId())) {
                            mCameras[i] = c;
                            return;
                        }
                    }
                }
            } catch (Exception e) {
                Timber.e(e, "could not process camera update.");
            }
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void setFonts() {
    }

    @Override
    public TAB getTab() {
        return TAB.CAMERAS;
    }

    @Override
    public String getTitle() {
        return getString(R.string.cameras);
    }

    /*
     *   Focus related
     */
    @Override
    public void onRequestFullScreenSize(boolean shouldFullScreen) {
        if (!shouldFullScreen) {
            startFullScreenCountDown();
        }
    }


    /*
        Private Methods
     */
    private void loadThumbnail(final int index) {
        // The snapshot is loaded only while its view is visible; showSnapShot hides it once video
        // starts, which ends reloads for that slot.
        if (mCameras[index] != null && mSnapShots[index] != null && mSnapShots[index].getVisibility() == View.VISIBLE) {
            mBuilder.setPicasso(mPicasso);
            mBuilder.setIsCloudSession(mSession.isCloudConnection());
            mBuilder.setFIRMWAREVersion(mSession.getNvr().getFirmwareVersion());
            mBuilder.setEndpoint(mSession.getEndpoint());
            mBuilder.setCamera(mCameras[index]);

            // NO_CACHE makes every 2-second poll fetch a fresh frame instead of reusing the cached
            // one. noPlaceholder leaves the current image in place while the next one loads.
            mBuilder
                    .buildSnapShot()
                    .fit()
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .noPlaceholder()
                    .into(mSnapShots[index]);
        }
    }

    /**
     * At most one countdown is pending, because any earlier one is unsubscribed first.
     */
    private void startFullScreenCountDown() {
        if (mFullScreenTimerSubscription != null && !mFullScreenTimerSubscription.isUnsubscribed()) {
            mFullScreenTimerSubscription.unsubscribe();
        }

        // Waits 10000 ms on the io scheduler, then switches to the main thread before calling into
        // the activity.
        mFullScreenTimerSubscription = Observable.timer(10000, TimeUnit.MILLISECONDS, Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Long>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(Long tick) {
                        ((MainMenuActivity) getActivity()).setFullScreen(true);
                    }
                });
    }

    /**
     * Saved slots win. Only when none could be read does it take connected cameras from the
     * database and save them for next time. Example: only slot 2 saved gives [null, null, cam,
     * null], and the database is not consulted.
     */
    private void loadCameras() {
        mCameras = getCamerasFromSharedPreferences();
        if (mCameras == null || mCameras.length == 0) {
            mCameras = getCamerasFromSql(MAX_LIVE_STREAMS);
            saveCameras(mCameras);
        }

        // Runs on both paths, so saved JSON copies are swapped for CameraManager's current objects
        // where available.
        mCameras = updateCameras(mCameras);
    }

    private void displaySelectedCameras() {
        // The tag is the only link from a tile to its Camera: click handlers read it back, and
        // showOptionsForCameraByIndex uses it to decide which buttons to show.
        if (mCameras != null && mCameras.length > 0) {
            for (int i = 0; i < mCameras.length; i++) {
                if (mCameras[i] == null) {
                    showOptionsForCameraByIndex(i);
                    mTextureViews[i].setTag(null);
                } else {
                    mTextureViews[i].setTag(mCameras[i]);
                }
            }
        }

        // Listeners go on every slot, including empty ones, so a Surface exists whenever a camera
        // is later assigned.
        for (int i = 0; i < mCameras.length; i++) {
            setTextureChangeListener(i);
        }
    }

    private void onCamerasUpdated() {
        for (int i = 0; i < mCameras.length; i++) {
            onCameraUpdated(i);
        }
    }

    /**
     * Only the exact state "CONNECTED" hides the label. Any other state is shown as text, a null
     * slot shows the unavailable string, and buffering is turned off.
     */
    private void onCameraUpdated(int index) {
        Camera c = mCameras[index];
        if (c != null && c.getState().equals("CONNECTED")) {
            mCameraStatus[index].setVisibility(View.GONE);
        } else {
            mCameraStatus[index].setVisibility(View.VISIBLE);
            mCameraStatus[index].setText(c != null ? c.getState() : getString(R.string.CAMERA_UNAVAILABLE));
            showBuffering(index, false);
        }
    }

    /**
     * Restores the tile's normal look before navigating, then opens the single-camera fragment
     * with FULL_SCREEN_PLAYBACK_ONLY set.
     */
    private void onViewFullScreenCamera(int index) {
        getTextureViewForIndex(index).setVisibility(View.VISIBLE);
        getCameraOptionsViewForIndex(index).setVisibility(View.GONE);

        Camera c = (Camera) mTextureViews[index].getTag();

        MainMenuActivity mma = (MainMenuActivity) getActivity();
        Bundle b = new Bundle();
        b.putString("CAMERA_ID", c.getId());
        b.putString("CAMERA_UUID", c.getUuid());
        b.putBoolean("FULL_SCREEN_PLAYBACK_ONLY", true);
        mma.replaceFragment(ViewCameraFragment.newInstance(b));
    }

    /**
     * Same navigation as the full-screen path, but passes VIEW_STATE RIGHT_ONLY instead of the
     * full-screen flag.
     */
    private void onViewCamera(int index) {
        getTextureViewForIndex(index).setVisibility(View.VISIBLE);
        getCameraOptionsViewForIndex(index).setVisibility(View.GONE);

        Camera c = (Camera) mTextureViews[index].getTag();

        MainMenuActivity mma = (MainMenuActivity) getActivity();
        Bundle b = new Bundle();
        b.putString("CAMERA_ID", c.getId());
        b.putString("CAMERA_UUID", c.getUuid());

        // set the camera state
        b.putSerializable("VIEW_STATE", PlayerFragment.VIEW_STATE.RIGHT_ONLY);

        mma.replaceFragment(ViewCameraFragment.newInstance(b));
    }

    /**
     * Swaps the tile to its options overlay and opens the camera picker for this slot, passing the
     * slot index so the choice can be matched to it.
     */
    private void onCameraChange(int index) {

        getTextureViewForIndex(index).setVisibility(View.INVISIBLE);
        getCameraOptionsViewForIndex(index).setVisibility(View.VISIBLE);

        Camera c = (Camera) mTextureViews[index].getTag();

        MainMenuActivity mma = (MainMenuActivity) getActivity();
        Bundle b = new Bundle();
        b.putInt("EXTRA_MULTI_CAMERA_INDEX", index);
        b.putInt("SELECT_CAMERA_TITLE_ID", R.string.multi_camera_selection);
        // For an empty slot only the index and title are sent, so camera adding stays allowed
        // there.
        if (c != null) {
            b.putString("CAMERA_ID", c.getId());
            b.putString("CAMERA_UUID", c.getUuid());
            b.putBoolean("EXTRA_ENABLE_CAMERA_ADD", false);
        }

        mma.replaceFragment(CameraSelectionFragment.newInstance(b));
    }

    /**
     * Returns null for any index outside 0 to 3.
     */
    private View getTextureViewForIndex(int i) {
        View v = null;
        switch (i) {
            case 0:
                v = mTextureView1;
                break;
            case 1:
                v = mTextureView2;
                break;
            case 2:
                v = mTextureView3;
                break;
            case 3:
                v = mTextureView4;
                break;
        }

        return v;
    }

    /**
     * Applies the change on the main thread whatever thread the caller is on. Showing the view
     * also loads a fresh thumbnail right away instead of waiting for the next poll.
     */
    private void showSnapShot(final int index, final boolean visible) {
        Observable.just(1)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Integer>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(Integer integer) {
                        mSnapShots[index].setVisibility(visible ? View.VISIBLE : View.GONE);
                        if (visible) {
                            loadThumbnail(index);
                        }
                    }
                });
    }

    /**
     * subscribeOn the main thread makes the deferred block itself run there, since it changes view
     * visibility and starts or stops the animation.
     */
    private void showBuffering(final int index, final boolean buffering) {
        Observable.defer(new Func0<Observable<Boolean>>() {
            @Override
            public Observable<Boolean> call() {
                // toggle the buffering view and its animation
                ImageView view = getBufferingImageView(index);
                if (view != null) {
                    // The cast assumes the buffering view holds an AnimationDrawable; a
                    // ClassCastException here reaches onError and is only logged. A null drawable
                    // leaves the view unchanged.
                    AnimationDrawable loadingAnim = (AnimationDrawable) view.getDrawable();
                    if (loadingAnim != null && buffering) {
                        view.setVisibility(View.VISIBLE);
                        loadingAnim.start();
                    } else if (loadingAnim != null) {
                        view.setVisibility(View.GONE);
                        loadingAnim.stop();
                    }
                }
                return Observable.empty();
            }
        })
                .observeOn(AndroidSchedulers.mainThread()).subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Object>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        Timber.e(e, "Failed to toggle buffering view");
                    }

                    @Override
                    public void onNext(Object o) {

                    }
                });
    }

    /**
     * Returns null outside 0 to 3.
     */
    private ImageView getBufferingImageView(int i) {
        ImageView iv = null;
        switch (i) {
            case 0:
                iv = mBuffering1;
                break;
            case 1:
                iv = mBuffering2;
                break;
            case 2:
                iv = mBuffering3;
                break;
            case 3:
                iv = mBuffering4;
                break;
        }

        return iv;
    }


    /**
     * Returns null outside 0 to 3, so callers chaining setVisibility throw and rely on their catch
     * blocks.
     */
    private View getCameraOptionsViewForIndex(int i) {
        View v = null;
        switch (i) {
            case 0:
                v = mTextureViewOptions1;
                break;
            case 1:
                v = mTextureViewOptions2;
                break;
            case 2:
                v = mTextureViewOptions3;
                break;
            case 3:
                v = mTextureViewOptions4;
                break;
        }

        return v;
    }

    /**
     * Shows the overlay and hides the video for one slot. The view and full-screen buttons appear
     * only when the slot's tag holds a camera, since both need it; the switch button is always
     * available.
     */
    private void showOptionsForCameraByIndex(int i) {
        switch (i) {
            case 0:
                mTextureViewOptions1.setVisibility(View.VISIBLE);
                mTextureView1.setVisibility(View.INVISIBLE);
                int visibility = mTextureView1.getTag() != null ? View.VISIBLE : View.GONE;
                mViewCamera1.setVisibility(visibility);
                mFullScreenCamera1.setVisibility(visibility);
                break;
            case 1:
                mTextureViewOptions2.setVisibility(View.VISIBLE);
                mTextureView2.setVisibility(View.INVISIBLE);
                visibility = mTextureView2.getTag() != null ? View.VISIBLE : View.GONE;
                mViewCamera2.setVisibility(visibility);
                mFullScreenCamera2.setVisibility(visibility);
                break;
            case 2:
                mTextureViewOptions3.setVisibility(View.VISIBLE);
                mTextureView3.setVisibility(View.INVISIBLE);
                visibility = mTextureView3.getTag() != null ? View.VISIBLE : View.GONE;
                mViewCamera3.setVisibility(visibility);
                mFullScreenCamera3.setVisibility(visibility);
                break;
            case 3:
                mTextureViewOptions4.setVisibility(View.VISIBLE);
                mTextureView4.setVisibility(View.INVISIBLE);
                visibility = mTextureView4.getTag() != null ? View.VISIBLE : View.GONE;
                mViewCamera4.setVisibility(visibility);
                mFullScreenCamera4.setVisibility(visibility);
                break;
        }
    }

    /**
     * surfaceId is captured by the anonymous listener, so each slot's callbacks update only that
     * slot's Surface and player.
     */
    private void setTextureChangeListener(final int surfaceId) {
        mTextureViews[surfaceId].setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Releasing the Surface and nulling the slot lets a later
                // onSurfaceTextureAvailable create a new one for the new texture.
                if (mSurfaces[surfaceId] != null) {
                    mSurfaces[surfaceId].release();
                    mSurfaces[surfaceId] = null;
                }

                // Returning true tells TextureView to release the SurfaceTexture itself.
                return true;
            }

            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                Timber.d("onSurfaceTextureAvailable 2 %d %d", width, height);
                // An existing Surface is kept, and a player that already exists is attached at
                // once. Otherwise preparePlayer attaches the Surface when the player is created.
                if (mSurfaces[surfaceId] == null) {
                    mSurfaces[surfaceId] = new Surface(surface);
                }

                if (mPlayers[surfaceId] != null) {
                    mPlayers[surfaceId].setSurface(mSurfaces[surfaceId]);
                }
            }
        });
    }

    /**
     * Does nothing for an empty slot, leaving mPlayers[surfaceId] null.
     */
    private void createPlayer(int surfaceId) {
        Timber.d("create Player %d", surfaceId);
        if (mCameras[surfaceId] != null) {

            // Each slot gets its own consecutive pair: slot 0 uses 1000 and 1001, slot 3 uses 1006
            // and 1007.
            int dataChannelPort = 1000 + (surfaceId * 2);
            int photoPort = dataChannelPort + 1;

            Timber.d("camera %s: %d %d", mCameras[surfaceId].getId(), dataChannelPort, photoPort);
            // Falls back to channel id "2" when the camera reports no enabled channel.
            String id = "2";
            Channel c = mCameras[surfaceId].getLowestResolutionChannelThatIsEnabled();
            if (c != null) {
                id = c.getId();
            }

            // The last argument tags the player per slot, "MULTI0" to "MULTI3".
            mPlayers[surfaceId] = UnifiEmsPlayer.generateUnifiEmsPlayer(getActivity(), mPlayerInterfaces[surfaceId], null, mCameras[surfaceId], dataChannelPort, photoPort, id, String.format("%s%d", "MULTI", surfaceId));
            inject(mPlayers[surfaceId]);
            // The grid plays video only, so audio is turned off as soon as the player exists.
            mPlayers[surfaceId].disableAudio();
        }
    }

    /**
     * Safe to call repeatedly: a slot with no player is skipped, and the slot is nulled after
     * release.
     */
    private void releasePlayer(int surfaceId) {
        Timber.d("releasing Player %d", surfaceId);

        if (mPlayers[surfaceId] != null) {
            mPlayers[surfaceId].releasePlayer();
            mPlayers[surfaceId] = null;
        }
    }

    /**
     * Acts only for cloud sessions, and only when the factory reports the connections as not open,
     * so repeated calls from the timer do not reconnect an open link.
     */
    private void connectToEms() {
        if (mSession.isCloudConnection() && !mWebRTCConnectionFactory.areEmsConnectionsOpen()) {
            Timber.d("EMS connection does not exist, attempt to connect.");
            mWebRTCConnectionFactory.connectToEms();
        }
    }

    /**
     * Only cameras whose state is exactly "CONNECTED" get a player; other slots keep their status
     * label and no video.
     */
    private void prepareAllPlayers() {
        connectToEms();

        if (mCameras != null && mCameras.length > 0) {
            for (int i = 0; i < mCameras.length; i++) {
                if (mCameras[i] != null && "CONNECTED".equals(mCameras[i].getState())) {
                    preparePlayer(i);
                }
            }
        } else {
            Timber.w("No cameras to prepare!");
        }
    }

    /**
     * Always rebuilds: the old player is released first, so calling this on a running slot
     * restarts it.
     */
    private void preparePlayer(int surfaceId) {
        releasePlayer(surfaceId);
        showBuffering(surfaceId, false);
        createPlayer(surfaceId);
        // The camera check guarantees createPlayer produced a player, so the dereference below
        // cannot hit null.
        if (mCameras[surfaceId] != null) {
            mPlayers[surfaceId].preparePlayer();

            // If the texture is not yet available, the listener's onSurfaceTextureAvailable
            // attaches the Surface later.
            if (mSurfaces[surfaceId] != null) {
                mPlayers[surfaceId].setSurface(mSurfaces[surfaceId]);
            }
        }
    }

    /**
     * True when the inflated layout does not match the device orientation. Example: landscape
     * without the landscape-only view means the portrait layout is showing.
     */
    private boolean shouldReloadNow(int orientation) {
        return (orientation == Configuration.ORIENTATION_LANDSCAPE && mLandscape == null)
                || (orientation == Configuration.ORIENTATION_PORTRAIT && mLandscape != null);
    }

    /**
     * The parameter shadows the field of the same name. A null or empty array returns without
     * writing, so existing saved slots are left as they are.
     */
    private void saveCameras(Camera[] mCameras) {
        if (mCameras != null && mCameras.length != 0) {
            String nvr = mSession.getNvr().getId();
            SharedPreferences settings = getContext().getSharedPreferences(getContext().getPackageName(), 0);
            SharedPreferences.Editor editor = settings.edit();
            for (int i = 0; i < mCameras.length; i++) {
                Camera c = mCameras[i];
                if (c != null) {
                    // Keys combine the NVR id, a fixed label and the slot, so each NVR keeps its
                    // own four slots. Example: NVR "n1", slot 2 gives
                    // "n1EXTRA_MULTI_CAMERA_INDEX2".
                    editor.putString(nvr + "EXTRA_MULTI_CAMERA_INDEX" + i, c.getJson().toString());
                } else {
                    // Removing the key for an empty slot keeps a stale camera from returning on
                    // the next load.
                    editor.remove(nvr + "EXTRA_MULTI_CAMERA_INDEX" + i);
                }
            }
            // commit writes synchronously, so the data is stored before the method returns.
            editor.commit();
        }
    }

    /**
     * Always reads four slots. Missing keys, empty strings and JSON that fails to parse leave a
     * slot null.
     */
    private Camera[] getCamerasFromSharedPreferences() {
        String nvr = mSession.getNvr().getId();
        SharedPreferences settings = getContext().getSharedPreferences(getContext().getPackageName(), 0);
        Camera[] cameras = new Camera[MAX_LIVE_STREAMS];
        boolean success = false;
        for (int i = 0; i < MAX_LIVE_STREAMS; i++) {
            if (settings.contains(nvr + "EXTRA_MULTI_CAMERA_INDEX" + i)) {
                final String json = settings.getString(nvr + "EXTRA_MULTI_CAMERA_INDEX" + i, null);
                if (json != null && json.length() > 0) {
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        cameras[i] = new Camera(jsonObject);
                        success = true;
                    } catch (Exception e) {
                        Timber.i(e, "Camera not parceable");
                    }
                }
            }
        }

        // Returns null unless at least one slot parsed, which makes loadCameras fall back to the
        // database.
        return success ? cameras : null;
    }

    /**
     * Walks the cursor in order and keeps the first maxCamera cameras whose state is exactly
     * "CONNECTED". Example: rows DISCONNECTED, CONNECTED A, CONNECTED B give [A, B, null, null].
     */
    private Camera[] getCamerasFromSql(int maxCamera) {
        Camera[] retVal = null;
        SQLiteDatabase dbReader = null;
        Cursor cursor = null;
        try {
            dbReader = mDbHelper.getReadableDatabase();
            cursor = CameraDB.findManagedCursor(dbReader);

            // The array always has maxCamera slots, with unfilled ones left null, so callers can
            // index every slot.
            retVal = new Camera[maxCamera];
            int index = 0;
            for (int i = 0; i < cursor.getCount() && index < maxCamera; i++) {
                cursor.moveToPosition(i);
                Camera camera = CameraDB.createCamera(cursor);
                if (camera != null && camera.getState().equals("CONNECTED")) {
                    retVal[index] = camera;
                    index++;
                }
            }
        } finally {
            // Cursor and database are closed even when reading throws; there is no catch, so the
            // exception still reaches the caller.
            UniFiDatabaseHelper.close(cursor);
            UniFiDatabaseHelper.close(dbReader);
        }

        return retVal;
    }

    /**
     * Modifies the given array in place and returns it. A slot keeps its stored copy when
     * CameraManager has no camera with that id.
     */
    private Camera[] updateCameras(Camera[] cameras) {
        for (int i = 0; i < cameras.length; i++) {
            if (cameras[i] != null) {
                Camera newCam = mCameraManager.getCamera(cameras[i].getId());
                if (newCam != null) {
                    cameras[i] = newCam;
                }
            }
        }

        return cameras;
    }

    /**
     * Player callbacks for slot 0. Start and stop of buffering drive the spinner, and the first
     * frame hides the snapshot so video shows through.
     */
    PlayerInterface mPlayerInterface1 = new PlayerInterface() {

        @Override
        public void playbackIsStarting(boolean start, boolean isAudio) {
            showBuffering(0, start);
        }

        @Override
        public void playbackHasStarted(int vidWidth) {
            // hide snapshot, if applicable
            showSnapShot(0, false);
            showBuffering(0, false);
        }

        @Override
        public void restartCamera() {
            Timber.d("restartCamera, begin to playCamera1");

            // Only a slot with both a camera and a live player is rebuilt; preparePlayer releases
            // the old player and creates the new one that the next call then uses.
            if (mCameras[0] != null && mPlayers[0] != null) {
                try {
                    preparePlayer(0);
                    mPlayers[0].setVideoCheckTimberToCurrent();
                } catch (Exception e) {
                    Timber.e(e, null);
                }
            }
        }

        @Override
        public void playbackHasStopped() {
        }

        @Override
        public void volumeChanged(float value) {
        }

        @Override
        public void updatePlayerControls() {
        }

        @Override
        public void audioOff() {
        }

        @Override
        public void audioOn() {
        }
    };

    /**
     * Same callbacks as mPlayerInterface1, bound to slot 1.
     */
    PlayerInterface mPlayerInterface2 = new PlayerInterface() {

        @Override
        public void playbackIsStarting(boolean start, boolean isAudio) {
            showBuffering(1, start);
        }

        @Override
        public void playbackHasStarted(int vidWidth) {
            // hide snapshot, if applicable
            showSnapShot(1, false);
            showBuffering(1, false);
        }

        @Override
        public void playbackHasStopped() {
        }

        @Override
        public void restartCamera() {
            Timber.d("restartCamera, begin to playCamera2");
            if (mCameras[1] != null && mPlayers[1] != null) {
                try {
                    preparePlayer(1);
                    mPlayers[1].setVideoCheckTimberToCurrent();
                } catch (Exception e) {
                    Timber.e(e, null);
                }
            }
        }

        @Override
        public void volumeChanged(float value) {
        }

        @Override
        public void updatePlayerControls() {
        }

        @Override
        public void audioOff() {
        }

        @Override
        public void audioOn() {
        }
    };

    /**
     * Same callbacks as mPlayerInterface1, bound to slot 2.
     */
    PlayerInterface mPlayerInterface3 = new PlayerInterface() {

        @Override
        public void playbackIsStarting(boolean start, boolean isAudio) {
            showBuffering(2, start);
        }

        @Override
        public void playbackHasStarted(int vidWidth) {
            // hide snapshot, if applicable
            showSnapShot(2, false);
            showBuffering(2, false);
        }

        @Override
        public void playbackHasStopped() {
        }

        @Override
        public void restartCamera() {
            Timber.d("restartCamera, begin to playCamera3");
            if (mCameras[2] != null && mPlayers[2] != null) {
                try {
                    preparePlayer(2);
                    mPlayers[2].setVideoCheckTimberToCurrent();
                } catch (Exception e) {
                    Timber.e(e, null);
                }
            }
        }

        @Override
        public void volumeChanged(float value) {
        }

        @Override
        public void updatePlayerControls() {
        }

        @Override
        public void audioOff() {
        }

        @Override
        public void audioOn() {
        }
    };

    /**
     * Same callbacks as mPlayerInterface1, bound to slot 3.
     */
    PlayerInterface mPlayerInterface4 = new PlayerInterface() {

        @Override
        public void playbackIsStarting(boolean start, boolean isAudio) {
            showBuffering(3, start);
        }

        @Override
        public void playbackHasStarted(int vidWidth) {
            // hide snapshot, if applicable
            showSnapShot(3, false);
            showBuffering(3, false);
        }

        @Override
        public void playbackHasStopped() {
        }

        @Override
        public void restartCamera() {
            Timber.d("restartCamera, begin to playCamera4");
            if (mCameras[3] != null && mPlayers[3] != null) {
                try {
                    preparePlayer(3);
                    mPlayers[3].setVideoCheckTimberToCurrent();
                } catch (Exception e) {
                    Timber.e(e, null);
                }
            }
        }

        @Override
        public void volumeChanged(float value) {
        }

        @Override
        public void updatePlayerControls() {
        }

        @Override
        public void audioOff() {
        }

        @Override
        public void audioOn() {
        }
    };

}
