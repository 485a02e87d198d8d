/*
 * Runnable bound to one Audio156601 instance, which serves both for removing dialog 3 and as the
 * toast's context. Toast needs a thread with a Looper, so this is meant for the main thread.
 */
package com.meldetec.teloletbusshd;

import android.widget.Toast;

/**
 * Reports that there was no track to get info for: dialog 3 is removed and a long toast shown.
 */
final class NoTrackInfoRunnable
  implements Runnable
{
  final Audio156601 audio;

  NoTrackInfoRunnable(Audio156601 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
