package com.qualara.sdk.video;

/**
 * Where a played video came from.
 */
public final class VideoDataSource {
	private VideoDataSource() {
	}

	public enum SourceType {
		network(0),
		cache(1);

		/**
		 * The codes are fixed, so reordering the constants does not change them.
		 */
		public final int code;

		SourceType(int code) {
			this.code = code;
		}
	}
}
