package com.obtavo.core.photo.imageloader;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.utils.IoUtils;
import com.nostra13.universalimageloader.utils.L;
import com.obtavo.core.FileDownloader;
import com.obtavo.core.FileUtils;
import com.obtavo.core.IPhotoUtils;
import com.obtavo.core.photo.IGif;
import com.obtavo.core.photo.IPhoto;
import com.obtavo.core.photo.MP4Photo;
import com.obtavo.core.photo.PhotoView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loader of large photos, beside the image loader's own singleton that serves thumbnails. It uses
 * the image loader's configuration and disc cache, and loads one photo at a time: each uri in turn
 * is downloaded into the disc cache and decoded (MP4, GIF or still) until one works, then the
 * photo goes into the PhotoView. Listeners hear of it on the UI thread, with the photo id as the
 * uri. Tasks are keyed by the ImageAware's id.
 */
public class IPhotoLoader extends ImageLoader {
	/**
	 * volatile so the double-checked lock in getInstance hands other threads a fully built loader.
	 */
	private static volatile IPhotoLoader instance;

	/**
	 * Listener calls and finish are posted here so views are only touched on the UI thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Holds at most one task per ImageAware id, the newest. Both the caller's thread and finish on
	 * the UI thread read and change it.
	 */
	private final Map<Integer, LoadTask> mTasks = new ConcurrentHashMap<Integer, LoadTask>();
	/**
	 * Guarded by this. It is made on the first display and dropped by stop, so a display after
	 * stop starts a fresh thread.
	 */
	private ExecutorService mExecutor;

	public static IPhotoLoader getInstance() {
		if (instance == null) {
			synchronized (IPhotoLoader.class) {
				if (instance == null) {
					instance = new IPhotoLoader();
				}
			}
		}
		return instance;
	}

	protected IPhotoLoader() {
	}

	/**
	 * The id of the photo loading into the view, keyed as the photo pager keys its tasks: by the
	 * hash of the view's loading photo id when that is positive, else by the view itself.
	 */
	@Override
	public String getLoadingUriForView(ImageView imageView) {
		int key = imageView.hashCode();
		if (imageView instanceof PhotoView && ((PhotoView) imageView).loadingPhotoID != null
				&& ((PhotoView) imageView).loadingPhotoID.hashCode() > 0) {
			key = ((PhotoView) imageView).loadingPhotoID.hashCode();
		}
		LoadTask task = mTasks.get(key);
		return task == null ? null : task.photoId;
	}

	@Override
	public void cancelDisplayTask(ImageAware imageAware) {
		// The entry is removed before the task is flagged. The old task's finish then finds itself
		// not current, reports cancelled and disposes its photo.
		LoadTask task = mTasks.remove(imageAware.getId());
		if (task != null) {
			task.cancelled = true;
		}
	}

	@Override
	public void stop() {
		// Flags every task before clearing, so one already running stops at its next uri or copied
		// block.
		for (LoadTask task : mTasks.values()) {
			task.cancelled = true;
		}
		mTasks.clear();
		synchronized (this) {
			if (mExecutor != null) {
				// Queued tasks never run after shutdownNow, so their listeners never hear of them.
				mExecutor.shutdownNow();
				mExecutor = null;
			}
		}
		// The parent loader is only stopped when it was initialised with a configuration.
		if (isInited()) {
			super.stop();
		}
	}

	public void displayImage(String photoId, List<String> uris, ImageAware imageAware, DisplayImageOptions options,
			ImageLoadingListener listener, ImageLoadingProgressListener progressListener) {
		if (!isInited()) {
			throw new IllegalStateException("IPhotoLoader must be initialised with a configuration first");
		}
		// A new display for the same view replaces the old task, which then ends as cancelled.
		cancelDisplayTask(imageAware);
		LoadTask task = new LoadTask(photoId, uris, imageAware, listener, progressListener);
		mTasks.put(imageAware.getId(), task);
		if (listener != null) {
			listener.onLoadingStarted(photoId, imageAware.getWrappedView());
		}
		// One thread, so photos load one at a time in the order asked. The lock keeps stop and
		// display from racing on mExecutor.
		synchronized (this) {
			if (mExecutor == null) {
				mExecutor = Executors.newSingleThreadExecutor();
			}
			mExecutor.execute(task);
		}
	}

	private class LoadTask implements Runnable {
		final String photoId;
		final List<String> uris;
		final ImageAware imageAware;
		final ImageLoadingListener listener;
		final ImageLoadingProgressListener progressListener;
		volatile boolean cancelled;

		LoadTask(String photoId, List<String> uris, ImageAware imageAware, ImageLoadingListener listener,
				ImageLoadingProgressListener progressListener) {
			this.photoId = photoId;
			this.uris = uris;
			this.imageAware = imageAware;
			this.listener = listener;
			this.progressListener = progressListener;
		}

		@Override
		public void run() {
			IPhoto photo = null;
			Throwable failure = null;
			// Tries the uris in order, and the first that both downloads and decodes wins. An
			// empty list ends at once as a decoding failure with no cause.
			for (String uri : uris) {
				if (cancelled) break;
				try {
					photo = decode(download(uri));
				} catch (Throwable ex) {
					L.w("photo " + uri + " failed: " + ex);
					failure = ex;
				}
				// A decode that returns null without throwing also moves on to the next uri.
				if (photo != null) break;
			}
			final IPhoto result = photo;
			// Only the last thrown error is reported. With none thrown, every decode returned null
			// and it counts as DECODING_ERROR.
			final FailReason reason = new FailReason(failure == null ? FailReason.FailType.DECODING_ERROR
					: failure instanceof OutOfMemoryError ? FailReason.FailType.OUT_OF_MEMORY : FailReason.FailType.IO_ERROR,
					failure);
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					finish(result, reason);
				}
			});
		}

		private File download(final String uri) throws Exception {
			File cached = getDiscCache().get(uri);
			// An empty cached file counts as missing and is downloaded again.
			if (cached != null && cached.exists() && cached.length() > 0) {
				return cached;
			}
			// the system may have cleared the cache folder while the app runs
			getDiscCache().getDirectory().mkdirs();
			File temp = File.createTempFile("photo", ".tmp", getDiscCache().getDirectory());
			try {
				new FileDownloader().Save(temp, uri, new IoUtils.CopyListener() {
					@Override
					public boolean onBytesCopied(final int current, final int total) {
						// Progress goes to the UI thread and stops being sent once the task is
						// cancelled.
						if (progressListener != null && !cancelled) {
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									progressListener.onProgressUpdate(photoId, imageAware.getWrappedView(), current, total);
								}
							});
						}
						// Returning false stops the copy, so a cancelled task quits mid-download.
						return !cancelled;
					}
				}, null);
				InputStream in = new FileInputStream(temp);
				try {
					if (getDiscCache().save(uri, in, null)) {
						return getDiscCache().get(uri);
					}
				} finally {
					IoUtils.closeSilently(in);
				}
				// too large for the cache: decode the downloaded copy
				File kept = new File(temp.getPath() + ".photo");
				temp.renameTo(kept);
				// The renamed copy outlives the finally below and is removed only when the process
				// exits.
				kept.deleteOnExit();
				return kept;
			} finally {
				// Runs on every path, a failed download included, so no temp file stays in the
				// cache folder.
				temp.delete();
			}
		}

		private IPhoto decode(File file) throws Exception {
			// The file's contents pick the decoder, not the uri.
			if (FileUtils.isMp4(file)) {
				return new MP4Photo(file);
			}
			return IPhotoUtils.decodeIPhoto(file);
		}

		private void finish(IPhoto photo, FailReason reason) {
			View view = imageAware.getWrappedView();
			// Only the task still registered for the view may clear the entry, so an older task
			// never removes a newer one.
			boolean current = mTasks.get(imageAware.getId()) == this;
			if (current) {
				mTasks.remove(imageAware.getId());
			}
			// Nothing else holds the photo of a replaced, cancelled or viewless task, so it is
			// disposed here.
			if (cancelled || !current || view == null) {
				if (photo != null) {
					photo.dispose();
				}
				if (listener != null) {
					listener.onLoadingCancelled(photoId, view);
				}
			} else if (photo == null) {
				if (listener != null) {
					listener.onLoadingFailed(photoId, view, reason);
				}
			} else {
				if (view instanceof PhotoView) {
					((PhotoView) view).load(photo, photoId);
				}
				// the view keeps only a weak reference until it draws: a still is shown at once
				if (!(photo instanceof IGif)) {
					imageAware.setImageBitmap(photo.getCurrentImage());
				}
				if (listener != null) {
					listener.onLoadingComplete(photoId, view, photo.getCurrentImage());
				}
			}
		}
	}
}
