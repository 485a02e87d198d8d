/*
 * Holds static capability checks based on the running device's API level; the class cannot be
 * instantiated.
 */
package com.meldetec.teloletbusshd;

import android.os.Build;

/**
 * What the device allows.
 */
final class DeviceChecks {

	private DeviceChecks() {
	}

	/**
	 * True when the gallery cannot set wallpapers: WallpaperManager only
	 * exists from API level 5.
	 */
	static boolean isWallpaperDisabled() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR;
	}
}
