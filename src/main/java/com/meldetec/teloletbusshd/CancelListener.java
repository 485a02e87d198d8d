/*
 * Clears Audio156600's showingTrackInfo flag when the dialog it listens on is cancelled, as
 * OkClickListener does on a click.
 */
package com.meldetec.teloletbusshd;

import android.content.DialogInterface;

final class CancelListener
  implements DialogInterface.OnCancelListener
{
  final Audio156600 audio;

  CancelListener(Audio156600 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void onCancel(DialogInterface dialog)
  {
    this.audio.showingTrackInfo = false;
  }
}
