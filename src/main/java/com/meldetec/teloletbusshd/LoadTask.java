package com.meldetec.teloletbusshd;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.io.IOException;
import java.io.InputStream;

/**
 * Long-running task that loads a queue of bitmaps from the app's assets.
 */
final class LoadTask implements Runnable {
    
    final ImageLoader loader;
    
    private LoadTask(ImageLoader loader) {
        this.loader = loader;
    }

    LoadTask(ImageLoader loader, byte marker) {
        this(loader);
    }

    /**
     * Extracts requests from the queue and loads their bitmaps until the
     * queue is empty.
     */
    @Override
    public final void run() {
        // Holding this task's monitor keeps two runs of the same task from draining the queue at
        // once.
        synchronized (this) {
            while (loader.queue.size() > 0) {
                // Requests are taken in order from index 0; a null entry ends the worker even if
                // requests remain behind it.
                LoadRequest request = loader.queue.remove(0);
                if (null == request) {
                    return;
                }
                
                // Cached image that we already had
                //
                if (loader.cache.containsBitmap(request.url)
                        && null != loader.cache.getBitmap(request.url)) {
                    // A cache hit skips the asset read, and delivery is posted to the handler
                    // instead of being called on this thread.
                    loader.handler.post(new DeliverCachedTask(this, request));
                    continue;
                }
                Context context = null;
                if (loader.contextRef != null) {
                    context = loader.contextRef.get();
                }
                // Without a live context the request is dropped and its listener is never called.
                if (context != null) {
                    try {
                        InputStream stream = context.getResources().getAssets().open(request.url);
                        try {
                            Bitmap bmp = BitmapUtil.decode(stream);
                            // A bitmap that fails to decode is neither cached nor delivered.
                            if (null != bmp) {
                                // Cache the bitmap refs.
                                loader.cache.putBitmap(request.url, bmp);
                                // Deliver the bitmap through the loader's handler.
                                BitmapDrawable bmd = new BitmapDrawable(context.getResources(), bmp);
                                loader.handler.post(new DeliverDrawableTask(this, request, bmd));
                            }
                        } finally {
                            // Runs even if decoding throws, so the asset stream is always closed.
                            stream.close();
                        }
                    } catch (IOException e) {
                        // Requests whose asset cannot be read are skipped
                    }
                }
            }
        }
    }

}
