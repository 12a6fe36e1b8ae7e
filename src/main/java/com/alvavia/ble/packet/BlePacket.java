/*
 * Frames, encrypts and decrypts BLE packets with libsodium secretbox, using keys from
 * State.authState(). On send, create stamps the next send sequence, and packToBytes writes a
 * length prefix followed by the encrypted sequence, protocol and data. On receive, parse checks
 * the prefix, opens the box with the expected receive sequence, checks the inner sequence,
 * advances it and dispatches on the protocol byte.
 */
package com.alvavia.ble.packet;

import com.alvavia.ble.State;
import com.alvavia.ble.Util;
import com.alvavia.ble.protocol.BleProtocol;

import okio.Buffer;

import org.libsodium.jni.Sodium;

import timber.log.Timber;

public class BlePacket {

    private byte mProtocol;
    private byte[] mData;
    private int mSequence;

    private BlePacket() {

    }

    /**
     * A send sequence is consumed when the packet is created, not when its bytes are sent, so the
     * order of create calls fixes the order of sequence numbers.
     */
    public static BlePacket create(byte protocol, byte[] data,
                                       State state) {
        BlePacket packet = new BlePacket();
        packet.mProtocol = protocol;
        packet.mData = data;
        packet.mSequence = state.sendSequence();
        state.incrementSendSequence();
        return packet;
    }

    private static BlePacket create(byte protocol, int sequence, byte[] data) {
        BlePacket packet = new BlePacket();
        packet.mProtocol = protocol;
        packet.mSequence = sequence;
        packet.mData = data;
        return packet;
    }

    public int sequence() {
        return mSequence;
    }

    public byte[] data() {
        return mData;
    }

    public byte[] packToBytes(State state)
            throws Exception {
        // Plain layout: sequence (2), protocol (1), data; the result is
        // prefixed with a length that counts itself and the encrypted bytes.
        Buffer packetBuffer = new Buffer().writeShort(mSequence).writeByte(mProtocol).
                                           write(mData);
        // Worked size: 3 data bytes give 6 plain bytes and 6 + MAC_BYTES encrypted bytes, and the
        // prefix value is 8 + MAC_BYTES, for example 24 when MAC_BYTES is 16.
        byte[] packetWithMac = encryptPacket(packetBuffer, mSequence,
                                             state.authState().sendCryptKey());
        packetBuffer.clear();
        packetBuffer.writeShort(packetWithMac.length + 2).write(packetWithMac);
        return packetBuffer.readByteArray();
    }

    private static byte[] encryptPacket(Buffer decryptedPacket, int sequence,
                                        byte[] cryptKey)
            throws Exception {
        byte[] rawBinary = decryptedPacket.readByteArray();
        byte[] encryptedPacket = new byte[rawBinary.length + BleProtocol.MAC_BYTES];
        // The output must be MAC_BYTES longer than the plaintext, because easy mode puts the
        // authentication tag in front of the ciphertext.
        int ret = Sodium.crypto_secretbox_easy(encryptedPacket, rawBinary, rawBinary.length,
                                        createNonce(sequence), cryptKey);
        if (ret != 0) {
            Util.logErrorAndThrow("Failed crypto_secretbox_easy: " + ret);
        }
        return encryptedPacket;
    }

    // Nonce is the sequence number followed by zero padding.
    private static byte[] createNonce(int sequence) {
        // writeShort keeps only the low 16 bits, so the sequence wraps in the nonce after 65535.
        return new Buffer().writeShort(sequence).write(BleProtocol.NONCE_PADDING).readByteArray();
    }

    public static Object parse(byte[] btData, State state)
            throws Exception {
        Object packet= null;
        if (btData == null) {
            Util.logErrorAndThrow("BlePacket is null");
        }
        Buffer rawPacket = new Buffer();
        rawPacket.write(btData);
        // Leading length field covers the whole packet including itself.
        short seq = rawPacket.readShort();
        int remaining = btData.length - 2;
        if (seq != btData.length
                || (remaining - BleProtocol.MAC_BYTES) <= 0) {
            Util.logErrorAndThrow("Invalid packet length");
        }
        byte[] decryptedPacket = new byte[remaining - BleProtocol.MAC_BYTES];
        // The nonce is built from the expected receive sequence before the inner sequence can be
        // read. A packet sealed under any other sequence therefore fails to open here rather than
        // at the sequence check.
        int ret = Sodium.crypto_secretbox_open_easy(decryptedPacket,
                                             rawPacket.readByteArray(), remaining,
                                             createNonce(state.receiveSequence()),
                                             state.authState().receiveCryptKey());
        if (ret != 0) {
            Util.logErrorAndThrow("Failed to open packet: " + ret);
        }
        Util.logByteArray(decryptedPacket);
        rawPacket.clear();
        rawPacket.write(decryptedPacket);
        seq = rawPacket.readShort();
        byte protocol = rawPacket.readByte();
        // The counter advances before dispatch, so a packet that is rejected by protocol, such as
        // management, still uses up its sequence.
        if (seq != state.receiveSequence()) {
            Util.logErrorAndThrow("Unexpected sequence");
        } else {
            state.incrementReceiveSequence();
        }
        switch (protocol) {
            case BleProtocol.PROTOCOL_AUTH:
                Timber.d("parseReceivePacket protocol 0");
                packet = AuthPacket.parse(rawPacket, state);
                break;
            case BleProtocol.PROTOCOL_MANAGEMENT:
                Timber.d("parseReceivePacket protocol 1");
                throw new Exception("Management protocol not supported");
            default:
                // Protocols other than 0 and 1 come back as a raw BlePacket that holds the bytes
                // after the protocol byte.
                packet = BlePacket.create(protocol, seq, rawPacket.readByteArray());
                break;
        }
        return packet;
    }



}
