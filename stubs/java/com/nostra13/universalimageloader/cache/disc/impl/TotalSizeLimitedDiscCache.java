/*
 * Replacement for Universal Image Loader's TotalSizeLimitedDiscCache, which version 1.9.2 no
 * longer has, with the four-argument constructor the app calls. A file larger than the per-file
 * cap is not kept, and the oldest files go once the folder passes the total size. get returns a
 * File for any uri, whether or not it is cached yet.
 */
package com.nostra13.universalimageloader.cache.disc.impl;

import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;
import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Comparator;

public class TotalSizeLimitedDiscCache extends BaseDiscCache {
	private final long totalSizeLimit;
	private final long fileSizeLimit;

	public TotalSizeLimitedDiscCache(File cacheDir, FileNameGenerator fileNameGenerator, int totalSizeLimit,
			int fileSizeLimit) {
		super(cacheDir, null, fileNameGenerator);
		this.totalSizeLimit = totalSizeLimit;
		this.fileSizeLimit = fileSizeLimit;
	}

	@Override
	public boolean save(String imageUri, InputStream imageStream, IoUtils.CopyListener listener) throws IOException {
		boolean saved = super.save(imageUri, imageStream, listener);
		File file = getFile(imageUri);
		if (saved && file.length() > fileSizeLimit) {
			file.delete();
			return false;
		}
		trim(file);
		return saved;
	}

	private synchronized void trim(File keep) {
		File[] files = cacheDir.listFiles();
		if (files == null) return;
		long total = 0;
		for (File file : files) total += file.length();
		Arrays.sort(files, new Comparator<File>() {
			public int compare(File a, File b) {
				return Long.compare(a.lastModified(), b.lastModified());
			}
		});
		for (int i = 0; i < files.length && total > totalSizeLimit; i++) {
			if (files[i].equals(keep)) continue;
			total -= files[i].length();
			files[i].delete();
		}
	}
}
