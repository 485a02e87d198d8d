/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome to listeners as a broadcast. Load reads a named file through
 * PlaylistFileStore and accepts it only if its timestamp falls within a maximum age. Expand builds
 * a new playlist from the current one plus four string-array resources through PlaylistExpander,
 * and can save it afterwards. Save writes the current playlist to a named file. All three actions
 * share the static current playlist, and each status change is kept both in a field and in private
 * shared preferences so other components can poll it through the static checks.
 */
package com.meldetec.teloletbusshd;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio156602_PlaylistManager extends IntentService {
	/**
	 * Used when a load intent carries no max-age extra: 86400 s × 1000 = 86,400,000 ms;
	 * loadPlaylist treats zero or a negative value as no age limit.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400 * 1000L; // by default, one day

	/**
	 * Action strings select the branch taken in onHandleIntent; a cancel intent is acted on
	 * earlier, in onStartCommand.
	 */
	private static final String ACTION_LOAD = "com.meldetec.teloletbusshd.Audio156602.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.meldetec.teloletbusshd.Audio156602.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.meldetec.teloletbusshd.Audio156602.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.meldetec.teloletbusshd.Audio156602.PlaylistManager.action.CANCEL";

	/**
	 * Every broadcast sent back to listeners carries one of these actions plus CATEGORY_DEFAULT.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.meldetec.teloletbusshd.Audio156602.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.meldetec.teloletbusshd.Audio156602.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.meldetec.teloletbusshd.Audio156602.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.meldetec.teloletbusshd.Audio156602.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.meldetec.teloletbusshd.Audio156602.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys used both to read request intents and to fill the broadcasts sent back.
	 */
	private static final String EXTRA_FILENAME = "com.meldetec.teloletbusshd.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.meldetec.teloletbusshd.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.meldetec.teloletbusshd.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.meldetec.teloletbusshd.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.meldetec.teloletbusshd.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.meldetec.teloletbusshd.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.meldetec.teloletbusshd.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.meldetec.teloletbusshd.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.meldetec.teloletbusshd.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread, and all of them read these fields.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel intent; the expand branch checks it before building and the load branch
	 * checks it after reading.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the most recent store or expander so cancellation from the main thread can reach the
	 * job the worker is running.
	 */
	private volatile PlaylistFileStore storage;
	private volatile PlaylistExpander expander;

	/**
	 * Static, so it outlives one service instance: a later expand or save acts on whatever the
	 * last successful load or expand stored here.
	 */
	private static Playlist currentPlaylist;

	public Audio156602_PlaylistManager() {
		super("Audio156602_PlaylistManager");
	}

	/**
	 * Reads the persisted status rather than the field, so callers need only a context, not a
	 * service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when no status was ever saved; the stored string is written by setStatus as
	 * status.name(), so valueOf maps it back to the constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preference file name must match the one setStatus writes to, or every read yields
		// UNKNOWN.
		SharedPreferences savedPreferences = context.getSharedPreferences("com.meldetec.teloletbusshd.Audio156602.PlaylistManager", Context.MODE_PRIVATE);
		if (savedPreferences != null && savedPreferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(savedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			// CASE 1: load a playlist previously saved in a file (in a separate thread)
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before the read starts so isLoadingOrExpanding reports true
				// while the file is read.
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				// load the playlist
				if (filename != null && !"".equals(filename)) {
					// By the time this returns, loadPlaylist has set FRESH, STALE, NOT_FOUND or
					// ERROR_LOADING, or left LOADING when the store reports itself cancelled or
					// failed.
					Playlist loaded = loadPlaylist(filename, maxAgeMillisecs);

					// if the service or one of its tasks was cancelled, report the cancellation
					boolean listInvalid = cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled());
					if (!listInvalid) {
						// notify if loading finished properly
						if (loaded != null) {
							if (loaded != null) {
								Intent loadedIntent = new Intent();
								loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The list becomes current before the broadcast goes out, so a
								// receiver calling getCurrentPlaylist already sees it.
								setCurrentPlaylist(loaded);
								loadedIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(loadedIntent);
							}
						}
						// notify if no playlist was loaded
						else {
							// Status is not changed here; the extra tells receivers why nothing
							// loaded, for example STALE for a file older than the max age or
							// NOT_FOUND for a missing file.
							Intent unloadedIntent = new Intent();
							unloadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							unloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							unloadedIntent.putExtra(EXTRA_STATUS, status.name());
							unloadedIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(unloadedIntent);
						}
					} else {
						// set status to cancelled loading
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// The status extra of this error broadcast reads CANCELLED_LOADING because
						// the status is set just before.
						broadcastError(filename, null);
					}
				} else {
					// set status to error-loading
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}

			// CASE 2: expand a playlist with the given arguments
			else if (ACTION_EXPAND.equals(action)) {
				// EXPANDING is persisted first so isExpanding and the other checks report it
				// during the build.
				setStatus(PlaylistStatus.EXPANDING);

				// proceed only when there is a current list
				Playlist current = getCurrentPlaylist();
				if (current != null) {
					String id = current.getId();
					// Each resource id defaults to 0 when its extra is absent, and all four are
					// passed to getStringArray, so a request needs all four.
					int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Requires both the flag and a filename other than ""; a null filename passes
					// this test but savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedList = null;
					// A cancel that arrived before this point stops the request without building
					// anything.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.getId());
						return;
					} else if (current != null) {
						Resources resources = getResources();

						if (resources != null) {
							// A new expander per request, seeded with the current list's id and
							// name, and stored in the field so cancellation can reach it
							// mid-build.
							expander = new PlaylistExpander(this, current.getId(), current.getName());
							if (expander != null) {
								// parse strings as provided from the resources
								String[] files = resources.getStringArray(filesId);
								String[] titles = resources.getStringArray(titlesId);
								String[] descriptions = resources.getStringArray(descriptionsId);
								String[] trackTypes = resources.getStringArray(trackTypesId);
								// Description, category, cover image and tags are copied from the
								// current list before the four resource arrays are handed to
								// addTracks.
								expandedList = expander.setDescription(current.getDescription()).setCategory(current.getCategory()).setCoverImage(current.getCoverImage()).setTags(current.getTags())
										.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// if list expansion was cancelled, reset status
					boolean listInvalid = (expander != null && expander.isCancelled());
					if (listInvalid) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}

					// notify if expansion finished properly
					else if (expandedList != null) {
						// On success the expanded list replaces the current playlist and its id
						// goes out in the broadcast.
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedList != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expandedList);
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedList.getId());
							sendBroadcast(expandedIntent);
						}

						// proceed to saving the expanded list if desired
						if (saveAfterExpanding) {
							// Runs after the expanded broadcast; savePlaylist moves the status on
							// from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
							savePlaylist(expandedList, filename);
						}
					}

					// if it returned null due to some error, reset status
					else {
						// Reached when the build produced no list, for instance when getResources
						// returned null.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					// Expanding needs a current playlist set by an earlier load, expand or
					// setCurrentPlaylist call.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}

			// CASE 3: save the current playlist (in a separate thread)
			else if (ACTION_SAVE.equals(action)) {
				// With no current playlist or an empty or null filename, savePlaylist turns this
				// into ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				// save the playlist
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}

			// CASE 4: cancellation is handled in onStartCommand
			else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// if request is to cancel task, set cancelled to true
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (storage != null) {
				storage.state = JobState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// if the service is destroyed while not saving, cancel storage; always cancel a running expansion
		if (status != PlaylistStatus.SAVING && storage != null && (storage.isPending() || storage.isRunning())) {
			storage.state = JobState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * now is taken before the read, so age counts from the request. Example: max age 86,400,000
	 * and a timestamp 90,000,000 ms earlier give diff 90,000,000 > max, so STALE and null; a
	 * timestamp in the future gives a negative diff, also STALE unless max age is 0 or less.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		storage = new PlaylistFileStore();
		if (storage != null) {
			try {
				long now = System.currentTimeMillis();
				storage.read(this, filename);

				// check if cancelled or interrupted
				if (!storage.isCancelled() && !storage.hasFailed()) {
					long diff = now - storage.timestamp; // positive if now is later

					// mark the saved list fresh or stale based on its age
					if (maxAgeMillisecs <= 0 || (diff >= 0 && diff <= maxAgeMillisecs)) {
						playlist = storage.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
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
	 * Success returns early after broadcasting; every other path, including a null playlist, a
	 * null or empty filename or an IOException, falls through to ERROR_SAVING.
	 */
	private void savePlaylist(Playlist current, String filename) {
		if (current != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			storage = new PlaylistFileStore(current);
			if (storage != null) {
				try {
					storage.write(this, filename);
					setStatus(PlaylistStatus.SAVED);

					// send notification that we have successfully saved the playlist
					Intent savedIntent = new Intent();
					savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(savedIntent);

					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// report the failure
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Writes the field and the preference together; commit writes synchronously, so a readStatus
	 * call right after sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences savedPreferences = getSharedPreferences("com.meldetec.teloletbusshd.Audio156602.PlaylistManager", Context.MODE_PRIVATE);
		if (savedPreferences != null) {
			SharedPreferences.Editor preferencesEditor = savedPreferences.edit();
			if (preferencesEditor != null) {
				preferencesEditor.putString("STATUS", status.name());
				preferencesEditor.commit();
			}
		}
	}

	/**
	 * Reads the status field, so each caller sets the status first; filename and playlist id are
	 * added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(errorIntent);
	}
}
