/*
 * Stand-in for the Smaato SOMA SDK, with the members the ad library calls. No ad network is
 * contacted: a load fills the banner with one plain placeholder and reports success on the UI
 * thread.
 */
package com.smaato.soma.internal.statemachine;

public class BannerState {
	public enum State { STATE_EMPTY, STATE_BANNERDISPLAYED, STATE_BANNEREXPANDED }

	public State getCurrentState() {
		// Fixed here; SOMA reports the banner's real state.
		return State.STATE_BANNERDISPLAYED;
	}
}
