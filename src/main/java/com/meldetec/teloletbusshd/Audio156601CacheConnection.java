package com.meldetec.teloletbusshd;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Tracks the cache service binding for Audio156601.
 */
final class Audio156601CacheConnection
  implements ServiceConnection
{
  final Audio156601 audio;

  Audio156601CacheConnection(Audio156601 paramAudio156601)
  {
    this.audio = paramAudio156601;
  }

  @Override
  public final void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder)
  {
    this.audio.cacheService = ((AudioCacheService)((CacheBinder)paramIBinder).getService());
    this.audio.audioBound = true;
    // Selects this screen's own cache file; Audio156600 uses a different name.
    this.audio.cacheService.switchCache("Audio156601_cache.dat");
  }

  @Override
  public final void onServiceDisconnected(ComponentName paramComponentName)
  {
    // Leaves cacheService as is; only audioBound drops.
    this.audio.audioBound = false;
  }
}
