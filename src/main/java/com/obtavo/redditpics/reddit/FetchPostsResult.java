package com.obtavo.redditpics.reddit;

import com.obtavo.redditpics.RedditInfo;

import java.util.ArrayList;

/**
 * One fetch's posts with the counts of hidden and shown NSFW posts.
 */
public class FetchPostsResult {
	public ArrayList<RedditInfo> posts;
	public int hiddenPosts;
	public int shownNsfwPosts;

	public FetchPostsResult(ArrayList<RedditInfo> posts, int hiddenPosts, int shownNsfwPosts) {
		// The list is kept as given, not copied.
		this.posts = posts;
		this.hiddenPosts = hiddenPosts;
		this.shownNsfwPosts = shownNsfwPosts;
	}
}
