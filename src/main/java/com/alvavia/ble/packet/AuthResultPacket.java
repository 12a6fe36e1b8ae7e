/*
 * Builds and reads the two-element MessagePack array ["AUTH", type] that carries the negotiated
 * authentication type. createPacket packs ["AUTH", "DH"] and wraps it as an auth-protocol
 * BlePacket, which takes the next send sequence from State. parse receives the list that
 * AuthPacket.parse has routed here by its tag and maps the type string to an integer code.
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

public class AuthResultPacket extends AuthPacket {

    /**
     * Both packing and parsing use this element count: the tag plus the type.
     */
    private static final int MSGPACK_ARRAY_SIZE = 2;

    private static final String AUTH_TYPE_DH = "DH";
    private static final int AUTH_TYPE_DH_INT = 0;
    private static final String AUTH_TYPE_SRP = "SRP";
    private static final int AUTH_TYPE_SRP_INT = 1;
    public static final String PACKET_NAME = "AUTH";

    private int mAuthType;

    public AuthResultPacket() {
    }

    public AuthResultPacket authType(int authType) {
        mAuthType = authType;
        return this;
    }

    public static BlePacket createPacket(State state)
            throws Exception {
        return BlePacket.create(BleProtocol.PROTOCOL_AUTH, pack(), state);
    }

    /**
     * The method is static, so it writes "DH" whatever auth type an instance holds. Closing the
     * packer flushes it into the stream before the bytes are taken.
     */
    private static byte[] pack()
            throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        MessagePacker packer = MessagePack.newDefaultPacker(outputStream);
        packer.packArrayHeader(MSGPACK_ARRAY_SIZE);
        packer.packString(PACKET_NAME)
              .packString(AUTH_TYPE_DH)
              .close();
        return outputStream.toByteArray();
    }

    public static AuthResultPacket parse(List authResult)
            throws Exception {
        AuthResultPacket packet = null;
        if (authResult == null) {
            Util.logErrorAndThrow("List is null");
        }
        // Exactly two elements are required, so a list like ["AUTH", "DH", x] is rejected rather
        // than trimmed.
        if (authResult.size() != MSGPACK_ARRAY_SIZE) {
            Util.logErrorAndThrow("Unexpected list size");
        }
        // Index 0 holds the tag that AuthPacket.parse has already matched, so only the type at
        // index 1 is checked here.
        Object obj = authResult.get(1);
        if (obj instanceof String) {
            String authType = (String)obj;
            if (AUTH_TYPE_DH.equals(authType)) {
                Timber.d("parseAuthType DH success");
                packet = new AuthResultPacket().authType(
                    AUTH_TYPE_DH_INT
                );
            } else if (AUTH_TYPE_SRP.equals(authType)) {
                Timber.d("parseAuthType SRP success");
                packet = new AuthResultPacket().authType(
                    AUTH_TYPE_SRP_INT
                );
            } else {
                Util.logErrorAndThrow("Unexpected auth type: " + authType);
            }
        } else {
            Util.logErrorAndThrow("Unexpected object: String wanted");
        }
        return packet;
    }

}
