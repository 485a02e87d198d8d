/*
 * Gives the metadata tasks one shared routine. It opens a MediaMetadataRetriever on a bundled or
 * remote source, reads three tags and always releases the retriever afterwards.
 */
package com.meldetec.teloletbusshd;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Base of the tasks that fetch a track's info in the background; the screens keep the running one
 * so they can cancel it.
 */
abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {

	/**
	 * Reads the artist, album and year tags of a bundled file (an AssetFileDescriptor) or a remote
	 * one (a URL), or gives null when the file cannot be read.
	 */
	static TrackTags readTags(Object source) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if (source instanceof AssetFileDescriptor) {
				AssetFileDescriptor afd = (AssetFileDescriptor) source;
				// An asset's descriptor points into the packed APK, so the offset and length pick
				// out just this file's bytes.
				retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			} else {
				retriever.setDataSource((String) source, new HashMap<String, String>());
			}
			return new TrackTags(tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
					tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
					tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR));
		} catch (RuntimeException e) {
			// Any runtime failure ends here as null, including a ClassCastException from a source
			// that is neither a descriptor nor a String.
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				// nothing more to free
			}
		}
	}

	private static String tag(MediaMetadataRetriever retriever, int key) {
		String value = retriever.extractMetadata(key);
		// A missing tag becomes an empty string, so TrackTags never gets null from here.
		return value != null ? value : "";
	}
}
