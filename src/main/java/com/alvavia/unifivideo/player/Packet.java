package com.alvavia.unifivideo.player;

import com.alvavia.unifivideo.util.ByteBufferCache;

import java.io.Closeable;
import java.nio.Buffer;
import java.nio.ByteBuffer;

class Packet implements Closeable {

	byte[] _headerFlags = new byte[8];
	//    the flags
	byte _flags;
	//    the index into the clockRates table
	byte _clockRateIndex;
	//    the track ID
	int _trackId;
	//    the type of the track
	int _trackType;
	//    the rolling packet counter
	int _counter;
	//    total number of bytes for data payload
	int _payloadSize;
	int _payloadSizeOffset = 0;
	long _offset;

	//    the packet Buffer
	ByteBuffer _buffer;
	ByteBuffer _bufferView;

	// These values indicate how many bytes you need to read in the three R123 headers until you get to the payload size
	// -1 indicates an unsupported flag combination.
	static final int[] _headerSizes = {
			8, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, //  0-15
			8, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, // 16-31
			12, -1, -1, -1, 16, 20, 20, 24, -1, -1, -1, -1, 20, 24, 24, 28, // 32-47
			8, -1, -1, -1, 12, 16, 16, 20, -1, -1, -1, -1, 16, 20, 20, 24, // 48-63
	};

	@Override
	public void close() {
		ByteBufferCache.releaseInstance(_buffer);
		_buffer = null;
		_bufferView = null;
	}

	void init(long resourceOffset) throws Exception {
		// Validate the R123 header
		if (_headerFlags[0] == 0 || (_headerFlags[0] ^ _headerFlags[1] ^ _headerFlags[2]) != _headerFlags[3]) {
			throw new IllegalStateException("Invalid R123x detected");
		}

		_offset = resourceOffset;
		_trackId = ((_headerFlags[1] & 0xFF) << 8) | (_headerFlags[2] & 0xFF);
		_trackType = Utils.getTrackType(_trackId);

		_payloadSizeOffset = _headerSizes[
				((_headerFlags[4] & 0x0e) >> 1) | ((_headerFlags[4] & 0xc0) >> 2) | ((byte) ((_headerFlags[5] & 0x0f) == 1 ? 1 : 0)) << 3];
		if (_payloadSizeOffset < 0) {
			throw new IllegalStateException("Unsupported R123x flag combination");
		}

		_flags = _headerFlags[4];
		_clockRateIndex = (byte) (_headerFlags[5] & 0x0f);
		_counter = ((_headerFlags[6] & 0xFF) << 8) | (_headerFlags[7] & 0xFF);
	}

	int getHeadersSize() {
		// This is the size in bytes of all headers + the packet size.  This is also the data offset.
		return _payloadSizeOffset + 4 + ((_headerFlags[4] & 0x01) << 2);
	}

	int getTotalSize() {
		// size in bytes of the full packet (header+payload)
		return getHeadersSize() + _payloadSize + ((_payloadSize & 0x03) != 0 ? (4 - (_payloadSize & 0x03)) : 0);
	}

	ByteBuffer allocateBuffer() throws Exception {
		// Reuses the existing buffer whenever possible.
		if (_trackType == Utils.TRACK_TYPE_SKIP) {
			ensureBuffer(getHeadersSize());
		}
		else {
			ensureBuffer(getTotalSize());
		}

		return _bufferView;
	}

	ByteBuffer getBuffer() {

		return _bufferView;
	}

	void attachBuffer(ByteBuffer source, int offset) {

		// Note: the offset is absolute (not an index relative to the previous reads).
		ByteBufferCache.releaseInstance(_buffer);
		_buffer = null;

		// Create a Buffer view of the data
		((Buffer) source).position(offset);
		_bufferView = source.slice();
		((Buffer) _bufferView).limit(getTotalSize());

		// Seek the original Buffer to the next packet
		((Buffer) source).position(offset + getTotalSize());
	}

	/**
	 * Makes sure that _buffer has at least capacity bytes
	 */
	private void ensureBuffer(int capacity) {
		// We're reusing the current Buffer as long as it is big enough and only allocate new ones when we run out of space
		if (_buffer == null || _buffer.capacity() < capacity) {
			ByteBufferCache.releaseInstance(_buffer);
			_buffer = ByteBufferCache.getInstance(capacity);
		}
		else {
			((Buffer) _buffer).position(0);
			((Buffer) _buffer).limit(capacity);
		}
		_bufferView = _buffer;
	}

}
