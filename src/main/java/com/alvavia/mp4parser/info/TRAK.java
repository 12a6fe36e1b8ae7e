/*
 * Describes one track of the movie box: its id, the locations of its track and media header
 * fields, and cached durations derived from the fragments.
 */
package com.alvavia.mp4parser.info;

import java.io.RandomAccessFile;
import java.util.ArrayList;

class TRAK {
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
		String res = indent + "_trackID: " + _trackID + "\n";
		res += indent + "tkhd:\n" + _tkhd.toString(indentLevel + 1, src) + "\n";
		res += indent + "mdhd:\n" + _mdhd.toString(indentLevel + 1, src);
		return res;
	}

	void offset(long value) {
		_tkhd.offset(value);
		_mdhd.offset(value);
	}

	long getDuration(ArrayList<MOOF> moofs) {
		// A positive stored duration is reused. Otherwise the duration is the sum of this track's
		// entry durations over all fragments, and every fragment must contain this track id.
		if (_duration > 0)
			return _duration;
		_duration = 0;
		for (MOOF moof : moofs)
			_duration += moof._trafs.get(_trackID)._duration;
		return _duration;
	}

	long getDurationMillis(RandomAccessFile dst, ArrayList<MOOF> moofs) throws Exception {
		if (_durationMillis > 0)
			return _durationMillis;
		long timeScale = _mdhd._timescale.readLong(dst);
		long duration = getDuration(moofs);
		// Converts timescale ticks to milliseconds, rounding half up: 45 ticks at 90000 give
		// (45000 + 45000) / 90000 = 1. A result of 0 is not cached and is recomputed on the next
		// call; a timescale of 0 throws ArithmeticException.
		_durationMillis = (duration * 1000 + (timeScale >> 1)) / timeScale;
		return _durationMillis;
	}

	void adjust(RandomAccessFile dst, long creation, long modification) throws Exception {
		_tkhd.adjust(dst, creation, modification, 0, 0);
		_mdhd.adjust(dst, creation, modification, 0, 0);
	}

	long _trackID;
	long _duration;
	long _durationMillis;
	CMTD _tkhd, _mdhd;
}
