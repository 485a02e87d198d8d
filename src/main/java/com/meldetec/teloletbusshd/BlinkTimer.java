/*
 * Reposts itself on a main-looper Handler after each run, so the task repeats until stop removes
 * the pending callback.
 */
package com.meldetec.teloletbusshd;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its task on the main thread every half second between start() and stop(); the screens use
 * it to blink the current time while the player is paused.
 */
final class BlinkTimer implements Runnable {

	private static final long INTERVAL_MILLISECONDS = 500L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable task;

	BlinkTimer(Runnable task) {
		this.task = task;
	}

	void start() {
		// Removing first keeps repeated start calls from stacking two schedules and doubling the
		// rate.
		handler.removeCallbacks(this);
		handler.post(this);
	}

	void stop() {
		handler.removeCallbacks(this);
	}

	@Override
	public void run() {
		task.run();
		handler.postDelayed(this, INTERVAL_MILLISECONDS);
	}
}
