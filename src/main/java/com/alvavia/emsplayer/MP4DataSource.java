/*
 * Interface for fetching an MP4 file by name and path, answered through a callback.
 */
package com.alvavia.emsplayer;

public interface MP4DataSource {
    interface Callback {
        void onComplete(int requestId, String fileName, byte [] data, Throwable err);
    }
    void retrieveMP4(int _requestId, String fileName, String recordingId, String path, Callback executor);
}
