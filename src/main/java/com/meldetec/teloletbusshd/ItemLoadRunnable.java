package com.meldetec.teloletbusshd;

/**
 * Applies a lookup result for Audio156601. Dialog 3 goes first, and showingTrackInfo is set before
 * showDialog(2).
 */
final class ItemLoadRunnable
  implements Runnable
{
  final Audio156601 audio;
  final AudioItem item;
  final StreamMetadata info;

  ItemLoadRunnable(Audio156601 audio, AudioItem item, StreamMetadata info)
  {
    this.audio = audio;
    this.item = item;
    this.info = info;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    this.audio.setTrackInfo(this.item, this.info);
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
