package com.meldetec.teloletbusshd;

/**
 * Callback invoked when track information is retrieved and ready
 * for display.
 */
final class TrackInfoListener implements TagsListener {
    
    final Audio156603 audio;
    final AudioItem item;
    
    TrackInfoListener(Audio156603 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTags(TrackTags info) {
        // Show track information
        audio.removeDialog(Audio156603.DIALOG_GETTING_TRACK_INFO);
        audio.infoTask = null;
        
        audio.trackInfoTitle = item.getTitle();
        // A null info still shows the dialog, with empty artist, album and year.
        if (info != null) {
            audio.trackInfoArtist = info.getArtist();
            audio.trackInfoAlbum = info.getAlbum();
            audio.trackInfoYear = info.getYear();
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The comment field is always cleared; this callback supplies no comment.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getDescription();
        audio.showingTrackInfo = true;
        audio.trackInfoItem = null;
        
        audio.showDialog(Audio156603.DIALOG_TRACK_INFO);
    }
    
}
