package com.alvavia.unifivideo.util;

import android.os.SystemClock;

import com.google.android.exoplayer.ExoPlayer;
import com.alvavia.unifivideo.player.exoplayer.DemoPlayer;

import java.io.IOException;
import java.util.Locale;

import timber.log.Timber;

/**
 * Logs a DemoPlayer session: state changes, errors, video size and chunk loads, each stamped with
 * the seconds since startSession.
 */
public class EventLogger implements DemoPlayer.Listener, DemoPlayer.InfoListener, DemoPlayer.InternalErrorListener {

    private long mSessionStartTimeMs;

    public void startSession() {
        mSessionStartTimeMs = SystemClock.elapsedRealtime();
        Timber.d("start [0]");
    }

    public void endSession() {
        Timber.d("end [%s]", getSessionTimeString());
    }

    @Override
    public void onStateChanged(boolean playWhenReady, int playbackState) {
        Timber.d("state [%s, %s, %s]", getSessionTimeString(), playWhenReady, getStateString(playbackState));
    }

    @Override
    public void onError(Exception e) {
        Timber.e(e, "playerFailed [%s]", getSessionTimeString());
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        Timber.d("videoSizeChanged [%d, %d, %d, %.2f]", width, height, unappliedRotationDegrees, pixelWidthHeightRatio);
    }

    @Override
    public void onLoadCompleted(long mediaDurationMs, long loadDurationMs) {
        Timber.v("loadEnd [%s, %d ms of media in %d ms]", getSessionTimeString(), mediaDurationMs, loadDurationMs);
    }

    @Override
    public void onLoadError(IOException e) {
        Timber.e(e, "internalError [%s, loadError]", getSessionTimeString());
    }

    private String getSessionTimeString() {
        return String.format(Locale.US, "%.2f", (SystemClock.elapsedRealtime() - mSessionStartTimeMs) / 1000f);
    }

    private static String getStateString(int state) {
        switch (state) {
            case ExoPlayer.STATE_BUFFERING:
                return "B";
            case ExoPlayer.STATE_ENDED:
                return "E";
            case ExoPlayer.STATE_IDLE:
                return "I";
            case ExoPlayer.STATE_PREPARING:
                return "P";
            case ExoPlayer.STATE_READY:
                return "R";
            default:
                return "?";
        }
    }
}
