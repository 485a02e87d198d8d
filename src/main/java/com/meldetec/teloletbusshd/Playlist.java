/*
 * Holds one playlist's items and metadata plus a cursor, currentIndex, that next() and previous()
 * move by position. In SHUFFLE mode a position maps to an item index through the order array;
 * otherwise position and index are equal. The order is built lazily and rebuilt whenever its
 * length no longer matches the item count. PlaylistExpander and PlaylistFileStore fill items and
 * the plain fields directly.
 */
package com.meldetec.teloletbusshd;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of audio items with a current index (-1 for none), the player state shown in its
 * rows, and the repeat and playlist modes that decide where next() and previous() go. The name is
 * the assets folder of its bundled sounds; the id tells playlists apart.
 */
final class Playlist {

	String id;
	String name;
	/**
	 * Callers add to this list directly, and its size bounds every index check.
	 */
	final List<AudioItem> items = new ArrayList<AudioItem>();
	PlaylistType type = PlaylistType.AUTOMATIC;
	String ownerClass = "";
	String description = "";
	String author = "";
	String genres = "";
	String category = "";
	String coverImage = "";
	String tags = "";

	private int currentIndex = -1;
	private PlayerState playerState = PlayerState.Idle;
	private RepeatMode repeatMode = RepeatMode.OFF;
	private PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
	/**
	 * A permutation of item indexes, read as position to index; it is null until the first
	 * shuffle.
	 */
	private int[] order;

	Playlist(String id, String name) {
		this.id = id;
		this.name = name;
	}

	/**
	 * True when one of the entries the arrays describe is a playlist file to expand.
	 */
	static boolean isExpandable(Context context, int typesResId, int filesResId) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesResId);
		String[] files = resources.getStringArray(filesResId);
		// The loop runs over types, so a shorter files array only skips the .m3u test for the rows
		// it lacks.
		for (int i = 0; i < types.length; i++) {
			if (TrackType.fromName(types[i]) == TrackType.PLAYLIST
					|| (i < files.length && files[i].toLowerCase().endsWith(".m3u"))) {
				return true;
			}
		}
		return false;
	}

	String getId() {
		return id;
	}

	String getName() {
		return name;
	}

	String getFolder() {
		return name;
	}

	String getDescription() {
		return description;
	}

	String getAuthor() {
		return author;
	}

	String getGenres() {
		return genres;
	}

	String getCategory() {
		return category;
	}

	String getCoverImage() {
		return coverImage;
	}

	String getTags() {
		return tags;
	}

	List<AudioItem> getTracks() {
		return items;
	}

	int size() {
		return items.size();
	}

	boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	/**
	 * The key of an entry in the audio cache: its URI.
	 */
	String getItemKey(int index) {
		// An invalid index gives the empty string, not null.
		return isValidIndex(index) ? items.get(index).getUri() : "";
	}

	int indexOf(AudioItem item) {
		return items.indexOf(item);
	}

	int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).getUri().equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	int getCurrentIndex() {
		return currentIndex;
	}

	void setCurrentIndex(int index) {
		currentIndex = index;
	}

	boolean isCurrentIndex(int index) {
		// The -1 check keeps a caller's -1 from matching a playlist that has no current item.
		return index != -1 && index == currentIndex;
	}

	AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	PlayerState getPlayerState() {
		return playerState;
	}

	void setPlayerState(PlayerState playerState) {
		this.playerState = playerState;
	}

	RepeatMode getRepeatMode() {
		return repeatMode;
	}

	void setRepeatMode(RepeatMode repeatMode) {
		this.repeatMode = repeatMode;
	}

	PlaylistMode getPlaylistMode() {
		return playlistMode;
	}

	void setPlaylistMode(PlaylistMode playlistMode) {
		this.playlistMode = playlistMode;
	}

	/**
	 * Makes a new random order for SHUFFLE to walk.
	 */
	void shuffle() {
		List<Integer> indexes = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++) {
			indexes.add(i);
		}
		Collections.shuffle(indexes);
		order = new int[indexes.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = indexes.get(i);
		}
	}

	boolean hasSameOrder(Playlist other) {
		// Two playlists that never shuffled both have a null order, and they compare as equal.
		return other != null && Arrays.equals(order, other.order);
	}

	/**
	 * Same playlist: the same id, whichever instance holds it.
	 */
	boolean matches(Playlist other) {
		return other != null && id.equals(other.id);
	}

	boolean isEquivalent(Playlist other) {
		return this == other;
	}

	/**
	 * Moves to the next entry and returns its index, or -1 when there is none. A track that ends by
	 * itself repeats under ONE_TRACK; ALL_TRACKS, and ONE_TRACK when the user asks, wrap after the
	 * last entry; OFF stops there.
	 */
	int next(AdvanceReason reason) {
		if (items.isEmpty()) {
			return -1;
		}
		// Worked case: under ONE_TRACK, a track at index 2 ends by itself, and 2 comes back with
		// nothing moved.
		if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK
				&& isValidIndex(currentIndex)) {
			return currentIndex;
		}
		// With no current item, positionOf gives -1, so next starts at position 0. With shuffled
		// order [2,0,1] and current index 0, positionOf gives 1, the next position is 2, and
		// order[2] makes index 1 current.
		int position = positionOf(currentIndex) + 1;
		if (position >= items.size()) {
			// At the end under OFF, -1 comes back and currentIndex still points at the last item.
			if (repeatMode == RepeatMode.OFF) {
				return -1;
			}
			position = 0;
		}
		currentIndex = indexAt(position);
		return currentIndex;
	}

	/**
	 * Moves to the entry before the current one and returns its index, or -1 when there is none.
	 * Before the first entry it wraps unless the repeat mode is OFF.
	 */
	int previous() {
		if (items.isEmpty()) {
			return -1;
		}
		// With no current item this is -2, so under ALL_TRACKS or ONE_TRACK previous jumps to the
		// last position.
		int position = positionOf(currentIndex) - 1;
		if (position < 0) {
			if (repeatMode == RepeatMode.OFF) {
				return -1;
			}
			position = items.size() - 1;
		}
		currentIndex = indexAt(position);
		return currentIndex;
	}

	private boolean isShuffled() {
		if (playlistMode != PlaylistMode.SHUFFLE) {
			return false;
		}
		// Rebuilding the order here means that adding or removing items gives a whole new order
		// the next time a position is looked up.
		if (order == null || order.length != items.size()) {
			shuffle();
		}
		return true;
	}

	private int positionOf(int index) {
		// Invalid indexes are answered before isShuffled runs, so here they never trigger a
		// reshuffle.
		if (!isValidIndex(index) || !isShuffled()) {
			return isValidIndex(index) ? index : -1;
		}
		for (int i = 0; i < order.length; i++) {
			if (order[i] == index) {
				return i;
			}
		}
		return -1;
	}

	private int indexAt(int position) {
		// Positions passed in lie in 0..size-1, which is in range for order once isShuffled has
		// sized it.
		return isShuffled() ? order[position] : position;
	}
}
