package com.meldetec.teloletbusshd;

/**
 * Applies a lookup result for Audio156601. Dialog 3 goes first, showingTrackInfo is set before
 * showDialog(2), and access$4100 gets the item url last.
 */
final class ItemLoadRunnable
  implements Runnable
{
  final Audio156601 audio;
  final AudioItem item;
  final LookupResult info;

  ItemLoadRunnable(Audio156601 paramAudio156601, AudioItem paramAudioItem, LookupResult paramLookupResult)
  {
    this.audio = paramAudio156601;
    this.item = paramAudioItem;
    this.info = paramLookupResult;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Audio156601.access$3200(this.audio, this.item, this.info);
    Audio156601.access$4600(this.audio);
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
    Audio156601.access$4100(this.audio, this.item.getUrl());
  }
}
