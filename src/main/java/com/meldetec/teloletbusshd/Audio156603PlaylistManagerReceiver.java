/*
 * Swaps in the playlist the manager produced while keeping Audio156603's stored repeat and
 * playlist modes. It then syncs the list, refreshes the list and indicators, and passes the list
 * to the audio service only when the service is bound and either has no playlist or was playing
 * the list being replaced. A load also saves the list and restores the seek bar and the pause
 * blink. An expansion only hides the refresh progress afterwards. A missing saved list triggers
 * expandPlaylist, and an expansion error hides the progress.
 */
package com.meldetec.teloletbusshd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies the playlist manager's load, expand and error results to the activity.
 */
public class Audio156603PlaylistManagerReceiver extends BroadcastReceiver
{
	final Audio156603 activity;
	
	public Audio156603PlaylistManagerReceiver(Audio156603 activity)
	{
		this.activity = activity;
	}
	
	@Override
    public void onReceive(Context context, Intent intent)
    {
    	String action = intent.getAction();
    	
        if("com.meldetec.teloletbusshd.Audio156603.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
        {
        	// Reduces to: the service is connected and its playlist is null or matches the
        	// activity's list. It is evaluated before activity.playlist is replaced, so it
        	// compares against the old list.
        	boolean trackIsPlaying =
        			(activity.audioService != null) && (((activity.audioService == null || activity.audioService.getPlaylist() == null
        					|| (activity.audioService.getPlaylist() != null && activity.audioService.getPlaylist().matches(activity.playlist)))));
        	
        	// The stored modes override whatever the loaded or expanded playlist carried.
        	RepeatMode repeatMode = activity.getRepeatMode();
        	PlaylistMode playlistMode = activity.getPlaylistMode();

        	// Taken from the manager's static accessor, not from the intent. A null result leaves
        	// the old list and the UI as they are.
        	Playlist playlist = Audio156603_PlaylistManager.getCurrentPlaylist();

        	if(playlist != null) {
				
				// The modes are applied to the new object right after the swap, so
				// syncServicePlaylist receives the list with its modes already set.
				activity.playlist = playlist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);
				
				activity.syncServicePlaylist(activity.playlist);
				// starts a track-info fetch that waited for the playlist
				if(activity.trackInfoItem != null && activity.infoTask == null)
				{
					activity.showDialog(Audio156603.DIALOG_GETTING_TRACK_INFO);
				}
				activity.refreshList(activity.getListView());
				activity.updateIndicators();
				// A loaded playlist is saved straight back.
				activity.savePlaylist();
				
				// Example: the service is bound and playing list A while the activity showed list
				// A, so they match and the new list goes to the service. If the service was
				// playing list B, it keeps B.
				if(trackIsPlaying)
				{
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.syncPlaylist();
				}
				
				// Runs whether or not the service took the list.
				activity.updateSeekBar();
				
				// The blink restarts only when this activity's list is the active one and the
				// service is paused.
				if(activity.audioService != null && activity.isPlaylistActive()
						&& activity.audioService.getState() == PlayerState.Paused) {
					if(activity.progressHelper != null) {
						activity.progressHelper.start();
					}
				}
        	}
        }
		
        else if("com.meldetec.teloletbusshd.Audio156603.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
        {
        	// No saved playlist
        	activity.expandPlaylist();
        }
        
        else if("com.meldetec.teloletbusshd.Audio156603.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
        {
        	// Same test as for a load, again made before the activity's playlist is replaced.
        	boolean trackIsPlaying =
        			(activity.audioService != null) && (((activity.audioService == null || activity.audioService.getPlaylist() == null
        					|| (activity.audioService.getPlaylist() != null && activity.audioService.getPlaylist().matches(activity.playlist)))));

        	RepeatMode repeatMode = activity.getRepeatMode();
        	PlaylistMode playlistMode = activity.getPlaylistMode();
        	
        	Playlist playlist = Audio156603_PlaylistManager.getCurrentPlaylist();

        	if(playlist != null) {
				
				activity.playlist = playlist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);
				
				activity.syncServicePlaylist(activity.playlist);
				// starts a track-info fetch that waited for the playlist
				if(activity.trackInfoItem != null && activity.infoTask == null)
				{
					activity.showDialog(Audio156603.DIALOG_GETTING_TRACK_INFO);
				}
				activity.refreshList(activity.getListView());
				activity.updateIndicators();
				
				// An expanded list is not saved here and gets no seek bar or blink update, unlike
				// a loaded one.
				if(trackIsPlaying)
				{
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.syncPlaylist();
				}
        	}
        	
        	// Progress is hidden even when the manager produced no playlist.
        	activity.hideRefreshProgress();
        }

        else if("com.meldetec.teloletbusshd.Audio156603.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
        {
        	// Nothing to do
        }
        else if("com.meldetec.teloletbusshd.Audio156603.PlaylistManager.broadcast.ERROR".equals(action))
        {
			String statusName = 
					intent.getStringExtra("com.meldetec.teloletbusshd.PlaylistManager.extra.STATUS");
			if(statusName != null)
			{
	        	// valueOf throws on an unknown status name. Only ERROR_EXPANDING changes the UI.
	        	PlaylistStatus status =
	        			PlaylistStatus.valueOf(statusName);
	        	
	        	switch(status)
	        	{
	        		case ERROR_EXPANDING:
						activity.hideRefreshProgress();
			        	break;
	
	        		default:
	        			break;
	        	}
			}
        }
    }
}
