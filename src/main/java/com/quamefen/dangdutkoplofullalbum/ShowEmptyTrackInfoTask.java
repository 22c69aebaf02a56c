/*
 * Runnable that removes dialog 3, disables refresh and shows dialog 2 for one item, filling the
 * shared track info fields from the item's title and description only.
 */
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

		// The info fields are set before showDialog, which prepares the dialog from them.
		audio.trackInfoScrollY = 0;
		audio.trackInfoTitle = item.title;
		// These fields live on the shared Audio223455 object, so they are blanked to keep values
		// from an earlier item out of the dialog.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription =item.description;

		audio.refreshList();

		audio.showingTrackInfo = true;

		audio.showDialog(2);
	}
}
