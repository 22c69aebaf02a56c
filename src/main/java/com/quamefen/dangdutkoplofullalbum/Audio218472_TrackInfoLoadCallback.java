/*
 * Links a stream metadata load to the activity. A loaded result goes to showTrackInfo with the
 * item given at construction, and errors only update lastHtml without touching any dialog.
 */
package com.quamefen.dangdutkoplofullalbum;

final class Audio218472_TrackInfoLoadCallback implements MediaCallback.ItemLoadListener {
	Audio218472_TrackInfoLoadCallback(Audio218472 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
		
	}

	@Override
	public final void onLoaded(TrackData trackData) {
		activity.showTrackInfo(item, trackData);
	}

	/**
	 * Only response codes -1 and -3 keep the url in lastHtml. Every other code is
	 * ignored.
	 */
	@Override
	public final void onError(String url, int code) {
		switch (code) {
		default:
			break;

		case -3: 
		case -1: 
			activity.lastHtml = url;
			break;
		}

	}

	final Audio218472 activity;
	final AudioItem item;
}
