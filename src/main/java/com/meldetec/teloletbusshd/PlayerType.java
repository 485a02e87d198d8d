/*
 * The only constant, and the default when no PLAYER_TYPE preference is stored.
 */
package com.meldetec.teloletbusshd;

/**
 * How remote audio is played; kept in PodcastPreferences.
 */
enum PlayerType {
	STREAM
}
