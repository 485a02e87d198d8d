/*
 * Runs readTags on the first URL off the main thread, then passes the result to the listener on
 * the main thread; the result is null when the file is unreadable.
 */
package com.meldetec.teloletbusshd;

/**
 * Reads the tags of a remote audio file and hands them to its listener.
 */
final class RemoteMetadataTask extends MetadataTask<String, TrackTags> {

	private final TagsListener listener;

	RemoteMetadataTask(TagsListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackTags doInBackground(String... urls) {
		return readTags(urls[0]);
	}

	@Override
	protected void onPostExecute(TrackTags tags) {
		listener.onTags(tags);
	}
}
