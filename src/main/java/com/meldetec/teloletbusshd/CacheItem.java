/*
 * A plain mutable record of one download's cached flag, status, paths and progress. Its fields are
 * package-private so the owning map can edit them directly.
 */
package com.meldetec.teloletbusshd;

/**
 * One cache entry. The owning AudioCacheMap sets its fields and writes them into its parcel.
 */
final class CacheItem {

	boolean cached;
	DownloadStatus status;
	String filePath;
	/**
	 * Where the downloader writes the file before renaming it to filePath.
	 */
	String tempPath;
	int progress;

	CacheItem() {
		cached = false;
		status = DownloadStatus.NONE;
		filePath = "";
		tempPath = "";
		progress = 0;
	}

	/**
	 * A new item that is not cached, has status NONE and no paths.
	 */
	static CacheItem empty() {
		return new CacheItem();
	}

	/**
	 * The temporary file the downloader uses for a download to filePath.
	 */
	static String tempPathFor(String filePath) {
		// For example, /files/a.mp3 becomes /files/a.mp3.part; FileDownloader writes there and
		// then renames the file.
		return filePath + ".part";
	}

	boolean isCached() {
		return cached;
	}

	DownloadStatus getStatus() {
		return status;
	}
}
