package com.quamefen.dangdutkoplofullalbum;

final class Audio218472_TrackInfoLoadCallback implements MediaCallback.ItemLoadListener {
	Audio218472_TrackInfoLoadCallback(Audio218472 audio218472, AudioItem audioitem) {
		activity = audio218472;
		item = audioitem;
		
	}

	@Override
	public final void onLoaded(TrackData streammetadata) {
		activity.showTrackInfo(item, streammetadata);
	}

	/**
	 * Only response codes -1 and -3 keep the returned text in lastHtml. Every other code is
	 * ignored.
	 */
	@Override
	public final void onError(String s, int i) {
		switch (i) {
		default:
			break;

		case -3: 
		case -1: 
			activity.lastHtml = s;
			break;
		}

	}

	final Audio218472 activity;
	final AudioItem item;
}
