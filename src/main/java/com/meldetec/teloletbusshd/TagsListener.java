/*
 * One-method callback whose implementers must accept null.
 */
package com.meldetec.teloletbusshd;

/**
 * Receives the tags a file's metadata task read, or null when it could read none.
 */
interface TagsListener {

	void onTags(TrackTags tags);
}
