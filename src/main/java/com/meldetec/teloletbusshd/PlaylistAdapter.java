/*
 * Binds a Playlist to a list view, reading items and the now-playing state straight from the
 * playlist. So after the player state or the current index changes, the owner must call
 * notifyDataSetChanged, as setPlaylist does when it swaps playlists.
 */
package com.meldetec.teloletbusshd;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * One row per playlist item, showing its title; the current row is marked while the player plays
 * or pauses it.
 */
final class PlaylistAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	private final int rowLayoutId;
	private Playlist playlist;

	PlaylistAdapter(Context context, Playlist playlist, int rowLayoutId) {
		this.inflater = LayoutInflater.from(context);
		this.playlist = playlist;
		this.rowLayoutId = rowLayoutId;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null playlist counts as empty, so getView is never asked for rows.
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView != null ? convertView : inflater.inflate(rowLayoutId, parent, false);
		((TextView) row.findViewById(R.id.title)).setText(playlist.getItem(position).getTitle());
		PlayerState state = playlist.getPlayerState();
		boolean marked = playlist.isCurrentIndex(position)
				&& (state == PlayerState.Playing || state == PlayerState.Paused);
		// The visibility is set both ways because a recycled row keeps the mark of the row it last
		// showed.
		row.findViewById(R.id.now_playing).setVisibility(marked ? View.VISIBLE : View.INVISIBLE);
		return row;
	}
}
