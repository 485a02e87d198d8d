/*
 * Forwards user drags of the seek bar to the audio service and mirrors the dragged position in the
 * current-time label. Touch start and stop are ignored, so the seeks happen continuously while the
 * thumb moves.
 */
package com.meldetec.teloletbusshd;

import android.widget.SeekBar;

/**
 * Listens to changes in the progress seeker.
 */
final class Audio156600SeekListener implements SeekBar.OnSeekBarChangeListener {
    
    final Audio156600 player;
    
    Audio156600SeekListener(Audio156600 player) {
        this.player = player;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {}

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {}

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags act here, so progress set by the periodic update never seeks the player.
        if (fromUser && null != player.audioService) {
            if (player.isPlayingPlaylist()) {
                // Seeks only while a playlist is playing, but the time label follows the thumb
                // either way.
                player.audioService.seekTo(progress);
            }
            // Runs even when no seek was sent, so the label can differ from the player's real
            // position.
            player.setCurrentTime(TimeFormatter.format(progress));
        }
    }
    
}
