/*
 * Drives the sound screens and the shared AudioService through playback, pausing, seeking, track
 * changes, repeat, shuffle and the end of a track. Each test builds a screen with Robolectric and
 * then acts on it through list rows, buttons, menu items or seek-bar callbacks. Every action is
 * followed by host.run() before the screen's views and the service's state are read. The service
 * is taken from the same AndroidHost, so the screen and the assertions look at one player. idle
 * advances the main looper's clock, and this produces the elapsed playback time, the paused blink
 * and the track ends.
 */
package com.meldetec.teloletbusshd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import com.android.internal.view.menu.MenuBuilder;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

	/**
	 * JUnit makes a new instance for each test method, so each test starts with its own host.
	 */
	private final AndroidHost host = new AndroidHost();

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static int visibility(Activity screen, int id) {
		return screen.findViewById(id).getVisibility();
	}

	/**
	 * Pairs every click with host.run(), so the assertions that follow a click always come after
	 * that step.
	 */
	private void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
		host.run();
	}

	/**
	 * idleFor moves the main looper's clock forward and runs the tasks scheduled within that span.
	 * host.run() then follows, as it does after clicks.
	 */
	private void idle(int milliseconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
		host.run();
	}

	@Test
	public void playPauseResumeSeekNextPreviousAndStop() {
		Audio156603 screen = Robolectric.buildActivity(Audio156603.class).setup().get();
		host.run();
		AudioService service = host.service(AudioService.class);

		// Row 1 must start the second track. The title becomes Bus Door, the total time reads
		// 0:03, pause replaces play, and the row's now-playing mark shows.
		shadowOf(screen.getListView()).performItemClick(1);
		host.run();
		assertEquals("Bus Door", text(screen, R.id.track_title));
		assertEquals("0:03", text(screen, R.id.time_total));
		assertEquals(View.VISIBLE, visibility(screen, R.id.pause));
		assertEquals(View.GONE, visibility(screen, R.id.play));
		// This is a freshly built row view rather than the one on screen, so the now-playing mark
		// must come from the adapter's data.
		View row = screen.getListView().getAdapter().getView(1, null, screen.getListView());
		assertEquals(View.VISIBLE, row.findViewById(R.id.now_playing).getVisibility());

		// One second of play before the pause lets the resume check below require a position of at
		// least 1000 ms.
		idle(1000);
		click(screen, R.id.pause);
		assertEquals(PlayerState.Paused, service.getState());
		assertEquals(View.VISIBLE, visibility(screen, R.id.play));
		// Two readings 500 ms apart while paused must differ, so the current-time label has to
		// toggle its visibility within that period.
		idle(500);
		int blinked = visibility(screen, R.id.time_current);
		idle(500);
		assertTrue(blinked != visibility(screen, R.id.time_current));

		click(screen, R.id.play);
		assertEquals(PlayerState.Playing, service.getState());
		assertTrue(service.getPosition() >= 1000);

		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// The listener is called directly with fromUser true. Progress is in milliseconds, so 2500
		// puts the service at 2500, and the label truncates this to 0:02.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2500, true);
		host.run();
		assertEquals(2500, service.getPosition());
		assertEquals("0:02", text(screen, R.id.time_current));

		// From the second track, next moves to the third and prev returns to the second.
		click(screen, R.id.next);
		assertEquals("Bus Brake", text(screen, R.id.track_title));
		click(screen, R.id.prev);
		assertEquals("Bus Door", text(screen, R.id.track_title));

		// Stop in the options menu must leave the service Stopped, empty the title and bring back
		// the play button.
		shadowOf(screen).clickMenuItem(R.id.stop);
		host.run();
		assertEquals(PlayerState.Stopped, service.getState());
		assertEquals("", text(screen, R.id.track_title));
		assertEquals(View.VISIBLE, visibility(screen, R.id.play));
	}

	@Test
	public void draggingAudio156601sSeekBarSeeksToTheMillisecondPosition() {
		Audio156601 screen = Robolectric.buildActivity(Audio156601.class).setup().get();
		host.run();
		shadowOf(screen.getListView()).performItemClick(0);
		host.run();
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// setProgress alone must not seek; the seek comes from onStopTrackingTouch. Any position
		// from 1500 up to but not including 2000 is accepted, since all of them show as 0:01.
		seekBar.setProgress(1500);
		shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
		host.run();
		int position = host.service(AudioService.class).getPosition();
		assertTrue(position >= 1500 && position < 2000);
		assertEquals("0:01", text(screen, R.id.time_current));
	}

	@Test
	public void nextAndPreviousOnAListTheServiceDoesNotPlayOnlyMoveThatList() {
		Audio156603 playing = Robolectric.buildActivity(Audio156603.class).setup().get();
		host.run();
		shadowOf(playing.getListView()).performItemClick(0);
		host.run();
		// The first screen is playing its row 0. A second screen then presses next, next and prev
		// on its own list, which must leave that list at index 0 while the service still plays Bus
		// Engine.
		Audio156600 other = Robolectric.buildActivity(Audio156600.class).setup().get();
		host.run();
		click(other, R.id.next);
		click(other, R.id.next);
		click(other, R.id.prev);
		assertEquals(0, other.playlist.getCurrentIndex());
		assertEquals("Bus Engine", host.service(AudioService.class).getNowPlayingText());
	}

	@Test
	public void aTrackWhoseAssetIsMissingReportsAnError() throws Exception {
		// The playlist built here gets one asset item, Gone, whose file does not exist. It is
		// saved under the file name Audio156601 loads, so row 0 of that screen is this item.
		Playlist broken = new PlaylistExpander(host.service(AudioService.class), "Audio156601/playlist_626618_417767_156601",
				"Audio156601/playlist_626618_417767_156601").build();
		broken.items.add(new AudioItem("Gone", "", "", "", "", "gone.wav", TrackType.ASSET));
		new PlaylistFileStore(broken).write(host.service(AudioService.class), "Audio156601_playlist.json");
		Audio156601 screen = Robolectric.buildActivity(Audio156601.class).setup().get();
		host.run();
		shadowOf(screen.getListView()).performItemClick(0);
		host.run();
		// A failed start leaves the service Stopped and puts the error text in place of the track
		// title.
		assertEquals(PlayerState.Stopped, host.service(AudioService.class).getState());
		assertEquals("Unable to play Gone", text(screen, R.id.track_title));
	}

	@Test
	public void repeatAndShuffleAreShownAndKeptAfterARestart() {
		// Repeat is pressed twice and shuffle once. The screen is then fully destroyed, so the
		// second screen must read these settings back from storage.
		ActivityController<Audio156600> first = Robolectric.buildActivity(Audio156600.class).setup();
		host.run();
		click(first.get(), R.id.indicator_repeat_box);
		click(first.get(), R.id.indicator_repeat_box);
		click(first.get(), R.id.indicator_shuffle_box);
		first.pause().stop().destroy();

		Audio156600 screen = Robolectric.buildActivity(Audio156600.class).setup().get();
		host.run();
		assertEquals(R.drawable.ic_indicator_repeat_all,
				shadowOf(((android.widget.ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.ic_indicator_shuffle_on,
				shadowOf(((android.widget.ImageView) screen.findViewById(R.id.indicator_shuffle)).getDrawable()).getCreatedFromResId());
		// The options menu is created and prepared by hand on a MenuBuilder so that the checked
		// states set during preparation can be read.
		MenuBuilder menu = new MenuBuilder(screen);
		screen.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		screen.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertEquals(PlaylistMode.SHUFFLE, screen.playlist.getPlaylistMode());
		assertEquals(RepeatMode.ALL_TRACKS, screen.playlist.getRepeatMode());
	}

	@Test
	public void aTrackThatEndsMovesOnByTheRepeatMode() {
		Audio156603 screen = Robolectric.buildActivity(Audio156603.class).setup().get();
		host.run();
		AudioService service = host.service(AudioService.class);
		shadowOf(screen.getListView()).performItemClick(2);
		host.run();
		// With repeat off, idling 100 ms past the track length ends the last track at index 2, and
		// playback stops instead of wrapping.
		idle(AndroidHost.TRACK_MILLISECONDS + 100);
		assertEquals(PlayerState.Stopped, service.getState());

		// One press from off selects repeat of one track, so the ended last track, Bus Brake,
		// plays again.
		click(screen, R.id.indicator_repeat_box);
		shadowOf(screen.getListView()).performItemClick(2);
		host.run();
		idle(AndroidHost.TRACK_MILLISECONDS + 100);
		assertEquals("Bus Brake", text(screen, R.id.track_title));
		assertEquals(PlayerState.Playing, service.getState());

		// A second press selects repeat all. The replay already ran for up to 100 ms during the
		// previous idle, so one more track length wraps from the last track to the first, Bus
		// Engine.
		click(screen, R.id.indicator_repeat_box);
		idle(AndroidHost.TRACK_MILLISECONDS);
		assertEquals("Bus Engine", text(screen, R.id.track_title));
	}
}
