/*
 * Fills the owner's info fields from fetched track info while keeping the item's own title and
 * description, then dismisses the progress dialog, refreshes the list and shows the track info
 * dialog.
 */
package com.quamefen.dangdutkoplofullalbum;

final class TrackInfoListenerImpl implements TrackInfoListener {
	final Audio223457 owner;
	final AudioItem item;

	TrackInfoListenerImpl(Audio223457 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo data) {
		this.owner.removeDialog(Audio223457.PROGRESS_DIALOG);
		this.owner.stopRefreshAnimation();

		this.owner.infoTitle = this.item.title;
		// A null result still shows the dialog, with artist, album and year left empty.
		if (data != null) {
			this.owner.infoArtist = data.artist;
			this.owner.infoAlbum = data.album;
			this.owner.infoYear = data.year;
		}
		else {
			this.owner.infoArtist = "";
			this.owner.infoAlbum = "";
			this.owner.infoYear = "";
		}
		this.owner.infoShoutcast = "";
		this.owner.infoDescription = this.item.description;

		this.owner.refreshList();

		// show the info we managed to get
		this.owner.showingTrackInfo = true;
		this.owner.infoScrollY = 0;
		this.owner.showDialog(Audio223457.TRACK_INFO_DIALOG);
	}
}
