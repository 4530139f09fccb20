/*
 * Replacement for the old com.googlecode.javacv opencv_imgproc, with the one conversion MP4Photo
 * calls: packed BGR to packed RGBA.
 */
package com.googlecode.javacv.cpp;

import java.nio.ByteBuffer;

public class opencv_imgproc {
	public static final int CV_BGR2RGBA = 2;

	public static void cvCvtColor(opencv_core.IplImage src, opencv_core.IplImage dst, int code) {
		// Other codes throw here, unlike OpenCV's many conversions.
		if (code != CV_BGR2RGBA || src.channels != 3 || dst.channels != 4 || src.width != dst.width
				|| src.height != dst.height) {
			throw new IllegalArgumentException("only BGR to RGBA between images of one size");
		}
		ByteBuffer in = src.getByteBuffer();
		ByteBuffer out = dst.getByteBuffer();
		for (int i = 0; i < src.width * src.height; i++) {
			byte b = in.get(), g = in.get(), r = in.get();
			out.put(r).put(g).put(b).put((byte) 0xff);
		}
		out.rewind();
	}
}
