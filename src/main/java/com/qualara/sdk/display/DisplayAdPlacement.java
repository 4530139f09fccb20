package com.qualara.sdk.display;

/**
 * Where a display ad shows: at the app's launch, or inside a page.
 */
public enum DisplayAdPlacement {
	applaunch,
	/**
	 * An inpage ad counts as displayed as soon as it loads; applaunch waits for show or a
	 * takeover.
	 */
	inpage
}
