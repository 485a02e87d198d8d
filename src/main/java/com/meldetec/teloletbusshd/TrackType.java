/*
 * Maps a track-type name to one of four kinds, and answers whether a kind is a live stream or a
 * bundled asset.
 */
package com.meldetec.teloletbusshd;

/**
 * Kinds of playlist entries, named by the screens' track-type arrays.
 */
enum TrackType {
	ASSET("asset"), REMOTE_FILE("remote"), LIVE_STREAM("stream"), PLAYLIST("playlist");

	final String typeName;

	TrackType(String typeName) {
		this.typeName = typeName;
	}

	/**
	 * The kind a track-type array entry names; anything unknown is a bundled asset.
	 */
	static TrackType fromName(String name) {
		for (TrackType type : values()) {
			// Case is ignored, so "Stream" gives LIVE_STREAM; a null name matches none and gives
			// ASSET.
			if (type.typeName.equalsIgnoreCase(name)) {
				return type;
			}
		}
		return ASSET;
	}

	boolean isLiveStream() {
		return this == LIVE_STREAM;
	}

	boolean isLocal() {
		// REMOTE_FILE is not local.
		return this == ASSET;
	}
}
