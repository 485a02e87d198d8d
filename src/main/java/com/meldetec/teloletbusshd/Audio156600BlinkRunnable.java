package com.meldetec.teloletbusshd;

final class Audio156600BlinkRunnable
  implements Runnable
{
  final Audio156600 audio;

  Audio156600BlinkRunnable(Audio156600 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    // Each run flips currentTimeView between visible (0) and invisible (4) and toggles the flag.
    // It never reposts itself.
    if (this.audio.currentTimeView != null)
    {
      if (this.audio.hasPendingSeek)
        this.audio.currentTimeView.setVisibility(0);
      else
        this.audio.currentTimeView.setVisibility(4);
      this.audio.hasPendingSeek = !this.audio.hasPendingSeek;
    }
  }
}
