/*
 * Shows a list of audio tracks and controls playback of them through a bound AudioService, sending
 * each play, pause, stop, previous and next request as an intent via startService. onCreate either
 * builds the playlist directly from four resource arrays or, when the playlist is expandable, asks
 * Audio156603_PlaylistManager to load it from a JSON file, and results arrive through a broadcast
 * receiver. onStart binds the service and registers receivers for service, ringtone and
 * playlist-manager broadcasts, and onStop undoes all of that and saves an expandable playlist. The
 * list adapter, seek bar, play/pause buttons and share text all read the shared fields playlist
 * and audioService, and isPlaylistActive checks whether the two refer to the same list. Track info
 * runs in steps: a context-menu choice sets trackInfoItem, DIALOG_GETTING_TRACK_INFO starts a
 * metadata task in onPrepareDialog, and showTrackInfo posts the result back through the handler.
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
 * Implements View.OnClickListener so onCreate can register the activity itself on play, pause,
 * previous, next and both indicator boxes, all of which are dispatched by view id in onClick.
 */
public class Audio156603 extends SherlockListActivity implements View.OnClickListener
{
	/**
	 * Inflated in onCreateDialog for DIALOG_TRACK_INFO and null before that; onPrepareDialog fills
	 * its rows and onSaveInstanceState reads its scroll view's offset.
	 */
	private View trackInfoView;
	
	/**
	 * Scroll offset of the track info text, written to the bundle by onSaveInstanceState while the
	 * dialog shows and read back in onCreate with a default of 0.
	 */
	int trackInfoScrollY;
	/**
	 * Filled by setTrackInfo or restored from the bundle in onCreate, then read by
	 * onPrepareDialog; a null or empty value hides that section of the dialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	/**
	 * Item whose metadata is being fetched; set from the context menu and cleared by showTrackInfo
	 * or on failure. If it is still non-null in onSaveInstanceState it is stored as
	 * "GettingTrackInfo", so a recreated activity starts the fetch again.
	 */
	AudioItem trackInfoItem;
	
	/**
	 * Running metadata task, if any; cleared by showTrackInfo and on asset open failure, and
	 * cancelled in onDestroy.
	 */
	MetadataTask infoTask;
	
	/**
	 * URI compared by hasChanged; a live stream whose URI equals it is shown with empty metadata
	 * instead of being fetched again. It is volatile, so a write made on another thread is seen
	 * here, and it is carried across recreation in the bundle.
	 */
	volatile String lastFailedUri;
	
	/**
	 * True when the playlist is managed by Audio156603_PlaylistManager rather than built in place;
	 * onRestart and onStop only reload, expand or save when it is set.
	 */
	private boolean playlistExpandable;
	
	/**
	 * While true, refreshList may start track 0 and then clears it; onCreate sets it to false.
	 */
	boolean initialLoad;
	
    private boolean retainingInstance;
    /**
     * ListView state saved in onSaveInstanceState and read in onRestoreInstanceState; onResume
     * applies it once and then drops it.
     */
    private Parcelable listState;
    
    private MenuItem refreshItem;
    /**
     * Remembers a request to show refresh progress made before the menu item existed;
     * onCreateOptionsMenu applies it once refreshItem is found, and it is saved across recreation.
     */
    private boolean progressPending;
    
    /**
     * Looked up again on every updateSeekBar call and cleared in onStop, so a stale view is not
     * reused after the activity stops.
     */
    SeekBar seekBar;
    TextView timeCurrent;
    
	private TextView timeTotal;
	private ImageView backgroundImage;
	
    private TextView trackTitleView;
    private ImageButton playButton;
	private ImageButton pauseButton;
	
	/**
	 * Last title passed to setTrackTitle, saved as "StatusText" and shown again in onCreate after
	 * recreation.
	 */
	String statusText;
	
    /**
     * Added to list positions to turn them into playlist indexes in onListItemClick,
     * onCreateContextMenu and onContextItemSelected.
     */
    private int playlistOffset; 
    /**
     * Read from PodcastPreferences at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Created on first use by showToast and then reused, so a new message replaces the text of the
	 * shown toast instead of stacking another one.
	 */
	private Toast toast = null;
	
	/**
	 * Cancelled and cleared in onStop if set.
	 */
	private MetadataTask metadataTask;
	
	/**
	 * Shared by all instances; supplies the action bar title in onCreate.
	 */
	private static ListHelper sThemeHelper = new ListHelper();
	
	CacheStore pendingLoader;
	
	/**
	 * Initial value for the enabled flags below, which decide whether the matching context-menu
	 * entries are added and whether their handlers act.
	 */
	private static boolean defaultEnabled = true;
	
	private boolean ringtoneEnabled = defaultEnabled;
	private boolean notificationEnabled = defaultEnabled;
	private boolean alarmEnabled = defaultEnabled;
	private boolean shareEnabled = defaultEnabled;

	private boolean shareMenuEnabled = defaultEnabled;
	
	boolean timeHidden = false;
	
	/**
	 * -1 means the theme is not yet resolved; onCreate replaces it with MenuHelper.getThemeId, and
	 * the value is then passed to MenuHelper for the action bar and app name.
	 */
	int themeStyle = -1;
	
	/**
	 * Hands the item at position to SetRingtoneService as a ringtone, notification or alarm sound.
	 * ringToneType must be a RingtoneManager type (see getSoundTypeName). Any other value throws
	 * once a branch calls getSoundTypeName. Every failure path ends in a long toast instead of
	 * starting the service.
	 */
	private void setItemAsSound(int position, int ringToneType)
	{
		// Without mounted storage nothing is attempted and the toast names the sound type.
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if(playlist != null)
			{
				AudioItem selectedItem = null;
				
				// An out-of-range position leaves selectedItem null and ends in the
				// could-not-get-item toast.
				if(playlist.isValidIndex(position))
				{
					selectedItem = playlist.getItem(position); 
				}
					
				if(selectedItem != null)
				{
					if(selectedItem.getSource().isLiveStream())
					{
						String soundType = getSoundTypeName(ringToneType);
						
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										soundType
								),
								Toast.LENGTH_LONG
						).show();
					}
					else if(!hasTelephony() && ringToneType == RingtoneManager.TYPE_RINGTONE)
					{
						// A ringtone is refused on devices whose phone type is PHONE_TYPE_NONE.
						Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG
						).show();
					}
					else
					{
						// Sends the item, the playlist's folder and the sound type; onStart's
						// setRingtoneReceiver listens for the SetRingtoneService RINGTONE_SET and
						// ERROR actions.
						Intent intent = new Intent(
								this,
								SetRingtoneService.class
						);
						intent.putExtra(
								"com.meldetec.teloletbusshd.SetRingtoneService.AUDIO_ITEM",
								selectedItem
						);
						intent.putExtra(
								"com.meldetec.teloletbusshd.SetRingtoneService.AUDIO_FOLDER",
								playlist.getFolder()
						);
						intent.putExtra(
								"com.meldetec.teloletbusshd.SetRingtoneService.RINGTONE_TYPE",
								ringToneType
						);
	
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(
							this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG
					).show();
				}
			}
			else
			{
				Toast.makeText(
						this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG
				).show();
			}
		}
		else
		{
			String soundType = getSoundTypeName(ringToneType);

			Toast.makeText(
					this,
					getString(
							R.string.unable_to_set_no_external_storage,
							soundType
					),
					Toast.LENGTH_LONG
			).show();
		}
	}

	/**
	 * Null until the service connection supplies it, and reset to null in onDestroy; every use
	 * below checks it first, except prev/next, which only reach it after isPlaylistActive has
	 * proved it non-null.
	 */
	AudioService audioService;
	boolean serviceReady;
	/**
	 * bound and bindRequested together prevent double binding: bindRequested is set just before
	 * each bindService call, and onStop unbinds when either is true and then clears both.
	 */
	boolean bound = false;
	private boolean bindRequested = false;
	
	AudioCacheService audioCacheService;
	
	/**
	 * Asks the playlist manager to load the playlist JSON file, passing the allowed age. onCreate
	 * passes one day, 24 * 60 * 60 * 1000 = 86,400,000 ms, or 0 when track info is being shown or
	 * fetched; onRestart also passes one day.
	 */
	private void loadPlaylistIfStale(long maxAgeMilliseconds)
	{
		Intent loadIntent =
				new Intent(
						"com.meldetec.teloletbusshd.Audio156603.PlaylistManager.action.LOAD",
						null,
						this,
						Audio156603_PlaylistManager.class
				);
		loadIntent.putExtra(
				"com.meldetec.teloletbusshd.PlaylistManager.extra.FILENAME",
				"Audio156603_playlist.json"
		);
		loadIntent.putExtra(
				"com.meldetec.teloletbusshd.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMilliseconds
		);
		
		startService(loadIntent);
	}
	
	/**
	 * Passed to bindService in onStart and playTrack, and to unbindService in onStop.
	 */
	private ServiceConnection audioConnection = new PlayerServiceConnection(this);
	
	private ServiceConnection cacheConnection = new CacheServiceConnection(this);
	
    Playlist playlist;

	/**
	 * Created on the thread that constructs the activity, so posted tasks such as
	 * ShowTrackInfoTask run on that thread even when the caller is a task callback.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Each receiver is created and registered in onStart only while null, and unregistered and
	 * nulled in onStop, so none is registered twice.
	 */
	private Audio156603AudioServiceReceiver audioServiceReceiver;
    private Audio156603SetRingtoneReceiver setRingtoneReceiver;
	private Audio156603PlaylistManagerReceiver playlistManagerReceiver;
	
	// Blinks the current time while playback is paused
	BlinkTimer progressHelper = new BlinkTimer(new BlinkTask(this));
    
	/**
	 * Pause shows and play hides only when audio is playing or preparing and this activity's
	 * playlist is the one the service holds; in every other case play shows. Both buttons are
	 * found lazily and skipped if missing from the layout.
	 */
	final void updatePlayPauseButtons(boolean audioIsPlayingOrPreparing) {
		boolean playlistIsActive = audioIsPlayingOrPreparing && isPlaylistActive();
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null) {
			if(playlistIsActive) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			if(playlistIsActive) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Builds share text for one item. Example: title "T", album "A", no artist and year "C" gives
	 * "T (A, C)"; for a station the URI follows after a space. Without a title the URI alone
	 * is used, and a null item gives an empty value. The result is always wrapped in the
	 * listening_to string.
	 */
	private String formatListeningText(AudioItem audioItem)
    {
    	String value = "";
    	
    	if(audioItem != null)
    	{
    		String title = audioItem.getTitle();
    		if(title != null && title.length() > 0)
    		{
    			// We have a title
    			
    			String album = audioItem.getAlbum();
    			String artist = audioItem.getArtist();
    			String year = audioItem.getYear();
    			
    			boolean hasAlbum = album != null && album.length() > 0;
    			boolean hasArtist = artist != null && artist.length() > 0;
    			boolean hasYear = year != null && year.length() > 0;
    			
    			value = title;

    			// Example: title "T", no album, artist "B", year "C" gives "T (B, C)"; with no
    			// album, artist or year the parentheses are left out.
    			if(hasAlbum || hasArtist || hasYear)
    			{
    				value += " (";
    				
        	    	if(hasAlbum)
        	    	{
        	    		value += album;
        	    		if(hasArtist)
        	    		{
        	    			value += ", " + artist;
        	    		}
        	    		if(hasYear)
        	    		{
        	    			value += ", " + year;
        	    		}
        	    	}
        	    	else if(hasArtist)
        	    	{
        	    		value += artist;
        	    		if(hasYear)
        	    		{
        	    			value += ", " + year;
        	    		}
        	    	}
        	    	else if(hasYear)
        	    	{
        	    		value += year;
        	    	}
        	    	
    	    		value += ")";
    			}
    	    	
    	    	// A station's URI is appended whether or not details were added, e.g. "T (A)
    	    	// <uri>".
    	    	if(audioItem.isStation())
    	    	{
        	    	if(value.length() > 0)
    	    		{
        	    		value += " ";
    	    		}
        	    	value += audioItem.getUri();
    	    	}
    		}
    		else 
    		{
    			// No title
    			
        		String audioFile = audioItem.getUri();
        		if(audioFile != null && audioFile.length() > 0)
        		{
        			value = audioItem.getUri();
        		}
        		else
        		{
        			value = "";
        		}
    		}
    	}
    	else
    	{
	    		value = "";
    	}
    	
	   	return getString(
	   			R.string.listening_to, 
	   			value
	   	);
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist. It then restores
     * the scroll position that saveListPosition wrote to this activity's preferences, and on the
     * initial load may start playback.
     */
    void refreshList(ListView listView)
    {
    	if(listView != null)
    	{
    		if(getListAdapter() == null)
    		{
    			setListAdapter(
    					new PlaylistAdapter(
    							this,
    							playlist,
    							R.layout.audio_list_row_audio156603
    					)
    			);
    		}
    		else
    		{
    			PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
    			if(adapter != null)
    			{
    				adapter.setPlaylist(playlist);
    			}
    		}
    		
    		// Restore the saved scroll position
    		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    		if(preferences != null)
    		{
    			int scrollIndex = preferences.getInt("listIndex", 0);
    			int scrollOffset = preferences.getInt("listTop", 0);
    			getListView().setSelectionFromTop(scrollIndex, scrollOffset);
    		}
    		
    		// Needs both the playlist and a bound service; if the service is not bound yet,
    		// initialLoad stays true for a later call.
    		if(initialLoad && playlist != null && audioService != null)
    		{
    			boolean playlistActive = playlist.matches(audioService.getPlaylist());
    			// && binds tighter than ||: track 0 starts when the service is idle, or when it is
    			// stopped while holding some other playlist.
    			if(audioService.isIdle() || audioService.isStopped() && !playlistActive)
    			{
    				playTrack(0);
    			}
    			initialLoad = false;
    		}
    	}
    }
    
    /**
     * Fills the fields that onPrepareDialog reads for DIALOG_TRACK_INFO, and item must not be
     * null. info is compared by identity with StreamMetadata.empty(), the marker for no stream data.
     * In that case only the title and description are shown. Artist, album and year are always
     * emptied, which hides those rows.
     */
    void setTrackInfo(AudioItem item, StreamMetadata info)
    {
    	if(info != null && info != StreamMetadata.empty())
    	{
    		String newline = System.getProperty("line.separator");
    		// Example: item title "Station" and song "Song" give "Station", a blank line, then
    		// "Song", because the separator is appended twice.
    		if(info.getSongTitle().length() > 0)
    		{
    			trackInfoTitle = item.getTitle() + newline + newline + info.getSongTitle();
    		}
    		else
    		{
    			trackInfoTitle = item.getTitle();
    		}
    		trackInfoShoutcast = new StringBuilder()
    				.append(info.getStatus() != 0
    						? getString(R.string.metadata_status_online)
    						: getString(R.string.metadata_status_offline)).append(newline)
    				.append(getString(R.string.metadata_current_listeners,
    						Integer.valueOf(info.getCurrentListeners()),
    						Integer.valueOf(info.getUniqueListeners()))).append(newline)
    				.append(getString(R.string.metadata_peak_listeners,
    						Integer.valueOf(info.getPeakListeners()))).append(newline)
    				.append(getString(R.string.metadata_max_listeners,
    						Integer.valueOf(info.getMaxListeners()))).append(newline)
    				.append(getString(R.string.metadata_bitrate,
    						Integer.valueOf(info.getBitrate()))).toString();
    	}
    	else
    	{
    		trackInfoTitle = item.getTitle();
    		trackInfoShoutcast = "";
    	}
    	trackInfoArtist = "";
    	trackInfoAlbum = "";
    	trackInfoYear = "";
    	trackInfoDescription = item.getDescription();
    }

    /**
     * Ignores null or empty messages.
     */
    private void showToast(String message)
    {
    	if(message != null && message.length() > 0)
    	{
	    	if(toast == null)
	    	{
		        toast = Toast.makeText(
		        		this,
		        		"",
		        		Toast.LENGTH_SHORT
		        );
	    	}
	    	
	    	if(toast != null)
	    	{
		        toast.setText(message);
		        toast.show();
	    	}
    	}
    }
    
    /**
     * Maps the three RingtoneManager types to display names. Although default comes first, it is
     * only taken for values no case matches, and it throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType)
    {
		String soundTypeName;
		
		switch(soundType)
		{
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
	
			case RingtoneManager.TYPE_RINGTONE:
				soundTypeName = getString(R.string.ringtone);
				break;
	
			case RingtoneManager.TYPE_NOTIFICATION:
				soundTypeName = getString(R.string.notification_sound);
				break;
	
			case RingtoneManager.TYPE_ALARM:
				soundTypeName = getString(R.string.alarm_sound);
				break;
		}
		
    	return soundTypeName;
    }
    
    boolean showingTrackInfo;
    /**
     * Clears infoTask and trackInfoItem before posting, so onSaveInstanceState no longer stores
     * the item and a recreated activity will not fetch it again. Posting through the handler moves
     * the dialog work onto the handler's thread.
     */
    void showTrackInfo(
    		final AudioItem trackInfoForItem,
    		final StreamMetadata trackInfo
    )
	{
    	// Indicate that we're done
		infoTask = null;
		trackInfoItem = null;
		
		if(handler != null)
		{
			handler.post(
					new ShowTrackInfoTask(
							this,
							trackInfoForItem,
							trackInfo
					)
			);
		}
	}
    
	/**
	 * Any mode other than SHUFFLE shows the shuffle-off icon.
	 */
	private void updateShuffleIndicator(PlaylistMode playlistMode)
    {
    	ImageView indicator = (ImageView)findViewById(R.id.indicator_shuffle);
    	if(indicator != null) {
    		switch(playlistMode)
	    	{
		    	case SEQUENTIAL:
		    		indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
		        	break;
	
		    	case SHUFFLE:
		    		indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
		        	break;
		    	
		    	default:
		    		indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
		    		break;
	    	}
    	}
    }
	
	/**
	 * Applies the mode to the activity's playlist and then to the service's, updates the
	 * indicator, saves the mode under PREF_PLAYLIST_MODE and shows the message if one is given.
	 * The options menu passes null, so those changes show no toast.
	 */
	private void setPlaylistMode(PlaylistMode playlistMode, String toastMessage)
    {
		if(playlist != null) {
			playlist.setPlaylistMode(playlistMode);
			
			if(playlistMode == PlaylistMode.SHUFFLE) {
				// Switching to SHUFFLE always reshuffles the activity's playlist, even if it was
				// already shuffled.
				playlist.shuffle();
			}
		}
		
    	// This local shadows the field: from here on, playlist is the service's copy and
    	// this.playlist is the activity's.
    	Playlist playlist = null;
    	if(audioService != null) {
    		playlist = audioService.getPlaylist();
    	}
    	
    	if(playlist != null) {
			playlist.setPlaylistMode(playlistMode);

			if(playlistMode == PlaylistMode.SHUFFLE) {
				if(this.playlist != null) {
					// The service copy is reshuffled only when its order differs from the
					// activity's playlist, or when the activity has no playlist.
					if(!playlist.hasSameOrder(this.playlist)) {
						playlist.shuffle();
					}
				}
				else {
					// There's no playlist
					playlist.shuffle();
				}
			}
		}
    	
    	updateShuffleIndicator(playlistMode);
		
		// Save shuffle setting
		SharedPreferences preferences =
        		getSharedPreferences("com.meldetec.teloletbusshd.AudioActivity", MODE_PRIVATE);
		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, playlistMode.name());
				editor.commit();
			}
		}
		if(toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
    }

	/**
	 * Picks the icon for OFF, ONE_TRACK or ALL_TRACKS; any other value shows the off icon.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode)
	{
    	ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
    	if(indicator != null) {
			switch(repeatMode)
			{
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
		        	break;
		    	
				case ONE_TRACK:
		    		indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
		        	break;
	
				case ALL_TRACKS:
		    		indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
		        	break;
		    	
		    	default:
		    		indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
		    		break;
			}
    	}
	}
	
	/**
	 * The service gets the mode first, then the activity's playlist; afterwards the mode is saved
	 * under PREF_REPEAT_MODE in the same named preferences file that setPlaylistMode uses.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastMessage)
	{
        if(audioService != null) {
			audioService.setRepeatMode(repeatMode);
        }
    	if(playlist != null) {
			playlist.setRepeatMode(repeatMode);
    	}
        
		updateRepeatIndicator(repeatMode);
		
		SharedPreferences preferences =
        		getSharedPreferences("com.meldetec.teloletbusshd.AudioActivity", MODE_PRIVATE);
		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if(toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	
	/**
	 * True only when the cache service is bound, the URI is non-empty and a file exists at the
	 * path the cache service gives for that URI.
	 */
	boolean isCached(String uriString)
	{
		return audioCacheService != null
				&& uriString != null
				&& uriString.length() > 0
				&& new File(audioCacheService.getFilePath(uriString)).exists();
	}
	
	/**
	 * Hands a newly loaded playlist to the service while keeping the service's current track
	 * selected in it. If the service's list is not equivalent to the activity's and does not match
	 * the loaded one, it returns without touching the service.
	 */
	void syncServicePlaylist(Playlist loadedPlaylist)
	{
		if(audioService != null && loadedPlaylist != null)
		{
			Playlist serviceList = audioService.getPlaylist();
			if(serviceList != null)
			{
				// If playlists aren't equal, see if the service is playing a track from the loaded list
				if(!serviceList.isEquivalent(playlist))
				{
					if(!serviceList.matches(loadedPlaylist))
					{
						return;
					}
					
					// The service's current index is used only when that slot really holds the
					// service's current item; otherwise the item is looked up in the loaded list,
					// first by identity and then by URI.
					int playingIndex = serviceList.getCurrentIndex();
					if(playingIndex == -1
							|| !AudioItem.isSame(serviceList.getItem(playingIndex), audioService.getCurrentItem()))
					{
						AudioItem currentRadioItem = audioService.getCurrentItem();
						if(currentRadioItem != null)
						{
							playingIndex = loadedPlaylist.indexOf(currentRadioItem);
							if(playingIndex == -1)
							{
								playingIndex = loadedPlaylist.indexOfUri(currentRadioItem.getUri());
							}
						}
						else
						{
							playingIndex = -1;
						}
					}
					
					// A result of -1 leaves the loaded playlist's current index as it was.
					if(loadedPlaylist.isValidIndex(playingIndex))
					{
						loadedPlaylist.setCurrentIndex(playingIndex);
					}
				}
				
				// The service's player state is copied over only when the service already had a
				// playlist; with none, the loaded list is handed over unchanged.
				loadedPlaylist.setPlayerState(audioService.getState());
			}
			
			audioService.setPlaylist(loadedPlaylist);
			audioService.syncPlaylist();
		}
	}
	
	void updateIndicators()
	{
		updateShuffleIndicator(getPlaylistMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * The seek bar is enabled only while the service is bound and holds this activity's playlist.
	 * When the track is prepared, max is the duration, progress is the position, and both times
	 * are shown, with "0:00" standing in for a -1 result.
	 */
	final void updateSeekBar()
    {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if(seekBar != null) {
	    	if(audioService != null && isPlaylistActive()) {
    			
		    	seekBar.setEnabled(true);
	
				if(audioService.isPrepared())
		    	{
					seekBar.setMax(audioService.getDuration());
					
		    		// trackTitleView is nulled by playTrack and onStop, so after either of those
		    		// the now-playing text is read from the service again here.
		    		if(trackTitleView == null)
		    		{
		    			setTrackTitle(audioService.getNowPlayingText());
		    		}
		    		
		    		int seekPosition = audioService.getPosition();
		    		if(seekPosition != -1) {
		    			seekBar.setProgress(seekPosition);
		       			setTimeCurrent(TimeFormatter.format(seekPosition));
		    		}
		    		else {
		    			seekBar.setProgress(0);
		    			setTimeCurrent("0:00");
		    		}
	
		    		int totalTime = audioService.getDuration();
		    		if(totalTime != -1) {
		    			setTimeTotal(TimeFormatter.format(totalTime));
		    		}
		    		else {
		    			setTimeTotal("0:00");
		    		}
	
		    		if(audioService.isPlaying())
		    		{
		    			// While playing, positionUpdater is posted one second later on the seek
		    			// bar.
		    			seekBar.postDelayed(positionUpdater, 1000);
		    		}
		    	}
		    	else
		    	{
		    		seekBar.setProgress(0);
		    	}
		    	
		    	// A new ProgressSeekListener replaces the previous one on every call.
		    	seekBar.setOnSeekBarChangeListener(new ProgressSeekListener(this));
	    		
		    	updatePlayPauseButtons(audioService.isPlaying());	

	    	} else {
	    		seekBar.setEnabled(false);
	    	}
		}
    }
	
	/**
	 * The view is found on the first call and kept in the field; if it is absent, the text is
	 * dropped.
	 */
	final void setTimeCurrent(String text)
	{
		// Use field so we don't have to find it every time
		if(timeCurrent == null)
		{
			timeCurrent = (TextView) findViewById(R.id.time_current);
		}
		
		if(timeCurrent != null)
		{
			timeCurrent.setText(text);
		}
	}
	
	private void setTimeTotal(String text)
	{
		// Use field so we don't have to find it every time
		if(timeTotal == null)
		{
			timeTotal = (TextView) findViewById(R.id.time_total);
		}
		
		if(timeTotal != null)
		{
			timeTotal.setText(text);
		}
	}
	
	/**
	 * Stores the title in statusText even when the view is missing, so it is still saved for
	 * recreation.
	 */
	final void setTrackTitle(String title)
	{
		statusText = title;
		
		// Use field so we don't have to find it every time
		if(trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		
		if(trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}
	
    /**
     * Reads the saved mode from the named preferences file, defaulting to OFF. RepeatMode.valueOf
     * throws IllegalArgumentException for a stored string that is not a constant name, and the
     * playlist or service fallback below is only reached when no preferences object is returned.
     */
    final RepeatMode getRepeatMode()
    {
    	RepeatMode repeatMode = null;
    	
		SharedPreferences preferences =
        		getSharedPreferences("com.meldetec.teloletbusshd.AudioActivity", MODE_PRIVATE);
		if(preferences != null) {
			repeatMode =
					RepeatMode.valueOf(
							preferences.getString(PREF_REPEAT_MODE, RepeatMode.OFF.name())
					);
		}
		if(repeatMode == null) {
	    	if(playlist != null) {
	    		repeatMode = playlist.getRepeatMode();
	    	}
	    	else if(audioService != null) {
	    		repeatMode = audioService.getRepeatMode();
	    	}
	    	else {
	    		repeatMode = RepeatMode.OFF;
	    	}
		}
    	
    	return repeatMode;
    }
    
	/**
	 * Same lookup as getRepeatMode for the shuffle setting, defaulting to SEQUENTIAL, with the
	 * same valueOf behavior for an unknown stored name.
	 */
	final PlaylistMode getPlaylistMode()
	{
		PlaylistMode playlistMode = null;
		
		SharedPreferences preferences = getSharedPreferences("com.meldetec.teloletbusshd.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			playlistMode = PlaylistMode.valueOf(preferences.getString(PREF_PLAYLIST_MODE, PlaylistMode.SEQUENTIAL.name()));
		}
		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.getPlaylistMode();
			}
			else if(audioService != null) {
				playlistMode = audioService.getPlaylistMode();
			}
			else {
				playlistMode = PlaylistMode.SEQUENTIAL;
			}
		}
    	
    	return playlistMode;
	}

	/**
	 * Stores the first visible position and the top of its view in pixels, which is negative when
	 * that row is partly scrolled off. refreshList passes both to setSelectionFromTop. These keys
	 * go to the activity's own preferences, not the named file that holds the modes.
	 */
	private void saveListPosition()
	{
		// Save the position and scroll offset
		int scrollIndex = getListView().getFirstVisiblePosition();
    	
    	View firstView = getListView().getChildAt(0); 

    	int scrollOffset = 0;
    	if(firstView != null)
    	{
    		scrollOffset = firstView.getTop();
    	}
		
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if(preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null)
			{
				editor.putInt("listIndex", scrollIndex);
				editor.putInt("listTop", scrollOffset);
				
				// If possible, also store currently playing track
				if(playlist != null) {
					// The player state and current index are written only when a playlist exists;
					// without one, the values from an earlier save stay.
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				
				editor.commit();
			}
		}
	}
	
	/**
	 * True only when both the service and the playlist exist and the playlist matches the one the
	 * service holds.
	 */
	final boolean isPlaylistActive()
	{
		boolean playlistActive = false;
		
		if(audioService != null && playlist != null)
		{
			playlistActive = playlist.matches(audioService.getPlaylist());
		}
		
		return playlistActive;
	}
	
	/**
	 * Reports no telephony only when the phone type is PHONE_TYPE_NONE; a missing TelephonyManager
	 * counts as having telephony.
	 */
	private boolean hasTelephony()
	{
		boolean hasTelephony = true;
		
		// The simplest way to see if the device supports it
        TelephonyManager telephonyManager = 
        		(TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if(telephonyManager != null)
        {
	        int phoneType = telephonyManager.getPhoneType();
	        switch(phoneType)
	        {
	            case TelephonyManager.PHONE_TYPE_NONE:
	            	hasTelephony = false;
	            	break;
	        }
        }
        
		return hasTelephony;
	}

	/**
	 * Marks the index as current, hands the playlist to the service with autoplay off, and sends
	 * the play action with TRACK_INDEX. audioIndex is used both as a playlist index and as an
	 * adapter position, so the adapter must already be set.
	 */
	void playTrack(int audioIndex)
	{
		if (playlist != null) {
	        playlist.setCurrentIndex(audioIndex);
		}
		
		AudioItem audioItem = (AudioItem) getListAdapter().getItem(audioIndex);
		
		if(audioItem != null){
			
		if(audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.syncPlaylist();
			audioService.setAutoPlay(false);
			
			final Intent playIntent = new Intent(
					audioService.getPlayAction(),
					null,
					this,
					audioService.getClass()
			);
			playIntent.putExtra(
					"com.meldetec.teloletbusshd.extra.TRACK_INDEX",
					audioIndex
			);
			startService(playIntent);
            // Forces updateSeekBar to read the now-playing text from the service again.
            trackTitleView = null;
            
            // If the service is not bound yet, the play intent is also used to bind it, and the
            // seek bar waits for the connection; otherwise it is refreshed now.
            if(!bound)
            {
                bindRequested = true;
            	bindService(playIntent,
						audioConnection,
                        Context.BIND_AUTO_CREATE);
            }
            else
            {
            	updateSeekBar();
            }
		}
		}
	}	
	
    /**
     * Builds an empty playlist with the current name, modes and owner, stores it with
     * setCurrentPlaylist, and sends EXPAND with the ids of the four track resource arrays, the
     * JSON filename and SAVE_AFTER_EXPANDING. Refresh progress then shows until
     * hideRefreshProgress runs. If the build fails, a toast is shown and the current list is
     * redrawn.
     */
    final void expandPlaylist()
    {
		Intent expandIntent = new Intent(
				"com.meldetec.teloletbusshd.Audio156603.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio156603_PlaylistManager.class
		);
		
		final Playlist manualPlaylist = 
				new PlaylistExpander(this)
					.setName("Audio156603/playlist_626618_417767_156603")
					.setType(PlaylistType.AUTOMATIC)
					.setPlaylistMode(getPlaylistMode())
    				.setRepeatMode(getRepeatMode())
					.setOwnerClass(getClass().getName())
					.build();
		
		if(manualPlaylist != null)
		{
			Audio156603_PlaylistManager.setCurrentPlaylist(
					manualPlaylist
			);
			
			expandIntent.putExtra(
					"com.meldetec.teloletbusshd.PlaylistManager.extra.FILES_RES_ID",
					R.array.Audio156603_track_files
			);
			
			expandIntent.putExtra(
					"com.meldetec.teloletbusshd.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Audio156603_track_titles
			);
			
			expandIntent.putExtra(
					"com.meldetec.teloletbusshd.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio156603_track_descriptions
			);
			
			expandIntent.putExtra(
					"com.meldetec.teloletbusshd.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Audio156603_track_types
			);
			
			expandIntent.putExtra(
					"com.meldetec.teloletbusshd.PlaylistManager.extra.FILENAME",
					"Audio156603_playlist.json"
			);
			expandIntent.putExtra(
					"com.meldetec.teloletbusshd.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
					true
			);
	
			startService(expandIntent);
			
			showRefreshProgress();
		}
		else
		{
			Toast.makeText(
					this,
					R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG
			).show();
			
			refreshList(getListView());
		}
    }	
    
	/**
	 * Prefers the service's now-playing text when a track is prepared; a title equal to the
	 * no_track string is skipped, and a station's URI is appended. Without a prepared service, the
	 * playlist's current item goes through formatListeningText, and an empty result falls back to
	 * the app name wrapped in listening_to.
	 */
	private Intent createShareIntent()
	{
		String nowPlayingText = "";
		
		if(audioService != null && audioService.isPrepared())
		{
			String title = audioService.getNowPlayingText();
			if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
			{
				nowPlayingText = 
						getString(
							R.string.listening_to,
							title
				);
			}
			
			// If the track's URI should be shown, append it
			AudioItem audioItem = audioService.getCurrentItem();
			if(audioItem != null && audioItem.isStation())
			{
				if(nowPlayingText.length() > 0)
				{
					nowPlayingText += " ";
				}
				
				nowPlayingText += audioItem.getUri();
			}
		}
		else
		{
    		if(playlist != null && playlist.getCurrentIndex() != -1)
    		{
    			AudioItem audioItem = playlist.getCurrentItem();
    			nowPlayingText = formatListeningText(audioItem);
    		}
		}
		
		if(nowPlayingText.length() == 0)
		{
			nowPlayingText =
					getString(
							R.string.listening_to,
							MenuHelper.getAppName(this, themeStyle)
					);
		}
		
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
		
		return sendIntent;
	}
    
	/**
	 * Shows the spinner now if the refresh item exists; otherwise it sets progressPending so
	 * onCreateOptionsMenu can show it later.
	 */
	private void showRefreshProgress()
	{
		if(refreshItem != null)
		{
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		}
		else
		{
			progressPending = true;
		}
	}
	
	/**
	 * Also clears progressPending, so a request that was never applied is dropped.
	 */
	final void hideRefreshProgress()
	{
		if(refreshItem != null)
		{
			refreshItem.setActionView(null);
		}
		
		progressPending = false;
	}
	
	/**
	 * The playlist is stored with setCurrentPlaylist before startService, so it is in place before
	 * the SAVE intent with the JSON filename is sent.
	 */
	final void savePlaylist()
	{
		Intent saveIntent = new Intent(
				"com.meldetec.teloletbusshd.Audio156603.PlaylistManager.action.SAVE",
				null,
				this,
				Audio156603_PlaylistManager.class
		);

		saveIntent.putExtra(
				"com.meldetec.teloletbusshd.PlaylistManager.extra.FILENAME",
				"Audio156603_playlist.json"
		);
		
		Audio156603_PlaylistManager.setCurrentPlaylist(
				playlist
		);
		
		startService(saveIntent);
	}
    
	/**
	 * LifecycleHelper is told before the default back handling runs.
	 */
	@Override
	public void onBackPressed()
	{
		LifecycleHelper.onBackPressed(this);
		
		super.onBackPressed();
	}
    
	/**
	 * The item id is the list position (onCreateContextMenu passes info.position), and
	 * playlistOffset turns it into a playlist index. An id of -1 and unknown groups go to super. A
	 * known group whose enabled flag is off still counts as handled but does nothing.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem menuItem)
	{
		boolean handled = false;
		
		int index =
				menuItem.getItemId();
		if(index != -1)
		{
			handled = true;
			
			index += playlistOffset;
			
			switch(menuItem.getGroupId())
			{
				default:
					handled = super.onContextItemSelected(menuItem);
					break;
	
				// Ringtone, notification and alarm map to the RingtoneManager sound types.
				case CONTEXT_MENU_GROUP_RINGTONE:
					if(ringtoneEnabled)
					{
						setItemAsSound(
								index,
								RingtoneManager.TYPE_RINGTONE
						);
					}
					break;
				
				case CONTEXT_MENU_GROUP_NOTIFICATION:
					if(notificationEnabled)
					{
						setItemAsSound(
								index,
								RingtoneManager.TYPE_NOTIFICATION
						);
					}
					break;
				
				case CONTEXT_MENU_GROUP_ALARM:
					if(alarmEnabled)
					{
						setItemAsSound(
								index,
								RingtoneManager.TYPE_ALARM
						);
					}
					break;
					
				case CONTEXT_MENU_GROUP_SHARE:
					if(shareEnabled)
					{
						Intent intent = null;
						
				    	if(playlist != null)
				    	{
				    		AudioItem audioItem =
				    				playlist.getItem(index);
				    		if(audioItem != null)
				    		{
								String nowPlayingText = formatListeningText(audioItem);
								
								if(nowPlayingText.length() == 0)
								{
									nowPlayingText = 
											getString(
													R.string.listening_to,
													MenuHelper.getAppName(this, themeStyle)
									);
								}
						    	
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				    		}
				    		else
				    		{
								Toast.makeText(
										this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG
								).show();
							}
				    	}
				    	else
				    	{
							Toast.makeText(
									this,
									R.string.error_no_playlist,
									Toast.LENGTH_LONG
							).show();
				    	}
				    	
						if(intent != null)
						{
							startActivity(intent);
						}
					}
					break;

				// Only stores the item and opens the progress dialog; onPrepareDialog starts the
				// fetch for trackInfoItem.
				case CONTEXT_MENU_GROUP_TRACK_INFO:
					if(playlist != null)
					{
						AudioItem audioItem =
								playlist.getItem(index);
						
						if(audioItem != null)
						{
							// Get and show the track info
							trackInfoItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
					
				// Download audio item and play it when done
				case CONTEXT_MENU_GROUP_DOWNLOAD:
					if(playlist != null)
					{
						AudioItem audioItem =
								playlist.getItem(index);
						if(audioItem != null && audioItem.isCacheable() && !audioItem.getSource().isLiveStream())
						{
							String uriString = audioItem.getUri();
							boolean autoplay = true;
							if(audioCacheService != null)
							{
								audioCacheService.requestDownload(uriString, false, autoplay);
							}
							else
							{
								Intent cacheIntent = new Intent(
										"com.meldetec.teloletbusshd.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class
								);
								cacheIntent.putExtra(
										"com.meldetec.teloletbusshd.extra.FROM_URI",
										uriString
								);
								cacheIntent.putExtra(
										"com.meldetec.teloletbusshd.extra.AUTOPLAY",
										autoplay
								);
						    	startService(cacheIntent);
							}
						}
					}
					break;
					
				// Cache audio item
				case CONTEXT_MENU_GROUP_CACHE:
					if(playlist != null)
					{
						AudioItem audioItem =
								playlist.getItem(index);
						if(audioItem != null && audioItem.isCacheable() && !audioItem.getSource().isLiveStream())
						{
							String uriString = audioItem.getUri();
							boolean autoplay = false;
							if(audioCacheService != null)
							{
								audioCacheService.requestDownload(uriString, false, autoplay);
							}
							else
							{
								Intent cacheIntent = new Intent(
										"com.meldetec.teloletbusshd.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class
								);
								cacheIntent.putExtra(
										"com.meldetec.teloletbusshd.extra.FROM_URI",
										uriString
								);
								cacheIntent.putExtra(
										"com.meldetec.teloletbusshd.extra.AUTOPLAY",
										autoplay
								);
						    	startService(cacheIntent);
							}
						}
					}
					break;
					
				// Works only while the cache service is bound; there is no intent fallback here.
				case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
					if(playlist != null && audioCacheService != null)
					{
						AudioItem audioItem =
								playlist.getItem(index);
						if(audioItem != null)
						{
							audioCacheService.cancelDownload(audioItem.getUri());
						}
					}
					break;
					
				case CONTEXT_MENU_GROUP_PLAY:
					playTrack(index);
					break;
					
				case CONTEXT_MENU_GROUP_PLAY_NOW:
					playTrack(index);
					break;
					
				// Pause, stop and clear act only when this playlist is the service's and the
				// chosen index is its current one.
				case CONTEXT_MENU_GROUP_PAUSE:
					if(audioService != null &&
							playlist != null
					)
					{
						boolean audioHasStartedPlaying =
								playlist.matches(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(index);
						if(audioHasStartedPlaying)
						{
							audioService.syncPlaylist();
							audioService.setAutoPlay(false);
							
							Intent pauseIntent = new Intent(
									audioService.getPauseAction(),
									null,
									this,
									audioService.getClass()
							);
							startService(pauseIntent);
						}
					}
					break;
					
				case CONTEXT_MENU_GROUP_STOP:
					if(audioService != null &&
							playlist != null
					)
					{
						boolean audioHasStartedPlaying =
								playlist.matches(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(index);
						if(audioHasStartedPlaying)
						{
							audioService.syncPlaylist();
							audioService.setAutoPlay(false);
							
							Intent stopIntent = new Intent(
									audioService.getStopAction(),
									null,
									this,
									audioService.getClass()
							);
							startService(stopIntent);
						}
					}
				break;

				// Resets the stored progress for the item's key to 0, and also seeks to 0 when it
				// is the playing track; the adapter is then told to redraw so the rows show the
				// reset.
				case CONTEXT_MENU_GROUP_CLEAR:
					if(audioService != null &&
							playlist != null
					)
					{
						boolean cleared = false;
						
						boolean audioHasStartedPlaying =
								playlist.matches(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(index);

						if(audioHasStartedPlaying)
						{
							audioService.syncPlaylist();
							audioService.setAutoPlay(false);
							
							audioService.seekTo(0);

							if(audioCacheService != null)
							{
								audioCacheService.setProgress(
										playlist.getItemKey(index),
										0
								);
							}
							
							cleared = true;
						}
						else if(audioCacheService != null)
						{
							audioCacheService.setProgress(
									playlist.getItemKey(index),
									0
							);
							cleared = true;
						}
					
						if(cleared)
						{
							BaseAdapter adapter =
									(BaseAdapter) getListAdapter();
							if(adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
					
				// Delete audio item
				case CONTEXT_MENU_GROUP_DELETE:
					if(playlist != null)
					{
						AudioItem audioItem =
								playlist.getItem(index);
						if(audioItem != null)
						{
							String fileName =
									audioItem.getUri();
							
							if(audioCacheService != null)
							{
								audioCacheService.deleteItem(fileName);
							}
							else
							{
								Intent deleteIntent = new Intent(
										"com.meldetec.teloletbusshd.AudioCache.action.DELETE",
										null,
										getApplicationContext(),
										AudioCacheService.class
								);
								deleteIntent.putExtra(
										"com.meldetec.teloletbusshd.extra.FROM_URI",
										fileName
								);
					    		startService(deleteIntent);
							}
						}
					}
					break;
			}
		}
		else
		{
			handled = super.onContextItemSelected(menuItem);
		}
		
		return handled;
	}
	
	/**
	 * Dialog ids used with showDialog, onCreateDialog and onPrepareDialog.
	 */
	final static int DIALOG_ABOUT = 0;
	final static int DIALOG_TRACK_INFO = 2;
	final static int DIALOG_GETTING_TRACK_INFO = 3;
	
	/**
	 * Adds entries only for a valid playlist index, and each entry's id is the list position that
	 * onContextItemSelected maps back. The ringtone entry also needs telephony, matching the check
	 * in setItemAsSound.
	 */
	@Override
	public void onCreateContextMenu(
			ContextMenu menu,
			View view,
			ContextMenu.ContextMenuInfo menuInfo
	)
	{
		super.onCreateContextMenu(menu, view, menuInfo);
		
		AdapterView.AdapterContextMenuInfo info =
				(AdapterView.AdapterContextMenuInfo) menuInfo;
		
		int index =
				info.position + playlistOffset;
			
		if(playlist != null && playlist.isValidIndex(index))
		{
			AudioItem audioItem =
					playlist.getItem(index);
			if(audioItem != null)
			{
				menu.setHeaderTitle(audioItem.getTitle());

				menu.add(
						CONTEXT_MENU_GROUP_TRACK_INFO,
						info.position,
						0,
						R.string.audio_context_menu_track_info
				);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if(ringtoneEnabled && hasTelephony())
			{
				menu.add(
						CONTEXT_MENU_GROUP_RINGTONE,
						info.position,
						0,
						R.string.audio_context_menu_ringtone
				);
			}

			if(notificationEnabled)
    		{
				menu.add(
						CONTEXT_MENU_GROUP_NOTIFICATION,
						info.position,
						0,
						R.string.audio_context_menu_notification_sound
				);
    		}

			if(alarmEnabled)
    		{
				menu.add(
						CONTEXT_MENU_GROUP_ALARM,
						info.position,
						0,
						R.string.audio_context_menu_alarm_sound
				);
    		}

			if(shareEnabled)
    		{
				menu.add(
						CONTEXT_MENU_GROUP_SHARE,
						info.position,
						0,
						R.string.audio_context_menu_share
				);
    		}
		}
	}

	/**
	 * Play always sends PLAYER_TYPE 0 and the playlist's current index, or 0 without a playlist.
	 * Prev and next go to the service when it holds this playlist; otherwise they only move the
	 * local current index and redraw the list.
	 */
	@Override
	public void onClick(View view)
	{
		if(view != null)
		{
			int viewId = view.getId();
	    	if(viewId == R.id.play)
	    	{
	    		if(audioService != null)
				{
					audioService.setPlaylist(playlist);
	    			audioService.syncPlaylist();
	
	    			final Intent playIntent =
	    					new Intent(
	    							audioService.getPlayAction(),
	    							null,
	    							this,
	    							audioService.getClass()
	    			);

	    			playIntent.putExtra(
	    					"com.meldetec.teloletbusshd.extra.TRACK_INDEX",
	    					playlist != null ? playlist.getCurrentIndex() : 0
	    			);
	    			playIntent.putExtra(
	    					"com.meldetec.teloletbusshd.extra.PLAYER_TYPE",
	    					0
	    			);
	    			
	    			startService(playIntent);
				}
	    	}
			else if(viewId == R.id.pause)
			{
	    		if(audioService != null)
	    		{
	    			final Intent pauseIntent =
	    					new Intent(
	    							audioService.getPauseAction(),
	    							null,
	    							this,
	    							audioService.getClass()
	    			);
	    			
	    			startService(pauseIntent);
	    		}	
	    	}
	    	else if(viewId == R.id.stop)
	    	{
	    		if(audioService != null)
	    		{
	    			final Intent stopIntent =
	    					new Intent(
	    							audioService.getStopAction(),
	    							null,
	    							this,
	    							audioService.getClass()
	    			);
	    			
	    			startService(stopIntent);
	    		}	
	    	}
	    	else if(viewId == R.id.prev)
	    	{
				if(isPlaylistActive())
				{
	    			final Intent previousIntent =
	    					new Intent(
	    							audioService.getPreviousAction(),
	    							null,
	    							this,
	    							audioService.getClass()
	    			);
	    			
	    			startService(previousIntent);
				}
				else if(playlist != null)
				{
					playlist.previous();
					
					BaseAdapter adapter =
							(BaseAdapter) getListAdapter();
					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(
							this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG
					).show();
				}
	    	}
	    	else if(viewId == R.id.next)
	    	{
	    		if(isPlaylistActive())
				{
	    			final Intent nextIntent =
	    					new Intent(
	    							audioService.getNextAction(),
	    							null,
	    							this,
	    							audioService.getClass()
	    			);
	    			
	    			startService(nextIntent);
				}
				else if(playlist != null)
				{
					playlist.next(AdvanceReason.MANUAL);

					BaseAdapter adapter =
							(BaseAdapter) getListAdapter();
					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(
							this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG
					).show();
				}
	    	}
			else if(viewId == R.id.indicator_shuffle_box)
			{
				// The shuffle box toggles between SEQUENTIAL and SHUFFLE; any mode that is not
				// SEQUENTIAL counts as on.
				PlaylistMode playlistMode =
						getPlaylistMode();
				if(playlistMode == PlaylistMode.SEQUENTIAL)
				{
		    		setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
		    		setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if(viewId == R.id.indicator_repeat_box)
			{
				// The repeat box cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
				// toast for each step.
				RepeatMode repeatMode = getRepeatMode();
				switch(repeatMode)
				{
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
			        	break;
			    	
			    	case ONE_TRACK:
			    		setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
			        	break;
	
			    	case ALL_TRACKS:
			    		setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
			        	break;
			        	
			    	default:
			    		break;
				}
			}
		}
	}

	/**
	 * Keys in the named preferences file read by getRepeatMode and getPlaylistMode and written by
	 * setRepeatMode and setPlaylistMode; the stored values are enum constant names.
	 */
	final static String PREF_REPEAT_MODE = "REPEAT_MODE";
	final static String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	
	/**
	 * Context-menu group ids, switched on in onContextItemSelected, so each must stay distinct.
	 */
	private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
	private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_GROUP_ALARM = 3;
	private static final int CONTEXT_MENU_GROUP_SHARE = 4;
	private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 11;
	private static final int CONTEXT_MENU_GROUP_CACHE = 12;
	private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_GROUP_PLAY = 14;
	private static final int CONTEXT_MENU_GROUP_PLAY_NOW = 15;
	private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
	private static final int CONTEXT_MENU_GROUP_STOP = 17;
	private static final int CONTEXT_MENU_GROUP_CLEAR = 18;
	private static final int CONTEXT_MENU_GROUP_DELETE = 19;
	
    /**
     * Display rotation recorded at the end of onCreate; -1 until then.
     */
    private int rotation = -1;
	
	/**
	 * Posted one second ahead by updateSeekBar while audio plays.
	 */
	Runnable positionUpdater = new ProgressUpdateTask(this);

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Sets up the views and listeners, restores the saved fields, then either starts a playlist
	 * load or builds the playlist in place, unless the playlist manager is already busy.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.audio_list);
		
		// The control bar is inflated from a stub; if inflation returns null, the stub is hidden
		// and the lookups below simply find nothing.
		ViewStub viewStub =
				(ViewStub) findViewById(R.id.music_controls);
		if(viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated controls keep their own layout id.
			viewStub.setInflatedId(View.NO_ID);
			
			View controls = viewStub.inflate();
			if(controls == null)
			{
				// Couldn't find music controls
				viewStub.setVisibility(View.GONE);
			}
			else
			{
				// Set track label color
				TextView textView =
						(TextView) controls.findViewById(R.id.track_title);
				if(textView != null)
				{
					try
					{
						textView.setTextColor(
								Color.parseColor(
										"#bebebe"
								)
						);
					}
					catch(IllegalArgumentException iae)
					{
						// Do nothing
					}
				}
			}
		}
	
		if(this.playButton == null)
		{
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if(this.playButton != null)
		{
			this.playButton.setOnClickListener(this);
		}
	    
	    if(this.pauseButton == null)
	    {
	    	this.pauseButton = (ImageButton) findViewById(R.id.pause);
	    }
	    if(this.pauseButton != null)
	    {
	    	this.pauseButton.setOnClickListener(this);
	    }
	    
	    ImageButton imageButton;
	    imageButton = (ImageButton) findViewById(R.id.prev);
	    if(imageButton != null)
	    {
	    	imageButton.setOnClickListener(this);
	    }
	    imageButton = (ImageButton) findViewById(R.id.next);
	    if(imageButton != null)
	    {
	    	imageButton.setOnClickListener(this);
	    }
	    
	    View indicatorView;
		indicatorView =	findViewById(R.id.indicator_shuffle_box);
		if(indicatorView != null)
		{
			indicatorView.setOnClickListener(this);
		}
		indicatorView = findViewById(R.id.indicator_repeat_box);
		if(indicatorView != null)
		{
			indicatorView.setOnClickListener(this);
		}

		// Resolved only once, because themeStyle keeps its value while this instance exists.
		if(themeStyle == -1)
		{
			themeStyle = MenuHelper.getThemeId(this);
		}
		
		final ActionBar actionBar = getSupportActionBar();
		if(actionBar != null)
		{
			MenuHelper.setupActionBar(actionBar, false, sThemeHelper.getTitle(this, "list"));
			MenuHelper.applyTheme(this, actionBar, themeStyle);
		}
	    
	    ListView listView = getListView();
	    registerForContextMenu(listView);
	    
	    if(backgroundImage == null)
	    {
	    	backgroundImage = (ImageView) findViewById(R.id.background_image);
	    }
	    if(backgroundImage != null)
	    {
	    	ImageHelper.setImage(
	    			backgroundImage,
	    			getResources(),
	    			R.drawable.audio156603_background_image
	    	);
	    }

		View backgroundFrostingHolder =  
				findViewById(R.id.background_frosting);
		if(backgroundFrostingHolder != null)
		{
			backgroundFrostingHolder.setBackgroundColor(0x7F333333);
		}
		
	    // True when a fetch was in progress (trackInfoItem was saved) or the dialog was showing;
	    // either case makes the load below pass an age of 0.
	    boolean getNewTrackInfo = false;
	    if(savedInstanceState != null)
    	{
	    	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
	    	lastFailedUri = savedInstanceState.getString("LastBad7Html");
	    	trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
	    	getNewTrackInfo = trackInfoItem != null ? true : showingTrackInfo;

	    	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
	    	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
	    	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
	    	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
	    	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
	    	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
	    	
	    	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
    	}
    	
	    statusText =
				savedInstanceState != null ?
						savedInstanceState.getString("StatusText") :
							null;
		if(statusText != null)
		{
			this.setTrackTitle(statusText);
		}
	    
		// These flags come from the bundle first, and the branches below may overwrite them.
		if(savedInstanceState != null)
		{
			progressPending =
					savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction =
					savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable =
					savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

	   	// First of all, see if we can load playlist from file
	   	initialLoad = false;
    	// While the manager is loading or expanding, no new request is sent. On a fresh start only
    	// the expandable flags are computed, and the spinner shows if an expansion is running.
    	boolean managerBusy = Audio156603_PlaylistManager.isLoadingOrExpanding(this);
    	if(!managerBusy)
    	{
    		// Determine if this playlist is expandable
    		playlistExpandable =
    				Playlist.isExpandable(
    						this,
    						R.array.Audio156603_track_types,
    						R.array.Audio156603_track_files
    				);
    		
    		if(playlistExpandable)
    		{
    			this.needRefreshAction = true;

    			loadPlaylistIfStale(
    					!showingTrackInfo && !getNewTrackInfo ? 24 * 60 * 60 * 1000L : 0L
    			);
    		}
    		else
    		{
    			// A playlist that is not expandable is built in place from the four resource
    			// arrays and shown right away.
    			playlist =
						new PlaylistExpander(
								this
						)
							.setName("Audio156603/playlist_626618_417767_156603")
							.setTracks(
									this,
									R.array.Audio156603_track_files,
									R.array.Audio156603_track_titles,
									R.array.Audio156603_track_descriptions,
									R.array.Audio156603_track_types
							)
							.setType(PlaylistType.AUTOMATIC)
							.setPlaylistMode(getPlaylistMode())
    						.setRepeatMode(getRepeatMode())
							.setOwnerClass(getClass().getName())
							.build();
    			
        		refreshList(listView);
    		}
    	}
    	else
    	{
	    	if(savedInstanceState == null)
	    	{
				this.needRefreshAction =
						playlistExpandable =
								Playlist.isExpandable(
										this,
										R.array.Audio156603_track_types,
										R.array.Audio156603_track_files
								);
	    	}
    		
    		if(Audio156603_PlaylistManager.isExpanding(this))
    		{
    			showRefreshProgress();
    		}
    	}
	    
    	// Makes the volume keys adjust the music stream while this activity is in front.
    	setVolumeControlStream(AudioManager.STREAM_MUSIC);
    	
	    LifecycleHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
	    
        TrackingHelper.start(this);
        
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            rotation = display.getRotation();
        }
	}
	
	private boolean needRefreshAction;
	
	/**
	 * The share provider's intent is built here, so its text reflects playback at the time the
	 * menu is created. The refresh item is kept only when needRefreshAction is set, and a pending
	 * progress request is applied to it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
        MenuInflater menuInflater = getSupportMenuInflater();
		menuInflater.inflate(
				R.menu.audio_list_options_menu,
				menu
		);
        
		if(this.shareMenuEnabled)
		{
	        MenuItem shareMenuItem =
	        		menu.findItem(R.id.share);
	    	if(shareMenuItem != null)
	    	{
	    		ShareActionProvider shareActionProvider =
			                (ShareActionProvider)shareMenuItem.getActionProvider();
	    		if(shareActionProvider != null)
	    		{
	    			shareActionProvider.setShareHistoryFileName("share_history.xml");
	    			shareActionProvider.setShareIntent(
	    					createShareIntent()
	    			);
	    		}
	    	}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
        
		menuInflater.inflate(R.menu.default_options_menu, menu);
		
        if(this.needRefreshAction)
        {
        	this.refreshItem = menu.findItem(R.id.refresh);
        	if(refreshItem != null)
        	{
        		if(progressPending) {
        			showRefreshProgress();
        		}
        	}
        }
        else
        {
        	refreshItem = null;
        	menu.removeItem(R.id.refresh);
        }
		
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Cancels any running metadata task and drops the item, the service reference and the
	 * background image drawables.
	 */
	@Override
	protected void onDestroy() {
     	LifecycleHelper.onDestroy(this);
        
		super.onDestroy();

		if(infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		
		trackInfoItem = null;
		
		audioService = null;
		
		if(backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	/**
	 * Negative indexes are ignored; any other index is passed to playTrack.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		int index = position + playlistOffset;
		
		if(index >= 0)
		{
			playTrack(index);
		}
				
		super.onListItemClick(l, v, position, id);
	}
	
	/**
	 * The shuffle cases leave handled false, so the item is also offered to
	 * MenuHelper.handleMenuItem and super. The repeat cases count as handled only when a playlist
	 * exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		switch(item.getItemId()) {
		    case R.id.stop:
		    	if(audioService != null) {
					final Intent stopIntent =
							new Intent(
									audioService.getStopAction(),
									null,
									this,
									audioService.getClass()
					);
					
					startService(stopIntent);
		    	}
		    	handled = true;
		        break;			
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				handled = true;
				break;
				
			case R.id.share:
				startActivity(createShareIntent());
				handled = true;
				break;
				
			case R.id.shuffle_mode_on:
				setPlaylistMode(PlaylistMode.SHUFFLE, null);
				break;
				
			case R.id.shuffle_mode_off:
				setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
				break;
				
			case R.id.repeat_mode_off:
				if(playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
				
			case R.id.repeat_mode_single:
				if(playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			
			case R.id.repeat_mode_all:
				if(playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
	
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			default:
				break;
		}
		
		return handled || MenuHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
	}

	/**
	 * The list position is saved on every pause, so refreshList can restore it later.
	 */
	@Override
	protected void onPause()
	{
		LifecycleHelper.onPause(this);
		super.onPause();
		
		// Save the position and scroll offset
		saveListPosition();
		
		retainingInstance = false;
	}
	
	/**
	 * Managed dialogs are created once per id and reused; onPrepareDialog refreshes their content
	 * each time they are shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch(id)
		{
		    case DIALOG_ABOUT:
		        dialog = AboutDialogFactory.create(this);
		        break;

			case DIALOG_TRACK_INFO:
				trackInfoView =
					LayoutInflater
						.from(this)
							.inflate(
									R.layout.audio_track_info,
									null
							);
	    
			    dialog =
					new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
					    .setPositiveButton(
					    		android.R.string.ok,
					    		new DialogOkListener(this)
					    )
					    .setOnCancelListener(
					    		new DialogCancelListener(this)
					    )
					    .create();
				break;
				
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog pd = new ProgressDialog(this);
				dialog = pd;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				
				pd.setOnCancelListener(new TaskDialogCancelListener(this));
				break;
				
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}
	
	/**
	 * For DIALOG_TRACK_INFO, each of the five sections shows its heading, line and text when its
	 * field is non-empty, and hides all three otherwise. For DIALOG_GETTING_TRACK_INFO, it starts
	 * the task that fits the item: StreamInfoTask, AssetInfoTask or RemoteMetadataTask.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		if(id == DIALOG_TRACK_INFO)
		{
			// Nothing is filled unless showingTrackInfo is set and the view has been inflated.
			if(showingTrackInfo && trackInfoView != null)
			{
		    	TextView textView =
		    			(TextView) trackInfoView
		    				.findViewById(R.id.title_text);
		    	if(textView != null)
		    	{
		    		if(trackInfoTitle != null && trackInfoTitle.length() > 0)
		    		{
			    		textView.setText(trackInfoTitle);
		    		}
		    		else
		    		{
			    		textView.setText(
			    				getString(R.string.track_has_no_title));
		    		}
		    	}
		    	
		    	View artistHeading =
		    			trackInfoView
		    				.findViewById(R.id.artist_heading);
		    	View artistLine =
		    			trackInfoView
		    				.findViewById(R.id.artist_line);
		    	textView =
		    			(TextView) trackInfoView
		    				.findViewById(R.id.artist_text);
		    	if(trackInfoArtist != null &&
		    			trackInfoArtist.length() > 0
		    	)
		    	{
		    		if(artistHeading != null)
		    		{
			    		artistHeading.setVisibility(View.VISIBLE);
		    		}
		    		if(artistLine != null)
		    		{
			    		artistLine.setVisibility(View.VISIBLE);
		    		}
		    		if(textView != null)
		    		{
			    		textView.setText(trackInfoArtist);
			    		textView.setVisibility(View.VISIBLE);
		    		}
		    	}
		    	else
		    	{
		    		if(artistHeading != null)
		    		{
			    		artistHeading.setVisibility(View.GONE);
		    		}
		    		if(artistLine != null)
		    		{
			    		artistLine.setVisibility(View.GONE);
		    		}
		    		if(textView != null)
		    		{
			    		textView.setVisibility(View.GONE);
		    		}
		    	}
		    	
		    	View albumHeading =
		    			trackInfoView
		    				.findViewById(R.id.album_heading);
		    	View albumLine =
		    			trackInfoView
		    				.findViewById(R.id.album_line);
		    	textView =
		    			(TextView) trackInfoView
		    				.findViewById(R.id.album_text);
		    	if(trackInfoAlbum != null &&
		    			trackInfoAlbum.length() > 0
		    	)
		    	{
		    		if(albumHeading != null)
		    		{
		    			albumHeading.setVisibility(View.VISIBLE);
		    		}
		    		if(albumLine != null)
		    		{
		    			albumLine.setVisibility(View.VISIBLE);
		    		}
		    		if(textView != null)
		    		{
			    		textView.setText(trackInfoAlbum);
			    		textView.setVisibility(View.VISIBLE);
		    		}
		    	}
		    	else
		    	{
		    		if(albumHeading != null)
		    		{
		    			albumHeading.setVisibility(View.GONE);
		    		}
		    		if(albumLine != null)
		    		{
		    			albumLine.setVisibility(View.GONE);
		    		}
		    		
		    		if(textView != null)
		    		{
			    		textView.setVisibility(View.GONE);
		    		}
		    	}
		    	
		    	View yearHeading =
		    			trackInfoView
		    				.findViewById(R.id.year_heading);
		    	View yearLine =
		    			trackInfoView
		    				.findViewById(R.id.year_line);
		    	textView =
		    			(TextView) trackInfoView
		    				.findViewById(R.id.year_text);
		    	if(trackInfoYear != null &&
		    			trackInfoYear.length() > 0
		    	)
		    	{
		    		if(yearHeading != null)
		    		{
			    		yearHeading.setVisibility(View.VISIBLE);
		    		}
		    		if(yearLine != null)
		    		{
			    		yearLine.setVisibility(View.VISIBLE);
		    		}
		    		if(textView != null)
		    		{
		    			textView.setText(trackInfoYear);
		    			textView.setVisibility(View.VISIBLE);
		    		}
		    	}
		    	else
		    	{
		    		if(yearHeading != null)
		    		{
		    			yearHeading.setVisibility(View.GONE);
		    		}
		    		if(yearLine != null)
		    		{
		    			yearLine.setVisibility(View.GONE);
		    		}
		    		if(textView != null)
		    		{
			    		textView.setVisibility(View.GONE);
		    		}
		    	}
		    	
		    	View shoutcastHeading =
		    			trackInfoView
		    				.findViewById(R.id.shoutcast_heading);
		    	View shoutcastLine =
		    			trackInfoView
		    				.findViewById(R.id.shoutcast_line);
		    	textView =
		    			(TextView) trackInfoView
		    				.findViewById(R.id.shoutcast_text);
		    	if(trackInfoShoutcast != null &&
		    			trackInfoShoutcast.length() > 0
		    	)
		    	{
		    		if(shoutcastHeading != null)
		    		{
		    			shoutcastHeading.setVisibility(View.VISIBLE);
		    		}
		    		if(shoutcastLine != null)
		    		{
		    			shoutcastLine.setVisibility(View.VISIBLE);
		    		}
		    		if(textView != null)
		    		{
		    			textView.setText(trackInfoShoutcast);
		    			textView.setVisibility(View.VISIBLE);
		    		}
		    	}
		    	else
		    	{
		    		if(shoutcastHeading != null)
		    		{
		    			shoutcastHeading.setVisibility(View.GONE);
		    		}
		    		if(shoutcastLine != null)
		    		{
		    			shoutcastLine.setVisibility(View.GONE);
		    		}
		    		if(textView != null)
		    		{
			    		textView.setVisibility(View.GONE);
		    		}
		    	}
		    	
		    	View descriptionHeading =
		    			trackInfoView
		    				.findViewById(R.id.description_heading);
		    	View descriptionLine =
		    			trackInfoView
		    				.findViewById(R.id.description_line);
		    	textView =
		    			(TextView) trackInfoView
		    				.findViewById(R.id.description_text);
		    	if(trackInfoDescription != null &&
		    			trackInfoDescription.length() > 0
		    	)
		    	{
		    		if(descriptionHeading != null)
		    		{
		    			descriptionHeading.setVisibility(View.VISIBLE);
		    		}
		    		if(descriptionLine != null)
		    		{
		    			descriptionLine.setVisibility(View.VISIBLE);
		    		}
		    		if(textView != null)
		    		{
			    		textView.setText(trackInfoDescription);
			    		textView.setVisibility(View.VISIBLE);
			    		
			    		ScrollView scrollView =
				    			(ScrollView) trackInfoView
				    				.findViewById(R.id.scrollview);
			    		if(scrollView != null)
			    		{
			    			// Posted so the scroll runs after the text has been laid out.
			    			scrollView.post(
			    					new ScrollToPositionTask(this, scrollView)
			    			);
			    		}
		    		}
		    	}
		    	else
		    	{
		    		if(descriptionHeading != null)
		    		{
		    			descriptionHeading.setVisibility(View.GONE);
		    		}
		    		if(descriptionLine != null)
		    		{
		    			descriptionLine.setVisibility(View.GONE);
		    		}
		    		if(textView != null)
		    		{
			    		textView.setVisibility(View.GONE);
		    		}
		    	}
			}
		}
		else if(id == DIALOG_GETTING_TRACK_INFO)
		{
			final AudioItem selectedItem = trackInfoItem;
			// An asset waits for the playlist, which a recreated activity may still be loading;
			// the playlist manager's receiver shows this dialog again once it arrives.
			if(selectedItem != null && (playlist != null || !selectedItem.isAsset()))
			{
				if(selectedItem.getSource().isLiveStream())
				{
					// A stream whose URI equals lastFailedUri gets StreamMetadata.empty() at once instead
					// of a new fetch.
					if(hasChanged(selectedItem.getUri()))
					{
						// It's a stream
						StreamInfoTask streamTask =
								new StreamInfoTask(
										new AudioLoadListener(this, selectedItem)
								);
	
						infoTask = streamTask;
						
						streamTask.execute(
								new String[] { selectedItem.getUri() }
						);
					}
					else
					{
						showTrackInfo(
								selectedItem,
								StreamMetadata.empty()
						);
					}
				}
				else
				{
					TrackInfoListener taskCallback =
							new TrackInfoListener(this, selectedItem);
					
					if(selectedItem.isAsset())
					{
						// It's a file in the assets
						
						AssetInfoTask localTask =
								new AssetInfoTask(taskCallback);
	
						infoTask = localTask;

						try
						{
							String resPath = selectedItem.getUri();
							// Asset paths are relative to the playlist's audio folder when it has
							// one.
							String audioFolder = playlist.getFolder();
							if(audioFolder != null && !"".equals(audioFolder))
							{
								// Example: folder "audio" and URI "a.mp3" open "audio/a.mp3".
								resPath = audioFolder + "/" + resPath;
							}
	
							AssetFileDescriptor afd =
									getAssets().openFd(resPath);
							
							localTask.execute(new AssetFileDescriptor[] { afd });
						}
						catch(IOException ioe)
						{
							// If the asset cannot be opened, both fields are cleared, as
							// showTrackInfo would do, and TrackInfoTask is posted instead.
							ioe.printStackTrace();
							
							infoTask = null;
							trackInfoItem = null;
							
							if(handler != null)
							{
								handler.post(
										new TrackInfoTask(this, selectedItem)
								);
							}
						}
					}
					else
					{
						RemoteMetadataTask remoteTask =
								new RemoteMetadataTask(
										taskCallback
									);
						
						infoTask = remoteTask;
						
						remoteTask.execute(
								new String[] { selectedItem.getUri() }
						);
					}
				}
			}
			else
			{
				// With no item selected, the dialog is resolved through TrackInfoErrorTask.
				if(handler != null)
				{
					handler.post(
							new TrackInfoErrorTask(this)
					);
				}
			}
		}
	}

	/**
	 * Checks the submenu entry that matches the stored shuffle and repeat modes; a mode that is
	 * not SEQUENTIAL checks shuffle on, and an unknown repeat mode checks off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if(menuItem != null) {
        	SubMenu subMenu = menuItem.getSubMenu();
        	if(subMenu != null) {
        		// Check the current mode
    	        menuItem =
    	        		subMenu.findItem(
    			        getPlaylistMode() == PlaylistMode.SEQUENTIAL ?
    		        		R.id.shuffle_mode_off :
    		        			R.id.shuffle_mode_on
    	        );
    	    	if(menuItem != null) {
    	            menuItem.setChecked(true);
    	    	}
        	}
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if(menuItem != null) {
        	SubMenu subMenu = menuItem.getSubMenu();
        	if(subMenu != null) {
		int menuId = 0;
		RepeatMode repeatMode = getRepeatMode();
		switch(repeatMode) {
		
		    	case OFF:
		    		menuId = R.id.repeat_mode_off;
		        	break;
		    	
		    	case ONE_TRACK:
		        	menuId = R.id.repeat_mode_single;
		        	break;
		    	
		    	case ALL_TRACKS:
		        	menuId = R.id.repeat_mode_all;
		        	break;
		        	
		    	default:
					menuId = R.id.repeat_mode_off;
		    		break;
		}
		
    	        	menuItem = subMenu.findItem(menuId); 
		if(menuItem != null) {
		            menuItem.setChecked(true);
		}
        	}
        }
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Only an expandable playlist is handled: EXPANDED status runs the expansion again, and SAVED
	 * reloads the file if it is older than a day.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if(playlistExpandable)
    	{
    		LifecycleHelper.onRestart();
    		
    		PlaylistStatus managerStatus =
    				Audio156603_PlaylistManager.readStatus(this);
    		if(managerStatus == PlaylistStatus.EXPANDED)
    		{
        		expandPlaylist();
    		}
    		else if(managerStatus == PlaylistStatus.SAVED)
    		{
    			loadPlaylistIfStale(24 * 60 * 60 * 1000);
	    	}
    	}
    }

	/**
	 * Stores the list state so that onResume, which runs after this, can apply it.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		listState = savedInstanceState.getParcelable("listState");
	}
    
	@Override
	protected void onResume()
	{
		super.onResume();
		
		if(listState != null)
		{
			this.getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		
		LifecycleHelper.onResume(this);
	}
    
	@Override
	public Object onRetainNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}
	
	/**
	 * Writes every key that onCreate reads back. TrackInfoScrollY is refreshed only while the
	 * dialog shows; otherwise it is left out and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
	    listState = getListView().onSaveInstanceState();
	    outState.putParcelable("listState", listState);
	    
	    // Likewise with the currently browsed track info
	    if(trackInfoItem != null)
	    {
	    	// It hasn't returned yet
	    	outState.putParcelable("GettingTrackInfo", trackInfoItem);
	    }
	    outState.putString("LastBad7Html", lastFailedUri);
	    
	    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
	    if(showingTrackInfo && trackInfoView != null)
	    {
	    	// Save scroll position
	    	View scrollView = trackInfoView.findViewById(R.id.scrollview);
	    	if(scrollView != null)
	    	{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
	    	}
	    }
	    outState.putString("TrackInfoTitle", trackInfoTitle);
	    outState.putString("TrackInfoAlbum", trackInfoAlbum);
	    outState.putString("TrackInfoArtist", trackInfoArtist);
	    outState.putString("TrackInfoYear", trackInfoYear);
	    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
	    outState.putString("TrackInfoDescription", trackInfoDescription);

	    outState.putBoolean("StartProgressWhenActionReady", progressPending);
	    outState.putBoolean("NeedRefreshAction", needRefreshAction);
	    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
	    outState.putString("StatusText", statusText);
	}
    
	/**
	 * Binds AudioService with the START action when no binding exists or is pending, then
	 * registers the three receivers. updateSeekBar at the end leaves the bar disabled until the
	 * service connects.
	 */
	@Override
	protected void onStart() {
		super.onStart();
	    
		LifecycleHelper.onStart(this);

	    MenuHelper.updateActionBar(getSupportActionBar(), themeStyle);
		
		// Initialize preferences
		playerType = PodcastPreferences.getPlayerType(this);
		
		// Note we're checking bindRequested, not bound
		if(!bound && !bindRequested) {
			// Set before bindService. onStop clears it when it releases the binding, whether
			// established or only requested.
			bindRequested = true;
			
			final Intent playIntent = new Intent(
					"com.meldetec.teloletbusshd.audio.action.START",
					null,
					this,
					AudioService.class
			);
            playIntent.putExtra(
            		"com.meldetec.teloletbusshd.extra.PLAYER_TYPE",
            		0
            );

			bindService(
					playIntent,
					audioConnection,
					Context.BIND_AUTO_CREATE
			);
		}

    	if(audioServiceReceiver == null) {
	        IntentFilter filter =
	        		new IntentFilter(
	        				"com.meldetec.teloletbusshd.broadcast.STATE_CHANGED"
	        		);
	        filter.addAction(
	        		"com.meldetec.teloletbusshd.broadcast.NOW_PLAYING_TEXT_CHANGED"
	        );
	        filter.addAction(
	        		"com.meldetec.teloletbusshd.broadcast.POSITION_CHANGED"
	        );
	        filter.addAction(
	        		"com.meldetec.teloletbusshd.broadcast.TRACK_CHANGED"
	        );
	        filter.addAction(
	        		"com.meldetec.teloletbusshd.broadcast.ERROR"
	        );
	        filter.addCategory(
	        		Intent.CATEGORY_DEFAULT
	        );
	        
	        // Create new receiver
    		audioServiceReceiver =
    				new Audio156603AudioServiceReceiver(this);
	        if(audioServiceReceiver != null)
	        {
		        registerReceiver(
		        		audioServiceReceiver,
		        		filter
		        );
	        }
    	}
    	
		if(this.setRingtoneReceiver == null)
    	{
	        IntentFilter filter =
	        		new IntentFilter(
	        				"com.meldetec.teloletbusshd.SetRingtoneService.RINGTONE_SET"
	        		);
	        filter.addAction(
	        		"com.meldetec.teloletbusshd.SetRingtoneService.ERROR"
	        );
	        filter.addCategory(
	        		Intent.CATEGORY_DEFAULT
	        );
	        
	        // Create new receiver
    		this.setRingtoneReceiver =
    				new Audio156603SetRingtoneReceiver(this);
	        if(this.setRingtoneReceiver != null)
	        {
		        registerReceiver(setRingtoneReceiver, filter);
	        }
    	}
		
		if(this.playlistManagerReceiver == null)
    	{
	        IntentFilter filter =
	        		new IntentFilter(
	        				"com.meldetec.teloletbusshd.Audio156603.PlaylistManager.broadcast.PLAYLIST_LOADED"
	        		);
	        filter.addAction(
	        		"com.meldetec.teloletbusshd.Audio156603.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
	        );
	        filter.addAction(
	        		"com.meldetec.teloletbusshd.Audio156603.PlaylistManager.broadcast.PLAYLIST_SAVED"
	        );
	        filter.addAction(
	        		"com.meldetec.teloletbusshd.Audio156603.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
	        );
	        filter.addAction(
	        		"com.meldetec.teloletbusshd.Audio156603.PlaylistManager.broadcast.ERROR"
	        );
	        filter.addCategory(
	        		Intent.CATEGORY_DEFAULT
	        );
	        
	        // Create new receiver
    		this.playlistManagerReceiver =
    				new Audio156603PlaylistManagerReceiver(
    						this
    				);
	        if(this.playlistManagerReceiver != null)
	        {
		        registerReceiver(playlistManagerReceiver, filter);
	        }
    	}

		updateSeekBar();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, releases any
	 * binding (established or only requested), unregisters the receivers, drops cached views and
	 * hides refresh progress.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		
		if(playlistExpandable && !Audio156603_PlaylistManager.isSavingOrExpanding(this))
    	{
			savePlaylist();
    	}
		
		if(metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}

		if(bound || bindRequested) {
			unbindService(audioConnection);
			bound = false;
			bindRequested = false;
		}

		if(audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
    	if(setRingtoneReceiver != null)
    	{
    		unregisterReceiver(setRingtoneReceiver);
    		setRingtoneReceiver = null;
    	}
    	if(playlistManagerReceiver != null)
    	{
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
	 * False for null; true when the URI differs from lastFailedUri.
	 */
	boolean hasChanged(String uriString) {
		return uriString != null && !uriString.equals(lastFailedUri);
	}
}
