/*
 * Names each phase a playlist manager goes through (loading, expanding or saving) with its
 * running, done, failed and cancelled outcomes.
 */
package com.brarovex.ringtonelucu.terbaru;

/** What a playlist manager is doing or last did; the managers store its name in preferences. */
public enum PlaylistStatus {
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
