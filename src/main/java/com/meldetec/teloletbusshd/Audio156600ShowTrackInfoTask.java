/*
 * A Runnable that carries an item and its stream metadata to the activity. When run, it swaps the
 * track-info progress dialog for the info dialog.
 */
package com.meldetec.teloletbusshd;

/**
 * Shows the track information dialog for a loaded track.
 */
final class Audio156600ShowTrackInfoTask implements Runnable {
    
    final Audio156600 audio;
    final AudioItem item;
    final StreamMetadata info;
    
    Audio156600ShowTrackInfoTask(Audio156600 audio, AudioItem item, StreamMetadata info) {
        this.audio = audio;
        this.item = item;
        this.info = info;
    }

    @Override
    public final void run() {
        // Track info is stored and refreshed before the track info dialog is shown, so the dialog
        // opens with this track's values.
        audio.removeDialog(Audio156600.DIALOG_TRACK_INFO_PROGRESS);
        audio.setTrackInfo(item, info);
        audio.showingTrackInfo = true;
        audio.showDialog(Audio156600.DIALOG_TRACK_INFO);
    }
    
}
