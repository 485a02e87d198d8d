package com.meldetec.teloletbusshd;

import android.graphics.drawable.BitmapDrawable;

/**
 * Delivers a freshly loaded bitmap through the loader's handler.
 */
final class DeliverDrawableTask implements Runnable {
    
    final LoadRequest request;
    final BitmapDrawable drawable;
    final LoadTask task;
    
    DeliverDrawableTask(LoadTask task, LoadRequest request, BitmapDrawable drawable) {
        this.task = task;
        this.request = request;
        this.drawable = drawable;
    }

    /**
     * Passes the drawable to the request's listener.
     */
    @Override
    public final void run() {
        // Posted through the loader's handler, so the listener runs on that handler's thread; a
        // null listener discards the drawable.
        if (null != request.listener) {
            request.listener.onBitmapLoaded(drawable);
        }
    }

}
