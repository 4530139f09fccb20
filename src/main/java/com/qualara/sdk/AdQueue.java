/*
 * Holds an ordered list of creatives with a cursor into it, a running total of their durations and
 * status flags for one queue of ads.
 */
package com.qualara.sdk;

import java.util.ArrayList;
import java.util.List;

public final class AdQueue {
    public String id;
    public String name;
    public List<Creative> ads;
    public int currentIndex;
    public int maxAds;
    public int totalDuration;
    public boolean started;
    public boolean paused;
    public boolean enabled;
    public boolean finished;
    public boolean failed;
    public String token;
    public String url;

    public AdQueue() {
        // The default id is "-1"; the byte constructor replaces it with null.
        this.id = "-1";
        this.ads = new ArrayList<Creative>();
        this.started = false;
        this.enabled = true;
        this.finished = false;
        this.failed = false;
    }

    // Creates a queue without an id
    public AdQueue(final byte marker) {
        this();
        this.id = null;
    }

    public void addAd(final Creative ad) {
        ads.add(ad);
        // totalDuration grows with each added ad, and nothing here lowers it.
        totalDuration += ad.duration;
    }

    public Creative getAd(final int index) {
        // Out-of-range indexes, negatives included, give null instead of throwing.
        if (index >= 0 && index < ads.size()) {
            return ads.get(index);
        }
        return null;
    }

    public Creative getCurrentAd() {
        return getAd(currentIndex);
    }
}
