package com.meldetec.teloletbusshd;

/**
 * Listens for audio load events and updates display when the track
 * load completes.
 */
final class AudioLoadListener implements LookupListener {
    
    final Audio156603 audio;
    final AudioItem item;
    
    AudioLoadListener(Audio156603 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onResult(StreamMetadata result) {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int errorCode) {
        String message = "onError: " + errorCode + " for: " + url;
        // Only error codes -1 and -3 record the url in lastHtml; other codes are ignored.
        switch (errorCode) {
            case -3:
            case -1:
                audio.lastHtml = url;
                break;
        }
    }

}
