/*
 * Decodes the MessagePack payload of an auth-protocol packet and routes it by its leading string
 * tag. BlePacket.parse passes the buffer positioned after the sequence and protocol bytes, and the
 * whole remainder is read as one value that must be a non-empty list. A DHPK tag goes to
 * DiffieHellmanPacket.parse and an AUTH tag to AuthResultPacket.parse, each receiving the full
 * list with the tag still at index 0.
 */
package com.alvavia.ble.protocol;

import java.util.Arrays;
import java.util.UUID;

import org.libsodium.jni.SodiumJNI;

public class BleProtocol {

    public static final UUID READ_UUID = UUID.fromString("d587c47f-ac6e-4388-a31c-e6cd380ba043");
    public static final UUID WRITE_UUID = UUID.fromString("9280f26c-a56f-43ea-b769-d5d732e1ac67");

    /**
     * These sizes come from the native library when the class initializes, so libsodium must be
     * loadable before this class is first initialized.
     */
    public static final int CRYPTO_SCALAR_MULT_BYTES = SodiumJNI.crypto_scalarmult_bytes();
    public static final int CRYPTO_GENERIC_HASH_BYTES = SodiumJNI.crypto_generichash_bytes();
    public static final int MAC_BYTES = SodiumJNI.crypto_box_macbytes();

    public static final byte PROTOCOL_AUTH = 0;
    public static final byte PROTOCOL_MANAGEMENT = 1;
    public static final byte PROTOCOL_THREE = 3;

    /**
     * BlePacket builds the 24-byte secretbox nonce from two sequence bytes followed by these 22
     * zero bytes.
     */
    public static final int NONCE_PADDING_SIZE = 22;
    public static final byte[] NONCE_PADDING = new byte[NONCE_PADDING_SIZE];
    static {
        Arrays.fill(NONCE_PADDING, (byte)0);
    }

    public static final int PUBLICKEY_BYTES = 32;
    public static final int SECRET_KEY_BYTE = 32;

}
