/*
 * Replacement for the old com.googlecode.javacv FFmpegFrameGrabber, with the members MP4Photo
 * calls, handing on to the served org.bytedeco javacv FFmpegFrameGrabber (natives from the
 * org.bytedeco ffmpeg jar of this machine's architecture). Frames come out as packed BGR bytes.
 */
package com.googlecode.javacv;

import com.googlecode.javacv.cpp.opencv_core;

import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.Frame;

public class FFmpegFrameGrabber extends FrameGrabber {
	private final org.bytedeco.javacv.FFmpegFrameGrabber grabber;

	public FFmpegFrameGrabber(String filename) {
		grabber = new org.bytedeco.javacv.FFmpegFrameGrabber(filename);
		grabber.setPixelFormat(avutil.AV_PIX_FMT_BGR24);
	}

	public void start() throws Exception {
		try {
			grabber.start();
		} catch (org.bytedeco.javacv.FrameGrabber.Exception e) {
			throw new Exception(e.getMessage(), e);
		}
	}

	public void stop() throws Exception {
		try {
			grabber.stop();
		} catch (org.bytedeco.javacv.FrameGrabber.Exception e) {
			throw new Exception(e.getMessage(), e);
		}
	}

	public void release() throws Exception {
		try {
			grabber.release();
		} catch (org.bytedeco.javacv.FrameGrabber.Exception e) {
			throw new Exception(e.getMessage(), e);
		}
	}

	public int getFrameNumber() {
		return grabber.getFrameNumber();
	}

	public void setFrameNumber(int frameNumber) throws Exception {
		try {
			grabber.setFrameNumber(frameNumber);
		} catch (org.bytedeco.javacv.FrameGrabber.Exception e) {
			throw new Exception(e.getMessage(), e);
		}
	}

	public double getFrameRate() {
		return grabber.getFrameRate();
	}

	public int getLengthInFrames() {
		return grabber.getLengthInFrames();
	}

	public int getImageWidth() {
		return grabber.getImageWidth();
	}

	public int getImageHeight() {
		return grabber.getImageHeight();
	}

	/**
	 * The next video frame as a 3-channel BGR image; null at the end of the stream.
	 */
	public opencv_core.IplImage grab() throws Exception {
		try {
			Frame frame = grabber.grabImage();
			if (frame == null || frame.image == null) {
				return null;
			}
			// Each call returns a new packed copy without row padding, unlike the old grabber,
			// which handed back one reused image.
			return opencv_core.IplImage.copyOf(frame.imageWidth, frame.imageHeight, frame.imageChannels,
					frame.imageStride, (java.nio.ByteBuffer) frame.image[0]);
		} catch (org.bytedeco.javacv.FrameGrabber.Exception e) {
			throw new Exception(e.getMessage(), e);
		}
	}
}
