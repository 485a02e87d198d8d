/*
 * Owns one MediaPlayer, created on first use, and drives it from started-service commands: play,
 * pause, stop, next and previous arrive in onStartCommand. Bound clients reach the instance
 * through CacheBinder to set the playlist, query state and position, and seek. Every state change
 * goes through setState, which mirrors it into the playlist and broadcasts it. Tracks load
 * asynchronously: play resets the player, sets the source and calls prepareAsync, and onPrepared
 * starts playback, while onCompletion and onError either advance the playlist or fail.
 */
package com.meldetec.teloletbusshd;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the playlist a screen hands over, on Android's MediaPlayer. Started with the play, pause,
 * stop, next and previous actions and bound for queries; it reports what changes by broadcast and
 * moves on by the playlist's repeat and playlist modes when a track ends.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	static final String ACTION_PLAY = "com.meldetec.teloletbusshd.audio.action.PLAY";
	static final String ACTION_PAUSE = "com.meldetec.teloletbusshd.audio.action.PAUSE";
	static final String ACTION_STOP = "com.meldetec.teloletbusshd.audio.action.STOP";
	static final String ACTION_NEXT = "com.meldetec.teloletbusshd.audio.action.NEXT";
	static final String ACTION_PREVIOUS = "com.meldetec.teloletbusshd.audio.action.PREVIOUS";
	static final String EXTRA_TRACK_INDEX = "com.meldetec.teloletbusshd.extra.TRACK_INDEX";

	private MediaPlayer player;
	private Playlist playlist;
	private AudioItem currentItem;
	/**
	 * Tracks the player's lifecycle and is changed only through setState, so the playlist and
	 * listeners stay in step.
	 */
	private PlayerState state = PlayerState.Idle;
	/**
	 * The repeat mode kept while no playlist is set; getRepeatMode falls back to it.
	 */
	private RepeatMode repeatMode = RepeatMode.OFF;
	/**
	 * When true, a play request for the paused track resumes it; a screen clears it before asking
	 * for a track anew, and each request sets it again.
	 */
	private boolean autoPlay = true;

	@Override
	public IBinder onBind(Intent intent) {
		return new CacheBinder(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			// The paused track resumes only when autoPlay is set and the request names no track
			// (-1) or an item with the same URI as the paused one. Otherwise the chosen track
			// starts from the beginning, and an index for which isValidIndex is false, including
			// the default -1, plays entry 0.
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
			if (state == PlayerState.Paused && autoPlay && playlist != null
					&& (index == -1 || AudioItem.isSame(playlist.getItem(index), currentItem))) {
				player.start();
				setState(PlayerState.Playing);
			} else if (playlist != null) {
				play(playlist.isValidIndex(index) ? index : 0);
			}
		} else if (ACTION_PAUSE.equals(action)) {
			if (state == PlayerState.Playing) {
				player.pause();
				setState(PlayerState.Paused);
			}
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_NEXT.equals(action) || ACTION_PREVIOUS.equals(action)) {
			if (playlist != null) {
				int index = ACTION_NEXT.equals(action) ? playlist.next(AdvanceReason.MANUAL) : playlist.previous();
				// -1 from next or previous means there is nothing to move to, and the command does
				// nothing.
				if (index != -1) {
					play(index);
				}
			}
		}
		// Reset after every command, so a single setAutoPlay(false) affects only the next request.
		autoPlay = true;
		// START_NOT_STICKY: if the process is killed, the service is not recreated until a new
		// command arrives.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		if (player != null) {
			player.release();
			player = null;
		}
		super.onDestroy();
	}

	private void play(int index) {
		playlist.setCurrentIndex(index);
		currentItem = playlist.getItem(index);
		// Created once and reused. The reset below returns it to the idle state before each new
		// data source, which setDataSource requires.
		if (player == null) {
			player = new MediaPlayer();
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			player.setOnPreparedListener(this);
			player.setOnCompletionListener(this);
			player.setOnErrorListener(this);
		}
		player.reset();
		setState(PlayerState.Preparing);
		broadcast(new Intent("com.meldetec.teloletbusshd.broadcast.TRACK_CHANGED")
				.putExtra(EXTRA_TRACK_INDEX, index));
		broadcast(new Intent("com.meldetec.teloletbusshd.broadcast.NOW_PLAYING_TEXT_CHANGED")
				.putExtra("com.meldetec.teloletbusshd.extra.NOW_PLAYING_TEXT", getNowPlayingText()));
		try {
			if (currentItem.isAsset()) {
				// Assets are opened relative to the playlist's folder. The descriptor may be
				// closed as soon as setDataSource returns.
				AssetFileDescriptor afd = getAssets().openFd(playlist.getFolder() + "/" + currentItem.getUri());
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			} else {
				player.setDataSource(currentItem.getUri());
			}
			// Preparation runs in the background; onPrepared or onError follows.
			player.prepareAsync();
		} catch (IOException e) {
			fail();
		}
	}

	private void stop() {
		// reset is skipped when the player was never used or is already stopped, but the state
		// still becomes Stopped and is broadcast.
		if (player != null && state != PlayerState.Idle && state != PlayerState.Stopped) {
			player.reset();
		}
		setState(PlayerState.Stopped);
	}

	/**
	 * Stops first, then broadcasts an error message that includes the current item's title.
	 */
	private void fail() {
		stop();
		broadcast(new Intent("com.meldetec.teloletbusshd.broadcast.ERROR").putExtra(
				"com.meldetec.teloletbusshd.extra.ERROR_MESSAGE",
				getString(R.string.error_playing_track, currentItem.getTitle())));
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		mediaPlayer.start();
		setState(PlayerState.Playing);
	}

	/**
	 * A track that ends moves the playlist on; with nothing next the player stops.
	 */
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		int index = playlist != null ? playlist.next(AdvanceReason.AUTOMATIC) : -1;
		if (index != -1) {
			play(index);
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion, which would advance to the next track.
		fail();
		return true;
	}

	private void setState(PlayerState newState) {
		state = newState;
		if (playlist != null) {
			playlist.setPlayerState(newState);
		}
		broadcast(new Intent("com.meldetec.teloletbusshd.broadcast.STATE_CHANGED")
				.putExtra("com.meldetec.teloletbusshd.extra.STATE", newState.name()));
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
	}

	Playlist getPlaylist() {
		return playlist;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/**
	 * Brings the playlist in step with the player: its state, and the track playing as its current
	 * entry when it has none.
	 */
	void syncPlaylist() {
		if (playlist != null) {
			playlist.setPlayerState(state);
			if (playlist.getCurrentIndex() == -1 && currentItem != null) {
				playlist.setCurrentIndex(playlist.indexOfUri(currentItem.getUri()));
			}
		}
	}

	PlayerState getState() {
		return state;
	}

	boolean isPrepared() {
		return state == PlayerState.Playing || state == PlayerState.Paused;
	}

	boolean isIdle() {
		return state == PlayerState.Idle;
	}

	boolean isStopped() {
		return state == PlayerState.Stopped;
	}

	boolean isPlaying() {
		return state == PlayerState.Playing;
	}

	boolean isPaused() {
		return state == PlayerState.Paused;
	}

	boolean isStreaming() {
		// True only while a non-asset item is actually playing; a paused remote item does not
		// count.
		return isPlaying() && !currentItem.isAsset();
	}

	int getDuration() {
		// -1 means no prepared track; MediaPlayer is queried only in the Playing or Paused state.
		return isPrepared() ? player.getDuration() : -1;
	}

	int getPosition() {
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	String getNowPlayingText() {
		return currentItem != null ? currentItem.getTitle() : "";
	}

	AudioItem getCurrentItem() {
		return currentItem;
	}

	RepeatMode getRepeatMode() {
		return playlist != null ? playlist.getRepeatMode() : repeatMode;
	}

	void setRepeatMode(RepeatMode repeatMode) {
		// Kept locally too, so getRepeatMode still answers when no playlist is set.
		this.repeatMode = repeatMode;
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
	}

	PlaylistMode getPlaylistMode() {
		return playlist != null ? playlist.getPlaylistMode() : PlaylistMode.SEQUENTIAL;
	}

	void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	void seekTo(int milliseconds) {
		if (isPrepared()) {
			player.seekTo(milliseconds);
			broadcast(new Intent("com.meldetec.teloletbusshd.broadcast.POSITION_CHANGED")
					.putExtra("com.meldetec.teloletbusshd.extra.SEEK_POSITION", milliseconds));
		}
	}

	String getPlayAction() {
		return ACTION_PLAY;
	}

	String getPauseAction() {
		return ACTION_PAUSE;
	}

	String getStopAction() {
		return ACTION_STOP;
	}

	String getNextAction() {
		return ACTION_NEXT;
	}

	String getPreviousAction() {
		return ACTION_PREVIOUS;
	}
}
