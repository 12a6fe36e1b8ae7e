/*
 * Fetches the MP4 segment files of a playlist and hands their parsed frames to a callback. Each
 * retrieveMoreContent call advances the segment index by one. A cached file is parsed right away.
 * Any other file is requested from the data source and handled later in onComplete. seekTo turns a
 * time into a period and segment. It also raises minimumRequestId so that replies to older
 * requests are dropped.
 */
package com.alvavia.emsplayer;

import android.content.Context;

import com.alvavia.emsplayer.model.Period;
import com.alvavia.emsplayer.model.Playlist;
import com.alvavia.emsplayer.model.Segment;
import com.alvavia.emsplayer.util.FileCacheManager;
import com.alvavia.mp4parser.Frame;
import com.alvavia.mp4parser.MP4Parser;
import com.alvavia.mp4parser.Track;

import java.io.File;
import java.util.Map;

import timber.log.Timber;

/**
 * Steps through the segments of the current period (the first until seekTo picks one) one file
 * at a time. Each file comes from the cache or the data source and its frames go to the callback.
 * retrievingFile keeps a second fetch from starting while one is pending.
 */
public class PlaylistLoader implements MP4DataSource.Callback {
    protected MP4DataSource mDataSource;
    protected Playlist mPlaylist;
    protected int mCurrentPeriod;
    protected int mCurrentSegment;
    /**
     * Id given to the next data-source request; it goes up by one after each request.
     */
    private int currentRequestId;
    /**
     * Replies with an id below this belong to requests made before the last seek and are ignored.
     */
    private int minimumRequestId;
    private boolean mEndOfStream;
    private boolean retrievingFile;
    protected String mRecordingId;

    protected MP4Parser mParser = new MP4Parser();
    protected Context mContext;
    protected PlaylistLoaderCallback mCallback;
    private FileCacheManager mFileCacheManager;

    public PlaylistLoader(Context context, PlaylistLoaderCallback callback, MP4DataSource dataSource, FileCacheManager fileCacheManager, String recordingId) {
        mContext = context;
        mCallback = callback;
        mDataSource = dataSource;
        mFileCacheManager = fileCacheManager;
        mRecordingId = recordingId;
    }

    public Playlist getPlaylist() { return mPlaylist; }
    /**
     * A period of -1 means none chosen yet; retrieveMoreContent and onComplete read it as period
     * 0.
     */
    public void setPlaylist(Playlist playlist) {
        mPlaylist = playlist;
        mEndOfStream = false;
        mCurrentPeriod = -1;
        mCurrentSegment = 0;
    }

    public boolean isFinished() { return mEndOfStream; }

    /**
     * Returns false only when there is no playlist. While a fetch is pending or the period is used
     * up it still returns true, so callers check isFinished for the end.
     */
    public boolean retrieveMoreContent() {
        if (mPlaylist == null) {
            Timber.d("Playlist is empty, cannot retrieve more content.");
            return false;
        }
        if (!retrievingFile) {
            retrievingFile = true;
            // The chosen period is read; the first one until seekTo picks another.
            int periodIndex = Math.max(mCurrentPeriod, 0);
            Period currentPeriod = periodIndex < mPlaylist.getPeriods().size() ? mPlaylist.getPeriods().get(periodIndex) : null;
            // The else branch is also taken when seekTo has set the period index to the period
            // count.
            if (currentPeriod != null && mCurrentSegment < currentPeriod.getSegments().size()) {
                mEndOfStream = false;
                Segment currentSegment = currentPeriod.getSegments().get(mCurrentSegment++);
                // The cache key joins the recording id and the media string's hash. For example,
                // recording r1 and a hash of 42 give r1_42.mp4.
                final String fileName = String.format("%s_%d.mp4", mRecordingId, currentSegment.getMedia().hashCode());
                if (mFileCacheManager.fileIsCached(fileName)) {
                    // A cached file is handled at once, so the flag is cleared for the next call.
                    retrievingFile = false;
                    mFileCacheManager.updateLastModified(fileName);
                    processVideoChunk(mFileCacheManager.getAbsoluteFilePath(fileName));
                    return true;
                }
                String path = currentSegment.getMedia();
                // The request takes the current id, and the counter then moves on.
                mDataSource.retrieveMP4(currentRequestId++, fileName, mRecordingId, path, this);

            } else {
                mEndOfStream = true;
            }
        }
        return true;
    }

    /**
     * Only the position and end flag are reset; request ids and the pending flag are left as they
     * are.
     */
    public void reset() {
        Timber.d("Playlist reset to beginning.");
        mCurrentPeriod = -1;
        mCurrentSegment = 0;
        mEndOfStream = false;
    }

    /**
     * Walks all segments in order, adding up their durations, and picks the segment whose span
     * holds the position. It returns that segment's start. With durations 4000 and 4000 and
     * position 5000, the first test fails (5000 is not below 4000) and the total becomes 4000. The
     * second test passes (4000 <= 5000 < 8000), so segment 1 is chosen and 4000 is returned.
     */
    public long seekTo(long position) {
        Timber.d(String.format("seekTo, position=%d", position));
        if (mPlaylist == null) {
            Timber.w("Playlist is empty. Cannot seek.");
            return 0;
        }
        long cumulativeDuration = 0;
        for (int periodPos = 0; periodPos < mPlaylist.getPeriods().size(); periodPos++) {
            Period period = mPlaylist.getPeriods().get(periodPos);
            for (int segmentPos = 0; segmentPos < period.getSegments().size(); segmentPos++) {
                Segment segment = period.getSegments().get(segmentPos);
                Timber.d("cumulativeDuration: " + cumulativeDuration);
                if (cumulativeDuration <= position && position < cumulativeDuration + segment.getDuration()) {
                    mCurrentPeriod = periodPos;
                    mCurrentSegment = segmentPos;
                    mEndOfStream = false;
                    // Requests issued up to now become stale, and the pending flag is cleared so a
                    // fetch can start at once.
                    minimumRequestId = currentRequestId;
                    retrievingFile = false;
                    Timber.d(String.format("mCurrentPeriod: %d, mCurrentSegment: %d", mCurrentPeriod, mCurrentSegment));
                    return cumulativeDuration;
                }
                cumulativeDuration += segment.getDuration();
            }
        }
        Timber.d("seeking past end of playlist, setting mPlatlistFinished=true");
        mEndOfStream = true;
        // Past the end, the period index equals the period count. retrieveMoreContent then finds
        // no period, and the total duration is returned.
        mCurrentPeriod = mPlaylist.getPeriods().size();
        minimumRequestId = currentRequestId;
        retrievingFile = false;
        return cumulativeDuration;
    }

    @Override
    public void onComplete(int requestId, String fileName, byte [] data, Throwable err) {
        if (requestId < minimumRequestId) {
            Timber.d("Ignoring retrieved file.");
            return;
        }
        // Cleared for a current reply, failed or not, so the next retrieveMoreContent can fetch.
        retrievingFile = false;
        if (err != null){
            Timber.e(err, null);
        } else {
            try {
                File cacheFile = mFileCacheManager.cacheData(data, fileName);
                processVideoChunk(cacheFile);
            } catch (Exception e) {
                Timber.e(e, null);
            }
            // The end is reached when the segment index equals the segment count of the chosen
            // period.
            mEndOfStream = mCurrentSegment == mPlaylist.getPeriods().get(Math.max(mCurrentPeriod, 0)).getSegments().size();
        }
    }

    private void processVideoChunk(File cacheFile) { 
        // A result of 0 from feedFile is taken as success. Frames are then passed on track by
        // track, all of one track before the next, in the map's iteration order.
        if (mParser.feedFile(cacheFile.getAbsolutePath()) == 0) {
            Map<Integer, Track> tracks = mParser.getTracks(true);
            if (tracks != null) {
                for (Map.Entry<Integer, Track> track : tracks.entrySet()) {
                    Frame[] frames = track.getValue().getFrames();
                    for (int i = 0; i < frames.length; i++) {
                        if (mCallback != null) {
                            mCallback.processMP4Frame(frames[i]);
                        }
                    }
                }
            } else {
                Timber.d("tracks is null");
            }
        } else {
            Timber.d("Could not parse file " + cacheFile.getAbsolutePath());
        }
    }

    /**
     * Receives each parsed frame. A null callback makes processVideoChunk skip delivery.
     */
    public interface PlaylistLoaderCallback {
        void processMP4Frame(Frame frame);
    }
}
