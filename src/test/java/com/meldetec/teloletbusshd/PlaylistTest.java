/*
 * Tests Playlist navigation and the saved file form, using the three tracks of Audio156603 built
 * by PlaylistExpander from resource arrays. next takes an AdvanceReason and returns the new index,
 * or -1 when there is no track to move to; previous returns -1 the same way. Repeat mode and
 * shuffle change which index comes next, and the tests trace each case from a fixed starting
 * index. The file tests write with PlaylistFileStore and check that the items, folder and
 * timestamp read back.
 */
package com.meldetec.teloletbusshd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Each call builds a new playlist, so a test can compare two copies that were built
	 * independently.
	 */
	private Playlist threeTracks(RepeatMode repeatMode) {
		return new PlaylistExpander(context).setName("Audio156603/playlist_626618_417767_156603")
				.setTracks(context, R.array.Audio156603_track_files, R.array.Audio156603_track_titles,
						R.array.Audio156603_track_descriptions, R.array.Audio156603_track_types)
				.setRepeatMode(repeatMode).build();
	}

	@Test
	public void repeatOffStopsAtEitherEnd() {
		// At index 2 with repeat off, both kinds of next give -1 and the index stays 2. From index
		// 0, previous gives -1, and the following next moves to 1, so the refused previous left
		// the index at 0.
		Playlist playlist = threeTracks(RepeatMode.OFF);
		playlist.setCurrentIndex(2);
		assertEquals(-1, playlist.next(AdvanceReason.AUTOMATIC));
		assertEquals(-1, playlist.next(AdvanceReason.MANUAL));
		assertEquals(2, playlist.getCurrentIndex());
		playlist.setCurrentIndex(0);
		assertEquals(-1, playlist.previous());
		assertEquals(1, playlist.next(AdvanceReason.AUTOMATIC));
	}

	@Test
	public void repeatAllWrapsBothWays() {
		Playlist playlist = threeTracks(RepeatMode.ALL_TRACKS);
		playlist.setCurrentIndex(2);
		// Repeat all wraps in both directions: next from 2 gives 0, and previous from 0 gives 2.
		assertEquals(0, playlist.next(AdvanceReason.AUTOMATIC));
		assertEquals(2, playlist.previous());
	}

	@Test
	public void repeatOneRepeatsAnEndedTrackButMovesOnWhenAsked() {
		Playlist playlist = threeTracks(RepeatMode.ONE_TRACK);
		playlist.setCurrentIndex(2);
		// Repeat one replays index 2 on an automatic advance, but a manual next still moves on and
		// wraps to 0.
		assertEquals(2, playlist.next(AdvanceReason.AUTOMATIC));
		assertEquals(0, playlist.next(AdvanceReason.MANUAL));
	}

	@Test
	public void shuffleWalksTheShuffledOrderOnce() {
		Playlist playlist = threeTracks(RepeatMode.OFF);
		playlist.setPlaylistMode(PlaylistMode.SHUFFLE);
		playlist.shuffle();
		Set<Integer> played = new HashSet<Integer>();
		// With repeat off, the shuffled walk must give each of the three indexes exactly once
		// before -1 ends the loop.
		for (int index = playlist.next(AdvanceReason.AUTOMATIC); index != -1; index = playlist.next(AdvanceReason.AUTOMATIC)) {
			assertTrue(played.add(index));
		}
		assertEquals(3, played.size());
		Playlist copy = threeTracks(RepeatMode.OFF);
		// The unshuffled copy holds the same tracks, so matches is true. Its order differs, so
		// hasSameOrder and isEquivalent are both false.
		assertFalse(copy.hasSameOrder(playlist));
		assertTrue(copy.matches(playlist));
		assertFalse(copy.isEquivalent(playlist));
	}

	@Test
	public void onlyAListWithAPlaylistFileIsExpandable() {
		// Only Audio156601's arrays make a list that can be expanded; Audio156600's do not.
		assertTrue(Playlist.isExpandable(context, R.array.Audio156601_track_types, R.array.Audio156601_track_files));
		assertFalse(Playlist.isExpandable(context, R.array.Audio156600_track_types, R.array.Audio156600_track_files));
	}

	@Test
	public void aSavedPlaylistReadsBackWithItsTimestamp() throws Exception {
		Playlist playlist = threeTracks(RepeatMode.OFF);
		// Adding a live-stream item makes the round trip preserve its track type as well as the
		// assets.
		playlist.items.add(new AudioItem("Radio", "Live", "", "", "", "http://127.0.0.1:1/", TrackType.LIVE_STREAM));
		long before = System.currentTimeMillis();
		new PlaylistFileStore(playlist).write(context, "saved.json");
		PlaylistFileStore store = new PlaylistFileStore();
		store.read(context, "saved.json");
		// The timestamp is taken when the file is written, so it can be no earlier than the time
		// read just before the write.
		assertTrue(store.timestamp >= before);
		Playlist loaded = store.toPlaylist(context);
		assertTrue(loaded.matches(playlist));
		assertEquals(4, loaded.size());
		assertTrue(loaded.getItem(3).getSource().isLiveStream());
		assertEquals("Audio156603/playlist_626618_417767_156603", loaded.getFolder());
	}

	@Test(expected = FileNotFoundException.class)
	public void aMissingPlaylistFileIsNotFound() throws Exception {
		// Reading a file that was never written throws FileNotFoundException instead of giving an
		// empty store.
		new PlaylistFileStore().read(context, "missing.json");
	}
}
