/*
 * Plays a GIF decoded from an in-memory byte array through the inherited GifDecoder state. It
 * exposes frame stepping, delay and size through IPhoto and IGif, and with repeat off playback can
 * hold the last frame.
 */
package com.obtavo.core.photo;

import android.graphics.Bitmap;

public class GifBytePhoto extends GifDecoder implements IPhoto, IGif {

	//whether playback repeats
	private boolean m_repeat = true; 	
	
	public GifBytePhoto( byte[] rawGif ) {
		super.read(rawGif);
	}
	
	public void setRepeat( boolean on ) {
		m_repeat = on;
	}
	
	@Override
	public int getCurrentImageIdx() {
		return getCurrentFrameIndex();
	}

	@Override
	public boolean isLastImage() {
		// A single-frame GIF never reports a last image.
		return frameCount > 1 && frameCount == framePointer; 
	}

	@Override
	public int getNumFrames() {
		return frameCount;
	}

	@Override
	public Bitmap getNextImage() {
		if( frameCount == 0 ) return null;
		// With repeat off, playback stops on the final frame and returns it again instead of
		// advancing.
		if( !m_repeat && getCurrentFrameIndex() == frameCount - 1 ) return currentImage; // played once
		
		// The pointer has to advance before getNextFrame, which renders the frame the pointer now
		// indicates.
		advance(); 			// increase frame pointer 
		return getNextFrame(); // get current frame 
	}

	@Override
	public int getDelay() {
		return getNextDelay();
	}
	
	public byte[] getData() {
		return rawData.array();
	}
	
	@Override
	public void reset() {
		init();
	}

	@Override
	public Bitmap getCurrentImage() {
		return currentImage;
	}

	@Override
	public int getWidth() {
		return width;
	}

	@Override
	public int getHeight() {
		return height;
	}
	
	@Override
	public void dispose() {
		// Decoder state is reset first, then the bitmaps are dropped so they can be collected.
		reset();
		renderImage = null;
		currentImage = null;
		previousImage = null;
		currentFrame = null;
	}

}
