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

  ItemLoadRunnable(Audio156601 paramAudio156601, AudioItem paramAudioItem, StreamMetadata paramStreamMetadata)
  {
    this.audio = paramAudio156601;
    this.item = paramAudioItem;
    this.info = paramStreamMetadata;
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
