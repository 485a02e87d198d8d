/*
 * Runs playlist jobs for the Audio156600 action family, one at a time, on an IntentService worker
 * thread. LOAD reads a stored playlist file and checks its age. EXPAND rebuilds the current
 * playlist with extra tracks from four string-array resources and can then save it, while SAVE
 * writes the current playlist to a file. The static currentPlaylist is shared state: LOAD and
 * EXPAND replace it, and EXPAND and SAVE need it set first by a LOAD or by setCurrentPlaylist.
 * Every step records its status through setStatus, into a field and into SharedPreferences, and
 * each outcome is announced by a broadcast, while CANCEL is caught in onStartCommand on the main
 * thread.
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

public class Audio156600_PlaylistManager extends IntentService {

	/**
	 * Most recent file store, made by loadPlaylist for reading or by savePlaylist for writing;
	 * onStartCommand and onDestroy mark it cancelled from the main thread.
	 */
	private volatile PlaylistFileStore loader;
	/**
	 * Set only by the EXPAND branch; cancel requests reach it from the main thread while build()
	 * may still be running on the worker.
	 */
	private volatile PlaylistExpander expander;
	// Status of the current operation. Volatile since it is read from
	// other threads.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// Set when a cancel request arrives. Volatile since it is written from
	// other threads.
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives a single service instance and is reachable from the static accessors;
	 * null until a LOAD, EXPAND or setCurrentPlaylist stores one.
	 */
	private static Playlist currentPlaylist;

	public Audio156600_PlaylistManager() {
		super("Audio156600_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.meldetec.teloletbusshd.Audio156600.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.meldetec.teloletbusshd.PlaylistManager.extra.FILENAME");
				// The default maximum age is one day. Zero or a negative value turns off the staleness
				// check.
				long maxAge =
					intent.getLongExtra("com.meldetec.teloletbusshd.PlaylistManager.extra.MAX_AGE_MILLISECS",
									DateUtils.DAY_IN_MILLIS);
				// A null or empty name fails at once with ERROR_LOADING; broadcastError drops a
				// null filename, so that error carries no FILENAME extra.
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// On return the status is FRESH, STALE, NOT_FOUND or ERROR_LOADING, or still
					// LOADING if the store reported cancel or failure; only FRESH comes with a
					// non-null playlist.
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is tested after loading and takes priority, so even a playlist
					// that was read successfully is discarded and currentPlaylist stays as it was.
					if (cancelled || ((loader != null) && loader.isCancelled())
							|| ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						// Broadcast a PLAYLIST_NOT_LOADED intent
						Intent statusChangedIntent = new Intent();
						statusChangedIntent.setAction("com.meldetec.teloletbusshd.Audio156600.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						statusChangedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status extra lets receivers tell a STALE file from NOT_FOUND or
						// ERROR_LOADING; a failed read that threw nothing leaves it at LOADING.
						statusChangedIntent.putExtra("com.meldetec.teloletbusshd.PlaylistManager.extra.STATUS", status.name());
						statusChangedIntent.putExtra("com.meldetec.teloletbusshd.PlaylistManager.extra.FILENAME",
										filename);
						sendBroadcast(statusChangedIntent);
					} else if (playlist != null) {
						Intent statusChangedIntent = new Intent();
						// Unlike the not-loaded broadcast, this one carries no STATUS extra; the
						// stored status is FRESH at this point.
						statusChangedIntent.setAction("com.meldetec.teloletbusshd.Audio156600.PlaylistManager.broadcast.PLAYLIST_LOADED");
						statusChangedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replace the old playlist with the newly loaded one
						currentPlaylist = playlist;
						statusChangedIntent
								.putExtra("com.meldetec.teloletbusshd.PlaylistManager.extra.FILENAME",
										filename);
						sendBroadcast(statusChangedIntent);
					}
				}
			} else if ("com.meldetec.teloletbusshd.Audio156600.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				Playlist oldPlaylist = currentPlaylist;
				// Expansion needs a current playlist; playlistId is still null here, so the error
				// broadcast carries neither a filename nor an id.
				if (oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					playlistId = oldPlaylist.getId();
					Playlist playlist = null;
					// All four ids default to 0, which names no resource; getStringArray below
					// throws Resources.NotFoundException for it and nothing here catches that, so
					// callers must pass all four.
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
					// True only when the flag is set and the filename is not empty. A null
					// filename passes this test: with the flag set, savePlaylist is still reached
					// and reports ERROR_SAVING.
					boolean saveAfterExpanding = 
				!"".equals(filename)
				&& intent
						.getBooleanExtra("com.meldetec.teloletbusshd.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// A cancel that arrived before expansion starts ends the intent here and
					// leaves currentPlaylist untouched.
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
								// The builder keeps the old description, author, genres and
								// tracks, then appends tracks from the four parallel arrays; a
								// null result is reported as ERROR_EXPANDING below.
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

					// Cancellation during build() wins over any result, so a partly built playlist
					// is never published.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						// EXPANDED is stored before the broadcast; a following save moves the
						// status on to SAVING and then to SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent statusChangedIntent = new Intent();
							statusChangedIntent
								.setAction("com.meldetec.teloletbusshd.Audio156600.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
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
			} else if ("com.meldetec.teloletbusshd.Audio156600.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again, or replaces it with ERROR_SAVING when
				// currentPlaylist is null or the filename is null or empty.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.meldetec.teloletbusshd.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			} else if ("com.meldetec.teloletbusshd.Audio156600.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
			} // ignore any unrecognized action
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null)
			&& "com.meldetec.teloletbusshd.Audio156600.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;

			if (loader != null) {
				// Only the state is changed; loadPlaylist and onHandleIntent see it through
				// isCancelled once read returns.
				loader.state = JobState.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}
			// The flag is not reset afterwards, so any later LOAD or EXPAND handled by this same
			// instance reports cancellation.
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
		// A store in use while the status is SAVING is left alone, so an unfinished write is not
		// marked cancelled when the service goes away.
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
	 * Returns a playlist only when the file was read without cancel or failure and is fresh
	 * enough; every other path returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		
		loader = new PlaylistFileStore();
		if (null != loader) {
			try {
				// Taken before read, so time spent reading does not count toward the file's age.
				long dateNow = System.currentTimeMillis();
				loader.read(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: a file stamped 30 minutes ago has age 1,800,000 ms, below the
					// 86,400,000 ms default, so it is FRESH; a timestamp in the future gives a
					// negative age and counts as STALE.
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
	 * Lets other components read the last stored status without the service running; a missing key
	 * gives UNKNOWN, and stored text that is no constant name makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp =
				context.getSharedPreferences("com.meldetec.teloletbusshd.Audio156600.PlaylistManager",
				Context.MODE_PRIVATE);
		if ((null != sp) && sp.contains("STATUS")) {
			status =
				PlaylistStatus.valueOf(sp.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Installs a playlist so EXPAND and SAVE can run without a prior LOAD.
	 */
	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING; otherwise replaces
	 * loader with a writer, so a cancel or destroy now targets the save.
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
					// Reached only if write returns without an IOException.
					setStatus(PlaylistStatus.SAVED);
					Intent statusChangedIntent = new Intent();
					statusChangedIntent.setAction("com.meldetec.teloletbusshd.Audio156600.PlaylistManager.broadcast.PLAYLIST_SAVED");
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
	 * The field serves this instance, while the preference copy is what the static helpers read;
	 * commit() writes it out before returning.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences sp =
				getSharedPreferences("com.meldetec.teloletbusshd.Audio156600.PlaylistManager",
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
	 * The STATUS extra is read from the field, so callers set the failing status first; FILENAME
	 * and PLAYLIST_ID are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Broadcast message
		Intent statusChangedIntent = new Intent();
		statusChangedIntent.setAction("com.meldetec.teloletbusshd.Audio156600.PlaylistManager.broadcast.ERROR");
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
		// Compares the stored status, not the field of a running instance.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * A stored LOADING, EXPANDING or SAVING stays until the next setStatus, so a read that failed
	 * without throwing still counts as loading here.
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
