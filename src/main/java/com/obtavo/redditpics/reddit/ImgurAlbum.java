/*
 * Builds an album from the JSON object under "album": a title, plus one ImgurImage for each
 * element of its "images" array. fetch runs a GET and returns null on a status other than 200, on
 * a parse error, or when the album has no images. A fetched album therefore always has an image at
 * index 0 for the cover accessors. Parcelling writes the title and then the typed list, and the
 * Parcel constructor reads them back in that same order.
 */
package com.obtavo.redditpics.reddit;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An album from the image host: its title and its images, the first one being the cover.
 */
public class ImgurAlbum implements Parcelable {
	private static final String TAG = "ImgurAlbum";

	public String title;
	public ArrayList<ImgurImage> images = new ArrayList<ImgurImage>();

	public ImgurAlbum(JSONObject album) {
		// With null as the fallback, a missing title stays null rather than becoming an empty
		// string.
		title = album.optString("title", null);
		JSONArray list = album.optJSONArray("images");
		// A missing "images" array leaves the list empty instead of throwing.
		for (int i = 0; list != null && i < list.length(); i++) {
			images.add(new ImgurImage(list.optJSONObject(i)));
		}
	}

	public ImgurAlbum(Parcel source) {
		title = source.readString();
		// Fills the list that the field initializer already created; the read order must match
		// writeToParcel.
		source.readTypedList(images, ImgurImage.CREATOR);
	}

	/**
	 * Returns null when the request fails or the album has no images.
	 */
	public static ImgurAlbum fetch(HttpClient client, String url) {
		try {
			HttpResponse response = client.execute(new HttpGet(url));
			// The body is read before the status is checked, so the entity is consumed even when
			// the request failed.
			String body = EntityUtils.toString(response.getEntity());
			if (response.getStatusLine().getStatusCode() != 200) return null;
			ImgurAlbum album = new ImgurAlbum(new JSONObject(body).getJSONObject("album"));
			// Returning null for an empty album keeps getCoverImage and getCoverThumbnail from
			// failing on index 0.
			return album.images.isEmpty() ? null : album;
		} catch (Exception ex) {
			Log.e(TAG, "album fetch failed: " + url, ex);
			return null;
		}
	}

	public ImgurImage getImage(int i) {
		return images.get(i);
	}

	public String getCoverImage() {
		// Throws IndexOutOfBoundsException on an album with no images, which is possible only when
		// the album was built straight from JSON.
		return images.get(0).originalUrl;
	}

	public String getCoverThumbnail() {
		return images.get(0).large_thumbnail;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeTypedList(images);
	}

	public static final Parcelable.Creator<ImgurAlbum> CREATOR = new Parcelable.Creator<ImgurAlbum>() {
		@Override
		public ImgurAlbum createFromParcel(Parcel source) {
			return new ImgurAlbum(source);
		}

		@Override
		public ImgurAlbum[] newArray(int size) {
			return new ImgurAlbum[size];
		}
	};
}
