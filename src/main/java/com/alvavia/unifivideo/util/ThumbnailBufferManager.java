/*
 * Holds thumbnails and other objects in one in-memory LRU cache keyed by string, and the app
 * shares one instance through from(). The no-argument constructor limits the cache by entry count
 * and leaves removed objects alone. The sized constructor limits it by bitmap bytes and recycles
 * each Bitmap or BitmapDrawable bitmap as it leaves. The add, get, remove and evict methods all
 * act on that single cache.
 */
package com.alvavia.unifivideo.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;

import com.alvavia.unifivideo.UnifiVideoApplication;

import timber.log.Timber;

public class ThumbnailBufferManager {

    public static ThumbnailBufferManager from(Context context) {
        return UnifiVideoApplication.from(context).getThumbnailBufferManager();
    }

    /**
     * Entry limit for the no-argument constructor, where each entry counts as size 1.
     */
    private static final int MAX_CACHE_COUNT = 50;

    private final LruCache<String, Object> bufferCache ;

    public ThumbnailBufferManager() {
        this.bufferCache = new LruCache<String, Object>(MAX_CACHE_COUNT){
            // Evicted entries are not recycled here
            @Override
            protected void entryRemoved(boolean evicted, String key, Object oldValue, Object newValue) {
            }
        };
    }

    /**
     * size is in megabytes, so 8 gives 8 * 1024 * 1024 = 8,388,608 bytes; it must stay below 2048,
     * since 2048 MB in bytes exceeds int range.
     */
    public ThumbnailBufferManager(int size) {
        this.bufferCache = new LruCache<String, Object>(size * 1024 * 1024){
            @Override
            protected int sizeOf(String key, Object value) {
                if (value instanceof Bitmap) {
                    return ((Bitmap) value).getByteCount();
                } else if (value instanceof BitmapDrawable) {
                    return ((BitmapDrawable)value).getBitmap().getByteCount();
                }
                return 0;
            }

            @Override
            protected void entryRemoved(boolean evicted, String key, Object oldValue, Object newValue) {
                //recycle
                if (oldValue != null) {
                    if (oldValue instanceof Bitmap) {
                        ((Bitmap) oldValue).recycle();
                    }
                    else if (oldValue instanceof BitmapDrawable) {
                        ((BitmapDrawable) oldValue).getBitmap().recycle();
                    }
                }
            }
        };
    }
    public Object getObjectFromCache(String key) {
        Timber.d("getObjectFromCache...key:%s ", key);
        if (null == bufferCache) {
            return null;
        }
        return bufferCache.get(key);
    }


    public void addObjectToCache(String key, Object object) {
        Timber.d("addObjectToCache...key: %s", key);
        // Null or empty keys and null objects are dropped without notice; LruCache itself would
        // throw on a null key or value.
        if (key == null || key.isEmpty() || object == null) {
            return;
        }
        bufferCache.put(key, object);
    }

    public void removeObjectFromCache(String key) {
        Timber.d("removeObjectFromCache...key: %s",key);
        if (key == null || key.isEmpty() || bufferCache == null) {
            return;
        } else {
            bufferCache.remove(key);
        }
    }

    public void evictAll(){
        Timber.d("evictAll...");
        if(bufferCache != null) {
            bufferCache.evictAll();
        }
    }

}
