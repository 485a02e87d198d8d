package com.meldetec.teloletbusshd;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * Delivers a cached bitmap through the loader's handler.
 */
final class DeliverCachedTask implements Runnable {
    
    final LoadRequest request;
    final LoadTask task;
    
    DeliverCachedTask(LoadTask task, LoadRequest request) {
        this.task = task;
        this.request = request;
    }

    /**
     * Passes the cached bitmap to the request's listener.
     */
    @Override
    public final void run() {
        if (null != request.listener) {
            // The bitmap is read again because the soft reference may have been cleared since the
            // load task checked it; then nothing is delivered.
            Bitmap cachedBitmap = task.loader.cache.getBitmap(request.url);
            if (null != cachedBitmap) {
                request.listener.onBitmapLoaded(new BitmapDrawable(cachedBitmap));
            }
        }
    }

}
