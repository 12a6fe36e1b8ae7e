/*
 * Reads one part in the format Message writes, and lets a part that arrived only partly be
 * completed from later chunks. parseFrom records how many bytes are still missing in bytesNeeded,
 * and appendContent fills them in. When bytesNeeded reaches exactly zero on a compressed part,
 * content is replaced by its inflated bytes.
 */
package com.alvavia.ble.message;

import java.io.ByteArrayOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import timber.log.Timber;

public class Part {
    public enum Type {
        INVALID((byte) 0x00),
        HEADER((byte) 0x01),
        BODY((byte) 0x02);

        private byte value;

        Type(byte value) {
            this.value = value;
        }

        public byte getValue() {
            return value;
        }

        /**
         * An unknown code maps to INVALID instead of throwing, so a bad type byte is not rejected
         * here.
         */
        public static Type fromByte(byte code) {
            switch (code) {
                case 0x01:
                    return HEADER;
                case 0x02:
                    return BODY;
                default:
                    return INVALID;
            }
        }
    }

    public enum Format {
        INVALID((byte) 0x00),
        JSON((byte) 0x01),
        STRING((byte) 0x02),
        BINARY((byte) 0x03);

        private byte value;

        Format(byte value) {
            this.value = value;
        }

        public byte getValue() {
            return value;
        }

        public static Format fromByte(byte code) {
            switch (code) {
                case 0x01:
                    return JSON;
                case 0x02:
                    return STRING;
                case 0x03:
                    return BINARY;
                default:
                    return INVALID;
            }
        }
    }

    public Format format;
    public Type type;
    public boolean isCompressed;
    public int length;
    /**
     * Bytes of this part still to arrive: zero means complete, and a negative value means the
     * buffer held data beyond this part.
     */
    public int bytesNeeded;
    public byte[] content;

    public static Part parse(ByteBuffer byteBuffer) {
        Part part = new Part();
        part.parseFrom(byteBuffer);
        return part;
    }

    public void parseFrom(ByteBuffer byteBuffer) {
        type = Type.fromByte(byteBuffer.get());
        format = Format.fromByte(byteBuffer.get());
        isCompressed = byteBuffer.get() != 0;
        // skip reserved byte
        ((Buffer) byteBuffer).position(byteBuffer.position() + 1);
        length = byteBuffer.getInt();
        // A negative length would make the array allocation below fail, so it is rejected with a
        // clear message.
        if (length < 0) {
            throw new IllegalArgumentException("Invalid part length: " + length);
        }
        // Example: a 60-byte header part followed by a 10-byte body part leaves 78 - 8 = 70 bytes,
        // so bytesNeeded is -10 and only 60 bytes are copied.
        bytesNeeded = length - byteBuffer.remaining();
        content = new byte[Math.min(length, byteBuffer.remaining())];
        byteBuffer.get(content, 0, content.length);
        // Inflation happens only on exact completion, so a header part followed by more data stays
        // compressed, and Response inflates it itself.
        if (bytesNeeded == 0 && isCompressed) {
            content = decompress(content);
        }
    }

    public void appendContent(ByteBuffer byteBuffer) {
        int offset = content.length;
        // The count is capped at bytesNeeded so bytes past this part stay in the buffer; needing
        // 30 bytes from a 20-byte chunk copies 20 and leaves 10 needed.
        int count = Math.min(bytesNeeded, byteBuffer.remaining());
        content = Arrays.copyOf(content, offset + count);
        byteBuffer.get(content, offset, count);
        bytesNeeded -= count;
        if (bytesNeeded == 0 && isCompressed) {
            content = decompress(content);
        }
    }

    /**
     * Inflates until the stream finishes, needs a dictionary, or runs out of input. Truncated or
     * empty input returns whatever was produced, and a format error is logged and also returns
     * partial output.
     */
    public static byte[] decompress(byte[] data) {
        Inflater inflater = new Inflater();
        inflater.setInput(data, 0, data.length);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        byte[] buffer = new byte[data.length];

        try {
            while (!inflater.finished() && !inflater.needsDictionary() && !inflater.needsInput()) {
                outputStream.write(buffer, 0, inflater.inflate(buffer));
            }
        } catch (DataFormatException e) {
            Timber.e(e, "Decompression failed");
        }

        // Releases the inflater's native memory.
        inflater.end();
        return outputStream.toByteArray();
    }
}
