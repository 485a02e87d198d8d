/*
 * Supplies action bar text by turning the activity's current title into a plain String.
 */
package com.meldetec.teloletbusshd;

import android.app.Activity;

/**
 * Text for a screen's action bar.
 */
final class ListHelper {

	/**
	 * The screen's title: the label its manifest entry gives.
	 */
	String getTitle(Activity activity, String kind) {
		return activity.getTitle().toString();
	}
}
