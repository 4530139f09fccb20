package com.obtavo.redditpics.reddit;

import android.content.Context;

import com.obtavo.core.FileUtils;
import com.obtavo.redditpics.RedditConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;

/**
 * The logged-in user's subreddit list, kept as a JSON array in the cache folder for an hour, one
 * file a user.
 */
public class CacheInfo {
	/**
	 * Named after the logged-in user; a null user name formats as "null".
	 */
	private static final String SUBREDDIT_LIST_FILE = "subreddit_list_%s.json";
	/**
	 * One hour: 60 × 60 × 1000 = 3,600,000 ms.
	 */
	private static final long SUBREDDIT_LIST_MAX_AGE = 60 * 60 * 1000L;

	private static File getSubredditListFile(Context context) {
		return new File(context.getCacheDir(), String.format(SUBREDDIT_LIST_FILE, RedditConstants.LOGGED_IN_USERNAME));
	}

	/** Drops the user's list, for example once the user subscribes to another subreddit. */
	public static void clearSubredditListCache(Context context) {
		getSubredditListFile(context).delete();
	}

	public static boolean checkFreshSubredditListCache(Context context) {
		File file = getSubredditListFile(context);
		// Age counts from the file's last write, so each setCachedSubredditList restarts the hour.
		return file.exists() && System.currentTimeMillis() - file.lastModified() < SUBREDDIT_LIST_MAX_AGE;
	}

	/**
	 * Returns null when the cache cannot be read.
	 */
	public static ArrayList<String> getCachedSubredditList(Context context) {
		try {
			JSONArray array = new JSONArray(new String(FileUtils.readBytes(getSubredditListFile(context)), "UTF-8"));
			ArrayList<String> reddits = new ArrayList<String>();
			for (int i = 0; i < array.length(); i++) {
				reddits.add(array.getString(i));
			}
			return reddits;
		} catch (Exception ex) {
			// A missing, unreadable or malformed file all give null.
			return null;
		}
	}

	public static void setCachedSubredditList(Context context, ArrayList<String> reddits) throws IOException {
		// Replaces the whole file for the current user.
		FileOutputStream out = new FileOutputStream(getSubredditListFile(context));
		try {
			out.write(new JSONArray(reddits).toString().getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}
}
