/*
 * Forwards changes the same way as CacheChangeListener, but reaches AudioCacheService through the
 * loader receiver's service field, which it reads at every change.
 */
package com.meldetec.teloletbusshd;

/**
 * Listener of a cache that came from the loader: each status change goes out as the status
 * broadcast of the service the loader's receiver belongs to.
 */
final class CacheLoadListener implements CacheListener {

	private final AudioCacheService.AudioCacheLoaderReceiver receiver;

	CacheLoadListener(AudioCacheService.AudioCacheLoaderReceiver receiver) {
		this.receiver = receiver;
	}

	@Override
	public void onStatusChanged(String fromUri, DownloadStatus status) {
		receiver.service.broadcastStatus(fromUri, status);
	}
}
