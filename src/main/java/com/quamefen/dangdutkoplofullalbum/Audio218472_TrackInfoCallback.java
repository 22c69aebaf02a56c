/*
 * Receives the tag reader's result for one item and fills the activity's track-info fields before
 * opening dialog 2. The item captured at construction supplies the title and description.
 */
package com.quamefen.dangdutkoplofullalbum;

final class Audio218472_TrackInfoCallback implements TrackInfoListener {
	final Audio218472 activity;
	final AudioItem item;
	Audio218472_TrackInfoCallback(Audio218472 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
		
	}

	/**
	 * Dialog 3 is removed before dialog 2 is shown. Missing details become empty strings rather
	 * than null so the views always get text, and the shoutcast field is always cleared.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.hideRefreshAction();
		activity.trackInfoTitle = item.title;
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshPlaylistView();
		activity.showingTrackInfo = true;
		// The offset is reset after the list refresh but before showDialog, so the dialog is
		// prepared with offset 0.
		activity.trackInfoScrollY = 0;
		activity.showDialog(2);
	}
}
