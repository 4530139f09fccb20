/*
 * Holds the app's shared static state and the preference reads and writes behind it. Subreddits go
 * from preferences into SUBREDDITS through genSubReddits, are changed in memory by addSubReddit
 * and are written back only by saveSubReddits. The login fields and the daily comment-view counter
 * change in memory and reach disk only when savePreferences runs, which doLogout calls itself.
 * Config stays null until initConfig runs, and the upgrade and support dialogs read it, so
 * initConfig must be called before them.
 */
package com.obtavo.redditpics;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.flurry.android.FlurryAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * App-wide state and settings: the config, the saved subreddits, the login session, the pro flag
 * and the daily comment views. Login state and comment views live in static fields and are read
 * from and written to the default preferences by loadPreferences and savePreferences; the pro flag
 * is set by the billing handler of each screen from what the store says.
 */
public class RedditConstants {
	private static final String TAG = "RedditConstants";

	/**
	 * Compile-time copy of the build's debug flag.
	 */
	public static final boolean D = BuildConfig.DEBUG;

	public static final String CATEGORY_SUBREDDIT = "r";
	public static final String CATEGORY_USER = "user";

	// keys of Application.cache
	public static final int LIST_SUBREDDIT_POSTS = 1;
	public static final int LIST_USER_POSTS = 2;
	public static final int ALBUM_CACHEID = 3;

	/**
	 * Return codes of addSubReddit.
	 */
	public static final int SUCCESSFUL_SUBREDDIT = 0;
	public static final int DUPLICATE_SUBREDDIT = 1;

	public static final int MAX_FREE_COMMENTS_VIEW_PER_DAY = 3;

	public static final String DEFAULT_SUBMISSION_SUBREDDIT = "redditpicshd";

	public static final String IMGUR_MASHAPE_UPLOAD_URL = "http://imgur-apiv3.p.mashape.com/3/image";
	public static final String MASHAPE_AUTHORIZE_HEADER = "YOUR_MASHAPE_KEY";
	public static final String IMGUR_API_OAUTH_CLIENTID = "YOUR_IMGUR_CLIENT_ID";

	public static final String PRO_UPGRADE_ACTION_BAR = "Upgrade";
	public static final String PRO_ADD_SUBREDDIT_DESCRIPTION = "Add, view and delete any subreddit you like.";
	public static final String PRO_SAVE_IMAGE_DESCRIPTION = "Save pictures and GIFs to your phone.";
	public static final String PRO_VIEW_COMMENTS_DESCRIPTION = "View comments as often as you like.";
	private static final String PRO_DESCRIPTION = "No ads, any subreddit, saving pictures and unlimited comments.";

	// preference keys; the settings screen writes the last three
	private static final String PREF_SUBREDDITS = "subreddits";
	private static final String PREF_USERNAME = "username";
	private static final String PREF_SESSION_COOKIE = "reddit_session";
	private static final String PREF_MOD_HASH = "modhash";
	private static final String PREF_COMMENT_VIEWS = "comment_views";
	private static final String PREF_COMMENT_VIEWS_DAY = "comment_views_day";
	public static final String PREF_ENABLE_NSFW = "enable_nsfw";
	public static final String PREF_ENABLE_SIDE_TAP = "enable_side_tap";
	public static final String PREF_ENABLE_SPEED_BOOST = "enable_speed_boost";

	/**
	 * Used only when no saved list exists or it can't be read; genSubReddits sorts them before
	 * use.
	 */
	private static final String[] DEFAULT_SUBREDDITS = {
		"Art", "aww", "EarthPorn", "funny", "gifs", "itookapicture", "pics", "wallpapers"
	};

	/**
	 * Null until initConfig; getConfig and direct reads of this field see the same object.
	 */
	public static RedditPicsConfig Config;

	public static ArrayList<Subreddit> SUBREDDITS = new ArrayList<Subreddit>();

	/**
	 * Login state, loaded by loadPreferences and cleared by doLogout; isLoggedIn needs both the
	 * name and the cookie.
	 */
	public static String LOGGED_IN_USERNAME = null;
	public static String REDDIT_SESSION_COOKIE_STRING = null;
	public static String MOD_HASH = null;

	/**
	 * Never saved here: it starts false in each process until setProUpgrade is called.
	 */
	private static boolean proUpgrade = false;
	/**
	 * The counter and the day key it belongs to; getTodaysCommentViews resets the counter when the
	 * key is not today's.
	 */
	private static int todaysCommentViews = 0;
	private static String commentViewsDay = null;

	public static void initConfig(Context context) {
		// Only the first call builds the config; later calls keep it, whatever context they pass.
		if (Config == null) {
			Config = new RedditPicsConfig(context.getString(R.string.app_name), "redditpics_pro_upgrade",
					new Subreddit("Pics", "pics"), false, null, "redditpics_support_subscription");
		}
	}

	public static RedditPicsConfig getConfig() {
		return Config;
	}

	public static String getFlurryApiKey() {
		// Gives null before initConfig rather than throwing.
		return Config == null ? null : Config.flurryApiKey;
	}

	private static SharedPreferences getPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Fills SUBREDDITS from the saved list, or with the default list on first start.
	 */
	public static void genSubReddits(Context context) {
		ArrayList<Subreddit> subreddits = new ArrayList<Subreddit>();
		// A missing key yields null and goes straight to the defaults.
		String saved = getPreferences(context).getString(PREF_SUBREDDITS, null);
		if (saved != null) {
			try {
				JSONArray array = new JSONArray(saved);
				for (int i = 0; i < array.length(); i++) {
					JSONObject item = array.getJSONObject(i);
					subreddits.add(new Subreddit(item.getString("title"), item.getString("extension")));
				}
			} catch (Exception ex) {
				Log.e(TAG, "saved subreddits unreadable", ex);
				// A parse error part way leaves no half list: the entries read so far are dropped
				// and the defaults are used instead.
				subreddits.clear();
			}
		}
		// Also taken when the saved array is empty, so an empty saved list reverts to the defaults
		// on the next start.
		if (subreddits.isEmpty()) {
			for (String name : DEFAULT_SUBREDDITS) {
				subreddits.add(new Subreddit(name));
			}
			// Only the defaults are sorted, by Subreddit's natural order; a saved list keeps the
			// order it was saved in.
			Collections.sort(subreddits);
		}
		// The field is replaced, not refilled, so a reference to the old list keeps the old
		// entries.
		SUBREDDITS = subreddits;
	}

	/**
	 * A name already in the list, case ignored, is refused with DUPLICATE_SUBREDDIT.
	 */
	public static int addSubReddit(String name) {
		for (Subreddit subreddit : SUBREDDITS) {
			// Compares with each entry's extension, case ignored: adding "PICS" while "pics" is
			// present returns DUPLICATE_SUBREDDIT. The name is added as given, untrimmed.
			if (subreddit.getExtension().equalsIgnoreCase(name)) {
				return DUPLICATE_SUBREDDIT;
			}
		}
		// Changes memory only; saveSubReddits must run for the addition to outlive the process.
		SUBREDDITS.add(new Subreddit(name));
		return SUCCESSFUL_SUBREDDIT;
	}

	public static void saveSubReddits(Context context) {
		JSONArray array = new JSONArray();
		try {
			for (Subreddit subreddit : SUBREDDITS) {
				array.put(new JSONObject().put("title", subreddit.getTitle()).put("extension", subreddit.getExtension()));
			}
		} catch (Exception ex) {
			Log.e(TAG, "saveSubReddits", ex);
			// On error nothing is written, so the stored list stays as it was.
			return;
		}
		// commit writes synchronously on the calling thread.
		getPreferences(context).edit().putString(PREF_SUBREDDITS, array.toString()).commit();
	}

	/**
	 * Reads the login session and comment views, and puts the session cookie into the
	 * client's cookie store.
	 */
	public static void loadPreferences(Context context, HttpClient client) {
		SharedPreferences prefs = getPreferences(context);
		LOGGED_IN_USERNAME = prefs.getString(PREF_USERNAME, null);
		REDDIT_SESSION_COOKIE_STRING = prefs.getString(PREF_SESSION_COOKIE, null);
		MOD_HASH = prefs.getString(PREF_MOD_HASH, null);
		// Gives 0 when no count was ever saved.
		todaysCommentViews = prefs.getInt(PREF_COMMENT_VIEWS, 0);
		commentViewsDay = prefs.getString(PREF_COMMENT_VIEWS_DAY, null);

		// The cookie can be added only through AbstractHttpClient's cookie store; with other
		// clients the fields are set but no cookie is sent.
		if (REDDIT_SESSION_COOKIE_STRING != null && client instanceof AbstractHttpClient) {
			BasicClientCookie cookie = new BasicClientCookie("reddit_session", REDDIT_SESSION_COOKIE_STRING);
			cookie.setDomain(".reddit.com");
			cookie.setPath("/");
			((AbstractHttpClient) client).getCookieStore().addCookie(cookie);
		}
	}

	public static void savePreferences(Context context) {
		// Writes all five fields in one commit; putString with null removes that key, so a
		// logged-out state clears the saved session.
		getPreferences(context).edit()
				.putString(PREF_USERNAME, LOGGED_IN_USERNAME)
				.putString(PREF_SESSION_COOKIE, REDDIT_SESSION_COOKIE_STRING)
				.putString(PREF_MOD_HASH, MOD_HASH)
				.putInt(PREF_COMMENT_VIEWS, todaysCommentViews)
				.putString(PREF_COMMENT_VIEWS_DAY, commentViewsDay)
				.commit();
	}

	public static boolean hasProUpgrade() {
		return proUpgrade;
	}

	public static void setProUpgrade(boolean value) {
		proUpgrade = value;
	}

	public static boolean getEnableNsfw(Context context) {
		return getPreferences(context).getBoolean(PREF_ENABLE_NSFW, false);
	}

	public static void setEnableNsfw(Context context, boolean value) {
		getPreferences(context).edit().putBoolean(PREF_ENABLE_NSFW, value).commit();
	}

	public static boolean getEnableSideTap(Context context) {
		return getPreferences(context).getBoolean(PREF_ENABLE_SIDE_TAP, false);
	}

	public static boolean getEnableSpeedBoost(Context context) {
		return getPreferences(context).getBoolean(PREF_ENABLE_SPEED_BOOST, false);
	}

	/**
	 * NSFW posts of any subreddit are shown only when the setting is on.
	 */
	public static boolean SHOW_NSFW(String subreddit, Context context) {
		return getEnableNsfw(context);
	}

	public static boolean isLoggedIn() {
		// The modhash is not required here; ensureModHash fetches it when missing.
		return LOGGED_IN_USERNAME != null && REDDIT_SESSION_COOKIE_STRING != null;
	}

	public static void doLogout(HttpClient client, Context context) {
		// Clears every cookie in the client's store, not only the session cookie.
		if (client instanceof AbstractHttpClient) {
			((AbstractHttpClient) client).getCookieStore().clear();
		}
		LOGGED_IN_USERNAME = null;
		REDDIT_SESSION_COOKIE_STRING = null;
		MOD_HASH = null;
		// Persists the cleared fields at once, together with the current comment-view counter.
		savePreferences(context);
	}

	/**
	 * Asks the site for the session user's modhash; null when there is no session user.
	 */
	public static String updateModHash(HttpClient client) {
		try {
			// Relies on the session cookie already in the client, as loadPreferences sets it; the
			// body is read whatever the status.
			HttpResponse response = client.execute(new HttpGet("https://www.reddit.com/api/me.json"));
			String body = EntityUtils.toString(response.getEntity());
			JSONObject data = new JSONObject(body).optJSONObject("data");
			// optString with a null fallback gives null when the key is absent, and an empty
			// modhash is also turned into null.
			String modhash = data == null ? null : data.optString("modhash", null);
			return modhash == null || modhash.length() == 0 ? null : modhash;
		} catch (Exception ex) {
			Log.e(TAG, "updateModHash", ex);
			// Any failure, network or parse, comes back as null, the same as having no session
			// user.
			return null;
		}
	}

	/**
	 * Makes sure a modhash is at hand, asking the site when there is none; a session the site no
	 * longer knows is logged out and false returned.
	 */
	public static boolean ensureModHash(HttpClient client, Context context) {
		if (MOD_HASH == null) {
			MOD_HASH = updateModHash(client);
			// Because updateModHash gives null on any error, a failed request also logs the user
			// out here.
			if (MOD_HASH == null) {
				doLogout(client, context);
				return false;
			}
		}
		// A modhash already held is kept without asking the site.
		return true;
	}

	private static String today() {
		// Locale.US keeps the digits ASCII, so the stored day key compares equal after a locale
		// change.
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
	}

	public static int getTodaysCommentViews() {
		// Also true on first use, when commentViewsDay is still null.
		if (!today().equals(commentViewsDay)) {
			commentViewsDay = today();
			// Rolls over lazily: the count resets only when it is read on a new day.
			todaysCommentViews = 0;
		}
		return todaysCommentViews;
	}

	public static void incrementTodayCommentViews() {
		// Goes through getTodaysCommentViews so a count from a past day resets before one is
		// added: 3 left from yesterday becomes 1. Not saved until savePreferences runs.
		todaysCommentViews = getTodaysCommentViews() + 1;
	}

	/**
	 * The app's own submission subreddit keeps its comments open to everyone.
	 */
	public static boolean isCommentableSubreddit(String subreddit) {
		// Only that one subreddit passes, matched with case ignored.
		return DEFAULT_SUBMISSION_SUBREDDIT.equalsIgnoreCase(subreddit);
	}

	public static void showUpgradeDialog(Activity activity, BillingProcessor bp) {
		// Uses the general description covering all pro features.
		showUpgradeDialog(activity, bp, PRO_DESCRIPTION);
	}

	public static void showUpgradeDialog(final Activity activity, final BillingProcessor bp, String description) {
		// Needs initConfig first, since the price in the message and the purchase id both come
		// from Config.
		new AlertDialog.Builder(activity)
				.setTitle("Upgrade to Pro")
				.setMessage(description + "\n\nUpgrade for $" + Config.getUpgradePrice() + "?")
				.setPositiveButton("Upgrade", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						FlurryAgent.logEvent("Pro Upgrade Started");
						bp.purchase(activity, Config.proUpgradeID);
					}
				})
				.setNegativeButton("Not now", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				})
				.create().show();
	}

	public static void showSubscriptionSupportDialog(final Activity activity, final BillingProcessor bp) {
		new AlertDialog.Builder(activity)
				.setTitle("Support Developers")
				.setMessage("Subscribe to support the development of " + Config.getAppName() + ".")
				.setPositiveButton("Subscribe", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						bp.subscribe(activity, Config.subscriptionID);
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				})
				.create().show();
	}

	public static void showSubscriptionActiveSupportDialog(Activity activity) {
		new AlertDialog.Builder(activity)
				.setTitle("Support Developers")
				.setMessage("Your subscription is active. Thank you for supporting " + Config.getAppName() + "!")
				.setPositiveButton("OK", null)
				.create().show();
	}

	/**
	 * The message for a billing error code; null when the user cancelled.
	 */
	public static String getBillingErrorMessage(int errorCode) {
		// A user cancel gives null so callers can show nothing; any unlisted code falls to the
		// default message, which includes the code.
		switch (errorCode) {
		case BillingProcessor.BILLING_RESPONSE_RESULT_USER_CANCELED:
			return null;
		case BillingProcessor.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE:
			return "In-app billing is not available on this device.";
		case BillingProcessor.BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE:
			return "This upgrade is not available.";
		case BillingProcessor.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED:
			return "You already own this upgrade.";
		default:
			return "Purchase failed (error " + errorCode + "). Please try again later.";
		}
	}
}
