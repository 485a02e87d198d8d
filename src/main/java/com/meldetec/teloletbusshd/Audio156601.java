package com.meldetec.teloletbusshd;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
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
 * List screen for one fixed playlist. It shows the tracks, drives AudioService through intents
 * while bound to it for queries, and listens for broadcasts from that service, the playlist
 * manager and the ringtone service. Most fields may be null and are checked before use.
 */
public class Audio156601 extends SherlockListActivity implements OnClickListener
{
    
    /**
     * Null until built in onCreate or delivered by a playlist manager broadcast; handlers check it
     * first.
     */
    Playlist playlist = null;
    
    /**
     * Null while no service is connected and after onDestroy; every use checks it.
     */
    AudioService audioService = null;
    boolean cacheBound;
    
    AudioCacheService cacheService = null;
    
    // Receiver for broadcasts from AudioService:
    private AudioServiceReceiver serviceReceiver;
    
    // Receiver for broadcasts from PlaylistManager:
    private PlaylistManagerReceiver playlistReceiver;
    
    // Receiver for broadcasts from SetRingtoneService:
    private SetRingtoneReceiver ringtoneReceiver;
    
    // Theme we're using:
    int themeId = -1;
    
    // Stream mode preference:
    private PlayerType streamMode = PlayerType.STREAM;
    
    boolean needsListRefresh = false;
    
    /**
     * Static, so one helper is shared by all instances of this screen.
     */
    private static ListHelper helper = new ListHelper();
    
    // Toast for providing feedback to user:
    private Toast toast = null;
    
    // Did the app already bind to the AudioService?
    boolean serviceConnected = false;
    
    // Is the binding to the service started?
    private boolean bindRequested = false;
    
    // Allow ringtone?
    private boolean allowRingtone = true;
    
    // Allow notification sound?
    private boolean allowNotificationSound = true;
    
    // Allow alarm sound?
    private boolean allowAlarmSound = true;
    
    // Allow share action support?
    private boolean allowShare = true;
    
    // Allow share action provider?
    private boolean allowShareAction = true;
    
    boolean timeHidden = false;
    
    // Are we retaining configuration?
    private boolean retainingConfig = false;
    
    // Do we need to display the indeterminate progress indicator?
    private boolean progressPending = false;
    
    // Do we need to display a refresh action?
    private boolean needRefresh = false;
    
    // Is this a type of playlist that can be expanded?
    private boolean playlistExpandable = false;
    
    // Current list state:
    private Parcelable listState = null;
    
    // Offset from list positions to playlist positions:
    private int listOffset;
    
    // Background task to cancel when stopping:
    private AsyncTask pendingTask;
    
    // Handler, in case we need it; initialize with current thread, which should be main:
    private final Handler handler = new Handler();
    
    // Progress helper:
    BlinkTimer progressHelper = new BlinkTimer( new Audio156601BlinkRunnable(this) );
    
    // Progress updater:
    Runnable progressUpdater = new Audio156601ProgressUpdater(this);
    
    // Background image:
    private ImageView backgroundImage = null;
    
    // Current status text:
    String statusText = null;
    
    // Play button:
    private ImageButton playButton = null;
    
    // Pause button:
    private ImageButton pauseButton = null;
    
    // Display rotation:
    private int displayRotation = -1;
    
    // Connects audio service to activity:
    private ServiceConnection audioConnection = new Audio156601ServiceConnection(this);
    
    // Connects cache service to activity:
    private ServiceConnection cacheConnection = new Audio156601CacheConnection(this);
    
    // Describe an audio item:
    private String describeItem( AudioItem item )
    {
        String result = "";
        
        if ( item != null )
        {
            result = item.getTitle();
            // With no title, only the URI is used and no details are added. With neither, an empty
            // string is passed to the listening_to format.
            if ( result == null || result.length() <= 0 )
            {
                result = item.getUri();
                if ( result == null || result.length() <= 0 )
                    result = "";
                else
                    result = item.getUri();
            }
            else
            {
                String albumTitle = item.getAlbum();
                String artistTitle = item.getArtist();
                String year = item.getYear();
                
                boolean albumOk = ( albumTitle != null && albumTitle.length() > 0 );
                boolean artistOk = ( artistTitle != null && artistTitle.length() > 0 );
                boolean yearOk = ( year != null && year.length() > 0 );
                
                // Example: title "Song", album "Live", year "1999" and no artist give "Song (Live,
                // 1999)", then a space and the URI when the item has one. The whole is wrapped by
                // listening_to.
                if ( albumOk || artistOk || yearOk )
                {
                    result += " (";
                    
                    // If we have album:
                    if ( albumOk )
                    {
                        result += albumTitle;
                        
                        // Album is first:
                        if ( artistOk )
                            result += ", " + artistTitle;
                        
                        // Varieties of ", [album, artist, ]year"
                        if ( yearOk )
                            result += ", " + year;
                        
                        // No album:
                    }
                    else
                    {
                        // If we have artist:
                        if ( artistOk )
                        {
                            result += artistTitle;
                            
                            // Varieties of ", [artist, ]year"
                            if ( yearOk )
                                result += ", " + year;
                        }
                        else
                            if ( yearOk )
                                result += year;
                    }
                    
                    result += ")";
                }
                if ( item.isStation() )
                {
                    if ( result.length() > 0 )
                        result += " ";
                    result += item.getUri();
                }
            }
        }
        
        result = getString( R.string.listening_to, result );
        
        return result;
    }
    
    // Set as ringtone:
    private void setAsSound( int position, int type )
    {
        String state = Environment.getExternalStorageState();
        // A sound can be set only with external storage mounted. Each failed check shows its own
        // toast.
        if ( Environment.MEDIA_MOUNTED.equals(state) )
        {
            if ( playlist != null )
            {
                AudioItem item = null;
                if ( playlist.isValidIndex(position) )
                    item = playlist.getItem(position);
                if ( item != null )
                {
                    // Live streams can never become sounds.
                    if ( item.getSource().isLiveStream() )
                    {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG)
                            .show();
                    }
                    else
                        if ( hasTelephony() || type != RingtoneManager.TYPE_RINGTONE )
                        {
                            // Only a ringtone needs telephony; notification and alarm sounds go
                            // ahead without it.
                            Intent intent = new Intent( this, SetRingtoneService.class );
                            intent.putExtra( "com.meldetec.teloletbusshd.SetRingtoneService.AUDIO_ITEM", item );
                            intent.putExtra( "com.meldetec.teloletbusshd.SetRingtoneService.AUDIO_FOLDER",
                                playlist.getFolder() );
                            intent.putExtra( "com.meldetec.teloletbusshd.SetRingtoneService.RINGTONE_TYPE", type );
                            startService( intent );
                        }
                        else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                        }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                        .show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                    .show();
            }
        }
        else
        {
            Toast.makeText(this, 
                getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG)
                .show();
        }
    }
    
    // Ask the service to load the playlist:
    private void requestPlaylistLoad(long maxToleratedAgeMilliSecs)
    {
        // Start by requesting that the service load the playlist:
        Intent intent = new Intent("com.meldetec.teloletbusshd.Audio156601.PlaylistManager.action.LOAD",
            null, this, Audio156601_PlaylistManager.class);
        // This filename must match the one in savePlaylist and expandPlaylist so that all three
        // act on the same file.
        intent.putExtra( "com.meldetec.teloletbusshd.PlaylistManager.extra.FILENAME", "Audio156601_playlist.json" );
        intent.putExtra( "com.meldetec.teloletbusshd.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxToleratedAgeMilliSecs );
        startService( intent );
    }
    
    // Configures and displays list of items:
    private void updateListAdapter( ListView view )
    {
        if ( view != null )
        {
            // The adapter is created once; later calls only swap in the current playlist.
            if ( getListAdapter() == null ) 
            {
                PlaylistAdapter adapter = new PlaylistAdapter(
                    this,
                    playlist,
                    R.layout.audio_list_row_audio156601
                );
                setListAdapter(adapter);
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
                if ( adapter != null )
                    adapter.setPlaylist( playlist );
            }
            
            SharedPreferences settings;
            settings = getPreferences(MODE_PRIVATE);
            if ( settings != null )
            {
                // Restore position in list:
                int index = settings.getInt( "listIndex", 0 );
                // The position stored by saveListPosition is restored on every call, including
                // after a playlist reload.
                int top = settings.getInt( "listTop", 0 );
                ListView listView = getListView();
                listView.setSelectionFromTop( index, top );
            }
            if ( needsListRefresh && playlist != null && audioService != null )
            {
                boolean isThisPlaylist = playlist.matches( audioService.getPlaylist() );
                // Auto-plays the first track only if the service is idle or busy with another
                // playlist. The flag is then cleared so this happens once.
                if ( audioService.isIdle() || ( audioService.isStopped() && !isThisPlaylist ) )
                    playTrack( 0 );
                
                needsListRefresh = false;
            }
        }
    }
    
    // Fill in the track info fields from the item and its stream metadata:
    void setTrackInfo( AudioItem item, StreamMetadata info )
    {
        // empty() is compared by identity, so only that shared instance counts as having no
        // metadata.
        if ( info != null && info != StreamMetadata.empty() )
        {
            String newline = System.getProperty("line.separator");
            // With a song title, a blank line separates the item title from the stream's song.
            if ( info.getSongTitle().length() > 0 )
                trackInfoTitle = item.getTitle() + newline + newline + info.getSongTitle();
            else
                trackInfoTitle = item.getTitle();
            // A non-zero status shows as online and zero as offline, followed by one line each for
            // listeners, peak, maximum and bitrate.
            trackInfoShoutcast = new StringBuilder()
                .append( info.getStatus() != 0 ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline) ).append( newline )
                .append( getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.getCurrentListeners()), Integer.valueOf(info.getUniqueListeners())) )
                .append( newline )
                .append( getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(info.getPeakListeners())) ).append( newline )
                .append( getString(R.string.metadata_max_listeners,
                    Integer.valueOf(info.getMaxListeners())) ).append( newline )
                .append( getString(R.string.metadata_bitrate,
                    Integer.valueOf(info.getBitrate())) ).toString();
        }
        else
        {
            trackInfoTitle = item.getTitle();
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always blank here, so those dialog sections stay hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.getDescription();
    }
    
    // After we look up the track info, show it to user:
    void loadTrackInfo( AudioItem item, StreamMetadata info )
    {
        // It's no longer pending:
        pendingLoader = null;
        // Pending state is cleared first so a later state save does not restart the lookup. The
        // result is posted to handler, which was created on the activity's thread, so the dialog
        // updates there whichever thread reports.
        pendingItem = null;
        
        // Post on main thread: show result:
        if ( handler != null )
            handler.post( new ItemLoadRunnable(this, item, info) );
    }
    
    // Item to have track info loaded for:
    AudioItem pendingItem = null;
    
    // What we're loading info from:
    MetadataTask pendingLoader = null;
    
    // URI of the last stream whose info lookup failed:
    volatile String lastFailedUri = null;
    
    // The track information to display, if we're showing track info:
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    
    // Are we currently showing the track information dialog?
    // Keeps track during configuration changes:
    boolean showingTrackInfo = false;
    
    // If we're showing track info, what Y scroll do we have?
    int trackInfoScrollY = 0;
    
    // The View for showing the track info dialog in:
    private View trackInfoView = null;
    
    // Update audio type indicator:
    private void updateShuffleIndicator( PlaylistMode mode )
    {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if ( imageView != null )
        {
            switch ( mode )
            {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                    
                case SHUFFLE:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;
                    
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
            }
        }
    }
    
    // Set shuffle mode:
    private void setShuffleMode( PlaylistMode mode, String toastMessage )
    {
        // Set our own mode to match:
        if ( playlist != null )
        {
            playlist.setPlaylistMode( mode );
            if ( mode == PlaylistMode.SHUFFLE )
                playlist.shuffle();
        }
        
        // See if we're using the same playlist as the one playing:
        Playlist currentPlaylist = null;
        if ( audioService != null )
            currentPlaylist = audioService.getPlaylist();
        if ( currentPlaylist != null )
        {
            // Set the audio service mode to the same:
            currentPlaylist.setPlaylistMode( mode );
            if ( mode == PlaylistMode.SHUFFLE )
            {
                // Shuffle the service's playlist unless it already has our order:
                boolean shuffleNow = true;
                // The service's copy is not shuffled again when it already has the same order as
                // the shown list.
                if ( playlist != null )
                    shuffleNow = ! currentPlaylist.hasSameOrder( playlist );
                if ( shuffleNow )
                    currentPlaylist.shuffle();
            }
        }
        
        // Update indicator to match:
        updateShuffleIndicator( mode );
        
        // Save shuffle mode to shared preferences:
        SharedPreferences prefs = getSharedPreferences( "com.meldetec.teloletbusshd.AudioActivity",
            MODE_PRIVATE );
        if ( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null )
            {
                // Stored by enum name; loadShuffleMode reads it back with valueOf.
                editor.putString( "PLAYLIST_MODE", mode.name() );
                editor.commit();
            }
        }
        
        // Show the toast:
        if ( toastMessage != null && toastMessage.length() > 0 )
            showToast( toastMessage );
    }
    
    // Update repeat mode indicator:
    private void updateRepeatIndicator( RepeatMode mode )
    {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if ( imageView != null )
        {
            switch ( mode )
            {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                    
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;
                    
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;
                    
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
            }
        }
    }

    // Set repeat mode:
    private void setRepeatMode( RepeatMode repeatMode, String toastMessage )
    {
        // Set the audio service mode to the same:
        if ( audioService != null )
            audioService.setRepeatMode( repeatMode );
        
        // Set our own mode to match:
        if ( playlist != null )
            playlist.setRepeatMode( repeatMode );

        // Update indicator to match:
        updateRepeatIndicator( repeatMode );
        
        // Save repeat mode to shared preferences:
        SharedPreferences prefs = getSharedPreferences( "com.meldetec.teloletbusshd.AudioActivity",
            MODE_PRIVATE );
        if ( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null )
            {
                editor.putString( "REPEAT_MODE", repeatMode.name() );
                editor.commit();
            }
        }
        
        // Show the toast:
        if ( toastMessage != null && toastMessage.length() > 0 )
            showToast( toastMessage );
    }
    
    // Update whether play or pause button is shown:
    private void updatePlayPauseButtons( boolean playing )
    {
        // The flag counts only while this playlist is the service's. If it stays true, only pause
        // is visible; otherwise only play. Callers pass isPlaying().
        playing = playing && isPlayingThisPlaylist();
        
        // Update play button:
        if ( playButton == null )
            playButton = (ImageButton)findViewById( R.id.play );
        if ( playButton != null )
        {
            if ( playing )
                playButton.setVisibility( View.GONE );                
            else
                playButton.setVisibility( View.VISIBLE );                
        }
        
        // Update pause button:
        if ( pauseButton == null )
            pauseButton = (ImageButton)findViewById( R.id.pause );
        if ( pauseButton != null )
        {
            if ( playing )
                pauseButton.setVisibility( View.VISIBLE );                
            else
                pauseButton.setVisibility( View.GONE );                
        }
    }
    
    // Is the given URI already in the cache?
    private boolean isCached( String uri )
    {
        return cacheService != null && uri != null && uri.length() > 0 &&
            new File( cacheService.getFilePath( uri ) ).exists();
    }
    
    // We update this bit in the list when progress changes:
    TextView timeCurrent = null;
    
    // Does this URI differ from the last one whose lookup failed?
    private boolean isNewUri( String uri )
    {          
        // Null is never new. Any non-null value that differs from lastFailedUri is new, including
        // when lastFailedUri is null.
        return uri != null && !uri.equals(lastFailedUri);
    }
    
    // Play a track:
    void playTrack( int which )
    {
        // The same index is used for the playlist and the adapter, so getListAdapter() must
        // already be set.
        if ( playlist != null )
            playlist.setCurrentIndex( which );
        
        // Get the data item at that position:
        AudioItem item = (AudioItem)getListAdapter().getItem(which);
        if ( item != null && audioService != null )
        {
            // Use the selection from current playlist:
            // The service is pointed at this playlist before the play intent goes out, so
            // TRACK_INDEX refers to it.
            audioService.setPlaylist( playlist );
            audioService.syncPlaylist();
            audioService.setAutoPlay( false );
            String action = audioService.getPlayAction();
            
            // Start a new audio player service and play the track:
            Intent audioIntent = new Intent( action, null,
                this, audioService.getClass() );
            audioIntent.putExtra( "com.meldetec.teloletbusshd.extra.TRACK_INDEX", which );
            startService( audioIntent );
            
            // Look the title view up again:
            trackTitleView = null;
            
            // Bind if we're not connected yet; otherwise just show the seek bar:
            if ( ! serviceConnected )
            {
                // Bind to AudioService:
                bindRequested = true;
                // bindRequested is set before binding so onStart does not bind a second time. The
                // play intent itself is used for the bind.
                bindService( audioIntent, audioConnection, Context.BIND_AUTO_CREATE );
            }
            else
                updateSeekBar();
        }
    }

    // Apply the given playlist to the audio service:
    private void applyPlaylist( Playlist newPlaylist )
    {
        if ( audioService != null && newPlaylist != null )
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            // When the service holds an instance other than the shown one and it is not the same
            // playlist as newPlaylist, the method returns and the service keeps its playlist.
            if ( servicePlaylist != null )
            {
                // If the service's playlist is not the one we're showing:
                if ( ! servicePlaylist.isEquivalent( playlist ) )
                {
                    // If the new playlist isn't the same playlist,
                    // don't change anything:
                    if ( ! servicePlaylist.matches( newPlaylist ) )
                        return;
                    
                    // Get the best service position to tell the user is playing:
                    int pos = servicePlaylist.getCurrentIndex();
                    // The service's index is kept unless it is -1 or no longer points at the
                    // service's current item. In that case the item is looked up in the new
                    // playlist first by identity, then by URI, and -1 means not found.
                    if ( pos == -1 || !AudioItem.isSame( servicePlaylist.getItem(pos), audioService.getCurrentItem() ) )
                    {
                        // Find the service's current item in the new playlist:
                        AudioItem curr = audioService.getCurrentItem();
                        if ( curr != null )
                        {
                            pos = newPlaylist.indexOf( curr );
                            if ( pos == -1 )
                                // Otherwise, look for the same URI in the new playlist:
                                pos = newPlaylist.indexOfUri( curr.getUri() );
                        }
                        else
                            pos = -1;
                    }
                    
                    // Set up for correct track display with current track:
                    if ( newPlaylist.isValidIndex(pos) )
                        newPlaylist.setCurrentIndex( pos );
                }
                
                // Copy the service's player state:
                newPlaylist.setPlayerState( audioService.getState() );
            }
            
            // Then the service uses the new playlist:
            audioService.setPlaylist( newPlaylist );
            // The service switches to the new instance even when it had no playlist before.
            audioService.syncPlaylist();
        }
    }
    
    // Show toast, sort of limiting replicates:
    private void showToast( String message )
    {
        if ( message != null && message.length() > 0 ) 
        {
            // One Toast is reused, so a new message replaces the one showing instead of queueing
            // behind it.
            if ( toast == null )
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if ( toast != null )
            {
                toast.setText(message);
                toast.show();                
            }
        }
     }
    
    // Get the name for a given ringtone type:
    private String soundTypeName( int ringtoneType )
    {
        String result = "?";
        
        switch ( ringtoneType )
        {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
                
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
                
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
                
            default:
                // Any other type throws. Callers pass only the three RingtoneManager types.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        
        return result;
    }

    // We update this text view when duration is set:
    private TextView timeTotal = null;
    
    // Update total time:
    private void setTimeTotal( String totalText )
    {
        if ( timeTotal == null )
            timeTotal = (TextView)findViewById(R.id.time_total);
        if ( timeTotal != null )
            timeTotal.setText( totalText );
    }
    
    // Blinked time is visible: don't blink:
    private void showCurrentTime()
    {
        if ( progressHelper != null )
        {
            if ( timeCurrent != null )
            {
                // Blinking stops only once the time view has been found. The view is then forced
                // visible in case a blink left it hidden.
                progressHelper.stop();
                timeCurrent.setVisibility( View.VISIBLE );
            }
        }
    }
    
    // Update current time:
    void setTimeCurrent( String currentText )
    {
        if ( timeCurrent == null )
            timeCurrent = (TextView)findViewById(R.id.time_current);
        if ( timeCurrent != null )
            timeCurrent.setText( currentText );
    }
    
    // The seek bar to update, if we're cueing audio:
    SeekBar seekBar = null;

    // Reset the seek bar:
    private void resetSeekBar()
    {
        if ( seekBar == null )
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if ( seekBar != null )
            seekBar.setProgress(0);
        setTimeCurrent("0:00");
    }

    // Has to happen on main thread.
    void expandPlaylist()
    {
        // Request that the service expand the playlist:
        Intent intent = new Intent("com.meldetec.teloletbusshd.Audio156601.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio156601_PlaylistManager.class);
        
        // Build the playlist to expand:
        Playlist expandee = new PlaylistExpander(this).setName(
            "Audio156601/playlist_626618_417767_156601").setType(PlaylistType.AUTOMATIC)
            .setPlaylistMode( loadShuffleMode() )
            .setRepeatMode( loadRepeatMode() )
            .setOwnerClass( getClass().getName() )
            .build();
        
        // Action depends on whether we successfully instantiated the Playlist:
        // If we did:
        if ( expandee != null )
        {
            // Make sure PlaylistManager has access:
            Audio156601_PlaylistManager.setCurrentPlaylist( expandee );
            
            // Fill in the Intent with the current playlist specs:
           intent.putExtra( "com.meldetec.teloletbusshd.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio156601_track_files );
           // These are the same four arrays that build the fixed playlist in onCreate.
           intent.putExtra( "com.meldetec.teloletbusshd.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio156601_track_titles );
           intent.putExtra( "com.meldetec.teloletbusshd.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio156601_track_descriptions );
           intent.putExtra( "com.meldetec.teloletbusshd.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio156601_track_types );
           intent.putExtra( "com.meldetec.teloletbusshd.PlaylistManager.extra.FILENAME",
                "Audio156601_playlist.json" );
           // The expanded list is saved under the same filename that requestPlaylistLoad asks for.
           intent.putExtra( "com.meldetec.teloletbusshd.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true );
           
           // Start the service:
           startService(intent);
           
           // Tell user we're doing something:
           showRefreshProgress();
        }
        // If we could not instantiate expander:
        else
        {
            // Tell user that we failed:
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG)
                .show();
            
            // Update the list so it shows whatever the old playlist was:
            updateListAdapter( getListView() );
        }
    }

    // We update this text view when title is set:
    private TextView trackTitleView = null;

    // Set the current track title:
    void setTrackTitle( String trackTitle )
    {
        // statusText is kept even when the view is missing, so onSaveInstanceState still saves it.
        statusText = trackTitle;
        if ( trackTitleView == null )
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if ( trackTitleView != null )
            trackTitleView.setText( trackTitle );
    }

    // Work out repeat mode:
    RepeatMode loadRepeatMode()
    {
        RepeatMode result = null;
        
        // Default to what we saved in shared preferences:
        SharedPreferences prefs = getSharedPreferences( "com.meldetec.teloletbusshd.AudioActivity",
            MODE_PRIVATE );
        // valueOf throws IllegalArgumentException if the stored name matches no constant. The
        // fallbacks below apply only when the preferences object is null, because the default
        // otherwise yields OFF.
        if ( prefs != null ) 
            result = RepeatMode.valueOf(
                prefs.getString( "REPEAT_MODE", RepeatMode.OFF.name() ));
        
        // If none there, use whatever we were using before:
        if ( result == null )
        {
            // Use the repeat mode we were using before:
            if ( playlist != null )
                result = playlist.getRepeatMode();
            // Use the repeat mode from the play service:
            else
                if ( audioService != null )
                    result = audioService.getRepeatMode();
                else
                    result = RepeatMode.OFF;                
        }
            
        return result;
    }

    // Work out shuffle mode:
    PlaylistMode loadShuffleMode()
    {
        PlaylistMode result = null;
        
        // Default to what we saved in shared preferences:
        SharedPreferences prefs = getSharedPreferences( "com.meldetec.teloletbusshd.AudioActivity",
            MODE_PRIVATE );
        // valueOf throws IllegalArgumentException for an unknown stored name. The fallbacks apply
        // only when the preferences object is null, because the default otherwise yields
        // SEQUENTIAL.
        if ( prefs != null ) 
            result = PlaylistMode.valueOf(
                prefs.getString( "PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name() ));
        
        // If none there, use whatever we were using before:
        if ( result == null )
        {
            // Use the shuffle mode we were using before:
            if ( playlist != null )
                result = playlist.getPlaylistMode();
            // Use the shuffle mode from the play service:
            else
                if ( audioService != null )
                    result = audioService.getPlaylistMode();
                else
                    result = PlaylistMode.SEQUENTIAL;                
        }
        
        return result;
    }

    // Blink the current time while paused:
    void startProgressBlink()
    {
        // Starts the blinking; showCurrentTime stops it.
        if ( progressHelper != null ) 
            progressHelper.start();
    }
    
    // Restore indicators to match playlist:
    void restoreModes()
    {
        updateShuffleIndicator( loadShuffleMode() );
        updateRepeatIndicator( loadRepeatMode() );
    }
    
    // Save current list position to preferences:
    private void saveListPosition()
    {
        // Save current list state:
        int index = getListView().getFirstVisiblePosition();
        View view = getListView().getChildAt( 0 );
        // Pixel offset of the first visible row, or 0 when the list has no children. Index and
        // offset together let updateListAdapter restore the exact scroll.
        int top = view == null ? 0 : view.getTop();
        SharedPreferences settings;
        settings = getPreferences(MODE_PRIVATE);
        if ( settings != null )
        {
            SharedPreferences.Editor editor = settings.edit();
            if ( editor != null )
            {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);
                if ( playlist != null )
                {
                    // Player state and index are written only when a playlist exists.
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }   
        }
    }

    // Return whether current playlist is playing:
    boolean isPlayingThisPlaylist()
    {
        // Compares by playlist identity, not instance. False while unbound or before a playlist
        // exists.
        return audioService != null && playlist != null &&
            playlist.matches( audioService.getPlaylist() );
    }
    
    // Return whether this device has a telephony unit:
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports
        // none.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        LifecycleHelper.onBackPressed(this);
        super.onBackPressed();
    }

    // Handle button presses:
    public void onClick( View v )
    {
        if ( v != null )
        {
            int id = v.getId();
            
            // Play:
            if ( id == R.id.play )
            {
                if ( audioService != null )
                {   
                    audioService.setPlaylist( playlist );
                    audioService.syncPlaylist();
                    
                    String audioIntentString = audioService.getPlayAction();
                    
                    // Start a new audio player service or repurpose current one and play the song:
                    Intent audioIntent = new Intent( audioIntentString, null,
                        this, audioService.getClass() );
                    // Plays from the playlist's current index, or from 0 with no playlist.
                    audioIntent.putExtra( "com.meldetec.teloletbusshd.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0 );
                    audioIntent.putExtra( "com.meldetec.teloletbusshd.extra.PLAYER_TYPE", 0 );
                    startService( audioIntent );

                }
            }
            // Pause:
            else
            if ( id == R.id.pause )
            {
                    if ( audioService != null )
                    {
                        Intent audioIntent = new Intent( audioService.getPauseAction(), null, //pause:
                            this, audioService.getClass() );
                        startService( audioIntent );
                    }
            }
            // Stop:
            else
            if ( id == R.id.stop )
            {
                if ( audioService != null )
                {
                    Intent audioIntent = new Intent( audioService.getStopAction(), null, //stop:
                        this, audioService.getClass() );
                    startService( audioIntent );
                }
            }
            // Previous:
            else
            if ( id == R.id.prev )
            {
                // Previous and next go to the service only when it plays this playlist. Otherwise
                // only the list's current index moves and the rows are redrawn.
                if ( isPlayingThisPlaylist() )
                {
                    // Invoke previous command on audio service:
                    Intent audioIntent = new Intent( audioService.getPreviousAction(), null,
                        this, audioService.getClass() );
                    startService( audioIntent );
                }
                else
                {
                    if ( playlist != null )
                    {
                        playlist.previous();
                        BaseAdapter adapter = (BaseAdapter)getListAdapter();
                        if ( adapter != null )
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            }
            // Next:
            else
            if ( id == R.id.next )
            {
                if ( isPlayingThisPlaylist() )
                {
                    // Invoke next command on audio service:
                    Intent audioIntent = new Intent( audioService.getNextAction(), null,
                        this, audioService.getClass() );
                    startService( audioIntent );
                }
                else
                {
                    if ( playlist != null )
                    {
                        playlist.next( AdvanceReason.MANUAL );
                        BaseAdapter adapter = (BaseAdapter)getListAdapter();
                        if ( adapter != null )
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            }
            // Toggle shuffle:
            else
            if ( id == R.id.indicator_shuffle_box )
            {
                // Shuffle toggles between its two modes, starting from the saved one.
                if ( loadShuffleMode() == PlaylistMode.SEQUENTIAL )
                    setShuffleMode( PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on) );
                else
                    setShuffleMode( PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off) );
            }
            // Toggle repeat:
            else
            if ( id == R.id.indicator_repeat_box )
            {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
                RepeatMode mode = loadRepeatMode();
                switch ( mode )
                {
                    case OFF:
                        setRepeatMode( RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song) );
                        break;
                        
                    case ONE_TRACK:
                        setRepeatMode( RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs) );
                        break;
                        
                    case ALL_TRACKS:
                        setRepeatMode( RepeatMode.OFF, getString(R.string.repeat_is_off) );
                        break;
                }
            } 
       }
    }

    @Override
    public boolean onContextItemSelected( android.view.MenuItem item )
    {
        boolean result = false;
        
        // Item ids are list row positions set in onCreateContextMenu. -1 means no row, and the
        // item goes to super.
        int listRow = item.getItemId();
        
        // Assuming clicked on the list row:
        if ( listRow != -1 )
        {
            // Add the list offset to make it the "real" position:
            int position = listOffset + listRow;
            
            // Group ids match those in onCreateContextMenu: 1 ringtone, 2 notification, 3 alarm, 4
            // share, 6 track info. A matched group returns true even when its allow flag skips the
            // action.
            switch( item.getGroupId() )
            {
                // Set as ringtone:
                case 1:
                    if ( allowRingtone )
                        setAsSound( position, RingtoneManager.TYPE_RINGTONE );
                    result = true;
                    break;
                    
                // Set as notification sound:
                case 2:
                    if ( allowNotificationSound )
                        setAsSound( position, RingtoneManager.TYPE_NOTIFICATION );
                    result = true;
                    break;
                    
                // Set as alarm sound:
                case 3:
                    if ( allowAlarmSound )
                        setAsSound( position, RingtoneManager.TYPE_ALARM );
                    result = true;
                    break;
                    
                // Share:
                case 4:
                    if ( allowShare )
                    {
                        Intent intent = null;
                        if ( playlist != null )
                        {
                            AudioItem audioItem = playlist.getItem(position);
                            if ( audioItem != null )
                            {
                                String toShare = describeItem( audioItem );
                                // When the description is empty, the app title is shared instead.
                                if ( toShare.length() == 0 )
                                    toShare = getString(R.string.listening_to,
                                        MenuHelper.getAppName(this, themeId));
                                intent = new Intent( Intent.ACTION_SEND );
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, toShare);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                        }
                        if ( intent != null )
                            startActivity( intent );
                    }
                    result = true;
                    break;
                    
                // Track info:
                case 6:
                    if ( playlist != null )
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if ( audioItem != null )
                        {
                            // The item is held until the progress dialog's prepare step starts the
                            // lookup.
                            pendingItem = audioItem;
                            // Show the getting-track-info dialog:
                            showDialog(3);
                        }
                    }
                    result = true;
                    break;
                    
                // Download:
                case 11:
                    if ( playlist != null )
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        // Live streams and items not marked downloadable are skipped.
                        if ( audioItem != null && audioItem.isCacheable() && !audioItem.getSource().isLiveStream() )
                        {
                            // With the cache service bound, the call is direct. Otherwise the same
                            // request goes out as an intent, with AUTOPLAY true here and false for
                            // group 12.
                            if ( cacheService != null )
                                cacheService.requestDownload( audioItem.getUri(), false, true );
                            else
                            { 
                                Intent intent = new Intent( "com.meldetec.teloletbusshd.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class );
                                intent.putExtra( "com.meldetec.teloletbusshd.extra.FROM_URI", audioItem.getUri() );
                                intent.putExtra( "com.meldetec.teloletbusshd.extra.AUTOPLAY", true );
                                startService( intent );
                            }
                        }
                    }
                    result = true;
                    break;
                    
                // Download but don't play:
                case 12:
                    if ( playlist != null )
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if ( audioItem != null && audioItem.isCacheable() && !audioItem.getSource().isLiveStream() )
                        {
                            if ( cacheService != null )
                                cacheService.requestDownload( audioItem.getUri(), false, false );
                            else
                            { 
                                Intent intent = new Intent( "com.meldetec.teloletbusshd.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class );
                                intent.putExtra( "com.meldetec.teloletbusshd.extra.FROM_URI", audioItem.getUri() );
                                intent.putExtra( "com.meldetec.teloletbusshd.extra.AUTOPLAY", false );
                                startService( intent );
                            }
                            
                        }
                    }
                    result = true;
                    break;
                // Clear download:
                case 13:
                    if ( playlist != null && cacheService != null )
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if ( audioItem != null )
                            cacheService.cancelDownload( audioItem.getUri() );
                    }
                    result = true;
                    break;
                    
                // Play:
                case 14:
                    playTrack( position );
                    result = true;
                    break;
                    
                // Play from here:
                case 15:
                    playTrack( position );
                    result = true;
                    break;
                    
                // Pause from here:
                case 16:
                    // Pause applies only when this playlist is the service's and the row is its
                    // current track. Stop below follows the same rule.
                    if ( audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position) )
                    {
                        audioService.syncPlaylist();
                        audioService.setAutoPlay( false );
                        String audioIntentString = audioService.getPauseAction();
                        Intent audioIntent = new Intent( audioIntentString, null,
                            this, audioService.getClass() );
                        startService( audioIntent );
                    }
                    result = true;
                    break;
                    
                // Stop from here:
                case 17:
                    if ( audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position) )
                    {
                        audioService.syncPlaylist();
                        audioService.setAutoPlay( false );
                        String audioIntentString = audioService.getStopAction();
                        Intent audioIntent = new Intent( audioIntentString, null,
                            this, audioService.getClass() );
                        startService( audioIntent );
                    }
                    result = true;
                    break;
                    
                // Reset play position:
                case 18:
                    if ( audioService != null && playlist != null )
                    {
                        // For the row that is playing, the service position is reset too. Any
                        // other row only has its stored resume position cleared, and that needs
                        // the cache service.
                        boolean changed = false;

                        // If current track is playing in current playlist:
                        if ( playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position) )
                        {
                            audioService.syncPlaylist();
                            audioService.setAutoPlay( false );

                            // Reset play position:
                            audioService.seekTo( 0 );
                            if ( cacheService != null )
                                cacheService.setProgress( playlist.getItemKey( position ), 0 );
                            changed = true;
                        }
                        // If we're not playing that:
                        else 
                        if ( cacheService != null )
                        {
                            cacheService.setProgress( playlist.getItemKey( position ), 0 );
                            changed = true;
                        }
                        
                        // Refresh the list:
                        if ( changed )
                        {
                            BaseAdapter adapter = (BaseAdapter)getListAdapter();
                            if ( adapter != null )
                                adapter.notifyDataSetChanged();
                        }
                    }
                    result = true;
                    break;
                    
                // Delete the cached file:
                case 19:
                    if ( playlist != null )
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if ( audioItem != null )
                        {
                            if ( cacheService != null )
                                cacheService.deleteItem( audioItem.getUri() );
                            else
                            { 
                                Intent intent = new Intent( "com.meldetec.teloletbusshd.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class );
                                intent.putExtra( "com.meldetec.teloletbusshd.extra.FROM_URI", audioItem.getUri() );
                                startService( intent );
                            }
                        }
                    }
                    result = true;
                    break;
                    
                default:
                    result = super.onContextItemSelected(item);
                    break;
            } 
        }
        else
            result = super.onContextItemSelected(item);
        
        return result;
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        // Initialize super:
        super.onCreate( savedInstanceState );
        
        // Show the UI:
        setContentView( R.layout.audio_list );
        
        // Inflate the music controls view stub:
        ViewStub musicControlsViewStub = (ViewStub)findViewById( R.id.music_controls );
        if ( musicControlsViewStub != null )
        {
            musicControlsViewStub.setLayoutResource( R.layout.music_controls );
            // With View.NO_ID the inflated root keeps the id from its own layout instead of
            // taking one from the stub.
            musicControlsViewStub.setInflatedId( View.NO_ID );
            View musicControlsView = musicControlsViewStub.inflate();
            if ( musicControlsView == null )
                musicControlsViewStub.setVisibility( View.GONE );
            else
            {
                TextView trackTitleView = (TextView)musicControlsView.findViewById(R.id.track_title);
                if ( trackTitleView != null )
                {
                    // If the parser rejects the color, the title keeps its default color.
                    try {
                        // Set the track title color:
                        trackTitleView.setTextColor(Color.parseColor("#bebebe"));
                    } catch (IllegalArgumentException e) {
                    }
                }
            }
        }
        
        // Get buttons:
        if ( playButton == null )
            playButton = (ImageButton)findViewById( R.id.play );
        if ( playButton != null )
            playButton.setOnClickListener(this);
        if ( pauseButton == null )
            pauseButton = (ImageButton)findViewById( R.id.pause );
        if ( pauseButton != null )
            pauseButton.setOnClickListener(this);
        ImageButton button = (ImageButton)findViewById( R.id.prev );
        if ( button != null )
            button.setOnClickListener(this);
        button = (ImageButton)findViewById( R.id.next );
        if ( button != null )
            button.setOnClickListener(this);
        
        // Handle shuffle mode indicator presses:
        View shuffleIndicatorBox = findViewById(R.id.indicator_shuffle_box);
        if ( shuffleIndicatorBox != null )
            shuffleIndicatorBox.setOnClickListener(this);
        
        // Handle repeat mode indicator presses:
        View repeatIndicatorBox = findViewById(R.id.indicator_repeat_box);
        if ( repeatIndicatorBox != null )
            repeatIndicatorBox.setOnClickListener(this);
        
        // Install theme:
        if ( themeId == -1 )
            themeId = MenuHelper.getThemeId( this );
        
        // Set up action bar:
        ActionBar actionBar = getSupportActionBar();
        if ( actionBar != null )
        {
            MenuHelper.setupActionBar(actionBar, false, helper.getTitle( this, "list" ));
            MenuHelper.applyTheme(this, actionBar, themeId);
        }
        
        // Get the normal list view:
        ListView listView = getListView();
        
        // Register the ListView  for Context menu:
        registerForContextMenu( listView );
        
        // Make the background image fill the screen:
        backgroundImage = (ImageView)findViewById( R.id.background_image );
        if ( backgroundImage != null )
            ImageHelper.setImage(backgroundImage, getResources(), R.drawable.audio156601_background_image);
        
        // Colorize the control layout:
        View controlLayout = findViewById(R.id.background_frosting);
        if ( controlLayout != null )
        {
            controlLayout.setBackgroundColor(0x7F333333);
        }
        
        // Whether track info is being shown or fetched:
        boolean trackInfoWanted;
        
        // If we're recreating, get current audio position:
        if ( savedInstanceState != null )
        {
            // See if we're getting track info:
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUri = savedInstanceState.getString("LastBad7Html");
            
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // Track info counts as wanted when a lookup was in flight (its item was saved) or when
            // the dialog was open.
            trackInfoWanted = pendingItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString( "StatusText" );
            // The title is restored from the bundle before any service broadcast can arrive.
            if ( statusText != null )
                setTrackTitle( statusText );
            
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
            trackInfoWanted = false;
        
        // We don't know whether we'll expand or not:
        needsListRefresh = false;

        // If we're not expanding, ask PlaylistManager to load or expand:
        if ( ! Audio156601_PlaylistManager.isLoadingOrExpanding(this) )
        {
            // An expandable playlist is loaded by the manager and arrives by broadcast. Any other
            // playlist is built from the resource arrays below and shown at once.
            playlistExpandable = Playlist.isExpandable( this, R.array.Audio156601_track_types,
                R.array.Audio156601_track_files );
            // If playlist is expandable:
            if ( playlistExpandable )
            {
                // The refresh action is offered only for expandable playlists.
                needRefresh = true;
                
                // Only accept a day-old playlist if no track info is being shown or fetched:
                long maxToleratedAgeMilliSecs = ( !showingTrackInfo && !trackInfoWanted ) ?
                    DateUtils.DAY_IN_MILLIS : 0;
                
                // When track info is shown or wanted, the limit passed is 0.
                requestPlaylistLoad( maxToleratedAgeMilliSecs );                   
            }
            else
            {
                // Create a playlist object:
                playlist = new PlaylistExpander(this).setName(
                    "Audio156601/playlist_626618_417767_156601").setTracks(this, R.array.Audio156601_track_files,
                    R.array.Audio156601_track_titles,
                    R.array.Audio156601_track_descriptions,
                    R.array.Audio156601_track_types)
                    .setType( PlaylistType.AUTOMATIC )
                    .setPlaylistMode( loadShuffleMode() )
                    .setRepeatMode( loadRepeatMode() )
                    .setOwnerClass( getClass().getName() )
                    .build();

                // Create a list adapter to bridge list items and views:
                updateListAdapter( listView );                
            }
        }
        // If playlist loader is running, prepare to get its results:
        else
        {
            // On a fresh start while the manager is busy, expandability is worked out here. After
            // recreation it was already restored from the bundle.
            if ( savedInstanceState == null )
            {
                // Get whether to expand playlist or not:
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio156601_track_types, R.array.Audio156601_track_files);
            }

            // If PlaylistManager is expanding, show Refresh in progress:
            if ( Audio156601_PlaylistManager.isExpanding(this) )
                showRefreshProgress();

        }
        
        // Set the native volume controls to control the music stream:
        setVolumeControlStream( AudioManager.STREAM_MUSIC );
        
        // Initialize lifecycle helper:
        LinearLayout contentLayout =
            (LinearLayout)findViewById(R.id.contentLayout);
        LifecycleHelper.onCreate( this, contentLayout );
        
        // Initialize tracking:
        TrackingHelper.start(this);
        
        // Find the display rotation:
        WindowManager windowManager = (WindowManager)getSystemService( Context.WINDOW_SERVICE );
        Display display = windowManager.getDefaultDisplay();
        // The rotation stays -1 if no display is returned.
        if ( display != null )
            displayRotation = display.getRotation();
    }

    // Create the long-press context menu:
    @Override
    public void onCreateContextMenu( ContextMenu menu, View v,
        ContextMenuInfo menuInfo )
    {
        // Initialize super:
        super.onCreateContextMenu(menu, v, menuInfo);
        
        // Make sure we have the enhanced info:
        AdapterContextMenuInfo adapterInfo = (AdapterContextMenuInfo)menuInfo;
        
        // Get playlist position, compensating for list offsets:
        int selected = adapterInfo.position + listOffset;
        
        // Check if position is in range
        if ( playlist != null && playlist.isValidIndex(selected) )
        {
            // Get the track at that position:
            AudioItem item = playlist.getItem(selected);
            if ( item != null ) 
            {
                // Create header for context menu:
                menu.setHeaderTitle(item.getTitle());
                // The item id is the list row, not the playlist index; onContextItemSelected adds
                // listOffset back. Example: with listOffset 2, row 0 maps to playlist entry 2.
                menu.add( 6, adapterInfo.position, 0,
                    R.string.audio_context_menu_track_info );
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            
            // Device must have telephony:
            if ( allowRingtone && hasTelephony() )
                menu.add( 1, adapterInfo.position, 0,
                    R.string.audio_context_menu_ringtone );
            if ( allowNotificationSound )
                menu.add( 2, adapterInfo.position, 0,
                    R.string.audio_context_menu_notification_sound );
            if ( allowAlarmSound )
                menu.add( 3, adapterInfo.position, 0,
                    R.string.audio_context_menu_alarm_sound );
            if ( allowShare )
                menu.add( 4, adapterInfo.position, 0,
                    R.string.audio_context_menu_share );
        }
    }

    // Create the dialogs:
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog result = null;
        
        switch ( id )
        {
            // About dialog:
            case 0:
                result = AboutDialogFactory.create(this);
                break;
                    
            // Track info dialog:
            case 2:
                // The inflated view is kept in trackInfoView so that onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll position.
                trackInfoView = LayoutInflater.from(this).inflate( R.layout.audio_track_info, null ); 
                result = new AlertDialog.Builder( this )
                    .setTitle( R.string.track_info_dialog_title )
                    .setView( trackInfoView )
                    .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        public void onClick( DialogInterface dialog, int whichButton )
                        {
                            // removeDialog discards the managed dialog, so the next showDialog(2)
                            // builds a fresh view. The fields are cleared so onSaveInstanceState
                            // stops carrying them.
                            Audio156601.this.removeDialog( 2 );
                            Audio156601.this.trackInfoTitle = null;
                            Audio156601.this.trackInfoAlbum = null;
                            Audio156601.this.trackInfoArtist = null;
                            Audio156601.this.trackInfoYear = null;
                            Audio156601.this.trackInfoShoutcast = null;
                            Audio156601.this.trackInfoDescription = null;
                            Audio156601.this.showingTrackInfo = false;
                            Audio156601.this.trackInfoView = null;
                        }
                    })
                    .setOnCancelListener( new DialogInterface.OnCancelListener() {

                        public void onCancel(DialogInterface dialog)
                        {
                            // Cancelling does the same cleanup as OK.
                            Audio156601.this.removeDialog( 2 );
                            Audio156601.this.trackInfoTitle = null;
                            Audio156601.this.trackInfoAlbum = null;
                            Audio156601.this.trackInfoArtist = null;
                            Audio156601.this.trackInfoYear = null;
                            Audio156601.this.trackInfoShoutcast = null;
                            Audio156601.this.trackInfoDescription = null;
                            Audio156601.this.showingTrackInfo = false;
                            Audio156601.this.trackInfoView = null;
                        }
                        
                    })
                    .create();
                break;

            // Getting track info dialog:
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener() {

                        public void onCancel(DialogInterface dialog)
                        {
                            // Cancelling stops the task only while it is RUNNING. The pending item
                            // is dropped either way, so it is not saved with instance state.
                            Audio156601.this.removeDialog( 3 );

                            // Cancel task we were waiting on:
                            if ( Audio156601.this.pendingLoader != null &&
                                    Audio156601.this.pendingLoader.getStatus() == AsyncTask.Status.RUNNING )
                                Audio156601.this.pendingLoader.cancel( true );
                            Audio156601.this.pendingLoader = null;
                            Audio156601.this.pendingItem = null;
                        }
                        
                    });
                result = progressDialog;
                break;
                
            default:
                result = super.onCreateDialog(id);
                break;     
        }
        
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate( R.menu.audio_list_options_menu, menu );
        
        if ( allowShareAction  )
        {
            // Set up the share menu item:
            MenuItem shareMenuItem = menu.findItem(
                R.id.share );
            if ( shareMenuItem != null )
            {
                ShareActionProvider actionProvider =
                    (ShareActionProvider)shareMenuItem.getActionProvider();
                if ( actionProvider != null )
                {
                    // Share history is kept in this file. The intent reflects the track at the
                    // moment the menu is created.
                    actionProvider
                        .setShareHistoryFileName(
                            "share_history.xml" );
                    actionProvider.setShareIntent( buildShareIntent() );
                }
            }
        }
        else
            menu.removeItem( R.id.share );
        
        // Prepare to handle options items:
        inflater.inflate( R.menu.default_options_menu, menu );
        
        // Stash action items:
        if ( needRefresh )
        {
            // The item is kept so a refresh started before the menu existed (progressPending) can
            // show its spinner now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            
            // If we already have a refresh in progress:
            if ( progressPending )
                showRefreshProgress();
        }
        else
        {
            refreshMenuItem = null;
            // Playlists that are not expandable get no refresh action.
            menu.removeItem(R.id.refresh);
        }
        
        // Done initializing menu:
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy()
    {
        // Note event:
        LifecycleHelper.onDestroy(this);
        
        // Let super do work:
        super.onDestroy();
        
        // Clean up properties:
        if ( pendingLoader != null )
        {
            // Cancelled with interruption allowed, and the service reference is dropped as well.
            pendingLoader.cancel(true);
            pendingLoader = null;
        }
        pendingItem = null;
        audioService = null;
        
        // Recycle background images:
        if ( backgroundImage != null )
        {
            // Both the image and the background are cleared so the view stops referencing the
            // drawable.
            backgroundImage.setImageDrawable( null );
            backgroundImage.setBackgroundDrawable( null );
            backgroundImage = null;
        }
    }

    @Override
    protected void onListItemClick( ListView l, View v, int position,
        long id )
    {
        // Play the track at that position in the list (plus any listOffset):
        int playlistPosition = position + listOffset;
        if ( playlistPosition >= 0 )
            playTrack( playlistPosition );
        
        // Let super finish processing:
        super.onListItemClick(l, v, position, id);
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        // Assume unhandled until proven otherwise:
        boolean handled = false;
        
        switch ( item.getItemId() )
        {
            case R.id.stop:
                if ( audioService != null )
                {
                    Intent audioIntent = new Intent( audioService.getStopAction(), null, //stop:
                        this, audioService.getClass() );
                    startService( audioIntent );
                }
                handled = true;
                break;
                
            case R.id.refresh:
                // Save current list state before expanding:
                saveListPosition();
                
                // Expand the playlist:
                expandPlaylist();
                
                // We've handled this event:
                handled = true;
                break;
                
            case R.id.share:
                // Create an intent to share current position:
                startActivity( buildShareIntent() );
                
                handled = true;
                break;
                
            // Set shuffle mode on:
            case R.id.shuffle_mode_on:
                
                // Set shuffle mode:
                setShuffleMode( PlaylistMode.SHUFFLE, null );
                
                break;

            // Set shuffle mode off:
            case R.id.shuffle_mode_off:
                
                // Set shuffle mode:
                setShuffleMode( PlaylistMode.SEQUENTIAL, null );

                break;
                
            // Set repeat mode off:
            case R.id.repeat_mode_off:
                if ( playlist != null )
                {
                    // Set repeat mode:
                    setRepeatMode( RepeatMode.OFF, null );
                    
                    // Handled:
                    handled = true;
                }
                break;
                
            // Repeat the current track:
            case R.id.repeat_mode_single:
                if ( playlist != null )
                {
                    // Set repeat mode:
                    setRepeatMode( RepeatMode.ONE_TRACK, null );
                    
                    // Handled:
                    handled = true;
                }
                break;
                        
            // Repeat all tracks:
            case R.id.repeat_mode_all:
                if ( playlist != null )
                {
                    // Set repeat mode:
                    setRepeatMode( RepeatMode.ALL_TRACKS, null );
                    
                    // Handled:
                    handled = true;
                }
                break;
                        
            // Go to the current track:
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                    .show();

                // Handled:
                handled = true;
                break;
        }
        
        // If we haven't handled it yet, see if it's a theme item:
        if ( ! handled )
            handled = MenuHelper.handleMenuItem(this, item);
        
        // If we haven't handled it yet, let super handle it:
        if ( ! handled )
            handled = super.onOptionsItemSelected(item);
        
        // Return whether or not handled:
        return handled;
    }

    // Refresh playlist action item:
    private MenuItem refreshMenuItem = null;
    
    /**
     * The list position is saved on every pause so updateListAdapter can restore it.
     */
    @Override
    protected void onPause()
    {
        // Note the lifecycle change:
        LifecycleHelper.onPause(this);
        
        // Set up work:
        super.onPause();
        
        // Save the list position:
        saveListPosition();
        
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        
        // If it's the track info dialog:
        if ( id == 2 )
        {
            // If we're showing a track:
            if ( showingTrackInfo && trackInfoView != null )
            {
                // Fill in the blanks w/ the most recently looked-up values:
                TextView trackTitleText = (TextView)trackInfoView.findViewById( R.id.title_text );
                // An empty or null title shows the no-title text. Every other section is hidden
                // entirely, heading and line included, when its value is empty.
                if ( trackTitleText != null )
                {
                    if ( trackInfoTitle != null && trackInfoTitle.length() > 0 )
                        trackTitleText.setText(trackInfoTitle);
                    else
                        trackTitleText.setText(getString(R.string.track_has_no_title));
                }
                
                View artistHeadingText = trackInfoView.findViewById( R.id.artist_heading );
                View artistLine = trackInfoView.findViewById( R.id.artist_line );
                TextView artistText = (TextView)trackInfoView.findViewById( R.id.artist_text );
                if ( trackInfoArtist != null && trackInfoArtist.length() > 0 )
                {
                    if ( artistHeadingText != null ) artistHeadingText.setVisibility( View.VISIBLE );
                    if ( artistLine != null ) artistLine.setVisibility( View.VISIBLE );
                    if ( artistText != null )
                    {
                        artistText.setText( trackInfoArtist );
                        artistText.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if ( artistHeadingText != null ) artistHeadingText.setVisibility( View.GONE );
                    if ( artistLine != null ) artistLine.setVisibility( View.GONE );
                    if ( artistText != null ) artistText.setVisibility( View.GONE );
                }

                View albumHeadingText = trackInfoView.findViewById( R.id.album_heading );
                View albumLine = trackInfoView.findViewById( R.id.album_line );
                TextView albumText = (TextView)trackInfoView.findViewById( R.id.album_text );
                if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
                {
                    if ( albumHeadingText != null ) albumHeadingText.setVisibility( View.VISIBLE );
                    if ( albumLine != null ) albumLine.setVisibility( View.VISIBLE );
                    if ( albumText != null )
                    {
                        albumText.setText( trackInfoAlbum );
                        albumText.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if ( albumHeadingText != null ) albumHeadingText.setVisibility( View.GONE );
                    if ( albumLine != null ) albumLine.setVisibility( View.GONE );
                    if ( albumText != null ) albumText.setVisibility( View.GONE );
                }

                View yearHeadingText = trackInfoView.findViewById( R.id.year_heading );
                View yearLine = trackInfoView.findViewById( R.id.year_line );
                TextView yearText = (TextView)trackInfoView.findViewById( R.id.year_text );
                if ( trackInfoYear != null && trackInfoYear.length() > 0 )
                {
                    if ( yearHeadingText != null ) yearHeadingText.setVisibility( View.VISIBLE );
                    if ( yearLine != null ) yearLine.setVisibility( View.VISIBLE );
                    if ( yearText != null )
                    {
                        yearText.setText( trackInfoYear );
                        yearText.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if ( yearHeadingText != null ) yearHeadingText.setVisibility( View.GONE );
                    if ( yearLine != null ) yearLine.setVisibility( View.GONE );
                    if ( yearText != null ) yearText.setVisibility( View.GONE );
                }

                View shoutcastHeadingText = trackInfoView.findViewById( R.id.shoutcast_heading );
                View shoutcastLine = trackInfoView.findViewById( R.id.shoutcast_line );
                TextView shoutcastText = (TextView)trackInfoView.findViewById( R.id.shoutcast_text );
                if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
                {
                    if ( shoutcastHeadingText != null ) shoutcastHeadingText.setVisibility( View.VISIBLE );
                    if ( shoutcastLine != null ) shoutcastLine.setVisibility( View.VISIBLE );
                    if ( shoutcastText != null )
                    {
                        shoutcastText.setText( trackInfoShoutcast );
                        shoutcastText.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if ( shoutcastHeadingText != null ) shoutcastHeadingText.setVisibility( View.GONE );
                    if ( shoutcastLine != null ) shoutcastLine.setVisibility( View.GONE );
                    if ( shoutcastText != null ) shoutcastText.setVisibility( View.GONE );
                }

                View descriptionHeadingText = trackInfoView.findViewById( R.id.description_heading );
                View descriptionLine = trackInfoView.findViewById( R.id.description_line );
                TextView descriptionText = (TextView)trackInfoView.findViewById( R.id.description_text );
                if ( trackInfoDescription != null && trackInfoDescription.length() > 0 )
                {
                    if ( descriptionHeadingText != null ) descriptionHeadingText.setVisibility( View.VISIBLE );
                    if ( descriptionLine != null ) descriptionLine.setVisibility( View.VISIBLE );
                    if ( descriptionText != null )
                    {
                        descriptionText.setText( trackInfoDescription );
                        descriptionText.setVisibility( View.VISIBLE );

                        // Scroll to last scroll position:
                        ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if ( scrollView != null )
                        {
                            // Posted so the scroll runs after the dialog is laid out. Before
                            // layout the content has no height to scroll into.
                            scrollView.post( new Runnable() {

                                    public void run()
                                    {
                                        View restoredScrollView = trackInfoView.findViewById( R.id.scrollview );
                                        if (restoredScrollView != null)
                                            restoredScrollView.scrollTo( 0, trackInfoScrollY );
                                    }

                                } );
                        }
                    }
                }
                else
                {
                    if ( descriptionHeadingText != null ) descriptionHeadingText.setVisibility( View.GONE );
                    if ( descriptionLine != null ) descriptionLine.setVisibility( View.GONE );
                    if ( descriptionText != null ) descriptionText.setVisibility( View.GONE );
                }
            }
        }
        // If it's the getting-track-info dialog and there is an item to get, start
        // load:
        if ( id == 3 )
        {
            // A started lookup is stored in pendingLoader so onDestroy can cancel it.
            AudioItem item = pendingItem;
            // An asset waits for the playlist, which a recreated activity may still be loading;
            // PlaylistManagerReceiver shows this dialog again once it arrives.
            if ( item != null && ( playlist != null || ! item.isAsset() ) )
            {
                // If the item is a stream:
                if ( item.getSource().isLiveStream() )
                {
                    // Unless the last lookup of this stream failed:
                    if ( isNewUri(item.getUri()) )
                    {
                        // Get the stream info:
                        // A stream is fetched only when its URI is non-null and differs from
                        // lastFailedUri. Otherwise empty metadata makes the dialog show the item's
                        // own info.
                        Audio156601ItemErrorListener streamCallback = new Audio156601ItemErrorListener( this, item );
                        StreamInfoTask streamLoader = new StreamInfoTask( streamCallback );
                        pendingLoader = streamLoader;
                        streamLoader.execute( item.getUri() );
                    }
                    // Otherwise show the item's own info:
                    else
                    {
                        loadTrackInfo( item, StreamMetadata.empty() );
                    }
                }
                // If it's a file:
                else
                {
                    // Get track info directly from it:
                    Audio156601ItemInfoCallback fileCallback = new Audio156601ItemInfoCallback( this, item );
                    if ( item.isAsset() )
                    {
                        AssetInfoTask fileLoader = new AssetInfoTask( fileCallback );
                        pendingLoader = fileLoader;
                        try {
                            String fileName = item.getUri();
                            // A non-empty playlist folder is prefixed to the asset name; for
                            // example folder "music" and URI "a.mp3" open "music/a.mp3".
                            String folder = playlist.getFolder();
                            if ( folder != null && !"".equals(folder) )
                                fileName = folder + "/" + fileName;
                            fileLoader.execute(
                                getAssets().openFd(fileName) );
                        } catch (IOException e) {
                            // If the asset cannot be opened, the pending state is cleared and the
                            // error is reported through the handler.
                            e.printStackTrace();
                            
                            // Clean up pending stuff:
                            pendingLoader = null;
                            pendingItem = null;
                            
                            // Tell the user:
                            if ( handler != null )
                                handler.post( new TrackInfoErrorRunnable(this, item) );
                        }
                    }
                    else
                    {
                        RemoteMetadataTask loader = new RemoteMetadataTask( fileCallback );
                        pendingLoader = loader;
                        // Files that are not assets are read by their URI.
                        loader.execute( item.getUri() );
                    }
                }
            }
            else
            {
                // Tell the user:
                if ( handler != null )
                    handler.post( new NoTrackInfoRunnable(this) );
            }
        } 
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Check shuffle mode:
        MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
        if ( submenuItem != null )
        {
            SubMenu subMenu = submenuItem.getSubMenu();
            if ( subMenu != null )
            {
                MenuItem modeMenuItem = subMenu.findItem(
                    loadShuffleMode() == PlaylistMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on );
                if ( modeMenuItem != null )
                    modeMenuItem.setChecked( true );
            }
        }
        
        // Check repeat mode:
        submenuItem = menu.findItem(R.id.repeat_mode);
        if ( submenuItem != null )
        {
            SubMenu subMenu = submenuItem.getSubMenu();
            if ( subMenu != null )
            {
                RepeatMode mode = loadRepeatMode();
                
                int repeatMenuItemId = R.id.repeat_mode_off;
                switch ( mode )
                {
                    case OFF:
                        repeatMenuItemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        repeatMenuItemId = R.id.repeat_mode_single;
                        break;
                        
                    case ALL_TRACKS:
                        repeatMenuItemId = R.id.repeat_mode_all;
                        break;
                }
                
                MenuItem modeMenuItem = subMenu.findItem( repeatMenuItemId );
                if ( modeMenuItem != null )
                    modeMenuItem.setChecked( true );
            }
        }
        
        // Finish preparation as usual:
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart()
    {
        // Pass result along to super:
        super.onRestart();
        
        // If the playlist is expandable, reload it if needed:
        if ( playlistExpandable )
        {
            // An EXPANDED status triggers a fresh expansion. A SAVED one triggers a reload that
            // accepts a file up to one day old.
            LifecycleHelper.onRestart();
            
            // Check with PlaylistManager to see whether we need expanding
            // or loading:
            PlaylistStatus status = Audio156601_PlaylistManager.readStatus(this);
            
            // See if we need to expand playlist:
            if ( status == PlaylistStatus.EXPANDED )
            {
                // Reload playlist:
                expandPlaylist();
            }
            // Otherwise, see if we need to load playlist:
            else
                if ( status == PlaylistStatus.SAVED )
                {
                    // Reload playlist if the file exists and is newer than 1 day:
                    requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
                }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) 
    {
        // Let super do its work:
        super.onRestoreInstanceState( savedInstanceState );
        
        // Get list state:
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        
        super.onResume();
        
        // Restore list position:
        if ( listState != null )
        {
            // Applied once and then cleared, so later resumes keep the user's own scroll.
            getListView().onRestoreInstanceState( listState );
            listState = null;
        }
        
        // Note the lifecycle event:
        LifecycleHelper.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance()
    {
        // We are retaining configuration:
        retainingConfig = true;
        
        // Do rest as usual:
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState( Bundle instanceState )
    {
        // Give super the first crack at persisting state:
        super.onSaveInstanceState(instanceState);
      
        // Get pieces for restoring state:
        listState = getListView().onSaveInstanceState();
        instanceState.putParcelable("listState", listState);
        
        // Remember the item we're getting track info for:
        if ( pendingItem != null )
        {
            // Absent when no lookup is pending, and onCreate then reads null.
            instanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        // Save the last failed stream URI:
        instanceState.putString("LastBad7Html", lastFailedUri);
        
        // If we're showing track info, save scrollY:
        instanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ( showingTrackInfo && trackInfoView != null )
        {
            // Stash scroll position:
            View scrollView = trackInfoView.findViewById( R.id.scrollview );
            if ( scrollView != null )
            {
                // The scroll is taken from the live view only while the dialog is showing.
                // Otherwise no value is written, and onCreate falls back to 0.
                trackInfoScrollY = scrollView.getScrollY();
                instanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        
        // Save track info:
        instanceState.putString("TrackInfoTitle", trackInfoTitle);
        instanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        instanceState.putString("TrackInfoArtist", trackInfoArtist);
        instanceState.putString("TrackInfoYear", trackInfoYear);
        instanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        instanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Remember whether refresh was in progress or not:
        instanceState.putBoolean( "StartProgressWhenActionReady", progressPending );
        instanceState.putBoolean( "NeedRefreshAction", needRefresh );
        instanceState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
        
        // Make sure we keep the status text:
        instanceState.putString( "StatusText", statusText );
    }

    @Override
    protected void onStart()
    {
        super.onStart();
               
        // Note the lifecycle event:
        LifecycleHelper.onStart(this);
        
        // Set theme if changed:
        MenuHelper.updateActionBar( getSupportActionBar(), themeId );
        
        // Read stream mode preference:
        streamMode = PodcastPreferences.getPlayerType(this);
        
        // Bind to service if we haven't:
        if ( ! serviceConnected && ! bindRequested )
        {
            // Bind to AudioService:
            bindRequested = true;
            // Binds only when not connected and no bind is pending. playTrack may already have
            // started one, and onStop clears bindRequested again.
            Intent audioIntent = new Intent( "com.meldetec.teloletbusshd.audio.action.START", null,
                this, AudioService.class );
            audioIntent.putExtra( "com.meldetec.teloletbusshd.extra.PLAYER_TYPE", 0 );
            bindService( audioIntent, audioConnection, Context.BIND_AUTO_CREATE );
        }
        
        // Register for state change broadcasts from AudioService:
        if ( serviceReceiver == null )
        {
            // Each receiver is registered only while its field is null. onStop unregisters it and
            // sets it back to null, so registrations stay paired across start and stop.
            IntentFilter filter = new IntentFilter( "com.meldetec.teloletbusshd.broadcast.STATE_CHANGED" );
            filter.addAction( "com.meldetec.teloletbusshd.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            filter.addAction( "com.meldetec.teloletbusshd.broadcast.POSITION_CHANGED" );
            filter.addAction( "com.meldetec.teloletbusshd.broadcast.TRACK_CHANGED" );
            filter.addAction( "com.meldetec.teloletbusshd.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            serviceReceiver = new AudioServiceReceiver(this);
            if ( serviceReceiver != null )
                registerReceiver( serviceReceiver, filter );
        }
        
        // Register for state change broadcasts from SetRingtoneService:
        if ( ringtoneReceiver == null )
        {
            IntentFilter filter = new IntentFilter( "com.meldetec.teloletbusshd.SetRingtoneService.RINGTONE_SET" );
            filter.addAction( "com.meldetec.teloletbusshd.SetRingtoneService.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            ringtoneReceiver = new SetRingtoneReceiver(this);
            if ( ringtoneReceiver != null )
                registerReceiver( ringtoneReceiver, filter );
        }
        
        // Register for state change broadcasts from PlaylistManager:
        if ( playlistReceiver == null )
        {
            IntentFilter filter = new IntentFilter(
                "com.meldetec.teloletbusshd.Audio156601.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            filter.addAction( "com.meldetec.teloletbusshd.Audio156601.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            filter.addAction( "com.meldetec.teloletbusshd.Audio156601.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            filter.addAction( "com.meldetec.teloletbusshd.Audio156601.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            filter.addAction( "com.meldetec.teloletbusshd.Audio156601.PlaylistManager.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            playlistReceiver = new PlaylistManagerReceiver(this);
            if ( playlistReceiver != null )
                registerReceiver( playlistReceiver, filter );
        }
        
        // Update the seek bar, if we're onscreen:
        updateSeekBar();
    }

    /**
     * An expandable playlist is saved on stop unless the manager is already saving or expanding,
     * so a second save is not started on top of one in progress.
     */
    @Override
    protected void onStop()
    {
        // Finish stopping as usual:
        super.onStop();
        
        // If we're expandable:
        if ( playlistExpandable && 
            // If PlaylistManager is not saving or expanding:
            !Audio156601_PlaylistManager.isSavingOrExpanding(this) )
            // Have PlaylistManager save to JSON for later:
            savePlaylist();
        
        // Terminate any running task:
        if ( pendingTask != null )
        {
            // Cancelled with interruption allowed, and the reference is dropped so a later stop
            // does not cancel it twice.
            pendingTask.cancel(true);
            pendingTask = null;
        }
        
        // If we're still bound or a bind was requested:
        if ( serviceConnected || bindRequested )
        {
            // Unbind from service:
            unbindService(audioConnection);
            // Both flags are reset so the next onStart binds again.
            serviceConnected = false;
            bindRequested = false;
        }
        
        // If we're still registered for broadcasts:
        if ( serviceReceiver != null )
        {
            // Unregister us:
            unregisterReceiver( serviceReceiver );
            serviceReceiver = null;
        }
        if ( ringtoneReceiver != null )
        {
            // Unregister us:
            unregisterReceiver( ringtoneReceiver );
            ringtoneReceiver = null;
        }
        if ( playlistReceiver != null )
        {
            // Unregister us:
            unregisterReceiver( playlistReceiver );
            playlistReceiver = null;
        }
        
        // Forget the title view and seek bar (but not time current):
        trackTitleView = null;
        // Dropped so setTrackTitle and updateSeekBar look these views up again after a restart.
        seekBar = null;
        
        // Stop showing any refresh progress:
        hideRefreshProgress();
        
        // Record event:
        LifecycleHelper.onStop(this);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    // Create a new track sharing Intent:
    private Intent buildShareIntent()
    {
        String toShare = "";
        
        if ( audioService != null && audioService.isPrepared() )
        {
            String title = audioService.getNowPlayingText();
            // The service's now-playing text is used unless it is the no-track text. Its URI is
            // appended when present.
            if ( title != null && title.length() > 0 &&
                !title.equals(getString(R.string.no_track)) )
                toShare = getString(R.string.listening_to, title);
            AudioItem audioItem = audioService.getCurrentItem();
            if ( audioItem != null && audioItem.isStation() )
            {
                if ( toShare.length() > 0 )
                    toShare += " ";
                toShare += audioItem.getUri();
            }
        }
        else
        {
            // With no track in the service, the playlist's current item is described instead. The
            // final fallback is the app title.
            if ( playlist != null && playlist.getCurrentIndex() != -1 )
                toShare = describeItem( playlist.getCurrentItem() );
        }
        
        if ( toShare.length() == 0 )
            toShare = getString(R.string.listening_to,
                MenuHelper.getAppName(this, themeId));
        
        // Create an intent to share current position:
        Intent shareIntent = new Intent( Intent.ACTION_SEND );
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, toShare);
        
        return shareIntent;
    }

    // Indeterminate refresh indicator:
    private void showRefreshProgress()
    {
        // Before the menu item exists, the request is remembered and onCreateOptionsMenu shows it.
        if ( refreshMenuItem != null )
        {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        }
        else
            progressPending = true;
    }

    // Hide progress:
    void hideRefreshProgress()
    {
        // Clear progress if we're showing:
        if ( refreshMenuItem != null )
            refreshMenuItem.setActionView(null);
        
        // Let go of pending progress:
        progressPending = false;
    }

    // Save the playlist:
    void savePlaylist()
    {
        Intent intent = new Intent( "com.meldetec.teloletbusshd.Audio156601.PlaylistManager.action.SAVE",
            null, this, Audio156601_PlaylistManager.class );
        intent.putExtra( "com.meldetec.teloletbusshd.PlaylistManager.extra.FILENAME", "Audio156601_playlist.json" );
        // Set before the service starts so the manager already has this playlist when the SAVE
        // intent arrives.
        Audio156601_PlaylistManager.setCurrentPlaylist( playlist );
        startService( intent );
    }

    // Update the seek bar and timers:
    void updateSeekBar()
    {
        // Locate the control:
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if ( seekBar != null )
        {
            // Update time controls from audio service:
            if ( audioService != null && isPlayingThisPlaylist() )
            {
                // Enabled only while the service plays this playlist; the else branch disables it
                // so a drag cannot seek a track from another list.
                seekBar.setEnabled(true);
                if ( audioService.isPrepared() )
                {
                    // The bar's range is the service duration, and its progress is set from
                    // getPosition.
                    seekBar.setMax( audioService.getDuration() );
                    if ( trackTitleView == null )
                        setTrackTitle( audioService.getNowPlayingText() );
                    int pos = audioService.getPosition();
                    // A position of -1 means none is known and shows as 0:00. A duration of -1
                    // below is handled the same way.
                    if ( pos != -1 )
                    {
                        seekBar.setProgress(pos);
                        setTimeCurrent(
                            TimeFormatter.format(pos));                        
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");                        
                    }
                    int duration = audioService.getDuration();
                    if ( duration != -1 )
                        setTimeTotal(
                            TimeFormatter.format(duration));
                    else
                        setTimeTotal("0:00");
                    
                    // If the item is playing:
                    if ( audioService.isPlaying() )
                        seekBar.postDelayed( progressUpdater, 1000 );
                }
                else
                    seekBar.setProgress(0);
                // The listener is replaced on every call, so only one is ever attached.
                seekBar.setOnSeekBarChangeListener(
                    new OnSeekBarChangeListener() {
    
                        public void onProgressChanged(SeekBar bar,
                            int progress, boolean fromUser)
                        {
                        }
    
                        public void onStartTrackingTouch(SeekBar bar)
                        { 
                            // While dragging, the time reads 0:00 and the progress helper blinks
                            // it until the touch ends.
                            setTimeCurrent("0:00");
                            startProgressBlink();
                        }
    
                        public void onStopTrackingTouch(SeekBar bar)
                        {
                            if ( audioService != null )
                            {
                                // The one-second updater is rescheduled only if the service is
                                // still playing.
                                if ( audioService.isPlaying() )
                                    bar.postDelayed( progressUpdater, 1000 );
                                if ( trackTitleView == null )
                                    setTrackTitle( audioService.getNowPlayingText() );
                                // Progress counts milliseconds, as the bar's range is the
                                // service duration.
                                int progress = bar.getProgress();
                                setTimeCurrent(
                                    TimeFormatter.format(progress));
                                audioService.seekTo( progress );
                                BaseAdapter adapter = (BaseAdapter)getListAdapter();
                                if ( adapter != null )
                                    adapter.notifyDataSetChanged();
                                // showCurrentTime stops the blinking and makes the time visible
                                // again.
                                showCurrentTime();
                            }
                        } 
                    }
                );
                
                // The buttons are updated last, after the track data above.
                updatePlayPauseButtons( audioService.isPlaying() );
            }
            else
                seekBar.setEnabled(false);
        }
    }

    // AudioCache broadcast receiver:
    public class AudioCacheServiceReceiver
        extends BroadcastReceiver
    {
        // The audio activity we broadcast to:
        Audio156601 audio;
        
        public AudioCacheServiceReceiver( Audio156601 audio )
        {
            this.audio = audio;
        }
        
        @Override
        public void onReceive( Context context, Intent intent )
        {
            // Cache broadcasts need no handling here.
        }

    }

    // Receive broadcasts from PlaylistManager:
    public class PlaylistManagerReceiver
        extends BroadcastReceiver
    {

        // The audio controller:
        private final Audio156601 audio;
        
        public PlaylistManagerReceiver( final Audio156601 audio )
        {
            this.audio = audio;
        }
        
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            
            // If PlaylistManager has loaded the playlist:
            if ( "com.meldetec.teloletbusshd.Audio156601.PlaylistManager.broadcast.PLAYLIST_LOADED"
                .equals( action ) )
            {
                // Hand the playlist to the service only if it is bound and
                // not playing another playlist:
                boolean thisPlaylist = true;
                // && binds tighter than ||, so this is false when no service is bound, or when the
                // service holds a different playlist. A service holding no playlist at all counts
                // as this one. It is worked out before playlist is replaced below, so it compares
                // against the previous instance.
                if ( audioService == null || audioService.getPlaylist() != null &&
                    !audioService.getPlaylist().matches(playlist) )
                    thisPlaylist = false;
                
                // Get current modes:
                RepeatMode repeatMode = loadRepeatMode();
                PlaylistMode shuffleMode = loadShuffleMode();
                
                // Get loaded playlist instance:
                Playlist loadedPlaylist = Audio156601_PlaylistManager.getCurrentPlaylist();
                if ( loadedPlaylist != null )
                {
                    playlist = loadedPlaylist;
                    
                    // The modes were read from preferences before the swap and are applied to the
                    // loaded instance, so the user's last choice wins over anything the file held.
                    playlist.setRepeatMode( repeatMode );
                    playlist.setPlaylistMode( shuffleMode );
                    // applyPlaylist runs before the adapter refresh, so the current index it
                    // copies from the service is already set when the rows are drawn.
                    applyPlaylist( playlist );
                    // Start a track-info fetch that waited for the playlist:
                    if ( pendingItem != null && pendingLoader == null )
                        showDialog( 3 );
                    
                    updateListAdapter( getListView() );
                    
                    // Fix all displayed shuffle & repeat modes:
                    restoreModes();

                    // Save modified playlist back to file:
                    savePlaylist();
                    
                    // Skipped when another playlist is playing, so loading this list never takes
                    // over that playback.
                    if ( thisPlaylist )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.syncPlaylist();
                    }
                    
                    updateSeekBar();
                    // A paused track from this playlist starts the time blinking. updateSeekBar
                    // above schedules updates only while playing.
                    if ( audioService != null && isPlayingThisPlaylist() &&
                        audioService.getState() == PlayerState.Paused )
                        startProgressBlink();
                }
            }
            // If playlist was not loaded:
            else
                if ( "com.meldetec.teloletbusshd.Audio156601.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action) )
                {
                    // Expand playlist:
                    expandPlaylist();
                }
            // If playlist was expanded:
            else
                if ( "com.meldetec.teloletbusshd.Audio156601.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action) )
                {
                    // Hand the playlist to the service only if it is bound and
                    // not playing another playlist:
                    boolean thisPlaylist = true;
                    // Same rule as for a load: false when unbound or when the service holds
                    // another playlist, checked before playlist is replaced.
                    if ( audioService == null || audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().matches(playlist) )
                        thisPlaylist = false;
                    
                    // Get current modes:
                    RepeatMode repeatMode = loadRepeatMode();
                    PlaylistMode shuffleMode = loadShuffleMode();
                    
                    // Get loaded playlist instance:
                    Playlist loadedPlaylist = Audio156601_PlaylistManager.getCurrentPlaylist();
                    if ( loadedPlaylist != null )
                    {
                        playlist = loadedPlaylist;
                        
                        playlist.setRepeatMode( repeatMode );
                        playlist.setPlaylistMode( shuffleMode );
                        applyPlaylist( playlist );
                        // Start a track-info fetch that waited for the playlist:
                        if ( pendingItem != null && pendingLoader == null )
                            showDialog( 3 );
                        
                        updateListAdapter( getListView() );
                        
                        // Fix all displayed shuffle & repeat modes:
                        restoreModes();
                        
                        if ( thisPlaylist )
                        {
                            audioService.setPlaylist( playlist );
                            audioService.syncPlaylist();
                        }
                    }
                    
                    // Dismiss the refresh progress:
                    hideRefreshProgress();
                }
            // If there was an error:
            else
                if ( "com.meldetec.teloletbusshd.Audio156601.PlaylistManager.broadcast.ERROR".equals(action) )
                {
                    String statusString =
                        intent.getStringExtra("com.meldetec.teloletbusshd.PlaylistManager.extra.STATUS");
                    if ( statusString != null )
                    {
                        // Get the status:
                        PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                        // valueOf above throws IllegalArgumentException for a status name with no
                        // matching constant. Only ERROR_EXPANDING clears the refresh spinner;
                        // other statuses leave the screen as it is.
                        switch ( status )
                        {
                            case ERROR_EXPANDING:
                                // Dismiss the refresh progress:
                                hideRefreshProgress();
                                break;
                                
                            default:
                                break;
                        }
                    }
                }
        }

    }

    // Receive broadcasts from AudioService:
    public class AudioServiceReceiver
        extends BroadcastReceiver
    {

        // The audio controller:
        final private Audio156601 audio;
        
        // Instantiate give audio controller:
        public AudioServiceReceiver( final Audio156601 audio )
        {
            this.audio = audio;
        }
        
        @Override
        public void onReceive( Context context, Intent intent )
        {
            // All four broadcasts are ignored unless the service's playlist is the one shown here,
            // so playback of another list never touches this title or seek bar.
            String action = intent.getAction();
            
            // Ignore broadcasts unless we're playing this playlist:
            if ( audio.isPlayingThisPlaylist() )
            {
                // If audio service changed state:
                if ( "com.meldetec.teloletbusshd.broadcast.STATE_CHANGED".equals(action) )
                {
                    String stateName = intent.getStringExtra("com.meldetec.teloletbusshd.extra.STATE");
                    
                    // Process the state:
                    PlayerState status = PlayerState.valueOf(stateName);
                    // valueOf throws if the STATE extra is missing or names no PlayerState
                    // constant, so STATE_CHANGED must always carry it.
                    switch ( status )
                    {
                        // Cue track is preparing:
                        case Preparing:
                            // Tell user we're getting ready:
                            if ( audio.audioService != null )
                                audio.setTrackTitle( audio.audioService.getNowPlayingText() );
                            // true keeps only the pause button visible while preparing, so the
                            // user can pause before playback starts.
                            audio.updatePlayPauseButtons( true );
                            audio.showCurrentTime();
                            
                            // Reset the seekbar:
                            if ( audio.seekBar != null )
                                audio.seekBar.setProgress(0);
                            audio.setTimeCurrent("0:00");
                            break;
                            
                        case Stopped:

                            // Clear the seek bar and time:
                            audio.resetSeekBar();
                            
                            // After a stop only the play button is shown and blinking ends. The
                            // title is blanked below unless it already reads the no-track text.
                            audio.updatePlayPauseButtons( false );
                            audio.showCurrentTime();
                            
                            // Clear status string unless it already shows "no track":
                            if ( audio.statusText != null &&
                                !audio.statusText.equals(audio.getString(R.string.no_track)) )
                                audio.setTrackTitle( "" );
                            
                            break;
                                
                        case Playing:
                            audio.updateSeekBar();
                            
                            audio.updatePlayPauseButtons( true );
                            audio.showCurrentTime();
                            break;
                                
                        case Paused:
                            audio.updatePlayPauseButtons( false );

                            // On pause the progress helper starts blinking the current time.
                            audio.startProgressBlink();
                            break;
                                
                        default:
                            break;
                    }
  
                    // Mark the list item as changed:
                    BaseAdapter adapter = (BaseAdapter)audio.getListAdapter();
                    // Rows are redrawn on every state change so each row's marker follows the
                    // service.
                    if ( adapter != null )
                        adapter.notifyDataSetChanged();
                }
                // The audio service changed playback position:
                else
                    if ( "com.meldetec.teloletbusshd.broadcast.POSITION_CHANGED".equals(action) )
                    {
                        // Update seek progress and text info:
                        if ( audio.seekBar != null )
                        {
                            int seekPosition = intent.getIntExtra(
                                "com.meldetec.teloletbusshd.extra.SEEK_POSITION", 0 );
                            // One extra value drives both the bar and the time text, so both use
                            // its unit.
                            audio.seekBar.setProgress( seekPosition );
                                String timeText = TimeFormatter.format(seekPosition);
                                audio.setTimeCurrent( timeText );
                        }
                    }
                    else
                        // The now-playing text changed:
                        if ( "com.meldetec.teloletbusshd.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) )
                        {
                            String nowPlaying = audio.getString(R.string.no_track);
                            String nowPlayingText =
                                intent.getStringExtra("com.meldetec.teloletbusshd.extra.NOW_PLAYING_TEXT");
                            // A missing or empty extra falls back to the no-track text. While
                            // stopped, non-empty text is replaced by an empty title unless the
                            // title already reads no-track, matching the Stopped case above.
                            if ( nowPlayingText != null && nowPlayingText.length() != 0 )
                            {
                                nowPlaying = nowPlayingText;
                                if ( audio.audioService != null &&
                                    audio.audioService.getState() == PlayerState.Stopped )
                                {
                                    if ( audio.statusText != null &&
                                        !audio.statusText.equals(audio.getString(R.string.no_track)) )
                                        nowPlaying = "";
                                }
                            }
                            audio.setTrackTitle( nowPlaying );
                        }
                    // Problem:
                    else
                        if ( "com.meldetec.teloletbusshd.broadcast.ERROR".equals(action) )
                        {
                            String errorMessage =
                                intent.getStringExtra("com.meldetec.teloletbusshd.extra.ERROR_MESSAGE");
                            // Only a present message replaces the title; without the extra the
                            // current title stays.
                            if ( errorMessage != null ) 
                                audio.setTrackTitle( errorMessage );
                        }
            }
        }

    }

    // Receive broadcasts from SetRingtoneService:
    public class SetRingtoneReceiver
        extends BroadcastReceiver
    {

        // The audio controller:
        private final Audio156601 audio;
        
        public SetRingtoneReceiver( final Audio156601 audio )
        {
            this.audio = audio;
        }
        
        @Override
        public void onReceive( Context context, Intent intent )
        {
            // Neither result needs handling here.
        }

    }

}
