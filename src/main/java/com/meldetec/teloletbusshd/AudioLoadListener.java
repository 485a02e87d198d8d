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
        // Only ERROR_IO and ERROR_PARSE record the url in lastFailedUri; other codes are ignored.
        switch (errorCode) {
            case StreamInfoTask.ERROR_PARSE:
            case StreamInfoTask.ERROR_IO:
                audio.lastFailedUri = url;
                break;
        }
    }

}
