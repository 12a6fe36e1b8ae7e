package com.alvavia.mp4parser;

import com.alvavia.mp4parser.info.Info;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.TreeMap;

/**
 * Wraps a native parser handle kept in _pointer. 0 means it was never created or has been
 * released, and every method that needs the handle then throws NullPointerException. _info,
 * _tracks, _sourceFilePath and _constantBuffer describe only the most recent feed.
 */
public class MP4Parser {
    static {
        // Runs on first use of the class. A missing library makes that use fail with
        // UnsatisfiedLinkError.
        System.loadLibrary("ubnt_mp4parser_jni"); // load our native library
    }

    /**
     * Throws instead of returning an object with no native handle.
     */
    public MP4Parser() throws NullPointerException {
        super();
        _pointer = MP4ParserInit();
        if (_pointer == 0) {
            throw new NullPointerException("Unable to initialize internal JNI object");
        }
    }

    /** Feed the parser with a local file
     *  @param filePath Path to the file to be processed
     *  @return The status code returned by the native parser, 0 on success.
     *      The method always resets any previous state in terms of media data, tracks,
     *      frames and info.
     *  @throws NullPointerException if the internal JNI object could not be instantiated
     */
    public int feedFile(String filePath) throws NullPointerException {
        if (_pointer == 0)
            throw new NullPointerException("Unable to initialize internal JNI object");

        // Cached state is cleared before feeding, so a failed feed leaves nothing from the
        // previous input behind.
        _constantBuffer = null; // make buffer available to the garbage collector upon reuse
        _sourceFilePath = null;
        _info = null;
        _tracks = null;
        int result = MP4Parser.FeedFile(_pointer, filePath);
        // The path is recorded only on success. Tracks and frames fetched later copy it into
        // Frame._sourceFilePath.
        if (result == 0) {
            _sourceFilePath = new String(filePath);
        }

        return result;
    }

    /** Initiate a sequence of calls to prepare the parser to process partial data feed.
     *  The sequence of calls to complete a feed is:<pre>{@code
     *      feedDataBegin();
     *      feedDataChunk();
     *      ...
     *      feedDataChunk();
     *      feedDataEnd();}</pre>
     *  @throws NullPointerException if the internal JNI object could not be instantiated
     */
    public void feedDataBegin() throws NullPointerException {
        if (_pointer == 0)
            throw new NullPointerException("Unable to initialize internal JNI object");

        _constantBuffer = null; // make buffer available to the garbage collector upon reuse
        _sourceFilePath = null;
        _info = null;
        _tracks = null;
        // Resets the same cached state as the other feed entry points. The chunk calls that follow
        // do not reset it.
        MP4Parser.FeedDataBegin(_pointer);
    }

    /** Feed the parser with a partial chunk of data of an mp4 input, between
     *  feedDataBegin() and feedDataEnd().
     *  @param chunk A piece of data of an mp4 file
     *  @param offset The offset in bytes within the chunk to the beginning of data to be parsed
     *  @param length The size in bytes of the data to be parsed
     *  @return The status code returned by the native parser
     *  @throws NullPointerException if the internal JNI object could not be instantiated
     */
    public int feedDataChunk(byte[] chunk, int offset, int length) throws NullPointerException {
        if (_pointer == 0)
            throw new NullPointerException("Unable to initialize internal JNI object");

        return MP4Parser.FeedDataChunk(_pointer, chunk, offset, length);
    }


    /**
     * Completes a sequence of feeds started by feedDataBegin() and keeps a reference to the
     * buffer held by the native parser.
     * @return The status code returned by the native parser
     * @throws NullPointerException if the internal JNI object could not be instantiated
     */
    public int feedDataEnd() throws NullPointerException {
        if (_pointer == 0)
            throw new NullPointerException("Unable to initialize internal JNI object");

        int status = MP4Parser.FeedDataEnd(_pointer);
        // The buffer is fetched whatever status FeedDataEnd returned.
        _constantBuffer = MP4Parser.GetJNIBuffer(_pointer);
        return status;
    }

    /**
     * Process a complete feed given in a single byte array.
     * The method always resets any previous state in terms of media data, tracks, frames
     * and info.
     * @param chunk A whole mp4 file in a single chunk of data
     * @param offset The offset in bytes within the chunk to the beginning of data to be parsed
     * @param length The size in bytes of the data to be parsed
     * @return The status code returned by the native parser
     * @throws NullPointerException if the internal JNI object could not be instantiated
     */
    public int feedCompleteData(byte[] chunk, int offset, int length) throws NullPointerException {
        if (_pointer == 0)
            throw new NullPointerException("Unable to initialize internal JNI object");

        _constantBuffer = null; // make buffer available to the garbage collector upon reuse
        _sourceFilePath = null;
        _info = null;
        _tracks = null;
        // ByteBuffer.wrap shares the caller's array rather than copying it, and covers the whole
        // array, not only offset..length. Holding it keeps that array reachable while this parser
        // refers to it.
        _constantBuffer = ByteBuffer.wrap(chunk);

        return MP4Parser.FeedCompleteData(_pointer, chunk, offset, length);
    }

    /** Retrieve the path of the last file fed to the parser
     *  @return The path of the fed file, NULL if no file was fed successfully
     */
    public String getSourceFilePath() {
        return _sourceFilePath;
    }

    /**
     * Retrieve informations about the fed media container
     * @return An {@link Info} object providing access to general informations stored in
     *  the media container
     * @throws NullPointerException if the internal JNI object could not be instantiated
     */
    public Info getInfo() throws NullPointerException {
        // A cached Info is returned without touching the native handle. Only the feed methods and
        // release clear it.
        if (_info != null)
            return _info;

        if (_pointer == 0) {
            throw new NullPointerException("Unable to initialize internal JNI object");
        }

        // Call native method to retrieve info
        _info = GetInfo(_pointer);

        return _info;
    }

    /**
     * Retrieve all tracks metadata present in the fed media container
     * @param withFrames Fetch also info about individual frames
     * @return A map to access Tracks metadata, indexed by track ID, or NULL if errors occurred
     * @throws NullPointerException if the internal JNI object could not be instantiated
     */
    public Map<Integer, Track> getTracks(boolean withFrames) throws NullPointerException {
        if (_pointer == 0)
            throw new NullPointerException("Unable to initialize internal JNI object");

        // We already have track info, just check if we should fetch also frames
        if (_tracks != null && _tracks.size() != 0) {
            if (withFrames) {
                for (Map.Entry pairs : _tracks.entrySet()) {
                    Track t = (Track)pairs.getValue();
                    // If needed call native method to retrieve frames (this is done once per Track)
                    if (t.getFrames() == null) {
                        // A failure here makes the whole call return null. Tracks filled before it
                        // keep their frames, and the failed track is retried on the next call.
                        if (GetFrames(_pointer, t.getId(), t) == false)
                            return null;

                        // Propagate source file to all frames
                        if (_sourceFilePath != null) {
                            for (Frame f : t.getFrames()) {
                                f._sourceFilePath = _sourceFilePath;
                            }
                        }
                    }
                }
            }

            return _tracks;
        }

        // else fetch tracks info
        // Retrieve track ids
        int[] tracks = GetTrackIds(_pointer);
        // No ids returns null and leaves _tracks untouched, which is null after any feed.
        if (tracks == null || tracks.length == 0)
            return null;

        // TreeMap iterates in ascending track id. getFirstTrackId therefore picks the lowest id of
        // a type.
        _tracks = new TreeMap<Integer, Track>();
        for (int i = 0; i < tracks.length; i++) {
            Track t = getTrackInternal(tracks[i], withFrames);
            // Skip tracks that could not be retrieved
            if (t != null)
                _tracks.put(tracks[i], t);
        }
        // An empty map stays in _tracks, but the size check above sends the next call back to the
        // native side.
        if (_tracks.size() == 0)
            return null;

        return _tracks;
    }

    /**
     * Retrieve a frame given a track ID and the index of the frame within that track.
     * If the frames of the track are not loaded it will be fetched using JNI method.
     * @param trackId The track identifier
     * @param frameIndex The 0-based index of the wanted frame within the frames of the track
     * @return The correspondent {@link Frame} object, or NULL if not found
     * @throws NullPointerException if the internal JNI object could not be instantiated
     * @throws IndexOutOfBoundsException if the specified index is invalid for the loaded
     *  frames of the track
     */
    public Frame getFrame(int trackId, int frameIndex) throws NullPointerException, IndexOutOfBoundsException {
        // check if MP4Parser was initialized
        if (_pointer == 0)
            throw new NullPointerException("Unable to initialize internal JNI object");

        // If needed fetch tracks info, but without frames
        if ((_tracks == null || _tracks.size() == 0) && getTracks(false) == null)
            return null;

        // Search for required track
        Track t = _tracks.get(trackId);
        if (t == null)
            return null;

        // If frames are available use it
        Frame[] frames = t.getFrames();
        // Loaded frames are served from the array. A negative index throws
        // ArrayIndexOutOfBoundsException from the array access.
        if (frames != null) {
            // Do we really have that many frames in the track?
            if (frameIndex >= frames.length) {
                throw new IndexOutOfBoundsException(
                        "Invalid frame index specified: " + frameIndex + ". Frames available: " + frames.length);
            }

            return frames[frameIndex];
        }

        // else call native method to retrieve required frame
        Frame f = new Frame();
        // Fetches one frame without loading the track's full frame array. The result is not
        // cached, so each call goes native.
        if (GetFrame(_pointer, trackId, frameIndex, t, f)) {
            f._sourceFilePath = _sourceFilePath;
            return f;
        }

        return null;
    }

    /** Get the clock rate of a given track
     *  @param trackId The track identifier
     *  @return The clock rate of the given track, -1 if the track was not found
     */
    public long getTrackClockRate(int trackId) {
        // searchTrack with true loads every frame of every track, even though only the clock rate
        // is read.
        Track t = searchTrack(trackId, true);
        if (t == null)
            return -1;

        return t.getClockRate();
    }

    /** Retrieve the PTS of the first frame relative to the given track, expressed in the given
     *  clock rate.
     *  @param trackId The track identifier
     *  @param scaleToClockRate Rate of the clock used for timestamp conversion. If not positive
     *    the method will use the clock rate of the track
     *  @param roundUp Round to the nearest value instead of truncating
     *  @return In case of success an integer value, -1 in case of errors
     */
    public long getTrackFirstPts(int trackId, long scaleToClockRate, boolean roundUp) {
        Track t = searchTrack(trackId, true);
        if (t == null)
            return -1;

        Frame[] frames = t.getFrames();
        if (frames == null || frames.length == 0)
            return -1;

        // A rate of 0 or below returns raw ticks at the track's own clock rate.
        if (scaleToClockRate > 0)
            return frames[0].getPts(scaleToClockRate, roundUp);

        return frames[0].getPts();
    }

    /** Retrieve the PTS of the last frame relative to the given track, expressed in the given
     *  clock rate.
     *  @param trackId The track identifier
     *  @param scaleToClockRate Rate of the clock used for timestamp conversion. If not positive
     *    the method will use the clock rate of the track
     *  @param roundUp Round to the nearest value instead of truncating
     *  @return In case of success an integer value, -1 in case of errors
     */
    public long getTrackLastPts(int trackId, long scaleToClockRate, boolean roundUp) {
        Track t = searchTrack(trackId, true);
        if (t == null)
            return -1;

        Frame[] frames = t.getFrames();
        if (frames == null || frames.length == 0)
            return -1;

        if (scaleToClockRate > 0)
            return frames[frames.length-1].getPts(scaleToClockRate, roundUp);

        return frames[frames.length-1].getPts();
    }

    /** Get the logical duration of frames associated with a given track, expressed in the given
     *  clock rate. The value is retrieved from the first frame of the given track.
     *  @param trackId The track identifier
     *  @param scaleToClockRate Rate of the clock used for timestamp conversion. If not positive
     *    the method will use the clock rate of the track
     *  @param roundUp Round to the nearest value instead of truncating
     *  @return In case of success an integer value, -1 in case of errors
     */
    public long getTrackFrameLogicalDuration(int trackId, long scaleToClockRate, boolean roundUp) {
        Track t = searchTrack(trackId, true);
        if (t == null)
            return -1;

        Frame[] frames = t.getFrames();
        if (frames == null || frames.length == 0)
            return -1;

        if (scaleToClockRate > 0)
            return frames[0].getLogicalDuration(scaleToClockRate, roundUp);

        return frames[0].getLogicalDuration();
    }

    /** Retrieve the track duration expressed as a given clock rate. Duration is computed as a
     *  difference between the last frame PTS and the first frame PTS, plus the logical
     *  duration of the first frame
     *  @param trackId The track identifier
     *  @param clockRate Rate of the clock used for timestamp conversion. If negative
     *    the method will use the clock rate of the track
     *  @param roundUp Round to the nearest value instead of truncating
     *  @return In case of success an integer value, -1 in case of errors
     */
    public long getTrackDuration(int trackId, long clockRate, boolean roundUp) {
        Track t = searchTrack(trackId, true);
        if (t == null)
            return -1;

        Frame[] frames = t.getFrames();
        if (frames == null || frames.length == 0)
                return -1;

        // get the duration in source track stream rate
        long duration = (frames[frames.length-1].getPts() - frames[0].getPts()) + frames[0].getLogicalDuration();

        // Only a negative rate returns raw ticks. A rate of 0 reaches transform and yields -1.
        if (clockRate < 0)
            return duration;

        // Example: 93000 ticks at 90000 to rate 1000 gives 1033, rounded or not.
        return Frame.transform(duration, frames[0].getClockRate(), clockRate, roundUp);
    }

    /** Get the clock rate of the first video track found in the parser
     *  @return In case of success an integer value, -1 in case of errors (if no video tracks
     *    were found in parser)
     */
    public long getVideoClockRate() {
        // Type 1 is used for video and 0 for audio. A track id of 0 is treated as not found.
        int trackId = getFirstTrackId(true, 1);
        if (trackId > 0)
            return getTrackClockRate(trackId);

        return -1;
    }

    /** Retrieve the PTS of the first frame from the first video stream found in the parser
     *  @param scaleToClockRate Rate of the clock used for timestamp conversion. If not positive
     *    the method will use the clock rate of the track
     *  @param roundUp Round to the nearest value instead of truncating
     *  @return In case of success an integer value, -1 in case of errors
     */
    public long getVideoFirstPts(long scaleToClockRate, boolean roundUp) {
        int trackId = getFirstTrackId(true, 1);
        if (trackId > 0)
            return getTrackFirstPts(trackId, scaleToClockRate, roundUp);

        return -1;
    }

    /** Retrieve the PTS of the last frame from the first video stream found in the parser
     *  @param scaleToClockRate Rate of the clock used for timestamp conversion. If not positive
     *    the method will use the clock rate of the track
     *  @param roundUp Round to the nearest value instead of truncating
     *  @return In case of success an integer value, -1 in case of errors
     */
    public long getVideoLastPts(long scaleToClockRate, boolean roundUp) {
        int trackId = getFirstTrackId(true, 1);
        if (trackId > 0)
            return getTrackLastPts(trackId, scaleToClockRate, roundUp);

        return -1;
    }

    /** Get the logical duration of frames associated with the first video stream found in the
     *  parser, expressed in the given clock rate. The value is retrieved from the first frame
     *  of the track.
     *  @param scaleToClockRate Rate of the clock used for timestamp conversion. If not positive
     *    the method will use the clock rate of the track
     *  @param roundUp Round to the nearest value instead of truncating
     *  @return In case of success an integer value, -1 in case of errors
     */
    public long getVideoFrameLogicalDuration(long scaleToClockRate, boolean roundUp) {
        int trackId = getFirstTrackId(true, 1);
        if (trackId > 0)
            return getTrackFrameLogicalDuration(trackId, scaleToClockRate, roundUp);

        return -1;
    }

    /** Retrieve the duration expressed as a given clock rate, of the first video stream found
     *  in the parser. See {@link #getTrackDuration(int, long, boolean)}
     *  @param scaleToClockRate Rate of the clock used for timestamp conversion. If negative
     *    the method will use the clock rate of the track
     *  @param roundUp Round to the nearest value instead of truncating
     *  @return In case of success an integer value, -1 in case of errors
     */
    public long getVideoDuration(long scaleToClockRate, boolean roundUp) {
        int trackId = getFirstTrackId(true, 1);
        if (trackId > 0)
            return getTrackDuration(trackId, scaleToClockRate, roundUp);

        return -1;
    }

    /** Get the clock rate of the first audio track found in the parser
     *  @return In case of success an integer value, -1 in case of errors (if no audio tracks
     *    were found in parser)
     */
    public long getAudioClockRate() {
        // Type 0 selects the audio track.
        int trackId = getFirstTrackId(true, 0);
        if (trackId > 0)
            return getTrackClockRate(trackId);

        return -1;
    }

    /** Retrieve the PTS of the first frame from the first audio stream found in the parser
     *  @param scaleToClockRate Rate of the clock used for timestamp conversion. If not positive
     *    the method will use the clock rate of the track
     *  @param roundUp Round to the nearest value instead of truncating
     *  @return In case of success an integer value, -1 in case of errors
     */
    public long getAudioFirstPts(long scaleToClockRate, boolean roundUp) {
        int trackId = getFirstTrackId(true, 0);
        if (trackId > 0)
            return getTrackFirstPts(trackId, scaleToClockRate, roundUp);

        return -1;
    }

    /** Retrieve the PTS of the last frame from the first audio stream found in the parser
     *  @param scaleToClockRate Rate of the clock used for timestamp conversion. If not positive
     *    the method will use the clock rate of the track
     *  @param roundUp Round to the nearest value instead of truncating
     *  @return In case of success an integer value, -1 in case of errors
     */
    public long getAudioLastPts(long scaleToClockRate, boolean roundUp) {
        int trackId = getFirstTrackId(true, 0);
        if (trackId > 0)
            return getTrackLastPts(trackId, scaleToClockRate, roundUp);

        return -1;
    }

    /** Get the logical duration of frames associated with the first audio stream found in the
     *  parser, expressed in the given clock rate. The value is retrieved from the first frame
     *  of the track.
     *  @param scaleToClockRate Rate of the clock used for timestamp conversion. If not positive
     *    the method will use the clock rate of the track
     *  @param roundUp Round to the nearest value instead of truncating
     *  @return In case of success an integer value, -1 in case of errors
     */
    public long getAudioFrameLogicalDuration(long scaleToClockRate, boolean roundUp) {
        int trackId = getFirstTrackId(true, 0);
        if (trackId > 0)
            return getTrackFrameLogicalDuration(trackId, scaleToClockRate, roundUp);

        return -1;
    }

    /** Retrieve the duration expressed as a given clock rate, of the first audio stream found
     *  in the parser. See {@link #getTrackDuration(int, long, boolean)}
     *  @param scaleToClockRate Rate of the clock used for timestamp conversion. If negative
     *    the method will use the clock rate of the track
     *  @param roundUp Round to the nearest value instead of truncating
     *  @return In case of success an integer value, -1 in case of errors
     */
    public long getAudioDuration(long scaleToClockRate, boolean roundUp) {
        int trackId = getFirstTrackId(true, 0);
        if (trackId > 0)
            return getTrackDuration(trackId, scaleToClockRate, roundUp);

        return -1;
    }

    /**
     * Earliest first-frame PTS over all tracks that have frames, at the given rate. Returns -1
     * when no track has frames.
     */
    public long getFirstPts(long clockRate, boolean roundUp) {
        if (clockRate <= 0) // we really want a reference clock rate when doing something like this
            return -1;

        long firstPts = -1;
        Map<Integer, Track> videos = getTracks(true);
        if (videos != null && !videos.isEmpty()) {
            for (Map.Entry<Integer, Track> entry : videos.entrySet()) {
                Frame[] frames = entry.getValue().getFrames();
                if (frames == null || frames.length == 0)
                    continue;

                long pts = frames[0].getPts(clockRate, roundUp);
                // -1 marks that nothing has been found yet, so the first track with frames always
                // seeds the minimum.
                if (firstPts < 0 || firstPts > pts) {
                    firstPts = pts;
                }
            }
        }

        return firstPts;
    }

    /**
     * Latest last-frame PTS over all tracks. The last frame's duration is not added.
     */
    public long getLastPts(long clockRate, boolean roundUp) {
        if (clockRate <= 0) // we really want a reference clock rate when doing something like this
            return -1;

        long lastPts = -1;
        Map<Integer, Track> videos = getTracks(true);
        if (videos != null && !videos.isEmpty()) {
            for (Map.Entry<Integer, Track> entry : videos.entrySet()) {
                Frame[] frames = entry.getValue().getFrames();
                if (frames == null || frames.length == 0)
                    continue;

                long pts = frames[frames.length-1].getPts(clockRate, roundUp);
                if (lastPts < 0 || lastPts < pts) {
                    lastPts = pts;
                }
            }
        }

        return lastPts;
    }

    /**
     * Span from the earliest first-frame PTS to the latest frame end, meaning last PTS plus that
     * frame's logical duration, over all tracks.
     */
    public long getDuration(long clockRate, boolean roundUp) {
        if (clockRate <= 0) // we really want a reference clock rate when doing something like this
            return -1;

        long firstPts = 1, lastPts = -1;
        Map<Integer, Track> videos = getTracks(true);
        if (videos != null && !videos.isEmpty()) {
            for (Map.Entry<Integer, Track> entry : videos.entrySet()) {
                Frame[] frames = entry.getValue().getFrames();
                if (frames == null || frames.length == 0)
                    continue;

                long firstFramePts = frames[0].getPts(clockRate, roundUp);
                long lastFramePts = frames[frames.length-1].getPts(clockRate, roundUp);
                // Uses the last frame's own logical duration, whereas getTrackDuration uses the
                // first frame's.
                long lastFrameEndTime = lastFramePts + frames[frames.length-1].getLogicalDuration(clockRate, roundUp);

                // The first track with frames sets both bounds. Later tracks can only widen them.
                if (lastPts < 0) {
                    lastPts = lastFrameEndTime;
                    firstPts = firstFramePts;
                }
                else {
                    if (lastPts < lastFrameEndTime) {
                        lastPts = lastFrameEndTime;
                    }

                    if (firstPts > firstFramePts) {
                        firstPts = firstFramePts;
                    }
                }
            }

            return lastPts < 0 ? -1 : (lastPts - firstPts);
        }

        return -1;
    }

    /**
     *  Release allocated data by the parser
     */
    public void release() {
        // Java-side state is cleared before the handle is freed. Afterwards every native-backed
        // method throws NullPointerException, and getSourceFilePath returns null.
        _constantBuffer = null; // make buffer available to the garbage collector upon reuse
        _sourceFilePath = null;
        _info = null;
        _tracks = null;

        MP4Parser.MP4ParserFree(_pointer);
        // Zero marks the handle as released for every guard in this class.
        _pointer = 0;
    }

    // Search returned tracks for a specific track ID, populating the search if necessary
    private Track searchTrack(int trackId, boolean withFrames) {
        // Passing withFrames true loads frames for all cached tracks, not just the one searched
        // for.
        Map<Integer,Track> tracks = getTracks(withFrames);
        if (tracks == null)
            return null;

        return tracks.get(trackId);
    }

    // Retrieves returned tracks looking for the first available type (audio or video)
    private int getFirstTrackId(boolean withFrames, int type) {
        // Returns the lowest matching id because _tracks is a TreeMap. Returns -1 when the tracks
        // are unavailable or none has the type.
        Map<Integer,Track> tracks = getTracks(withFrames);
        if (tracks == null)
            return -1;

        for (Map.Entry<Integer, Track> entry : tracks.entrySet()) {
            int trackId = entry.getKey();
            if (entry.getValue().getType() == type) {
                return trackId;
            }
        }

        return -1;
    }

    // Helper function to get complete Track info from native code
    private Track getTrackInternal(int track, boolean withFrames) throws NullPointerException {
        if (_pointer == 0)
            throw new NullPointerException("Unable to initialize internal JNI object");

        // Allocate track data structure
        Track t = new Track();
        // The native call fills t in place. Frames are populated only when withFrames is true.
        if (MP4Parser.GetTrack(_pointer, track, withFrames, t)) {
            // Propagate source file to all frames
            if (_sourceFilePath != null && withFrames) {
                for (Frame f : t.getFrames()) {
                    f._sourceFilePath = _sourceFilePath;
                }
            }

            return t;
        }

        return null;
    }

    // Method to retrieve informations about MP4Parser library version
    public static native String version(boolean detailed);

    // Activate internal logging data
    public static native void activateInternalLogging(boolean enable);

    // **--** Native source objects allocation and initialization
    // Allocate and initialize MP4Parser data structure
    private static native long MP4ParserInit();

    // Free underlying data structures used by the parser
    private static native void MP4ParserFree(long object);

    // **--** Native source objects interfaces
    // Open a media source file on which the MP4Parser has to perform the demuxing
    private static native int FeedFile(long object, String filePath);

    // Initiate a sequence of calls to prepare the parser to process partial data feed.
    private static native void FeedDataBegin(long object);

    // Feed the parser with a partial chunk of data related to a valid mp4 input
    private static native int FeedDataChunk(long object, byte[] chunk, int offset, int length);

    // Conclude a partial chunk of data feed procedure
    private static native int FeedDataEnd(long object);

    // Process a complete feed of data entirely included in a shared buffer
    private static native int FeedCompleteData(long object, byte[] chunk, int offset, int length);

    // Retrieve the buffer held by the native parser
    private static native ByteBuffer GetJNIBuffer(long object);

    // Retrieve informations on the fed media container
    private static native Info GetInfo(long object);

    // Retrieve the ids of all tracks contained in the fed media
    private static native int[] GetTrackIds(long object);

    // Fill Track with metadata relative to a specific track ID
    private static native boolean GetTrack(long object, int track, boolean withFrames, Track t);

    // Fill Frame with metadata relative to a specific frame index
    private static native boolean GetFrame(long object, int track, int frame, Track t, Frame f);

    // Fill Track's frames with all frames metadata
    private static native boolean GetFrames(long object, int track, Track t);

    // Native object pointer
    private long _pointer;

    // File path
    private String _sourceFilePath;

    // Data _info object
    private Info _info;

    // Data _tracks map
    private TreeMap<Integer, Track> _tracks;

    // Shared data buffer
    private ByteBuffer _constantBuffer;
}
