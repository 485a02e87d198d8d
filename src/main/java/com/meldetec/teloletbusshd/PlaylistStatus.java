/*
 * Grouped by job: reading a saved file, expanding playlist files, and saving, plus UNKNOWN.
 */
package com.meldetec.teloletbusshd;

/**
 * Status of a playlist manager, kept in its preferences and sent in its broadcasts.
 */
enum PlaylistStatus {
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
