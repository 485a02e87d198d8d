package com.meldetec.teloletbusshd;

/**
 * Shows the track information dialog for a loaded track.
 */
final class PlayTrackTask implements Runnable {
    
    final Audio156598 audio;
    final AudioItem item;
    final TrackMetadata info;
    
    PlayTrackTask(Audio156598 audio, AudioItem item, TrackMetadata info) {
        this.audio = audio;
        this.item = item;
        this.info = info;
    }
    
    @Override
    public final void run() {
        // Track info is stored and refreshed before dialog 2 is shown, so the dialog opens with
        // this track's values.
        audio.removeDialog(3);
        audio.setTrackInfo(item, info);
        audio.refreshTrackInfo();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        audio.onTrackInfoShown(item.getName());
    }
    
}
