package com.meldetec.teloletbusshd;

import android.content.DialogInterface;

/**
 * Handles OK button to make sure we set internal dialog
 * display flag correctly.
 */
final class DialogOkListener implements DialogInterface.OnClickListener {
    
    final Audio156603 activity;
    
    DialogOkListener(Audio156603 activity) {
        this.activity = activity;
    }
    
    /**
     * Together with DialogCancelListener, both the OK button and a cancel clear the same flag.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Update internal state to reflect dialog is now closed
        activity.showingTrackInfo = false;
    }
    
}
