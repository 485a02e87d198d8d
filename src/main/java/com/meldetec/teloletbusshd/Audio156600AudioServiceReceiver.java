/*
 * Turns audio service broadcasts into UI updates on the owning Audio156600. A state change sets
 * the play/pause buttons, the progress blink and the seek bar. A position change moves the bar and
 * the time label, new now-playing text sets the title, and an error shows its message as the
 * title. Everything is gated on isPlayingPlaylist, so updates for another list never reach these
 * controls. The receiver keeps no state beyond the activity reference and works only through the
 * activity's fields and methods.
 */
package com.meldetec.teloletbusshd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Updates the activity's controls from AudioService broadcasts.
 */
public class Audio156600AudioServiceReceiver extends BroadcastReceiver {

    /**
     * Set once in the constructor; every UI change goes through it.
     */
    final Audio156600 activity;

    public Audio156600AudioServiceReceiver(Audio156600 parentActivity) {
        super();
        activity = parentActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The action picks one of five branches; a null or unknown action matches none and changes
        // nothing.
        String action = intent.getAction();

        // Every broadcast is ignored unless this list is the one the service is playing.
        if(activity.isPlayingPlaylist()) {
            // in a playlist, keep UI in sync with the audio service
            if("com.meldetec.teloletbusshd.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.meldetec.teloletbusshd.extra.STATE");
                // The STATE extra must be a PlayerState name; valueOf throws on null or any other
                // string.
                PlayerState state = PlayerState.valueOf(stateName); // for switch

                switch(state) {
                // Preparing zeroes the bar and the time so the new track starts from the left. The
                // title comes from the service only while the service is bound.
                case Preparing:
                    if(activity.audioService != null) {
                        activity.setTrackTitle(activity.audioService.getNowPlayingText());
                    }
                    activity.updatePlayPauseButtons(true);
                    activity.stopProgressBlink();
                    if(activity.seekBar != null) {
                        activity.seekBar.setProgress(0);
                    }
                    activity.setCurrentTime("0:00");
                    break;

                case Stopped:
                    activity.resetSeekBar();
                    activity.updatePlayPauseButtons(false);
                    activity.stopProgressBlink();
                    // The title is cleared unless it already shows the "no track" text.
                    if((activity.statusText != null) && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                        activity.setTrackTitle("");
                    }
                    break;

                // Playing takes the position from updateSeekBar rather than from the intent.
                case Playing:
                    activity.updateSeekBar();
                    activity.updatePlayPauseButtons(true);
                    activity.stopProgressBlink();
                    break;

                // Paused is the only state that starts the blink; the other three stop it.
                case Paused:
                    activity.updatePlayPauseButtons(false);
                    activity.startProgressBlink();
                    break;

                default:
                    break;
                }

                // update the selection state of list items
                BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if("com.meldetec.teloletbusshd.broadcast.POSITION_CHANGED".equals(action)) {

                // update the seekbar to indicate the current position in the current track
                if(activity.seekBar != null) {
                    // A missing extra reads as position 0.
                    int currentPosition = intent.getIntExtra("com.meldetec.teloletbusshd.extra.SEEK_POSITION", 0);
                    // The bar and the label take the same value, so they cannot disagree.
                    activity.seekBar.setProgress(currentPosition);
                    activity.setCurrentTime(TimeFormatter.format(currentPosition));
                }

            } else if("com.meldetec.teloletbusshd.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                // Held as a CharSequence so the replacement strings below fit the same variable;
                // toString turns it back into a String for setTrackTitle.
                CharSequence nowPlayingText = intent.getStringExtra("com.meldetec.teloletbusshd.extra.NOW_PLAYING_TEXT");
                // Empty text shows "no track". While stopped, other text is blanked unless the
                // title already shows "no track".
                if((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = activity.getString(R.string.no_track);
                } else {
                    // Example: while stopped with the title showing "Song A", new text "Song B"
                    // becomes an empty title. If the title already shows the no_track text, "Song
                    // B" is shown.
                    if((activity.audioService != null) && (activity.audioService.getState() == PlayerState.Stopped) && (activity.statusText != null) && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                activity.setTrackTitle(nowPlayingText.toString());

            } else if("com.meldetec.teloletbusshd.broadcast.TRACK_CHANGED".equals(action)) {
                // track changes need no update here

            } else if("com.meldetec.teloletbusshd.broadcast.ERROR".equals(action)) {

                // errors come through this
                String errorString = intent.getStringExtra("com.meldetec.teloletbusshd.extra.ERROR_MESSAGE");
                // A missing message leaves the current title in place.
                if(errorString != null) {
                    activity.setTrackTitle(errorString);
                }
            }
        }
    }

}
