package com.cysario.adlib;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * One ad placement from the placement list: its network and ids, the placement to roll over to,
 * how often a banner refreshes, and for interstitials the reset group, the pause after one was
 * watched and the message when one was not. The pause and the last reset are kept in the
 * library's preferences, so they hold across launches.
 */
public class AdPlacement {
	private final String mId;
	private final String mNetwork;
	private final String mPubid;
	private final String mSiteid;
	private final String mRolloverId;
	private final String mReset;
	private final long mPauseDuration;
	private final long mRefreshInterval;
	private final String mNoJoy;
	private final String mAdSizes;
	/**
	 * Starts at 0, so until a time is set AdView's first refresh waits only its 1 s floor.
	 */
	private long mTimestamp;
	/**
	 * Kept in memory and saved as "paused-until-" plus the id; 0 means no pause.
	 */
	private long mPausedUntil;

	public AdPlacement(String id, String network, String pubid, String siteid, String rolloverId, String reset,
			long pauseDuration, long refreshInterval, String noJoy, String adSizes) {
		mId = id;
		mNetwork = network;
		mPubid = pubid;
		mSiteid = siteid;
		mRolloverId = rolloverId;
		mReset = reset;
		mPauseDuration = pauseDuration;
		mRefreshInterval = refreshInterval;
		mNoJoy = noJoy;
		mAdSizes = adSizes;
	}

	public String getID() {
		return mId;
	}

	public String getNetwork() {
		return mNetwork;
	}

	public String getPubid() {
		return mPubid;
	}

	public String getSiteid() {
		return mSiteid;
	}

	public String getRolloverId() {
		return mRolloverId;
	}

	/** The reset group; null when the placement resets alone. */
	public String getReset() {
		return mReset;
	}

	/** How long, in milliseconds, the placement rests after an interstitial was watched. */
	public long getPauseDuration() {
		return mPauseDuration;
	}

	/** How long, in milliseconds, a banner stays before the next is asked for. */
	public long getRefreshInterval() {
		return mRefreshInterval;
	}

	public String getAdSizes() {
		return mAdSizes;
	}

	public boolean areStringsDefined() {
		// An empty message counts as not defined, so no blank toast is shown.
		return mNoJoy != null && mNoJoy.length() > 0;
	}

	public void showNoJoyToast(Context context) {
		if (areStringsDefined()) {
			Toast.makeText(context, mNoJoy, Toast.LENGTH_LONG).show();
		}
	}

	public long getTimestamp() {
		return mTimestamp;
	}

	/** When the placement last showed an ad. */
	public void setTimestamp(long timestamp) {
		mTimestamp = timestamp;
	}

	public boolean ispaused() {
		// Reads only the value in memory; ispaused_until also brings in the saved one.
		return System.currentTimeMillis() < mPausedUntil;
	}

	/** Whether the pause, as saved, still holds. */
	public boolean ispaused_until(Context context) {
		// The later of the value in memory and the saved one wins; a key never saved reads 0.
		mPausedUntil = Math.max(mPausedUntil, Preferences.getLongPref(context, "paused-until-" + mId));
		return ispaused();
	}

	void pauseUntil(Context context, long time) {
		mPausedUntil = time;
		// Saved at once so the pause holds across a restart.
		Preferences.setLongPref(context, "paused-until-" + mId, time);
	}

	/** Starts the placement's count again from this time and ends any pause. */
	public void reset(Context context, long time) {
		Preferences.setLongPref(context, "reset-" + mId, time);
		// A pause until 0 is over for any current time.
		pauseUntil(context, 0);
	}

	/** Broadcasts an ad event with the placement id and the values of the map as extras. */
	public void sendBroadcast(Context context, String action, HashMap<String, Object> values) {
		Intent intent = new Intent(action);
		intent.putExtra("1l-placement", mId);
		intent.putExtra("1l-network", mNetwork);
		if (values != null) {
			for (Map.Entry<String, Object> entry : values.entrySet()) {
				// Values that are not Serializable are dropped, since the intent cannot carry
				// them.
				if (entry.getValue() instanceof Serializable) {
					intent.putExtra(entry.getKey(), (Serializable) entry.getValue());
				}
			}
		}
		context.sendBroadcast(intent);
	}

	public void onInterstitialClosed(Context context, HashMap<String, Object> values) {
		sendBroadcast(context, "com.cysario.adlib.interstitial.closed", values);
		// The broadcast goes out before tracking starts, and tracking runs on a thread of its own.
		SendAdUsage.trackEvent(context, this, "closed", values, null);
	}
}
