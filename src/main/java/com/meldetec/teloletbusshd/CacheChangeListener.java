/*
 * Forwards each status change from the cache store to AudioCacheService.broadcastStatus, with the
 * same URI and status unchanged.
 */
package com.meldetec.teloletbusshd;

/**
 * Listener of the cache the service creates itself: each status change goes out as the service's
 * status broadcast.
 */
final class CacheChangeListener implements CacheListener {

	private final AudioCacheService service;

	CacheChangeListener(AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onStatusChanged(String fromUri, DownloadStatus status) {
		service.broadcastStatus(fromUri, status);
	}
}
