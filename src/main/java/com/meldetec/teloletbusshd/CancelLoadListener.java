/*
 * On dialog cancel, stops a running track-info task with interruption allowed, drops the pending
 * item and task, and removes the progress dialog.
 */
package com.meldetec.teloletbusshd;

import android.content.DialogInterface;

final class CancelLoadListener
  implements DialogInterface.OnCancelListener
{
  final Audio156600 audio;

  CancelLoadListener(Audio156600 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void onCancel(DialogInterface dialog)
  {
    // With no task set, a cancel does nothing here.
    if (this.audio.infoTask != null)
    {
      this.audio.infoTask.cancel(true);
      this.audio.pendingItem = null;
      this.audio.infoTask = null;
      this.audio.removeDialog(Audio156600.DIALOG_TRACK_INFO_PROGRESS);
    }
  }
}
