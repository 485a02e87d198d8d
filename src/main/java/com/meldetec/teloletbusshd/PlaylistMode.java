/*
 * Playlist maps positions through its shuffled order only under SHUFFLE.
 */
package com.meldetec.teloletbusshd;

/**
 * Order in which a playlist is walked: as listed, or in the order shuffle() made.
 */
enum PlaylistMode {
	SEQUENTIAL, SHUFFLE
}
