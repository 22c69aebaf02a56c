/*
 * Clears the owner's track info back to the item's own title and description, with artist, album,
 * year and shoutcast left empty, then dismisses the progress dialog and shows the track info
 * dialog.
 */
package com.quamefen.dangdutkoplofullalbum;

final class ResetTrackInfoRunnable implements Runnable {
	final Audio223457 owner;
	final AudioItem item;

	ResetTrackInfoRunnable(Audio223457 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(Audio223457.PROGRESS_DIALOG);
		this.owner.stopRefreshAnimation();

		// Starts the info view at the top for the replaced content.
		this.owner.infoScrollY = 0;

		this.owner.infoTitle = this.item.title;
		this.owner.infoArtist = "";
		this.owner.infoAlbum = "";
		this.owner.infoYear = "";
		this.owner.infoShoutcast = "";
		this.owner.infoDescription = this.item.description;

		this.owner.refreshList();

		// show the info we managed to get
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(Audio223457.TRACK_INFO_DIALOG);
	}
}
