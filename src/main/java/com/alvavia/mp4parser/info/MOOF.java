/*
 * Locates a movie fragment's sequence-number field and holds its per-track entries keyed by track
 * id, shifting or rewriting them together.
 */
package com.alvavia.mp4parser.info;

import java.io.RandomAccessFile;
import java.util.Map;
import java.util.TreeMap;

class MOOF {
	@Override
	public String toString() {
		try {
			return toString(0, null);
		} catch (Exception ex) {
			return "";
		}
	}

	String toString(int indentLevel, RandomAccessFile src) throws Exception {
		String indent = "";
		if (indentLevel > 0) {
			char[] indChar = new char[indentLevel * 4];
			java.util.Arrays.fill(indChar, ' ');
			indent = new String(indChar);
		}
		String res = indent + "_mfhd_sequence_number: " + _mfhd_sequence_number.toString(src) + "\n";
		res += indent + "trafs:\n";
		for (Map.Entry<Long, TRAF> entry : _trafs.entrySet()) {
			res += indent + "    " + entry.getKey() + "\n";
			res += entry.getValue().toString(indentLevel + 2, src) + "\n";
		}
		res += indent + "    end";
		return res;
	}

	void offset(long value) {
		_mfhd_sequence_number.offset(value);
		for (Map.Entry<Long, TRAF> entry : _trafs.entrySet()) {
			entry.getValue().offset(value);
		}
	}

	void adjust(RandomAccessFile dst, long sequenceNumber, TreeMap<Long, Long> baseTimes) throws Exception {
		// Overwrites the sequence number with the caller's value, then lets each track entry
		// rebase its decode time.
		_mfhd_sequence_number.writeLong(dst, sequenceNumber);
		for (Map.Entry<Long, TRAF> entry : _trafs.entrySet()) {
			// With no base map every entry gets 0, which TRAF treats as no change. With a map, a
			// track id missing from it fails when the null is unboxed.
			entry.getValue().adjust(dst, baseTimes == null ? 0 : baseTimes.get(entry.getKey()));
		}
	}

	Bounds _mfhd_sequence_number;
	TreeMap<Long, TRAF> _trafs;
}
