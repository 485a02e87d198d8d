/*
 * Scrolls the given ScrollView to Audio156600's trackInfoScrollY, read when the task runs rather
 * than when it is built, so a later value is the one used.
 */
package com.meldetec.teloletbusshd;

import android.widget.ScrollView;

final class ScrollToRunnable
  implements Runnable
{
  final Audio156600 audio;
  final ScrollView view;

  ScrollToRunnable(Audio156600 audio, ScrollView scrollView)
  {
    this.audio = audio;
    this.view = scrollView;
  }

  @Override
  public final void run()
  {
    this.view.scrollTo(0, this.audio.trackInfoScrollY);
  }
}
