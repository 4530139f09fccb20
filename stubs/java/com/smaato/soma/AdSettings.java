/*
 * Stand-in for the Smaato SOMA SDK, with the members the ad library calls. No ad network is
 * contacted: a load fills the banner with one plain placeholder and reports success on the UI
 * thread.
 */
package com.smaato.soma;

public class AdSettings {
	private int publisherId;
	private int adspaceId;

	public void setPublisherId(int publisherId) {
		this.publisherId = publisherId;
	}

	public void setAdspaceId(int adspaceId) {
		this.adspaceId = adspaceId;
	}

	public void setBannerWidth(int width) {
	}

	public void setBannerHeight(int height) {
	}

	/** A request needs both ids to be positive. */
	boolean isValid() {
		return publisherId > 0 && adspaceId > 0;
	}
}
