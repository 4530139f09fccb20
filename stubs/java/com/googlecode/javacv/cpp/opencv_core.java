/*
 * Replacement for the old com.googlecode.javacv opencv_core, with the members MP4Photo calls: an
 * IplImage that is a packed 8-bit pixel buffer.
 */
package com.googlecode.javacv.cpp;

import java.nio.ByteBuffer;

public class opencv_core {
	public static final int IPL_DEPTH_8U = 8;

	public static class IplImage {
		final int width;
		final int height;
		final int channels;
		final ByteBuffer buffer;

		IplImage(int width, int height, int channels) {
			this.width = width;
			this.height = height;
			this.channels = channels;
			this.buffer = ByteBuffer.allocateDirect(width * height * channels);
		}

		public static IplImage create(int width, int height, int depth, int channels) {
			// Other depths throw here, unlike OpenCV, which also creates 16-bit and float images.
			if (depth != IPL_DEPTH_8U) {
				throw new IllegalArgumentException("only 8-bit images");
			}
			return new IplImage(width, height, channels);
		}

		/** A packed copy of rows that are stride bytes apart. */
		public static IplImage copyOf(int width, int height, int channels, int stride, ByteBuffer source) {
			IplImage image = new IplImage(width, height, channels);
			byte[] row = new byte[width * channels];
			for (int y = 0; y < height; y++) {
				source.position(y * stride);
				source.get(row);
				image.buffer.put(row);
			}
			image.buffer.rewind();
			return image;
		}

		public boolean isNull() {
			return buffer == null;
		}

		public ByteBuffer getByteBuffer() {
			buffer.rewind();
			return buffer;
		}
	}
}
