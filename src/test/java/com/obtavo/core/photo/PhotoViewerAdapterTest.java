/*
 * Shows photos through PhotoViewerAdapter inside a CustomViewPager on a Robolectric activity, and
 * records the image loader's callbacks as strings such as "started <uri>" in the order they fire.
 * The show helper builds a one-item adapter, polls the main looper until two events exist (the
 * start and the outcome), and returns the active PhotoView. The tests take URLs from
 * SiteListing.firstUrl, which picks one from a subreddit listing by regex. They then check a still
 * image, the GIF frame stepping, the video frames of a speed-boost post, the fallback to the large
 * image and the failure report.
 */
package com.obtavo.core.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.obtavo.core.R;
import com.obtavo.redditpics.FetchPostsConfig;
import com.obtavo.redditpics.RedditConstants;
import com.obtavo.redditpics.RedditInfo;
import com.obtavo.redditpics.SiteListing;
import com.obtavo.redditpics.reddit.FPHttpClient;
import com.obtavo.redditpics.reddit.FetchPostsTask;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import standin.StandInRunner;

@RunWith(StandInRunner.class)
public class PhotoViewerAdapterTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Shared by the listener and the tests; a fresh list for each test instance, so index 0 is
     * always the first callback of that test.
     */
    private final List<String> events = new ArrayList<String>();

    /**
     * Each callback only appends its kind and URI, so assertions compare exact strings in order.
     */
    private final ImageLoadingListener listener = new ImageLoadingListener() {
        public void onLoadingStarted(String uri, View view) {
            events.add("started " + uri);
        }

        public void onLoadingFailed(String uri, View view, FailReason reason) {
            events.add("failed " + uri);
        }

        public void onLoadingComplete(String uri, View view, Bitmap image) {
            events.add("complete " + uri);
        }

        public void onLoadingCancelled(String uri, View view) {
            events.add("cancelled " + uri);
        }
    };

    /** Shows the photos in a pager as the viewer does and waits for the first one to finish. */
    private PhotoView show(String imageUrl, String largeImageUrl) throws Exception {
        // A single item whose id and payload are both "post1"; largeImageUrl may be null when
        // there is no fallback.
        List<IPhotoViewAdapterItem<String>> items = new ArrayList<IPhotoViewAdapterItem<String>>();
        items.add(new PhotoViewAdapterItem<String>("post1", imageUrl, largeImageUrl, "post1"));
        CustomViewPager pager = new CustomViewPager(activity, null);
        // The pager is made the activity's content so that it is attached and asks the adapter for
        // its page.
        activity.setContentView(pager);
        PhotoViewerAdapter<String> adapter = new PhotoViewerAdapter<String>(activity, items, listener);
        pager.setAdapter(adapter);
        // Up to 1500 rounds of 10 ms (about 15 s); it stops at two events, which callers then read
        // as events.get(1).
        for (int i = 0; i < 1500 && (events.size() < 2); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals("started " + imageUrl, events.get(0));
        // The PhotoView of the page the pager is showing, which is what the assertions inspect.
        return adapter.getActiveView();
    }

    @Test
    public void loadsAStillPhotoWithProgress() throws Exception {
        // Matches a seven-character lowercase-or-digit .jpg name on the image host.
        String url = SiteListing.firstUrl("/r/pics/hot.json?limit=100", ".*i\\.imgur\\.com/[a-z0-9]{7}\\.jpg");
        PhotoView view = show(url, null);
        assertEquals("complete " + url, events.get(1));
        assertTrue(view.hasImageSet(url));
        // A still photo leaves mGif unset.
        assertTrue(view.mGif == null);
        // The progress label sits in the page layout beside the PhotoView, so it is found through
        // the view's parent.
        TextView progress = (TextView) ((View) view.getParent()).findViewById(R.id.progressText);
        // The label keeps its "loaded/total" form even after it is hidden.
        assertTrue(progress.getText().toString().matches("\\d+/\\d+"));
        assertEquals(View.GONE, progress.getVisibility());
    }

    @Test
    public void animatesAGifFrameByFrame() throws Exception {
        String url = SiteListing.firstUrl("/r/gifs/hot.json?limit=100", ".*\\.gif");
        PhotoView view = show(url, null);
        assertEquals("complete " + url, events.get(1));
        IGif gif = view.mGif;
        // A GIF URL is decoded into a GifBytePhoto; the test image has 4 frames.
        assertTrue(gif instanceof GifBytePhoto);
        assertEquals(4, gif.getNumFrames());
        // Stops playback, so only the calls below move the frame index.
        view.stop();

        gif.reset();
        // After reset, the first getNextImage returns frame 0.
        Bitmap first = gif.getNextImage();
        assertEquals(0, gif.getCurrentImageIdx());
        // Frame 0 has a delay of 100.
        assertEquals(100, gif.getDelay());
        Bitmap second = gif.getNextImage();
        assertEquals(1, gif.getCurrentImageIdx());
        assertEquals(160, second.getWidth());
        // the white square moves to the right from one frame to the next
        assertEquals(0xffffffff, first.getPixel(10, 60));
        // The same spot (50, 60) must differ between frames 0 and 1.
        assertNotSameColor(first.getPixel(50, 60), second.getPixel(50, 60));
        gif.getNextImage();
        gif.getNextImage();
        gif.getNextImage();
        // With 4 frames the calls step the index 0, 1, 2, 3 and the fifth call wraps back to 0.
        assertEquals("wraps to the first frame", 0, gif.getCurrentImageIdx());
    }

    @Test
    public void playsTheSpeedBoostVideoOfAGifPost() throws Exception {
        // as the settings screen writes it
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean(RedditConstants.PREF_ENABLE_SPEED_BOOST, true).commit();
        // Fetches the gifs subreddit the way the list screen does, with the speed-boost setting
        // already saved.
        FetchPostsConfig config = new FetchPostsConfig();
        config.setSubreddit("gifs", RedditConstants.CATEGORY_SUBREDDIT);
        FetchPostsTask task = new FetchPostsTask(config, FPHttpClient.getGzipHttpClient(), activity);
        task.execute();
        // get blocks until the background work ends; the idle that follows runs the completion
        // posted to the main thread before the posts are read.
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
        RedditInfo post = config.getPosts().get(0);
        assertNotNull(post.getImageCacheUrl());
        // With speed boost on, the post's cache URL points to an .mp4 video copy.
        assertTrue(post.getImageCacheUrl().matches("http://zippy\\.gfycat\\.com/\\w+\\.mp4"));

        PhotoView view = show(post.getImageCacheUrl(), null);
        assertEquals("complete " + post.getImageCacheUrl(), events.get(1));
        IGif video = view.mGif;
        // An .mp4 URL is decoded into an MP4Photo that exposes frames through the same IGif
        // methods.
        assertTrue(video instanceof MP4Photo);
        view.stop();
        assertEquals(4, video.getNumFrames());
        assertEquals(100, video.getDelay());
        Bitmap frame = video.getNextImage();
        assertEquals(160, frame.getWidth());
        // Video frames are 160 by 120.
        assertEquals(120, frame.getHeight());
    }

    @Test
    public void fallsBackToTheLargeImageWhenTheFirstFails() throws Exception {
        String large = SiteListing.firstUrl("/r/aww/hot.json?limit=100", ".*i\\.imgur\\.com/[a-z0-9]{7}\\.jpg");
        // This name is not served, so the first load fails and the large URL is the only other
        // source.
        String missing = "http://i.imgur.com/zzzzzzzh.jpg";
        PhotoView view = show(missing, large);
        // Both the complete event and hasImageSet are keyed on the first URI, not on the large
        // fallback.
        assertEquals("complete " + missing, events.get(1));
        assertTrue(view.hasImageSet(missing));
    }

    @Test
    public void reportsAFailureWhenNoUriServesAPhoto() throws Exception {
        String missing = "http://i.imgur.com/zzzzzzyh.jpg";
        // Neither URI serves a photo: the failure is reported under the first URI and no image is
        // set.
        PhotoView view = show(missing, "http://i.imgur.com/zzzzzzy.jpg");
        assertEquals("failed " + missing, events.get(1));
        assertFalse(view.hasImageSet());
    }

    private static void assertNotSameColor(int a, int b) {
        // Hex strings in the message show which two colours collided.
        assertTrue(Integer.toHexString(a) + " vs " + Integer.toHexString(b), a != b);
    }
}
