package com.quamefen.dangdutkoplofullalbum;

final class Audio218472$16 implements MetaDataRetriever.LoadCallback {
	Audio218472$16(Audio218472 audio218472, AudioItem audioitem) {
		activity = audio218472;
		item = audioitem;
		
	}

	@Override
	public final void onMetadataLoaded(StreamMetadata streammetadata) {
		activity.showTrackInfo(activity, item, streammetadata);
	}

	/**
	 * Only response codes -1 and -3 keep the returned text in mLastHtml. Every other code is
	 * ignored.
	 */
	@Override
	public final void onResponse(String s, int i) {
		switch (i) {
		default:
			break;

		case -3: 
		case -1: 
			activity.mLastHtml = s;
			break;
		}

	}

	final Audio218472 activity;
	final AudioItem item;
}
