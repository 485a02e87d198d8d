package com.meldetec.teloletbusshd;

/**
 * At intervals updates the progress bar while the player is
 * playing.
 */
final class ProgressUpdateTask implements Runnable {
    
    final Audio156598 activity;
    
    ProgressUpdateTask(Audio156598 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (activity.audioService != null) {
            if (activity.progressBar != null) {
                int position = activity.audioService.getPosition();
                // -1 means no position is available; the bar still receives -1 and the label shows
                // 0:00.
                if (position != -1) {
                    activity.progressBar.setProgress(position);
                    activity.setCurrentTime(Audio156598.formatTime(position));
                } else {
                    activity.progressBar.setProgress(position);
                    activity.setCurrentTime("0:00");
                }
                // Reschedules activity.progressUpdater after 1000 ms only while playing; once
                // playback stops the chain ends.
                if (activity.audioService.isPlaying()) {
                    activity.progressBar.postDelayed(activity.progressUpdater, 1000);
                }
            } else {
                Audio156598.getTag();
            }
        }
    }

}
