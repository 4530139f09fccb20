/*
 * Turns an image file into an IPhoto. A GIF is kept as raw bytes in a GifBytePhoto, and anything
 * else is decoded through FileUtils.decodeFile into a BitmapPhoto. Null means a missing file or an
 * image that could not be decoded. The two public methods differ only in how a
 * NullPointerException while reading GIF bytes is handled.
 */
package com.obtavo.core;

import android.graphics.Bitmap;
import android.util.Log;

import com.obtavo.core.photo.BitmapPhoto;
import com.obtavo.core.photo.GifBytePhoto;
import com.obtavo.core.photo.IPhoto;

import java.io.File;
import java.io.IOException;

import magick.ImageInfo;
import magick.MagickException;
import magick.MagickImage;

public class IPhotoUtils {

	public static IPhoto fileToIPhoto(File f) throws IOException{
		IPhoto result;

		if (f == null || !f.exists())
			result = null;
		else {
			String filePath = f.getAbsolutePath();
			// A GIF with no bytes falls through to bitmap decoding below.
			if (FileUtils.isGif(filePath)){
				try{
					byte[] bytes = FileUtils.readBytes(f);

					if (bytes.length > 0){
						return new GifBytePhoto(bytes);
					}
				}
				catch(NullPointerException ex){
					ex.printStackTrace();
				}
			}

			Bitmap bitmap = FileUtils.decodeFile(f);
		
			if (bitmap != null){
				result =  new BitmapPhoto(bitmap);
			}
			else
				result = null;
		}

		return result;
	}

	public static IPhoto decodeIPhoto(File f) throws IOException{
		IPhoto result;
		if (f == null || !f.exists())
			return null;
		else {
			String filePath = f.getAbsolutePath();
			if (FileUtils.isGif(filePath)){
				try{
					byte[] bytes = FileUtils.readBytes(f);

					if (bytes.length > 0){
						return new GifBytePhoto(bytes);
					}
				}
				catch(NullPointerException e){
					
					// This decodes at once, and if the result is null it decodes a second time
					// below.
					Bitmap bitmap = FileUtils.decodeFile(f);
					if (bitmap!= null)
						return new BitmapPhoto(bitmap);
				}
			}

			Bitmap bitmap = FileUtils.decodeFile(f);
			if (bitmap != null){
				result =  new BitmapPhoto(bitmap);
			}
			else
				result = null;
		}

		return result;
	}


	/**
	 * When the file is a JPEG whose colorspace value is not 1 and the transform succeeds, rewrites
	 * the image in place and returns the same path. Otherwise, including on any error, f is
	 * returned unchanged.
	 */
	private static File AttemptToFixColorFormat (File f){
		MagickImage imageCMYK;

		String filePath = f.getAbsolutePath();
		try{
			ImageInfo info = new ImageInfo(filePath);
			imageCMYK = new MagickImage(info);
			String imageFormat = imageCMYK.getImageFormat();

			if ("jpeg".equalsIgnoreCase(imageFormat) || "jpg".equalsIgnoreCase(imageFormat))
			{
				if (1 != imageCMYK.getColorspace()) {
					boolean status = imageCMYK.transformRgbImage(12); // Convert to RGB
					if (status){
						imageCMYK.setFileName(filePath);
						imageCMYK.writeImage(info);
						return new File(filePath);
					}
				}
			}
		}
		catch( MagickException e){
			Log.e("Magick", e.getMessage());
			return f;
		}
		catch(Throwable e){
			Log.e("Magick", e.getMessage());
			return f;
		}
		return f;

	}


}
