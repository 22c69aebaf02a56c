/*
 * Receives a TrackInfo result and copies its artist, album and year into the owner, while title
 * and description always come from the audio item. Afterwards it stops the spinner, refreshes the
 * playlist view, marks track info as showing, resets scroll and replaces dialog 3 with dialog 2.
 */
package com.quamefen.dangdutkoplofullalbum;

final class TrackInfoCallback implements TrackInfoListener
{
	final Audio218476 owner;
	final AudioItem audioItem;
	
	TrackInfoCallback(Audio218476 owner, AudioItem audioItem)
	{
		this.owner = owner;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.stopRefreshSpinner();
    	owner.trackInfoTitle = audioItem.title;
		// A null result leaves empty strings rather than nulls, matching what ClearTrackInfoTask
		// sets.
		if (trackInfo != null)
    	{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
    	}
    	else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
    	owner.trackInfoDescription = audioItem.description;
    	owner.refreshPlaylistView();
    	owner.showingTrackInfo = true;
		owner.trackInfoScrollY = 0;
    	owner.showDialog(2);			
	}
}
