/*
 * Background task that points a MediaMetadataRetriever at one asset's byte range and wraps the
 * tags in a TrackInfo, or null. It hands that result to the listener once the task completes.
 */
package com.quamefen.dangdutkoplofullalbum;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of the asset it is executed with, and closes the asset.
 */
public class AssetMetadataFetcher extends MetadataTask<AssetFileDescriptor, TrackInfo> {

	private final TrackInfoListener listener;

	public AssetMetadataFetcher(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... assets) {
		AssetFileDescriptor asset = assets[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The offset and length limit reading to this asset's slice of the file behind the
			// descriptor.
			retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
			return new TrackInfo(retriever);
		} catch (RuntimeException e) {
			// Not a media file
			return null;
		} finally {
			try {
				retriever.release();
				asset.close();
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
