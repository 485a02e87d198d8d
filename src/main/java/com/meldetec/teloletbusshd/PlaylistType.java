/*
 * The default for new playlists and for saved files that have no type key.
 */
package com.meldetec.teloletbusshd;

/**
 * How a playlist moves on: AUTOMATIC plays the next track when one ends.
 */
enum PlaylistType {
	AUTOMATIC
}
