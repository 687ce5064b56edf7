/*
 * Binds a Playlist to RecyclerView rows and sends row taps and long presses back to the screen
 * through two callbacks. onCreateViewHolder inflates the given row layout, and RowHolder finds its
 * three views and registers itself as the row's click and context-menu listener. onBindViewHolder
 * then fills those views from the playlist item at that position. The playlist may be null, which
 * shows an empty list, and setPlaylist swaps it and redraws every row.
 */
package com.brarovex.ringtonelucu.terbaru;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a screen's playlist, in the screen's row layout: the title in android.R.id.text1,
 * the description in text2 and, in android.R.id.icon, the playing or paused sign of the current
 * track, whose title is bold. A tap plays the row; a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	/**
	 * The position comes from getAdapterPosition, which is RecyclerView.NO_POSITION (-1) while the
	 * row's data change is not yet laid out.
	 */
	interface OnTrackClickListener {
		void onTrackClick(int position);
	}

	interface ContextMenuProvider {
		/** Fills the context menu of the row at the position. */
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final OnTrackClickListener clickListener;
	private final ContextMenuProvider menuProvider;
	private final int rowLayout;
	/**
	 * Null until a playlist is handed over; getItem and getItemCount treat null as an empty list.
	 */
	private Playlist playlist;

	PlaylistAdapter(final Context context, final OnTrackClickListener clickListener, final ContextMenuProvider menuProvider,
			final Playlist playlist, final int rowLayout) {
		inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuProvider = menuProvider;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	void setPlaylist(final Playlist playlist) {
		this.playlist = playlist;
		// Every row is rebound, since any item, the current track and its playing or paused sign
		// may have changed.
		notifyDataSetChanged();
	}

	AudioItem getItem(final int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		// With no playlist the count is 0, so onBindViewHolder, which reads the playlist without a
		// null check, is never reached.
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
		return new RowHolder(inflater.inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(final RowHolder holder, final int position) {
		final AudioItem item = playlist.getItem(position);
		final boolean current = playlist.isPlayable(position);
		holder.title.setText(item.title);
		holder.title.setTypeface(Typeface.defaultFromStyle(current ? Typeface.BOLD : Typeface.NORMAL));
		holder.description.setText(item.description);
		final AudioService.PlaybackState state = playlist.playbackState;
		// Only the current row gets a sign: ic_media_play while Playing, ic_media_pause while
		// Paused. Resource 0 clears the image for any other state or row, so a reused row drops
		// the sign it had before.
		holder.sign.setImageResource(!current ? 0 : state == AudioService.PlaybackState.Playing ? android.R.drawable.ic_media_play
				: state == AudioService.PlaybackState.Paused ? android.R.drawable.ic_media_pause : 0);
	}

	final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;
		final ImageView sign;

		RowHolder(final View row) {
			super(row);
			title = (TextView) row.findViewById(android.R.id.text1);
			description = (TextView) row.findViewById(android.R.id.text2);
			sign = (ImageView) row.findViewById(android.R.id.icon);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(final View row) {
			clickListener.onTrackClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(final ContextMenu menu, final View row, final ContextMenu.ContextMenuInfo info) {
			menuProvider.onCreateTrackContextMenu(menu, getAdapterPosition());
		}
	}
}
