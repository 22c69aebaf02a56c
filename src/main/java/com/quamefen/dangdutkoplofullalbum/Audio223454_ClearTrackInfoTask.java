/*
 * Builds the Audio223454 track-info state from the AudioItem alone and opens TRACK_INFO_DIALOG.
 * The steps run in a fixed order: the progress dialog goes, the refresh animation stops, the
 * fields are filled, the adapter is updated, showingTrackInfo is set, and the dialog is shown
 * last.
 */
package com.quamefen.dangdutkoplofullalbum;

/**
 * Shows the track-info dialog with only the item's own title and description.
 */
final class Audio223454_ClearTrackInfoTask implements Runnable
{
	final Audio223454 audio;
	final AudioItem item;
	
	Audio223454_ClearTrackInfoTask(Audio223454 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() 
	{
		audio.removeDialog(Audio223454.PROGRESS_DIALOG);

		audio.stopRefreshAnimation();
		// Unlike the listener path, this is called before the fields below are filled in.
		audio.trackInfoScrollY = 0;
		audio.trackInfoTitle = item.title;
		// Blanks are empty strings, never null, matching the null-trackInfo branch of
		// Audio223454_TrackInfoCallback.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateRecyclerAdapter();
		audio.showingTrackInfo = true;
		audio.showDialog(Audio223454.TRACK_INFO_DIALOG);
	}
}
