/*
 * Turns an HLS URL into a DemoPlayer renderer on a background thread, then serves segments to the
 * player's loader. The build thread resolves a master playlist to its first variant and parses the
 * media playlist into parallel lists of segment URLs and durations. It then picks a start sequence
 * and delivers the result unless cancelled. One DefaultHttpDataSource is shared by the build and
 * then by the renderer, and every fetch opens, drains and closes it in turn. Live playlists are
 * fetched again by loadNextChunk when loading reaches their end.
 */
package com.alvavia.unifivideo.player.exoplayer;

import android.content.Context;

import com.google.android.exoplayer.ExoPlayer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Builds the renderer of an HLS stream: fetches the playlist at url on its own thread, and for a
 * master playlist the first variant's media playlist (whose RESOLUTION gives the video size). The
 * renderer then loads the media segments in order. A playlist without #EXT-X-ENDLIST is live: it
 * is played from three segments before its end and reloaded as it grows.
 */
public class HlsRendererBuilder implements DemoPlayer.RendererBuilder {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final int LIVE_START_SEGMENTS_FROM_END = 3;

    private final Context mContext;
    private final String mUserAgent;
    private final String mUrl;
    private AsyncRendererBuilder mCurrentAsyncBuilder;

    public HlsRendererBuilder(Context context, String userAgent, String url) {
        mContext = context;
        mUserAgent = userAgent;
        mUrl = url;
    }

    @Override
    public synchronized void buildRenderers(DemoPlayer player) {
        // Each build gets its own thread; a previous build is not cancelled here, which
        // DemoPlayer.prepare does by calling cancel first.
        mCurrentAsyncBuilder = new AsyncRendererBuilder(player);
        mCurrentAsyncBuilder.start();
    }

    @Override
    public synchronized void cancel() {
        if (mCurrentAsyncBuilder != null) {
            // The thread runs on to completion; the flag only stops it from delivering a result or
            // an error.
            mCurrentAsyncBuilder.canceled = true;
            mCurrentAsyncBuilder = null;
        }
    }

    private final class AsyncRendererBuilder extends Thread {
        private final DemoPlayer mPlayer;
        volatile boolean canceled;

        AsyncRendererBuilder(DemoPlayer player) {
            super("HlsRendererBuilder");
            mPlayer = player;
        }

        @Override
        public void run() {
            try {
                DefaultHttpDataSource dataSource = new DefaultHttpDataSource(mContext, mUserAgent);
                String playlistUrl = mUrl;
                String playlist = loadString(dataSource, playlistUrl);
                int width = -1;
                int height = -1;
                // A master playlist: the first #EXT-X-STREAM-INF gives the size, e.g.
                // RESOLUTION=1280x720 yields 1280 and 720. The first non-blank, non-comment line
                // after it is the variant URI.
                if (playlist.contains("#EXT-X-STREAM-INF")) {
                    String variant = null;
                    String[] lines = playlist.split("\r?\n");
                    for (int i = 0; i < lines.length && variant == null; i++) {
                        if (lines[i].startsWith("#EXT-X-STREAM-INF")) {
                            String resolution = attribute(lines[i], "RESOLUTION");
                            if (resolution != null && resolution.contains("x")) {
                                width = Integer.parseInt(resolution.substring(0, resolution.indexOf('x')));
                                height = Integer.parseInt(resolution.substring(resolution.indexOf('x') + 1));
                            }
                            for (int j = i + 1; j < lines.length && variant == null; j++) {
                                if (!lines[j].trim().isEmpty() && !lines[j].startsWith("#")) {
                                    variant = lines[j].trim();
                                }
                            }
                        }
                    }
                    if (variant == null) {
                        throw new IOException("Master playlist without a variant: " + playlistUrl);
                    }
                    // Relative variant URIs resolve against the master playlist's URL.
                    playlistUrl = new URL(new URL(playlistUrl), variant).toString();
                    playlist = loadString(dataSource, playlistUrl);
                }
                HlsRenderer renderer = new HlsRenderer(dataSource, playlistUrl, width, height);
                renderer.apply(playlist);
                // Parsing and choosing the start position happen before delivery, so the player
                // receives a renderer ready to load.
                renderer.startPlayback();
                if (!canceled) {
                    mPlayer.onRenderers(renderer);
                }
            } catch (IOException | RuntimeException e) {
                // RuntimeException covers malformed numbers in a playlist, which are reported like
                // a network failure.
                if (!canceled) {
                    mPlayer.onRenderersError(e);
                }
            }
        }
    }

    /**
     * The segments of a media playlist, addressed by media sequence number.
     */
    static final class HlsRenderer implements DemoPlayer.Renderer {
        private final DefaultHttpDataSource mDataSource;
        private final String mPlaylistUrl;
        private final int mWidth;
        private final int mHeight;
        /**
         * Parallel lists: index i holds media sequence mFirstSequence + i.
         */
        private final List<String> mSegmentUrls = new ArrayList<>();
        private final List<Long> mSegmentDurationsMs = new ArrayList<>();
        private long mFirstSequence;
        private long mNextSequence;
        private long mTargetDurationMs;
        /**
         * Set by #EXT-X-ENDLIST; apply never clears it again.
         */
        private boolean mEnded;
        /**
         * When the playlist was last parsed; limits how often a live playlist is reloaded.
         */
        private long mLastReloadMs;

        HlsRenderer(DefaultHttpDataSource dataSource, String playlistUrl, int width, int height) {
            mDataSource = dataSource;
            mPlaylistUrl = playlistUrl;
            mWidth = width;
            mHeight = height;
        }

        synchronized void apply(String playlist) throws IOException {
            // Each parse replaces the segment list, and the first sequence defaults to 0 when its
            // tag is absent.
            mSegmentUrls.clear();
            mSegmentDurationsMs.clear();
            mFirstSequence = 0;
            long durationMs = -1;
            for (String line : playlist.split("\r?\n")) {
                line = line.trim();
                if (line.startsWith("#EXT-X-TARGETDURATION:")) {
                    // The tag prefixes are 22 and 8 characters long; e.g. #EXT-X-TARGETDURATION:6
                    // gives 6000 and #EXTINF:5.005, gives 5005.
                    mTargetDurationMs = (long) (Double.parseDouble(line.substring(22)) * 1000);
                } else if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
                    mFirstSequence = Long.parseLong(line.substring(22));
                } else if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    durationMs = (long) (Double.parseDouble(comma < 0 ? line.substring(8) : line.substring(8, comma)) * 1000);
                } else if (line.startsWith("#EXT-X-ENDLIST")) {
                    mEnded = true;
                } else if (!line.isEmpty() && !line.startsWith("#") && durationMs >= 0) {
                    mSegmentUrls.add(new URL(new URL(mPlaylistUrl), line).toString());
                    mSegmentDurationsMs.add(durationMs);
                    durationMs = -1;
                }
            }
            mLastReloadMs = now();
        }

        synchronized void startPlayback() {
            // A finished playlist plays from its first segment and a live one from three before
            // the end: e.g. 10 segments from sequence 100 start at 107, while fewer than three
            // start at the first.
            mNextSequence = mEnded ? mFirstSequence
                    : mFirstSequence + Math.max(0, mSegmentUrls.size() - LIVE_START_SEGMENTS_FROM_END);
        }

        @Override
        public long loadNextChunk() throws IOException {
            long sequence;
            String url = null;
            long durationMs = 0;
            synchronized (this) {
                if (mNextSequence < mFirstSequence) {
                    // fell out of a live window
                    mNextSequence = mFirstSequence;
                }
                sequence = mNextSequence;
                // The index is relative to the current window, so a reload that advanced
                // mFirstSequence shifts it.
                int index = (int) (sequence - mFirstSequence);
                if (index < mSegmentUrls.size()) {
                    url = mSegmentUrls.get(index);
                    durationMs = mSegmentDurationsMs.get(index);
                } else if (mEnded) {
                    return END_OF_STREAM;
                } else if (now() - mLastReloadMs < mTargetDurationMs / 2) {
                    return 0;
                }
            }
            if (url == null) {
                // The reload happens outside the lock; its new segments are picked up on the next
                // call.
                apply(loadString(mDataSource, mPlaylistUrl));
                return 0;
            }
            // The segment bytes are only counted, not kept.
            long bytes = load(mDataSource, url, null);
            Timber.v("Loaded %s (%d bytes, %d ms)", url, bytes, durationMs);
            synchronized (this) {
                // Advance only when no seek moved the next sequence during the download.
                if (mNextSequence == sequence) {
                    mNextSequence = sequence + 1;
                }
            }
            return durationMs;
        }

        @Override
        public synchronized long seekTo(long positionMs) {
            long startMs = 0;
            for (int i = 0; i < mSegmentDurationsMs.size(); i++) {
                if (positionMs < startMs + mSegmentDurationsMs.get(i)) {
                    mNextSequence = mFirstSequence + i;
                    return startMs;
                }
                startMs += mSegmentDurationsMs.get(i);
            }
            mNextSequence = mFirstSequence + mSegmentDurationsMs.size();
            return startMs;
        }

        @Override
        public synchronized long getDurationMs() {
            // Live playlists have no fixed length.
            if (!mEnded) {
                return ExoPlayer.UNKNOWN_TIME;
            }
            long durationMs = 0;
            for (long segmentMs : mSegmentDurationsMs) {
                durationMs += segmentMs;
            }
            return durationMs;
        }

        @Override
        public int getVideoWidth() {
            return mWidth;
        }

        @Override
        public int getVideoHeight() {
            return mHeight;
        }
    }

    private static String loadString(DefaultHttpDataSource dataSource, String url) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        load(dataSource, url, out);
        return new String(out.toByteArray(), UTF8);
    }

    // Reads the whole resource, into out when given; returns its size.
    private static long load(DefaultHttpDataSource dataSource, String url, ByteArrayOutputStream out) throws IOException {
        // Drains the resource in 16 KiB reads and closes it in finally, and open closes on its own
        // failures, so the shared data source is free for the next fetch either way.
        byte[] buffer = new byte[16 * 1024];
        long total = 0;
        dataSource.open(url);
        try {
            int read;
            while ((read = dataSource.read(buffer, 0, buffer.length)) != -1) {
                if (out != null) {
                    out.write(buffer, 0, read);
                }
                total += read;
            }
        } finally {
            dataSource.close();
        }
        return total;
    }

    // NAME=value or NAME="value" in an attribute list
    private static String attribute(String line, String name) {
        // Takes the text after NAME=, up to the closing quote when quoted, otherwise up to the
        // next comma, trimmed; e.g. RESOLUTION=1280x720,CODECS="x" yields 1280x720.
        int start = line.indexOf(name + "=");
        if (start < 0) {
            return null;
        }
        String value = line.substring(start + name.length() + 1);
        if (value.startsWith("\"")) {
            return value.substring(1, value.indexOf('"', 1));
        }
        int comma = value.indexOf(',');
        return comma < 0 ? value.trim() : value.substring(0, comma).trim();
    }

    private static long now() {
        // Monotonic milliseconds, used for reload timing.
        return System.nanoTime() / 1000000;
    }
}
