/*
 * Describes a parsed fragmented MP4 file: the byte ranges of its header and payload, the movie box
 * with tracks keyed by id, and the list of fragments. append merges a later file's Info into this
 * one; adjust then patches the concatenated file on disk at the merged positions.
 */
package com.alvavia.mp4parser.info;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

public class Info {
	public Bounds getHeader() {
		return _header;
	}

	public Bounds getPayload() {
		return _payload;
	}

	@Override
	public String toString() {
		try {
			return toString(null);
		} catch (Exception ex) {
			return "";
		}
	}

	public String toString(RandomAccessFile src) throws Exception {
		String res = "header: " + _header + "\n";
		res += "payload: " + _payload + "\n";
		res += "moov:\n" + _moov.toString(1, src) + "\n";
		res += "moofs:\n";
		if (_moofs != null) {
			for (MOOF moof : _moofs) {
				res += "    " + _moofs.indexOf(moof) + "\n";
				res += moof.toString(2, src) + "\n";
			}
			res += "    end";
		}
		return res;
	}

	public void append(Info info) throws Exception {
		// This shift maps the appended file's positions into the output. If this payload spans
		// 1000 to 6000 and the next payload starts at 800, the offset is 5200, so a field at 900
		// moves to 6100.
		long offset = (_payload._offset + _payload._size) - info._payload._offset;
		// Both files must have the same track ids, and every appended fragment must have one entry
		// per track; otherwise an exception refuses the merge.
		if (_moov._tracks.size() != info._moov._tracks.size()) throw new Exception("Incompatible info structures found");
		for (Map.Entry<Long, TRAK> entry : _moov._tracks.entrySet()) {
			if (!info._moov._tracks.containsKey(entry.getKey())) throw new Exception("Incompatible info structures found");
		}
		for (MOOF moof : info._moofs) {
			if (_moov._tracks.size() != moof._trafs.size()) throw new Exception("Incompatible info structures found");
			for (Map.Entry<Long, TRAK> entry : _moov._tracks.entrySet()) {
				if (!moof._trafs.containsKey(entry.getKey())) throw new Exception("Incompatible info structures found");
			}
			moof.offset(offset);
		}
		_moofs.addAll(info._moofs);
		_payload._size += info._payload._size;
	}

	public void adjust(String fileName, boolean resetDTS) throws Exception {
		TreeMap<Long, Long> baseDecodeTimes = null;
		RandomAccessFile dst = null;
		try {
			dst = new RandomAccessFile(fileName, "rwd");
			// Current Unix seconds, converted to MP4 time, become the creation and modification
			// time of the movie and of every track.
			long time = System.currentTimeMillis() / 1000 + 2082844800; // to MP4 time format
			_moov.adjust(dst, time, time);
			// With resetDTS, each track's decode time in the first fragment becomes the base
			// subtracted from every fragment, so the output starts at zero; this needs at least
			// one fragment.
			if (resetDTS) {
				baseDecodeTimes = new TreeMap<Long, Long>();
				for (Map.Entry<Long, TRAF> entry : _moofs.get(0)._trafs.entrySet()) {
					baseDecodeTimes.put(entry.getKey(), entry.getValue()._tfdt_baseMediaDecodeTime.readLong(dst));
				}
			}
			// Fragments are renumbered 1, 2, 3 and so on, in list order.
			for (MOOF moof : _moofs) {
				moof.adjust(dst, _moofs.indexOf(moof) + 1, baseDecodeTimes);
			}
		} finally {
			if (dst != null) {
				try {
					dst.close();
				} catch (Exception ex) {
				}
			}
		}
	}

	Bounds _header, _payload;
	MOOV _moov;
	ArrayList<MOOF> _moofs;
}
