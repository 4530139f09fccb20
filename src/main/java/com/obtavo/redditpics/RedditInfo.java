/*
 * Holds one reddit post's text, links, vote state and NSFW flag, and carries it between screens as
 * a Parcelable. changeLikeState moves the up and down counts between vote states and sets points
 * to their difference. The create time is kept in Unix seconds and shown relative to now.
 * writeToParcel and readFromParcel must handle the fields in the same order, or every field after
 * the first mismatch is read wrongly.
 */
package com.obtavo.redditpics;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateUtils;

import com.obtavo.redditpics.reddit.ImgurAlbum;

import java.util.Date;

public class RedditInfo implements Parcelable {
	/**
	 * likes holds one of these three values. It is both the current vote state and the input to
	 * changeLikeState.
	 */
	public static final int DOWNVOTE = -1;
	public static final int NOVOTE = 0;
	public static final int UPVOTE = 1;
	
	String description = null; 
	String pointsComments = null; 
	String author = null; 
	String thingID = null; 
	String thumbUrl = null; 
	String largeImageUrl = null; 
	String imgUrl = null; 
	String commentUrl = null; 
	int numComments = 0; 
	int points = 0;
	/**
	 * Seconds since the epoch. It is multiplied by 1000 wherever a millisecond time is needed.
	 */
	long createTime;
	int likes;
	int upVotes;
	int downVotes;
	String subreddit;
	boolean isOver18;
	private ImgurAlbum album;
	private String imageCacheUrl = null;
	
	public RedditInfo() {
	}
	
	public RedditInfo(Parcel source) {
		readFromParcel(source);
	}
	
	public RedditInfo(String desc, int numComments, int points, int likes, int upVotes, int downVotes, String subreddit, boolean isOver18, String author, 
			          String thingID, String imgUrl,  String thumbUrl, String largeImageUrl, String commentsUrl, long createTime) {
		description = desc;
		this.numComments = numComments;
		this.points = points;
		this.author = author;
		this.thingID = thingID;
		this.imgUrl = imgUrl;
		this.thumbUrl = thumbUrl;
		this.largeImageUrl = largeImageUrl;	
		this.commentUrl = commentsUrl;
		this.createTime = createTime;
		this.likes = likes;
		this.upVotes = upVotes;
		this.downVotes = downVotes;
		this.subreddit = subreddit;
		this.isOver18 = isOver18;
	}
	
	public void setImageCacheUrl(String cacheUrl) {
		imageCacheUrl = cacheUrl;
	}
	
	public String getImageCacheUrl() {
		return imageCacheUrl;
	}
	
	public void setAlbum(ImgurAlbum album) {
		this.album = album;
	}
	
	public ImgurAlbum getAlbum() {
		return album;
	}
	
	public int getLikeState() {
		return likes;
	}
	
	public int getUpVotes() {
		return upVotes;
	}
	
	public int getDownVotes() {
		return downVotes;
	}
	
	public String getSubreddit() {
		return subreddit;
	}
	
	public boolean getIsOver18() {
		return isOver18;
	}
	
	public String getCommentUrl() {
		return "https://www.reddit.com" +  commentUrl + "/.compact";
	}
	
	public String getThumbnailUrl() {
		return thumbUrl;
	}
	
	public String getImgUrl() {
		return imgUrl;
	}
	
	public String getLargeImgUrl() {
		return largeImageUrl;
	}
	
	public String getThingId() {
		return thingID;
	}
	
	public String getDesc() {
		return description;
	}
	
	public int getPoints() {
		return points;
	}
	
	public int getNumComments() {
		return numComments;
	}
	
	public String getUsername() {
		return author;
	}
	
	public long getCreateTime() {
		return createTime;
	}
	
	public String getNumCommentsString() {
		// Only exactly 1 takes the singular form: 0 gives "0 comments" and 1 gives "1 comment".
		return numComments != 1 ? numComments + " comments" : "1 comment";
	}
	
	public String getPointsString() {
		return points != 1 ? points + " points" : "1 point";
	}
	
	/**
	 * Adjusts the local counts for a vote change and then recomputes points from them, replacing
	 * whatever points value came with the post. For example, with likes UPVOTE, up 10 and down 2,
	 * a DOWNVOTE gives up 9 and down 3, so points is 6. Repeating the current direction changes no
	 * count.
	 */
	public void changeLikeState(int direction) {
		if (likes == NOVOTE) {
			if (direction == DOWNVOTE) {
				downVotes++;
			} else if (direction == UPVOTE) {
				upVotes++;
			}
		} else if (likes == UPVOTE) {
			if (direction == NOVOTE) {
				upVotes--;
			} else if (direction == DOWNVOTE) {
				upVotes--;
				downVotes++;
			}
		} else if (likes == DOWNVOTE) {
			if (direction == NOVOTE) {
				downVotes--;
			} else if (direction == UPVOTE) {
				downVotes--;
				upVotes++;
			}	
		}
		
		points = upVotes - downVotes;
		// write the likes direction to be our new direction
		likes = direction;
	}

	public String getFormatedCreateTime() {
		// The age picks the DateUtils unit, for example 3 hours old uses HOUR_IN_MILLIS. Ages of
		// 30 days or more are counted in calendar months instead.
		long secondsSinceCreate = System.currentTimeMillis() / 1000 - createTime;
		
		long format = 0;
		if (secondsSinceCreate < 60) {
			format = DateUtils.SECOND_IN_MILLIS;
		} else if (secondsSinceCreate < 60 * 60) {
			format = DateUtils.MINUTE_IN_MILLIS;
		} else if (secondsSinceCreate < 60 * 60 * 24) {
			format = DateUtils.HOUR_IN_MILLIS;
		} else if (secondsSinceCreate < 60 * 60 * 24 * 30) {			
			format = DateUtils.DAY_IN_MILLIS;
		} else {
			Date createDate = new Date(createTime * 1000);
			Date currentDate = new Date();
			
			// over 30 days within one calendar month still reads as a month
			int month = Math.max(1, (currentDate.getYear() - createDate.getYear()) * 12  + currentDate.getMonth() - createDate.getMonth());
			if (month > 11) {
				int yearsDiff = currentDate.getYear() - createDate.getYear();
				return yearsDiff == 1 ? yearsDiff + " year ago" : yearsDiff + " years ago";
			} else {
				return month == 1 ? month + " month ago" : month + " months ago";
			}
		}
		
		// getRelativeTimeSpanString returns a CharSequence, which is cast to String.
		return (String) DateUtils.getRelativeTimeSpanString(createTime * 1000, System.currentTimeMillis(), format, DateUtils.FORMAT_ABBREV_RELATIVE);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(description);
		dest.writeInt(numComments);
		dest.writeInt(points);
		dest.writeInt(likes);
		dest.writeInt(upVotes);
		dest.writeInt(downVotes);
		dest.writeString(subreddit);
		// Parcel has no boolean writer here, so the flag travels as a byte, and readFromParcel
		// treats any non-zero byte as true.
		dest.writeByte((byte) (isOver18 ? 1 : 0));
		dest.writeString(author);
		dest.writeString(thingID);
		dest.writeString(imgUrl);
		dest.writeString(thumbUrl);
		dest.writeString(largeImageUrl);
		dest.writeString(commentUrl);
		dest.writeLong(createTime);
		// The album may be null, and readParcelable is given ImgurAlbum's class loader so it can
		// rebuild one.
		dest.writeParcelable(album, flags);
		dest.writeString(imageCacheUrl);
	}

	public void readFromParcel(Parcel source){
		description = source.readString();
		numComments  = source.readInt();
		points = source.readInt();
		likes = source.readInt();
		upVotes = source.readInt();
		downVotes = source.readInt();
		subreddit = source.readString();
		isOver18 = source.readByte() != 0;
		author = source.readString();
		thingID = source.readString();
		imgUrl = source.readString();
		thumbUrl = source.readString();
		largeImageUrl = source.readString();
		commentUrl = source.readString();
		createTime = source.readLong();
		album = source.readParcelable(ImgurAlbum.class.getClassLoader());
		imageCacheUrl = source.readString();
	}

	public static final Parcelable.Creator<RedditInfo> CREATOR	= new Parcelable.Creator<RedditInfo>() {

		@Override
		public RedditInfo createFromParcel(Parcel source) {
			return new RedditInfo(source);
		}

		@Override
		public RedditInfo[] newArray(int size) {
			return new RedditInfo[size];
		}
	};
}
