/*
 * Read-only view of one media track: its id, codec type, codec data, frame count, largest frame
 * size and frames, with a one-line summary from toString.
 */
package com.alvavia.mp4parser;

public class Track {
	public static final int TRACK_TYPE_UNKNOWN = -1;
	public static final int TRACK_TYPE_AAC = 0;
	public static final int TRACK_TYPE_H264 = 1;
	
	@Override
	public String toString()
	{
		String res = "id: " + _id + "; " + "type: ";
		// Any type other than the two known constants prints as unknown; the AAC label is padded
		// to the width of H.264.
		res += _type == TRACK_TYPE_AAC ? "  AAC" : (_type == TRACK_TYPE_H264 ? "H.264" : "unknown");
		res += "; codeclength: " + (_codecData == null ? 0 : _codecData.length) + "; framesCount: " + _framesCount + "; maxFrameSize: " + _maxFrameSize;
		return res;
	}
	
	public int getId()
	{
		return _id;
	}
	
	public int getType()
	{
		return _type;
	}
	
	public byte[] getCodecData()
	{
		return _codecData;
	}
	
	public long getFramesCount()
	{
		return _framesCount;
	}
	
	public long getMaxFrameSize()
	{
		return _maxFrameSize;
	}
	
	public Frame[] getFrames()
	{
		return _frames;
	}
	
	public long getClockRate()
	{
		// A track with no frames reports -1; otherwise the first frame's rate is taken as the
		// track's.
		return (_frames == null || _frames.length == 0) ?
			-1 :
			_frames[0].getClockRate();
	}
	
	private int _id;
	private int _type = TRACK_TYPE_UNKNOWN;
	private long _framesCount;
	private byte[] _codecData;
	private long _maxFrameSize;
	private Frame[] _frames;
}
