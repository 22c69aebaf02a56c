/*
 * Receives track details for one item and shows them in dialog 2 of Audio223455, filling artist,
 * album and year from the result while the title and description come from the item.
 */
package com.quamefen.dangdutkoplofullalbum;

final class TrackInfoResultListener implements TrackInfoListener {
	final Audio223455 audio;
	final AudioItem item;

	TrackInfoResultListener(Audio223455 audioParam, AudioItem itemParam) {
		audio = audioParam;
		item = itemParam;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackDetails) {
		audio.removeDialog(3);
		audio.disableRefresh();

		audio.trackInfoTitle = item.title;
		// A null result gets blank artist, album and year instead of keeping the previous item's
		// values in these shared fields.
		if (trackDetails != null) {
			audio.trackInfoArtist = trackDetails.artist;
			audio.trackInfoAlbum = trackDetails.album;
			audio.trackInfoYear = trackDetails.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription =item.description;

		audio.refreshList();

		audio.showingTrackInfo = true;
		audio.trackInfoScrollY = 0;

		audio.showDialog(2);
	}
}
