package com.meldetec.teloletbusshd;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds this screen to AudioService and reconciles the two playlists once the service is up. The
 * binder must be a CacheBinder, or the cast throws.
 */
final class Audio156600ServiceConnection
  implements ServiceConnection
{
  final Audio156600 audio;

  Audio156600ServiceConnection(Audio156600 paramAudio156600)
  {
    this.audio = paramAudio156600;
  }

  @Override
  public final void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder)
  {
    // Assigned first, because every call below reads audioService.
    this.audio.audioService = ((AudioService)((CacheBinder)paramIBinder).getService());
    this.audio.serviceConnected = true;
    this.audio.updateSeekBar();
    Audio156600.access$4000();
    if (this.audio.audioService.getState() == PlayerState.Paused)
      Audio156600.access$6800(this.audio);
    if ((this.audio.playlist != null) && (this.audio.audioService != null))
    {
      Playlist localPlaylist = this.audio.audioService.getPlaylist();
      // A non-empty service playlist is used only if it matches this screen's; then both share the
      // service's instance. A mismatch leaves both as they are.
      if ((localPlaylist != null) && (localPlaylist.size() != 0))
      {
        if (this.audio.playlist.matches(localPlaylist))
        {
          this.audio.playlist = localPlaylist;
          this.audio.audioService.initPlaylist();
          AudioService localAudioService2 = this.audio.audioService;
          localAudioService2.setClientId(Audio156600.access$4800());
          Audio156600.access$4800();
          PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)this.audio.getListAdapter();
          if (localPlaylistAdapter != null)
            localPlaylistAdapter.setPlaylist(localPlaylist);
        }
      }
      else
      {
        // A missing or empty service playlist is replaced by this screen's.
        this.audio.audioService.setPlaylist(this.audio.playlist);
        this.audio.audioService.initPlaylist();
        AudioService localAudioService = this.audio.audioService;
        localAudioService.setClientId(Audio156600.access$4800());
      }
      Audio156600.access$4800();
      // The pending refresh runs only after the playlists are settled.
      if (this.audio.refreshPending)
      {
        Audio156600.access$7600(this.audio);
        Audio156600.access$7700(this.audio);
      }
    }
    Audio156600.access$7100(this.audio);
  }

  @Override
  public final void onServiceDisconnected(ComponentName paramComponentName)
  {
    // Only the flag is cleared; this method leaves audioService pointing at the old service.
    this.audio.serviceConnected = false;
  }
}
