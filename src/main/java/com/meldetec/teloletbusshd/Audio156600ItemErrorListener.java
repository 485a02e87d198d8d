package com.meldetec.teloletbusshd;

final class Audio156600ItemErrorListener
  implements LookupListener
{
  final Audio156600 audio;
  final AudioItem item;

  Audio156600ItemErrorListener(Audio156600 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onResult(StreamMetadata result)
  {
    this.audio.postTrackInfo(this.item, result);
  }

  @Override
  public final void onError(String url, int errorCode)
  {
    // Only ERROR_PARSE and ERROR_IO keep the URI in lastFailedUri; any other code returns
    // without storing anything.
    switch (errorCode)
    {
    default:
      return;
    case StreamInfoTask.ERROR_PARSE:
    case StreamInfoTask.ERROR_IO:
    }
    this.audio.lastFailedUri = url;
  }
}
