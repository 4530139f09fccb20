/*
 * Reads one element of an album's images array. The hash and title come from its "image" object,
 * and the original and large-thumbnail urls come from its "links" object. A missing object or key
 * leaves the field null. The four strings are parcelled in a fixed order, which the Parcel
 * constructor reads back in the same order.
 */
package com.obtavo.redditpics.reddit;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * One image of an album, read from the image host's album JSON.
 */
public class ImgurImage implements Parcelable {
	public String hash;
	public String title;
	public String originalUrl;
	public String large_thumbnail;

	public ImgurImage(JSONObject json) {
		JSONObject image = json.optJSONObject("image");
		JSONObject links = json.optJSONObject("links");
		// Each sub-object is optional, so an element with only "links" still gives its urls, with
		// a null hash and title.
		if (image != null) {
			hash = image.optString("hash", null);
			title = image.optString("title", null);
		}
		if (links != null) {
			originalUrl = links.optString("original", null);
			large_thumbnail = links.optString("large_thumbnail", null);
		}
	}

	public ImgurImage(Parcel source) {
		// Must read in the order writeToParcel writes: hash, title, originalUrl, large_thumbnail.
		hash = source.readString();
		title = source.readString();
		originalUrl = source.readString();
		large_thumbnail = source.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(hash);
		dest.writeString(title);
		dest.writeString(originalUrl);
		dest.writeString(large_thumbnail);
	}

	public static final Parcelable.Creator<ImgurImage> CREATOR = new Parcelable.Creator<ImgurImage>() {
		@Override
		public ImgurImage createFromParcel(Parcel source) {
			return new ImgurImage(source);
		}

		@Override
		public ImgurImage[] newArray(int size) {
			return new ImgurImage[size];
		}
	};
}
