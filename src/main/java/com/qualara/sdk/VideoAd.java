/*
 * Holds one video creative's playback state and tracking data: tracking event names, per-event
 * tracker request lists for the ad and its companion, title, actions, metadata and skip and end
 * flags. The four quartile events each have a one-shot flag in eventFlags, read by
 * isEventTriggered and set by markEventTriggered, so callers can check before firing. Tracker maps
 * are keyed first by event name, and their getters flatten the inner map's lists into one new
 * list. getId reads an id from metadata, separate from the id field inherited from Creative.
 */
package com.qualara.sdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class VideoAd extends Creative
{
  /**
   * Event names used as keys in the tracker maps and passed to the flag methods.
   */
  public static String eventFirstQuartile = "firstQuartile";
  public static String eventMidpoint = "midpoint";
  public static String eventThirdQuartile = "thirdQuartile";
  public static String eventComplete = "complete";
  public static String eventStart = "start";
  public static String eventCreativeView = "creativeView";
  public static String eventClose = "close";
  public static String eventSkip = "skip";
  public static String eventRhythmAck = "rhythmAck";
  public static String eventRhythmCompletion = "rhythmCompletion";
  public static String eventClickThrough = "clickThrough";
  public static String eventClickTracking = "clickTracking";
  public static String eventCustomClicks = "cusomtClicks";
  public static String eventErrorAck = "errorAck";

  private String adTitle;
  /**
   * Set by setDuration as a double, separate from the int duration inherited from Creative.
   */
  private double duration2;
  private List<Action> actions;
  private boolean ended;
  CompanionAd companion;
  private HashMap<String, HashMap<String, String>> metadata;
  /**
   * Maps an event name to an inner map whose lists of request specs are merged by
   * getEventTrackers; the inner keys are not read here.
   */
  public HashMap<String, HashMap<String, List<AdServerClient.AdRequestSpec>>> trackersByEvent;
  public HashMap<String, HashMap<String, List<AdServerClient.AdRequestSpec>>> companionTrackers;
  private boolean skipRequested;
  /**
   * Starts at -1 and is set back to -1 by resetIndex.
   */
  private int index;
  // Triggered flags for first quartile, midpoint, third quartile and complete
  public boolean[] eventFlags;

  public VideoAd(final String id, final String name, final String contentType, final int duration) {
    super(id, name, contentType, duration);
    trackersByEvent = new HashMap<String, HashMap<String, List<AdServerClient.AdRequestSpec>>>();
    companionTrackers = new HashMap<String, HashMap<String, List<AdServerClient.AdRequestSpec>>>();
    skipRequested = false;
    index = -1;
    // Slots in order: first quartile, midpoint, third quartile, complete.
    eventFlags = new boolean[4];
    resetEventFlags();
  }

  private void resetEventFlags() {
    for (int i = 0; i < eventFlags.length; i++) {
      eventFlags[i] = false;
    }
  }

  /**
   * eventName must be non-null, since equals is called on it; names other than the four quartile
   * events always give false.
   */
  public boolean isEventTriggered(String eventName) {
    if (eventName.equals(eventFirstQuartile)) {
      return eventFlags[0];
    }

    if (eventName.equals(eventMidpoint)) {
      return eventFlags[1];
    }

    if (eventName.equals(eventThirdQuartile)) {
      return eventFlags[2];
    }

    if (eventName.equals(eventComplete)) {
      return eventFlags[3];
    }

    return false;
  }

  /**
   * Other names are ignored, and a set flag stays set, since resetEventFlags is called only from
   * the constructor.
   */
  public void markEventTriggered(String eventName) {
    if (eventName.equals(eventFirstQuartile)) {
      eventFlags[0] = true;
    } else if (eventName.equals(eventMidpoint)) {
      eventFlags[1] = true;
    } else if (eventName.equals(eventThirdQuartile)) {
      eventFlags[2] = true;
    } else if (eventName.equals(eventComplete)) {
      eventFlags[3] = true;
    }
  }

  public void setTrackersByEvent(final HashMap<String, HashMap<String, List<AdServerClient.AdRequestSpec>>> trackersByEvent) {
    this.trackersByEvent = trackersByEvent;
  }

  public void setCompanionTrackers(final HashMap<String, HashMap<String, List<AdServerClient.AdRequestSpec>>> companionTrackers) {
    this.companionTrackers = companionTrackers;
  }

  public Iterable<AdServerClient.AdRequestSpec> getCompanionTrackers(String eventName) {
    // A new list is built on each call, joined in the inner HashMap's iteration order, which is
    // not fixed; for example {"a": [x], "b": [y, z]} gives three specs.
    List<AdServerClient.AdRequestSpec> trackers = new ArrayList<AdServerClient.AdRequestSpec>();
    // An event name with no trackers gives an empty list.
    HashMap<String, List<AdServerClient.AdRequestSpec>> eventMap = companionTrackers.get(eventName);
    if (eventMap != null)
    for (Map.Entry<String, List<AdServerClient.AdRequestSpec>> entry : eventMap.entrySet()) {
      trackers.addAll(entry.getValue());
    }
    return trackers;
  }

  public Iterable<AdServerClient.AdRequestSpec> getEventTrackers(String eventName) {
    List<AdServerClient.AdRequestSpec> trackers = new ArrayList<AdServerClient.AdRequestSpec>();
    // Like getCompanionTrackers, an unknown event name gives an empty list.
    HashMap<String, List<AdServerClient.AdRequestSpec>> eventMap = trackersByEvent.get(eventName);
    if (eventMap != null)
    for (Map.Entry<String, List<AdServerClient.AdRequestSpec>> entry : eventMap.entrySet()) {
      trackers.addAll(entry.getValue());
    }

    return trackers;
  }

  public int getIndex() {
    return index;
  }

  public void resetIndex() {
    index = -1;
  }

  public String getAdTitle() {
    return adTitle;
  }

  public void setAdTitle(final String adTitle) {
    this.adTitle = adTitle;
  }

  public void setDuration(final double duration2) {
    this.duration2 = duration2;
  }

  public List<Action> getActions() {
    return actions;
  }

  public void addAction(final Action action) {

    // Lazy double-checked creation: getActions returns null until the first addAction.
    if (actions == null) {
      synchronized (this) {
        if (actions == null) {
          actions = new ArrayList<Action>();
        }
      }
    }

    actions.add(action);
  }

  public boolean isEnded() {
    return ended;
  }

  public void markEnded() {
    this.ended = true;
  }

  public CompanionAd getCompanion() {
    return companion;
  }

  public void setCompanion(CompanionAd companion) {
    this.companion = companion;
  }

  public void requestSkip() {
    skipRequested = true;
  }

  public boolean isSkipRequested() {
    return skipRequested;
  }

  public void setMetadata(final HashMap<String, HashMap<String, String>> metadata) {
    this.metadata = metadata;
  }

  public String getId() {
    // setMetadata must be called first, since a null metadata map throws here; a missing "0" entry
    // or "id" key gives an empty string.
    return metadata.containsKey("0") && metadata.get("0").containsKey("id") ? metadata.get("0").get("id") : "";
  }
}
