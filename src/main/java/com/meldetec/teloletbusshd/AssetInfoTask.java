/*
 * A background task that takes one asset descriptor, reads its tags with readTags and hands them
 * to the listener in onPostExecute.
 */
package com.meldetec.teloletbusshd;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Reads the tags of a bundled sound and hands them to its listener.
 */
final class AssetInfoTask extends MetadataTask<AssetFileDescriptor, TrackTags> {

	private final TagsListener listener;

	AssetInfoTask(TagsListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackTags doInBackground(AssetFileDescriptor... files) {
		// Only the first descriptor is used. Tags are read before the close, so a failed close
		// cannot lose them.
		TrackTags tags = readTags(files[0]);
		try {
			files[0].close();
		} catch (IOException e) {
			// the tags are read already
		}
		return tags;
	}

	@Override
	protected void onPostExecute(TrackTags tags) {
		listener.onTags(tags);
	}
}
