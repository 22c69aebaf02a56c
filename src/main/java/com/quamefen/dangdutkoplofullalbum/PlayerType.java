/*
 * STREAM is the only constant, and PodcastPreferences always returns it.
 */
package com.quamefen.dangdutkoplofullalbum;

/**
 * How the screens play their tracks.
 */
public enum PlayerType {
	STREAM
}
