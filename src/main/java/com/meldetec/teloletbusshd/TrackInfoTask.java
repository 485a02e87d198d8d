package com.meldetec.teloletbusshd;

/**
 * Shows the track information dialog without extra track details.
 */
final class TrackInfoTask implements Runnable {
    
    final Audio156603 audio;
    final AudioItem item;
    
    TrackInfoTask(Audio156603 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // Same display path as the info callback but with every detail empty; only title and
        // description come from the item.
        audio.removeDialog(Audio156603.DIALOG_GETTING_TRACK_INFO);
        audio.infoTask = null;
        audio.trackInfoItem = null;

        audio.trackInfoTitle = item.getTitle();
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getDescription();
        audio.showingTrackInfo = true;
        
        audio.showDialog(Audio156603.DIALOG_TRACK_INFO);
    }
    
}
