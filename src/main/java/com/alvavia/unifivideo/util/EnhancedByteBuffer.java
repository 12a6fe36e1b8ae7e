/*
 * Holds one direct ByteBuffer taken from static per-size pools so buffers can be reused across
 * instances. A requested size is rounded up to a power-of-two class from 1K to 8M, getQueue maps
 * the class to its deque, getBuffer polls or allocates, and close or growth returns the buffer
 * through releaseBuffer. Readable data sits between position and limit. appendData writes past the
 * limit and moves into a larger pooled buffer when the spare capacity is too small.
 */
package com.alvavia.unifivideo.util;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedDeque;

public final class EnhancedByteBuffer implements AutoCloseable
{
    ////////////////////////////////////// CLASS //////////////////////////////////

    private final static int _maxQueueSize = 0x04;
    // I access these queues only from one thread at the time. Lets use ConcurrentLinkedDeque as protection.
    private final static ConcurrentLinkedDeque<ByteBuffer> _queue1k = new ConcurrentLinkedDeque<ByteBuffer>();
    /**
     * One deque per size class; a pooled buffer has exactly its class size as capacity, because
     * getBuffer allocates bPowerOf2 bytes.
     */
    private final static ConcurrentLinkedDeque<ByteBuffer> _queue2k = new ConcurrentLinkedDeque<ByteBuffer>();
    private final static ConcurrentLinkedDeque<ByteBuffer> _queue4k = new ConcurrentLinkedDeque<ByteBuffer>();
    private final static ConcurrentLinkedDeque<ByteBuffer> _queue8k = new ConcurrentLinkedDeque<ByteBuffer>();
    private final static ConcurrentLinkedDeque<ByteBuffer> _queue16k = new ConcurrentLinkedDeque<ByteBuffer>();
    private final static ConcurrentLinkedDeque<ByteBuffer> _queue32k = new ConcurrentLinkedDeque<ByteBuffer>();
    private final static ConcurrentLinkedDeque<ByteBuffer> _queue64k = new ConcurrentLinkedDeque<ByteBuffer>();
    private final static ConcurrentLinkedDeque<ByteBuffer> _queue128k = new ConcurrentLinkedDeque<ByteBuffer>();
    private final static ConcurrentLinkedDeque<ByteBuffer> _queue256k = new ConcurrentLinkedDeque<ByteBuffer>();
    private final static ConcurrentLinkedDeque<ByteBuffer> _queue512k = new ConcurrentLinkedDeque<ByteBuffer>();
    private final static ConcurrentLinkedDeque<ByteBuffer> _queue1024k = new ConcurrentLinkedDeque<ByteBuffer>();
    private final static ConcurrentLinkedDeque<ByteBuffer> _queue2048k = new ConcurrentLinkedDeque<ByteBuffer>();
    private final static ConcurrentLinkedDeque<ByteBuffer> _queue4096k = new ConcurrentLinkedDeque<ByteBuffer>();
    private final static ConcurrentLinkedDeque<ByteBuffer> _queue8192k = new ConcurrentLinkedDeque<ByteBuffer>();

    private static ConcurrentLinkedDeque<ByteBuffer> getQueue(final int bPowerOf2)
    {
        // Only exact class sizes match; anything else, including the -1 from getQueueSize, gives
        // null, which getBuffer and releaseBuffer treat as unpooled.
        switch (bPowerOf2)
        {
        case 0x000400: return _queue1k;
        case 0x000800: return _queue2k;
        case 0x001000: return _queue4k;
        case 0x002000: return _queue8k;
        case 0x004000: return _queue16k;
        case 0x008000: return _queue32k;
        case 0x010000: return _queue64k;
        case 0x020000: return _queue128k;
        case 0x040000: return _queue256k;
        case 0x080000: return _queue512k;
        case 0x100000: return _queue1024k;
        case 0x200000: return _queue2048k;
        case 0x400000: return _queue4096k;
        case 0x800000: return _queue8192k;
        default: return null;
        }
    }

    private static ByteBuffer getBuffer(ConcurrentLinkedDeque<ByteBuffer> queue, int bPowerOf2, int initialSize)
    {
        if (queue == null)
            return ByteBuffer.allocateDirect(initialSize);

        ByteBuffer buffer = queue.poll();

        // A pooled buffer keeps the full class capacity but its limit is cut to initialSize, e.g.
        // 3000 requested gives capacity 4096 and limit 3000; reused contents are not cleared.
        if (buffer == null)
            buffer = ByteBuffer.allocateDirect(bPowerOf2);

        ((Buffer) buffer).position(0);
        ((Buffer) buffer).limit(initialSize);

        return buffer;
    }

    private static void releaseBuffer(ConcurrentLinkedDeque<ByteBuffer> queue, ByteBuffer buffer)
    {
        if (queue == null || buffer == null)
            return;

        // At most four buffers are kept per class and extra ones are dropped; push and poll both
        // work at the head, so the buffer released last is reused first.
        if (queue.size() < _maxQueueSize) // reuse last buffer
            queue.push(buffer);
    }

    // rounds the size up to the next supported pool size (1K .. 8M)
    private static int getQueueSize(int size)
    {
        // Sizes up to 1024, including zero or negative, map to 1K; sizes above 8M return -1 and
        // are allocated unpooled at their exact size.
        if (size <= 0x000400)
            return 0x000400;
        if (0x000400 < size && size <= 0x000800)
            return 0x000800;
        if (0x000800 < size && size <= 0x001000)
            return 0x001000;
        if (0x001000 < size && size <= 0x002000)
            return 0x002000;
        if (0x002000 < size && size <= 0x004000)
            return 0x004000;
        if (0x004000 < size && size <= 0x008000)
            return 0x008000;
        if (0x008000 < size && size <= 0x010000)
            return 0x010000;
        if (0x010000 < size && size <= 0x020000)
            return 0x020000;
        if (0x020000 < size && size <= 0x040000)
            return 0x040000;
        if (0x040000 < size && size <= 0x080000)
            return 0x080000;
        if (0x080000 < size && size <= 0x100000)
            return 0x100000;
        if (0x100000 < size && size <= 0x200000)
            return 0x200000;
        if (0x200000 < size && size <= 0x400000)
            return 0x400000;
        if (0x400000 < size && size <= 0x800000)
            return 0x800000;
        return -1; // unsupported
    }

    ////////////////////////////////////// OBJECT //////////////////////////////////

    private ConcurrentLinkedDeque<ByteBuffer> _queue = null; // buffers will be returned to that queue
    private ByteBuffer _buffer = null; // this buffer will be used for incoming/outgoing data

    // allocate EnhancedByteBuffer with specified capacity limit
    public EnhancedByteBuffer(int initialSize)
    {
        int queueSize = getQueueSize(initialSize);
        _queue = getQueue(queueSize);
        _buffer = getBuffer(_queue, queueSize, initialSize);
    }

    // allocate EnhancedByteBuffer and copy data from other ByteBuffer instance
    public EnhancedByteBuffer(ByteBuffer buffer) throws Exception
    {
        copyData(buffer);
    }

    public void copyData(ByteBuffer buffer) throws Exception
    {
        // Returns any buffer held now; from the constructor both fields are still null, so this
        // does nothing.
        close();

        int queueSize = getQueueSize(buffer.remaining());
        _queue = getQueue(queueSize);
        _buffer = getBuffer(_queue, queueSize, buffer.remaining());
        // put drains the source up to its limit; the position is then reset so the copied bytes
        // read from 0.
        _buffer.put(buffer);
        ((Buffer) _buffer).position(0);
    }

    public ByteBuffer asByteBuffer()
    {
        // Gives back the live internal buffer; after close it is null and the old buffer may be
        // serving another instance, so callers must not keep it past close.
        return _buffer;
    }


    public void appendData(ByteBuffer buffer)
    {
        // Moves unread bytes to index 0, e.g. position 100 and limit 300 become position 0 and
        // limit 200. The instance must still be open, because the capacity check reads _buffer.
        compact();
        
        if (_buffer.capacity() - _buffer.limit() >= buffer.remaining())
        {
            int currentPosition = _buffer.position();
            ((Buffer) _buffer).position(_buffer.limit());
            ((Buffer) _buffer).limit(_buffer.limit() + buffer.remaining());
            _buffer.put(buffer);
            ((Buffer) _buffer).position(currentPosition);
            return;
        }

        // After compact the position is 0, so remaining equals the stored count; 3000 stored in 4K
        // plus 2000 incoming needs 5000, which takes an 8K buffer.
        int requiredSize = _buffer.remaining() + buffer.remaining();
        int queueSize = getQueueSize(requiredSize);

        ConcurrentLinkedDeque<ByteBuffer> queue = getQueue(queueSize);
        ByteBuffer newBuf = getBuffer(queue, queueSize, requiredSize);

        ((Buffer) newBuf).limit(_buffer.remaining());
        newBuf.put(_buffer);
        ((Buffer) newBuf).limit(requiredSize);
        newBuf.put(buffer);
        ((Buffer) newBuf).position(0);

        // The old buffer goes back to its own pool only after its bytes have been copied out.
        releaseBuffer(_queue, _buffer);

        _queue = queue;
        _buffer = newBuf;
    }

    public void compact()
    {
        if (_buffer == null)
            return;
        _buffer.compact();
        ((Buffer) _buffer).limit(_buffer.position());
        ((Buffer) _buffer).position(0);
    }
    
    @Override
    public void close() throws Exception
    {
        releaseBuffer(_queue, _buffer);
        _queue = null;
        _buffer = null;
    }

}
