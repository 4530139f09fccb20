/*
 * Static helpers for image files. They decode bytes or files into bitmaps bounded in pixel count
 * and edge length, read the EXIF rotation, detect GIF and MP4 files, list MediaStore images by
 * MIME type, and create, read and write image files. Both decoders follow the same path: read only
 * the header for the size, pick a subsample factor, decode, then scale the result to fit the
 * limits. Most failures come back as null or false rather than as exceptions.
 */
package com.obtavo.core;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FileUtils {

	/**
	 * Asks the media scanner to index the file so it shows up in the gallery; the path is not
	 * checked for existence.
	 */
	public static void galleryAddPic(Context ctx, String photoPath) {
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		File f = new File(photoPath);
		Uri contentUri = Uri.fromFile(f);
		mediaScanIntent.setData(contentUri);
		ctx.sendBroadcast(mediaScanIntent);
	}

	/**
	 * MAX_FILE_SIZE is a pixel count, not bytes. An image with both sides under MAX_IMAGE_DIM is
	 * decoded as it is, with no pixel limit. Any failure, including OutOfMemoryError, yields null.
	 */
	public static Bitmap decodeByteArray(byte[] data, int MAX_FILE_SIZE, int MAX_IMAGE_DIM)
	{
		Bitmap bitmap = null;
		try
		{
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// This header-only pass fills outWidth and outHeight without allocating pixels.
			opts.inJustDecodeBounds = true;
			opts.inTempStorage = new byte[16384];

			//just the header
			BitmapFactory.decodeByteArray(data, 0, data.length, opts);

			int scale = 1;
			if (opts.outWidth >=MAX_IMAGE_DIM || opts.outHeight >=MAX_IMAGE_DIM)
			{
				// Finds the smallest factor whose subsampled pixel count fits. For a 4000x3000
				// image and 1,200,000 pixels: 12e6 at 1, 3e6 at 2 and 1.33e6 at 3 all exceed the
				// limit, and 4 gives 750,000, so the loop stops at 4.
				while ((opts.outWidth * opts.outHeight * (1 / Math.pow(scale, 2))) > MAX_FILE_SIZE)
					scale++;
				if ( scale > 1)
				{
					scale--;
					//scale to max possible inSampleSize that still yields an image
					//larger than target
					opts = new BitmapFactory.Options();
					opts.inSampleSize = scale;
					bitmap = BitmapFactory.decodeByteArray(data, 0, data.length,opts);  

					int height = bitmap.getHeight();
					int width = bitmap.getWidth();

					// resize to desired dimensions
					double y = Math.sqrt(MAX_FILE_SIZE / (((double) width) / height));
					double x = (y / height) * width;

					// A portrait image is clamped by height and any other by width, so the longer
					// side ends up at most MAX_IMAGE_DIM.
					if (y > x && y >=MAX_IMAGE_DIM){
						y = MAX_IMAGE_DIM;
						x = (double) (width * MAX_IMAGE_DIM) / height;
					}
					else if (x > MAX_IMAGE_DIM){
						x = MAX_IMAGE_DIM;
						y = (double) (height * MAX_IMAGE_DIM) / width;
					}

					Bitmap bitmap2 = Bitmap.createScaledBitmap(bitmap, (int) x, (int) y, true);
					// createScaledBitmap may return the same object when the size is unchanged, so
					// the source is recycled only when a new bitmap was made.
					if(bitmap2 != bitmap)bitmap.recycle();
					bitmap = bitmap2;
					System.gc();
				}
				else
				{
					// Here scale is 1: the image already fits the pixel limit but reaches
					// MAX_IMAGE_DIM on one side, so it is decoded at full size and only shrunk to
					// the edge limit.
					bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
					double y = opts.outHeight;
					double x = opts.outWidth;

					boolean scaled = false;

					if (y > x && y >=MAX_IMAGE_DIM){
						x = (x * MAX_IMAGE_DIM) / y;
						y = MAX_IMAGE_DIM;
						scaled = true;
					}
					else if (x > MAX_IMAGE_DIM){
						y = (y * MAX_IMAGE_DIM) / x;
						x = MAX_IMAGE_DIM;
						scaled = true;
					}

					if (scaled){
						
						Bitmap bitmap2 = Bitmap.createScaledBitmap(bitmap, (int) x, (int) y, false);
						if (bitmap2 != bitmap) bitmap.recycle();
						bitmap = bitmap2;
						
						System.gc();
					}
				}

			}
			else
				bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);  
		}
		catch(OutOfMemoryError ex){}
		catch(Exception e){}
		return bitmap;
	
	}
	
	/**
	 * Uses the same method as decodeByteArray with fixed limits of 1,200,000 pixels and 2048 per
	 * side. Unlike it, the factor is stepped back only when both sides are under 2048, so images
	 * at or over 2048 on a side decode at the first factor that fits. Any failure yields null.
	 */
	public static Bitmap decodeFile(File fs) {

		Bitmap bitmap = null;
		try { 

			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			opts.inTempStorage = new byte[16384];
			// Header only. Each decode reopens the file, because a stream cannot be rewound after
			// this pass.
			decodeStream(fs, opts);
			double MAX_IMAGE_DIM = 2048.0;
			double MAX_FILE_SIZE = 1.2E06;

			int scale = 1;

			while ((opts.outWidth * opts.outHeight * (1 / Math.pow(scale, 2))) > MAX_FILE_SIZE)
				scale++;

			if (scale > 1){
				// For example, 1500x1000 is 1.5e6 pixels, so the factor becomes 2 and then steps
				// back to 1. The image decodes at full size and is resized to about 1341x894.
				if (opts.outWidth < MAX_IMAGE_DIM && opts.outHeight < MAX_IMAGE_DIM)
					scale--;
				//scale to max possible inSampleSize that still yields an image
				//larger than target
				opts = new BitmapFactory.Options();
				opts.inSampleSize = scale;
				bitmap = decodeStream(fs, opts);  

				int height = bitmap.getHeight();
				int width = bitmap.getWidth();

				// resize to desired dimensions

				double y = Math.sqrt(MAX_FILE_SIZE / (((double) width) / height));
				double x = (y / height) * width;

				if (y > x && y >= MAX_IMAGE_DIM){
					y = MAX_IMAGE_DIM;
					x = width * MAX_IMAGE_DIM / height;
				}
				else if (x > MAX_IMAGE_DIM){
					x = MAX_IMAGE_DIM;
					y = height * MAX_IMAGE_DIM / width;
				}
				Bitmap bitmap2 = Bitmap.createScaledBitmap(bitmap, (int) x, (int) y, true);
				if(bitmap2 != bitmap) bitmap.recycle();
				bitmap = bitmap2;
				System.gc();
			}
			else
			{
				// The same opts is reused to decode the pixels, keeping its temp buffer.
				opts.inJustDecodeBounds = false;
				bitmap = decodeStream(fs, opts);  
				double y = opts.outHeight;
				double x = opts.outWidth;

				boolean scaled = false;

				if (y > x && y >= MAX_IMAGE_DIM){
					x = (x * MAX_IMAGE_DIM) / y;
					y = MAX_IMAGE_DIM;
					scaled = true;
				}
				else if (x > MAX_IMAGE_DIM){
					y = (y * MAX_IMAGE_DIM) / x;
					x = MAX_IMAGE_DIM;
					scaled = true;
				}

				if (scaled){
					Bitmap bitmap2 = Bitmap.createScaledBitmap(bitmap, (int) x, (int) y, true);
					if(bitmap2 != bitmap) bitmap.recycle();
					bitmap = bitmap2;
					System.gc();
				}
			}
		} catch (FileNotFoundException e) {
		} catch(OutOfMemoryError e){
			System.out.print(e.getMessage());
		} catch(Exception e){
			System.out.print(e.getMessage());
		} catch(Error e){
			System.out.print(e.getMessage());
		}


		return bitmap;
	}

	/** Decodes the file through a stream that is closed again. */
	private static Bitmap decodeStream(File fs, BitmapFactory.Options opts) throws IOException {
		InputStream in = new FileInputStream(fs);
		try {
			return BitmapFactory.decodeStream(in, null, opts);
		} finally {
			in.close();
		}
	}

	/**
	 * Maps the EXIF orientation tag to degrees: 90, 180 or 270 for the three rotate values, and 0
	 * for a missing tag or any other value. It returns 1 when the file's EXIF cannot be read at
	 * all.
	 */
	public static int getExifOrientation(String filepath) 
	{  
		int degree = 0;
		ExifInterface exif = null;

		try 
		{  
			exif = new ExifInterface(filepath);  
		} 
		catch (IOException ex)
		{  
			Log.e("EXIF info", "cannot read exif", ex); 
		}

		if (exif != null)
		{  
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);  

			if (orientation != -1) 
			{  
				// We only recognize a subset of orientation tag values.  
				switch (orientation) 
				{  
				case ExifInterface.ORIENTATION_ROTATE_90:  
					degree = 90;  
					break;  

				case ExifInterface.ORIENTATION_ROTATE_180:  
					degree = 180;  
					break;  

				case ExifInterface.ORIENTATION_ROTATE_270:  
					degree = 270;  
					break;  
				}  
			}
		}
		else
		{
			degree = 1;
		}
		Log.i("EXIF info", "Orientation degrees: " + degree);  
		return degree;
	} 

	/**
	 * Returns false for null, or when MP4Parser returns false or throws.
	 */
	public static boolean isMp4(File file){
		boolean result = false;
		if (file != null){
			try{
				if (MP4Parser.isMP4(file.getAbsolutePath()))
					result = true;
			}
			catch(Exception e){}
		}

		return result;
	}

	/**
	 * Reads up to 10 bytes and tests whether the first six start with "gif", ignoring case. Bytes
	 * that were not read stay 0, so a file shorter than three bytes is never a GIF. A missing file
	 * throws.
	 */
	public static boolean isGif(String filePath) throws IOException{
		boolean result = false;

		InputStream is = new BufferedInputStream(new FileInputStream(filePath),10);
		byte[] bytes = new byte[10];
		String fileType = "";

		is.read(bytes, 0, 10);

		IoUtils.closeSilently(is);

		if (bytes.length >= 6){
			for (int i=0; i<6; i++){
				fileType += (char)bytes[i];
			}
			result = fileType.toLowerCase().startsWith("gif");
		}

		return result;
	}
	
	/**
	 * Returns the paths of external images, newest _ID first, whose MIME type contains an entry of
	 * types as a substring; for example, "gif" matches "image/gif". Returns null when the query
	 * yields no cursor.
	 */
	public static ArrayList<String> getFilePaths(ContentResolver resolver, List<String> types){

		final String[] columns = { MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID, MediaStore.Images.Media.MIME_TYPE};
		final String orderBy = MediaStore.Images.Media._ID+" DESC";

		Cursor imagecursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null, orderBy);

		ArrayList<String> images = null;

		if (imagecursor == null)
			return null;
		int mime_type_index = imagecursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE);
		final int dataColumnIndex = imagecursor.getColumnIndex(MediaStore.Images.Media.DATA); 
		int count = imagecursor.getCount();
		images = new ArrayList<String>();
		for (int i = 0; i < count; i++) {

			imagecursor.moveToPosition(i);
			String mime_type = imagecursor.getString(mime_type_index);

			// An image is kept when its MIME type contains any of the given types, and files of
			// zero length are skipped; a row without a MIME type is skipped too.
			for (String type:types){
				if (mime_type == null || !mime_type.contains(type))
					continue;

				String path = imagecursor.getString(dataColumnIndex);
				File f = new File(path);
				if( f.length() > 0)
					images.add(path);
				// The break means a row matching several types is added only once.
				break;
			}
		}
		imagecursor.close();

		return images;
	}

	/**
	 * Any existing file is deleted first, so a failed write returns false with the old file
	 * already gone.
	 */
	public static boolean saveBytes(File photo, byte[] data)
	{
		if (photo.exists()) {
			photo.delete();
		}
		boolean result = false;
		try {
			FileOutputStream fos = new FileOutputStream(photo.getPath());

			fos.write(data);
			fos.close();
			result = true;
		} catch (IOException e) {
		}
		
		return result;
	}
	
	/**
	 * The file is named from the current time as yyyyMMdd_HHmmss_ plus a unique part added by
	 * createTempFile. If getAlbumDir returns null, createTempFile uses the system temp directory
	 * instead.
	 */
	public static File createImageFile(String extention) throws IOException {
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = timeStamp + "_";
		File image = File.createTempFile(imageFileName,  "." + extention, getAlbumDir(extention));
		return image;
	}
	
	/**
	 * Returns the public Pictures subfolder named albumName. It is null when external storage is
	 * not mounted, or when the folder can neither be made nor found.
	 */
	private static File getAlbumDir(String albumName) {
		File storageDir = null;

		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {

			storageDir = new File(Environment.getExternalStoragePublicDirectory(
							Environment.DIRECTORY_PICTURES)
					, albumName);

			if (storageDir != null) {
				// mkdirs also returns false when the folder already exists, so only a folder that
				// is still missing counts as failure.
				if (! storageDir.mkdirs()) {
					if (! storageDir.exists()){
						return null;
					}
				}
			}

		} 

		return storageDir;
	}
	
	/**
	 * Reads the whole file into memory in 1 KB chunks, and an empty file gives a zero-length
	 * array. The array is taken in finally, and both streams are closed there even when a read
	 * throws.
	 */
	public static byte[] readBytes(File f) throws IOException {
	    InputStream is = new BufferedInputStream(new FileInputStream(f));
	    ByteArrayOutputStream bos = new ByteArrayOutputStream();
	    int bytesRead;
	    byte[] bytes = new byte[1024];
	    try {
	        while ((bytesRead = is.read(bytes, 0, bytes.length)) != -1) {
	            bos.write(bytes, 0, bytesRead);
	        }

	        bos.flush();
	    } finally {
	        if (is != null) is.close();
	        if (bos != null) {
	            bytes = bos.toByteArray();
	            bos.close();
	        }
	    }
	    return bytes;
	}
}
