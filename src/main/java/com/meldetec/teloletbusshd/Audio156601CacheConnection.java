/*
 * Receives the cache service binding for the Audio156601 screen and, once connected, stores the
 * service and selects the cache file named after this screen.
 */
package com.meldetec.teloletbusshd;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio156601CacheConnection
  implements ServiceConnection
{
  final Audio156601 audio;

  Audio156601CacheConnection(Audio156601 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void onServiceConnected(ComponentName name, IBinder service)
  {
    this.audio.cacheService = ((AudioCacheService)((CacheBinder)service).getService());
    this.audio.cacheBound = true;
    // Audio156600 passes its own file name, so each screen selects a separate cache file.
    this.audio.cacheService.switchCache("Audio156601_cache.dat");
  }

  @Override
  public final void onServiceDisconnected(ComponentName name)
  {
    // Leaves cacheService as is; only cacheBound drops.
    this.audio.cacheBound = false;
  }
}
