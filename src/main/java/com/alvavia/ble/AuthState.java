/*
 * Holds the per-connection encryption material: a Diffie-Hellman client key plus send, receive and
 * calculated keys, all three starting as DefaultAuth.DEFAULT_KEY. Setters return this so calls can
 * be chained. The apply methods then promote whatever calculated key was stored to the send or
 * receive side, which lets each direction switch keys at its own step.
 */
package com.alvavia.ble;

import com.alvavia.ble.auth.DefaultAuth;
import com.alvavia.ble.auth.DiffieHellmanAuth;

public class AuthState {
    private DiffieHellmanAuth mClientKey;

    private byte[] mSendCryptKey = DefaultAuth.DEFAULT_KEY;
    private byte[] mReceiveCryptKey = DefaultAuth.DEFAULT_KEY;
    private byte[] mCalculatedKey = DefaultAuth.DEFAULT_KEY;

    public AuthState() {
    }

    public DiffieHellmanAuth clientKey() {
        return mClientKey;
    }

    public AuthState clientKey(DiffieHellmanAuth mClientKey) {
        this.mClientKey = mClientKey;
        return this;
    }

    public byte[] sendCryptKey() {
        return mSendCryptKey;
    }

    public AuthState sendCryptKey(byte[] mSendCryptKey) {
        this.mSendCryptKey = mSendCryptKey;
        return this;
    }

    public byte[] receiveCryptKey() {
        return mReceiveCryptKey;
    }

    public AuthState receiveCryptKey(byte[] mReceiveCryptKey) {
        this.mReceiveCryptKey = mReceiveCryptKey;
        return this;
    }

    public byte[] calculatedKey() {
        return mCalculatedKey;
    }

    public AuthState calculatedKey(byte[] mCalculatedKey) {
        this.mCalculatedKey = mCalculatedKey;
        return this;
    }

    /**
     * Assigns the array reference, not a copy, so the send key and the calculated key become the
     * same array.
     */
    public void applySendCryptKey() {
        this.mSendCryptKey = mCalculatedKey;
    }

    public void applyReceiveCryptKey() {
        this.mReceiveCryptKey = mCalculatedKey;
    }
}
