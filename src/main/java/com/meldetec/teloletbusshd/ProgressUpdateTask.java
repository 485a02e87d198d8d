package com.meldetec.teloletbusshd;

/**
 * At intervals updates the progress bar while the player is
 * playing.
 */
final class ProgressUpdateTask implements Runnable {
    
    final Audio156603 activity;
    
    ProgressUpdateTask(Audio156603 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (activity.audioService != null) {
            if (activity.seekBar != null) {
                int position = activity.audioService.getPosition();
                // -1 means no position is available; the bar still receives -1 and the label shows
                // 0:00.
                if (position != -1) {
                    activity.seekBar.setProgress(position);
                    activity.setTimeCurrent(TimeFormatter.format(position));
                } else {
                    activity.seekBar.setProgress(position);
                    activity.setTimeCurrent("0:00");
                }
                // Reschedules activity.positionUpdater after 1000 ms only while playing; once
                // playback stops the chain ends.
                if (activity.audioService.isPlaying()) {
                    activity.seekBar.postDelayed(activity.positionUpdater, 1000);
                }
            }
        }
    }

}
