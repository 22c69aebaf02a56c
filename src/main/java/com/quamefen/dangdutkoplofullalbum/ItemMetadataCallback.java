/*
 * Hands track metadata loaded for one item to Audio223455.showTrackInfo; on an error it only
 * stores the returned content, and only for two status codes.
 */
package com.quamefen.dangdutkoplofullalbum;

final class ItemMetadataCallback implements MediaCallback.ItemLoadListener {
	final Audio223455 audio;
	final AudioItem item;

	ItemMetadataCallback(Audio223455 audioParam, AudioItem itemParam) {
		audio = audioParam;
		item = itemParam;
	}

	@Override
	public final void onLoaded(TrackData metadata) {
		audio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String postContent, int statusCode) {
		// Any other status code is ignored and leaves lastBadHtml unchanged.
		switch (statusCode) {
			case -3:
			case -1:
				// keep the returned content for these error codes
				audio.lastBadHtml = postContent;
				break;
		}
	}
}
