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

  ShowItemInfoRunnable(Audio156600 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    this.audio.infoTask = null;
    this.audio.pendingItem = null;
    this.audio.trackInfoTitle = this.item.getTitle();
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.getDescription();
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
