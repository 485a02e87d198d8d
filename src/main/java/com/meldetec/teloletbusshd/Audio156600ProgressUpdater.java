/*
 * Copies the audio service's playback position into the Audio156600 seek bar and time label, then
 * reposts itself every second while playback continues.
 */
package com.meldetec.teloletbusshd;

final class Audio156600ProgressUpdater
  implements Runnable
{
  final Audio156600 audio;

  Audio156600ProgressUpdater(Audio156600 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    if (this.audio.audioService != null)
    {
      if (this.audio.seekBar != null)
      {
        int position = this.audio.audioService.getPosition();
        // A position of -1 still goes to the seek bar as is, but the label shows "0:00" rather
        // than formatting -1.
        if (position != -1)
        {
          this.audio.seekBar.setProgress(position);
          this.audio.setCurrentTime(TimeFormatter.format(position));
        }
        else
        {
          this.audio.seekBar.setProgress(position);
          this.audio.setCurrentTime("0:00");
        }
        // Once playback stops, the chain ends, and progressUpdater must be posted again from
        // elsewhere to resume.
        if (this.audio.audioService.isPlaying())
          this.audio.seekBar.postDelayed(this.audio.progressUpdater, 1000L);
      }
    }
  }
}
