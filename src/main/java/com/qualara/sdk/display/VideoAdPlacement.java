package com.qualara.sdk.display;

/**
 * Where a video ad plays: before the content.
 */
public enum VideoAdPlacement {
	/**
	 * The only constant, so every video ad here plays before content.
	 */
	preroll
}
