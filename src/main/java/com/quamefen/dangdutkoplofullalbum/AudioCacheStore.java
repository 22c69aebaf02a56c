/*
 * Implemented by AudioCacheMap. There, setters create an entry for an unknown uri, while getters
 * answer from a detached empty entry instead.
 */
package com.quamefen.dangdutkoplofullalbum;

/*
 *	The audio cache as its users see it: one entry per uri, with the cached file's path, whether
 *	it is downloaded, its state and a stored position.
 * */
public interface AudioCacheStore {
	/**
	 * The uri's entry, or an empty one when the uri is not in the cache.
	 */
	CacheItem getItem(String uri);

	String getCachePath();

	/**
	 * Called with the uri and its new state each time a state is set.
	 */
	void setListener(StatusListener listener);

	/**
	 * In AudioCacheMap only setStatus and setStatusWithProgress notify the listener; progress,
	 * path and downloaded are stored without notice.
	 */
	void setProgress(String uri, int progress);

	void setStatusWithProgress(String uri, int progress, CacheItem.CacheState status);

	void setStatus(String uri, CacheItem.CacheState status);

	void setPath(String uri, String path);

	void setDownloaded(String uri, boolean downloaded);

	/**
	 * True once any setter has touched the uri, even if its state is still NONE.
	 */
	boolean contains(String uri);

	/**
	 * True when the uri's file has been downloaded; whether it is still on disk is not checked.
	 */
	boolean isCached(String uri);

	CacheItem.CacheState getStatus(String uri);

	String getPath(String uri);

	String getDisplayName(String uri);

	/**
	 * A path in the cache folder for the uri's file; the same uri always gets the same path.
	 */
	String createPath(String uri);
}
