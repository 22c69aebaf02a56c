/*
 * Constants are grouped by operation, load, expand and save, each with its running state first and
 * its outcomes after it.
 */
package com.quamefen.dangdutkoplofullalbum;

/**
 * What a playlist manager last did, or is doing. The name is kept in its shared preferences and
 * sent in its broadcasts, so renaming a constant breaks statuses stored earlier.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
