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
    this.audio.bindingActive = true;
    // Selects this screen's own cache file; Audio156600 uses a different name.
    this.audio.cacheService.switchCache("Audio156601_cache.dat");
    Audio156601.access$4800();
  }

  @Override
  public final void onServiceDisconnected(ComponentName paramComponentName)
  {
    // Leaves cacheService as is; only bindingActive drops.
    this.audio.bindingActive = false;
    Audio156601.access$7800(this.audio);
    Audio156601.access$4800();
  }
}
