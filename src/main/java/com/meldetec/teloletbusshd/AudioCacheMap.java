/*
 * Keeps download state per source URI in a HashMap of CacheItem. Setters create entries on first
 * write, while reads of unknown URIs fall back to defaults and add nothing. Status changes reach
 * the single listener only when the status actually changes. The parcel holds the cache folder,
 * then a count, then for each entry the URI, cached flag, status name, file path, temp path and
 * progress. writeToParcel and the private constructor must keep this exact order.
 */
package com.meldetec.teloletbusshd;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache store the cache service holds: one CacheItem per source URI, and the folder their
 * files are downloaded to. It travels in the saver's and loader's intents as a parcel; the
 * listener does not travel with it.
 */
final class AudioCacheMap implements CacheStore, Parcelable {

	/**
	 * Stands for "no cache"; the service replaces it with a new map in onCreate.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap();

	private final HashMap<String, CacheItem> items;
	/**
	 * Empty until first asked for. A map is created before any context exists, so the folder is
	 * taken from the application context on first use and from then on kept, also in the parcel.
	 */
	private String cacheFolder;
	/**
	 * Not written to the parcel, so a map rebuilt by the loader has no listener until setListener
	 * is called.
	 */
	private CacheListener listener;

	AudioCacheMap() {
		items = new HashMap<String, CacheItem>();
		cacheFolder = "";
	}

	private AudioCacheMap(Parcel in) {
		items = new HashMap<String, CacheItem>();
		cacheFolder = in.readString();
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			String fromUri = in.readString();
			CacheItem item = new CacheItem();
			item.cached = in.readInt() != 0;
			// valueOf throws if the stored status name is not a DownloadStatus, and the loader
			// turns that into its ERROR broadcast.
			item.status = DownloadStatus.valueOf(in.readString());
			item.filePath = in.readString();
			item.tempPath = in.readString();
			item.progress = in.readInt();
			items.put(fromUri, item);
		}
	}

	/**
	 * The entry for fromUri, created (not cached, NONE) when there is none yet.
	 */
	private CacheItem entry(String fromUri) {
		CacheItem item = items.get(fromUri);
		if (item == null) {
			item = new CacheItem();
			items.put(fromUri, item);
		}
		return item;
	}

	private void changeStatus(String fromUri, CacheItem item, DownloadStatus status) {
		// Example: setting the same status twice notifies only once, because the second call finds
		// the old status equal to the new one.
		DownloadStatus old = item.status;
		item.status = status;
		if (old != status && listener != null) {
			listener.onStatusChanged(fromUri, status);
		}
	}

	@Override
	public boolean contains(String fromUri) {
		return items.containsKey(fromUri);
	}

	@Override
	public boolean isCached(String fromUri) {
		CacheItem item = items.get(fromUri);
		return item != null && item.cached;
	}

	@Override
	public DownloadStatus getStatus(String fromUri) {
		CacheItem item = items.get(fromUri);
		return item != null ? item.status : DownloadStatus.NONE;
	}

	@Override
	public String getFilePath(String fromUri) {
		CacheItem item = items.get(fromUri);
		return item != null ? item.filePath : "";
	}

	@Override
	public String getTempPath(String fromUri) {
		CacheItem item = items.get(fromUri);
		return item != null ? item.tempPath : "";
	}

	/**
	 * The external cache folder while external storage is mounted, otherwise the app's internal
	 * cache folder. Needs the application context the cache service hands NetworkUtil in onCreate.
	 */
	@Override
	public String getCacheFolder() {
		if (cacheFolder.length() == 0) {
			Context context = NetworkUtil.context;
			// When isCachingAllowed is false or getExternalCacheDir returns null, the internal
			// cache folder is used instead.
			File folder = NetworkUtil.isCachingAllowed() ? context.getExternalCacheDir() : null;
			if (folder == null) {
				folder = context.getCacheDir();
			}
			cacheFolder = folder.getAbsolutePath();
		}
		return cacheFolder;
	}

	@Override
	public CacheItem getItem(String fromUri) {
		CacheItem item = items.get(fromUri);
		// Unknown URIs get CacheItem.empty() and are not added, unlike the setters, which all go
		// through entry.
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public void setProgress(String fromUri, int progress) {
		// Progress alone never notifies the listener; only status changes made through
		// changeStatus do.
		entry(fromUri).progress = progress;
	}

	@Override
	public void setProgress(String fromUri, int progress, DownloadStatus status) {
		CacheItem item = entry(fromUri);
		item.progress = progress;
		changeStatus(fromUri, item, status);
	}

	@Override
	public void setCached(String fromUri, boolean value) {
		entry(fromUri).cached = value;
	}

	@Override
	public void setStatus(String fromUri, DownloadStatus status) {
		changeStatus(fromUri, entry(fromUri), status);
	}

	@Override
	public void setListener(CacheListener listener) {
		this.listener = listener;
	}

	/**
	 * Also sets the entry's temp path, the file the downloader writes before renaming it to path.
	 */
	@Override
	public void setFilePath(String fromUri, String path) {
		CacheItem item = entry(fromUri);
		item.filePath = path;
		item.tempPath = CacheItem.tempPathFor(path);
	}

	/**
	 * A path in the cache folder named by the MD5 of the URI, so each URI has its own file and a
	 * new download of the same URI replaces it. The extension of the URI's last path segment, if
	 * any, is kept.
	 */
	@Override
	public String createFilePath(String fromUri) {
		String name;
		try {
			// MD5 and UTF-8 are required on every Java platform, so these catches only turn
			// checked exceptions into unchecked ones. The 16-byte digest gives a 32-digit hex
			// name.
			byte[] digest = MessageDigest.getInstance("MD5").digest(fromUri.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff turns a negative byte into 0 to 255, so each byte prints as
				// exactly two hex digits.
				hex.append(String.format("%02x", b & 0xff));
			}
			name = hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		String segment = Uri.parse(fromUri).getLastPathSegment();
		if (segment != null) {
			int dot = segment.lastIndexOf('.');
			// Example: a segment "song.mp3" adds ".mp3". A segment ".hidden" (dot at index 0) or
			// "name." (dot last) adds nothing.
			if (dot > 0 && dot < segment.length() - 1) {
				name = name + segment.substring(dot);
			}
		}
		// getCacheFolder is filled on first use, so this needs NetworkUtil's context to be set.
		return new File(getCacheFolder(), name).getAbsolutePath();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(cacheFolder);
		out.writeInt(items.size());
		// HashMap iteration order is arbitrary; the reader relies only on the count, not on the
		// order of entries.
		for (Map.Entry<String, CacheItem> e : items.entrySet()) {
			CacheItem item = e.getValue();
			out.writeString(e.getKey());
			out.writeInt(item.cached ? 1 : 0);
			// Status is stored by name, so reordering the DownloadStatus constants keeps saved
			// files readable, while renaming one makes them fail to load.
			out.writeString(item.status.name());
			out.writeString(item.filePath);
			out.writeString(item.tempPath);
			out.writeInt(item.progress);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			return new AudioCacheMap(in);
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
