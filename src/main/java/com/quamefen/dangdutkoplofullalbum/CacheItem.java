/*
 * Plain mutable fields, written by AudioCacheMap's setters and by its file and parcel readers.
 * downloaded and state are set separately, so neither follows from the other.
 */
package com.quamefen.dangdutkoplofullalbum;

/*
 *	One entry of the audio cache.
 * */
public class CacheItem {
	public enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	/**
	 * Where the downloaded file is kept; empty until a download is queued.
	 */
	public String path = "";
	/**
	 * The stored position.
	 */
	public int progress;
	public CacheState state = CacheState.NONE;
	public boolean downloaded;

	/**
	 * A fresh entry that belongs to no cache.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
