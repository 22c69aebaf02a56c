/*
 * Fills the Audio223454 track-info fields from two sources: the bound AudioItem gives title and
 * description, and the received TrackInfo gives artist, album and year. It then blanks shoutcast
 * and opens TRACK_INFO_DIALOG.
 */
package com.quamefen.dangdutkoplofullalbum;

final class Audio223454_TrackInfoCallback implements TrackInfoListener {
	final Audio223454 audio;
	final AudioItem item;
	
	Audio223454_TrackInfoCallback(Audio223454 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/**
	 * The refresh spinner is stopped first; the fields are then filled before the dialog shows.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		audio.removeDialog(Audio223454.PROGRESS_DIALOG);
		
		audio.stopRefreshAnimation();
		audio.trackInfoTitle = item.title;
		// A null trackInfo still shows the dialog, with artist, album and year left blank.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateRecyclerAdapter();
		// Set before showDialog, which is where the dialog is built from these fields.
		audio.showingTrackInfo = true;
		// The scroll offset is reset here after the flag, but first in
		// Audio223454_ClearTrackInfoTask; in both it happens before showDialog.
		audio.trackInfoScrollY = 0;
		audio.showDialog(Audio223454.TRACK_INFO_DIALOG);
	}
}
