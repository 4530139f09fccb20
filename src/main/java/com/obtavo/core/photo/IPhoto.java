/*
 * A displayable image with its size and a dispose call that releases it.
 */
package com.obtavo.core.photo;

import android.graphics.Bitmap;

public interface IPhoto {
	public abstract Bitmap getCurrentImage();

	public abstract int getWidth();

	public abstract int getHeight();
	
	public abstract void dispose();
}
