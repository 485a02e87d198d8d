/*
 * A receiver for the ringtone service's two result actions. It compares the action against both
 * names, and neither branch shows anything to the user.
 */
package com.meldetec.teloletbusshd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives SetRingtoneService results.
 */
public class Audio156600SetRingtoneReceiver extends BroadcastReceiver {

    final Audio156600 activity;

    public Audio156600SetRingtoneReceiver(Audio156600 parentActivity) {
        super();
        activity = parentActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action falls through both checks and has no effect either.
        String action = intent.getAction();
        // Only the two actions registered in onStart arrive here, and neither changes the
        // activity's UI.
        if("com.meldetec.teloletbusshd.SetRingtoneService.RINGTONE_SET".equals(action)) {
            // no feedback is shown when the ringtone is set
        } else if("com.meldetec.teloletbusshd.SetRingtoneService.ERROR".equals(action)) {
            // no feedback is shown on errors
        }
    }
}
