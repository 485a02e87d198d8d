package com.meldetec.teloletbusshd;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Interface to connect the audio player to the player service. 
 */
final class PlayerServiceConnection implements ServiceConnection {
    
    final Audio156603 audio;
    
    PlayerServiceConnection(Audio156603 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        // The binder is cast to CacheBinder; any other binder type throws ClassCastException here.
        audio.audioService = (AudioService)((CacheBinder)service).getService();
        
        // Flag that the player service is bound
        audio.bound = true;

        audio.updateSeekBar();
        
        // Show the paused state if the service is paused
        if (audio.audioService.getState() == PlayerState.Paused) {
            audio.progressHelper.start();
        }
        
        // Restore active list if it changed
        if (audio.playlist != null) {
            if (audio.audioService != null) {
                Playlist nowPlaying = audio.audioService.getPlaylist();
                // An empty or missing service playlist means nothing has played yet, so the
                // activity's list is handed to the service.
                if (nowPlaying == null || 0 == nowPlaying.size()) {
                    // User has not yet started any music
                    audio.audioService.setPlaylist(audio.playlist);
                    audio.audioService.syncPlaylist();
                } else {
                    // User has started some music and possibly changed active playlist
                    if (audio.playlist.matches(nowPlaying)) {
                        audio.playlist = nowPlaying;
                        audio.audioService.syncPlaylist();
                        PlaylistAdapter playerListAdapter = (PlaylistAdapter)audio.getListAdapter();
                        if (playerListAdapter != null) {
                            playerListAdapter.setPlaylist(nowPlaying);
                        }
                    }
                }
                // Auto-play is attempted only when the activity has a playlist and the service
                // reference is set.
                if (audio.initialLoad) {
                    if (audio.audioService.isIdle() || audio.audioService.isStopped() && !audio.playlist.matches(audio.audioService.getPlaylist())) {
                        audio.playTrack(0);
                    }
                    audio.initialLoad = false;
                }
            }
        }

        // Update our UI based on service state.
        audio.updateIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        // Only the flag is cleared; audioService keeps its last reference.
        audio.bound = false;
    }
    
}
