/*
 * Keeps decoded bitmaps in memory under string keys and evicts the least recently used entries
 * once their total size passes an eighth of the heap limit.
 */
package com.valravik.android.inapp.imagedownload;

import android.graphics.Bitmap;
import android.util.LruCache;

public class PyzeImageCache {

    private LruCache<String, Bitmap> mMemoryCache;

    public PyzeImageCache() {
        // The limit and sizeOf are both in kilobytes, so the units match; a 256 MB heap gives
        // 262144 KB and a 32768 KB cache.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        final int cacheSize = maxMemory / 8;
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmapSizeInKb(key, bitmap);
            }

            protected int bitmapSizeInKb(String key, Bitmap bitmap) {
                // Integer division, so a bitmap under 1024 bytes counts as zero toward the limit.
                return (bitmap.getByteCount() / 1024);
            }
        };
    }

    /**
     * If the key is already present, the existing bitmap is kept and the new one is dropped.
     */
    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        if (getBitmapFromMemCache(key) == null) {
            mMemoryCache.put(key, bitmap);
        }
    }

    public Bitmap getBitmapFromMemCache(String key) {
        return mMemoryCache.get(key);
    }
}
