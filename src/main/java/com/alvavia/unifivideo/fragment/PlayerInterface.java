/*
 * Callbacks a video player uses to report playback and audio state, and to request camera restarts
 * and control refreshes.
 */
package com.alvavia.unifivideo.fragment;

public interface PlayerInterface {
    void restartCamera();
    void playbackHasStopped();
    void playbackHasStarted(int numCameras);
    void playbackIsStarting(boolean isUpdatingWithHighPriority, boolean isCycling);
    void updatePlayerControls();
    void volumeChanged(float volume);
    void audioOn();
    void audioOff();
}
