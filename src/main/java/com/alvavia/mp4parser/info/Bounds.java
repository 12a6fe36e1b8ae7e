/*
 * Locates a fixed-width integer field in a file by offset and size, and reads or writes it
 * big-endian through RandomAccessFile. offset shifts the position when the bytes are relocated.
 */
package com.alvavia.mp4parser.info;

import java.io.RandomAccessFile;

public class Bounds
{
	public long getOffset()
	{
		return _offset;
	}
	
	public long getSize()
	{
		return _size;
	}
	
	@Override
	public String toString()
	{
		try {
			return toString(null);
		} catch (Exception ex) {
			return "";
		}
	}
	
	public String toString(RandomAccessFile src) throws Exception
	{
		String result = _offset + "/" + _size;
		if (src != null && (_size == 4 || _size == 8)) result += ": " + readLong(src);
		return result;
	}
	
	void offset(long value)
	{
		_offset += value;
	}
	
	void writeLong(RandomAccessFile src, long value) throws Exception
	{
		src.getChannel().position(_offset);
		// Only 4- and 8-byte fields are allowed; a 4-byte field keeps just the low 32 bits of
		// value.
		switch ((int)_size)
		{
		case 4:
			src.writeInt((int)value);
			break;
		case 8:
			src.writeLong(value);
			break;
		default:
			throw (new Exception("Invalid bounds size"));
		}
	}
	
	long readLong(RandomAccessFile src) throws Exception
	{
		src.getChannel().position(_offset);
		switch ((int)_size)
		{
		case 4:
			// Masking reads 4-byte fields as unsigned: bytes FF FF FF FF give 4294967295, not -1.
			return 0x0FFFFFFFFL & (long)src.readInt();
		case 8:
			return src.readLong();
		default:
			throw (new Exception("Invalid bounds size"));
		}
	}
	
	long _offset;
	long _size;
}
