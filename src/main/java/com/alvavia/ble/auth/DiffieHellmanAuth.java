/*
 * Generates a Curve25519 key pair with libsodium and turns a peer's public key into a shared key.
 * Call generateKeys first, because the other two methods read the key fields, which stay null
 * until then. The shared key is a generic hash over the raw scalar product, then our public key,
 * then the device's public key, so the peer must hash these in the same order to get the same
 * result.
 */
package com.alvavia.ble.auth;

import com.alvavia.ble.Util;

import org.libsodium.jni.Sodium;

public class DiffieHellmanAuth {

    private byte[] mPrivateKey;
    private byte[] mPublicKey;

    public void generateKeys() {
        // The private key must exist before the public key, since the public key is derived from
        // it by base-point multiplication.
        mPrivateKey = generatePrivateKey();
        mPublicKey = generatePublicKey(mPrivateKey);
    }

    private byte[] generatePrivateKey() {
        byte[] secretKey = new byte[Sodium.crypto_box_secretkeybytes()];
        Sodium.randombytes(secretKey, secretKey.length);
        return secretKey;
    }

    private byte[] generatePublicKey(byte[] privateKey) {
        byte[] publicKey = new byte[Sodium.crypto_box_publickeybytes()];
        Sodium.crypto_scalarmult_base(publicKey, privateKey);
        Util.logByteArray(publicKey);
        return publicKey;
    }

    public byte[] generateDiffieHellmanSharedSecret(byte[] devicePublicKey) throws Exception {
        byte[] sharedSecret = new byte[Sodium.crypto_scalarmult_bytes()];
        // libsodium reports failure with a nonzero return value, which is logged with the code
        // before the secret is hashed.
        int scalarMult = Sodium.crypto_scalarmult(sharedSecret, mPrivateKey, devicePublicKey);
        if (scalarMult != 0) {
            Util.logErrorAndThrow("Crypto scalarmult error: " + scalarMult);
        }

        // compute sharedKey by hashing sharedSecret with both public keys
        byte[] sharedKey = new byte[Sodium.crypto_generichash_bytes()];
        byte[] salt = new byte[0];
        byte[] state = new byte[Sodium.crypto_generichash_statebytes()];
        // The output length given to init must equal the length later passed to final, so both use
        // sharedKey.length.
        Sodium.crypto_generichash_init(state, salt, salt.length, sharedKey.length);
        Sodium.crypto_generichash_update(state, sharedSecret, sharedSecret.length);
        // Our key goes before the device key, so both sides must agree on which key counts as the
        // local one.
        Sodium.crypto_generichash_update(state, mPublicKey, mPublicKey.length);
        Sodium.crypto_generichash_update(state, devicePublicKey, devicePublicKey.length);
        Sodium.crypto_generichash_final(state, sharedKey, sharedKey.length);

        return sharedKey;
    }

    public byte[] publicKey() {
        return mPublicKey;
    }
}
