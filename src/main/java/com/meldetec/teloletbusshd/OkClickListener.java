/*
 * Clears Audio156600's showingTrackInfo flag when any button of the dialog it listens on is
 * clicked; which button it was is ignored.
 */
package com.meldetec.teloletbusshd;

import android.content.DialogInterface;

final class OkClickListener
  implements DialogInterface.OnClickListener
{
  final Audio156600 audio;

  OkClickListener(Audio156600 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    this.audio.showingTrackInfo = false;
  }
}
