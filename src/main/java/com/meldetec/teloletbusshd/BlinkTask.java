/*
 * Alternates the activity's current-time label between visible and invisible on each run. The
 * activity's timeHidden flag records the label's current state, and a null label makes the run do
 * nothing.
 */
package com.meldetec.teloletbusshd;

import android.view.View;

/**
 * Task that toggles the visibility of the current-time label.
 */
final class BlinkTask implements Runnable {
    
    final Audio156603 activity;
    
    BlinkTask(Audio156603 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        if (activity.timeCurrent != null) {
            if (activity.timeHidden) {
                activity.timeCurrent.setVisibility(View.VISIBLE);
            } else {
                activity.timeCurrent.setVisibility(View.INVISIBLE);
            }
            // The flag flips after the change, so the next run reverses this one.
            activity.timeHidden = !activity.timeHidden;
        }
    }

}
