package com.meldetec.teloletbusshd;

/**
 * Shows dialog 2 from the item alone, with no tags. Only title and details are filled, and the
 * other fields are blanked.
 */
final class ShowItemInfoRunnable
  implements Runnable
{
  final Audio156600 audio;
  final AudioItem item;

  ShowItemInfoRunnable(Audio156600 paramAudio156600, AudioItem paramAudioItem)
  {
    this.audio = paramAudio156600;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Audio156600.access$5000(this.audio);
    Audio156600.access$5300(this.audio);
    this.audio.trackInfoTitle = this.item.getTitle();
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDetails = this.item.getDetails();
    Audio156600.access$4600(this.audio);
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
