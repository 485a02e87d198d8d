package com.meldetec.teloletbusshd;

import android.widget.Toast;

final class InfoFailureRunnable
  implements Runnable
{
  final Audio156600 audio;

  InfoFailureRunnable(Audio156600 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    // Dialog 3 is removed first. Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
