/*
 * Callback through which a background tag read hands its result to a screen.
 */
package com.quamefen.dangdutkoplofullalbum;

/**
 * Receives, on the UI thread, the tags LocalMetadataTask or AssetMetadataFetcher read: null when
 * the track could not be read.
 */
public interface TrackInfoListener {
	void onTrackInfo(TrackInfo trackInfo);
}
