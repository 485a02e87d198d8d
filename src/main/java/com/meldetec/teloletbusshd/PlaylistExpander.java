/*
 * Gathers a Playlist's fields through chained setters and hands it out through build(). Rows come
 * from resource arrays or from string arrays, and addTracks reads each playlist file it meets
 * through readPlaylistFile. Both of those loops check the volatile state on every row and every
 * line, so cancel() stops them. build() turns the final state into the result: null after a
 * failure, and the partly filled playlist after a cancel.
 */
package com.meldetec.teloletbusshd;

import android.content.Context;
import android.content.res.Resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.List;

/**
 * Builds a Playlist. The screens make one entry per row of their track arrays; the playlist
 * managers expand, replacing each playlist-file entry (an .m3u in the assets folder or at an http
 * URL) by the tracks it lists. The managers may cancel an expansion from another thread.
 */
final class PlaylistExpander {

	private final Context context;
	private final Playlist playlist;
	/**
	 * Written by the expanding thread and by cancel(); volatile so that each loop sees a cancel at
	 * its next check.
	 */
	private volatile JobState state = JobState.PENDING;

	PlaylistExpander(Context context) {
		// No id is given, so build() will use the name, which stays empty unless setName changes
		// it.
		this(context, null, "");
	}

	PlaylistExpander(Context context, String id, String name) {
		this.context = context;
		this.playlist = new Playlist(id, name);
	}

	PlaylistExpander setName(String name) {
		playlist.name = name;
		return this;
	}

	PlaylistExpander setType(PlaylistType type) {
		playlist.type = type;
		return this;
	}

	PlaylistExpander setPlaylistMode(PlaylistMode playlistMode) {
		playlist.setPlaylistMode(playlistMode);
		return this;
	}

	PlaylistExpander setRepeatMode(RepeatMode repeatMode) {
		playlist.setRepeatMode(repeatMode);
		return this;
	}

	PlaylistExpander setOwnerClass(String ownerClass) {
		playlist.ownerClass = ownerClass;
		return this;
	}

	PlaylistExpander setDescription(String description) {
		playlist.description = description;
		return this;
	}

	PlaylistExpander setAuthor(String author) {
		playlist.author = author;
		return this;
	}

	PlaylistExpander setGenres(String genres) {
		playlist.genres = genres;
		return this;
	}

	PlaylistExpander setCategory(String category) {
		playlist.category = category;
		return this;
	}

	PlaylistExpander setCoverImage(String coverImage) {
		playlist.coverImage = coverImage;
		return this;
	}

	PlaylistExpander setTags(String tags) {
		playlist.tags = tags;
		return this;
	}

	PlaylistExpander setTracks(List<AudioItem> tracks) {
		playlist.items.addAll(tracks);
		return this;
	}

	/**
	 * One entry per row of the four arrays, playlist files included as they are.
	 */
	PlaylistExpander setTracks(Context context, int filesResId, int titlesResId, int descriptionsResId,
			int typesResId) {
		Resources resources = context.getResources();
		String[] files = resources.getStringArray(filesResId);
		String[] titles = resources.getStringArray(titlesResId);
		String[] descriptions = resources.getStringArray(descriptionsResId);
		String[] types = resources.getStringArray(typesResId);
		// The titles, descriptions and types arrays need at least as many rows as files, or this
		// throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < files.length; i++) {
			playlist.items.add(new AudioItem(titles[i], descriptions[i], "", "", "", files[i],
					TrackType.fromName(types[i])));
		}
		return this;
	}

	/**
	 * Adds one entry per row, each playlist file replaced by the tracks it lists. A file that cannot
	 * be read fails the expansion, and build() then gives null.
	 */
	PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
		// Setting RUNNING here replaces any earlier cancel, so cancel only stops a run that has
		// already started.
		state = JobState.RUNNING;
		// A failure or a cancel stops the loop before the next row, so no later rows are added.
		for (int i = 0; i < files.length && state == JobState.RUNNING; i++) {
			TrackType type = TrackType.fromName(types[i]);
			if (type == TrackType.PLAYLIST || files[i].toLowerCase().endsWith(".m3u")) {
				try {
					readPlaylistFile(files[i], descriptions[i]);
				} catch (IOException e) {
					e.printStackTrace();
					state = JobState.FAILED;
				}
			} else {
				playlist.items.add(new AudioItem(titles[i], descriptions[i], "", "", "", files[i], type));
			}
		}
		return this;
	}

	/**
	 * Reads an extended M3U list. "#EXTINF:-1,Title" marks the next entry as a live stream; other
	 * http entries are remote files, and the rest are assets beside the list.
	 */
	private void readPlaylistFile(String file, String description) throws IOException {
		// A list at an http or https URL is fetched over the network; any other name is an asset
		// inside this playlist's folder.
		InputStream in = file.startsWith("http://") || file.startsWith("https://")
				? new URL(file).openStream()
				: context.getAssets().open(playlist.name + "/" + file);
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		try {
			String title = null;
			boolean live = false;
			String line;
			while ((line = reader.readLine()) != null && state == JobState.RUNNING) {
				line = line.trim();
				if (line.startsWith("#EXTINF:")) {
					int comma = line.indexOf(',');
					// Eight is the length of "#EXTINF:". For "#EXTINF:-1,News" the duration "-1"
					// starts with "-", so the next entry is live and titled News.
					// "#EXTINF:180,Song" gives an entry titled Song that is not live.
					live = line.substring(8, comma < 0 ? line.length() : comma).trim().startsWith("-");
					title = comma < 0 ? null : line.substring(comma + 1).trim();
				} else if (line.length() > 0 && !line.startsWith("#")) {
					TrackType type = live ? TrackType.LIVE_STREAM
							: line.contains("://") ? TrackType.REMOTE_FILE : TrackType.ASSET;
					playlist.items.add(new AudioItem(title != null ? title : line, description, "", "", "",
							line, type));
					// The reset makes one #EXTINF line apply only to the entry right after it; an
					// entry without one is titled by its own line.
					title = null;
					live = false;
				}
			}
		} finally {
			reader.close();
		}
	}

	Playlist build() {
		if (state == JobState.FAILED) {
			return null;
		}
		// A cancelled state is kept, so isCancelled still tells the caller that the playlist may
		// be partial.
		if (state != JobState.CANCELLED) {
			state = JobState.FINISHED;
		}
		if (playlist.id == null) {
			// Example: PlaylistExpander(context) followed by setName with a folder name gets that
			// folder name as its id.
			playlist.id = playlist.name;
		}
		return playlist;
	}

	void cancel() {
		state = JobState.CANCELLED;
	}

	boolean isCancelled() {
		return state == JobState.CANCELLED;
	}

	boolean isPending() {
		return state == JobState.PENDING;
	}

	boolean isRunning() {
		return state == JobState.RUNNING;
	}
}
