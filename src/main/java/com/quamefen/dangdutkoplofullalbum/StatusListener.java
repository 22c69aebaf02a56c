/*
 * Called with the entry's URI and its new CacheItem.CacheState.
 */
package com.quamefen.dangdutkoplofullalbum;

/*
 *	Told of each state set on an entry of the audio cache.
 * */
public interface StatusListener {
	void onStatusChanged(String uri, CacheItem.CacheState status);
}
