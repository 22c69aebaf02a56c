package com.quamefen.dangdutkoplofullalbum;

final class Audio218472$17 implements InfoCallback {
	final Audio218472 activity;
	final AudioItem item;
	Audio218472$17(Audio218472 audio218472, AudioItem audioitem) {
		activity = audio218472;
		item = audioitem;
		
	}

	/**
	 * Dialog 3 is removed before dialog 2 is shown. Missing details become empty strings rather
	 * than null so the views always get text, and the shoutcast field is always cleared.
	 */
	@Override
	public final void onTrackInfo(TrackDetails trackdetails) {
		activity.removeDialog(3);
		Audio218472.clearTrackInfo(activity);
		activity.mTrackInfoTitle = item.title;
		if (trackdetails != null) {
			activity.mTrackInfoArtist = trackdetails.artist;
			activity.mTrackInfoAlbum = trackdetails.album;
			activity.mTrackInfoYear = trackdetails.year;
		} else {
			activity.mTrackInfoArtist = "";
			activity.mTrackInfoAlbum = "";
			activity.mTrackInfoYear = "";
		}
		activity.mTrackInfoShoutcast = "";
		activity.mTrackInfoDescription = item.description;
		Audio218472.updateTrackInfoViews(activity);
		activity.mShowingTrackInfo = true;
		Audio218472.showTrackInfoPanel(activity);
		activity.showDialog(2);
	}
}
