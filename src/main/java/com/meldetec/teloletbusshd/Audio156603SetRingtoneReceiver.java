/*
 * Holds the Audio156603 passed to its constructor in a final field. onReceive only reads the
 * intent's action, and any action other than the two named ones falls through both checks.
 */
package com.meldetec.teloletbusshd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Listens for SetRingtoneService's RINGTONE_SET and ERROR broadcasts. Both are accepted, and
 * neither changes the activity.
 */
public class Audio156603SetRingtoneReceiver extends BroadcastReceiver
{
	final Audio156603 activity;
	
	public Audio156603SetRingtoneReceiver(Audio156603 activity)
	{
		this.activity = activity;
	}
	
	@Override
    public void onReceive(Context context, Intent intent)
    {
		// The action may be null; calling equals on the constant keeps the checks from throwing.
		String action = intent.getAction();
		
    	if("com.meldetec.teloletbusshd.SetRingtoneService.RINGTONE_SET".equals(action))
    	{
    		// Nothing to do
    	}
    	
    	else if("com.meldetec.teloletbusshd.SetRingtoneService.ERROR".equals(action))
    	{
    		// Nothing to do
    	}
    }
}
