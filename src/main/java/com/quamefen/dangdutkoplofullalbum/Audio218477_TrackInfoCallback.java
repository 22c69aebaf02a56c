/*
 * Receives the tags read for one item and publishes them through the activity's track-info fields.
 * It then replaces the progress dialog with the track-info dialog; the captured item gives the
 * title and description.
 */
package com.quamefen.dangdutkoplofullalbum;

	final class Audio218477_TrackInfoCallback implements TrackInfoListener {
		final Audio218477 outer;
		final AudioItem item;

		Audio218477_TrackInfoCallback(Audio218477 activity, AudioItem item) {
			super();
			outer = activity;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			// removeDialog discards the progress dialog rather than only dismissing it, so a later
			// showDialog builds a new one.
			outer.removeDialog(Audio218477.DIALOG_GETTING_TRACK_INFO_ID);
			outer.hideRefreshAction();
			outer.trackInfoTitle = item.title;
			// Null track info leaves artist, album and year empty rather than null.
			if (trackInfo != null) {
				outer.trackInfoArtist = trackInfo.artist;
				outer.trackInfoAlbum = trackInfo.album;
				outer.trackInfoYear = trackInfo.year;
			} else {
				outer.trackInfoArtist = "";
				outer.trackInfoAlbum = "";
				outer.trackInfoYear = "";
			}
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = item.description;
			// The list is refreshed and the info marked as showing before the scroll reset and the dialog.
			outer.refreshPlaylistList();
			outer.showingTrackInfo = true;
			
			outer.trackInfoScrollY = 0;
			outer.showDialog(Audio218477.DIALOG_TRACK_INFO_ID);
		}

	}
