/*
 * Settings for one build of the app. isSubredditPics switches features: when true, comments are
 * on, uploading is off and the upgrade price is 0.99. When false, those are reversed and the price
 * is 2.99. Saving pictures is off either way. hasSubscription is true only when a subscription ID
 * was supplied.
 */
package com.obtavo.redditpics;

public class RedditPicsConfig {
	public String proUpgradeID = null;
	public String subscriptionID = null;
	public boolean isSubredditPics = true;
	public Subreddit defaultSubreddit;
	public String flurryApiKey = null;
	public String appName = null;
	
	public RedditPicsConfig(String appName, String proUpgradeID, Subreddit defaultSubreddit, boolean isSubredditPics, String flurryApiKey, String subscriptionID) {
		this.appName = appName;
		this.proUpgradeID = proUpgradeID;
		this.defaultSubreddit = defaultSubreddit;
		this.isSubredditPics = isSubredditPics;
		this.flurryApiKey = flurryApiKey;
		this.subscriptionID = subscriptionID;
	}
	
	public RedditPicsConfig(String appName, String proUpgradeID, Subreddit defaultSubreddit, String flurryApiKey) {
		// The short form fixes isSubredditPics to true and the subscription ID to null, so
		// hasSubscription is false.
		this(appName, proUpgradeID, defaultSubreddit, true, flurryApiKey, null);
	}
	
	public String getUpgradePrice() {
		return isSubredditPics ? "0.99" : "2.99";
	}
	
	public boolean enableComments() {
		return isSubredditPics;
	}
	
	public boolean enableUploading() {
		return !isSubredditPics;
	}
	
	public boolean enableSavePics() {
		return false;
	}
	
	public boolean isSubredditPics() {
		return isSubredditPics;
	}
	
	public String getAppName() {
		return appName;
	}
	
	public boolean hasSubscription() {
		return subscriptionID != null;
	}
}
