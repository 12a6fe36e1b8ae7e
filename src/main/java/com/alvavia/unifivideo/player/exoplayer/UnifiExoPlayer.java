/*
 * Wraps a DemoPlayer built from an HLS renderer builder behind the UnifiPlayer and
 * media-controller interface, and reports playback state to the PlayerFragment and errors as
 * toasts on the UI bus. setContentUri has to run before preparePlayer, because preparePlayer
 * builds the DemoPlayer from mRendererBuilder. The player is created lazily in preparePlayer and
 * torn down in releasePlayer, which saves the position for the next preparePlayer to seek back to.
 * The audio preference lives in mAudioEnabled and is reapplied whenever a player is built.
 */
package com.alvavia.unifivideo.player.exoplayer;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.Surface;
import android.widget.Toast;

import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.audio.AudioCapabilitiesReceiver;
import com.google.android.exoplayer.upstream.HttpDataSource;
import com.alvavia.unifivideo.R;
import com.alvavia.unifivideo.UnifiVideoApplication;
import com.alvavia.unifivideo.entity.Camera;
import com.alvavia.unifivideo.entity.NVR;
import com.alvavia.unifivideo.fragment.PlayerFragment;
import com.alvavia.unifivideo.otto.UIBus;
import com.alvavia.unifivideo.otto.event.ShowToastEvent;
import com.alvavia.unifivideo.player.UnifiPlayer;
import com.alvavia.unifivideo.util.EventLogger;
import com.alvavia.unifivideo.util.Session;
import com.alvavia.unifivideo.view.UniFiMediaController;

import javax.inject.Inject;

import timber.log.Timber;

public class UnifiExoPlayer extends UnifiPlayer implements DemoPlayer.Listener, AudioCapabilitiesReceiver.Listener {

	@Inject
	UIBus mUIBus;
	@Inject
	Session mSession;

	// set by the constructor
	protected Context mContext;
	protected PlayerFragment mPlayerFragment;
	protected UniFiMediaController mMediaController;

	// Video
	protected Camera mCamera;

	// state
	protected String mContentUri ;
	protected Surface mSurface;
	protected long playerPosition;
	boolean mAudioEnabled;

	protected HlsRendererBuilder mRendererBuilder;

	// player
	private DemoPlayer player;
	protected boolean playerNeedsPrepare;
	private AudioCapabilities audioCapabilities;

	protected int retryCount = 0;

	// Enumerations
	public enum VIEWING_MODE { CAMERA, RECORDING };
	protected VIEWING_MODE mViewingMode;

	protected EventLogger eventLogger;

	/**
	 * Injection through the application fills mUIBus and mSession, which stay null until this line
	 * has run; setContentUri and onError use them.
	 */
	public UnifiExoPlayer(Context context, PlayerFragment playerFragment, UniFiMediaController mediaController, Camera camera, VIEWING_MODE viewingMode) {
		mContext = context;
		mPlayerFragment = playerFragment;
		mMediaController = mediaController;
		mCamera = camera;
		mViewingMode = viewingMode;

		((UnifiVideoApplication)mContext.getApplicationContext()).inject(this);
	}

	@Override
	public void setContentUri(String contentUri){
		String userAgent;
		// Only the local contentUri is rewritten below, so mContentUri keeps the URI exactly as
		// passed in.
		this.mContentUri = contentUri;

		String versionName;
		try {
			String packageName = mContext.getPackageName();
			PackageInfo info = mContext.getPackageManager().getPackageInfo(packageName, 0);
			versionName = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// When the package lookup fails, the user agent carries "?" as its version.
			versionName = "?";
		}

		userAgent = "UniFiVideo-Android/" + versionName + " (Linux;Android " + Build.VERSION.RELEASE + ") ExoPlayerLib/1.5.16";


		// if this is V3.1 and contentUri has HTTPS, we want http://<nvr>:7080 for this case
		if (mSession.getNvr().getFirmwareVersion() == NVR.FIRMWARE_VERSION.V3_1 &&
				mSession.useVideoOverHttp()) {

			if (contentUri.startsWith("https") && contentUri.contains("7443")) {
				contentUri = contentUri.replace("https:", "http:").replace(":7443", ":7080");
			}
		}

		Timber.d("using contentUri: %s",contentUri);

		// Only the renderer builder is replaced here; an existing player keeps its old builder
		// until releasePlayer and preparePlayer rebuild it.
		this.mRendererBuilder = new HlsRendererBuilder(mContext, userAgent, contentUri == null ? null : contentUri);
	}

	@Override
	public void preparePlayer() {
		// Does nothing unless a camera is set and its state string is exactly "CONNECTED".
		if (mCamera == null || !mCamera.getState().equals("CONNECTED")) {
			return;
		}

		// A new player is built only on the first call or after releasePlayer. It seeks to the
		// position saved by releasePlayer, which is 0 the first time.
		if (player == null) {
			player = new DemoPlayer(mRendererBuilder);
			player.addListener(this);
			player.seekTo(playerPosition);
			playerNeedsPrepare = true;
			mMediaController.setMediaPlayer(this);
			mMediaController.setEnabled(true);
			eventLogger = new EventLogger();
			eventLogger.startSession();
			player.addListener(eventLogger);
			player.setInfoListener(eventLogger);
			player.setInternalErrorListener(eventLogger);
			if (mAudioEnabled) {
				enableAudio();
			} else {
				disableAudio();
			}
		}
		// The second argument to playbackIsStarting is true only in live camera mode.
		if (mViewingMode == VIEWING_MODE.CAMERA) {
			mPlayerFragment.playbackIsStarting(true, true);
		} else {
			mPlayerFragment.playbackIsStarting(true, false);
		}
		// A surface that arrived before the player existed is attached here; otherwise setSurface
		// attaches it later.
		if (mSurface != null) {
			Timber.d("mSurface was set, setting it on the player and setting playWhenReady.");
			player.setSurface(mSurface);
			player.setPlayWhenReady(true);
		}
		// prepare runs once per player unless onError sets playerNeedsPrepare again, in which case
		// the next call prepares again.
		if (playerNeedsPrepare) {
			player.prepare();
			playerNeedsPrepare = false;
		}
	}

	@Override
	public void releasePlayer() {
		// Clears mSurface as well, so callers must supply a surface again after a release;
		// onAudioCapabilitiesChanged saves and restores it for this reason.
		if (player != null) {
			playerPosition = player.getCurrentPosition();
			player.release();
			player = null;
			mSurface = null;
			eventLogger.endSession();
			eventLogger = null;
		}
	}

	@Override
	public void setSurface(Surface surface) {
		// The surface is stored even with no player, so that preparePlayer can apply it later.
		mSurface = surface;

		if (player != null) {
			player.setSurface(mSurface);
			player.setPlayWhenReady(true);
		}
	}

	@Override
	public boolean hasSurface() {
		return mSurface != null;
	}

	@Override
	public void blockingClearSurface() {
		if (player != null) {
			player.blockingClearSurface();
		}
	}

	@Override
	public boolean canPause() {
		return true;
	}

	@Override
	public void enableAudio() {
		mAudioEnabled = true;
		if (player != null) {
			// enableAudio and disableAudio differ only in the second value passed for track 1, 0
			// here and -1 in disableAudio.
			player.setSelectedTrack(1, 0);
		}
	}

	@Override
	public void disableAudio() {
		mAudioEnabled = false;
		if (player != null) {
			player.setSelectedTrack(1, -1);
		}
	}

	@Override
	public int getBufferPercentage() {
		if (player != null) {
			return player.getBufferedPercentage();
		}
		return 0;
	}

	@Override
	public long getCurrentPosition() {
		// Reports 0 while the duration is unknown, for example before preparation completes.
		return (player != null && player.getDuration() != ExoPlayer.UNKNOWN_TIME) ? player.getCurrentPosition() : 0;
	}

	@Override
	public long getDuration() {
		return (player != null && player.getDuration() != ExoPlayer.UNKNOWN_TIME) ? player.getDuration() : 0;
	}

	@Override
	public boolean isPlaying() {
		if (player != null) {
			return player.getPlayWhenReady();
		}
		return false;
	}

	@Override
	public void pause() {
		if (player != null) {
			mPlayerFragment.playbackHasStopped();
			player.setPlayWhenReady(false);
		}
	}

	public void setPlayWhenReady(boolean playWhenReady) {
		if (player != null) {
			player.setPlayWhenReady(playWhenReady);
		}
	}

	@Override
	public boolean isAudioEnabled() {
		return mAudioEnabled;
	}

	@Override
	public void toggleAudio() {
		// enableAudio and disableAudio set the flag again to the same value, then apply it to the
		// player.
		mAudioEnabled = !mAudioEnabled;
		if (mAudioEnabled) {
			enableAudio();
		} else {
			disableAudio();
		}
	}

	@Override
	public long getmLastTimeChecked() {
		return 0;
	}

	@Override
	public void restartPlay() {
		// Only pauses; nothing is restarted.
		pause();
	}

	@Override
	public void start() {
		if (player != null) {
			// Live mode seeks to 0 and re-prepares. Recording mode rewinds only after the stream
			// has ended and otherwise resumes where it was.
			if (mViewingMode == VIEWING_MODE.CAMERA) {
				mPlayerFragment.playbackIsStarting(true, true);
				player.seekTo(0L);
				player.prepare();
			} else if (mViewingMode == VIEWING_MODE.RECORDING) {
				mPlayerFragment.playbackIsStarting(true, false);
				if (player.getPlaybackState() == ExoPlayer.STATE_ENDED) {
					player.seekTo(0L);
				}
			}
			player.setPlayWhenReady(true);
		}
	}

	@Override
	public void seekTo(long timeMs) {
		if (player != null) {
			// Clamped to the duration: with a duration of 60000, a request of -500 becomes 0 and
			// 90000 becomes 60000; with an unknown duration the seek always goes to 0.
			timeMs = player.getDuration() != ExoPlayer.UNKNOWN_TIME ? Math.min(Math.max(0, timeMs), getDuration()) : 0;
			player.seekTo(timeMs);
		}
	}

	// DemoPlayer.Listener implementation

	@Override
	public void onStateChanged(boolean playWhenReady, int playbackState) {
		switch (playbackState) {

			case ExoPlayer.STATE_BUFFERING:
				break;
			// At the end of the stream, playback stops and the controls are shown so the user can
			// restart.
			case ExoPlayer.STATE_ENDED:
				player.setPlayWhenReady(false);
				mPlayerFragment.showControls();
				mPlayerFragment.playbackHasStopped();
				break;
			case ExoPlayer.STATE_PREPARING:
				break;
			case ExoPlayer.STATE_READY:
				// Resetting the counter here gives each run of failures its own three retries in
				// onError.
				retryCount = 0;
				mPlayerFragment.playbackHasStarted(1000);
				break;
			case ExoPlayer.STATE_IDLE:
				break;
			default:
				break;
		}
	}

	@Override
	public void onError(Exception e) {
		mPlayerFragment.playbackHasStopped();

		// check exception
		if (e instanceof HttpDataSource.HttpDataSourceException) {
			if (e instanceof HttpDataSource.InvalidResponseCodeException) {
				HttpDataSource.InvalidResponseCodeException ee = (HttpDataSource.InvalidResponseCodeException) e;
				// A 401 response is only logged; no toast is shown and nothing is retried.
				if (ee.responseCode == 401) {
					Timber.w("HTTP Response 401 during playback. Logging out.");
					return;
				} else if (ee.responseCode == 404) {
					Timber.w("HTTP Response 404 during playback.");
					// A 404 in camera mode restarts the live stream; in recording mode it falls
					// through to the generic network toast below.
					if (mViewingMode == VIEWING_MODE.CAMERA) {
						mPlayerFragment.playbackIsStarting(true, true);
						player.seekTo(0l);
						player.prepare();
						return;
					}
				} else if (ee.responseCode >= 500) {
					Timber.w("HTTP Response 5xx during playback.", e);
					// A 5xx in camera mode shows the same network toast, then returns; in
					// recording mode it reaches the identical code below.
					if (mViewingMode == VIEWING_MODE.CAMERA) {
						player.setPlayWhenReady(false);
						mPlayerFragment.updatePlayerControls();
						mUIBus.post(new ShowToastEvent(ShowToastEvent.TOAST_TYPE.ALERT,
								mContext.getString(R.string.error_network_error),
								mContext.getString(R.string.error_network_error_detail), Toast.LENGTH_LONG));
						return;
					}
				}
			}
			Timber.i(e, null);
			player.setPlayWhenReady(false);
			mPlayerFragment.updatePlayerControls();
			mUIBus.post(new ShowToastEvent(ShowToastEvent.TOAST_TYPE.ALERT,
					mContext.getString(R.string.error_network_error),
					mContext.getString(R.string.error_network_error_detail), Toast.LENGTH_LONG));
		} else {
			Timber.i(e, null);

			// allow three retries
			if (retryCount < 3) {
				retryCount++;
				player.prepare();
				return;
			}

			// For an IllegalStateException the toast shows the exception's message under the
			// application-error title; other errors get the generic network message.
			if (e instanceof IllegalStateException) {
				mUIBus.post(new ShowToastEvent(ShowToastEvent.TOAST_TYPE.ALERT,
						mContext.getString(R.string.application_error),
						e.getMessage(), Toast.LENGTH_SHORT));

				// mark it for restart
				playerNeedsPrepare = true;
				mPlayerFragment.showControls();
			} else {
				// mark it for restart
				playerNeedsPrepare = true;
				mPlayerFragment.showControls();
				mUIBus.post(new ShowToastEvent(ShowToastEvent.TOAST_TYPE.ALERT,
						mContext.getString(R.string.error_network_error),
						mContext.getString(R.string.error_network_error_detail), Toast.LENGTH_SHORT));
			}
		}
	}

	@Override
	public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthAspectRatio) {
		String text = "video size, width=" + width + ", height=" + height + ", pixelWidthAspectRatio=" + pixelWidthAspectRatio;
		Timber.d(text);
	}

	// AudioCapabilitiesReceiver.Listener methods

	@Override
	public void onAudioCapabilitiesChanged(AudioCapabilities audioCapabilities) {
		// The player is rebuilt when none exists or when the capabilities differ from the stored
		// ones. The surface is held across releasePlayer, which clears mSurface, so that
		// preparePlayer can reattach it.
		boolean audioCapabilitiesChanged = !audioCapabilities.equals(this.audioCapabilities);
		if (player == null || audioCapabilitiesChanged) {
			this.audioCapabilities = audioCapabilities;
			Surface surface = mSurface;
			releasePlayer();
			mSurface = surface;
			preparePlayer();
		}
		// The audio selection is applied on every callback, including when no rebuild happened.
		if (mAudioEnabled) {
			enableAudio();
		} else {
			disableAudio();
		}
	}

}
