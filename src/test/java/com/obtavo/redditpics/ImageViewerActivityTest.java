/*
 * Tests ImageViewerActivity the way a user reaches it: open PictureListActivity for a subreddit,
 * click a row, build the viewer from the captured Intent and wait until the active PhotoView shows
 * its photo. The tests cover the caption and bar toggles, paging and fetching more posts, voting
 * after login, the daily comment limit, sharing, saving, album galleries and the upgrade flow. Pro
 * status is set with BillingProcessor.markPurchased and settings through the default
 * SharedPreferences, both before the viewer is opened. Ui.settle runs pending main-thread work
 * between steps.
 */
package com.obtavo.redditpics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.google.ads.doubleclick.DfpAdView;
import com.obtavo.core.photo.MP4Photo;
import com.obtavo.core.photo.PhotoView;
import com.obtavo.redditpics.reddit.FPHttpClient;
import com.obtavo.redditpics.reddit.LoginTask;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInRunner;

@RunWith(StandInRunner.class)
public class ImageViewerActivityTest extends ScreenTest {
    private PictureListActivity list;
    /**
     * The controller is kept so a test can drive the viewer's lifecycle (pause, stop, restart)
     * after it is set up.
     */
    private ActivityController<ImageViewerActivity> viewerScreen;
    private ImageViewerActivity viewer;

    /** Opens the subreddit's list and taps the post at the position, as a person does. */
    private void openPost(String subreddit, int position) throws Exception {
        // Opens the hot list of the subreddit, as a tap on the home screen does.
        list = Robolectric.buildActivity(PictureListActivity.class,
                PictureListActivityTest.listIntent("r", subreddit, "hot")).setup().get();
        Ui.settle();
        // Row 0 of the list is not a post, so post position p is at row p + 1.
        shadowOf(list.picList).performItemClick(position + 1);
        // Robolectric records the started Intent without launching anything, so the viewer is
        // built from it here.
        Intent open = shadowOf(list).getNextStartedActivity();
        viewerScreen = Robolectric.buildActivity(ImageViewerActivity.class, open).setup();
        viewer = viewerScreen.get();
        waitForPhoto();
    }

    private void waitForPhoto() throws Exception {
        // Up to 300 rounds of settle plus a 20 ms sleep (at least 6 s) before failing.
        for (int i = 0; i < 300; i++) {
            Ui.settle();
            PhotoView view = viewer.getAdapter().getActiveView();
            // The photo counts as loaded once the active view has an image set for the id it is
            // loading.
            if (view != null && view.hasImageSet(view.loadingPhotoID)) return;
            Thread.sleep(20);
        }
        throw new AssertionError("photo did not load");
    }

    private String text(int id) {
        return ((TextView) viewer.findViewById(id)).getText().toString();
    }

    private RedditInfo post(int index) {
        // Each adapter item holds the post's RedditInfo.
        return viewer.getAdapter().getPhotoViewItemObject(index);
    }

    /**
     * Native graphics mode gives real text measurement and layout, which the line count and the
     * banner and caption positions below rely on.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void showsThePostPagesOnAndTogglesCaptionAndBars() throws Exception {
        openPost("pics", 0);
        RedditInfo first = post(0);
        assertEquals(first.getDesc(), text(R.id.imageDescriptionText));
        int count = viewer.getAdapter().getCount();
        // The info line reads subreddit, points, a middle part, and the 1-based position out of
        // the adapter count.
        assertTrue(text(R.id.imageInfoText).matches("pics \u00b7\\d+ points? \u00b7 .* \u00b7 1 of " + count));
        Button comments = (Button) viewer.findViewById(R.id.imageCommentButton);
        comments.setText("120");
        Ui.settle();
        // A three-digit count on the comment button must fit on one line.
        assertEquals(1, comments.getLineCount());

        PhotoView photo = viewer.getAdapter().getActiveView();
        // A tap on the photo hides the action bar and the action row but leaves the upgrade button
        // showing.
        photo.getOnViewTapListener().onViewTap(photo, 10, 10);
        Ui.settle();
        assertFalse(viewer.getSupportActionBar().isShowing());
        assertEquals(View.GONE, viewer.findViewById(R.id.imageActionLayout).getVisibility());
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.btnUpgrade).getVisibility());
        // the banner keeps to the bottom, clear of the upgrade button, under the caption
        View banner = viewer.findViewById(R.id.adView);
        View caption = viewer.findViewById(R.id.imageTextLayout);
        // The banner's bottom equals its parent's height, so it sits at the bottom; the caption
        // ends where the banner starts, and the upgrade button ends at or above the caption's top.
        assertEquals(((View) banner.getParent()).getHeight(), banner.getBottom());
        assertEquals(banner.getTop(), caption.getBottom());
        assertTrue(caption.getHeight() > 0);
        assertTrue(viewer.findViewById(R.id.btnUpgrade).getBottom() <= caption.getTop());

        // A click on the caption hides it; the next tap on the photo brings back both the bar and
        // the caption.
        caption.performClick();
        assertEquals(View.GONE, caption.getVisibility());
        photo.getOnViewTapListener().onViewTap(photo, 10, 10);
        Ui.settle();
        assertTrue(viewer.getSupportActionBar().isShowing());
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.imageTextLayout).getVisibility());

        viewer.findViewById(R.id.imageForwardButton).performClick();
        Ui.settle();
        // The forward button moves to the second post, which shows "2 of" and that post's
        // description.
        assertTrue(text(R.id.imageInfoText).endsWith("2 of " + count));
        assertEquals(post(1).getDesc(), text(R.id.imageDescriptionText));
        // btnNext stays hidden when the side-tap setting is off.
        assertEquals(View.GONE, viewer.findViewById(R.id.btnNext).getVisibility());

        // near the end the next page of posts is fetched
        viewer.imagePager.setCurrentItem(count - 2);
        // Reaching the second-to-last page starts a fetch; settling lets it finish and grow the
        // adapter.
        Ui.settle();
        assertTrue(viewer.getAdapter().getCount() > count);
    }

    @Test
    public void postsFetchedWhileTheCommentsAreOpenArePagedOnAfterwards() throws Exception {
        openPost("pics", 0);
        // Moving to count - 2 starts fetching the next page.
        int count = viewer.getAdapter().getCount();
        viewer.imagePager.setCurrentItem(count - 2);
        // The fetch completes while the viewer is paused and stopped.
        viewerScreen.pause().stop();
        Ui.settle();
        viewerScreen.restart().start().resume();
        // the pager pages on through the whole feed, in its order
        FetchPostsConfig feed = (FetchPostsConfig) Application.getApplication().cache.get(RedditConstants.LIST_SUBREDDIT_POSTS);
        // The cached feed now holds more posts than the viewer had, and after restart the adapter
        // holds every one of them.
        assertTrue(feed.getPosts().size() > count);
        assertEquals(feed.getPosts().size(), viewer.getAdapter().getCount());
        // The first fetched post comes right after the old last one, so new posts are appended in
        // feed order.
        assertEquals(feed.getPosts().get(count).getThingId(), post(count).getThingId());
    }

    @Test
    public void sideTapButtonsPageForProWithTheSettingOn() throws Exception {
        // Both pro status and the side-tap setting are in place before the viewer is created.
        BillingProcessor.markPurchased("redditpics_pro_upgrade");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(RedditConstants.PREF_ENABLE_SIDE_TAP, true).commit();
        openPost("pics", 1);
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.btnNext).getVisibility());
        viewer.findViewById(R.id.btnNext).performClick();
        Ui.settle();
        // Opened at post 1, next gives 2, then two clicks on previous give 0.
        assertEquals(2, viewer.imagePager.getCurrentItem());
        viewer.findViewById(R.id.btnPrevious).performClick();
        viewer.findViewById(R.id.btnPrevious).performClick();
        Ui.settle();
        assertEquals(0, viewer.imagePager.getCurrentItem());
    }

    @Test
    public void votingNeedsLoginAndASecondTapTakesTheVoteBack() throws Exception {
        openPost("funny", 0);
        viewer.findViewById(R.id.imageUpvoteButton).performClick();
        // Voting without a login opens the login dialog instead of voting.
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoginDialog);

        // Logs in synchronously, so the next upvote is sent as that user.
        Tasks.run(new LoginTask("bob", "hunter2", FPHttpClient.getGzipHttpClient(), RuntimeEnvironment.getApplication()));
        int points = post(0).getPoints();
        ImageButton up = (ImageButton) viewer.findViewById(R.id.imageUpvoteButton);
        up.performClick();
        Ui.settle();
        // One upvote adds a point in the post object, the info line, the button icon and the
        // server's score.
        assertEquals(points + 1, post(0).getPoints());
        assertTrue(text(R.id.imageInfoText).contains((points + 1) + " point"));
        assertEquals(R.drawable.menu_upvote_on, shadowOf(up.getDrawable()).getCreatedFromResId());
        assertEquals(points + 1, score(post(0).getThingId()));

        // A second tap takes the vote back, and all of them return to the old value.
        up.performClick();
        Ui.settle();
        assertEquals(points, post(0).getPoints());
        assertEquals(R.drawable.menu_upvote, shadowOf(up.getDrawable()).getCreatedFromResId());
        assertEquals(points, score(post(0).getThingId()));
    }

    /**
     * Looks up the post by name in the server's newest-first listing; an AssertionError carrying
     * the name is thrown if it is not there.
     */
    private static int score(String name) throws Exception {
        for (org.json.JSONObject post : SiteListing.posts("/r/funny/new.json?limit=100")) {
            if (post.getString("name").equals(name)) return post.getInt("score");
        }
        throw new AssertionError(name);
    }

    @Test
    public void commentsAreCountedForFreeUsersUntilTheDailyLimit() throws Exception {
        openPost("pics", 0);
        // Each free tap first shows how many times comments were opened today, 0 on the first tap,
        // and the positive button then opens the post's comment URL as the "url" extra.
        for (int view = 0; view < RedditConstants.MAX_FREE_COMMENTS_VIEW_PER_DAY; view++) {
            viewer.findViewById(R.id.imageCommentButton).performClick();
            assertTrue(Ui.alertMessage().contains("You have accessed comments " + view + " times today."));
            Ui.press(AlertDialog.BUTTON_POSITIVE);
            Intent comments = shadowOf(viewer).getNextStartedActivity();
            assertEquals(post(0).getCommentUrl(), comments.getStringExtra("url"));
        }
        // One tap past the daily limit shows the pro upgrade offer instead.
        viewer.findViewById(R.id.imageCommentButton).performClick();
        assertEquals("Upgrade to Pro", Ui.alertTitle());
        assertTrue(Ui.alertMessage().startsWith(RedditConstants.PRO_VIEW_COMMENTS_DESCRIPTION));
    }

    @Test
    public void sharesALinkOrForProTheImageFile() throws Exception {
        openPost("pics", 0);
        viewer.findViewById(R.id.imageShareButton).performClick();
        // The share goes through a chooser; the wrapped Intent in EXTRA_INTENT is the one checked.
        Intent link = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", link.getType());
        // Free users share a plain-text link that carries the post's thing id.
        assertTrue(link.getStringExtra(Intent.EXTRA_TEXT).contains("thingid=" + post(0).getThingId()));

        BillingProcessor.markPurchased("redditpics_pro_upgrade");
        openPost("pics", 0);
        viewer.findViewById(R.id.imageShareButton).performClick();
        assertEquals("Choose an option", Ui.alertTitle());
        // For pro the negative button of the options dialog shares the image file, passed as
        // EXTRA_STREAM.
        Ui.press(AlertDialog.BUTTON_NEGATIVE);
        Intent image = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = image.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(new File(stream.getPath()).length() > 0);
    }

    private File saved(String name) {
        // Saved files go to a RedditPics folder under the public Pictures directory.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "RedditPics/" + name);
    }

    @Test
    public void savingImagesIsForProAndKeepsGifsAndVideos() throws Exception {
        openPost("pics", 0);
        viewer.findViewById(R.id.imageDownloadButton).performClick();
        // Saving as a free user only shows the pro description.
        assertTrue(Ui.alertMessage().startsWith(RedditConstants.PRO_SAVE_IMAGE_DESCRIPTION));
        Ui.alert().dismiss();

        BillingProcessor.markPurchased("redditpics_pro_upgrade");
        openPost("pics", 0);
        viewer.findViewById(R.id.imageDownloadButton).performClick();
        Ui.settle();
        // The first saved still image is picture_0.jpeg.
        assertTrue(saved("picture_0.jpeg").length() > 0);

        openPost("gifs", 0);
        viewer.findViewById(R.id.imageDownloadButton).performClick();
        Ui.settle();
        byte[] gif = java.nio.file.Files.readAllBytes(saved("picture_0.gif").toPath());
        // GIF posts are saved as the GIF itself, so the file begins with the GIF89a signature.
        assertEquals("GIF89a", new String(gif, 0, 6, "US-ASCII"));

        // with speed boost the post plays its video copy, and a choice is offered
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(RedditConstants.PREF_ENABLE_SPEED_BOOST, true).commit();
        // With speed boost the second GIF post plays as an MP4Photo.
        openPost("gifs", 1);
        assertTrue(viewer.getAdapter().getActiveView().mGif instanceof MP4Photo);
        viewer.findViewById(R.id.imageDownloadButton).performClick();
        assertEquals("Save as video or Gif?", Ui.alertTitle());
        Ui.press(AlertDialog.BUTTON_POSITIVE);
        // The positive button saves the video copy as picture_0.mp4.
        assertTrue(saved("picture_0.mp4").length() > 0);
        viewer.findViewById(R.id.imageDownloadButton).performClick();
        Ui.press(AlertDialog.BUTTON_NEUTRAL);
        // The neutral button saves the GIF; numbering is per extension, so picture_0.gif already
        // exists and this one is picture_1.gif.
        assertTrue(saved("picture_1.gif").length() > 0);
    }

    @Test
    public void albumPostsOpenTheirGallery() throws Exception {
        openPost("aww", 0);
        // -1 means no album found yet; the loop stops at the first post whose getAlbum is not
        // null.
        int album = -1;
        for (int i = 0; i < viewer.getAdapter().getCount() && album < 0; i++) if (post(i).getAlbum() != null) album = i;
        viewer.imagePager.setCurrentItem(album);
        Ui.settle();
        Button gallery = (Button) viewer.findViewById(R.id.viewGalleryButton);
        assertEquals(View.VISIBLE, gallery.getVisibility());
        gallery.performClick();
        Intent open = shadowOf(viewer).getNextStartedActivity();
        // The gallery screen is built from the Intent the viewer started.
        GalleryViewerActivity galleryViewer = Robolectric.buildActivity(GalleryViewerActivity.class, open).setup().get();
        Ui.settle();
        // The gallery shows its own position out of 3 images, and forward moves to the second.
        assertEquals("Gallery 1 of 3", ((TextView) galleryViewer.findViewById(R.id.imageInfoText)).getText().toString());
        galleryViewer.findViewById(R.id.imageForwardButton).performClick();
        Ui.settle();
        assertEquals("Gallery 2 of 3", ((TextView) galleryViewer.findViewById(R.id.imageInfoText)).getText().toString());
    }

    @Test
    public void upgradingEndsInTheBillingErrorAndThePlacedBannerHidesForPro() throws Exception {
        openPost("pics", 0);
        com.cysario.adlib.AdView banner = (com.cysario.adlib.AdView) viewer.findViewById(R.id.adView);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // For a free user the banner is showing and holds a DfpAdView as its first child.
        assertTrue(banner.getChildAt(0) instanceof DfpAdView);

        Ui.clickMenu(viewer, "Upgrade to Pro");
        Ui.press(AlertDialog.BUTTON_POSITIVE);
        // Accepting the upgrade with no billing service ends in a toast whose errorMessage view
        // carries the error, and the user stays without pro.
        View error = ShadowToast.getLatestToast().getView();
        assertEquals("In-app billing is not available on this device.",
                ((TextView) error.findViewById(R.id.errorMessage)).getText().toString());
        assertFalse(RedditConstants.hasProUpgrade());

        BillingProcessor.markPurchased("redditpics_pro_upgrade");
        openPost("pics", 0);
        // After the purchase is marked, a newly opened viewer hides the banner.
        assertEquals(View.GONE, viewer.findViewById(R.id.adView).getVisibility());
        assertNotNull(viewer);
    }
}
