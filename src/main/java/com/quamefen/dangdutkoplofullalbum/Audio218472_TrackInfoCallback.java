package com.quamefen.dangdutkoplofullalbum;

final class Audio218472_TrackInfoCallback implements TrackInfoListener {
	final Audio218472 activity;
	final AudioItem item;
	Audio218472_TrackInfoCallback(Audio218472 audio218472, AudioItem audioitem) {
		activity = audio218472;
		item = audioitem;
		
	}

	/**
	 * Dialog 3 is removed before dialog 2 is shown. Missing details become empty strings rather
	 * than null so the views always get text, and the shoutcast field is always cleared.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackdetails) {
		activity.removeDialog(3);
		activity.hideRefreshAction();
		activity.trackInfoTitle = item.title;
		if (trackdetails != null) {
			activity.trackInfoArtist = trackdetails.artist;
			activity.trackInfoAlbum = trackdetails.album;
			activity.trackInfoYear = trackdetails.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshPlaylistView();
		activity.showingTrackInfo = true;
		activity.trackInfoScrollY = 0;
		activity.showDialog(2);
	}
}
