package com.meldetec.teloletbusshd;

import android.view.View;

/**
 * Task that toggles the visibility of the 'now playing' indicator.
 */
final class BlinkTask implements Runnable {
    
    final Audio156598 activity;
    
    BlinkTask(Audio156598 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        if (activity.nowPlayingIndicator != null) {
            // Shows or hides by the current flag, then flips it, so repeated runs alternate the
            // indicator.
            if (activity.blinkOn) {
                activity.nowPlayingIndicator.setVisibility(View.VISIBLE);
            } else {
                activity.nowPlayingIndicator.setVisibility(View.INVISIBLE);
            }
            activity.blinkOn = !activity.blinkOn;
        }
    }

}
