/*
 * Static helper that turns a millisecond count into a clock string.
 */
package com.meldetec.teloletbusshd;

/**
 * Formats a time in milliseconds as "m:ss", or "h:mm:ss" from an hour on.
 */
final class TimeFormatter {

	private TimeFormatter() {
	}

	static String format(int milliseconds) {
		// Negative input counts as zero and partial seconds are dropped: 3,725,999 ms is 3725 s,
		// giving "1:02:05", while 65,000 ms gives "1:05".
		int seconds = Math.max(0, milliseconds) / 1000;
		int hours = seconds / 3600;
		int minutes = seconds / 60 % 60;
		return hours > 0
				? String.format("%d:%02d:%02d", hours, minutes, seconds % 60)
				: String.format("%d:%02d", minutes, seconds % 60);
	}
}
