package com.meldetec.teloletbusshd;

import android.graphics.drawable.BitmapDrawable;

/**
 * Interface definition for a callback to be invoked when a bitmap is loaded.
 */
public interface BitmapLoadListener {
    
    /**
     * Handles image load result data.
     * 
     * @param image loaded bitmap drawable
     */
    public void onBitmapLoaded(BitmapDrawable image);

}
