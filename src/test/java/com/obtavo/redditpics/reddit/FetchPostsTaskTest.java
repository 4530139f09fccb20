/*
 * Runs FetchPostsTask into a FetchPostsConfig and checks what ends up in the config against the
 * site's own listings read through SiteListing. The config carries the subreddit, the sort and the
 * paging state; the task fills in its posts and counters, so fetching again with the same config
 * appends the next page. The tests cover the order of posts, paging without repeats, rewritten
 * image links, hidden and shown NSFW counts, left-out subreddits, albums and the top sort's time
 * range.
 */
package com.obtavo.redditpics.reddit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.obtavo.redditpics.FetchPostsConfig;
import com.obtavo.redditpics.RedditConstants;
import com.obtavo.redditpics.RedditInfo;
import com.obtavo.redditpics.SiteListing;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

import standin.StandInRunner;

@RunWith(StandInRunner.class)
public class FetchPostsTaskTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The task writes into the config it was given; the same config is returned so calls can be
     * chained or repeated for the next page.
     */
    private FetchPostsConfig fetch(FetchPostsConfig config) throws Exception {
        FetchPostsTask task = new FetchPostsTask(config, FPHttpClient.getGzipHttpClient(), context);
        task.execute();
        // get waits for the background work; idling the main looper then runs onPostExecute, where
        // the results may be applied.
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
        return config;
    }

    private static FetchPostsConfig config(String subreddit) {
        FetchPostsConfig config = new FetchPostsConfig();
        // A plain subreddit category, so the name is read as a subreddit and not as a user or a
        // search.
        config.setSubreddit(subreddit, RedditConstants.CATEGORY_SUBREDDIT);
        return config;
    }

    @Test
    public void fetchesHotPostsInTheSitesOrderAndPagesOnWithoutRepeats() throws Exception {
        FetchPostsConfig config = fetch(config("pics"));
        List<RedditInfo> posts = config.getPosts();
        // A first page holds at least config.limit posts.
        assertTrue(posts.size() >= config.limit);

        List<String> siteOrder = new ArrayList<String>();
        for (JSONObject post : SiteListing.posts("/r/pics/hot.json?limit=100")) siteOrder.add(post.getString("name"));
        int last = -1;
        for (RedditInfo post : posts) {
            // A post missing from the site's list gives -1, and since last starts at -1 the check
            // fails for that post too.
            int at = siteOrder.indexOf(post.getThingId());
            assertTrue("server order", at > last);
            last = at;
        }

        int firstPage = posts.size();
        // A second fetch with the same config pages on from where the first stopped.
        fetch(config);
        assertTrue(config.getPosts().size() > firstPage);
        Set<String> seen = new HashSet<String>();
        for (RedditInfo post : config.getPosts()) assertTrue("no repeats", seen.add(post.getThingId()));
        // The first post the second page added, at index firstPage, must come later in the site's
        // order than the last post of the first page.
        assertTrue("second page starts after the first",
                siteOrder.indexOf(config.getPosts().get(firstPage).getThingId()) > last);
    }

    @Test
    public void rewritesImageHostLinksToDirectImageAndThumbnailUrls() throws Exception {
        FetchPostsConfig config = fetch(config("pics"));
        boolean sawStill = false, sawGifPage = false;
        for (RedditInfo post : config.getPosts()) {
            String img = post.getImgUrl();
            if (img.startsWith("http://i.imgur.com/") && img.endsWith("h.jpg")) {
                String hash = img.substring("http://i.imgur.com/".length(), img.length() - "h.jpg".length());
                assertEquals("http://i.imgur.com/" + hash + "s.jpeg", post.getThumbnailUrl());
                assertEquals("http://i.imgur.com/" + hash + ".jpg", post.getLargeImgUrl());
                sawStill = true;
            }
            // A gif link gets no large image URL.
            if (img.endsWith(".gif")) {
                assertNull(post.getLargeImgUrl());
                sawGifPage = true;
            }
            assertFalse("non-image links are left out", img.contains("youtube"));
        }
        // The subreddit's posts must include both kinds, so neither check passes by finding
        // nothing.
        assertTrue(sawStill && sawGifPage);
    }

    @Test
    public void hidesNsfwPostsUnlessTheSettingIsOn() throws Exception {
        RedditConstants.setEnableNsfw(context, false);
        FetchPostsConfig hidden = fetch(config("nsfwonly"));
        // With the setting off, all 12 posts in the subreddit are held back and counted as hidden.
        assertEquals(0, hidden.getPosts().size());
        assertEquals(12, hidden.getNumHiddenPosts());

        RedditConstants.setEnableNsfw(context, true);
        FetchPostsConfig shown = fetch(config("nsfwonly"));
        // all 12 count as shown; the one video link among them is not a picture
        assertEquals(11, shown.getPosts().size());
        // With the setting on, the shown count includes the video post that is not kept as a
        // picture, so it is 12 and not 11.
        assertEquals(12, shown.getShownNsfwPosts());
        assertEquals(0, shown.getNumHiddenPosts());
    }

    @Test
    public void explicitFlairCountsAsNsfw() throws Exception {
        RedditConstants.setEnableNsfw(context, false);
        FetchPostsConfig config = fetch(config("funny"));
        int explicit = 0;
        for (JSONObject post : SiteListing.posts("/r/funny/hot.json?limit=100")) {
            String flair = post.optString("link_flair_text");
            // A post counts as explicit when it is marked over_18 or its flair is exactly NSFW or
            // gore.
            if (post.getBoolean("over_18") || "NSFW".equals(flair) || "gore".equals(flair)) explicit++;
        }
        assertTrue(explicit > 0);
        // Every explicit post counted in the site's listing must be one the task hid, no more and
        // no fewer.
        assertEquals(explicit, config.getNumHiddenPosts());
    }

    @Test
    public void dashedNamesLeaveOutTheNamedSubreddits() throws Exception {
        // Each name after the first dash is left out of the listing, and the subreddit names are
        // compared without regard to case, so Funny also leaves out funny.
        FetchPostsConfig config = fetch(config("all-pics-Funny"));
        assertFalse(config.getPosts().isEmpty());
        for (RedditInfo post : config.getPosts()) {
            assertFalse(post.getSubreddit().equalsIgnoreCase("pics"));
            assertFalse(post.getSubreddit().equalsIgnoreCase("funny"));
        }
    }

    @Test
    public void albumPostsCarryTheirAlbum() throws Exception {
        FetchPostsConfig config = fetch(config("aww"));
        RedditInfo albumPost = null;
        for (RedditInfo post : config.getPosts()) if (post.getAlbum() != null) albumPost = post;
        assertNotNull(albumPost);
        ImgurAlbum album = albumPost.getAlbum();
        // The album's cover image and cover thumbnail become the post's own image and thumbnail
        // URLs.
        assertEquals(3, album.images.size());
        assertEquals(album.getCoverImage(), albumPost.getImgUrl());
        assertEquals(album.getCoverThumbnail(), albumPost.getThumbnailUrl());
        // getImage takes an index, so 1 is the album's second image.
        assertTrue(album.getImage(1).originalUrl.startsWith("http://i.imgur.com/"));
    }

    @Test
    public void topSortAsksForTheTimeRange() throws Exception {
        FetchPostsConfig config = config("pics");
        // Top sort over the past hour: every post must be at most 3600 seconds old, with
        // createTime read in seconds, and points must never rise down the list.
        config.setSubredditSort("top", "", "hour");
        fetch(config);
        long now = System.currentTimeMillis() / 1000;
        for (RedditInfo post : config.getPosts()) assertTrue(now - post.getCreateTime() <= 3600);
        for (int i = 1; i < config.getPosts().size(); i++) {
            assertTrue(config.getPosts().get(i - 1).getPoints() >= config.getPosts().get(i).getPoints());
        }
    }
}
