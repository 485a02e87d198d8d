/*
 * Reacts to the playlist manager's results for Audio156600. A loaded or expanded list replaces the
 * activity's playlist but keeps the user's repeat and shuffle modes. It then refreshes the list
 * view and indicators, and goes to the service only when the service had no playlist or was
 * playing the list being replaced. A failed load falls back to expandPlaylist. Expansion results
 * and expansion errors both hide the refresh progress.
 */
package com.meldetec.teloletbusshd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies playlists loaded or expanded by Audio156600_PlaylistManager to the activity and, when
 * appropriate, the service.
 */
public class Audio156600PlaylistManagerReceiver extends BroadcastReceiver {

    final Audio156600 activity;

    public Audio156600PlaylistManagerReceiver(Audio156600 parentActivity) {
        super();
        activity = parentActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Only the two actions that swap the list set this to anything but false.
        boolean replacePlaylist = false;

        if("com.meldetec.teloletbusshd.Audio156600.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

            // the service gets the new playlist only if it is playing this one or none
            replacePlaylist =
                    ((activity.audioService != null)
                            && ((activity.audioService.getPlaylist() == null)
                            || activity.audioService.getPlaylist().matches(activity.playlist)));
            // The modes are read before the swap, so the new list takes the user's stored modes.
            RepeatMode repeatMode = activity.getRepeatMode();
            PlaylistMode shuffleMode = activity.getShuffleMode();

            // The list comes from the manager's static accessor, not from the intent. A null
            // result leaves the old list, the UI and the service untouched.
            Playlist newPlaylist = Audio156600_PlaylistManager.getCurrentPlaylist();
            if(newPlaylist != null) {

                // The previous list object is dropped from the activity here, and the modes read
                // before the swap are applied to the new one next.
                activity.playlist = newPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(shuffleMode);

                activity.syncPlaylist(activity.playlist);
                // starts a track-info fetch that waited for the playlist
                if((activity.pendingItem != null) && (activity.infoTask == null)) {
                    activity.showDialog(Audio156600.DIALOG_TRACK_INFO_PROGRESS);
                }

                // update the ListView so the user can see it
                activity.populateList(activity.getListView());
                activity.updateIndicators();

                // A loaded list is saved again; expanded lists are saved by the manager through
                // SAVE_AFTER_EXPANDING.
                activity.savePlaylist();

                // replacePlaylist was computed against the old list. A service playing some other
                // list therefore keeps it, even though the activity now shows the new one.
                if(replacePlaylist) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.syncPlaylist();
                }

                // and adjust our current state
                activity.updateSeekBar();
                if((activity.audioService != null) && activity.isPlayingPlaylist()
                        && (activity.audioService.getState() == PlayerState.Paused)) {
                    activity.startProgressBlink();
                }
            }
        } else if("com.meldetec.teloletbusshd.Audio156600.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // A list that could not be loaded is rebuilt from resources.
            activity.expandPlaylist();
        } else if("com.meldetec.teloletbusshd.Audio156600.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

            // the service gets the new playlist only if it is playing this one or none
            replacePlaylist =
                    ((activity.audioService != null)
                            && ((activity.audioService.getPlaylist() == null)
                            || activity.audioService.getPlaylist().matches(activity.playlist)));
            // Same order as for a loaded list: the modes are read before the activity's playlist
            // is replaced.
            RepeatMode repeatMode = activity.getRepeatMode();
            PlaylistMode shuffleMode = activity.getShuffleMode();

            Playlist newPlaylist = Audio156600_PlaylistManager.getCurrentPlaylist();
            // Even when this is null, the refresh progress is still hidden after the branch.
            if(newPlaylist != null) {
                activity.playlist = newPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(shuffleMode);

                activity.syncPlaylist(activity.playlist);
                // starts a track-info fetch that waited for the playlist
                if((activity.pendingItem != null) && (activity.infoTask == null)) {
                    activity.showDialog(Audio156600.DIALOG_TRACK_INFO_PROGRESS);
                }

                // update the ListView so the user can see it
                activity.populateList(activity.getListView());
                activity.updateIndicators();

                // Unlike a loaded list, an expanded one is not saved here, and no seek bar or
                // blink update follows.
                if(replacePlaylist) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.syncPlaylist();
                }
            }

            // turn off the progress indicator
            activity.hideRefreshProgress();

        } else if("com.meldetec.teloletbusshd.Audio156600.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            // nothing to do once the playlist is saved

        } else if("com.meldetec.teloletbusshd.Audio156600.PlaylistManager.broadcast.ERROR".equals(action)) {

            // only on expansion errors do we need to act
            String statusName = intent.getStringExtra("com.meldetec.teloletbusshd.PlaylistManager.extra.STATUS");
            // A missing status is ignored.
            if(statusName != null) {
                // The STATUS extra must be a PlaylistStatus name; valueOf throws otherwise.
                PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                // Only an expansion error stops the refresh progress; every other status leaves
                // the UI as it is.
                switch(status) {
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
