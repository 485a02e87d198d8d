package com.meldetec.teloletbusshd;

import android.widget.SeekBar;

final class Audio156601SeekListener
  implements SeekBar.OnSeekBarChangeListener
{
  final Audio156601 audio;

  Audio156601SeekListener(Audio156601 paramAudio156601)
  {
    this.audio = paramAudio156601;
  }

  @Override
  public final void onProgressChanged(SeekBar paramSeekBar, int paramInt, boolean paramBoolean)
  {
    // Only user drags act, so setProgress calls from the progress updater never seek. The service
    // seeks only if it is playing this playlist, but the label follows either way.
    if ((paramBoolean) && (this.audio.audioService != null))
    {
      if (this.audio.isPlayingThisPlaylist())
        this.audio.audioService.seekTo(paramInt);
      this.audio.setTimeCurrent(TimeFormatter.format(paramInt));
    }
  }

  @Override
  public final void onStartTrackingTouch(SeekBar paramSeekBar)
  {
  }

  @Override
  public final void onStopTrackingTouch(SeekBar paramSeekBar)
  {
  }
}
