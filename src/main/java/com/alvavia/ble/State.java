/*
 * Per-connection protocol state: one AuthState created with the object, plus send and receive
 * sequence counters that start at zero.
 */
package com.alvavia.ble;

public class State {
    private AuthState mAuthState;
    private int mReceiveSequence;
    private int mSendSequence;

    public State() {
        mAuthState = new AuthState();
    }

    public AuthState authState() {
        return mAuthState;
    }

    public int receiveSequence() {
        return mReceiveSequence;
    }

    public State receiveSequence(int sequence) {
        this.mReceiveSequence = sequence;
        return this;
    }

    public int sendSequence() {
        return mSendSequence;
    }

    public State sendSequence(int sendSequence) {
        this.mSendSequence = sendSequence;
        return this;
    }

    /**
     * Pre-increments under the object lock, so concurrent callers get distinct values; starting
     * from zero, the first call returns 1.
     */
    public synchronized int incrementReceiveSequence() {
        return ++mReceiveSequence;
    }

    public synchronized int incrementSendSequence() {
        return ++mSendSequence;
    }
}
