package com.qualara.sdk;

/**
 * A player whose playback can be started later (see DeferredCall).
 */
public interface AdPlayer {
	/**
	 * Begins playback at the moment it is called, however late that is.
	 */
	void startPlayback();
}
