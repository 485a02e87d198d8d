package com.meldetec.teloletbusshd;

import android.content.DialogInterface;

/**
 * Handles back and touch-outside-dialog events to make sure we set
 * internal flag correctly.
 */
final class DialogCancelListener implements DialogInterface.OnCancelListener {
    
    final Audio156603 activity;
    
    DialogCancelListener(Audio156603 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onCancel(DialogInterface dialog) {
        // Back or touch-outside bypasses the OK handler, so the flag is cleared here too.
        activity.showingTrackInfo = false;
    }
    
}
