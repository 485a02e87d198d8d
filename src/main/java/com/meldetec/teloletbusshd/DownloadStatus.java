/*
 * Broadcast by name, so the constant names form part of the broadcast format.
 */
package com.meldetec.teloletbusshd;

/**
 * State of one cache entry: its download and, while it plays, the player's state. Sent by name in
 * the cache service's status broadcasts.
 */
enum DownloadStatus {
	NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
}
