package com.meldetec.teloletbusshd;

import android.content.DialogInterface;

final class OkClickListener
  implements DialogInterface.OnClickListener
{
  final Audio156600 audio;

  OkClickListener(Audio156600 paramAudio156600)
  {
    this.audio = paramAudio156600;
  }

  @Override
  public final void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    // Same reset as CancelListener, so either way of closing ends the track-info state.
    this.audio.showingTrackInfo = false;
  }
}
