/*
 * Copies four tags out of a MediaMetadataRetriever into public fields when the object is built.
 * Later use of the retriever does not change them.
 */
package com.quamefen.dangdutkoplofullalbum;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a local track; a tag the file does not hold is null.
 */
public class TrackInfo {

	public String title;
	public String artist;
	public String album;
	public String year;

	/**
	 * The retriever must already have its data source set. It is neither kept nor released here,
	 * so the caller still owns it and must free it.
	 */
	TrackInfo(MediaMetadataRetriever retriever) {
		title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		// The year is kept as the string the retriever returns; it is not parsed.
		year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
	}
}
