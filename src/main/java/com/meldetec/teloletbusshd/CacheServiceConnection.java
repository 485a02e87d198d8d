package com.meldetec.teloletbusshd;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Interface to connect our activity to the cache manager service.
 */
final class CacheServiceConnection implements ServiceConnection {
    
    final Audio156598 audio;
    
    CacheServiceConnection(Audio156598 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        // The binder is cast to CacheBinder, and the bound flag is set before switchCache is
        // called.
        audio.cacheService = (AudioCacheService)((CacheBinder)service).getService();
        audio.cacheServiceBound = true;
        audio.cacheService.switchCache("Audio156598_cache.dat");
        Audio156598.isDebug();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        // The flag is cleared before the activity is notified, so the callback sees the cache as
        // unbound.
        audio.cacheServiceBound = false;
        audio.onCacheDisconnected();
        Audio156598.isDebug();
    }
    
}
