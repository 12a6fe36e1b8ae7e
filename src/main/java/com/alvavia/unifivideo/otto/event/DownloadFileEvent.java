/*
 * Event reporting a download's STATUS and an optional completion percentage.
 */
package com.alvavia.unifivideo.otto.event;

public class DownloadFileEvent {
    public enum STATUS {
        IN_PROGRESS,
        FAILED,
        SUCCESS,
    }
    STATUS mStatus;
    int mPercentCompleted;

    /**
     * Leaves mPercentCompleted at Java's default of 0, so a FAILED or SUCCESS event built this way
     * reports 0 percent.
     */
    public DownloadFileEvent(STATUS status) {
        mStatus = status;
    }

    /**
     * The percentage is stored as given, and no 0 to 100 range is enforced.
     */
    public DownloadFileEvent(STATUS status, int percentCompleted) {
        mStatus = status;
        mPercentCompleted = percentCompleted;
    }

    public STATUS getStatus() {
        return mStatus;
    }

    public int getPercentCompleted() {
        return mPercentCompleted;
    }

    @Override
    public String toString() {
        return "DownloadFileEvent{" +
                "mStatus=" + mStatus +
                ", mPercentCompleted=" + mPercentCompleted +
                '}';
    }
}
