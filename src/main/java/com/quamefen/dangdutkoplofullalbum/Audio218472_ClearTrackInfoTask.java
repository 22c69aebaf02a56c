/*
 * Runnable that shows track info made only from the AudioItem. Dialog 3 is removed, the refresh
 * action hidden and the fields set, then the playlist view is refreshed and dialog 2 shown.
 */
package com.quamefen.dangdutkoplofullalbum;

final class Audio218472_ClearTrackInfoTask
	implements Runnable
{
	final Audio218472 activity;
	final AudioItem item;
	Audio218472_ClearTrackInfoTask(Audio218472 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
		
	}

	/**
	 * Fills the same fields as the TrackInfoListener path does without tags: artist, album and
	 * year are blanked. Here the scroll position is reset before the views update.
	 */
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.hideRefreshAction();
		activity.trackInfoScrollY = 0;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshPlaylistView();
		// Set before showDialog(2), which calls onPrepareDialog synchronously for a managed
		// dialog, so a check of the flag there sees true.
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
