/*
 * Handles drags on the Audio156601 seek bar: the time label follows the thumb, and the service
 * seeks only while this screen's playlist is the one playing.
 */
package com.meldetec.teloletbusshd;

import android.widget.SeekBar;

final class Audio156601SeekListener
  implements SeekBar.OnSeekBarChangeListener
{
  final Audio156601 audio;

  Audio156601SeekListener(Audio156601 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
  {
    // Progress set by code, such as the progress updater's setProgress, arrives with fromUser
    // false and is ignored, so it never triggers a seek.
    if ((fromUser) && (this.audio.audioService != null))
    {
      if (this.audio.isPlayingThisPlaylist())
        this.audio.audioService.seekTo(progress);
      this.audio.setTimeCurrent(TimeFormatter.format(progress));
    }
  }

  @Override
  public final void onStartTrackingTouch(SeekBar seekBar)
  {
  }

  @Override
  public final void onStopTrackingTouch(SeekBar seekBar)
  {
  }
}
