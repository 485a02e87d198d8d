/*
 * Runs in the background to reconcile each playlist item's cache-service entry with the current
 * network settings and player state, then refreshes the list adapter on the UI thread if anything
 * changed. With a player service bound, it also re-queues pending downloads, stops entries that
 * are no longer playing and mirrors the player's playing, streaming or paused state onto the
 * current item. Without one, it only clears cached flags. The Boolean returned by doInBackground
 * is what tells onPostExecute whether to refresh.
 */
package com.meldetec.teloletbusshd;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Makes sure the cache manager reflects the current music cache.
 */
final class CacheSyncTask extends AsyncTask {
    
    /**
     * Has no constructor or final modifier, so it must be assigned before execute, because
     * doInBackground dereferences it immediately.
     */
    Audio156603 audio;
    
    @Override
    protected final Object doInBackground(Object[] params) {
        boolean dataChanged = false;
        // If either the playlist or the cache service is missing, nothing is touched and the
        // result is false.
        if (audio.playlist != null && audio.audioCacheService != null) {
            // Settings are read once, so every item in this pass is judged against the same
            // snapshot.
            boolean cachingAllowed = NetworkUtil.isCachingAllowed();
            boolean networkStreamingAllowed = NetworkUtil.isStreamingAllowed();

            if (audio.audioService != null) {
                // When the service plays a different list, nowPlaying is the empty item, so no
                // item counts as in use and none gets mirrored.
                boolean sameList = audio.playlist.matches(audio.audioService.getPlaylist());
                AudioItem nowPlaying = sameList ? audio.audioService.getCurrentItem() : AudioItem.empty();

                // Synchronize cache download queue with state of each item in media player
                for (int i = 0, n = audio.playlist.size(); i < n && !isCancelled(); i++) {
                    AudioItem item = audio.playlist.getItem(i);
                    // Null entries are skipped, and the loop condition stops early once the task
                    // is cancelled.
                    if (item == null) continue;
                    
                    String itemName = item.getUri();
                    boolean inUse = AudioItem.isSame(item, nowPlaying);
                    
                    // Remove items we should no longer keep and update items with new states
                    if (audio.audioCacheService.contains(itemName)) {
                        // File exists in cache queue
                        CacheItem cacheEntry = audio.audioCacheService.getItem(itemName);
                        
                        // Handle removal from cache
                        if (cacheEntry.isCached()) {
                            boolean canCache;
                            // Both conditions are needed. For example, if caching is allowed but
                            // audio.isCached returns false for this uri, canCache is false and the
                            // entry's cached flag is cleared.
                            if (cachingAllowed && audio.isCached(itemName)) {
                                canCache = true;
                            } else {
                                canCache = false;
                            }
                            if (!canCache) { // Update based on current settings
                                audio.audioCacheService.setCached(itemName, false);
                                dataChanged = true;
                            }
                        }
                        
                        DownloadStatus state = cacheEntry.getStatus();
                        // A QUEUED entry is re-requested only for cacheable remote items. When
                        // streaming is not allowed, a QUEUED entry also fails the else-if and is
                        // left unchanged.
                        if (networkStreamingAllowed && state == DownloadStatus.QUEUED) {
                            // Queue online items that have no local file
                            if (item.isCacheable() && !item.getSource().isLocal()) {
                                audio.audioCacheService.requestDownload(item.getUri(), false, false);
                            }
                        } else if ((state == DownloadStatus.PLAYING || state == DownloadStatus.STREAMING)
                                && (!sameList || !inUse)) {
                            // Item is no longer the one being played
                            audio.audioCacheService.setStatus(itemName, DownloadStatus.STOPPED);
                            // This reset applies only to items not in use, so the current item is
                            // never stopped here and then set again below.
                            dataChanged = true;
                        }
                    }

                    // Mirror the player's state on the item being played
                    if (sameList && inUse) {
                        // Streaming is checked only while playing, and STREAMING takes precedence
                        // over PLAYING.
                        if (audio.audioService.isPlaying()) {
                            if (audio.audioService.isStreaming()) {
                                audio.audioCacheService.setStatus(itemName, DownloadStatus.STREAMING);
                                dataChanged = true;
                            } else {
                                audio.audioCacheService.setStatus(itemName, DownloadStatus.PLAYING);
                                dataChanged = true;
                            }
                        } else if (audio.audioService.isPaused()) {
                            // If the player is neither playing nor paused, the current item's
                            // status is left as it was.
                            audio.audioCacheService.setStatus(itemName, DownloadStatus.PAUSED);
                            dataChanged = true;
                        }
                    }
                }
            } else {
                // Handle items in cache
                for (int i = 0, n = audio.playlist.size(); i < n && !isCancelled(); i++) {
                    // This branch repeats only the cached-flag cleanup, because without a player
                    // there is no playback state to mirror.
                    AudioItem item = audio.playlist.getItem(i);
                    if (item == null) continue;

                    String itemName = item.getUri();
                    
                    // Remove items we should no longer keep
                    if (audio.audioCacheService.contains(itemName)) {
                        // File exists in cache queue
                        CacheItem cacheEntry = audio.audioCacheService.getItem(itemName);
                        // Handle removal from cache
                        if (cacheEntry.isCached()) {
                            boolean canCache;
                            if (cachingAllowed && audio.isCached(itemName)) {
                                canCache = true;
                            } else {
                                canCache = false;
                            }
                            if (!canCache) { // Update based on current settings
                                audio.audioCacheService.setCached(itemName, false);
                                dataChanged = true;
                            }
                        }
                    }
                }
            }
        }
        // Boxed because the raw AsyncTask passes results as Object; onPostExecute unboxes it.
        return new Boolean(dataChanged);
    }

    /**
     * AsyncTask calls onCancelled instead of onPostExecute after a cancel, so a cancelled run
     * never refreshes the list.
     */
    @Override
    protected final void onCancelled() {}

    @Override
    protected final void onPostExecute(Object result) {
        Boolean dataChanged = (Boolean)result;
        // isCancelled is checked again to cover a cancel that arrives after doInBackground
        // finishes.
        if (!isCancelled() && dataChanged.booleanValue()) {
            // The cast requires the activity's list adapter to be a BaseAdapter.
            BaseAdapter adapter = (BaseAdapter)audio.getListAdapter();
            if (null != adapter) adapter.notifyDataSetChanged();
        }
    }
    
}
