/*
 * Background pass that brings the cache service's per-URL records for the Audio156600 playlist in
 * line with playback and storage, and reports whether any record changed. Each item has its cached
 * flag cleared when the copy can't be reached; with the audio service bound, queued downloads are
 * also requested, stale playing or streaming marks are reset, and the current item gets its live
 * status. onPostExecute refreshes the list adapter on the UI thread only when the pass reported a
 * change.
 */
package com.meldetec.teloletbusshd;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTask extends AsyncTask
{
  /**
   * Assigned by the caller before execute; doInBackground dereferences it at once.
   */
  Audio156600 audio;

  @Override
  protected final Object doInBackground(Object[] params)
  {
    boolean changed;
    // Without a playlist or a cache service, nothing is checked and false is returned, so no list
    // refresh follows.
    if ((this.audio.playlist != null) && (this.audio.cacheService != null))
    {
      // Read once per run. When storage is unavailable, every cached flag is cleared without
      // calling isCachedLocally.
      boolean storageAvailable = NetworkUtil.isCachingAllowed();
      boolean downloadAllowed = NetworkUtil.isStreamingAllowed();
      if (this.audio.audioService != null)
      {
        boolean samePlaylist = this.audio.playlist.matches(this.audio.audioService.getPlaylist());
        // currentItem falls back to AudioItem.empty() when the service holds another playlist, and
        // the status stamping below also requires samePlaylist.
        AudioItem currentItem = samePlaylist ? this.audio.audioService.getCurrentItem() : AudioItem.empty();
        int count = this.audio.playlist.size();
        changed = false;
        // isCancelled is checked before each item, so a cancel stops the pass between items;
        // changes already made stay in the cache service.
        for (int i = 0; (i < count) && (!isCancelled()); i++)
        {
          AudioItem item = this.audio.playlist.getItem(i);
          if (item != null)
          {
            String url = item.getUri();
            boolean isCurrent = AudioItem.isSame(item, currentItem);
            if (this.audio.cacheService.contains(url))
            {
              CacheItem cacheItem = this.audio.cacheService.getItem(url);
              // clear the cached flag when the cached copy can no longer be reached
              if ((cacheItem.isCached()) && (!(storageAvailable && this.audio.isCachedLocally(url))))
              {
                this.audio.cacheService.setCached(url, false);
                changed = true;
              }
              DownloadStatus status = cacheItem.getStatus();
              // Requesting a queued download does not set changed, so this alone causes no list
              // refresh; with downloads disallowed, a QUEUED entry falls through to the next test
              // and matches neither status.
              if ((downloadAllowed) && (status == DownloadStatus.QUEUED))
              {
                if ((item.isCacheable()) && (!item.getSource().isLocal()))
                  this.audio.cacheService.requestDownload(item.getUri(), false, false);
              }
              else if (((status == DownloadStatus.PLAYING) || (status == DownloadStatus.STREAMING)) && ((!samePlaylist) || (!isCurrent)))
              {
                // A PLAYING or STREAMING mark on any item other than the service's current one is
                // reset to STOPPED.
                this.audio.cacheService.setStatus(url, DownloadStatus.STOPPED);
                changed = true;
              }
            }
            // This sits outside the contains check, so it runs for the current item whether or not
            // the cache service holds a record for its URL; changed is set each time, so a playing
            // or paused current item always makes the pass report a change.
            if ((samePlaylist) && (isCurrent))
            {
              if (this.audio.audioService.isPlaying())
              {
                if (this.audio.audioService.isStreaming())
                {
                  this.audio.cacheService.setStatus(url, DownloadStatus.STREAMING);
                  changed = true;
                }
                else
                {
                  this.audio.cacheService.setStatus(url, DownloadStatus.PLAYING);
                  changed = true;
                }
              }
              else if (this.audio.audioService.isPaused())
              {
                this.audio.cacheService.setStatus(url, DownloadStatus.PAUSED);
                changed = true;
              }
            }
          }
        }
      }
      else
      {
        // Without a bound audio service, only the reachability check runs and no status is
        // touched.
        int count = this.audio.playlist.size();
        changed = false;
        for (int i = 0; (i < count) && (!isCancelled()); i++)
        {
          AudioItem item = this.audio.playlist.getItem(i);
          if (item != null)
          {
            String url = item.getUri();
            if ((this.audio.cacheService.contains(url)) && (this.audio.cacheService.getItem(url).isCached()) && (!(storageAvailable && this.audio.isCachedLocally(url))))
            {
              this.audio.cacheService.setCached(url, false);
              changed = true;
            }
          }
        }
      }
    }
    else
    {
      changed = false;
    }
    return new Boolean(changed);
  }

  @Override
  protected final void onCancelled()
  {
  }

  @Override
  protected final void onPostExecute(Object result)
  {
    Boolean changed = (Boolean)result;
    // The adapter is notified only for a true result, and a missing adapter is skipped.
    if ((!isCancelled()) && (changed.booleanValue()))
    {
      BaseAdapter adapter = (BaseAdapter)this.audio.getListAdapter();
      if (adapter != null)
        adapter.notifyDataSetChanged();
    }
  }
}
