package com.alvavia.ble.auth;

/**
 * Pre-shared secretbox key that seals the handshake packets (DHPK and AUTH) before the
 * Diffie-Hellman key is in use.
 */
public class DefaultAuth {

    private DefaultAuth() {}

    /**
     * Must be exactly 32 bytes (crypto_secretbox_KEYBYTES): libsodium reads that many. This is a
     * placeholder (all zero bytes), the same for the app and any test peer; a real device's key
     * is not part of this source.
     */
    public static final byte[] DEFAULT_KEY = new byte[32];
}
