/*
 * Runnable that shows the track-info dialog using only the AudioItem's title and description,
 * after closing the progress dialog. The other detail fields are blanked.
 */
package com.quamefen.dangdutkoplofullalbum;

	final class Audio218477_ClearTrackInfoTask implements Runnable {
		final Audio218477 outer;
		final AudioItem item;

		Audio218477_ClearTrackInfoTask(Audio218477 activity, AudioItem item) {
			super();
			outer = activity;
			this.item = item;
		}

		@Override
		public final void run() {
			outer.removeDialog(Audio218477.DIALOG_GETTING_TRACK_INFO_ID);
			outer.hideRefreshAction();
			// Unlike the track-info path, the scroll position is reset before the track fields are set.
			outer.trackInfoScrollY = 0;
			outer.trackInfoTitle = item.title;
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = item.description;
			outer.refreshPlaylistList();
			// Set before showDialog, which runs onPrepareDialog synchronously for managed dialogs.
			outer.showingTrackInfo = true;
			
			outer.showDialog(Audio218477.DIALOG_TRACK_INFO_ID);
		}
	}
