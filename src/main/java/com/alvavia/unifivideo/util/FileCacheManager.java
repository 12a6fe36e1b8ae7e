/*
 * Stores byte arrays as files in an "mp4" folder under the app's files directory and trims that
 * folder on a background looper thread. The constructor creates the folder and queues a trim, and
 * cleanup queues another. A trim first deletes files untouched for 15 minutes, oldest first. If
 * the folder is still over 25 MB, it then deletes files older than 5 minutes until it is under the
 * limit. updateLastModified shields a file in use from both passes.
 */
package com.alvavia.unifivideo.util;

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

public class FileCacheManager
{
    Context mContext;
    Handler mCleanupHandler;

    /**
     * 25 MiB, i.e. 26,214,400 bytes; checked only before and during the second trim pass.
     */
    private static final long MAX_SIZE = 25 * 1024 * 1024;

    public FileCacheManager(Context context)
    {
        mContext = context;

        File cacheDir = getCacheDir();
        if (!cacheDir.exists() && !cacheDir.mkdirs())
            Timber.i("Could not create video file cache directory.");

        // Trims run one at a time, in order, on this looper thread, so disk scans and deletes stay
        // off the caller's thread and never overlap.
        HandlerThread thread = new HandlerThread("Cleanup handler");
        thread.start();
        Looper looper = thread.getLooper();
        mCleanupHandler = new Handler(looper);
        mCleanupHandler.post(reduceCapacityRunnable);
    }

    public File getCacheDir()
    {
        return new File(mContext.getFilesDir(), "mp4");
    }

    public File getAbsoluteFilePath(String fileName)
    {
        return new File(getCacheDir(), fileName);
    }

    public boolean fileIsCached(String videoRequestString)
    {
        File file = getAbsoluteFilePath(videoRequestString);
        return file.exists();
    }

    /**
     * A fresh modification time puts the file inside the 15- and 5-minute windows, so trims skip
     * it.
     */
    public void updateLastModified(String videoRequestString)
    {
        File file = getAbsoluteFilePath(videoRequestString);
        file.setLastModified(System.currentTimeMillis());
    }

    public void cleanup()
    {
        mCleanupHandler.post(reduceCapacityRunnable);
    }

    public File cacheData(byte[] data, String filename) throws IOException
    {
        File cacheDirectory = getCacheDir();
        File cachedVideoChunk = new File(cacheDirectory, filename);

        // An existing file with the same name is overwritten; the finally block flushes and closes
        // even if write throws.
        FileOutputStream fileStream = new FileOutputStream(cachedVideoChunk);
        try
        {
            fileStream.write(data);
        }
        finally
        {
            fileStream.flush();
            fileStream.close();
        }

        return cachedVideoChunk;
    }

    public byte[] retrieveData(String filename) throws IOException
    {
        File file = getAbsoluteFilePath(filename);
        if (!file.exists())
            return null;

        // The array is sized from the length at check time; the loop reads until full or end of
        // file. A file deleted by a trim after the exists check makes the open throw
        // FileNotFoundException.
        byte[] bytes = new byte[(int) file.length()];

        FileInputStream fis = new FileInputStream(file);
        try
        {
            // Read in the bytes
            int offset = 0;
            int count;
            while (offset < bytes.length && (count = fis.read(bytes, offset, bytes.length - offset)) != -1)
                offset += count;
        }
        finally
        {
            fis.close();
        }

        return bytes;
    }

    /**
     * Adds only regular files directly inside dir; a null listing (for example a missing folder)
     * gives 0.
     */
    private long getDirSize(File dir)
    {
        long size = 0;
        File[] files = dir.listFiles();
        if (files != null)
            for (File file : files)
                if (file.isFile())
                    size += file.length();
        return size;
    }


    Runnable reduceCapacityRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            long size = getDirSize(getCacheDir());
            File[] files = getCacheDir().listFiles();
            if (files != null)
            {
                List<File> sortedFileList = Arrays.asList(files);
                // sort by ascending last modified (oldest first)
                Collections.sort(sortedFileList, new Comparator<File>()
                {
                    @Override
                    public int compare(File f1, File f2)
                    {
                        return Long.valueOf(f1.lastModified()).compareTo(f2.lastModified());
                    }
                });

                for (File file : sortedFileList)
                {
                    // Delete file if over 15 minutes and prevent deleting files currently in use.
                    if (file.lastModified() > System.currentTimeMillis() - 15 * 60 * 1000)
                        break;
                    size -= file.length();
                    Timber.d("deleting(1) " + file.getName());
                    file.delete();
                }

                if (size > MAX_SIZE)
                {
                    for (File file : sortedFileList)
                    {
                        // Deleted files are still in the list, so exists skips those removed by
                        // the first pass.
                        if (file.exists())
                        {
                            // Delete file if over 5 minutes and prevent deleting files currently in use.  Also catch the
                            // case that the file has been deleted already.
                            if (file.lastModified() > System.currentTimeMillis() - 5 * 60 * 1000)
                                return;
                            size -= file.length();
                            Timber.d("deleting(2) " + file.getName());
                            file.delete();
                            if (size < MAX_SIZE)
                                break;
                        }
                    }
                }
            }
        }
    };



}
