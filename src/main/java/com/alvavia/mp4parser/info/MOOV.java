/*
 * Holds the movie header's field locations and the tracks keyed by track id; printing, shifting
 * and time stamping recurse from here into each track.
 */
package com.alvavia.mp4parser.info;

import java.io.RandomAccessFile;
import java.util.Map;
import java.util.TreeMap;

class MOOV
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
		// Nested parts print one or two levels deeper, so the output indents like the box tree.
		String res = indent + "mvhd:\n" + _mvhd.toString(indentLevel + 1, src) + "\n";
		res += indent + "tracks:\n";
		for (Map.Entry<Long, TRAK> entry : _tracks.entrySet())
		{
			res += indent + "    " + entry.getKey() + "\n";
			res += entry.getValue().toString(indentLevel + 2, src) + "\n";
		}
		res += indent + "    end";
		return res;
	}

	void offset(long value)
	{
		_mvhd.offset(value);
		for (Map.Entry<Long, TRAK> entry : _tracks.entrySet())
		{
			entry.getValue().offset(value);
		}
	}

	void adjust(RandomAccessFile dst, long creation, long modification) throws Exception
	{
		for (Map.Entry<Long, TRAK> entry : _tracks.entrySet())
		{
			entry.getValue().adjust(dst, creation, modification);
		}
		// Timescale and duration are passed as 0, so only creation and modification times change,
		// first in each track's headers and then in the movie header.
		_mvhd.adjust(dst, creation, modification, 0, 0);
	}

	CMTD _mvhd;
	TreeMap<Long, TRAK> _tracks;
}
