/*
 * Forwards a loaded TrackData together with its audio item to owner.showTrackInfo, and on error
 * records the URL in owner.lastBadHtml.
 */
package com.quamefen.dangdutkoplofullalbum;

final class TrackInfoLoadCallback implements MediaCallback.ItemLoadListener
{
	final Audio218476 owner;
	final AudioItem audioItem;
	
	TrackInfoLoadCallback(Audio218476 owner, AudioItem audioItem)
	{
		this.owner = owner;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void onError(String url, int statusCode)
	{
		// Only status codes -3 and -1 record the URL; every other code is ignored.
		switch (statusCode)
		{
			case -3:
			case -1:
				owner.lastBadHtml = url;
				break;
			default:
				break;
		}
	}

	@Override
	public final void onLoaded(TrackData trackData)
	{
		owner.showTrackInfo(audioItem, trackData);
	}
}
