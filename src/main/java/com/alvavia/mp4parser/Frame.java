package com.alvavia.mp4parser;

/**
 * This class represent a frame in a media file
 */
public class Frame {
    /** Retrieve the reference to the track associated to this frame, or NULL if none is set **/
    public Track getTrack() { return _track; }

    /** Retrieve the stream-specific flags **/
    public long getFlags() { return _flags; }

    /** Retrieve the offset (expressed as bytes) to the start of the frame **/
    public long getDataOffset() { return _dataOffset; }

    /** Retrieve the length of the frame **/
    public int getDataLength() { return _dataLength; }

    /** Return the clock rate of the stream (or track) to which the frame belongs **/
    public long getClockRate() { return _clockRate; }

    /** Return the decode timestamp for this frame, expressed as media ticks **/
    public long getDts() { return _dts; }

    /** Return the composition offset (in media ticks) for this frame:
        presentation timestamp = decode timestamp + composition offset **/
    public long getCts() { return _cts; }

    /** Return the presentation timestamp for this frame, expressed as media ticks:
        presentation timestamp = decode timestamp + composition offset **/
    public long getPts() {
        // Example: dts 3000 and cts 1500 give a PTS of 4500 ticks.
        return _dts + _cts;
    }
    
    /** Return the logical duration of the frame, expressed as media ticks **/
    public long getLogicalDuration() { return _logicalDuration; }

    /** Return the decode timestamp scaled to the requested clock rate **/
    public long getDts(long clockRate, boolean roundUp) {
        return transform(_dts, _clockRate, clockRate, roundUp);
    }

    /** Return the composition offset scaled to the requested clock rate **/
    public long getCts(long clockRate, boolean roundUp) {
        return transform(_cts, _clockRate, clockRate, roundUp);
    }

    /** Return the presentation timestamp scaled to the requested clock rate **/
    public long getPts(long clockRate, boolean roundUp) {
        return transform(_dts + _cts, _clockRate, clockRate, roundUp);
    }

    /** Return the logical duration of the frame scaled to the requested clock rate **/
    public long getLogicalDuration(long clockRate, boolean roundUp) {
        return transform(_logicalDuration, _clockRate, clockRate, roundUp);
    }

    /** Transform a time - expressed as a number of units of measure of the media stream -
        to a different scale (stream clock rate or user specified).
        Returns -1 if either rate is not positive or the time is negative.
    **/
    static public long transform(long src, long incomingRate, long targetRate, boolean roundUp) {
        // -1 is the only error signal, so callers must check for it before doing arithmetic.
        if (targetRate <= 0 || incomingRate <= 0 || src < 0)
            return -1;

        // don't need to do anything if the current clock rate is the same
        // of the requested one
        if (incomingRate == targetRate)
            return src;

        // apply correct rounding
        if (roundUp) {
            // Adding half the incoming rate before dividing rounds to the nearest value. Example:
            // 3045 ticks at 90000 to rate 1000 gives (3,045,000 + 45,000) / 90000 = 34. src *
            // targetRate must fit in a long.
            return (src * targetRate + (incomingRate >> 1)) / incomingRate;
        }
        else {
            // Truncates. The same example gives 3,045,000 / 90000 = 33.
            return (src * targetRate / incomingRate);
        }
    }

    /** Return the underlying file path to the media file to which this frame belongs, 
        or NULL if it is not known.
        Please note that a frame instantiated from a complete data feed will ALWAYS have
        the source file set to NULL. **/
    public String getSourceFilePath() { return _sourceFilePath; }

    @Override
    public String toString() {
        // Timestamps and duration are printed at rate 1000, rounded. The track column shows 0 when
        // no track is set.
        return String.format(
            "%3d 0x%08x 0x%016x 0x%08x %11d %6d %6d %6d %s",
            _track != null ? _track.getId() : 0, _flags, _dataOffset, _dataLength,
            getDts(1000, true), getPts(1000, true),
            _clockRate, getLogicalDuration(1000, true), _sourceFilePath );
    }
    
    /**
     * There are no setters. Values arrive through MP4Parser's native GetTrack, GetFrames and
     * GetFrame fill calls.
     */
    private long _dts;
    private long _cts;
    private long _dataOffset;
    private int _dataLength;
    private long _logicalDuration;
    /**
     * Protected so MP4Parser, in the same package, can stamp the source path after a native fill.
     */
    protected String _sourceFilePath;
    private long _flags;
    private long _clockRate;
    private Track _track;
}
