/*
 * Binds one row view per playlist entry from a row layout the screen supplies. Click and
 * long-press handlers are attached once, when a holder is created. Each handler forwards the
 * holder's position at the moment of the event to the screen's listeners. Replacing the playlist
 * redraws every row, which also recomputes which row is marked as current.
 */
package com.quamefen.dangdutkoplofullalbum;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of an album screen's track list, one per track of its playlist, from the row layout
 * the screen gives: the track's title and description, the current track's row marked
 * (activated). A tap on a row plays it; a long press opens its context menu, built by the screen.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.ViewHolder> {

	/**
	 * Given the adapter position of the tapped row.
	 */
	public interface OnTrackSelectedListener {
		void onTrackSelected(int position);
	}

	/**
	 * The screen fills in the menu itself; the adapter only supplies the row position.
	 */
	public interface OnContextMenuListener {
		void onCreateContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final OnTrackSelectedListener trackSelectedListener;
	private final OnContextMenuListener contextMenuListener;
	private final int rowLayout;
	/**
	 * May be null; the adapter then reports no rows, so rows are never bound against a null
	 * playlist.
	 */
	private Playlist playlist;

	public TrackListAdapter(Context context, OnTrackSelectedListener trackSelectedListener,
			OnContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.trackSelectedListener = trackSelectedListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Rebinds every visible row, so the activated mark moves to the new playlist's current
		// index.
		notifyDataSetChanged();
	}

	@Override
	public Object getItem(int position) {
		// Returns null instead of throwing when no playlist is set.
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final ViewHolder holder = new ViewHolder(inflater.inflate(rowLayout, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The position is read when the tap happens, not when the row was bound, so it
				// stays correct after rows move. It is RecyclerView.NO_POSITION (-1) if the row
				// has just been removed.
				trackSelectedListener.onTrackSelected(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
				// Reads the position the same way as the click handler, so the menu refers to the
				// row under the finger at the moment of the long press.
				contextMenuListener.onCreateContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		// Set to true or false on every bind because row views are recycled; otherwise a reused
		// view could keep an old row's mark.
		holder.itemView.setActivated(playlist.isCurrentIndex(position));
	}

	static class ViewHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView description;

		ViewHolder(View row) {
			super(row);
			// The layout passed to the constructor must contain views with these two ids, or the
			// fields are null and binding fails.
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
		}
	}
}
