/*
 * Checks how the sound screens and their PlaylistManager services expand, save, load and refresh
 * playlists kept as JSON files in the app's files folder. The screen test drives Audio156601
 * through create and destroy and reads its rows. The service tests start a manager with an action
 * intent and read the outcome from the last broadcast and from readStatus. saveOneTrack writes a
 * one-item playlist and then ages its saved timestamp, which produces the fresh, stale and max-age
 * cases. Each manager class keeps a static current playlist, so tests clear it with
 * setCurrentPlaylist(null) where the starting state matters.
 */
package com.meldetec.teloletbusshd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ListActivity;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * Actions are named PREFIX, then the screen, then .PlaylistManager.action., then the action.
	 * Extras are named PREFIX plus PlaylistManager.extra. and carry no screen name.
	 */
	private static final String PREFIX = "com.meldetec.teloletbusshd.";
	/**
	 * Audio156601 saves and loads this file. Other screens' managers are also pointed at it
	 * through the FILENAME extra.
	 */
	private static final String FILE = "Audio156601_playlist.json";
	private final AndroidHost host = new AndroidHost();
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Each row is inflated afresh and must contain an R.id.title TextView.
	 */
	private List<String> titles(ListActivity screen) {
		List<String> titles = new ArrayList<String>();
		ListAdapter adapter = screen.getListAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, screen.getListView());
			titles.add(((TextView) row.findViewById(R.id.title)).getText().toString());
		}
		return titles;
	}

	/**
	 * age is in milliseconds and is taken off the saved timestamp, so 60 * 60 * 1000 makes the
	 * file one hour old. The JSON is edited as text and written back in UTF-8.
	 */
	private void saveOneTrack(String title, long age) throws Exception {
		Playlist saved = new PlaylistExpander(app, "Audio156601/playlist_626618_417767_156601",
				"Audio156601/playlist_626618_417767_156601").build();
		saved.items.add(new AudioItem(title, "", "", "", "", "mix_intro.wav", TrackType.ASSET));
		new PlaylistFileStore(saved).write(app, FILE);
		File file = new File(app.getFilesDir(), FILE);
		String json = new String(Files.readAllBytes(file.toPath()), "UTF-8");
		long written = new org.json.JSONObject(json).getLong("timestamp");
		Files.write(file.toPath(), json.replace(Long.toString(written),
				Long.toString(written - age)).getBytes("UTF-8"));
	}

	/**
	 * This intent form sets both the action and the exact manager class, so the action reaches
	 * that manager.
	 */
	private Intent manager(String screen, String action, Class<?> managerClass) {
		return new Intent(PREFIX + screen + ".PlaylistManager.action." + action, null, app, managerClass)
				.putExtra(PREFIX + "PlaylistManager.extra.FILENAME", FILE);
	}

	/**
	 * Fails with an IndexOutOfBoundsException when nothing has been broadcast yet.
	 */
	private Intent lastBroadcast() {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		return sent.get(sent.size() - 1);
	}

	private String status(Intent broadcast) {
		return broadcast.getStringExtra(PREFIX + "PlaylistManager.extra.STATUS");
	}

	@Test
	public void audio156601ExpandsSavesLoadsAndRefreshesItsList() throws Exception {
		// There is no saved file on the first start, so the three rows come from expanding.
		// Destroying the screen leaves a file holding all three.
		ActivityController<Audio156601> first = Robolectric.buildActivity(Audio156601.class).setup();
		host.run();
		assertEquals(List.of("Mix Intro", "Mix Horn High", "Mix Horn Low"), titles(first.get()));
		first.pause().stop().destroy();
		host.run();
		PlaylistFileStore store = new PlaylistFileStore();
		store.read(app, FILE);
		assertEquals(3, store.toPlaylist(app).size());

		// A save one hour old is loaded as it is, so the only row is Kept.
		saveOneTrack("Kept", 60 * 60 * 1000L);
		ActivityController<Audio156601> second = Robolectric.buildActivity(Audio156601.class).setup();
		Audio156601 again = second.get();
		host.run();
		assertEquals(List.of("Kept"), titles(again));

		// Refresh ignores the saved file and expands again, which brings back the three tracks.
		shadowOf(again).clickMenuItem(R.id.refresh);
		host.run();
		assertEquals(List.of("Mix Intro", "Mix Horn High", "Mix Horn Low"), titles(again));
		second.pause().stop().destroy();
		host.run();

		// A save 25 hours old is not used and the screen expands afresh, so the age limit lies
		// somewhere between 1 and 25 hours.
		saveOneTrack("Stale", 25 * 60 * 60 * 1000L);
		Audio156601 later = Robolectric.buildActivity(Audio156601.class).setup().get();
		host.run();
		assertEquals(List.of("Mix Intro", "Mix Horn High", "Mix Horn Low"), titles(later));
	}

	@Test
	public void loadAnswersLoadedStaleOrNotFound() throws Exception {
		// Nothing in this test has written the file yet, so the manager answers NOT_FOUND.
		app.startService(manager("Audio156602", "LOAD", Audio156602_PlaylistManager.class));
		host.run();
		assertEquals("NOT_FOUND", status(lastBroadcast()));

		// A file two days old is refused under the default age limit, with PLAYLIST_NOT_LOADED and
		// a stored status of STALE.
		saveOneTrack("Old", 2 * 24 * 60 * 60 * 1000L);
		app.startService(manager("Audio156600", "LOAD", Audio156600_PlaylistManager.class));
		host.run();
		assertTrue(lastBroadcast().getAction().endsWith("PLAYLIST_NOT_LOADED"));
		assertEquals(PlaylistStatus.STALE, Audio156600_PlaylistManager.readStatus(app));

		// With MAX_AGE_MILLISECS set to 0, the same two-day-old file loads and becomes the 156603
		// manager's current playlist.
		app.startService(manager("Audio156603", "LOAD", Audio156603_PlaylistManager.class)
				.putExtra(PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS", 0L));
		host.run();
		assertTrue(lastBroadcast().getAction().endsWith("Audio156603.PlaylistManager.broadcast.PLAYLIST_LOADED"));
		assertEquals("Old", Audio156603_PlaylistManager.getCurrentPlaylist().getItem(0).getTitle());
	}

	@Test
	public void aCorruptLoadReportsErrorLoadingAndTheScreenStillShowsItsRows() throws Exception {
		// Writes text that is not JSON under the name Audio156600 uses. The second FILENAME extra
		// replaces the one manager() set.
		Files.write(new File(app.getFilesDir(), "Audio156600_playlist.json").toPath(),
				"not json".getBytes("UTF-8"));
		app.startService(manager("Audio156600", "LOAD", Audio156600_PlaylistManager.class)
				.putExtra(PREFIX + "PlaylistManager.extra.FILENAME", "Audio156600_playlist.json"));
		host.run();
		assertTrue(lastBroadcast().getAction().endsWith("PLAYLIST_NOT_LOADED"));
		assertEquals("ERROR_LOADING", status(lastBroadcast()));
		assertEquals(PlaylistStatus.ERROR_LOADING, Audio156600_PlaylistManager.readStatus(app));

		// After the failed load, the screen still shows its three tracks from its resource arrays.
		Audio156600 screen = Robolectric.buildActivity(Audio156600.class).setup().get();
		host.run();
		assertEquals(List.of("Telolet Horn", "Telolet Long", "Telolet Double"), titles(screen));
	}

	@Test
	public void expandNeedsAPlaylistAndSavesWhenAsked() throws Exception {
		// EXPAND with no current playlist has nothing to fill and reports ERROR_EXPANDING.
		Audio156601_PlaylistManager.setCurrentPlaylist(null);
		app.startService(manager("Audio156601", "EXPAND", Audio156601_PlaylistManager.class));
		host.run();
		assertEquals("ERROR_EXPANDING", status(lastBroadcast()));

		// Given a named playlist and the four resource arrays, the expand fills three tracks.
		// Because SAVE_AFTER_EXPANDING is set, it also writes the file and ends with
		// PLAYLIST_SAVED.
		Audio156602_PlaylistManager.setCurrentPlaylist(
				new PlaylistExpander(app).setName("Audio156601/playlist_626618_417767_156601").build());
		app.startService(manager("Audio156602", "EXPAND", Audio156602_PlaylistManager.class)
				.putExtra(PREFIX + "PlaylistManager.extra.FILES_RES_ID", R.array.Audio156601_track_files)
				.putExtra(PREFIX + "PlaylistManager.extra.TITLES_RES_ID", R.array.Audio156601_track_titles)
				.putExtra(PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio156601_track_descriptions)
				.putExtra(PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio156601_track_types)
				.putExtra(PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", true));
		host.run();
		assertEquals(3, Audio156602_PlaylistManager.getCurrentPlaylist().size());
		assertTrue(lastBroadcast().getAction().endsWith("PLAYLIST_SAVED"));
		assertEquals(PlaylistStatus.SAVED, Audio156602_PlaylistManager.readStatus(app));
		assertTrue(new File(app.getFilesDir(), FILE).exists());
	}

	@Test
	public void saveWithoutAPlaylistFailsAndACancelledLoadIsReported() throws Exception {
		// SAVE with no current playlist reports ERROR_SAVING.
		Audio156603_PlaylistManager.setCurrentPlaylist(null);
		app.startService(manager("Audio156603", "SAVE", Audio156603_PlaylistManager.class));
		host.run();
		assertEquals("ERROR_SAVING", status(lastBroadcast()));

		saveOneTrack("Cancelled", 0L);
		// The manager is built directly so that CANCEL can be delivered through onStartCommand
		// before the LOAD is handled.
		Audio156600_PlaylistManager manager = Robolectric.buildService(Audio156600_PlaylistManager.class).create().get();
		manager.onStartCommand(manager("Audio156600", "CANCEL", Audio156600_PlaylistManager.class), 0, 1);
		Audio156600_PlaylistManager.setCurrentPlaylist(null);
		// onHandleIntent is invoked by reflection on the same instance, so the LOAD runs
		// synchronously after the cancel. It must report CANCELLED_LOADING, leave no current
		// playlist, and not be marked as loading or expanding.
		java.lang.reflect.Method handle = Audio156600_PlaylistManager.class.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		handle.invoke(manager, manager("Audio156600", "LOAD", Audio156600_PlaylistManager.class));
		host.run();
		assertEquals("CANCELLED_LOADING", status(lastBroadcast()));
		assertNull(Audio156600_PlaylistManager.getCurrentPlaylist());
		assertFalse(Audio156600_PlaylistManager.isLoadingOrExpanding(app));
	}
}
