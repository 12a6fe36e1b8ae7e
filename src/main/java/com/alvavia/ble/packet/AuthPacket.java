/*
 * Holds the shared constants of the BLE packet layer: read and write UUIDs, libsodium sizes,
 * protocol bytes, nonce padding and key lengths.
 */
package com.alvavia.ble.packet;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.alvavia.ble.State;
import com.alvavia.ble.Util;

import java.io.IOException;
import java.util.List;

import okio.Buffer;

import org.msgpack.jackson.dataformat.MessagePackFactory;

import timber.log.Timber;

public class AuthPacket {

    /**
     * These tags are matched only so that each one is reported with its own message, separate from
     * an unknown tag.
     */
    private static final String AUTH_TYPE_SRPS1 = "SRPS1";
    private static final String AUTH_TYPE_SRPS2 = "SRPS2";
    private static final String AUTH_TYPE_SRPS3 = "SRPS3";
    private static final String AUTH_TYPE_SRPS4 = "SRPS4";
    private static final String AUTH_TYPE_SRPS5 = "SRPS5";

    public static AuthPacket parse(Buffer buffer, State state)
            throws Exception{
        AuthPacket packet = null;
        // Jackson with the MessagePack factory maps the payload to plain Java values: arrays
        // become List and strings become String, which the instanceof checks below rely on.
        ObjectMapper mapper = new ObjectMapper(new MessagePackFactory());
        try {
            // readByteArray drains the buffer, so any bytes after the first MessagePack value are
            // read along with it.
            Object obj = mapper.readValue(buffer.readByteArray(), Object.class);
            Timber.d("parseAuthPacket " + obj);
            if (obj instanceof List) {
                List list = (List)obj;
                if (list.size() > 0) {
                    Object type = list.get(0);
                    if (type instanceof String) {
                        String typeStr = (String)type;
                        if (DiffieHellmanPacket.PACKET_NAME.equals(typeStr)) {
                            packet = DiffieHellmanPacket.parse(list);
                        } else if (AuthResultPacket.PACKET_NAME.equals(typeStr)) {
                            packet = AuthResultPacket.parse(list);
                        } else if (AUTH_TYPE_SRPS1.equals(typeStr)) {
                            Util.logErrorAndThrow("Unexpected object - SRP1");
                        } else if (AUTH_TYPE_SRPS2.equals(typeStr)) {
                            Util.logErrorAndThrow("Unexpected object - SRP2");
                        } else if (AUTH_TYPE_SRPS3.equals(typeStr)) {
                            Util.logErrorAndThrow("Unexpected object - SRP3");
                        } else if (AUTH_TYPE_SRPS4.equals(typeStr)) {
                            Util.logErrorAndThrow("Unexpected object - SRP4");
                        } else if (AUTH_TYPE_SRPS5.equals(typeStr)) {
                            Util.logErrorAndThrow("Unexpected object - SRP5");
                        } else {
                            Util.logErrorAndThrow("Unexpected object - unexpected auth type");
                        }
                    } else {
                        Util.logErrorAndThrow("Unexpected object - string wanted");
                    }
                } else {
                    Util.logErrorAndThrow("Unexpected object - list empty");
                }
            } else {
                Util.logErrorAndThrow("Unexpected object - list wanted");
            }
        } catch (IOException e) {
            Util.logErrorAndThrow(e.toString());
        }
        return packet;
    }

}
