/*
 * Broadcast receiver, built with the gallery, that shows one short toast for each wallpaper change
 * the gallery asked for.
 */
package com.meldetec.teloletbusshd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/**
 * Tells the user when the wallpaper the gallery set has taken effect.
 */
final class WallpaperChangeReceiver extends BroadcastReceiver {

	private final Gallery93725 gallery;

	WallpaperChangeReceiver(Gallery93725 gallery, byte unused) {
		this.gallery = gallery;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (gallery.settingWallpaper) {
			// Clearing the flag means a later change, or one the gallery did not ask for, shows no
			// toast.
			gallery.settingWallpaper = false;
			Toast.makeText(gallery, R.string.wallpaper_set, Toast.LENGTH_SHORT).show();
		}
	}
}
