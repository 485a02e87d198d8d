/*
 * Keeps a package-visible Audio156603 reference next to an empty onReceive, so any intent
 * delivered here has no effect at all.
 */
package com.meldetec.teloletbusshd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver holding an Audio156603 in its activity field; received intents change
 * nothing.
 */
public class Audio156603AudioCacheServiceReceiver extends BroadcastReceiver
{
	Audio156603 activity;

    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
}
