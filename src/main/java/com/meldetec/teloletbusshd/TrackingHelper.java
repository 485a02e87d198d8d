/*
 * start accepts an activity and does nothing with it; the private constructor keeps the class from
 * being instantiated.
 */
package com.meldetec.teloletbusshd;

import android.app.Activity;

/**
 * Stand-in for the analytics service, which is not part of this build: nothing is tracked.
 */
final class TrackingHelper {

	private TrackingHelper() {
	}

	static void start(Activity activity) {
	}
}
