/*
 * Scrolls a view back to the vertical offset held in the activity's trackInfoScrollY, with the
 * horizontal offset set to 0.
 */
package com.meldetec.teloletbusshd;

import android.widget.ScrollView;

/**
 * Scrolls the view to the saved vertical position.
 */
final class ScrollToPositionTask implements Runnable {
    
    final Audio156603 activity;
    final ScrollView scrollView;
    
    ScrollToPositionTask(Audio156603 activity, ScrollView scrollView) {
        this.activity = activity;
        this.scrollView = scrollView;
    }
    
    @Override
    public final void run() {
        // The offset is read when the task runs, not when it is constructed.
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }

}
