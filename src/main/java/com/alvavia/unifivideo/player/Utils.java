/*
 * Static lookups used while parsing packets: getTrackType turns the track ID that Packet.init
 * reads from header bytes 1 and 2 into a track-type code, and getClockRate turns a clock-rate
 * index into a rate.
 */
package com.alvavia.unifivideo.player;

import java.io.IOException;
import java.io.StreamCorruptedException;

class Utils {

	public static final int TRACK_TYPE_UNKNOWN = 0;
	public static final int TRACK_TYPE_TID_MAP = 1;
	public static final int TRACK_TYPE_AUDIO_AAC_ADTS = 2;
	public static final int TRACK_TYPE_VIDEO_H264_NALU_B = 3;
	public static final int TRACK_TYPE_SC_TO_WC = 4;
	public static final int TRACK_TYPE_MILESTONE = 5;
	public static final int TRACK_TYPE_SKIP = 6;
	public static final int TRACK_TYPE_VIDEO_H264_NALU_AVCC = 7;
	public static final int TRACK_TYPE_SC_TO_OFF = 8;

	public static final int TRACK_TYPE_PARTITION_HEADER = 9;
	public static final int TRACK_TYPE_PARTITION_FOOTER = 10;

	/**
	 * Indexed by the low nibble of header byte 5, which Packet keeps as _clockRateIndex, so
	 * indices 0 to 14 fall inside the table and 15 does not.
	 */
	private static int[] clockRates = {0, -1, 1000, 8000, 11025, 12000, 16000, 22050, 24000, 32000, 44100, 48000, 90000, 1000000, 1000000000 };

	/**
	 * Bit masks over the flags byte that Packet stores in _flags; the 0x01 bit is the one
	 * Packet.getHeadersSize tests to add four bytes.
	 */
	public static final byte FLAGS_HAS_PACKET_SIZE = 0x01;
	public static final byte FLAGS_HAS_CTS = 0x02;
	public static final byte FLAGS_LONG_DTS = 0x04;
	public static final byte FLAGS_HAS_DTS = 0x08;
	public static final byte FLAGS_CONTEXT_END = 0x10;
	public static final byte FLAGS_CONTEXT_BEGIN = 0x20;
	public static final byte FLAGS_END = 0x40;
	public static final byte FLAGS_BEGIN = (byte) 0x80;
	public static final byte FLAGS_CLOCK_RATE_MASK = 0x0f;

	/**
	 * IDs 5, 6 and 1 map to the type with the same value, and both 8 and 55934 give
	 * TRACK_TYPE_SC_TO_WC. Any other ID throws StreamCorruptedException, so Packet.init rejects
	 * packets from unlisted tracks.
	 */
	public static int getTrackType(int trackID) throws Exception {

		switch(trackID) {
			case TRACK_TYPE_MILESTONE:
				return TRACK_TYPE_MILESTONE;
			case TRACK_TYPE_SKIP:
				return TRACK_TYPE_SKIP;
			case 1000:
				return TRACK_TYPE_AUDIO_AAC_ADTS;
			case 1001:
				return TRACK_TYPE_VIDEO_H264_NALU_B;
			case 8:
				return TRACK_TYPE_SC_TO_WC;
			case 55934:
				return TRACK_TYPE_SC_TO_WC;
			case 7:
				return TRACK_TYPE_VIDEO_H264_NALU_AVCC;
			case 9:
				return TRACK_TYPE_PARTITION_HEADER;
			case 10:
				return TRACK_TYPE_PARTITION_FOOTER;
			case TRACK_TYPE_TID_MAP:
				return TRACK_TYPE_TID_MAP;
			default:
				throw new StreamCorruptedException("Invalid track type detected. TrackID: " + trackID);
		}
	}

	/**
	 * The index is checked before the array read, so index 12 returns 90000, while 15 or -1 throws
	 * IOException rather than ArrayIndexOutOfBoundsException.
	 */
	static int getClockRate(int clockRateIndex) throws IOException {
		if (clockRateIndex < 0 || clockRateIndex >= clockRates.length) {
			throw new IOException("Invalid clock rate");
		}

		return clockRates[clockRateIndex];
	}

}
