/*
 * Holds the current post query (subreddit, listing, sort, time, category, page size and paging
 * marker) with the posts fetched so far, and announces changes to java.util.Observable observers.
 * Any setSubreddit variant calls reload, which marks the list for clearing and immediately runs
 * addPosts with no result. That empties the posts and counters and sends observers an empty list.
 * Later addPosts calls append pages, add to the hidden and shown-NSFW counts, and notify with just
 * the new posts. All of this state except isLoading goes to and comes back from a Parcel.
 */
package com.obtavo.redditpics;

import android.os.Parcel;
import android.os.Parcelable;

import com.obtavo.redditpics.reddit.FetchPostsResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

public class FetchPostsConfig extends Observable implements Parcelable {
    public String subreddit;
    public String list;
    public String sort;
    public String time;
    public String categoryType = RedditConstants.CATEGORY_SUBREDDIT;

    public int limit = 20;
    /**
     * Paging marker; reload resets it to an empty string.
     */
    public String lastQueryThingID;

    public boolean isLoading = false;

    /**
     * Set by reload and consumed by the next addPosts, which empties the posts before appending.
     */
    private boolean shouldClear = false;

    private int hiddenPosts = 0;
    private int shownNsfwPosts = 0;

    private RedditInfoCollection posts = new RedditInfoCollection();

    public FetchPostsConfig() {
    }

    public FetchPostsConfig(Parcel source) {
        readFromParcel(source);
    }

    public void setSubreddit(String subreddit, String category) {
        // Defaults to list hot, sort new and no time.
        setSubreddit(subreddit, category, "hot", "new", null);
    }

    public void setSubreddit(String subreddit, String category, String list, String sort,
            String time) {
        this.categoryType = category;
        this.subreddit = subreddit;
        this.list = list;
        this.sort = sort;
        this.time = time;
        this.categoryType = category;
        reload();
    }

    /**
     * Keeps subreddit and category, while setUserSort also keeps the list; both trigger a reload.
     */
    public void setSubredditSort(String list, String sort, String time) {
        setSubreddit(this.subreddit, this.categoryType, list, sort, time);
    }

    public void setUserSort(String sort, String time) {
        setSubreddit(this.subreddit, this.categoryType, this.list, sort, time);
    }

    public List<RedditInfo> getPosts() {
        return posts.getItems();
    }

    /**
     * A null result or null post list counts as empty. With a clear pending and no posts,
     * observers still get an empty list; with no clear pending and no posts, nobody is notified.
     * Counters accumulate, so results with 3 and then 2 hidden posts give 5.
     */
    public synchronized void addPosts(FetchPostsResult result) {
        if (result == null) {
            result = new FetchPostsResult(new ArrayList<RedditInfo>(), 0, 0);

        }

        if (result.posts == null) {
            result.posts = new ArrayList<RedditInfo>();
        }

        boolean showNotifyChange = false;
        if (shouldClear) {
            posts.clear();
            hiddenPosts = 0;
            shownNsfwPosts = 0;
            showNotifyChange = true;
            shouldClear = false;
        }

        hiddenPosts += result.hiddenPosts;
        shownNsfwPosts += result.shownNsfwPosts;

        if (result.posts.size() > 0) {
            posts.addItems(result.posts);
            showNotifyChange = true;
        }
        if (showNotifyChange) {
            setChanged();
            // Observers receive only this result's posts, not the whole collection.
            notifyObservers(result.posts);
        }

    }

    public synchronized void addPosts(ArrayList<RedditInfo> results) {
        // Wraps the list with zero hidden and zero NSFW counts.
        addPosts(new FetchPostsResult(results, 0, 0));
    }

    public boolean hasPost(String key) {
        // Reports false while a clear is pending, since the stored posts are about to be dropped.
        return shouldClear ? false : posts.contains(key);
    }

    public int getNumHiddenPosts() {
        return hiddenPosts;
    }

    public int getShownNsfwPosts() {
        return shownNsfwPosts;
    }

    public void reload() {
        lastQueryThingID = "";
        shouldClear = true;
        FetchPostsResult result = null;
        // Passing no result clears the posts and notifies observers
        addPosts(result);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * isLoading is not written; the read side must keep exactly this field order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.subreddit);
        dest.writeString(this.list);
        dest.writeString(this.sort);
        dest.writeString(this.time);
        dest.writeString(this.categoryType);
        dest.writeInt(this.limit);
        dest.writeString(this.lastQueryThingID);
        dest.writeByte((byte) (this.shouldClear ? 1 : 0));
        dest.writeInt(this.hiddenPosts);
        dest.writeInt(this.shownNsfwPosts);
        dest.writeParcelable(this.posts, flags);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. isLoading is left as is, so a
     * freshly restored instance has false.
     */
    public void readFromParcel(Parcel source) {
        this.subreddit = source.readString();
        this.list = source.readString();
        this.sort = source.readString();
        this.time = source.readString();
        this.categoryType = source.readString();
        this.limit = source.readInt();
        this.lastQueryThingID = source.readString();
        this.shouldClear = source.readByte() != 0;
        this.hiddenPosts = source.readInt();
        this.shownNsfwPosts = source.readInt();
        // The parcelable is read with RedditInfoCollection's class loader and cast back to that
        // type.
        this.posts = (RedditInfoCollection) source.readParcelable(RedditInfoCollection.class.getClassLoader());
    }

    public static final Parcelable.Creator<FetchPostsConfig> CREATOR =
            new Parcelable.Creator<FetchPostsConfig>() {
                @Override
                public FetchPostsConfig createFromParcel(Parcel source) {
                    return new FetchPostsConfig(source);
                }

                @Override
                public FetchPostsConfig[] newArray(int size) {
                    return new FetchPostsConfig[size];
                }
            };
}
