/*
 * Runs each request on the IntentService worker thread. It reads the whole file into memory,
 * unmarshalls the bytes into a Parcel, rebuilds the map through AudioCacheMap's CREATOR and then
 * broadcasts the result. Read failures and malformed data both end in the ERROR broadcast, so
 * every request produces exactly one of the two actions for its file name.
 */
package com.meldetec.teloletbusshd;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the cache map of each request from the named file in the app's files folder, as written
 * by AudioCacheSaver, and reports LOADED with the map, or ERROR, with the file name. A file that
 * does not exist yet loads as a new empty map, so the first switch to a cache succeeds.
 */
public class AudioCacheLoader extends IntentService {

	private static final String BROADCAST_LOADED = "com.meldetec.teloletbusshd.AudioCacheLoader.broadcast.LOADED";
	private static final String BROADCAST_ERROR = "com.meldetec.teloletbusshd.AudioCacheLoader.broadcast.ERROR";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The file name extra is required: a null child name makes the File constructor throw.
		String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		File file = new File(getFilesDir(), fileName);
		if (!file.exists()) {
			broadcastLoaded(fileName, new AudioCacheMap());
			return;
		}
		byte[] bytes;
		try {
			// openFileInput reads from the same files folder that the exists check looked in.
			FileInputStream in = openFileInput(fileName);
			try {
				ByteArrayOutputStream content = new ByteArrayOutputStream();
				// Reads in 8 KB chunks until read returns -1, so a file of any size is collected
				// whole.
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) != -1) {
					content.write(buffer, 0, read);
				}
				bytes = content.toByteArray();
			} finally {
				in.close();
			}
		} catch (IOException e) {
			broadcastError(fileName);
			return;
		}
		AudioCacheMap map;
		Parcel parcel = Parcel.obtain();
		try {
			parcel.unmarshall(bytes, 0, bytes.length);
			// unmarshall leaves the position at the end of the data, so it is reset to 0 before
			// the map is read back.
			parcel.setDataPosition(0);
			map = AudioCacheMap.CREATOR.createFromParcel(parcel);
		} catch (RuntimeException e) {
			// the file does not hold a map written by AudioCacheSaver
			broadcastError(fileName);
			return;
		} finally {
			// Recycling runs on success and on failure, after the map has been fully read.
			parcel.recycle();
		}
		broadcastLoaded(fileName, map);
	}

	private void broadcastLoaded(String fileName, AudioCacheMap map) {
		Intent intent = new Intent(BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
		intent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, map);
		sendBroadcast(intent);
	}

	private void broadcastError(String fileName) {
		Intent intent = new Intent(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
		sendBroadcast(intent);
	}
}
