package com.meldetec.teloletbusshd;

/**
 * Callback invoked when track information is retrieved and ready
 * for display.
 */
final class TrackInfoListener implements TrackInfoCallback {
    
    final Audio156598 audio;
    final AudioItem item;
    
    TrackInfoListener(Audio156598 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Show track information
        audio.removeDialog(3);
        audio.releaseTrackInfoTask();
        
        audio.trackTitle = item.getTitle();
        // A null info still shows the dialog, with empty artist, album and genre.
        if (info != null) {
            audio.trackArtist = info.getArtist();
            audio.trackAlbum = info.getAlbum();
            audio.trackGenre = info.getGenre();
        } else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackGenre = "";
        }
        // The comment field is always cleared; this callback supplies no comment.
        audio.trackComment = "";
        audio.trackFile = item.getFileName();
        audio.refreshTrackInfo();
        audio.showingTrackInfo = true;
        audio.resetTrackInfoState();
        
        audio.showDialog(2);
    }
    
}
