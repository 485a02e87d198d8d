package com.meldetec.teloletbusshd;

final class Audio156600ItemInfoCallback
  implements TagsListener
{
  final Audio156600 audio;
  final AudioItem item;

  Audio156600ItemInfoCallback(Audio156600 paramAudio156600, AudioItem paramAudioItem)
  {
    this.audio = paramAudio156600;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTags(TrackTags paramTrackTags)
  {
    // removeDialog drops dialog 3 entirely, so it is built fresh the next time it is shown.
    this.audio.removeDialog(3);
    this.audio.infoTask = null;
    this.audio.trackInfoTitle = this.item.getTitle();
    if (paramTrackTags != null)
    {
      this.audio.trackInfoArtist = paramTrackTags.getArtist();
      this.audio.trackInfoAlbum = paramTrackTags.getAlbum();
      this.audio.trackInfoYear = paramTrackTags.getYear();
    }
    else
    {
      // Null tags blank artist, album and year so that an earlier track's values are not kept.
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.getDescription();
    // Cleared again by OkClickListener and CancelListener.
    this.audio.showingTrackInfo = true;
    this.audio.pendingItem = null;
    this.audio.showDialog(2);
  }
}
