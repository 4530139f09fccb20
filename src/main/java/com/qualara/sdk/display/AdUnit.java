package com.qualara.sdk.display;

/**
 * The ad sizes the server serves, in density-independent pixels.
 */
public enum AdUnit {
	/**
	 * The view's height is this value in dp, e.g. banner 50 at density 2 gives 100 pixels.
	 */
	banner(320, 50),
	fullPageGlossy(320, 480),
	interstitial(320, 480),
	largeRectangle(336, 280),
	leaderboard(728, 90),
	mediumRectangle(300, 250);

	public final int width;
	public final int height;

	AdUnit(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
