/*
 * Answers API-level questions about setting wallpaper and opens the system picker as a last
 * resort. Both checks read Build.VERSION.SDK_INT on every call.
 */
package com.meldetec.teloletbusshd;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

/**
 * How the gallery sets a wallpaper on this API level.
 */
final class CompatHelper {

	private CompatHelper() {
	}

	/**
	 * Whether the "Set as" chooser is used: from API level 9; below that the
	 * wallpaper is set directly with WallpaperManager.
	 */
	static boolean prefersChooser() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
	}

	/**
	 * Whether the fallback UI is needed when no activity takes the chooser:
	 * only below API level 5, where there is no WallpaperManager to set the
	 * wallpaper directly.
	 */
	static boolean hasFallback() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR;
	}

	/**
	 * Opens the system's wallpaper picker.
	 */
	static void showFallback(Activity activity) {
		// ACTION_SET_WALLPAPER is wrapped in a chooser titled with the wallpaper menu string, so
		// the user can pick among all apps that handle it.
		Intent intent = Intent.createChooser(new Intent(Intent.ACTION_SET_WALLPAPER),
				activity.getString(R.string.photo_context_menu_wallpaper));
		activity.startActivity(intent);
	}
}
