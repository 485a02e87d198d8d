/*
 * Holds the seven immutable fields of a playlist entry and converts them to and from a Parcel in a
 * fixed order. Whether two entries are the same rests on the URI alone, through isSame. The kind
 * of source decides how the player opens the entry and whether it can be cached.
 */
package com.meldetec.teloletbusshd;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One playlist entry: a bundled sound, a remote file, a live stream or a playlist file to expand.
 * Travels in intents and saved state.
 */
final class AudioItem implements Parcelable {

	/**
	 * A shared placeholder with empty strings and the ASSET source; every caller of empty() gets
	 * this same instance.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", "", "", "", TrackType.ASSET);

	private final String title;
	private final String description;
	private final String album;
	private final String artist;
	private final String year;
	private final String uri;
	private final TrackType source;

	AudioItem(String title, String description, String album, String artist, String year, String uri,
			TrackType source) {
		this.title = title;
		this.description = description;
		this.album = album;
		this.artist = artist;
		this.year = year;
		this.uri = uri;
		this.source = source;
	}

	static AudioItem empty() {
		return EMPTY;
	}

	/**
	 * Null-safe: two items are the same track when both exist and name the same URI.
	 */
	static boolean isSame(AudioItem first, AudioItem second) {
		// A null URI in the first item makes the result false, so two items without URIs never
		// match.
		return first != null && second != null && first.uri != null && first.uri.equals(second.uri);
	}

	String getTitle() {
		return title;
	}

	String getDescription() {
		return description;
	}

	String getAlbum() {
		return album;
	}

	String getArtist() {
		return artist;
	}

	String getYear() {
		return year;
	}

	String getUri() {
		return uri;
	}

	TrackType getSource() {
		return source;
	}

	boolean isAsset() {
		return source == TrackType.ASSET;
	}

	/**
	 * Only a remote file can be downloaded into the audio cache.
	 */
	boolean isCacheable() {
		return source == TrackType.REMOTE_FILE;
	}

	/**
	 * A live stream's URI is worth showing beside its title.
	 */
	boolean isStation() {
		return source.isLiveStream();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The write order here must match the read order in CREATOR. The source goes as its enum
		// name, so renaming a TrackType constant makes valueOf throw IllegalArgumentException when
		// it reads a parcel written under the old name.
		out.writeString(title);
		out.writeString(description);
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
		out.writeString(uri);
		out.writeString(source.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
					in.readString(), in.readString(), TrackType.valueOf(in.readString()));
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
