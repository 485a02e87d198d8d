/*
 * Robolectric tests that open a list row's track-info dialog and check which of its text fields
 * show and with what text. trackInfo opens a row's context menu, clicks its first entry and calls
 * host.run(); shown then reads FIELDS from the newest dialog. savedListScreen writes a two-item
 * playlist file before building Audio156601, so its rows are a missing asset and a live stream.
 * The stream tests start a local ShoutcastServer on a free port and stop it in finally, so the
 * port is released even when a step throws.
 */
package com.meldetec.teloletbusshd;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import shoutcast.ShoutcastServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

	/**
	 * The order here is the order of every expected list below; a field that is not VISIBLE
	 * appears as null, so each list says both what is hidden and what is shown.
	 */
	private static final int[] FIELDS = { R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
			R.id.shoutcast_text, R.id.description_text };

	@Test
	public void bundledTrackShowsItsTags() throws Exception {
		AndroidHost host = new AndroidHost();
		Activity screen = Robolectric.buildActivity(Audio156603.class).setup().get();
		host.run();
		// Assets lie in the one packaged file, so the start offset tells them apart.
		DataSource.setFileDescriptorTransform((fd, offset) -> "apk@" + offset);
		AssetFileDescriptor door = screen.getAssets().openFd("Audio156603/playlist_626618_417767_156603/bus_door.wav");
		// The tags are registered under the key that the transform gives for this asset's offset,
		// so a retriever opened on the same asset region finds artist, album and year; the title
		// and description in the expected list do not come from these tags.
		DataSource source = DataSource.toDataSource(door.getFileDescriptor(), door.getStartOffset(), door.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Depot Crew");
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Bus Sounds");
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2016");
		door.close();
		trackInfo(screen, 1, host);
		assertEquals(Arrays.asList("Bus Door", "Depot Crew", "Bus Sounds", "2016", null, "A door opening."), shown());
	}

	@Test
	public void missingAssetShowsTheItemsOwnInfo() throws Exception {
		AndroidHost host = new AndroidHost();
		Activity screen = savedListScreen("http://127.0.0.1:9/", host);
		trackInfo(screen, 0, host);
		assertEquals(Arrays.asList("Lost Horn", null, null, null, null, "Gone from the bundle."), shown());
	}

	@Test
	public void liveStreamShowsSongAndStatistics() throws Exception {
		AndroidHost host = new AndroidHost();
		// Port 0 takes a free port and a null file streams silent WAV; the 128 and 32 passed here
		// reappear below as the bitrate and max listeners in the statistics text.
		ShoutcastServer server = new ShoutcastServer(0, null, 128, "Horn Hour", 32);
		server.start();
		try {
			Activity screen = savedListScreen("http://127.0.0.1:" + server.getPort() + "/", host);
			trackInfo(screen, 1, host);
		} finally {
			server.stop();
		}
		// No listener ever connects, so the current, peak and unique counts are 0; "Online"
		// matches the status field, which the server sets to 1 while running; the server's song is
		// added below the item's own title after a blank line.
		assertEquals(Arrays.asList("Bus Radio\n\nHorn Hour", null, null, null,
				"Online\nListeners: 0 (0 unique)\nPeak listeners: 0\nMax listeners: 32\nBitrate: 128 kbps",
				"Live from the depot."), shown());
	}

	@Test
	public void unreachableStreamIsNotAskedAgain() throws Exception {
		AndroidHost host = new AndroidHost();
		ShoutcastServer server = new ShoutcastServer(0, null, 128, "Horn Hour", 32);
		server.start();
		// Closing the server right after learning its port leaves a free port where connections
		// are refused, so the stream query fails.
		int port = server.getPort();
		server.stop();
		Activity screen = savedListScreen("http://127.0.0.1:" + port + "/", host);
		trackInfo(screen, 1, host);
		List<String> ownInfo = Arrays.asList("Bus Radio", null, null, null, null, "Live from the depot.");
		assertEquals(ownInfo, shown());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.run();
		// A server on the same port now answers, yet the second assertion expects the same
		// own-info fields as before, which shows the earlier failure is kept and the stream is not
		// queried again.
		server = new ShoutcastServer(port, null, 128, "Horn Hour", 32);
		server.start();
		try {
			trackInfo(screen, 1, host);
		} finally {
			server.stop();
		}
		assertEquals(ownInfo, shown());
	}

	@Test
	public void cancellingTheProgressStopsTheTask() throws Exception {
		for (Class<? extends Activity> screenClass : List.of(Audio156600.class, Audio156601.class)) {
			AndroidHost host = new AndroidHost();
			Activity screen = Robolectric.buildActivity(screenClass).setup().get();
			host.run();
			// The task's background work waits, as it would while a device reads the file.
			List<Runnable> background = new ArrayList<Runnable>();
			// Background work is collected instead of run, so the progress dialog can be cancelled
			// while the task is still pending.
			ShadowPausedAsyncTask.overrideExecutor(background::add);
			trackInfo(screen, 0, host);
			Dialog progress = ShadowDialog.getLatestDialog();
			progress.cancel();
			host.run();
			background.forEach(Runnable::run);
			host.run();
			// The list must hold exactly one task, so the cancel neither queued a second task nor
			// ran the first one early.
			assertEquals(1, background.size());
			// No dialog opened after the collected work ran, so the cancelled task showed no
			// result.
			assertSame(progress, ShadowDialog.getLatestDialog());
		}
	}

	@Test
	public void infoAskedBeforeARecreationShowsOnceThePlaylistArrives() throws Exception {
		for (Class<? extends Activity> screenClass : List.of(Audio156600.class, Audio156601.class, Audio156603.class)) {
			AndroidHost host = new AndroidHost();
			ActivityController<? extends Activity> first = Robolectric.buildActivity(screenClass).setup();
			host.run();
			ListView list = first.get().findViewById(android.R.id.list);
			CharSequence title = ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText();
			// The fetch is still running when the screen is recreated.
			ShadowPausedAsyncTask.overrideExecutor(work -> { });
			trackInfo(first.get(), 0, host);
			Bundle state = new Bundle();
			first.saveInstanceState(state);
			// Android saves the showing progress dialog with the activity; Robolectric's dialogs
			// leave that out.
			Bundle dialogs = new Bundle();
			dialogs.putIntArray("android:savedDialogIds", new int[] { 3 });
			dialogs.putBundle("android:dialog_3", new Bundle());
			state.putBundle("android:savedDialogs", dialogs);
			first.pause().stop().destroy();
			String manager = "com.meldetec.teloletbusshd." + screenClass.getSimpleName() + ".PlaylistManager";
			// The one expandable list loads by itself; the others are recreated while a load runs.
			if (screenClass != Audio156601.class) {
				// The preference marks a load as still running, so the recreated screen waits for
				// the playlist instead of loading it itself.
				first.get().getSharedPreferences(manager, 0).edit().putString("STATUS", "LOADING").commit();
			}
			// The same saved state goes to create, restoreInstanceState and postCreate, as Android
			// does, so the restored progress dialog and the pending request both reach the new
			// screen.
			ActivityController<? extends Activity> again = Robolectric.buildActivity(screenClass).create(state);
			again.restoreInstanceState(state).start().postCreate(state).resume().visible();
			if (screenClass != Audio156601.class) {
				// the running load, which finds no saved list
				again.get().startService(new Intent(manager + ".action.LOAD", null, again.get(),
						Class.forName(manager.replace(".PlaylistManager", "_PlaylistManager")))
						.putExtra("com.meldetec.teloletbusshd.PlaylistManager.extra.FILENAME", "none.json"));
			}
			// From here on, tasks run on the calling thread, so the request restored from before
			// the recreation finishes during host.run().
			ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
			host.run();
			// The title was read from row 0 of the first screen, so a match shows that the info
			// asked for before the recreation was shown for the same track.
			assertEquals(title.toString(), shown().get(0));
		}
	}

	private static Activity savedListScreen(String streamUri, AndroidHost host) throws Exception {
		// The playlist is written before the screen is built: Audio156601 reads its saved list at
		// startup, so row 0 is "Lost Horn" and row 1 is "Bus Radio".
		new PlaylistFileStore(new PlaylistExpander(RuntimeEnvironment.getApplication())
				.setName("Audio156601/playlist_626618_417767_156601").setTracks(Arrays.asList(
						new AudioItem("Lost Horn", "Gone from the bundle.", "", "", "", "lost.wav", TrackType.ASSET),
						new AudioItem("Bus Radio", "Live from the depot.", "", "", "", streamUri,
								TrackType.LIVE_STREAM))).build())
				.write(RuntimeEnvironment.getApplication(), "Audio156601_playlist.json");
		Activity screen = Robolectric.buildActivity(Audio156601.class).setup().get();
		host.run();
		return screen;
	}

	private static void trackInfo(Activity screen, int row, AndroidHost host) {
		ListView list = screen.findViewById(android.R.id.list);
		list.showContextMenuForChild(list.getChildAt(row));
		// Item 0 of the context menu is the track-info entry that every test here opens.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		host.run();
	}

	private static List<String> shown() {
		List<String> texts = new ArrayList<String>();
		for (int id : FIELDS) {
			TextView text = ShadowDialog.getLatestDialog().findViewById(id);
			// A hidden field becomes null instead of its leftover text, so stale text in a hidden
			// view cannot pass an assertion.
			texts.add(text.getVisibility() == View.VISIBLE ? text.getText().toString() : null);
		}
		return texts;
	}
}
