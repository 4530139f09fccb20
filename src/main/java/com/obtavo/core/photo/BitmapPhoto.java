/*
 * Holds one bitmap as an IPhoto whose current image never changes.
 */
package com.obtavo.core.photo;

import android.graphics.Bitmap;

/**
 * A still photo: one bitmap.
 */
public class BitmapPhoto implements IPhoto {
	private Bitmap bitmap;

	public BitmapPhoto(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	@Override
	public Bitmap getCurrentImage() {
		return bitmap;
	}

	@Override
	public int getWidth() {
		return bitmap == null ? 0 : bitmap.getWidth();
	}

	@Override
	public int getHeight() {
		return bitmap == null ? 0 : bitmap.getHeight();
	}

	@Override
	public void dispose() {
		// Only drops the reference; width and height then read 0.
		bitmap = null;
	}
}
