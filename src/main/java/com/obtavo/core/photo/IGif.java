/*
 * Frame-by-frame access to an animation: index, count, next frame, its delay, and rewinding.
 */
package com.obtavo.core.photo;

import android.graphics.Bitmap;

public interface IGif {
	public abstract int getCurrentImageIdx();

	public abstract boolean isLastImage();

	public abstract int getNumFrames();

	public abstract Bitmap getNextImage();

	public abstract int getDelay();

	public abstract void reset();

	public abstract Bitmap getCurrentImage();
}
