/*
 * Static checks for network and storage. The context is a shared static set by setContext.
 * isConnected, and so isStreamingAllowed, needs it set first; isCachingAllowed does not use it.
 */
package com.meldetec.teloletbusshd;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Answers questions about the device's network and storage. The cache service hands it the
 * application context in its onCreate; until then there is no context and nothing here may be
 * asked.
 */
final class NetworkUtil {

	/**
	 * The application context, so keeping it does not hold on to the service.
	 */
	static Context context;

	static void setContext(Context applicationContext) {
		context = applicationContext;
	}

	/**
	 * True when the connectivity manager reports an active network that is connected.
	 */
	static boolean isConnected() {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no default network this is null, which counts as not connected.
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Files may be kept only while external storage is mounted.
	 */
	static boolean isCachingAllowed() {
		// Only MEDIA_MOUNTED qualifies; a read-only mount returns false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Downloads and streams need a connected network.
	 */
	static boolean isStreamingAllowed() {
		return isConnected();
	}
}
