/*
 * Reads the player type from the default shared preferences; a stored name that matches no
 * constant makes valueOf throw IllegalArgumentException.
 */
package com.meldetec.teloletbusshd;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's playback preferences.
 */
final class PodcastPreferences {

	private PodcastPreferences() {
	}

	static PlayerType getPlayerType(Context context) {
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString("PLAYER_TYPE", PlayerType.STREAM.name()));
	}
}
