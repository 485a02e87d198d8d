package com.meldetec.teloletbusshd;

/**
 * Shows the track info dialog from the item alone, with no tags. Only title and details are
 * filled, and the other fields are blanked.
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
    this.audio.removeDialog(Audio156600.DIALOG_TRACK_INFO_PROGRESS);
    this.audio.infoTask = null;
    this.audio.pendingItem = null;
    this.audio.trackInfoTitle = this.item.getTitle();
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.getDescription();
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(Audio156600.DIALOG_TRACK_INFO);
  }
}
