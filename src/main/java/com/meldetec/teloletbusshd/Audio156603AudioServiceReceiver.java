/*
 * Keeps Audio156603's player controls in step with the audio service. State changes set the
 * play/pause buttons, the seek bar, the current time and its blinking, and position changes move
 * the bar and the time. Now-playing text sets the title, and errors show their message. Nothing
 * happens unless the activity reports its playlist as the active one. The blinking is driven
 * directly through the activity's progressHelper and timeCurrent.
 */
package com.meldetec.teloletbusshd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio156603AudioServiceReceiver extends BroadcastReceiver
{
	/**
	 * Final and set in the constructor. The activity fields read below (audioService, seekBar,
	 * progressHelper, timeCurrent, statusText) may each be null and are checked before use.
	 */
	final Audio156603 activity;
	
	public Audio156603AudioServiceReceiver(Audio156603 activity)
	{
		this.activity = activity;
	}

	@Override
    public void onReceive(Context context, Intent intent)
    {
    	// A null or unknown action matches none of the branches and changes nothing.
    	String action = intent.getAction();
    	
    	// Broadcasts are ignored unless the service plays this activity's playlist, so updates for
    	// another list never touch these controls.
    	if(activity.isPlaylistActive()) {
	    	// Service broadcasting state change
	        if("com.meldetec.teloletbusshd.broadcast.STATE_CHANGED".equals(action))
	        {
	        	String stateName = intent.getStringExtra("com.meldetec.teloletbusshd.extra.STATE");
	        	
	        	// valueOf throws if the state extra is missing or names no PlayerState.
	        	PlayerState state =
	        			PlayerState.valueOf(stateName);
	
	        	// valueOf has already thrown on bad input, so the switch sees only real states.
	        	// Preparing and Stopped both zero the bar and the time.
	        	switch(state)
	        	{
		        	case Preparing:
			        	if(activity.audioService != null) {
			        		activity.setTrackTitle(activity.audioService.getNowPlayingText());
			        	}
		        		
		        		activity.updatePlayPauseButtons(true);
	    	    	
		        		// Preparing, playing and stopped all end the blinking of the current time
		        		// and make it visible. Only paused starts the blinking.
		        		if(activity.progressHelper != null && activity.timeCurrent != null) {
		        			activity.progressHelper.stop();
		        			activity.timeCurrent.setVisibility(View.VISIBLE);
		        		}

			        	if(activity.seekBar != null) {
				        	activity.seekBar.setProgress(0);
			        	}
			        	activity.setTimeCurrent("0:00");
			        	break;
	        		
	            	case Playing:
       	        		// Playing takes the bar position from updateSeekBar instead of zeroing it.
       	        		activity.updateSeekBar();
       	        		activity.updatePlayPauseButtons(true);
       	        		
       	    	    	if(activity.progressHelper != null && activity.timeCurrent != null) {
       	    	    		activity.progressHelper.stop();
       	    	    		activity.timeCurrent.setVisibility(View.VISIBLE);
       	    	    	}
			        	break;
	
	            	case Paused:
    	    				activity.updatePlayPauseButtons(false);

    	    				// Paused starts the blink without checking timeCurrent and leaves its
    	    				// visibility as it is; the next state other than paused makes it
    	    				// visible again.
    	    				if(activity.progressHelper != null) {
    	    					activity.progressHelper.start();
    	    				}
			        	break;
	            	
	            	case Stopped:
			        	// When the field is still null, the view is looked up from the layout.
			        	// findViewById gives null if no such view exists, and the null check below
			        	// covers that.
			        	if(activity.seekBar == null) {
			        		activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
			        	}
			        	
	    	        	if(activity.seekBar != null) {
	    	        		activity.seekBar.setProgress(0);
	    	        	}
			        	activity.setTimeCurrent("0:00");
			        	
			        	activity.updatePlayPauseButtons(false);

    	    	    	if(activity.progressHelper != null && activity.timeCurrent != null) {
    	    	    		activity.progressHelper.stop();
    	    	    		activity.timeCurrent.setVisibility(View.VISIBLE);
    	    	    	}
			            	
			            	// On stop the title is cleared, unless it is already unset or shows
			            	// the no_track text.
			            	if(activity.statusText == null || activity.statusText.equals(activity.getString(R.string.no_track))) {
				        	}
		    	        	else
		    	        	{
				        		activity.setTrackTitle("");
		    	        	}
	            	break;
	            	
	            	default:
	            		break;
	        	}
	        	
	        	// Tell the list to redraw
				BaseAdapter adapter =
						(BaseAdapter) activity.getListAdapter();
				// Every state change redraws the rows so they reflect the new player state.
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
	        }
	        
	        // Service broadcasting position change
	        else if("com.meldetec.teloletbusshd.broadcast.POSITION_CHANGED".equals(action)) {
	        	// Position broadcasts are dropped while the seek bar field is null; of these
	        	// branches, only the Stopped case fills it in.
	        	if(activity.seekBar != null) {
		        	// A missing position extra reads as 0.
		        	int seekPosition = intent.getIntExtra("com.meldetec.teloletbusshd.extra.SEEK_POSITION", 0);
		        	activity.seekBar.setProgress(seekPosition);
       	    		activity.setTimeCurrent(TimeFormatter.format(seekPosition));
	        	}
	        }
	        
	        // Service broadcasting now playing change
	        else if("com.meldetec.teloletbusshd.broadcast.NOW_PLAYING_TEXT_CHANGED"
	        		.equals(action))
	        {
	        	String nowPlayingText =
	        			intent.getStringExtra("com.meldetec.teloletbusshd.extra.NOW_PLAYING_TEXT");
	
	        	// Null or empty text shows the no_track string instead of a blank title.
	        	if(nowPlayingText == null || nowPlayingText.length() == 0) {
	        		nowPlayingText = activity.getString(R.string.no_track);
	        	}
	        	else {
	            	// While the player is stopped, incoming text is blanked if the title already
	            	// shows something other than no_track.
	            	if(activity.audioService != null && activity.audioService.getState() == PlayerState.Stopped
	            			&& activity.statusText != null
	            			&& !activity.statusText.equals(activity.getString(R.string.no_track))) {
	            		nowPlayingText = "";
	            	}
	        	}
			    // Example: while stopped with the title showing a track name, new text becomes an
			    // empty title. With the title at no_track, the new text is shown.
			    activity.setTrackTitle(nowPlayingText);
	        }
	        
	        // Something bad happened with the service
	        else if("com.meldetec.teloletbusshd.broadcast.ERROR"
	        		.equals(action))
	        {
	        	// A null message leaves the title unchanged.
	        	String errorMessage = intent.getStringExtra("com.meldetec.teloletbusshd.extra.ERROR_MESSAGE");
	        	if(errorMessage != null)
	        	{
	        		activity.setTrackTitle(errorMessage);
	        	}
	        }
    	}
    }
}
