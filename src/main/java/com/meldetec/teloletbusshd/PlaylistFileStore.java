/*
 * Saves a Playlist as one JSON object in private app storage and restores it. write() needs the
 * playlist given to the constructor and stamps the current time. read() loads the text, parses it
 * and keeps the object and its timestamp, and toPlaylist() must come after a finished read to
 * rebuild the Playlist. The state field tells callers how the last read or write ended.
 */
package com.meldetec.teloletbusshd;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes a playlist to a JSON file in the app's files folder, stamped with the time it was
 * written, and reads it back. A playlist manager may cancel it from another thread through state.
 */
final class PlaylistFileStore {

	volatile JobState state = JobState.PENDING;
	/**
	 * When the file read last was written, in milliseconds since the epoch.
	 */
	long timestamp;
	private Playlist playlist;
	private JSONObject json;

	PlaylistFileStore() {
	}

	PlaylistFileStore(Playlist playlist) {
		this.playlist = playlist;
	}

	/**
	 * Reads the file; a missing one throws FileNotFoundException. Text that is not a saved playlist
	 * leaves the store failed and throws IOException.
	 */
	void read(Context context, String filename) throws IOException {
		state = JobState.RUNNING;
		InputStream in = context.openFileInput(filename);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[8192];
			int count;
			// A cancel is checked once per 8192-byte chunk, after that chunk's read, so one more
			// chunk may be read after cancel.
			while ((count = in.read(buffer)) != -1 && state != JobState.CANCELLED) {
				bytes.write(buffer, 0, count);
			}
		} finally {
			in.close();
		}
		if (state == JobState.CANCELLED) {
			// A cancelled read leaves json and timestamp as they were, so toPlaylist must not
			// follow it.
			return;
		}
		try {
			json = new JSONObject(bytes.toString("UTF-8"));
			// A file with no timestamp key also fails here and ends FAILED.
			timestamp = json.getLong("timestamp");
			state = JobState.FINISHED;
		} catch (JSONException e) {
			state = JobState.FAILED;
			throw new IOException(e);
		}
	}

	Playlist toPlaylist(Context context) throws IOException {
		try {
			// The id, name and tracks keys, and each track's uri and source, are required. Every
			// other key falls back to an empty string, except type, which falls back to AUTOMATIC,
			// and currentIndex, which falls back to -1.
			Playlist loaded = new Playlist(json.getString("id"), json.getString("name"));
			loaded.type = PlaylistType.valueOf(json.optString("type", PlaylistType.AUTOMATIC.name()));
			loaded.ownerClass = json.optString("ownerClass");
			loaded.description = json.optString("description");
			loaded.author = json.optString("author");
			loaded.genres = json.optString("genres");
			loaded.category = json.optString("category");
			loaded.coverImage = json.optString("coverImage");
			loaded.tags = json.optString("tags");
			JSONArray tracks = json.getJSONArray("tracks");
			for (int i = 0; i < tracks.length(); i++) {
				JSONObject track = tracks.getJSONObject(i);
				loaded.items.add(new AudioItem(track.optString("title"), track.optString("description"),
						track.optString("album"), track.optString("artist"), track.optString("year"),
						track.getString("uri"), TrackType.valueOf(track.getString("source"))));
			}
			// The index is stored as it was saved, with no check against the number of loaded
			// items.
			loaded.setCurrentIndex(json.optInt("currentIndex", -1));
			return loaded;
		} catch (JSONException e) {
			throw new IOException(e);
		} catch (IllegalArgumentException e) {
			throw new IOException(e);
		}
	}

	void write(Context context, String filename) throws IOException {
		state = JobState.RUNNING;
		try {
			// Each key here must match what toPlaylist reads, or saved playlists will not load
			// back.
			JSONObject out = new JSONObject()
					.put("timestamp", System.currentTimeMillis())
					.put("id", playlist.getId())
					.put("name", playlist.getName())
					.put("type", playlist.type.name())
					.put("ownerClass", playlist.ownerClass)
					.put("description", playlist.description)
					.put("author", playlist.author)
					.put("genres", playlist.genres)
					.put("category", playlist.category)
					.put("coverImage", playlist.coverImage)
					.put("tags", playlist.tags)
					.put("currentIndex", playlist.getCurrentIndex());
			JSONArray tracks = new JSONArray();
			for (AudioItem item : playlist.getTracks()) {
				tracks.put(new JSONObject()
						.put("title", item.getTitle())
						.put("description", item.getDescription())
						.put("album", item.getAlbum())
						.put("artist", item.getArtist())
						.put("year", item.getYear())
						.put("uri", item.getUri())
						.put("source", item.getSource().name()));
			}
			out.put("tracks", tracks);
			// MODE_PRIVATE replaces any earlier file of the same name.
			OutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE);
			try {
				stream.write(out.toString().getBytes("UTF-8"));
			} finally {
				stream.close();
			}
			// Unlike read, write never checks for a cancel.
			state = JobState.FINISHED;
		} catch (JSONException e) {
			state = JobState.FAILED;
			throw new IOException(e);
		}
	}

	boolean isCancelled() {
		return state == JobState.CANCELLED;
	}

	boolean hasFailed() {
		return state == JobState.FAILED;
	}

	boolean isPending() {
		return state == JobState.PENDING;
	}

	boolean isRunning() {
		return state == JobState.RUNNING;
	}
}
