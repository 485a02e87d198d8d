/*
 * A callback interface; the implementations here forward each change as a service broadcast.
 */
package com.meldetec.teloletbusshd;

/**
 * Told by a cache store whenever the status of one of its entries changes.
 */
interface CacheListener {
	void onStatusChanged(String fromUri, DownloadStatus status);
}
