/*
 * Receives the cache service binding. On connect it stores the service from the binder, marks it
 * ready and switches it to its cache file; on disconnect it only clears the readiness flag.
 */
package com.meldetec.teloletbusshd;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Interface to connect our activity to the cache manager service.
 */
final class CacheServiceConnection implements ServiceConnection {
    
    final Audio156603 audio;
    
    CacheServiceConnection(Audio156603 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        // The cast requires the binder to be a CacheBinder whose service is an AudioCacheService;
        // otherwise it throws ClassCastException.
        audio.audioCacheService = (AudioCacheService)((CacheBinder)service).getService();
        audio.serviceReady = true;
        audio.audioCacheService.switchCache("Audio156598_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        // audioCacheService keeps its last reference here, so only serviceReady reports the
        // disconnect.
        audio.serviceReady = false;
    }
    
}
