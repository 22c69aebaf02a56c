package com.quamefen.dangdutkoplofullalbum;

final class ShowEmptyTrackInfoTask implements Runnable {
	final Audio223455 audio;
	final AudioItem item;

	ShowEmptyTrackInfoTask(Audio223455 audioParam, AudioItem itemParam) {
		audio = audioParam;
		item = itemParam;
	}

	public final void run() {
		audio.removeDialog(3);
		audio.disableRefresh();

		// Here the dialog is prepared before the info fields are set, unlike
		// TrackInfoResultListener, which sets them first.
		audio.prepareTrackInfoDialog();
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoYear = "";
		audio.infoVersion = "";
		audio.infoSource =item.source;

		audio.refreshList();

		audio.trackInfoShown = true;

		audio.showDialog(2);
	}
}
