/*
 * Every method keys entries by source URI. A store reports status changes to the listener given
 * through setListener, and createFilePath derives where a URI's download should be stored.
 */
package com.meldetec.teloletbusshd;

/**
 * A cache of downloaded audio files, keyed by the URI each file came from.
 */
interface CacheStore {
	boolean contains(String fromUri);

	boolean isCached(String fromUri);

	DownloadStatus getStatus(String fromUri);

	String getFilePath(String fromUri);

	String getTempPath(String fromUri);

	String getCacheFolder();

	CacheItem getItem(String fromUri);

	void setProgress(String fromUri, int progress);

	void setProgress(String fromUri, int progress, DownloadStatus status);

	void setCached(String fromUri, boolean value);

	void setStatus(String fromUri, DownloadStatus status);

	void setListener(CacheListener listener);

	void setFilePath(String fromUri, String path);

	String createFilePath(String fromUri);
}
