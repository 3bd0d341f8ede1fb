package com.ElriBex.Redvelvet;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import java.util.Locale;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable {
	/**
	 * Where a track comes from: a file in the app's assets, a file to download, or a live stream.
	 */
	public enum Type {
		ASSET, REMOTE, STREAM;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		/**
		 * @param name a track type as the track arrays give it: "asset", "remote" or "stream"
		 */
		static Type fromName(String name) {
			return valueOf(name.trim().toUpperCase(Locale.US));
		}
	}

	public String title;
	public String artist;
	public String album;
	public String composer;
	public String year;
	public String description;
	public String uri;
	/**
	 * The page that a stream's info is read from.
	 */
	public String html;
	public Type type;

	public AudioItem(String uri, String title, String description, Type type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
		if (type.isLiveStream()) {
			html = statusPage(uri);
		}
	}

	/**
	 * The status page of the stream server that serves uri: "http://host:8000/live" gives
	 * "http://host:8000/7.html".
	 */
	static String statusPage(String uri) {
		return Uri.parse(uri).buildUpon().encodedPath("/7.html").clearQuery().fragment(null).build().toString();
	}

	public boolean isAsset() {
		return type == Type.ASSET;
	}

	public boolean isDownloadable() {
		return type == Type.REMOTE;
	}

	/**
	 * @return true for a track at an http or https uri
	 */
	public boolean isLink() {
		return URLUtil.isNetworkUrl(uri);
	}

	/**
	 * @return true when item has the same uri and title
	 */
	public boolean isSameAs(AudioItem item) {
		return item != null && equal(uri, item.uri) && equal(title, item.title);
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		return (a == null) ? (b == null) : a.isSameAs(b);
	}

	private static boolean equal(String a, String b) {
		return (a == null) ? (b == null) : a.equals(b);
	}

	public static AudioItem empty() {
		return new AudioItem("", "", "", Type.ASSET);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(type.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(composer);
		out.writeString(year);
		out.writeString(html);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.composer = in.readString();
			item.year = in.readString();
			item.html = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
