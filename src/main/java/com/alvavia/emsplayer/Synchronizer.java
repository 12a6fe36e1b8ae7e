package com.alvavia.emsplayer;

import timber.log.Timber;

/**
 * Maps packet timestamps onto the system clock in microseconds. _playerStart is the clock origin;
 * -1 means unset.
 */
public class Synchronizer {
    private long _playerStart = -1;
    private boolean mBuffering;

    /**
     * Resets the value of the players start time allowing it to be set again
     */
    public void resetPlayerStart() {
        _playerStart = -1;
    }

    /**
     * Gets the systemtime of when the player started, or if the player hasn't started, starts the player and returns it start time.
     */
    public long getPlayerStart() {
        synchronized (this) {
            if (_playerStart < 0) {
                // Set lazily on the first query; nanoTime / 1000 gives microseconds.
                _playerStart = System.nanoTime() / 1000;
            }
            return _playerStart;
        }
    }

    /**
     * Resets the time of the Synchronizers systemclock by changing the starttime
     * @param time The time in milliseconds the player should be considered to have been running
     */
    public void setPlayerStart(long time) {
        // time is in ms. With now = 10,000,000 µs and time = 2000, the start becomes 8,000,000, so
        // elapsed reads 2,000,000.
        _playerStart = System.nanoTime() / 1000 - time * 1000;
        Timber.d("_playerStart set to " + _playerStart);
    }

    /**
     * Returns the amount of time the caller should wait before processing a packet.
     *
     * @param delta The requested delta in microseconds.
     * @param pkttime The packet time in microseconds.
     * @return The amount of microseconds the caller thread should wait until processing the packet for this frame,
     * or a negative value if the correct time for processing this packet has passed.
     */
    public long getSleepAmount(long delta, long pkttime) {
        // With pkttime 5,000,000, delta 0 and elapsed 4,900,000, the caller waits 100,000 µs.
        return pkttime - delta - (System.nanoTime() / 1000 - getPlayerStart());
    }

    public void setBuffering(boolean buffering) {
        mBuffering = buffering;
    }

    public boolean isBuffering() {
        // Always reports not buffering.
        return false;
    }
}
