/*
 * FileDeleteTask calls this once the file is gone; it carries the URI and path captured when the
 * deletion began.
 */
package com.meldetec.teloletbusshd;

/**
 * Finishes a deletion started by the cache service: the entry is no longer cached, is READY
 * again, and the deletion is broadcast.
 */
final class DeleteCallback {

	private final AudioCacheService service;
	private final String fromUri;
	private final String filePath;

	DeleteCallback(AudioCacheService service, String fromUri, String filePath) {
		this.service = service;
		this.fromUri = fromUri;
		this.filePath = filePath;
	}

	/**
	 * The cached flag and the status are updated before the broadcast, so receivers that query the
	 * service see the new state.
	 */
	void onDeleted() {
		service.setCached(fromUri, false);
		service.setStatus(fromUri, DownloadStatus.READY);
		service.broadcastDeleted(fromUri, filePath);
	}
}
