package org.ta.easy.utils;

import android.graphics.Bitmap;

import androidx.collection.LruCache;

/**
 * LRU bitmap cache, one per instance, with a budget of one eighth of the heap measured in
 * kilobytes.
 */
abstract class BitmapUtilCache
{
    private LruCache<String, Bitmap> mMemoryCache;

    BitmapUtilCache()
    {
        /*
         * Get max available VM memory, exceeding this amount will throw an
         * OutOfMemory exception. Stored in kilobytes as LruCache takes an
         * int in its constructor.
         */
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // Example: a 256 MB max heap gives 262144 KB, so the cache holds 32768 KB.
        final int cacheSize = maxMemory / 8;      // Use one eighth of the available memory for this memory cache.

        /*
         * Initialize the cache, providing all type parameters.
         */
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize)
        {
            // Sizes must be in KB to match the budget. Bitmaps under 1 KB count as 0.
            protected int sizeOf(String key, Bitmap bitmap)
            {
                // The cache size will be measured in kilobytes rather than number of items.
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    /**
     * The first bitmap stored under a key wins. Later adds with that key are ignored.
     */
    void addBitmapToMemoryCache(String key, Bitmap bitmap)
    {
        if(getBitmapFromMemCache(key) == null)
            mMemoryCache.put(key, bitmap);
    }

    Bitmap getBitmapFromMemCache(String key)
    {
        return mMemoryCache.get(key);
    }
}
