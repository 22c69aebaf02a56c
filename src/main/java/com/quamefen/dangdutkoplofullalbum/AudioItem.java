/*
 * Items cross between screens and AudioService as parcels, whose field order writeToParcel and
 * CREATOR share. Whether two items are the same track is judged by uri and title alone, and
 * AudioService.play relies on that to resume rather than reload.
 */
package com.quamefen.dangdutkoplofullalbum;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One entry of a playlist: an asset of the album's folder, a local file, a remote file or a live
 * stream. Asset URIs are relative to the playlist's folder; the others are a path or a URL.
 */
public class AudioItem implements Parcelable {

	/**
	 * The kind of track, named in the albums' track-type arrays by its lower-case name ("asset",
	 * "file", "remote", "stream"). A "playlist" entry there is expanded into its tracks instead.
	 */
	public enum TrackType {
		ASSET, FILE, REMOTE, STREAM;

		public boolean isLiveStream() {
			return this == STREAM;
		}
	}

	public String title;
	public String artist;
	public String album;
	public String year;
	public String description;
	public String uri;
	public TrackType type;

	public AudioItem(String title, String description, String uri, TrackType type) {
		this.title = title;
		this.description = description;
		this.uri = uri;
		this.type = type;
	}

	/**
	 * The "no item" stand-in: empty title and URI, so it is the same track as no real one.
	 */
	public static AudioItem empty() {
		return new AudioItem("", "", "", TrackType.ASSET);
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	/**
	 * Remote files and live streams: the tracks that come over the network.
	 */
	public boolean isRemote() {
		return type == TrackType.REMOTE || type == TrackType.STREAM;
	}

	/**
	 * Whether share texts carry the URI: only a URL means something to the one it is sent to.
	 */
	public boolean showUri() {
		return isRemote();
	}

	/**
	 * The same track: same URI and title.
	 */
	public boolean isSameAs(AudioItem other) {
		// TextUtils.equals counts two nulls as equal, so two items with null uri and null title
		// match.
		return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title);
	}

	/**
	 * False when either is null.
	 */
	public static boolean isSame(AudioItem a, AudioItem b) {
		// isSame(x, null) and isSame(null, x) are both false, while two empty() items count as the
		// same.
		return a != null && a.isSameAs(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// createFromParcel reads in this exact order, so a new field must go in at the same spot
		// in both.
		out.writeString(title);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(description);
		out.writeString(uri);
		out.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		public AudioItem createFromParcel(Parcel in) {
			String title = in.readString(), artist = in.readString(), album = in.readString(), year = in.readString();
			// Java evaluates arguments left to right, so the three reads inside the call take
			// description, uri and type in that order, matching writeToParcel.
			AudioItem item = new AudioItem(title, in.readString(), in.readString(), TrackType.valueOf(in.readString()));
			item.artist = artist;
			item.album = album;
			item.year = year;
			return item;
		}

		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
