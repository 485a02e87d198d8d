package com.meldetec.teloletbusshd;

import android.view.View;

final class Audio156601BlinkRunnable
  implements Runnable
{
  final Audio156601 audio;

  Audio156601BlinkRunnable(Audio156601 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    // Each run flips timeCurrent between visible and invisible and toggles timeHidden. It
    // never reposts itself.
    if (this.audio.timeCurrent != null)
    {
      if (this.audio.timeHidden)
        this.audio.timeCurrent.setVisibility(View.VISIBLE);
      else
        this.audio.timeCurrent.setVisibility(View.INVISIBLE);
      this.audio.timeHidden = !this.audio.timeHidden;
    }
  }
}
