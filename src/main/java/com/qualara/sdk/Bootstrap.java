package com.qualara.sdk;

/**
 * Set-up of the SDK's views.
 */
public final class Bootstrap {
	/**
	 * Holds only nested types and is never instantiated.
	 */
	private Bootstrap() {
	}

	/** A view told when the SDK has set it up. */
	public interface ViewOwner {
		void onSetup();
	}
}
