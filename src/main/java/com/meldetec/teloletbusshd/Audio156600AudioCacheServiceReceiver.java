/*
 * Keeps a package-visible Audio156600 reference alongside an onReceive with an empty body, so no
 * intent delivered here has any effect.
 */
package com.meldetec.teloletbusshd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives cache service broadcasts but takes no action on them.
 */
public class Audio156600AudioCacheServiceReceiver extends BroadcastReceiver {

    Audio156600 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
        // cache service broadcasts need no handling here
    }
}
