/*
 * Receives the tags read for a playlist item, fills the Audio156600 track-info fields from the
 * tags and the item, then replaces the progress dialog with the track info dialog.
 */
package com.meldetec.teloletbusshd;

final class Audio156600ItemInfoCallback
  implements TagsListener
{
  final Audio156600 audio;
  final AudioItem item;

  Audio156600ItemInfoCallback(Audio156600 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTags(TrackTags tags)
  {
    // removeDialog drops the progress dialog entirely, so it is built fresh the next time it is shown.
    this.audio.removeDialog(Audio156600.DIALOG_TRACK_INFO_PROGRESS);
    this.audio.infoTask = null;
    this.audio.trackInfoTitle = this.item.getTitle();
    // Null tags blank artist, album and year so that values from an earlier item never carry over.
    if (tags != null)
    {
      this.audio.trackInfoArtist = tags.getArtist();
      this.audio.trackInfoAlbum = tags.getAlbum();
      this.audio.trackInfoYear = tags.getYear();
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.getDescription();
    // The flag is set before showDialog; OkClickListener and CancelListener clear it when the
    // dialog closes.
    this.audio.showingTrackInfo = true;
    this.audio.pendingItem = null;
    this.audio.showDialog(Audio156600.DIALOG_TRACK_INFO);
  }
}
