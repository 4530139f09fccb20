/*
 * A viewer entry giving its ID, image URLs and the wrapped item.
 */
package com.obtavo.core.photo;

public interface IPhotoViewAdapterItem<T> {
	public abstract String getID();
	public abstract String getImageUrl();
	public abstract String getLargeImageUrl();
	public abstract T getItem();
}
