package com.galvilor.advertising;

import java.util.Hashtable;

/**
 * An ad view that PsmAdManager fills: it names its ad space, size, format and targeting, says
 * whether it wants a new ad, and takes the ad's markup.
 */
public interface IPsmAd {
	/**
	 * A Hashtable, so neither keys nor values may be null.
	 */
	Hashtable<String, String> getCustomParameters();

	String getAdSpaceId();

	void setAdSpaceId(String adSpaceId);

	String getAdSpaceFormat();

	String getAdUnitSize();

	String[] getKeywords();

	String[] getNegativeKeywords();

	String getAdName();

	/**
	 * False keeps the current ad in place.
	 */
	boolean shouldRefresh();

	/** Who hears of the view's requests and errors; null for nobody. */
	IPsmAdNotification getNotification();

	/** The ad's HTML; empty when there is no ad. */
	void setAdContent(String html);
}
