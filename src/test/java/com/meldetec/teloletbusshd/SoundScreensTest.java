/*
 * Checks what each sound screen shows, along with its share, about and refusal paths. open builds
 * a screen and runs the host. assertShows compares the action-bar title, the background drawable's
 * source resource, the visible play button and every row's title. Context-menu choices are made
 * with hand-built RoboMenuItem objects whose group selects the action and whose id gives the row.
 * Sharing is checked through the ACTION_SEND intent the screen starts.
 */
package com.meldetec.teloletbusshd;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SoundScreensTest {

	private final AndroidHost host = new AndroidHost();

	private <T extends SherlockListActivity> T open(Class<T> screenClass) {
		T screen = Robolectric.buildActivity(screenClass).setup().get();
		host.run();
		return screen;
	}

	/**
	 * The background is compared by the resource id its drawable was created from, so a missing
	 * image and a different image both fail.
	 */
	private static void assertShows(SherlockListActivity screen, String title, int background, String... rows) {
		assertEquals(title, screen.getSupportActionBar().getTitle());
		assertEquals(background,
				shadowOf(((ImageView) screen.findViewById(R.id.background_image)).getDrawable()).getCreatedFromResId());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		ListAdapter adapter = screen.getListAdapter();
		assertEquals(rows.length, adapter.getCount());
		for (int i = 0; i < rows.length; i++) {
			View row = adapter.getView(i, null, screen.getListView());
			assertEquals(rows[i], ((TextView) row.findViewById(R.id.title)).getText().toString());
		}
	}

	/**
	 * The item id carries the list position the screen acts on.
	 */
	private static RoboMenuItem menuItem(int group, int position) {
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		return item;
	}

	private static String sharedText(SherlockListActivity screen) {
		// The next started activity must be ACTION_SEND, and its EXTRA_TEXT is the shared text.
		Intent chosen = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, chosen.getAction());
		return chosen.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void audio156600ShowsItsTracks() {
		assertShows(open(Audio156600.class), "Telolet Horns", R.drawable.audio156600_background_image,
				"Telolet Horn", "Telolet Long", "Telolet Double");
	}

	@Test
	public void audio156601ShowsItsExpandedTracks() {
		assertShows(open(Audio156601.class), "Telolet Mix", R.drawable.audio156601_background_image,
				"Mix Intro", "Mix Horn High", "Mix Horn Low");
	}

	@Test
	public void audio156603ShowsItsTracks() {
		assertShows(open(Audio156603.class), "Bus Sounds", R.drawable.audio156603_background_image,
				"Bus Engine", "Bus Door", "Bus Brake");
	}

	@Test
	public void shareFromTheContextMenuAndTheActionBar() throws Exception {
		Audio156600 horns = open(Audio156600.class);
		// Menu.FIRST + 3 is 4, the same group as menuItem(4, 0) below, so both choose share. Here
		// id 2 gives the third row.
		horns.onContextItemSelected(menuItem(android.view.Menu.FIRST + 3, 2));
		assertEquals("Listening to Telolet Double", sharedText(horns));

		// A saved one-item playlist whose other fields are Tour, Driver and 2016 makes the
		// context-menu share list those fields in brackets after the title.
		Playlist tagged = new PlaylistExpander(horns, "Audio156601/playlist_626618_417767_156601",
				"Audio156601/playlist_626618_417767_156601").build();
		tagged.items.add(new AudioItem("Horn", "", "Tour", "Driver", "2016", "mix_intro.wav", TrackType.ASSET));
		new PlaylistFileStore(tagged).write(horns, "Audio156601_playlist.json");
		Audio156601 mix = open(Audio156601.class);
		mix.onContextItemSelected(menuItem(4, 0));
		assertEquals("Listening to Horn (Tour, Driver, 2016)", sharedText(mix));

		// Once the track is playing, the action-bar share gives only its title, without the
		// bracketed fields.
		shadowOf(mix.getListView()).performItemClick(0);
		host.run();
		shadowOf(mix).clickMenuItem(R.id.share);
		assertEquals("Listening to Horn", sharedText(mix));
	}

	@Test
	public void aboutShowsTheVersionAndBuild() {
		Audio156603 screen = open(Audio156603.class);
		// The about dialog shows version 4.6.2, and its build line appends /336 to the same name.
		shadowOf(screen).clickMenuItem(R.id.about);
		Dialog about = ShadowDialog.getLatestDialog();
		assertEquals("Version 4.6.2", ((TextView) about.findViewById(R.id.app_version)).getText().toString());
		assertEquals("Build 4.6.2/336", ((TextView) about.findViewById(R.id.build_version)).getText().toString());
	}

	@Test
	public void aRowThatIsNoTrackOrAMissingPlaylistIsRefused() {
		Audio156603 screen = open(Audio156603.class);
		// Position 7 lies past the three rows, so the screen refuses with a toast.
		screen.onContextItemSelected(menuItem(4, 7));
		assertEquals("Could not get the selected item.", ShadowToast.getTextOfLatestToast());

		// Unlike open, this does not run the host after setup, and next is pressed at once; the
		// screen answers that there is no playlist.
		Audio156601 waiting = Robolectric.buildActivity(Audio156601.class).setup().get();
		waiting.findViewById(R.id.next).performClick();
		assertEquals("There is no playlist.", ShadowToast.getTextOfLatestToast());
	}
}
