/*
 * Shows a Playlist as RecyclerView rows, each with its track's title and activated when its index
 * is the playlist's current one. Clicks and context-menu requests go to the two listeners with the
 * row's adapter position. setPlaylist swaps the data and redraws every row; a null playlist gives
 * no rows.
 */
package com.ElriBex.Redvelvet;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist, each showing a track's title; the current track's row is marked.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {
	public interface ItemClickListener {
		void onItemClick(int index);
	}

	public interface ContextMenuListener {
		void onCreateItemContextMenu(ContextMenu contextMenu, int itemIndex);
	}

	static final class ViewHolder extends RecyclerView.ViewHolder {
		final TextView title;

		ViewHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.title);
		}
	}

	private final Context context;
	private final ItemClickListener itemClickListener;
	private final ContextMenuListener contextMenuListener;
	private final int rowLayout;
	/**
	 * Null means no rows. getItem and getItemCount check for it, but onBindViewHolder does not,
	 * because it is only called for positions below getItemCount.
	 */
	private Playlist playlist;

	public AudioListAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener,
			Playlist playlist, int rowLayout) {
		this.context = context;
		this.itemClickListener = itemClickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/**
	 * @return the track of the row, or null
	 */
	public AudioItem getItem(int index) {
		return (playlist != null) ? playlist.getItem(index) : null;
	}

	@Override
	public int getItemCount() {
		return (playlist != null) ? playlist.size() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Both listeners are called without a null check, so they must be set.
		final ViewHolder holder = new ViewHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The position is read when the click happens rather than at bind time, so a row
				// that has moved or been reused reports its current index. It can be -1 while a
				// layout is pending.
				itemClickListener.onItemClick(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
				contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		holder.title.setText(playlist.getItem(position).title);
		// The false case matters too: it clears the mark on a reused row that showed the current
		// track before.
		holder.itemView.setActivated(playlist.isCurrentIndex(position));
	}
}
