package com.quamefen.dangdutkoplofullalbum;

final class Audio218472$18
	implements Runnable
{
	final Audio218472 activity;
	final AudioItem item;
	Audio218472$18(Audio218472 audio218472, AudioItem audioitem)
	{
		activity = audio218472;
		item = audioitem;
		
	}

	/**
	 * Fills the same fields as the InfoCallback path does without details: artist, album and year
	 * are blanked. Here the panel is shown before the views update.
	 */
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Audio218472.clearTrackInfo(activity);
		Audio218472.showTrackInfoPanel(activity);
		final String s = item.title;
		activity.mTrackInfoTitle = s;
		activity.mTrackInfoArtist = "";
		activity.mTrackInfoAlbum = "";
		activity.mTrackInfoYear = "";
		activity.mTrackInfoShoutcast = "";
		String s1 = item.description;
		activity.mTrackInfoDescription = s1;
		Audio218472.updateTrackInfoViews(activity);
		activity.mShowingTrackInfo = true;
		activity.showDialog(2);
	}
}
