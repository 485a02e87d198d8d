/*
 * Reconciles Audio156601 with the audio service once bound: keeps the service, refreshes the seek
 * bar and the paused blink, settles the shared playlist, may start playback, and finally restores
 * modes.
 */
package com.meldetec.teloletbusshd;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio156601ServiceConnection
  implements ServiceConnection
{
  final Audio156601 audio;

  Audio156601ServiceConnection(Audio156601 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void onServiceConnected(ComponentName name, IBinder service)
  {
    this.audio.audioService = ((AudioService)((CacheBinder)service).getService());
    this.audio.serviceConnected = true;
    this.audio.updateSeekBar();
    if (this.audio.audioService.getState() == PlayerState.Paused)
      this.audio.startProgressBlink();
    if ((this.audio.playlist != null) && (this.audio.audioService != null))
    {
      Playlist servicePlaylist = this.audio.audioService.getPlaylist();
      // A missing service playlist and an empty one both fall to the else branch, where the
      // service takes the screen's playlist.
      if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
      {
        // On a match, the screen and adapter switch to the service's playlist object; a mismatch
        // keeps the screen's own list.
        if (this.audio.playlist.matches(servicePlaylist))
        {
          this.audio.playlist = servicePlaylist;
          this.audio.audioService.syncPlaylist();
          PlaylistAdapter adapter = (PlaylistAdapter)this.audio.getListAdapter();
          if (adapter != null)
            adapter.setPlaylist(servicePlaylist);
        }
      }
      else
      {
        this.audio.audioService.setPlaylist(this.audio.playlist);
        this.audio.audioService.syncPlaylist();
      }
      if (this.audio.needsListRefresh)
      {
        // Track 0 starts only when the service is idle, or is stopped holding another playlist;
        // the flag is reset regardless, so one request acts once.
        if (this.audio.audioService.isIdle() || (this.audio.audioService.isStopped() && !this.audio.playlist.matches(this.audio.audioService.getPlaylist())))
          this.audio.playTrack(0);
        this.audio.needsListRefresh = false;
      }
    }
    this.audio.restoreModes();
  }

  @Override
  public final void onServiceDisconnected(ComponentName name)
  {
    this.audio.serviceConnected = false;
  }
}
