/*
 * Builds the client's Diffie-Hellman public-key message and checks the server's reply, both as
 * MessagePack arrays ["DHPK", isServer, key]. createPacket packs the client public key from
 * State.authState() with the flag set to false and wraps it as an auth-protocol BlePacket, taking
 * the next send sequence. parse gets the list that AuthPacket.parse routed here. It accepts the
 * list only if the flag is true and the key is PUBLICKEY_BYTES long, and returns a packet that
 * carries that key.
 */
package com.alvavia.ble.packet;

import com.alvavia.ble.State;
import com.alvavia.ble.Util;
import com.alvavia.ble.protocol.BleProtocol;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import org.msgpack.core.MessagePack;
import org.msgpack.core.MessagePacker;

import timber.log.Timber;

public class DiffieHellmanPacket extends AuthPacket {

    private static final int MSGPACK_ARRAY_SIZE = 3;
    /**
     * Outgoing messages carry this flag, and parse requires the reply to carry the opposite value.
     */
    private static final boolean DH_PACKET_IS_SERVER = false;

    public static final String PACKET_NAME = "DHPK";

    private byte[] mPublicKey;
    private boolean mIsServer;

    public DiffieHellmanPacket() {
    }

    public static BlePacket createPacket(State state)
            throws Exception {
        return BlePacket.create(BleProtocol.PROTOCOL_AUTH, pack(state), state);
    }

    public boolean isServer() {
        return mIsServer;
    }

    public DiffieHellmanPacket publicKey(byte[] publicKeyB) {
        this.mPublicKey = publicKeyB;
        return this;
    }

    public byte[] publicKey() {
        return mPublicKey;
    }

    public DiffieHellmanPacket isServer(boolean isServer) {
        this.mIsServer = isServer;
        return this;
    }

    private static byte[] pack(State state)
            throws IOException {
        byte[] publicKeyA = state.authState().clientKey().publicKey();
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        MessagePacker packer = MessagePack.newDefaultPacker(outputStream);
        packer.packArrayHeader(MSGPACK_ARRAY_SIZE);
        // The key goes out as MessagePack binary rather than a string, which matches the byte[]
        // check that parse applies to the peer's key.
        packer.packString(PACKET_NAME)
              .packBoolean(DH_PACKET_IS_SERVER)
              .packBinaryHeader(publicKeyA.length)
              .writePayload(publicKeyA)
              .close();
        return outputStream.toByteArray();
    }

    public static DiffieHellmanPacket parse(List dhResult)
            throws Exception {
        DiffieHellmanPacket packet = null;
        if (dhResult == null) {
            Util.logErrorAndThrow("List is null");
        }
        if (dhResult.size() != MSGPACK_ARRAY_SIZE) {
            Util.logErrorAndThrow("Unexpected list size");
        }
        // The variable starts as true, but the stored value is taken from the list, and only true
        // passes the check below.
        boolean isServer = true;
        Object obj = dhResult.get(1);
        if (obj instanceof Boolean) {
            isServer = (Boolean)obj;
            // The peer must identify itself as the server.
            if (!isServer) {
                Util.logErrorAndThrow("Unexpected boolean value");
            }
        } else {
            Util.logErrorAndThrow("Boolean wanted");
        }
        obj = dhResult.get(2);
        // Only a key of exactly 32 bytes is accepted; a 31- or 33-byte key is rejected.
        if (obj instanceof byte[]) {
            byte[] publicKeyB = (byte[])obj;
            if (publicKeyB.length != BleProtocol.PUBLICKEY_BYTES) {
                Util.logErrorAndThrow("Unexpected public key length");
            } else {
                Timber.d("parseDHPK DH public key received");
                packet = new DiffieHellmanPacket().isServer(isServer).publicKey(publicKeyB);
            }
        } else {
            Util.logErrorAndThrow("byte[] wanted");
        }
        return packet;
    }

}
