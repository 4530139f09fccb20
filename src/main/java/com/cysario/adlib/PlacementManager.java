/*
 * Holds the app's ad placements in one shared map, loaded from an XML resource on the first lookup
 * and keyed by id in file order. Lookups, group resets and group pauses are all synchronized on
 * the single instance, so the load runs at most once even with concurrent callers. Resets and
 * pauses walk every placement and act on those whose reset group matches.
 */
package com.cysario.adlib;

import android.content.Context;
import android.content.res.XmlResourceParser;

import java.util.LinkedHashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

/**
 * The placements, read once from the app's res/xml/adlib_placements.xml.
 */
public class PlacementManager {
	private static final PlacementManager instance = new PlacementManager();

	private Map<String, AdPlacement> mPlacements;

	public static PlacementManager getInstance() {
		return instance;
	}

	/** The placement with this id; null when there is none. */
	public synchronized AdPlacement getPlacement(Context context, String id) {
		if (mPlacements == null) {
			mPlacements = load(context);
		}
		// A null id returns null after the load, which is how all() forces loading without a
		// lookup.
		return id == null ? null : mPlacements.get(id);
	}

	private static Map<String, AdPlacement> load(Context context) {
		Map<String, AdPlacement> placements = new LinkedHashMap<String, AdPlacement>();
		// The resource is looked up by name at run time; 0 means the app has none, and an empty
		// map is kept.
		int resource = context.getResources().getIdentifier("adlib_placements", "xml", context.getPackageName());
		if (resource == 0) {
			Diagnostics.e("PlacementManager", "no res/xml/adlib_placements.xml");
			return placements;
		}
		XmlResourceParser parser = context.getResources().getXml(resource);
		try {
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG && "placement".equals(parser.getName())) {
					String id = parser.getAttributeValue(null, "id");
					// A later placement with the same id replaces the earlier one. Pause and
					// refresh are in seconds in the XML, so refresh="30" becomes 30000 ms; a
					// missing or non-numeric value becomes 0.
					placements.put(id, new AdPlacement(id,
							parser.getAttributeValue(null, "network"),
							parser.getAttributeValue(null, "pubid"),
							parser.getAttributeValue(null, "siteid"),
							parser.getAttributeValue(null, "rollover"),
							parser.getAttributeValue(null, "reset"),
							1000L * Utils.ParseInteger(parser.getAttributeValue(null, "pause")),
							1000L * Utils.ParseInteger(parser.getAttributeValue(null, "refresh")),
							parser.getAttributeValue(null, "nojoy"),
							parser.getAttributeValue(null, "adsizes")));
				}
			}
		} catch (Exception e) {
			// After a parse error, the placements read so far are kept.
			Diagnostics.e("PlacementManager", e);
		} finally {
			parser.close();
		}
		return placements;
	}

	/** Resets every placement of the group. */
	public synchronized void resetInterstitials(Context context, String group) {
		long now = System.currentTimeMillis();
		for (AdPlacement placement : all(context)) {
			if (group.equals(placement.getReset())) {
				placement.reset(context, now);
			}
		}
	}

	/** After an interstitial was watched, rests every placement of its group for the duration. */
	public synchronized void pauseFromClose(Context context, String group, long duration) {
		long until = System.currentTimeMillis() + duration;
		for (AdPlacement placement : all(context)) {
			if (group != null && group.equals(placement.getReset())) {
				placement.pauseUntil(context, until);
			}
		}
	}

	private Iterable<AdPlacement> all(Context context) {
		getPlacement(context, null);
		return mPlacements.values();
	}
}
