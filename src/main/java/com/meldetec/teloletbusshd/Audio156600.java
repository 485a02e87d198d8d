/*
 * Shows a list of audio tracks with play, pause, previous, next, shuffle and repeat controls, and
 * turns user actions into start-service intents for a bound audio service. The playlist is either
 * built at once from resource arrays or, when it can be expanded, loaded, expanded and saved by a
 * playlist manager service whose broadcasts come back through a registered receiver. Shuffle and
 * repeat modes are stored in shared preferences and pushed to both the local playlist and the
 * service's playlist, so the indicators, menus and service agree. onStart binds the audio service
 * and registers three receivers, and onStop saves, unbinds and unregisters them, so the two must
 * stay balanced. A context menu on each row sets a track as a sound, shares it, or opens a
 * track-info dialog whose metadata a background task fetches, with that state kept across rotation
 * in the saved-instance bundle.
 */
package com.meldetec.teloletbusshd;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

/**
 * One onClick serves the play, pause, previous and next buttons and the two indicator boxes that
 * onCreate registers, telling them apart by view id.
 */
public class Audio156600 extends SherlockListActivity implements View.OnClickListener {

	// codes for class-specific dialogs
	private static final int DIALOG_ABOUT = 0;
	/**
	 * Dialog ids for showDialog: showing DIALOG_TRACK_INFO_PROGRESS makes onPrepareDialog start
	 * the metadata fetch, and DIALOG_TRACK_INFO displays the fields that fetch fills in.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	private static boolean defaultEnabled = true;
	/**
	 * Static, so all instances share it; here it only supplies the action-bar title in onCreate.
	 */
	private static ListHelper listHelper = new ListHelper();

	/**
	 * Registered in onStart and unregistered and nulled in onStop; null means no receiver is
	 * currently registered.
	 */
	private Audio156600PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheRefreshTask loadTask;

	/**
	 * Inflated by onCreateDialog for DIALOG_TRACK_INFO; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Written to the bundle only while the dialog is showing, and read back in onCreate with a
	 * default of 0.
	 */
	int trackInfoScrollY; // for screen rotation in progress
	/**
	 * These info strings are filled by setTrackInfo and shown by onPrepareDialog, where a null or
	 * empty field hides its heading, divider line and text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Set from the context menu, read by onPrepareDialog, and cleared by postTrackInfo, the asset
	 * IOException path and onDestroy; it is also parcelled into the saved state.
	 */
	AudioItem pendingItem; // item whose track info is being queried
	/**
	 * Cancelled with interruption allowed in onDestroy.
	 */
	MetadataTask infoTask; // task which is getting track info
	/**
	 * Volatile so a write from any thread is seen by the UI thread that reads it in
	 * isDifferentFromLast; saved and restored under the bundle key used below.
	 */
	volatile String lastFailedUri;

	/**
	 * Decided in onCreate from the track resource arrays; when true, the playlist comes from the
	 * manager service, onRestart reloads it and onStop saves it.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next populateList with a playlist and a service may auto-start track 0 and
	 * then clears it.
	 */
	boolean refreshPending;
	private boolean retainInstance; // see orientation change
	/**
	 * List scroll state captured in onSaveInstanceState or onRestoreInstanceState and applied
	 * once, then cleared, in onResume.
	 */
	private Parcelable listState;

	/**
	 * Null until onCreateOptionsMenu runs, and also when no refresh action is wanted;
	 * showRefreshProgress and hideRefreshProgress act on it.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers a progress request made before the menu existed, so onCreateOptionsMenu can show
	 * the spinner once the item exists.
	 */
	private boolean refreshInProgress;
	/**
	 * Decides whether onCreateOptionsMenu keeps or removes the refresh item.
	 */
	private boolean needRefreshAction;

	boolean showingTrackInfo; // true if the dialog is showing
	/**
	 * Added to every adapter position to get a playlist index, in both context-menu methods and
	 * onListItemClick.
	 */
	private int listOffset;

	Playlist playlist;
	CacheRefreshTask pendingTask;

	/**
	 * Looked up again in updateSeekBar and dropped in onStop, so a stale reference is never reused
	 * after the activity restarts.
	 */
	SeekBar seekBar;
	TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageView backgroundImage;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Last title passed to setTrackTitle; it survives rotation through the bundle and onCreate
	 * reapplies it.
	 */
	String statusText;
	AudioService audioService;
	private Audio156600AudioServiceReceiver audioReceiver;
	boolean cacheBound;
	/**
	 * May be null; context-menu actions then fall back to sending intents to AudioCacheService,
	 * except cancel, which needs the bound service.
	 */
	AudioCacheService cacheService;
	private Audio156600SetRingtoneReceiver ringtoneReceiver;

	/**
	 * -1 means not yet resolved; onCreate asks MenuHelper for the theme only in that case.
	 */
	int themeId = -1;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Created lazily by showToast and then reused, so each message updates one toast.
	 */
	private Toast toast = null;
	/**
	 * bindRequested blocks a second bindService while a bind is pending but serviceConnected is
	 * not yet set; onStop unbinds when either flag is set and clears both.
	 */
	boolean serviceConnected = false;
	private boolean bindRequested = false;

	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	boolean timeHidden = false;

	/**
	 * Created with no looper argument, so it posts to the looper of the thread that constructs the
	 * activity; postTrackInfo and onPrepareDialog use it to run dialog steps there.
	 */
	private final Handler handler = new Handler();
	/**
	 * Screen rotation read from the default display at the end of onCreate.
	 */
	private int rotation = -1; // screen rotation

	/**
	 * Passed to bindService in onStart and playTrack, and to unbindService in onStop.
	 */
	private ServiceConnection audioConnection = new Audio156600ServiceConnection(this);
	private ServiceConnection cacheConnection = new Audio156600CacheConnection(this);

	// blinks the current time while playback is paused
	BlinkTimer progressIndicator = new BlinkTimer(new Audio156600BlinkRunnable(this));
	/**
	 * Posted by updateSeekBar one second ahead, and only while the service reports it is playing.
	 */
	Runnable progressUpdater = new Audio156600ProgressUpdater(this);

	// Notifications to the user (not status messages and not debugging)
	private void showToast(String message) {
		// Null or empty messages are ignored, so callers may pass an optional message unchecked.
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	// convert a ringtone type to a string, for error messages
	private String getTypeLabel(int type) {
		String label = null;
		// Only the three RingtoneManager types map to labels; any other value throws
		// IllegalArgumentException, so callers must pass one of those constants.
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			label = getString(R.string.ringtone);
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			label = getString(R.string.notification_sound);
			break;

		case RingtoneManager.TYPE_ALARM:
			label = getString(R.string.alarm_sound);
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return label;
	}

	/**
	 * Enabled only when the service is playing this activity's playlist; otherwise the bar is
	 * disabled and its progress is left alone.
	 */
	final void updateSeekBar() {
		// Looked up on every call because onStop nulls the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isPlayingPlaylist()) {
				int currentPosition;
				int trackDuration;

				seekBar.setEnabled(true);
				// Until the service is prepared, progress is 0 and the time labels keep their last
				// text.
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is fetched only when the cached title view is null, which is after
					// onStop or playTrack clears it.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					currentPosition = audioService.getPosition();
					// -1 means the position is unknown, so the bar and label fall back to the
					// start.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					trackDuration = audioService.getDuration();
					// An unknown duration of -1 likewise shows as 0:00.
					if (trackDuration != -1) {
						setTotalTime(TimeFormatter.format(trackDuration));
					} else {
						setTotalTime("0:00");
					}

					// The progress updater is scheduled only while playing, so a paused track gets
					// no ticks from here.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				// A new listener is attached on every call.
				seekBar.setOnSeekBarChangeListener(new Audio156600SeekListener(this));

				// update the play/pause button, just in case
				updatePlayPauseButtons(audioService.isPlaying());

			} else {
				// inactive, so set default seek bar
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Caches the view on first use and does nothing if the layout has no such view.
	 */
	private void setTotalTime(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	final void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	/**
	 * statusText is stored even when the view is missing, so onSaveInstanceState still keeps the
	 * title.
	 */
	final void setTrackTitle(String trackTitle) {

		statusText = trackTitle;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	/**
	 * Reads the same preferences file and key that setRepeatMode writes, defaulting to OFF when
	 * the key is absent.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode mode = null;

		SharedPreferences prefs = getSharedPreferences("com.meldetec.teloletbusshd.AudioActivity",
				MODE_PRIVATE);
		if (prefs != null) {
			// valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
			// constant name.
			mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
					RepeatMode.OFF.name()));
		}

		// In case there is no preference, ask the playlist or the service.
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getRepeatMode();
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Mirrors getRepeatMode, using PLAYLIST_MODE with SEQUENTIAL as the default; setShuffleMode
	 * writes that key.
	 */
	final PlaylistMode getShuffleMode() {
		PlaylistMode mode = null;

		SharedPreferences prefs = getSharedPreferences("com.meldetec.teloletbusshd.AudioActivity",
				MODE_PRIVATE);
		if (prefs != null) {
			mode = PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE",
					PlaylistMode.SEQUENTIAL.name()));
		}

		// In case there is no preference, ask the playlist or the service.
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getPlaylistMode();
			} else if (audioService != null) {
				mode = audioService.getPlaylistMode();
			} else {
				mode = PlaylistMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps in the current playlist,
	 * then restores the row saved by saveListPosition.
	 */
	void populateList(ListView listView) {

		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio156600));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// restore the last list position
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int savedIndex = prefs.getInt("listIndex", 0);
				int savedTop = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(savedIndex, savedTop);
			}

			// if a refresh is pending, then take an extra step to act
			// on the refresh
			if (refreshPending && (playlist != null) && (audioService != null)) {
				boolean sameList = playlist.matches(audioService.getPlaylist());

				if (audioService.isIdle()
						|| ((audioService.isStopped()) && !sameList)) {
					playTrack(0);
				}
				refreshPending = false;
			}
		}
	}

	/**
	 * Used by onPrepareDialog so a live stream whose URI equals the last failed one is not queried
	 * again.
	 */
	boolean isDifferentFromLast(String uri) {
		// A null URI never counts as different, and neither does one equal to the last failed one.
		return (uri != null) && !uri.equals(lastFailedUri);
	}

	/**
	 * Clears the task and pending item before posting, so a later showing of the progress dialog
	 * starts fresh; the posted task runs on the handler's thread, whichever thread calls this.
	 */
	void postTrackInfo(AudioItem item, StreamMetadata info) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Audio156600ShowTrackInfoTask(this, item, info));
		}
	}

	private void updateShuffleIndicator(PlaylistMode mode) {
		// Any mode other than SHUFFLE shows the shuffle-off icon.
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (mode) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_off));
				break;

			case SHUFFLE:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_on));
				break;

			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}

	/**
	 * Applies the mode to the local playlist, then to the service's playlist, updates the
	 * indicator, persists the mode and shows the optional message.
	 */
	private void setShuffleMode(PlaylistMode mode, String message) {
		Playlist servicePlaylist = null;

		if (playlist != null) {
			playlist.setPlaylistMode(mode);
			// Switching to shuffle reorders the local list at once.
			if (mode == PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// conditional: do we have a playlist running?
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.setPlaylistMode(mode);
			// The service list is reshuffled only when its order differs from the local list or
			// there is no local list, so a shared or already matching list is not shuffled a
			// second time.
			if ((mode == PlaylistMode.SHUFFLE)
					&& ((playlist != null) ? !servicePlaylist
							.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		// mark the state persistently
		SharedPreferences prefs = getSharedPreferences(
				"com.meldetec.teloletbusshd.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so getShuffleMode sees the new value on its next
				// call.
				editor.commit();
			}
		}

		// optional
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	private void updateRepeatIndicator(RepeatMode mode) {
		// Any mode outside the three known ones shows the repeat-off icon.
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (mode) {
			case OFF:
				repeatIndicator
						.setImageDrawable(getResources().getDrawable(
								R.drawable.ic_indicator_repeat_off));
				break;

			case ONE_TRACK:
				repeatIndicator
						.setImageDrawable(getResources().getDrawable(
								R.drawable.ic_indicator_repeat_one));
				break;

			case ALL_TRACKS:
				repeatIndicator
						.setImageDrawable(getResources().getDrawable(
								R.drawable.ic_indicator_repeat_all));
				break;

			default:
				repeatIndicator
						.setImageDrawable(getResources().getDrawable(
								R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}

	/**
	 * Sets the mode on the service when bound and on the local playlist, then updates the
	 * indicator and persists it under the key getRepeatMode reads.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {

		// set state in the service, if there is one
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		// always update internal state in the playlist
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}

		updateRepeatIndicator(mode);

		// mark the state persistently
		SharedPreferences prefs = getSharedPreferences(
				"com.meldetec.teloletbusshd.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	// shows the pause button only while this list is the one playing
	void updatePlayPauseButtons(boolean playing) {
		// Example: if the service is playing another activity's list, playing is true but
		// isPlayingPlaylist is false, so the play button shows.
		boolean showPause = playing && isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Decides throughout whether commands go to the service or only move the local playlist's
	 * cursor.
	 */
	final boolean isPlayingPlaylist() {
		return (audioService != null) && (playlist != null)
				&& playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Builds a named playlist carrying the stored modes, hands it to the manager through a static
	 * setter, then asks the manager to expand it from the track resource arrays and save it to the
	 * JSON file.
	 */
	final void expandPlaylist() {

		Intent intent = new Intent("com.meldetec.teloletbusshd.Audio156600.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio156600_PlaylistManager.class);
		Playlist newPlaylist = new PlaylistExpander(this)
				.setName("Audio156600/playlist_626618_417767_156600")
				.setType(PlaylistType.AUTOMATIC)
				.setPlaylistMode(getShuffleMode()).setRepeatMode(getRepeatMode())
				.setOwnerClass(getClass().getName()).build();
		// If build returns null, a toast reports it and the list is repopulated with whatever
		// playlist is already held.
		if (newPlaylist != null) {
			Audio156600_PlaylistManager.setCurrentPlaylist(newPlaylist);

			// The intent carries only resource ids and the file name; the playlist itself goes
			// through setCurrentPlaylist just above.
			intent.putExtra("com.meldetec.teloletbusshd.PlaylistManager.extra.FILES_RES_ID",
					R.array.Audio156600_track_files);
			intent.putExtra("com.meldetec.teloletbusshd.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Audio156600_track_titles);
			intent.putExtra("com.meldetec.teloletbusshd.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio156600_track_descriptions);
			intent.putExtra("com.meldetec.teloletbusshd.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Audio156600_track_types);
			intent.putExtra("com.meldetec.teloletbusshd.PlaylistManager.extra.FILENAME",
					"Audio156600_playlist.json");
			intent.putExtra("com.meldetec.teloletbusshd.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			// The spinner stays in the refresh item until hideRefreshProgress runs, which onStop
			// calls.
			showRefreshProgress();
		} else {
			Toast.makeText(Audio156600.this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG)
					.show();
			populateList(getListView());
		}
	}

	/**
	 * Uses the same hand-over as expandPlaylist: the current playlist is set statically and the
	 * SAVE intent names only the file; onStop calls this.
	 */
	final void savePlaylist() {

		Intent intent = new Intent("com.meldetec.teloletbusshd.Audio156600.PlaylistManager.action.SAVE", null,
				Audio156600.this, Audio156600_PlaylistManager.class);
		intent.putExtra("com.meldetec.teloletbusshd.PlaylistManager.extra.FILENAME",
				"Audio156600_playlist.json");
		Audio156600_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
	 * and telephony for the ringtone type; a failed check shows a toast, and only when all pass is
	 * SetRingtoneService started.
	 */
	private void setAsRingtone(int index, int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				// isValidIndex keeps an out-of-range index from reaching getItem.
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null) {
					if (item.getSource().isLiveStream()) {
						Toast.makeText(
								Audio156600.this,
								getString(R.string.unable_to_set_live_stream,
										getTypeLabel(type)),
								Toast.LENGTH_LONG).show();
					} else if (!isPhoneCapable()
							&& (type == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(
								Audio156600.this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(Audio156600.this, SetRingtoneService.class);
						intent.putExtra("com.meldetec.teloletbusshd.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.meldetec.teloletbusshd.SetRingtoneService.AUDIO_FOLDER",
								playlist.getFolder());
						intent.putExtra(
								"com.meldetec.teloletbusshd.SetRingtoneService.RINGTONE_TYPE", type);
						// The outcome arrives later as a broadcast to ringtoneReceiver, registered
						// in onStart.
						startService(intent);
					}
				} else {
					Toast.makeText(
							Audio156600.this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio156600.this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					Audio156600.this,
					getString(R.string.unable_to_set_no_external_storage,
							getTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}

	private boolean isPhoneCapable() {

		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as phone-capable; only a reported phone type of none
		// returns false.
		return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	// builds a plain-text share intent for the current track
	private Intent createShareIntent() {
		// With a prepared service the text is the now-playing line, skipping the no_track
		// placeholder, plus the URI for stations; otherwise it describes the playlist's current
		// item.
		String text = "";
		if ((audioService != null) && audioService.isPrepared()) {
			String nowPlaying = audioService.getNowPlayingText();
			if ((nowPlaying != null) && (nowPlaying.length() > 0)
					&& !nowPlaying.equals(getString(R.string.no_track))) {
				text = getString(R.string.listening_to, nowPlaying);
			}
			AudioItem item = audioService.getCurrentItem();
			if ((item != null) && item.isStation()) {
				if (text.length() > 0) {
					text += " ";
				}
				text += item.getUri();
			}
		} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
			// describeItem passes its text through the listening_to format, so the empty-text
			// fallback below mostly matters for the service branch.
			text = describeItem(playlist.getCurrentItem());
		}

		// Empty text falls back to a listening_to message built from the app name.
		String shareText = (text.length() == 0)
				? getString(R.string.listening_to, MenuHelper.getAppName(this, themeId))
				: text;
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, shareText);
		return intent;
	}

	/**
	 * Asks the manager to load the saved JSON playlist; onCreate passes a max age of 0 while track
	 * info is pending and one day otherwise, and onRestart passes one day.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {

		Intent intent = new Intent("com.meldetec.teloletbusshd.Audio156600.PlaylistManager.action.LOAD", null, this,
				Audio156600_PlaylistManager.class);
		intent.putExtra("com.meldetec.teloletbusshd.PlaylistManager.extra.FILENAME", "Audio156600_playlist.json");
		intent.putExtra("com.meldetec.teloletbusshd.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * Saves the first visible row and its pixel top, which populateList restores with
	 * setSelectionFromTop; example: row 12 scrolled 35 px up is saved as 12 and -35.
	 */
	private void saveListPosition() {

		int firstVisiblePosition = getListView().getFirstVisiblePosition();
		View topView = getListView().getChildAt(0);
		// With no child views, for example an empty list, the offset is 0.
		int top = (topView == null) ? 0 : topView.getTop();

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", firstVisiblePosition);
				editor.putInt("listTop", top);

				// The player state and current track are stored only when a playlist exists.
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState()
							.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	@Override
	public void onBackPressed() {
		// LifecycleHelper runs before the default back handling finishes the activity.
		LifecycleHelper.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// establish the playlist before starting it
					audioService.setPlaylist(playlist);
					// The service must hold this playlist before the play intent arrives, because
					// the intent carries only an index.
					audioService.syncPlaylist();

					Intent intent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					// Without a playlist the play intent asks for index 0.
					intent.putExtra("com.meldetec.teloletbusshd.extra.TRACK_INDEX",
							(playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.meldetec.teloletbusshd.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service plays this list, previous goes to the service; otherwise only
				// the local cursor moves and the rows are redrawn to show it.
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audio156600.this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				// Same split as previous: the service advances its own list, or the local list
				// advances with a MANUAL reason.
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(AdvanceReason.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audio156600.this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// toggle the shuffle mode setting
				if (getShuffleMode() == PlaylistMode.SEQUENTIAL) {
					setShuffleMode(PlaylistMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(PlaylistMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}

			} else if (id == R.id.indicator_repeat_box) {
				// cycle through the repeat modes
				RepeatMode mode = getRepeatMode();
				switch (mode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;

				default:
					break;
				}

			}
		}
	}

	/**
	 * The item id is the row position that onCreateContextMenu stored, and the group id picks the
	 * action; example: row 3 with offset 0 gives playlist index 3.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean result = false;
		// An id of -1 is passed to super without handling.
		if (item.getItemId() != -1) {
			int index = item.getItemId() + listOffset;
			int groupId = item.getGroupId();
			switch (groupId) {
			case Menu.FIRST + 0:
				if (ringtoneEnabled) {
					setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case Menu.FIRST + 1:
				if (notificationEnabled) {
					setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case Menu.FIRST + 2:
				if (alarmEnabled) {
					setAsRingtone(index, RingtoneManager.TYPE_ALARM);
				}
				break;

			// Builds a plain-text send intent describing the chosen item and starts it only if a
			// description was made.
			case Menu.FIRST + 3: {
				if (shareEnabled) {
					Intent newIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String text = describeItem(audioItem);

							// fall back to the app name if there is no description
							if (text.length() == 0) {
								text = getString(R.string.listening_to,
										MenuHelper.getAppName(Audio156600.this, themeId));
							}

							newIntent = new Intent(Intent.ACTION_SEND);
							newIntent.setType("text/plain");
							newIntent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(
									Audio156600.this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast
								.makeText(Audio156600.this, R.string.error_no_playlist,
										Toast.LENGTH_LONG).show();
					}

					if (newIntent != null) {
						startActivity(newIntent);
					}
				}
			}
				break;

			// Only records the item and shows the progress dialog; onPrepareDialog then starts the
			// matching metadata task.
			case Menu.FIRST + 5:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						pendingItem = audioItem;
						Audio156600.this.showDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}
				break;

			case Menu.FIRST + 10:
				// cache the item and play it when done
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					// Only cacheable items that are not live streams are downloaded; without a
					// bound cache service a DOWNLOAD intent with AUTOPLAY true is sent instead.
					if ((audioItem != null) && audioItem.isCacheable()) {
						if (!audioItem.getSource().isLiveStream()) {
							if (cacheService != null) {
								cacheService.requestDownload(audioItem.getUri(), false,
										true);
							} else {
								Intent intent = new Intent(
										"com.meldetec.teloletbusshd.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(
										"com.meldetec.teloletbusshd.extra.FROM_URI",
										audioItem.getUri());
								intent.putExtra(
										"com.meldetec.teloletbusshd.extra.AUTOPLAY", true);
								startService(intent);
							}
						}
					}
				}
				break;

			case Menu.FIRST + 11:
				// cache the item without playing it
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					// As for group +10, but the intent fallback sends AUTOPLAY false.
					if ((audioItem != null) && audioItem.isCacheable()) {
						if (!audioItem.getSource().isLiveStream()) {
							if (cacheService != null) {
								cacheService.requestDownload(audioItem.getUri(), false,
										false);
							} else {
								Intent intent = new Intent(
										"com.meldetec.teloletbusshd.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(
										"com.meldetec.teloletbusshd.extra.FROM_URI",
										audioItem.getUri());
								intent.putExtra(
										"com.meldetec.teloletbusshd.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				break;

			case Menu.FIRST + 12:
				// Cancelling needs the bound cache service; there is no intent fallback here.
				if ((playlist != null) && (cacheService != null)) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.getUri());
					}
				}
				break;

			// Groups +13 and +14 both play the chosen index.
			case Menu.FIRST + 13:
				playTrack(index);
				break;

			case Menu.FIRST + 14:
				playTrack(index);
				break;

			case Menu.FIRST + 15:
				// Pauses only when the row is the service's current track in this same playlist,
				// and turns auto-play off first.
				if ((audioService != null) && (playlist != null)
						&& playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentIndex(index)) {
					audioService.syncPlaylist();
					audioService.setAutoPlay(false);
					Intent intent = new Intent(
							audioService.getPauseAction(), null,
							Audio156600.this, audioService
									.getClass());
					startService(intent);
				}
				break;

			case Menu.FIRST + 16:
				// Stops under the same conditions as pause, again with auto-play off.
				if ((audioService != null) && (playlist != null)
						&& playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentIndex(index)) {
					audioService.syncPlaylist();
					audioService.setAutoPlay(false);
					Intent intent = new Intent(
							audioService.getStopAction(), null,
							Audio156600.this, audioService
									.getClass());
					startService(intent);
				}
				break;

			case Menu.FIRST + 17:
				if (audioService != null) {
					if (playlist != null) {
						boolean rehandle = false;
						// For the playing track it seeks to 0 and clears the cached progress; for
						// other rows it only clears cached progress, which needs the cache
						// service; either way the rows are redrawn.
						if (playlist.matches(audioService.getPlaylist())
								&& playlist.isCurrentIndex(index)) {
							audioService.syncPlaylist();
							audioService.setAutoPlay(false);
							audioService.seekTo(0);

							if (cacheService != null) {
								cacheService.setProgress(playlist.getItemKey(index), 0);
							}
							rehandle = true;
						} else if (cacheService != null) {
							cacheService.setProgress(playlist.getItemKey(index), 0);
							rehandle = true;
						}
						if (rehandle) {
							BaseAdapter adapter = (BaseAdapter) getListAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;

			// Deletes the cached copy directly through the bound service, or sends a DELETE intent
			// when it is not bound.
			case Menu.FIRST + 18:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteItem(audioItem.getUri());
						} else {
							Intent intent = new Intent("com.meldetec.teloletbusshd.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.meldetec.teloletbusshd.extra.FROM_URI", audioItem.getUri());
							startService(intent);
						}
					}
				}
				break;

			default:
				// item that wasn't found - let super see it.
				return super.onContextItemSelected(item);
			}

			// Every matched group reports handled, even when its enabled flag stopped the action.
			result = true;
		} else {
			// failed to get list selection - let super see it.
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	/**
	 * Builds the view and listeners, restores saved state, then either loads, builds or waits for
	 * the playlist depending on what the manager service is doing.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);

		// The controls stub is swapped for the music_controls layout; setInflatedId with NO_ID
		// keeps the stub's id off the inflated view.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);

		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(ViewStub.NO_ID);
			View controlsView = controlsStub.inflate();

			if (controlsView == null) {
				controlsStub.setVisibility(View.GONE);
			} else {
				TextView titleView = (TextView) controlsView.findViewById(R.id.track_title);
				if (titleView != null) {
					try {
						// parseColor throws IllegalArgumentException on a bad string, which the
						// catch turns into a no-op.
						titleView.setTextColor(Color.parseColor("#bebebe"));
					} catch (IllegalArgumentException e) {
						// leave it alone
					}
				}
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// indicators are subject to tapping as well
		View indicatorBox = findViewById(R.id.indicator_shuffle_box);
		if (indicatorBox != null) {
			indicatorBox.setOnClickListener(this);
		}

		indicatorBox = findViewById(R.id.indicator_repeat_box);
		if (indicatorBox != null) {
			indicatorBox.setOnClickListener(this);
		}

		// Only asks MenuHelper when the theme has not been resolved yet.
		if (themeId == -1) {
			themeId = MenuHelper.getThemeId(this);
		}

		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			MenuHelper.setupActionBar(ab, false, listHelper.getTitle(Audio156600.this, "list"));
			MenuHelper.applyTheme(this, ab, themeId);
		}

		// list items get a context menu
		ListView listView = getListView();
		registerForContextMenu(listView);

		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageHelper.setImage(backgroundImage, getResources(), R.drawable.audio156600_background_image);
		}

		// set the frosting partially transparent
		View frostingView = findViewById(R.id.background_frosting);
		if (frostingView != null) {
			// ARGB color: alpha 0x7f is about half opacity over dark gray.
			frostingView.setBackgroundColor(0x7f333333);
		}

		// The keys read here must match those written in onSaveInstanceState.
		if (savedInstanceState != null) {

			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastFailedUri = savedInstanceState.getString("LastBad7Html");

			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// Restored so onCreateOptionsMenu can show the spinner again once the refresh item
			// exists.
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// now that the activity is initialized, try to load the tracks in
		refreshPending = false;
		// When the manager is idle the playlist is loaded or built now; when it is busy, the
		// playlist arrives later through its broadcast receiver.
		if (!Audio156600_PlaylistManager.isLoadingOrExpanding(this)) {

			// a day-old playlist is fine, unless track info is being shown
			long maxAgeMillisecs = showingTrackInfo || (pendingItem != null)
					? 0L
					: 24L * 60L * 60L * 1000L;

			// decide if we need to load a playlist or create it, based on the array
			playlistExpandable =
					Playlist.isExpandable(this, R.array.Audio156600_track_types, R.array.Audio156600_track_files);
			// An expandable list goes through the manager and needs a refresh item; otherwise the
			// playlist is built directly from the arrays and shown at once.
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(maxAgeMillisecs);
			} else {
				// no need for the PlaylistManager, just create a new one with the resources
				playlist = new PlaylistExpander(this)
						.setName("Audio156600/playlist_626618_417767_156600")
						.setTracks(this,
								R.array.Audio156600_track_files,
								R.array.Audio156600_track_titles,
								R.array.Audio156600_track_descriptions,
								R.array.Audio156600_track_types)
						.setType(PlaylistType.AUTOMATIC).setPlaylistMode(getShuffleMode())
						.setRepeatMode(getRepeatMode()).setOwnerClass(getClass().getName()).build();
				populateList(listView);
			}
		} else {

			// After a rotation the flags already came from the bundle, so they are recomputed only
			// on a fresh start.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable =
						Playlist.isExpandable(this, R.array.Audio156600_track_types, R.array.Audio156600_track_files);
			}

			// show progress, if necessary
			if (Audio156600_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Volume keys then adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentLayout);
		LifecycleHelper.onCreate(this, layout);

		TrackingHelper.start(this);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
	}

	/**
	 * Example: title Song, album A, no artist, year 1999 gives Song (A, 1999); stations add their
	 * URI, an untitled item uses its URI or nothing, and the result is passed through the
	 * listening_to format.
	 */
	private String describeItem(AudioItem item) {
		String description = "";

		if (item != null) {
			description = item.getTitle();
			if ((description != null) && (description.length() > 0)) {
				String album = item.getAlbum();
				String artist = item.getArtist();
				String year = item.getYear();
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);

				// Parts are joined by comma and space inside one pair of parentheses, and the
				// parentheses are added only if at least one part is present.
				if (hasAlbum || hasArtist || hasYear) {
					description += " (";
					if (hasAlbum) {
						description += album;
						if (hasArtist) {
							description += ", " + artist;
						}
						if (hasYear) {
							description += ", " + year;
						}
					} else if (hasArtist) {
						description += artist;
						if (hasYear) {
							description += ", " + year;
						}
					} else if (hasYear) {
						description += year;
					}
					description += ")";
				}

				if (item.isStation()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += item.getUri();
				}
			} else {
				// show the Uri rather than nothing
				String uriText = item.getUri();
				if ((uriText != null) && (uriText.length() > 0)) {
					description = item.getUri();
				} else {
					description = "";
				}
			}
		}

		description =
				getString(R.string.listening_to, description);
		return description;
	}

	/**
	 * Each added item's id is the row position, not the playlist index; the group encodes the
	 * action that onContextItemSelected matches. An invalid index adds no items.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int index = info.position + listOffset;
		boolean validIndex = (playlist != null) && playlist.isValidIndex(index);

		if (validIndex) {
			// set the title
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());

				// Track info is offered only when the item exists.
				menu.add(Menu.FIRST + 5, info.position, Menu.NONE,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone choice also needs telephony, matching the check in setAsRingtone.
			if (ringtoneEnabled && isPhoneCapable()) {
				menu.add(Menu.FIRST + 0, info.position, Menu.NONE,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(Menu.FIRST + 1, info.position, Menu.NONE,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(Menu.FIRST + 2, info.position, Menu.NONE,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(Menu.FIRST + 3, info.position, Menu.NONE,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The framework creates each id's dialog once and reuses it, so the contents are filled in
	 * onPrepareDialog rather than here.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		Dialog dialog = null;

		switch (dialogId) {
		case DIALOG_TRACK_INFO_PROGRESS: {
			// create a progress dialog that can cancel itself
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;

			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog goes to CancelLoadListener.
			progressDialog.setOnCancelListener(new CancelLoadListener(this));
			break;
		}

		case DIALOG_TRACK_INFO: {
			// inflate our info dialog
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new OkClickListener(this))
					.setOnCancelListener(new CancelListener(this))
					.create();
			break;
		}

		case DIALOG_ABOUT:
			dialog = AboutDialogFactory.create(this);
			break;

		default:
			dialog = super.onCreateDialog(dialogId);
			break;
		}

		return dialog;
	}

	/**
	 * Inflates the list menu and the default menu; the share provider gets the intent built at
	 * this moment, while the share menu item itself builds a fresh one.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider provider = (ShareActionProvider) shareItem
						.getActionProvider();
				if (provider != null) {
					provider.setShareHistoryFileName("share_history.xml");
					provider.setShareIntent(createShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		inflater.inflate(
				R.menu.default_options_menu, menu);
		{
			// keep track of the refresh menu item, if it is wanted
			if (needRefreshAction) {
				refreshItem = menu.findItem(R.id.refresh);
				if (refreshInProgress) {
					showRefreshProgress();
				}
			} else {
				refreshItem = null;
				menu.removeItem(R.id.refresh);
			}

		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		// Cancels any running metadata task and drops the service reference and background image
		// after the framework teardown.
		LifecycleHelper.onDestroy(this);

		super.onDestroy();

		{
			if (infoTask != null) {
				infoTask.cancel(true);
				infoTask = null;
			}
			pendingItem = null;
			this.audioService = null;
		}

		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			// Clearing both the image and the background releases the drawables held by the view.
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onListItemClick(ListView listView, View v, int position, long id) {
		// Negative playlist positions are ignored, but super still sees the click.
		int fullPosition = position + listOffset;
		if (fullPosition >= 0) {
			playTrack(fullPosition);
		}

		super.onListItemClick(listView, v, position, id);
	}

	/**
	 * Shuffle cases leave result false, so MenuHelper and super also see them; repeat cases count
	 * as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService
						.getClass());
				startService(intent);
			}
			result = true;
			break;

		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			result = true;
			break;

		case R.id.share:
			startActivity(createShareIntent());
			result = true;
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(PlaylistMode.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(PlaylistMode.SEQUENTIAL, null);
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				result = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				result = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				result = true;
			}
			break;

		case R.id.goto_current_track:
			Toast.makeText(Audio156600.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			result = true;
			break;

		default:
			break;
		}

		// The OR short-circuits, so once an item is handled neither MenuHelper nor super is asked.
		if (result || MenuHelper.handleMenuItem(this, item)
				|| super.onOptionsItemSelected(item)) {
			result = true;
		}
		return result;
	}

	@Override
	protected void onPause() {
		LifecycleHelper.onPause(this);

		super.onPause();

		// save the current position in the audio list
		saveListPosition();

		retainInstance = false;
	}

	/**
	 * Fills the info dialog from the stored fields, or starts the fetch for the progress dialog,
	 * picking a task by the item's kind.
	 */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);

		TextView textView;
		View headerView;
		View lineView;

		switch (dialogId) {
		case DIALOG_TRACK_INFO:
			if (showingTrackInfo && (trackInfoView != null)) {
				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					// A null or empty title shows the no-title placeholder instead.
					if ((trackInfoTitle == null) || trackInfoTitle.length() == 0) {
						textView.setText(getString(R.string.track_has_no_title));
					} else {
						textView.setText(trackInfoTitle);
					}
				}

				// artist field
				headerView = trackInfoView.findViewById(R.id.artist_heading);
				lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist == null) || (trackInfoArtist.length() == 0)) {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}

				// album field
				headerView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum == null) || (trackInfoAlbum.length() == 0)) {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}

				// year field
				headerView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear == null) || (trackInfoYear.length() == 0)) {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}

				// Shoutcast field
				headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast == null)
						|| (trackInfoShoutcast.length() == 0)) {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}

				// description field
				headerView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription == null)
						|| (trackInfoDescription.length() == 0)) {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// The scroll view is posted a ScrollToRunnable only when the description
						// is shown.
						ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							ScrollToRunnable scroller =
									new ScrollToRunnable(this, scrollView);
							scrollView.post(scroller);
						}
					}
				}

			}
			break;

		case DIALOG_TRACK_INFO_PROGRESS:
			// An asset waits for the playlist, which a recreated activity may still be loading;
			// the playlist manager's receiver shows this dialog again once it arrives.
			if (pendingItem != null && (playlist != null || !pendingItem.isAsset())) {
				AudioItem tmpItem = pendingItem;

				// A stream is queried only when its URI differs from lastFailedUri. Otherwise empty
				// metadata is posted at once.
				if (tmpItem.getSource().isLiveStream()) {
					if (isDifferentFromLast(tmpItem.getUri())) {
						Audio156600ItemErrorListener errorListener =
								new Audio156600ItemErrorListener(this, tmpItem);
						StreamInfoTask streamTask = new StreamInfoTask(errorListener);
						infoTask = streamTask;
						String urlText = tmpItem.getUri();
						streamTask.execute(new String[] { urlText });
					} else {
						postTrackInfo(tmpItem, StreamMetadata.empty());
					}
				} else {
					Audio156600ItemInfoCallback infoCallback = new Audio156600ItemInfoCallback(this, tmpItem);
					// Local assets are opened as file descriptors and read by AssetInfoTask; other
					// non-stream items go to RemoteMetadataTask by URI.
					if (tmpItem.isAsset()) {
						// asset paths are relative to the playlist folder
						AssetInfoTask assetTask = new AssetInfoTask(infoCallback);
						infoTask = assetTask;
						try {
							String fileName = tmpItem.getUri();
							// The check above requires a playlist for assets, so playlist is not
							// null here.
							String folder = playlist.getFolder();
							if ((folder != null) && !"".equals(folder)) {
								fileName = folder + "/" + fileName;
							}
							AssetFileDescriptor afd = getAssets().openFd(fileName);
							AssetFileDescriptor[] params = new AssetFileDescriptor[] { afd };
							assetTask.execute(params);
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;

							if (handler != null) {
								handler.post(new ShowItemInfoRunnable(this, tmpItem));
							}
						}
					} else {
						RemoteMetadataTask remoteTask = new RemoteMetadataTask(infoCallback);
						infoTask = remoteTask;
						String urlText = tmpItem.getUri();
						remoteTask.execute(new String[] { urlText });
					}
				}
			} else {
				// No pending item, or an asset without a playlist, posts the failure runnable.
				if (handler != null) {
					handler.post(new InfoFailureRunnable(this));
				}
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Checks the submenu items that match the stored modes each time the menu is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// check the menu items matching the stored shuffle and repeat modes
		MenuItem mode = menu.findItem(R.id.shuffle_mode);
		if (mode != null) {
			SubMenu submenu = mode.getSubMenu();
			if (submenu != null) {
				int checkedId = (getShuffleMode() == PlaylistMode.SEQUENTIAL)
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				MenuItem checkMode = submenu.findItem(checkedId);
				if (checkMode != null) {
					checkMode.setChecked(true);
				}
			}
		}
		mode = menu.findItem(R.id.repeat_mode);
		if (mode != null) {
			SubMenu submenu = mode.getSubMenu();
			if (submenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				// Any mode outside the three known ones checks the off item.
				switch (repeatMode) {
				case OFF:
					checkedId = R.id.repeat_mode_off;
					break;

				case ONE_TRACK:
					checkedId = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					checkedId = R.id.repeat_mode_all;
					break;

				default:
					checkedId = R.id.repeat_mode_off;
					break;
				}
				MenuItem checkMode = submenu.findItem(checkedId);
				if (checkMode != null) {
					checkMode.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Only an expandable playlist is refreshed: an EXPANDED status expands again and SAVED reloads
	 * with the one-day max age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			LifecycleHelper.onRestart();
			PlaylistStatus status = Audio156600_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24L * 60L * 60L * 1000L);
			}
		}
	}

	/**
	 * The list state is only kept here; onResume applies it once the list has been populated.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		listState = state.getParcelable("listState");
	}

	@Override
	protected void onResume() {

		super.onResume();

		// restoring scroll and focus must happen after the ListView is populated
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}

		LifecycleHelper.onResume(this);
	}

	/**
	 * Marks that the activity is being kept across a configuration change; onPause clears the
	 * flag.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		retainInstance = true;

		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Writes the keys onCreate reads back; the pending item is stored only when present, so
	 * onCreate gets null otherwise.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {

		super.onSaveInstanceState(bundle);

		Parcelable state = getListView().onSaveInstanceState();
		listState = state;
		bundle.putParcelable("listState", state);

		if (pendingItem != null) {
			bundle.putParcelable("GettingTrackInfo", pendingItem);
		}
		bundle.putString("LastBad7Html", lastFailedUri);

		// track info must survive a screen rotation
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view only while it is showing.
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);

		bundle.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

		bundle.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service once, registers the three receivers that onStop removes, then
	 * refreshes the seek bar.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		LifecycleHelper.onStart(this);
		MenuHelper.updateActionBar(getSupportActionBar(), themeId);

		// get the player type
		playerType = PodcastPreferences.getPlayerType(this);

		// Both flags are checked so a pending bind, including one from playTrack, is not repeated.
		if (!serviceConnected && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.meldetec.teloletbusshd.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.meldetec.teloletbusshd.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// create a receiver and filter for player state changes
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.meldetec.teloletbusshd.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.meldetec.teloletbusshd.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.meldetec.teloletbusshd.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.meldetec.teloletbusshd.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.meldetec.teloletbusshd.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new Audio156600AudioServiceReceiver(this);
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.meldetec.teloletbusshd.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.meldetec.teloletbusshd.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new Audio156600SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.meldetec.teloletbusshd.Audio156600.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.meldetec.teloletbusshd.Audio156600.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.meldetec.teloletbusshd.Audio156600.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.meldetec.teloletbusshd.Audio156600.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.meldetec.teloletbusshd.Audio156600.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new Audio156600PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		updateSeekBar();
	}

	/**
	 * Undoes onStart: saves the playlist if needed, cancels loading, unbinds, unregisters the
	 * receivers and drops cached views.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// save an expandable playlist unless the manager is still busy with it
		if (playlistExpandable && !Audio156600_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}

		// Unbinds a completed or a requested connection, then resets both flags so onStart binds
		// again.
		if (serviceConnected || bindRequested) {
			unbindService(audioConnection);
			serviceConnected = false;
			bindRequested = false;
		}

		// detach the broadcast receivers
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cleared so updateSeekBar and setTrackTitle look the views up again after a restart.
		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();
		LifecycleHelper.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Clears the action view and any remembered request, so a later menu build shows no spinner.
	 */
	final void hideRefreshProgress() {

		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}

		refreshInProgress = false;
	}

	private void showRefreshProgress() {
		// show the progress indicator in the refresh item, or remember to do so
		// once the menu is created
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			// The request has been met, so nothing is left for onCreateOptionsMenu to apply.
			refreshInProgress = false;
		} else {
			refreshInProgress = true;
		}

	}

	/**
	 * Moves the local cursor, hands the playlist to the service and sends a play intent for the
	 * index; it expects the list adapter set by populateList.
	 */
	void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioItem itemToPlay = (AudioItem) getListAdapter().getItem(index);
		if ((itemToPlay != null) && (audioService != null)) {

			// tell the service about the playlist
			audioService.setPlaylist(playlist);
			audioService.syncPlaylist();
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra("com.meldetec.teloletbusshd.extra.TRACK_INDEX", index);

			startService(intent);
			// Cleared so the next updateSeekBar fetches the new track's title.
			trackTitleView = null;

			// Without a connection, the same intent is also bound, and the seek bar updates once
			// the connection arrives; with one, it updates now.
			if (!serviceConnected) {
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	// fills the track info fields from the item and any stream metadata
	void setTrackInfo(AudioItem item, StreamMetadata metadata) {
		// Metadata counts only when it is non-null and not the same object as
		// StreamMetadata.empty(); otherwise only the item title is used.
		if ((metadata != null) && (metadata != StreamMetadata.empty())) {
			String lineSeparator = System.getProperty("line.separator");
			// A non-empty song title is added after a blank line; example: item Radio and song
			// Tune give Radio, an empty line, then Tune.
			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
			} else {
				trackInfoTitle = item.getTitle();
			}
			// The status line reads online for any non-zero status, followed by listener counts,
			// peak, maximum and bitrate lines.
			trackInfoShoutcast = new StringBuilder()
					.append(metadata.getStatus() != 0 ? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.getCurrentListeners()),
							Integer.valueOf(metadata.getUniqueListeners()))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(metadata.getPeakListeners()))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(metadata.getMaxListeners()))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(metadata.getBitrate()))).toString();
		} else {
			trackInfoTitle = item.getTitle();
			trackInfoShoutcast = "";
		}
		// Artist, album and year are emptied, so onPrepareDialog hides those rows.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.getDescription();
	}

	// true if the cache service has a local file for the uri
	boolean isCachedLocally(String uri) {
		// Requires the cache service and a non-empty URI before checking whether the file at the
		// service's path exists.
		return (cacheService != null) && (uri != null) && (uri.length() > 0)
				&& new File(cacheService.getFilePath(uri)).exists();
	}

	/**
	 * Puts the bar at the start and the current time at 0:00 without touching the total.
	 */
	final void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	final void startProgressBlink() {
		if (progressIndicator != null) {
			progressIndicator.start();
		}
	}

	/**
	 * Acts only once the time view has been looked up, then makes that view visible whatever state
	 * the blink left it in.
	 */
	final void stopProgressBlink() {
		if ((progressIndicator != null) && (currentTimeView != null)) {
			progressIndicator.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	final void updateIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	// hands a new playlist to the service, keeping the current track if the
	// service is playing an equivalent list
	void syncPlaylist(Playlist newPlaylist) {

		if ((audioService != null) && (newPlaylist != null)) {
			Playlist activePlaylist = audioService.getPlaylist();
			if (activePlaylist != null) {
				// If the service's list is not equivalent to the current local playlist and does
				// not match the new one, the new list is not handed over.
				if (!activePlaylist.isEquivalent(playlist)) {
					if (!activePlaylist.matches(newPlaylist)) {
						return;
					}
					// The index is kept when it still points at the playing item; otherwise the
					// playing item is searched for in the new list, first as an item and then by
					// URI, and -1 if absent.
					int index = activePlaylist.getCurrentIndex();
					if ((index == -1)
							|| !AudioItem.isSame(activePlaylist.getItem(index), audioService.getCurrentItem())) {
						// find the playing item in the new list
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.getUri());
							}
						} else {
							index = -1;
						}
					}
					// An index that is not valid in the new list leaves its current index
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The service's player state is copied whenever the service already had a list.
				newPlaylist.setPlayerState(audioService.getState());
			}
			// With no list in the service, the new list is handed over without index or state
			// changes.
			audioService.setPlaylist(newPlaylist);
			audioService.syncPlaylist();
		}
	}
}
