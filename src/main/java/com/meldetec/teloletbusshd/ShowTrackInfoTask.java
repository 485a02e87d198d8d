/*
 * Runnable that completes a track info lookup on audio: it removes the getting-info dialog, hands
 * the item and its StreamMetadata to setTrackInfo, marks track info as showing and then opens the
 * track info dialog.
 */
package com.meldetec.teloletbusshd;

/**
 * Shows the track information dialog for a loaded track.
 */
final class ShowTrackInfoTask implements Runnable {
    
    final Audio156603 audio;
    final AudioItem item;
    final StreamMetadata info;
    
    ShowTrackInfoTask(Audio156603 audio, AudioItem item, StreamMetadata info) {
        this.audio = audio;
        this.item = item;
        this.info = info;
    }
    
    @Override
    public final void run() {
        // Track info is stored and refreshed before the track info dialog is shown, so the dialog
        // opens with this track's values.
        audio.removeDialog(Audio156603.DIALOG_GETTING_TRACK_INFO);
        audio.setTrackInfo(item, info);
        audio.showingTrackInfo = true;
        audio.showDialog(Audio156603.DIALOG_TRACK_INFO);
    }
    
}
