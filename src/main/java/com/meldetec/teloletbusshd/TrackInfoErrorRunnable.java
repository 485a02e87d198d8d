/*
 * Runnable for the failure path of a track info lookup on Audio156601: it clears the pending
 * loader and item, fills the track info fields from the item only, and opens the dialog with
 * showingTrackInfo set.
 */
package com.meldetec.teloletbusshd;

/**
 * Shows dialog 2 from the item alone when its asset could not be opened. Only title and
 * description are filled, and the other fields are blanked.
 */
final class TrackInfoErrorRunnable
  implements Runnable
{
  final Audio156601 audio;
  final AudioItem item;

  TrackInfoErrorRunnable(Audio156601 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    this.audio.pendingLoader = null;
    this.audio.pendingItem = null;
    this.audio.trackInfoTitle = this.item.getTitle();
    // Blank fields get empty strings, not null.
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.getDescription();
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
