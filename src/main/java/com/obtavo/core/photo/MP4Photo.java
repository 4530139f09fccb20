/*
 * Plays a video file as an animation by decoding frames with FFmpegFrameGrabber into ARGB_8888
 * bitmaps, so viewers can treat it like a GIF. The constructor starts the grabber, and dispose
 * stops and releases it. getCurrentImage and getNextImage both grab the next frame and rewind to
 * frame 0 after the last one, so every call advances playback.
 */
package com.obtavo.core.photo;

import android.graphics.Bitmap;

import com.googlecode.javacv.FFmpegFrameGrabber;
import com.googlecode.javacv.FrameGrabber;
import com.googlecode.javacv.cpp.opencv_core;
import com.googlecode.javacv.cpp.opencv_imgproc;

import java.io.File;

public class MP4Photo implements IPhoto, IGif {

	private FFmpegFrameGrabber frameGrabber = null;
	private int frameCount = 0;
	private int delay = 0;

	public MP4Photo(File file) throws FrameGrabber.Exception {
		frameGrabber = new FFmpegFrameGrabber(file.getAbsolutePath());
		frameGrabber.start();
	}

	public MP4Photo(String filepath) throws FrameGrabber.Exception {
		this( new File( filepath ) );
	}

	@Override
	public int getCurrentImageIdx() {
		return frameGrabber.getFrameNumber();
	}

	@Override
	public Bitmap getNextImage() {
		return getCurrentImage();
	}

	@Override
	public int getDelay() {
		if( delay == 0 ) {
			// The frame interval is clamped to 33–150 ms. At 30 fps, 1000/30 ≈ 33.3 becomes 33. At
			// 5 fps, 200 becomes 150. A rate of 0 gives Infinity, the int cast yields
			// Integer.MAX_VALUE, and the result is 150. The value is computed once and cached.
			delay = Math.min( 150, (int)Math.max(33, 1000 / frameGrabber.getFrameRate() ) );
		}
		return delay;
	}

	@Override
	public void reset() {
		try {
			frameGrabber.setFrameNumber( 0 );
		} catch (FrameGrabber.Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public int getNumFrames() {
		// The length is cached once it is nonzero; a zero result is queried again next time.
		if( frameCount == 0 )
			frameCount = frameGrabber.getLengthInFrames(); 
		
		return frameCount;
	}

	@Override
	public boolean isLastImage() {
		return getNumFrames() > 0 && getNumFrames() - 1 == frameGrabber.getFrameNumber(); 
	}

	@Override
	public Bitmap getCurrentImage() {
		int width = getWidth();
		int height = getHeight();
		Bitmap bitmap;
		// The grabber reports zero dimensions when it knows no frame size, and null is returned
		// then.
		if(width == 0 || height == 0)
			bitmap = null;
		else {
			bitmap= Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			try {
				// Rewinding when on the last frame makes playback loop.
				if( isLastImage() ) {
					frameGrabber.setFrameNumber( 0 );
				}
				opencv_core.IplImage grabbedFrame = frameGrabber.grab();
				// Four 8-bit channels match ARGB_8888's four bytes per pixel, so
				// copyPixelsFromBuffer fills the bitmap exactly.
				opencv_core.IplImage frame = opencv_core.IplImage.create(width, height, opencv_core.IPL_DEPTH_8U, 4);
				
				if(grabbedFrame!= null && frame != null && !grabbedFrame.isNull() ) {
					// The grabber's BGR frame is converted to RGBA byte order for the bitmap.
					opencv_imgproc.cvCvtColor(grabbedFrame, frame, opencv_imgproc.CV_BGR2RGBA);
					bitmap.copyPixelsFromBuffer(frame.getByteBuffer());
				}
			} catch(FrameGrabber.Exception e){
				e.printStackTrace();
			} catch(OutOfMemoryError em) {
				em.printStackTrace();
			}
		}
		return bitmap;
	}

	@Override
	public int getWidth() {
		return frameGrabber.getImageWidth();
	}

	@Override
	public int getHeight() {
		return frameGrabber.getImageHeight();
	}

	@Override
	public void dispose() {
		try {
			frameGrabber.stop();
			frameGrabber.release();
		} catch (FrameGrabber.Exception e) {
			e.printStackTrace();
		}
	}

}
