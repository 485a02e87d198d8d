/*
 * Turns each request's AudioCacheMap into raw parcel bytes and writes them to a private app file,
 * one request at a time on the IntentService worker thread. The reply is a broadcast carrying the
 * file name, so the requester can match it to its request.
 */
package com.meldetec.teloletbusshd;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache map of each request to the named file in the app's files folder, as the bytes
 * of the map's parcel, and reports SAVED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {

	private static final String BROADCAST_SAVED = "com.meldetec.teloletbusshd.AudioCacheSaver.broadcast.SAVED";
	private static final String BROADCAST_ERROR = "com.meldetec.teloletbusshd.AudioCacheSaver.broadcast.ERROR";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		AudioCacheMap map = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
		// The parcel is recycled in finally, so it goes back to the pool even if writing the map
		// throws.
		Parcel parcel = Parcel.obtain();
		byte[] bytes;
		try {
			map.writeToParcel(parcel, 0);
			bytes = parcel.marshall();
		} finally {
			parcel.recycle();
		}
		try {
			// MODE_PRIVATE replaces any earlier file of the same name. SAVED is sent only after
			// both the write and the close succeed, because an IOException from either lands in
			// the catch.
			FileOutputStream out = openFileOutput(fileName, Context.MODE_PRIVATE);
			try {
				out.write(bytes);
			} finally {
				out.close();
			}
			broadcast(BROADCAST_SAVED, fileName);
		} catch (IOException e) {
			broadcast(BROADCAST_ERROR, fileName);
		}
	}

	private void broadcast(String action, String fileName) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
		sendBroadcast(intent);
	}
}
