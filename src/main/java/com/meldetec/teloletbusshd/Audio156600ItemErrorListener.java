package com.meldetec.teloletbusshd;

final class Audio156600ItemErrorListener
  implements LookupListener
{
  final Audio156600 audio;
  final AudioItem item;

  Audio156600ItemErrorListener(Audio156600 paramAudio156600, AudioItem paramAudioItem)
  {
    this.audio = paramAudio156600;
    this.item = paramAudioItem;
  }

  @Override
  public final void onResult(StreamMetadata paramLookupResult)
  {
    this.audio.postTrackInfo(this.item, paramLookupResult);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    new StringBuilder("onError: ").append(paramInt).append(" for: ").append(paramString).toString();
    // Only codes -3 and -1 keep the string in lastPageHtml; any other code returns without storing
    // anything.
    switch (paramInt)
    {
    default:
      return;
    case -3:
    case -1:
    }
    this.audio.lastPageHtml = paramString;
  }
}
