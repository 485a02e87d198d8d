package com.meldetec.teloletbusshd;

/**
 * Shows the track information dialog without extra track details.
 */
final class TrackInfoTask implements Runnable {
    
    final Audio156598 audio;
    final AudioItem item;
    
    TrackInfoTask(Audio156598 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // Same display path as the info callback but with every detail empty; only title and file
        // name come from the item.
        audio.removeDialog(3);
        audio.releaseTrackInfoTask();
        audio.resetTrackInfoState();

        audio.trackTitle = item.getTitle();
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackGenre = "";
        audio.trackComment = "";
        audio.trackFile = item.getFileName();
        audio.refreshTrackInfo();
        audio.showingTrackInfo = true;
        
        audio.showDialog(2);
    }
    
}
