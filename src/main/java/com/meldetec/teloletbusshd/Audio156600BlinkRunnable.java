package com.meldetec.teloletbusshd;

import android.view.View;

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
        this.audio.currentTimeView.setVisibility(View.VISIBLE);
      else
        this.audio.currentTimeView.setVisibility(View.INVISIBLE);
      this.audio.hasPendingSeek = !this.audio.hasPendingSeek;
    }
  }
}
