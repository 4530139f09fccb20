/*
 * Immutable IPhotoViewAdapterItem that returns the ID, image URLs and item given to its
 * constructor. Nothing is checked, so null arguments come back as null.
 */
package com.obtavo.core.photo;

public class PhotoViewAdapterItem<T> implements IPhotoViewAdapterItem<T> {

	private String _imageUrl;
	private String _largeImageUrl;
	private String _id;
	private T _item;
	
	public PhotoViewAdapterItem(String id, String imageUrl, String largeImageUrl, T item) {
		_imageUrl = imageUrl;
		_largeImageUrl = largeImageUrl;
		_id = id;
		_item = item;
	}
	
	public String getID() {
		return _id;
	}
	
	public String getImageUrl() {
		return _imageUrl;
	}
	
	public String getLargeImageUrl() {
		return _largeImageUrl;
	}
	
	public T getItem() {
		return _item;
	}
}
