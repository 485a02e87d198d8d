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
    // Each run flips currentTimeView between visible and invisible and toggles timeHidden. It
    // never reposts itself.
    if (this.audio.currentTimeView != null)
    {
      if (this.audio.timeHidden)
        this.audio.currentTimeView.setVisibility(View.VISIBLE);
      else
        this.audio.currentTimeView.setVisibility(View.INVISIBLE);
      this.audio.timeHidden = !this.audio.timeHidden;
    }
  }
}
