/*
 * Holds the counters and song title read from a stream server's status page in plain public
 * fields. A single shared instance stands in for a server that gave no status.
 */
package com.quamefen.dangdutkoplofullalbum;

/**
 * A stream server's status as its SHOUTcast status page tells it. empty() is the one shared
 * instance that stands for no status, so callers compare it by identity.
 */
public class TrackData {

	/**
	 * Built with every counter at zero; empty() always returns this one object.
	 */
	private static final TrackData EMPTY = new TrackData();

	public int currentListeners;
	/** Non-zero while the server has a source streaming. */
	public int streamStatus;
	public int peakListeners;
	public int maxListeners;
	public int uniqueListeners;
	public int bitrate;
	/**
	 * Package-private, so only classes in this package assign it, while other callers read it
	 * through getSongTitle().
	 */
	String songTitle = "";

	public static TrackData empty() {
		return EMPTY;
	}

	/** The song now playing; never null. */
	public String getSongTitle() {
		return songTitle;
	}
}
