/*
 * Stores byte arrays as files in an "mp4" directory under the app's internal files directory, and
 * trims that directory on its own background HandlerThread. The constructor creates the directory
 * and queues a first trim; cleanup() queues later ones, and they run one after another on the same
 * looper. cacheData writes a whole array to a file, retrieveData reads it back or returns null if
 * the file is absent, and updateLastModified refreshes a file's timestamp. A trim deletes files
 * oldest first: first every file untouched for 15 minutes, then, while the total is still over 25
 * MB, files untouched for 5 minutes until the total drops below the limit.
 */
package com.alvavia.emsplayer.util;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import timber.log.Timber;

public class FileCacheManager {
    /**
     * 1024 * 1024 * 25 = 26,214,400 bytes, compared against the summed lengths of the cached
     * files.
     */
    private static final long MAX_SIZE = 1024 * 1024 * 25; // 25mb
    Context mContext;
    /**
     * Bound to the cleanup thread's looper, so reduceCapacityRunnable runs off the caller's thread
     * and never runs twice at the same time.
     */
    Handler mCleanupHandler;


    public FileCacheManager(Context context) {
        mContext = context;
        File cacheDir = this.getCacheDir();
        if (!cacheDir.exists()) {
            boolean res = cacheDir.mkdirs();
            if (!res) {
                Timber.i("Could not create video file cache directory.");
            }
        }

        // The thread must be started before getLooper, which returns null for a thread that is not
        // running.
        HandlerThread handlerThread = new HandlerThread("Cleanup handler");
        handlerThread.start();
        Looper looper = handlerThread.getLooper();
        mCleanupHandler = new Handler(looper);
        mCleanupHandler.post(reduceCapacityRunnable);
    }

    public File getCacheDir() {
        return new File(mContext.getFilesDir(), "mp4");
    }

    public File getAbsoluteFilePath(final String fullFileName) {
        return new File(getCacheDir(), fullFileName);
    }

    public boolean fileIsCached(String fullFileName) {
        return getAbsoluteFilePath(fullFileName).exists();
    }

    /**
     * A fresh timestamp moves the file to the end of the trim order and keeps it out of both
     * age-based deletion passes for a while.
     */
    public void updateLastModified(String fullFileName) {
        getAbsoluteFilePath(fullFileName).setLastModified(System.currentTimeMillis());
    }

    public void cleanup() {
        mCleanupHandler.post(reduceCapacityRunnable);
    }

    public File cacheData(byte[] data, String fullFileName) throws IOException {
        File file = getAbsoluteFilePath(fullFileName);

        // Opens without append, so an existing file with the same name is overwritten.
        FileOutputStream outputStream = new FileOutputStream(file);
        try {
            outputStream.write(data);
        } finally {
            // Flush and close run even when write throws, so the stream is released and the
            // exception still reaches the caller.
            outputStream.flush();
            outputStream.close();
        }

        return file;
    }

    public byte[] retrieveData(String fullFileName) throws IOException {
        File file = getAbsoluteFilePath(fullFileName);

        if (!file.exists()) {
            return null;
        }

        byte[] rawFile = new byte[(int) file.length()];
        FileInputStream inputStream = new FileInputStream(file);
        try {
            int offset = 0;
            // A single read may return fewer bytes than asked, so the loop keeps reading until the
            // buffer is full or EOF; a 10,000-byte file might arrive as 4096 + 4096 + 1808.
            while (offset < rawFile.length) {
                int count = inputStream.read(rawFile, offset, rawFile.length - offset);
                if (count < 0) {
                    break;
                }
                offset += count;
            }
        } finally {
            inputStream.close();
        }

        return rawFile;
    }

    /**
     * Counts only regular files directly inside dir; if listFiles returns null, the size is 0.
     */
    private long getDirSize(final File dir) {
        File[] files = dir.listFiles();
        long size = 0;
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    size += file.length();
                }
            }
        }
        return size;
    }

    Runnable reduceCapacityRunnable = new Runnable() {
        @Override public void run() {
            // Measured once, then reduced by each deleted file's length instead of rescanning the
            // directory.
            long contentSize = getDirSize(getCacheDir());
            File[] files = getCacheDir().listFiles();
            if (files != null) {
                // Arrays.asList is a view over the array, so the sort reorders the files in place,
                // oldest lastModified first.
                List<File> fileList = Arrays.asList(files);
                Collections.sort(fileList, new Comparator<File>() {
                    @Override public int compare(File file1, File file2) {
                        return Long.valueOf(file1.lastModified()).compareTo(file2.lastModified());
                    }
                });

                // delete files older than 15 minutes
                for (File file : fileList) {
                    // Because the list is sorted oldest first, the first file changed within the
                    // last 900,000 ms means every later file is newer as well, so the pass stops.
                    if (file.lastModified() > System.currentTimeMillis() - (1000 * 60 * 15)) {
                        break;
                    }

                    contentSize -= file.length();
                    Timber.d("deleting(1) " + file.getName());
                    file.delete();
                }

                // Example: if 30 MB remain after the first pass, files older than 5 minutes
                // (300,000 ms) are deleted oldest first until the total is below 26,214,400 bytes.
                if (contentSize > MAX_SIZE) {
                    for (File file : fileList) {

                        // Skips entries that the first pass has already deleted.
                        if (!file.exists()) {
                            continue;
                        }

                        if (file.lastModified() > System.currentTimeMillis() - (1000 * 60 * 5)) {
                            break;
                        }

                        contentSize -= file.length();
                        Timber.d("deleting(2) " + file.getName());
                        file.delete();

                        // Checked after each deletion, so the loop stops as soon as the total
                        // falls under the limit.
                        if (contentSize < MAX_SIZE) {
                            break;
                        }
                    }
                }
            }
        }
    };
}
