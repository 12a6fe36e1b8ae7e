/*
 * One track's entry in a fragment: its track id, a duration that TRAK.getDuration sums, and the
 * location of the base media decode time field.
 */
package com.alvavia.mp4parser.info;

import java.io.RandomAccessFile;

class TRAF
{
	@Override
	public String toString()
	{
		try {
			return toString(0, null);
		} catch (Exception ex) {
			return "";
		}
	}

	String toString(int indentLevel, RandomAccessFile src) throws Exception
	{
		String indent = "";
		if (indentLevel > 0)
		{
			char[] indChar = new char[indentLevel * 4];
			java.util.Arrays.fill(indChar, ' ');
			indent = new String(indChar);
		}
		String res = indent + "_trackID: " + _trackID + "\n";
		res += indent + "_tfdt_baseMediaDecodeTime: " + _tfdt_baseMediaDecodeTime.toString(src);
		return res;
	}

	void offset(long value)
	{
		_tfdt_baseMediaDecodeTime.offset(value);
	}

	void adjust(RandomAccessFile dst, long baseDecodeTime) throws Exception
	{
		// A base of 0 skips file access. Otherwise the base is subtracted in place: with a base of
		// 90000, a stored 180000 becomes 90000, and the first fragment's own value becomes 0.
		if (baseDecodeTime == 0) return;
		long newBaseDecodeTime = _tfdt_baseMediaDecodeTime.readLong(dst) - baseDecodeTime;
		_tfdt_baseMediaDecodeTime.writeLong(dst, newBaseDecodeTime);
	}

	long _duration;
	long _trackID;
	Bounds _tfdt_baseMediaDecodeTime;
}
