/*
 * Runs playlist jobs for the Audio156601 action family on a single IntentService worker thread.
 * LOAD reads a playlist file and accepts it only if it is young enough, EXPAND adds tracks from
 * four string-array resources to the current playlist and may save the result, and SAVE writes the
 * current playlist out. The static currentPlaylist links the jobs: LOAD and EXPAND replace it, and
 * EXPAND and SAVE depend on it being set by an earlier LOAD or by setCurrentPlaylist. Each step
 * stores its status via setStatus, in a field and in this class's own SharedPreferences file, and
 * reports the outcome by broadcast; CANCEL is intercepted in onStartCommand.
 */
package com.meldetec.teloletbusshd;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio156601_PlaylistManager extends IntentService {

	/**
	 * Holds the last store created, for reading in loadPlaylist or for writing in savePlaylist;
	 * the main thread marks it cancelled in onStartCommand and onDestroy.
	 */
	private volatile PlaylistFileStore loader;
	/**
	 * Assigned only while handling EXPAND; cancel requests reach it from the main thread, possibly
	 * during build().
	 */
	private volatile PlaylistExpander expander;
	// Status of the current operation. Volatile since it is read from
	// other threads.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// Set when a cancel request arrives. Volatile since it is written from
	// other threads.
	private volatile boolean cancelled;

	/**
	 * Static, so it survives between service instances and is shared with the static accessors;
	 * stays null until LOAD, EXPAND or setCurrentPlaylist sets it.
	 */
	private static Playlist currentPlaylist;

	public Audio156601_PlaylistManager() {
		super("Audio156601_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.meldetec.teloletbusshd.Audio156601.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.meldetec.teloletbusshd.PlaylistManager.extra.FILENAME");
				// The default is one day. A value of zero or less loads the file whatever its age.
				long maxAge =
					intent.getLongExtra("com.meldetec.teloletbusshd.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS);
				// A null or empty name fails straight away with ERROR_LOADING; with a null name
				// the error broadcast has no FILENAME extra.
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// Afterwards the status is FRESH, STALE, NOT_FOUND or ERROR_LOADING, or still
					// LOADING if the store reported cancel or failure; a playlist is returned only
					// with FRESH.
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Checked after the load and given priority, so a cancel discards even a good
					// result and currentPlaylist keeps its old value.
					if (cancelled || ((loader != null) && loader.isCancelled())
							|| ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						// Broadcast a PLAYLIST_NOT_LOADED intent
						Intent statusChangedIntent = new Intent();
						statusChangedIntent.setAction("com.meldetec.teloletbusshd.Audio156601.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						statusChangedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status so receivers can tell a stale file from a missing or
						// unreadable one; a silent failure leaves it at LOADING.
						statusChangedIntent.putExtra("com.meldetec.teloletbusshd.PlaylistManager.extra.STATUS", status.name());
						statusChangedIntent.putExtra("com.meldetec.teloletbusshd.PlaylistManager.extra.FILENAME",
										filename);
						sendBroadcast(statusChangedIntent);
					} else if (playlist != null) {
						Intent statusChangedIntent = new Intent();
						// This broadcast has no STATUS extra; the stored status is FRESH here.
						statusChangedIntent.setAction("com.meldetec.teloletbusshd.Audio156601.PlaylistManager.broadcast.PLAYLIST_LOADED");
						statusChangedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replace the old playlist with the newly loaded one
						currentPlaylist = playlist;
						statusChangedIntent
								.putExtra("com.meldetec.teloletbusshd.PlaylistManager.extra.FILENAME",
										filename);
						sendBroadcast(statusChangedIntent);
					}
				}
			} else if ("com.meldetec.teloletbusshd.Audio156601.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				Playlist oldPlaylist = currentPlaylist;
				// Without a current playlist nothing can be expanded; playlistId is still null, so
				// the error carries no id.
				if (oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					playlistId = oldPlaylist.getId();
					Playlist playlist = null;
					// Each id defaults to 0, which is no resource id; getStringArray then throws
					// Resources.NotFoundException, which this branch does not catch, so all four
					// extras are required.
					int filenamesResId = intent
							.getIntExtra("com.meldetec.teloletbusshd.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.meldetec.teloletbusshd.PlaylistManager.extra.TITLES_RES_ID",
							0);
					int descriptionsResId = intent.getIntExtra(
							"com.meldetec.teloletbusshd.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra(
							"com.meldetec.teloletbusshd.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent
						.getStringExtra("com.meldetec.teloletbusshd.PlaylistManager.extra.FILENAME");
					// Set only when the flag is true and the filename is not empty; a null
					// filename still qualifies, and savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean saveAfterExpanding = 
				!"".equals(filename)
				&& intent
						.getBooleanExtra("com.meldetec.teloletbusshd.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// A cancel seen before expansion starts ends this intent here and leaves
					// currentPlaylist unchanged.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.getId());
						return;
					} else if (oldPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander =
								new PlaylistExpander(this, oldPlaylist.getId(),
										oldPlaylist.getName());
							if (expander != null) {
								String[] filenames =
									resources.getStringArray(filenamesResId);
								String[] titles =
									resources.getStringArray(titlesResId);
								String[] descriptions =
									resources
										.getStringArray(descriptionsResId);
								String[] trackTypes =
									resources
										.getStringArray(trackTypesResId);
								// Carries over the old description, author, genres and tracks,
								// then appends tracks from the four parallel arrays; a null result
								// becomes ERROR_EXPANDING below.
								playlist =
									expander
										.setDescription(oldPlaylist.getDescription())
										.setAuthor(oldPlaylist.getAuthor())
										.setGenres(oldPlaylist.getGenres())
										.setTracks(oldPlaylist.getTracks())
										.addTracks(filenames, titles, descriptions,
												trackTypes).build();
							}
						}
					}

					// Cancellation during build() overrides any result, so nothing partly built is
					// published.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						// Stored before the broadcast; an optional save afterwards moves the
						// status to SAVING and then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent statusChangedIntent = new Intent();
							statusChangedIntent
								.setAction("com.meldetec.teloletbusshd.Audio156601.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							statusChangedIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
							// Replace the old playlist with the expanded one
							currentPlaylist = playlist;
							statusChangedIntent
								.putExtra("com.meldetec.teloletbusshd.PlaylistManager.extra.PLAYLIST_ID",
										playlist.getId());
							sendBroadcast(statusChangedIntent);
						}

						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						} // saveAfterExpanding
					} // successful expansion
				} // oldPlaylist != null
			} else if ("com.meldetec.teloletbusshd.Audio156601.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist repeats SAVING or switches to ERROR_SAVING when there is no current
				// playlist or no usable filename.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.meldetec.teloletbusshd.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			} else if ("com.meldetec.teloletbusshd.Audio156601.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
			} // ignore any unrecognized action
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null)
			&& "com.meldetec.teloletbusshd.Audio156601.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;

			if (loader != null) {
				// Only the state field is set; the load path sees it through isCancelled after
				// read returns.
				loader.state = JobState.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}
			// The flag is never cleared afterwards, so later LOAD and EXPAND intents in this same
			// instance are reported as cancelled.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the store is not marked cancelled, so a write in progress is
		// left to finish.
		if ((status != PlaylistStatus.SAVING) && (loader != null) &&
			(loader.isPending() || loader.isRunning())) {
			loader.state = JobState.CANCELLED;
		}

		if ((expander != null) && 
			(expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}
	
	/**
	 * Yields a playlist only for an uncancelled, successful read of a file within the age limit;
	 * all other paths return null with the reason left in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		
		loader = new PlaylistFileStore();
		if (null != loader) {
			try {
				// Read before the file is loaded, so load time does not add to the computed age.
				long dateNow = System.currentTimeMillis();
				loader.read(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: a timestamp 2 hours old gives 7,200,000 ms, under the one-day
					// default of 86,400,000 ms, so FRESH; a timestamp ahead of the clock gives a
					// negative age and is STALE.
					long fileAge = dateNow - loader.timestamp;
					if (maxAgeMilliSecs <= 0) {
						// No need to check for stale cache
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						if ((fileAge < 0) || (fileAge > maxAgeMilliSecs)) {
							// Do not call loader.toPlaylist(this), the file is stale
							setStatus(PlaylistStatus.STALE);
						} else {
							playlist = loader.toPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
						}
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Gives other components the last stored status even when the service is not running; no key
	 * means UNKNOWN, and a stored value that is no constant name makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp =
				context.getSharedPreferences("com.meldetec.teloletbusshd.Audio156601.PlaylistManager",
				Context.MODE_PRIVATE);
		if ((null != sp) && sp.contains("STATUS")) {
			status =
				PlaylistStatus.valueOf(sp.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Lets other code supply a playlist, so EXPAND or SAVE can run without a LOAD first.
	 */
	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	/**
	 * Fails with ERROR_SAVING for a null playlist or a null or empty name; otherwise loader
	 * becomes the writer, so a cancel or destroy now applies to the save.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);

		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistFileStore(playlist);
			if (null != loader) {
				try {
					loader.write(this, filename);
					// Only reached when write finished without an IOException.
					setStatus(PlaylistStatus.SAVED);
					Intent statusChangedIntent = new Intent();
					statusChangedIntent.setAction("com.meldetec.teloletbusshd.Audio156601.PlaylistManager.broadcast.PLAYLIST_SAVED");
					statusChangedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					statusChangedIntent.putExtra("com.meldetec.teloletbusshd.PlaylistManager.extra.FILENAME",
																filename);
					sendBroadcast(statusChangedIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * The field is for this instance and the stored copy is for the static helpers; commit()
	 * persists it before returning.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences sp =
				getSharedPreferences("com.meldetec.teloletbusshd.Audio156601.PlaylistManager",
					Context.MODE_PRIVATE);
		if (null != sp) {
			SharedPreferences.Editor ed = sp.edit();
			if (null != ed) {
				ed.putString("STATUS", newStatus.name());
				ed.commit();
			}
		}
	}

	/**
	 * Uses the current field for STATUS, so callers set the error status before calling; FILENAME
	 * and PLAYLIST_ID are added only when present.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Broadcast message
		Intent statusChangedIntent = new Intent();
		statusChangedIntent.setAction("com.meldetec.teloletbusshd.Audio156601.PlaylistManager.broadcast.ERROR");
		statusChangedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		statusChangedIntent.putExtra("com.meldetec.teloletbusshd.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			statusChangedIntent.putExtra("com.meldetec.teloletbusshd.PlaylistManager.extra.FILENAME",
																		filename);
		}

		if (playlistId != null) {
			statusChangedIntent.putExtra("com.meldetec.teloletbusshd.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(statusChangedIntent);
	}

	// Static methods

	static boolean isExpanding(ContextWrapper context) {
		// Looks at the stored status, not at a running instance's field.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * The stored status keeps LOADING, EXPANDING or SAVING until the next setStatus, so a read
	 * that failed without an exception still counts as loading.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}



}
