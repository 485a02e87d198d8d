package com.meldetec.teloletbusshd;

final class Audio156601ItemErrorListener
  implements LookupListener
{
  final Audio156601 audio;
  final AudioItem item;

  Audio156601ItemErrorListener(Audio156601 paramAudio156601, AudioItem paramAudioItem)
  {
    this.audio = paramAudio156601;
    this.item = paramAudioItem;
  }

  @Override
  public final void onResult(StreamMetadata paramLookupResult)
  {
    this.audio.loadTrackInfo(this.item, paramLookupResult);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    new StringBuilder("onError: ").append(paramInt).append(" for: ").append(paramString).toString();
    // Only codes -3 and -1 keep the string in lastHtml; any other code returns without storing
    // anything.
    switch (paramInt)
    {
    default:
      return;
    case -3:
    case -1:
    }
    this.audio.lastHtml = paramString;
  }
}
