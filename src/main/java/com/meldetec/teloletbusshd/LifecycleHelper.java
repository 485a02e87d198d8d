/*
 * Groups the activity lifecycle and back-press hooks the screens call. Every body is empty, so the
 * calls may come in any order and with any arguments, null included, and they change no state.
 */
package com.meldetec.teloletbusshd;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad banner's lifecycle hooks: the ad service is not part of this build, so the
 * screens' calls show no banner and change nothing.
 */
final class LifecycleHelper {

	private LifecycleHelper() {
	}

	static void onCreate(Activity activity, LinearLayout contentLayout) {
	}

	static void onStart(Activity activity) {
	}

	static void onResume(Activity activity) {
	}

	static void onPause(Activity activity) {
	}

	static void onStop(Activity activity) {
	}

	static void onDestroy(Activity activity) {
	}

	static void onBackPressed(Activity activity) {
	}

	static void onRestart() {
	}
}
