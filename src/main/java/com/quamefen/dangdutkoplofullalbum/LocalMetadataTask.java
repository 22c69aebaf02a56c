/*
 * Reads a local file's tags on a background thread with MediaMetadataRetriever and hands the
 * resulting TrackInfo, or null when the file can't be read, to the listener on the UI thread.
 */
package com.quamefen.dangdutkoplofullalbum;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of the local file at the path it is executed with.
 */
public class LocalMetadataTask extends MetadataTask<String, TrackInfo> {

	private final TrackInfoListener listener;

	public LocalMetadataTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... paths) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(paths[0]);
			return new TrackInfo(retriever);
		} catch (RuntimeException e) {
			// Missing or not a media file
			return null;
		} finally {
			try {
				// Runs on success and failure alike, after the TrackInfo has been built from the
				// retriever.
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo) {
		listener.onTrackInfo(trackInfo);
	}
}
