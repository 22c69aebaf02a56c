/*
 * Fills the owner's track-info fields using only the audio item's title and description, blanking
 * artist, album, year and shoutcast and resetting the scroll position. It then refreshes the
 * playlist view, marks track info as showing and replaces dialog 3 with dialog 2.
 */
package com.quamefen.dangdutkoplofullalbum;

final class ClearTrackInfoTask implements Runnable
{
	final Audio218476 owner;
	final AudioItem audioItem;
	
	ClearTrackInfoTask(Audio218476 owner, AudioItem audioItem)
	{
		this.owner = owner;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.stopRefreshSpinner();
		owner.trackInfoScrollY = 0;
		owner.trackInfoTitle = audioItem.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		owner.refreshPlaylistView();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
