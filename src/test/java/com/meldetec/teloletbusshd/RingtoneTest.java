/*
 * Tests setting a track as the ringtone, notification sound or alarm sound from a screen's context
 * menu, and the checks that refuse it. MediaRows is registered under the MediaStore authority and
 * keeps each inserted row in a list, so the test can read back the values that were written.
 * longPress builds the context menu for a list row and picks an item by its label; passing that
 * item to onContextItemSelected starts the work. A success is checked in the copied file, the
 * media row, the system default URI and the last broadcast. A refusal is checked through the toast
 * and the absence of a started service.
 */
package com.meldetec.teloletbusshd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

	/**
	 * Every action and extra name of SetRingtoneService begins with this prefix.
	 */
	private static final String PREFIX = "com.meldetec.teloletbusshd.SetRingtoneService.";

	private final Application app = RuntimeEnvironment.getApplication();

	/** The MediaStore's audio table: row n is at index n - 1. */
	public static class MediaRows extends ContentProvider {
		/**
		 * A row's id is its list index plus 1, so id 1 is rows.get(0). Rows are never removed, so
		 * ids stay fixed.
		 */
		final List<ContentValues> rows = new ArrayList<ContentValues>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Only the path in args[0] is compared with each row's DATA. Each match adds a row
			// holding just its id, so the projection must name exactly one column, or addRow
			// throws.
			MatrixCursor cursor = new MatrixCursor(projection);
			for (int i = 0; i < rows.size(); i++) {
				if (rows.get(i).getAsString(MediaStore.MediaColumns.DATA).equals(args[0])) {
					cursor.addRow(new Object[] { i + 1 });
				}
			}
			return cursor;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			rows.add(values);
			// The new id is the list size after adding, so the third insert gives an id of 3.
			return ContentUris.withAppendedId(uri, rows.size());
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			// putAll merges into the existing row, so an update keeps flags that were set before.
			rows.get((int) ContentUris.parseId(uri) - 1).putAll(values);
			return 1;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			// Nothing is ever deleted, so rows.size() counts every insert.
			return 0;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}
	}

	@Test
	public void setsTheTrackAsRingtoneNotificationAndAlarmSound() throws Exception {
		AndroidHost host = new AndroidHost();
		// Registered under MediaStore.AUTHORITY, so the app's media store calls reach these rows.
		MediaRows media = Robolectric.setupContentProvider(MediaRows.class, MediaStore.AUTHORITY);
		Audio156603 screen = Robolectric.buildActivity(Audio156603.class).setup().get();
		host.run();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Row 2 of Audio156603 must be bus_brake.wav, and these asset bytes must match every copy
		// made.
		byte[] sound = read("Audio156603/playlist_626618_417767_156603/bus_brake.wav");
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		int[] labels = { R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
				R.string.audio_context_menu_alarm_sound };
		String[] folders = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
				Environment.DIRECTORY_ALARMS };
		String[] columns = { MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
				MediaStore.Audio.AudioColumns.IS_ALARM };
		// For each kind in turn, the default URI must point into the external audio table. Its
		// row's DATA must be the copy's path in the matching public folder, with the matching flag
		// true, the copied bytes equal to the asset, and a RINGTONE_SET broadcast carrying the
		// type.
		for (int i = 0; i < 3; i++) {
			screen.onContextItemSelected(longPress(screen, 2, labels[i]));
			host.run();
			Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
			File file = new File(Environment.getExternalStoragePublicDirectory(folders[i]), "bus_brake.wav");
			ContentValues row = media.rows.get((int) ContentUris.parseId(uri) - 1);
			assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ContentUris.removeId(uri));
			assertEquals(file.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
			assertTrue(row.getAsBoolean(columns[i]));
			assertArrayEquals(sound, Files.readAllBytes(file.toPath()));
			Intent set = lastBroadcast();
			assertEquals(PREFIX + "RINGTONE_SET", set.getAction());
			assertEquals(types[i], set.getIntExtra(PREFIX + "RINGTONE_TYPE", 0));
		}
		// The three kinds used three folders and so made three rows with ids 1 to 3. Setting the
		// ringtone again finds row 1 by its path and updates it, so the count stays at 3.
		screen.onContextItemSelected(longPress(screen, 2, labels[0]));
		host.run();
		assertEquals(3, media.rows.size());
		assertEquals(1, ContentUris.parseId(RingtoneManager.getActualDefaultRingtoneUri(app, types[0])));
	}

	@Test
	public void refusesWithoutStorageOrPhone() {
		AndroidHost host = new AndroidHost();
		Audio156600 screen = Robolectric.buildActivity(Audio156600.class).setup().get();
		host.run();
		// With storage removed, choosing a sound shows a toast instead of starting anything.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		screen.onContextItemSelected(longPress(screen, 0, R.string.audio_context_menu_notification_sound));
		assertEquals("Unable to set the notification sound: no external storage is mounted.",
				ShadowToast.getTextOfLatestToast());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Without a phone, the menu has no ringtone item, so longPress returns null. A hand-made
		// item with group 1 and id 0 is selected instead, and the screen must answer with a toast.
		shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertNull(longPress(screen, 0, R.string.audio_context_menu_ringtone));
		RoboMenuItem ringtone = new RoboMenuItem(0);
		ringtone.setGroupId(1);
		screen.onContextItemSelected(ringtone);
		assertEquals("A device without a phone has no ringtone.", ShadowToast.getTextOfLatestToast());
		// Neither refusal may have started a service.
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void refusesALiveStream() throws Exception {
		AndroidHost host = new AndroidHost();
		// Audio156601's saved playlist is replaced by a single live-stream item, so row 0 is that
		// stream.
		new PlaylistFileStore(new PlaylistExpander(app).setName("Audio156601/playlist_626618_417767_156601")
				.setTracks(Collections.singletonList(new AudioItem("Radio", "", "", "", "", "http://127.0.0.1:9/",
						TrackType.LIVE_STREAM))).build()).write(app, "Audio156601_playlist.json");
		Audio156601 screen = Robolectric.buildActivity(Audio156601.class).setup().get();
		host.run();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		screen.onContextItemSelected(longPress(screen, 0, R.string.audio_context_menu_alarm_sound));
		assertEquals("A live stream cannot be set as the alarm sound.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void broadcastsAnErrorForAMissingAsset() {
		// The service is started directly with an asset name missing from the folder. It must
		// broadcast ERROR with a message naming the file and leave the alarm default unset.
		AndroidHost host = new AndroidHost();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app.startService(new Intent(app, SetRingtoneService.class)
				.putExtra(PREFIX + "AUDIO_ITEM", new AudioItem("Gone", "", "", "", "", "gone.wav", TrackType.ASSET))
				.putExtra(PREFIX + "AUDIO_FOLDER", "Audio156603/playlist_626618_417767_156603")
				.putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM));
		host.run();
		Intent error = lastBroadcast();
		assertEquals(PREFIX + "ERROR", error.getAction());
		assertTrue(error.getStringExtra(PREFIX + "ERROR_MESSAGE").contains("gone.wav"));
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}

	/** Long-presses a row and gives the context menu's item with that title, or null. */
	private static MenuItem longPress(Activity screen, int row, int title) {
		// The menu info passes the row as both the position and the id.
		ListView list = screen.findViewById(android.R.id.list);
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		screen.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(list, row, row));
		for (int i = 0; i < menu.size(); i++) {
			// Items are matched by their displayed title, so the result follows the app's string
			// resources rather than the item ids.
			if (menu.getItem(i).getTitle().equals(screen.getString(title))) {
				return menu.getItem(i);
			}
		}
		return null;
	}

	private Intent lastBroadcast() {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		return sent.get(sent.size() - 1);
	}

	private byte[] read(String asset) throws Exception {
		// try-with-resources closes the asset stream even when reading fails.
		try (InputStream in = app.getAssets().open(asset)) {
			return in.readAllBytes();
		}
	}
}
