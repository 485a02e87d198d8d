/*
 * Removes the Audio156600 progress dialog and shows the unable_to_get_track_info string as a long
 * toast.
 */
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
    this.audio.removeDialog(Audio156600.DIALOG_TRACK_INFO_PROGRESS);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
