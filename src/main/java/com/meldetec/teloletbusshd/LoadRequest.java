package com.meldetec.teloletbusshd;

/**
 * Represents a queued image load request. A null request tells the
 * worker to exit.
 */
final class LoadRequest {
    
    /**
     * Creates a new LoadRequest.
     * 
     * @param loader associated ImageLoader instance
     * @param url bitmap URL
     * @param listener bitmap load callback
     */
    public LoadRequest(ImageLoader loader, String url, BitmapLoadListener listener) {
        // The listener may be null; both delivery tasks skip the callback in that case.
        this.loader = loader;
        this.url = url;
        this.listener = listener;
    }
    
    final String url;
    final BitmapLoadListener listener;
    final ImageLoader loader;

}
