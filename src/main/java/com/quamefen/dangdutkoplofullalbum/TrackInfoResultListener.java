package com.quamefen.dangdutkoplofullalbum;

final class TrackInfoResultListener implements InfoCallback {
	final Audio223455 audio;
	final AudioItem item;

	TrackInfoResultListener(Audio223455 audioParam, AudioItem itemParam) {
		audio = audioParam;
		item = itemParam;
	}

	@Override
	public final void onResult(TrackDetails trackDetails) {
		audio.removeDialog(3);
		audio.disableRefresh();

		audio.infoTitle = item.title;
		// With no details, artist, album and year are set empty so values from an earlier item are
		// not shown.
		if (trackDetails != null) {
			audio.infoArtist = trackDetails.artist;
			audio.infoAlbum = trackDetails.album;
			audio.infoYear = trackDetails.year;
		} else {
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoYear = "";
		}
		audio.infoVersion = "";
		audio.infoSource =item.source;

		audio.refreshList();

		// Set before dialog 2 is prepared and shown.
		audio.trackInfoShown = true;
		audio.prepareTrackInfoDialog();

		audio.showDialog(2);
	}
}
