/*
 * Immutable holder of three tag strings that is handed to TagsListener.onTags; the getters only
 * return what the constructor stored.
 */
package com.meldetec.teloletbusshd;

/**
 * The artist, album and year tags of an audio file; empty where the file has none.
 */
final class TrackTags {

	private final String artist;
	private final String album;
	private final String year;

	TrackTags(String artist, String album, String year) {
		this.artist = artist;
		this.album = album;
		this.year = year;
	}

	String getArtist() {
		return artist;
	}

	String getAlbum() {
		return album;
	}

	String getYear() {
		return year;
	}
}
