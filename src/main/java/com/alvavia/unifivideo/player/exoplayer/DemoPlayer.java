/*
 * Keeps all playback state under the player's own lock and moves it forward from one loader thread
 * per installed renderer. prepare asks the RendererBuilder for a renderer, and onRenderers
 * installs it and starts the loader. The loader re-derives the state from the buffered amount and
 * the playback clock, then fetches the next chunk outside the lock. Position is not stored
 * continuously: it is a snapshot plus the time elapsed since the clock started. Seeks bump a
 * generation counter so a chunk that was in flight is discarded, and state changes are posted to
 * listeners with repeated identical states suppressed.
 */
package com.alvavia.unifivideo.player.exoplayer;

import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.google.android.exoplayer.ExoPlayer;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

import timber.log.Timber;

/**
 * Player for a stream that its RendererBuilder turns into a Renderer: the renderer loads the
 * stream chunk by chunk, and the player keeps up to BUFFER_AHEAD_MS of it loaded ahead of the
 * playback clock. The clock runs while the player is READY and playWhenReady is set. States follow
 * ExoPlayer's: IDLE, PREPARING while the renderer is built, BUFFERING until the position is
 * loaded, READY, and ENDED at the end of a finished stream. No decoder is available to this
 * player, so the loaded media is not drawn on the surface. Listener callbacks run on the main
 * thread.
 */
public class DemoPlayer {

    public static final int TYPE_VIDEO = 0;
    public static final int TYPE_AUDIO = 1;
    public static final int TRACK_DISABLED = -1;

    /**
     * How far, in media ms, loading may run ahead of the current position; e.g. with 18000 ms
     * buffered and the position at 9000 the gap is 9000, so another chunk is loaded.
     */
    private static final long BUFFER_AHEAD_MS = 10000;
    /**
     * Sleep between loader checks when nothing needs loading or a live stream has no new chunk;
     * state transitions are only noticed at this granularity.
     */
    private static final long POLL_MS = 100;

    public interface RendererBuilder {
        /**
         * Builds the renderer asynchronously and hands it to player.onRenderers, or the failure
         * to player.onRenderersError.
         */
        void buildRenderers(DemoPlayer player);

        void cancel();
    }

    /**
     * A built stream.
     */
    public interface Renderer {
        long END_OF_STREAM = -1;

        /**
         * Loads the next chunk and returns its duration in ms; 0 when a live stream has no new
         * chunk yet, END_OF_STREAM when a finished stream has no more.
         */
        long loadNextChunk() throws IOException;

        /**
         * Moves loading to the chunk that holds positionMs and returns that chunk's start.
         */
        long seekTo(long positionMs);

        /**
         * ExoPlayer.UNKNOWN_TIME for a live stream.
         */
        long getDurationMs();

        /**
         * -1 when unknown.
         */
        int getVideoWidth();

        int getVideoHeight();
    }

    public interface Listener {
        void onStateChanged(boolean playWhenReady, int playbackState);

        void onError(Exception e);

        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
    }

    public interface InfoListener {
        void onLoadCompleted(long mediaDurationMs, long loadDurationMs);
    }

    public interface InternalErrorListener {
        void onLoadError(IOException e);
    }

    private final RendererBuilder mRendererBuilder;
    /**
     * Callbacks are posted here so listeners run on the main thread whichever thread changed the
     * state.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<Listener> mListeners = new CopyOnWriteArrayList<>();
    private volatile InfoListener mInfoListener;
    private volatile InternalErrorListener mInternalErrorListener;

    // guarded by this
    private int mPlaybackState = ExoPlayer.STATE_IDLE;
    private boolean mPlayWhenReady;
    /**
     * Last state and flag actually posted to listeners; reportState compares against these to skip
     * duplicates.
     */
    private int mReportedPlaybackState = ExoPlayer.STATE_IDLE;
    private boolean mReportedPlayWhenReady;
    /**
     * Position at the moment mClockStartMs was taken, or the frozen position while mClockStartMs
     * is -1.
     */
    private long mPositionMs;
    /**
     * Monotonic ms when the clock last started, or -1 while it is stopped.
     */
    private long mClockStartMs = -1;
    /**
     * Media ms loaded from the start of the stream (for live, from the start of playback); the
     * clock may not run past it.
     */
    private long mBufferedMs;
    private boolean mEndOfStream;
    private long mDurationMs = ExoPlayer.UNKNOWN_TIME;
    private Renderer mRenderer;
    private Thread mLoader;
    /**
     * Incremented by each seek on a finite stream so the loader drops a chunk that finished after
     * the seek.
     */
    private int mGeneration;
    private Surface mSurface;
    /**
     * Indexed by TYPE_VIDEO and TYPE_AUDIO.
     */
    private final int[] mSelectedTracks = {0, 0};

    public DemoPlayer(RendererBuilder rendererBuilder) {
        mRendererBuilder = rendererBuilder;
    }

    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    public void setInfoListener(InfoListener listener) {
        mInfoListener = listener;
    }

    public void setInternalErrorListener(InternalErrorListener listener) {
        mInternalErrorListener = listener;
    }

    public synchronized void setSurface(Surface surface) {
        mSurface = surface;
    }

    public synchronized void blockingClearSurface() {
        mSurface = null;
    }

    /**
     * index TRACK_DISABLED turns the track of that type off.
     */
    public synchronized void setSelectedTrack(int type, int index) {
        mSelectedTracks[type] = index;
    }

    /**
     * Builds the renderer anew, from the current position.
     */
    public void prepare() {
        // Under the lock: stop the old loader and freeze the position so the new renderer can seek
        // back to it.
        synchronized (this) {
            stopLoading();
            mEndOfStream = false;
            mBufferedMs = 0;
            setState(ExoPlayer.STATE_PREPARING);
        }
        // Cancelling outside the lock stops a stale build from delivering; onRenderers also only
        // accepts a result while PREPARING.
        mRendererBuilder.cancel();
        mRendererBuilder.buildRenderers(this);
    }

    public synchronized void onRenderers(Renderer renderer) {
        // Ignores a renderer arriving after release or an error moved the state out of PREPARING.
        if (mPlaybackState != ExoPlayer.STATE_PREPARING) {
            return;
        }
        mRenderer = renderer;
        mDurationMs = renderer.getDurationMs();
        // A live stream restarts at position 0; a finished one resumes at the saved position, with
        // buffered set to the start of the chunk holding it. E.g. position 7000 in 6000 ms chunks
        // gives buffered 6000, so the state stays BUFFERING until the next chunk brings it to
        // 12000.
        if (mDurationMs == ExoPlayer.UNKNOWN_TIME) {
            mPositionMs = 0;
            mBufferedMs = 0;
        } else {
            mBufferedMs = renderer.seekTo(mPositionMs);
        }
        final int width = renderer.getVideoWidth();
        final int height = renderer.getVideoHeight();
        // Reported only when both sides are known; the renderer returns -1 otherwise.
        if (width > 0 && height > 0) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (Listener listener : mListeners) {
                        listener.onVideoSizeChanged(width, height, 0, 1.0f);
                    }
                }
            });
        }
        setState(ExoPlayer.STATE_BUFFERING);
        startLoading();
    }

    public void onRenderersError(Exception e) {
        synchronized (this) {
            if (mPlaybackState != ExoPlayer.STATE_PREPARING) {
                return;
            }
            setState(ExoPlayer.STATE_IDLE);
        }
        reportError(e);
    }

    public void release() {
        // Cancel first so a build still running cannot deliver. The state goes straight to IDLE
        // without a callback, and clearing the listeners also silences callbacks already posted,
        // since those read the list when they run.
        mRendererBuilder.cancel();
        synchronized (this) {
            stopLoading();
            mSurface = null;
            mPlaybackState = ExoPlayer.STATE_IDLE;
            mReportedPlaybackState = ExoPlayer.STATE_IDLE;
        }
        mListeners.clear();
    }

    public synchronized void seekTo(long positionMs) {
        mPositionMs = positionMs;
        // A running clock restarts from the new position rather than from the old start.
        if (mClockStartMs >= 0) {
            mClockStartMs = now();
        }
        // Live streams only move the position; finite ones also move the renderer.
        if (mRenderer != null && mDurationMs != ExoPlayer.UNKNOWN_TIME) {
            mGeneration++;
            mBufferedMs = mRenderer.seekTo(positionMs);
            mEndOfStream = false;
            // Playback must wait for the new position to load, so READY or ENDED fall back to
            // BUFFERING.
            if (mPlaybackState == ExoPlayer.STATE_READY || mPlaybackState == ExoPlayer.STATE_ENDED) {
                setState(ExoPlayer.STATE_BUFFERING);
            }
            if (mLoader == null) {
                startLoading();
            }
        }
    }

    public synchronized void setPlayWhenReady(boolean playWhenReady) {
        // Take the position before the flag changes, so the time played so far is kept when the
        // clock stops or starts.
        long position = getCurrentPosition();
        mPlayWhenReady = playWhenReady;
        mPositionMs = position;
        mClockStartMs = clockRuns() ? now() : -1;
        reportState();
    }

    public synchronized boolean getPlayWhenReady() {
        return mPlayWhenReady;
    }

    public synchronized int getPlaybackState() {
        return mPlaybackState;
    }

    public synchronized long getCurrentPosition() {
        if (mClockStartMs < 0) {
            return mPositionMs;
        }
        // Elapsed time is added to the snapshot, capped at what is loaded: position 2000, clock
        // running 1500 ms and buffered 3000 give 3000, not 3500.
        return Math.min(mPositionMs + now() - mClockStartMs, Math.max(mBufferedMs, mPositionMs));
    }

    public synchronized long getDuration() {
        return mDurationMs;
    }

    public synchronized int getBufferedPercentage() {
        if (mDurationMs == ExoPlayer.UNKNOWN_TIME) {
            return 0;
        }
        // E.g. 30000 of 120000 ms buffered gives 25; live streams give 0 and a zero duration gives
        // 100.
        return mDurationMs == 0 ? 100 : (int) (Math.min(mBufferedMs, mDurationMs) * 100 / mDurationMs);
    }

    private void startLoading() {
        // The loader keeps its own reference to the renderer, since mRenderer is cleared on stop.
        final Renderer renderer = mRenderer;
        mLoader = new Thread("DemoPlayer-loader") {
            @Override
            public void run() {
                load(renderer, this);
            }
        };
        mLoader.start();
    }

    private void stopLoading() {
        // Interrupting wakes the loader from a sleep; nulling mLoader makes it quit at its next
        // ownership check, even while a chunk is downloading.
        if (mLoader != null) {
            mLoader.interrupt();
            mLoader = null;
        }
        mRenderer = null;
        // Freezes the current position before the clock stops.
        mPositionMs = getCurrentPosition();
        mClockStartMs = -1;
    }

    private void load(Renderer renderer, Thread self) {
        try {
            while (true) {
                int generation;
                boolean loadMore;
                synchronized (this) {
                    // Quit when stopped or replaced by another loader.
                    if (mLoader != self) {
                        return;
                    }
                    updateState();
                    generation = mGeneration;
                    // Load while the stream is not finished and less than BUFFER_AHEAD_MS is
                    // loaded ahead of the position.
                    loadMore = !mEndOfStream && mBufferedMs - getCurrentPosition() < BUFFER_AHEAD_MS;
                }
                if (!loadMore) {
                    Thread.sleep(POLL_MS);
                    continue;
                }
                long loadStart = now();
                // Network work happens outside the lock so seeks and getters are not blocked by a
                // download.
                long chunkMs = renderer.loadNextChunk();
                long loadMs = now() - loadStart;
                synchronized (this) {
                    if (mLoader != self) {
                        return;
                    }
                    // The chunk belongs to the position before a seek, so its duration is not
                    // added.
                    if (generation != mGeneration) {
                        continue; // a seek moved loading elsewhere meanwhile
                    }
                    if (chunkMs == Renderer.END_OF_STREAM) {
                        mEndOfStream = true;
                    } else {
                        mBufferedMs += chunkMs;
                    }
                }
                InfoListener infoListener = mInfoListener;
                // Only real media chunks are reported, not empty live polls or the end of stream.
                if (chunkMs > 0 && infoListener != null) {
                    infoListener.onLoadCompleted(chunkMs, loadMs);
                }
                // A live stream with no new chunk yet is polled again after POLL_MS.
                if (chunkMs == 0) {
                    Thread.sleep(POLL_MS);
                }
            }
        } catch (InterruptedException e) {
            // stopped
        } catch (IOException e) {
            // A failure from a loader that was already stopped is ignored; otherwise playback
            // stops in IDLE and both listener kinds are told.
            synchronized (this) {
                if (mLoader != self) {
                    return;
                }
                stopLoading();
                setState(ExoPlayer.STATE_IDLE);
            }
            InternalErrorListener internalErrorListener = mInternalErrorListener;
            if (internalErrorListener != null) {
                internalErrorListener.onLoadError(e);
            }
            reportError(e);
        }
    }

    // guarded by this
    private void updateState() {
        // BUFFERING becomes ENDED once a finished stream's position reaches all that was loaded,
        // or READY as soon as anything is loaded past the position; READY falls back once the
        // position catches up with the buffer.
        long position = getCurrentPosition();
        if (mPlaybackState == ExoPlayer.STATE_BUFFERING) {
            if (mEndOfStream && position >= mBufferedMs) {
                setState(ExoPlayer.STATE_ENDED);
            } else if (mBufferedMs > position) {
                setState(ExoPlayer.STATE_READY);
            }
        } else if (mPlaybackState == ExoPlayer.STATE_READY && position >= mBufferedMs) {
            setState(mEndOfStream ? ExoPlayer.STATE_ENDED : ExoPlayer.STATE_BUFFERING);
        }
    }

    // guarded by this; the position is carried over and the clock restarted for the new state
    private void setState(int playbackState) {
        long position = getCurrentPosition();
        mPlaybackState = playbackState;
        mPositionMs = position;
        // clockRuns reads the new state, so the clock starts only on entering READY with
        // playWhenReady set.
        mClockStartMs = clockRuns() ? now() : -1;
        reportState();
    }

    private boolean clockRuns() {
        return mPlaybackState == ExoPlayer.STATE_READY && mPlayWhenReady;
    }

    // guarded by this
    private void reportState() {
        // Only changes since the last post are sent, so repeated updateState calls do not flood
        // listeners.
        if (mPlaybackState == mReportedPlaybackState && mPlayWhenReady == mReportedPlayWhenReady) {
            return;
        }
        mReportedPlaybackState = mPlaybackState;
        mReportedPlayWhenReady = mPlayWhenReady;
        final boolean playWhenReady = mPlayWhenReady;
        final int playbackState = mPlaybackState;
        Timber.d("DemoPlayer state %d, playWhenReady %s", playbackState, playWhenReady);
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onStateChanged(playWhenReady, playbackState);
                }
            }
        });
    }

    private void reportError(final Exception e) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onError(e);
                }
            }
        });
    }

    private static long now() {
        // Monotonic milliseconds, unaffected by wall-clock changes.
        return System.nanoTime() / 1000000;
    }
}
