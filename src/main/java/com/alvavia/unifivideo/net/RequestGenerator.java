package com.alvavia.unifivideo.net;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DataChannel;

/**
 * Frames API requests for the controller's API data channels, in the layout the responses come
 * back in (see ApiDataChannelObserver):
 * | 4 bytes total length | 8 bytes message id | 4 bytes header length | header | body |
 * All numbers are big-endian. The total length counts everything after its own 4 bytes, and the
 * message id fills the first 4 of its 8 bytes, so a reply that echoes the id field is matched by
 * the id read from those 4 bytes.
 */
class RequestGenerator {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * The header is a JSON object {"path", "method"[, "query"]}. Callers pass the query string
     * with or without its leading "?"; it is stored without, and left out when null or empty.
     */
    public String generateHeader(String path, String method, String query) throws JSONException {
        JSONObject header = new JSONObject();
        header.put("path", path);
        header.put("method", method);
        if (query != null && query.startsWith("?")) {
            query = query.substring(1);
        }
        if (query != null && !query.isEmpty()) {
            header.put("query", query);
        }
        return header.toString();
    }

    /**
     * A null body is sent as an empty one. The buffer is binary and ready to send.
     */
    public DataChannel.Buffer generateByteBuffer(int messageId, String header, String body) {
        byte[] headerBytes = header.getBytes(UTF8);
        byte[] bodyBytes = body == null ? new byte[0] : body.getBytes(UTF8);
        ByteBuffer buffer = ByteBuffer.allocate(4 + 8 + 4 + headerBytes.length + bodyBytes.length);
        buffer.putInt(8 + 4 + headerBytes.length + bodyBytes.length);
        buffer.putInt(messageId);
        buffer.putInt(0);
        buffer.putInt(headerBytes.length);
        buffer.put(headerBytes);
        buffer.put(bodyBytes);
        buffer.flip();
        return new DataChannel.Buffer(buffer, true);
    }
}
