package com.meldetec.teloletbusshd;

import android.graphics.Bitmap;

/**
 * Cache for bitmaps keyed by URL.
 */
public interface ImageCache {
    
    /**
     * Provides access to saved bitmaps (if any).
     */
    public Bitmap getBitmap(String url);

    /**
     * Allows saving bitmaps if supported.
     */
    public void putBitmap(String url, Bitmap bitmap);
    
    /**
     * Returns true if bitmap is cached.
     */
    public boolean containsBitmap(String url);
    
}
