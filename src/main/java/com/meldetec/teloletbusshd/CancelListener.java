package com.meldetec.teloletbusshd;

import android.content.DialogInterface;

final class CancelListener
  implements DialogInterface.OnCancelListener
{
  final Audio156600 audio;

  CancelListener(Audio156600 paramAudio156600)
  {
    this.audio = paramAudio156600;
  }

  @Override
  public final void onCancel(DialogInterface paramDialogInterface)
  {
    // A cancel clears the flag the same way the OK button does.
    this.audio.showingTrackInfo = false;
  }
}
