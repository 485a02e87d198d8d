package com.meldetec.teloletbusshd;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * This class implements a basic memory cache for bitmaps.
 */
public final class MemoryImageCache implements ImageCache {
    
    /**
     * Stores cached bitmaps. Values are Java soft references so they can
     * be garbage collected if memory is needed.
     */
    private final HashMap<String, SoftReference<Bitmap>> cache =
            new HashMap<String, SoftReference<Bitmap>>();

    /**
     * Accesses bitmap from the cache.
     * 
     * @param url URL used as the key in the cache for this bitmap
     * 
     * @return bitmap
     */
    @Override
    public final Bitmap getBitmap(String url) {
        // Returns null once the soft reference has been cleared, even while containsBitmap still
        // reports the url as cached.
        return cache.get(url).get();
    }

    /**
     * Saves a bitmap in the cache.
     * 
     * @param url URL used as the key in the cache for this bitmap
     * @param bitmap image data
     */
    @Override
    public final void putBitmap(String url, Bitmap bitmap) {
        // Replaces any earlier entry for the same url.
        cache.put(url, new SoftReference<Bitmap>(bitmap));
    }
    
    /**
     * Returns true if bitmap is cached.
     */
    @Override
    public final boolean containsBitmap(String url) {
        // True only means an entry exists; its bitmap may already be collected, so LoadTask also
        // checks getBitmap for null.
        return cache.containsKey(url);
    }
    
}
