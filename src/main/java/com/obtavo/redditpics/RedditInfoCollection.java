/*
 * An ArraySet of posts whose identity is the post's thing ID, given by getObjectID. It is
 * parcelled as a count followed by a typed list, and readFromParcel pushes the rebuilt posts back
 * through addItems.
 */
package com.obtavo.redditpics;

import android.os.Parcel;
import android.os.Parcelable;

import com.obtavo.core.ArraySet;

import java.util.ArrayList;

public class RedditInfoCollection extends ArraySet<RedditInfo> implements Parcelable {

	public RedditInfoCollection() {
		super.clear();
	}
	
	public RedditInfoCollection(Parcel source) {
		readFromParcel(source);
	}
	
	@Override	
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The count is written first because readFromParcel reads an int before the list. That
		// read value is only used as the initial capacity.
		dest.writeInt(size());
		dest.writeTypedList(getItems());
	}

	public void readFromParcel(Parcel source){
		int size = source.readInt();
		
		ArrayList<RedditInfo> infos = new ArrayList<RedditInfo>(size);
		
		source.readTypedList(infos, RedditInfo.CREATOR);
		
		// Read posts go through addItems, the same path PictureListAdapter uses.
		addItems(infos);
	}

	public static final Parcelable.Creator<RedditInfoCollection> CREATOR = new Parcelable.Creator<RedditInfoCollection>() {

		@Override
		public RedditInfoCollection createFromParcel(Parcel source) {
			return new RedditInfoCollection(source);
		}

		@Override
		public RedditInfoCollection[] newArray(int size) {
			return new RedditInfoCollection[size];
		}
	};

	@Override
	public String getObjectID(RedditInfo o) {
		return o.getThingId();
	}
}
