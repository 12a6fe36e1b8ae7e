package com.alvavia.unifivideo.util;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Reuses the byte buffers of the video packets. A buffer handed back with releaseInstance may be
 * given out again, so it must not be used after that.
 */
public class ByteBufferCache {

    private static final int MAX_CACHED_BUFFERS = 64;

    private static final Cache<ByteBuffer> sCache = new Cache<>("ByteBufferCache", MAX_CACHED_BUFFERS);

    /**
     * A buffer with position 0 and limit capacity; its capacity may be larger.
     */
    public static ByteBuffer getInstance(int capacity) {
        ByteBuffer buffer = sCache.pop();
        if (buffer == null || buffer.capacity() < capacity) {
            // a too small one is dropped; the new one joins the pool when released
            buffer = ByteBuffer.allocate(capacity);
        }
        ((Buffer) buffer).clear();
        ((Buffer) buffer).limit(capacity);
        return buffer;
    }

    /**
     * A copy of the source's remaining bytes, ready to read. The source is read to its limit.
     */
    public static ByteBuffer getInstance(ByteBuffer source) {
        ByteBuffer buffer = getInstance(source.remaining());
        buffer.put(source);
        ((Buffer) buffer).flip();
        return buffer;
    }

    /**
     * A new buffer holding first's remaining bytes followed by second's, ready to read. Both are
     * read to their limits; neither is released, as packets may still be views of them.
     */
    public static ByteBuffer append(ByteBuffer first, ByteBuffer second) {
        ByteBuffer buffer = getInstance(first.remaining() + second.remaining());
        buffer.put(first);
        buffer.put(second);
        ((Buffer) buffer).flip();
        return buffer;
    }

    /**
     * Null is allowed.
     */
    public static void releaseInstance(ByteBuffer buffer) {
        if (buffer != null) {
            sCache.push(buffer);
        }
    }

    private ByteBufferCache() {
    }
}
