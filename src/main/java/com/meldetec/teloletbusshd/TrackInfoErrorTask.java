package com.meldetec.teloletbusshd;

import android.widget.Toast;

/**
 * Reports that track information could not be loaded.
 */
final class TrackInfoErrorTask implements Runnable {
    
    final Audio156603 activity;
    
    TrackInfoErrorTask(Audio156603 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        // Error loading track info
        activity.removeDialog(Audio156603.DIALOG_GETTING_TRACK_INFO);
        // Only a toast is shown; the track info dialog is not opened and no track fields change.
        Toast.makeText(activity,
                       R.string.unable_to_get_track_info,
                       Toast.LENGTH_LONG)
                .show();
    }

}
