/*
 * Packs a header and a body into one buffer as two parts. Each part is an 8-byte part header
 * (type, format, compression flag, reserved byte, 4-byte length) followed by its data. With
 * compression on, each part is deflated on its own before lengths are measured. After writing, the
 * buffer is rewound to position 0 so a reader sees the whole message.
 */
package com.alvavia.ble.message;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.zip.Deflater;

public class Message {

    private static final int PART_HEADER_LEN = 8;
    private static final byte RESERVED = 0x00;

    private final ByteBuffer mBuffer;

    public ByteBuffer getBuffer() {
        return mBuffer;
    }

    public Message(RequestHeader requestHeader, byte[] body, boolean compressed) {
        // Gson writes the header's fields, including requestId inherited from Header, as the JSON
        // header part.
        this(new Gson().toJson(requestHeader).getBytes(), body, compressed);
    }

    public Message(ResponseHeader responseHeader, byte[] body, boolean compressed) {
        this(new Gson().toJson(responseHeader).getBytes(), body, compressed);
    }

    public Message(byte[] header, byte[] body, boolean compressed) {
        if (compressed) {
            header = compress(header);
            body = compress(body);
        }

        // Lengths are taken after compression; for a 60-byte header and a 2-byte body the buffer
        // is 8+60+8+2 = 78 bytes.
        int dataLen = PART_HEADER_LEN + header.length + PART_HEADER_LEN + body.length;
        mBuffer = ByteBuffer.allocate(dataLen);

        writePart(Part.Type.HEADER, Part.Format.JSON, compressed, header);
        writePart(Part.Type.BODY, Part.Format.JSON, compressed, body);

        ((Buffer) mBuffer).position(0);
    }

    private void writePart(Part.Type type, Part.Format format, boolean compressed, byte[] data) {
        mBuffer.put(type.getValue());
        mBuffer.put(format.getValue());
        mBuffer.put((byte) (compressed ? 0x01 : 0x00));
        mBuffer.put(RESERVED); // reserved byte
        // ByteBuffer writes big-endian by default, the same order Part.parseFrom uses when it
        // reads the length with getInt.
        mBuffer.putInt(data.length);
        mBuffer.put(data);
    }

    private byte[] compress(byte[] data) {
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        deflater.finish();
        // The scratch buffer is reused across deflate calls, so output larger than it is gathered
        // in the stream over several passes.
        byte[] buffer = new byte[1024 * 32 - 1];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            while (!deflater.finished()) {
                int len = deflater.deflate(buffer);
                out.write(buffer, 0, len);
            }
        } finally {
            // end releases the deflater's native memory even if writing fails.
            deflater.end();
        }
        return out.toByteArray();
    }
}
