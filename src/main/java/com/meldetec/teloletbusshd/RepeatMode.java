/*
 * Playlist's next and previous return -1 at an end only under OFF.
 */
package com.meldetec.teloletbusshd;

/**
 * What happens when a track ends: stop after the last one, repeat the track, or wrap around.
 */
enum RepeatMode {
	OFF, ONE_TRACK, ALL_TRACKS
}
