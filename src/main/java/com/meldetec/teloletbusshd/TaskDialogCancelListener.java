package com.meldetec.teloletbusshd;

import android.content.DialogInterface;

/**
 * Cancels the progress dialog and the attached background task that
 * loads track information.
 */
final class TaskDialogCancelListener implements DialogInterface.OnCancelListener {
    
    final Audio156603 activity;
    
    TaskDialogCancelListener(Audio156603 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // Send a cancellation to the background task
        if (activity.infoTask != null) {
            // cancel(true) allows interrupting the running task; state is reset and the task
            // released before the dialog is removed.
            activity.infoTask.cancel(true);
            activity.trackInfoItem = null;
            activity.infoTask = null;
            activity.removeDialog(Audio156603.DIALOG_GETTING_TRACK_INFO);
        }
    }

}
