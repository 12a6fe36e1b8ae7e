/*
 * Holds the locations of a header box's creation time, modification time, timescale and duration
 * fields, and prints, shifts and rewrites them together.
 */
package com.alvavia.mp4parser.info;

import java.io.RandomAccessFile;

class CMTD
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
			// The indent is four spaces per level, so level 2 gives eight spaces.
			char[] indChar = new char[indentLevel * 4];
			java.util.Arrays.fill(indChar, ' ');
			indent = new String(indChar);
		}
		// With a null src each field prints only as offset/size; with a file, the stored value is
		// appended.
		String res = indent + "creation: " + _creation.toString(src) + "\n";
		res += indent + "modification: " + _modification.toString(src) + "\n";
		res += indent + "timescale: " + _timescale.toString(src) + "\n";
		res += indent + "duration: " + _duration.toString(src);
		return res;
	}

	void offset(long value)
	{
		_creation.offset(value);
		_modification.offset(value);
		_timescale.offset(value);
		_duration.offset(value);
	}

	void adjust(RandomAccessFile dst, long creation, long modification, long timescale, long duration) throws Exception
	{
		// A value of zero or less leaves that field untouched, so callers pass 0 for fields they
		// must not change.
		if (creation > 0) _creation.writeLong(dst, creation);
		if (modification > 0) _modification.writeLong(dst, modification);
		if (timescale > 0) _timescale.writeLong(dst, timescale);
		if (duration > 0) _duration.writeLong(dst, duration);
	}

	Bounds _creation, _modification, _timescale, _duration;
}
