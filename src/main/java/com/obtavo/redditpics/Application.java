/*
 * Sets up process-wide state when the app starts. It keeps a static reference to itself, applies
 * configuration through RedditConstants and initializes two separate image loaders. IPhotoLoader
 * serves large photos from the standard cache directory, while the library's default ImageLoader
 * serves thumbnails from a thumbnails directory. Each loader is configured only if it is not yet
 * initialized, so InitializeImageLoader can run from both onCreate and the InitializePhotoLoader
 * task.
 */
package com.obtavo.redditpics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.obtavo.core.photo.imageloader.IPhotoLoader;
import com.nostra13.universalimageloader.cache.disc.impl.TotalSizeLimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;
import com.nostra13.universalimageloader.core.DefaultConfigurationFactory;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.L;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.util.HashMap;

public class Application extends android.app.Application {
    /**
     * Set in the constructor rather than onCreate, so getApplication works as soon as the instance
     * exists, including inside InitializeImageLoader.
     */
    private static Application application;

    @SuppressLint("UseSparseArrays")
    public HashMap<Integer, Object> cache = new HashMap<Integer, Object>();

    public Application() {
        super();
        application = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // On platform levels below Froyo, HTTP keep-alive is switched off for the whole process.
        if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO) {
        	System.setProperty("http.keepAlive", "false");
		}
        RedditConstants.initConfig(getApplicationContext());
        // Turns off the image library's logging, so L.d calls elsewhere print nothing.
        L.disableLogging();
        InitializeImageLoader();
    }

    public static void InitializeImageLoader() {

        if (!IPhotoLoader.getInstance().isInited()) {

            File cacheDir = StorageUtils.getCacheDirectory(Application.getApplication()
                    .getApplicationContext());

            DisplayImageOptions options;
            // Both loaders cache in memory and on disk, and show the black drawable while an image
            // loads.
            options = new DisplayImageOptions.Builder().cacheInMemory(true)
                    .showImageOnLoading(R.drawable.black)
                    .cacheOnDisc(true).build();

            // 70 MiB of disk cache for large photos.
            int cacheSize = 70 * 1024 * 1024;

            FileNameGenerator fileNameGenerator = DefaultConfigurationFactory
                    .createFileNameGenerator();

            // Uses one loader thread and a 3 MiB memory cache. The same 70 MiB limit goes to both
            // discCacheSize and the TotalSizeLimitedDiscCache, and one file name generator serves
            // the cache and its naming setting.
            final ImageLoaderConfiguration bigImageConfig = new ImageLoaderConfiguration.Builder(
                    Application.getApplication().getApplicationContext())
                    .memoryCacheSize(3 * 1024 * 1024)
                    .discCacheSize(cacheSize)
                    .discCache(
                            new TotalSizeLimitedDiscCache(cacheDir,
                                    fileNameGenerator,
                                    cacheSize, 20 * 1024 * 1024))
                    .threadPoolSize(1).defaultDisplayImageOptions(options)
                    .discCacheFileNameGenerator(fileNameGenerator)
                    .build();

            IPhotoLoader.getInstance().init(bigImageConfig);
        }

        if (!ImageLoader.getInstance().isInited()) {

            DisplayImageOptions options;
            options = new DisplayImageOptions.Builder().cacheInMemory(true)
                    .showImageOnLoading(R.drawable.black)
                    .cacheOnDisc(true).build();

            int cacheSize = 10 * 1024 * 1024; // 10 meg

            FileNameGenerator fileNameGenerator = DefaultConfigurationFactory
                    .createFileNameGenerator();

            // Thumbnails get their own named cache directory, which keeps their 10 MiB limit apart
            // from the large-photo cache.
            File cacheDir = StorageUtils.getOwnCacheDirectory(Application.getApplication()
                    .getApplicationContext(), "thumbnails");

            final ImageLoaderConfiguration smallImageConfig = new ImageLoaderConfiguration.Builder(
                    Application.getApplication().getApplicationContext())
                    .memoryCacheSize(3 * 1024 * 1024)
                    .discCacheSize(cacheSize)
                    .discCache(
                            new TotalSizeLimitedDiscCache(cacheDir,
                                    fileNameGenerator,
                                    cacheSize, 1024 * 1024))
                    .threadPoolSize(1).defaultDisplayImageOptions(options)
                    .discCacheFileNameGenerator(fileNameGenerator)
                    .build();

            ImageLoader.getInstance().init(
                    smallImageConfig);
        }

    }

    public static Application getApplication() {
        return application;
    }

    /**
     * Runs InitializeImageLoader on a background thread and always reports true; the isInited
     * checks make it do nothing once onCreate has set up both loaders.
     */
    public class InitializePhotoLoader extends AsyncTask<Void, Void, Boolean> {
        Context ctx;

        public InitializePhotoLoader(Context ctx) {
            this.ctx = ctx;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            InitializeImageLoader();

            return true;
        }
    }

}
