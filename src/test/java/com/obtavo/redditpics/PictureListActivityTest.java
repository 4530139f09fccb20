/*
 * Robolectric tests for the picture list screen, run against the HTTP server that StandInRunner
 * brings up. Each test opens the activity from an intent built by listIntent and reads posts from
 * its viewerConfig. Rows are rendered by calling the list adapter directly. The tests then act
 * through tabs, menu items, dialogs and touch events. Login and votes go through the app's own
 * LoginTask and VoteTask, so the server state a test sets up is what the screen later loads.
 * ScreenTest clears pro status before each test and purchases after it.
 */
package com.obtavo.redditpics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.obtavo.redditpics.reddit.FPHttpClient;
import com.obtavo.redditpics.reddit.LoginTask;
import com.obtavo.redditpics.reddit.VoteTask;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInRunner;

@RunWith(StandInRunner.class)
public class PictureListActivityTest extends ScreenTest {
    /**
     * The activity under test. It is set by open and reassigned by tests that build the activity
     * from another intent or from saved state, so helpers always read the latest instance.
     */
    private PictureListActivity list;

    /**
     * The title extra is the subreddit name as well, which is what a tab title or sort change is
     * expected to keep. The category is left to the caller; open always passes "r".
     */
    static Intent listIntent(String category, String subreddit, String listType) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PictureListActivity.class);
        intent.putExtra("title", subreddit);
        intent.putExtra("subreddit", subreddit);
        intent.putExtra("category", category);
        intent.putExtra("listType", listType);
        return intent;
    }

    private PictureListActivity open(String subreddit, String listType) {
        // setup() drives the activity through create, start and resume before the helpers touch
        // its views.
        list = Robolectric.buildActivity(PictureListActivity.class, listIntent("r", subreddit, listType)).setup().get();
        // Callers read viewerConfig posts right after this returns, so the settle has to happen
        // here rather than in each test.
        Ui.settle();
        return list;
    }

    private View row(int position) {
        // Adapter positions run one ahead of post indices, so post 0 is adapter item 1 and post 1
        // is item 2. A null convertView makes the adapter inflate a fresh row on each call.
        return list.picList.getAdapter().getView(position + 1, null, list.picList);
    }

    private String pointsLine(int position) {
        return ((TextView) row(position).findViewById(R.id.picListPointText)).getText().toString();
    }

    private void login(String user, String password) throws Exception {
        // Runs the login outside any screen, so the session already exists when the next activity
        // is created.
        Tasks.run(new LoginTask(user, password, FPHttpClient.getGzipHttpClient(), RuntimeEnvironment.getApplication()));
    }

    @Test
    public void showsEachPostsTitleAndPointsCommentsAuthorAge() {
        open("pics", "hot");
        assertTrue(list.viewerConfig.getPosts().size() >= 20);
        assertEquals(list.viewerConfig.getPosts().get(0).getDesc(),
                ((TextView) row(0).findViewById(R.id.picListDescription)).getText().toString());
        // Expects a line such as "12 points · 3 comments · bob · 2 hours ago"; the optional "s"
        // lets "1 point" and "1 comment" match too.
        assertTrue(pointsLine(0), pointsLine(0).matches("\\d+ points? \u00b7 \\d+ comments? \u00b7 \\w+ \u00b7 .*ago"));
    }

    @Test
    public void offersToShowNsfwPostsWhenAllWereHidden() {
        // The listing's posts are all NSFW, so after filtering the list starts empty and the
        // no-results dialog appears.
        open("nsfwonly", "hot");
        assertEquals(0, list.viewerConfig.getPosts().size());
        assertEquals("Ops, no results", Ui.alertTitle());
        assertTrue(Ui.alertMessage().contains("There are 12 posts hidden"));
        // Accepting the dialog shows the hidden posts. The count checked after this is 11, not the
        // 12 the message gives, so the test pins both numbers as they stand.
        Ui.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(11, list.viewerConfig.getPosts().size());
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.picListNSFWText).getVisibility());
    }

    @Test
    public void opensOnTheListTypeItIsGivenWithOneLoad() {
        open("pics", "new");
        assertEquals("new", list.viewerConfig.list);
        RedditInfo first = list.viewerConfig.getPosts().get(0);
        // Each post must be no newer than the first, which is how the "new" order shows in the
        // data.
        for (RedditInfo post : list.viewerConfig.getPosts()) assertTrue(first.getCreateTime() >= post.getCreateTime());
        // The requested sort must be loaded directly, with a single fetch dialog rather than a
        // default load followed by a second one.
        assertEquals(1, postLoadsShown());
    }

    @Test
    public void aRecycledRowOfAPostWithoutThumbnailShowsNoPicture() throws Exception {
        open("pics", "hot");
        View recycled = row(0);
        ImageView image = (ImageView) recycled.findViewById(R.id.picListImage);
        // The thumbnail loads off the main thread, so this waits up to 500 × 10 ms, about 5 s,
        // idling the main looper each time so the posted result can reach the ImageView.
        for (int i = 0; i < 500 && image.getDrawable() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(image.getDrawable());
        // the site sent the next post without a thumbnail
        list.viewerConfig.getPosts().get(1).thumbUrl = "";
        // Passes the already filled row as convertView for post 1, adapter item 2. The adapter
        // must therefore clear the old picture itself rather than leave it when there is no
        // thumbnail URL.
        list.picList.getAdapter().getView(2, recycled, list.picList);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(image.getDrawable());
    }

    @Test
    public void tabsReloadWithTheirSortAndTopAsksForARange() {
        open("pics", "hot");
        // Tab index 1 is the "new" sort, and selecting it must reload the list.
        list.getSupportActionBar().getTabAt(1).select();
        Ui.settle();
        assertEquals("new", list.viewerConfig.list);
        RedditInfo first = list.viewerConfig.getPosts().get(0);
        for (RedditInfo post : list.viewerConfig.getPosts()) assertTrue(first.getCreateTime() >= post.getCreateTime());

        list.getSupportActionBar().getTabAt(2).select();
        Ui.settle();
        // The top tab first asks for a time range; item index 2 is the range this test expects to
        // come back as "week".
        shadowOf(Ui.alert()).clickOnItem(2);
        Ui.settle();
        assertEquals("top", list.viewerConfig.list);
        assertEquals("week", list.viewerConfig.time);
        // Creation times are compared in seconds: the current time in ms divided by 1000, minus 7
        // × 86400 = 604800 s.
        long weekAgo = System.currentTimeMillis() / 1000 - 7 * 86400;
        for (RedditInfo post : list.viewerConfig.getPosts()) assertTrue(post.getCreateTime() >= weekAgo);
    }

    /** A slow drag of a finger, let go without a fling. */
    private void pull(View view, float from, float to) {
        // The three events share one down time, with moves spread over 500 and 1000 ms. The slow
        // speed keeps the drag from counting as a fling.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, from, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 500, MotionEvent.ACTION_MOVE, 100, to, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_UP, 100, to, 0));
        // Advances the main looper a full second so scroll, refresh and animation callbacks
        // triggered by the release get to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** "Loading Posts..." dialogs shown so far: one a fetch. */
    private int postLoadsShown() {
        int loads = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Every ProgressDialog counts, whatever its text, so the count is only right while the
            // fetch is the only such dialog the screen shows.
            if (dialog instanceof ProgressDialog) loads++;
        }
        return loads;
    }

    @Test
    public void pullingDownRefreshesAndTheEndOfTheListLoadsMore() throws Exception {
        // Logged in so the vote below is accepted and changes the score the server reports.
        login("bob", "hunter2");
        open("pics", "new");
        String before = pointsLine(0);
        // Downvoting post 0 changes its points line on the server, so a refresh that really
        // reloads must show different text.
        Tasks.run(new VoteTask(list.viewerConfig.getPosts().get(0).getThingId(), -1, "pics",
                FPHttpClient.getGzipHttpClient(), RuntimeEnvironment.getApplication()));
        // A drag from y 10 down to y 600 at the top of the list is the pull-to-refresh gesture.
        pull(list.picList, 10, 600);
        Ui.settle();
        assertFalse(before.equals(pointsLine(0)));

        // dragged by hand to its end, the list loads the next pages, and at rest it asks for nothing more
        int loaded = list.viewerConfig.getPosts().size();
        // Each upward drag from y 340 to y 20 scrolls one stretch. Thirty of them is taken as
        // enough to reach the end and trigger at least one further page.
        for (int drag = 0; drag < 30; drag++) {
            pull(list.picList, 340, 20);
            Ui.settle();
        }
        assertTrue(list.viewerConfig.getPosts().size() > loaded);
        // The last adapter item is visible, so the list is at its end when the load count is
        // taken.
        assertEquals(list.picList.getCount() - 1, list.picList.getLastVisiblePosition());
        int loads = postLoadsShown();
        // A fresh layout pass at the end must not count as reaching the end again; the dialog
        // count has to stay the same.
        list.picList.requestLayout();
        Ui.settle();
        assertEquals(loads, postLoadsShown());
    }

    private void loginThroughTheMenu(String user, String password) throws Exception {
        Ui.clickMenu(list, "Login");
        // The menu item opens a LoginDialog, and it is taken as the latest dialog shown.
        LoginDialog dialog = (LoginDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.login_username_input)).setText(user);
        ((EditText) dialog.findViewById(R.id.login_password_input)).setText(password);
        dialog.findViewById(R.id.login_login_button).performClick();
        Ui.settle();
    }

    @Test
    public void logsInAndOutFromTheMenu() throws Exception {
        open("pics", "hot");
        loginThroughTheMenu("alice", "wrong");
        View error = ShadowToast.getLatestToast().getView();
        // Login errors arrive as a toast with a custom view, so the text is read from its
        // errorMessage view rather than with getTextOfLatestToast.
        assertEquals("invalid password", ((TextView) error.findViewById(R.id.errorMessage)).getText().toString());
        // After a failed login the menu still offers Login.
        assertNotNull(Ui.menuItem(list, "Login"));

        loginThroughTheMenu("alice", "password1");
        assertEquals("Logged in as alice", ShadowToast.getTextOfLatestToast());
        // The menu is rebuilt after login, with the logout item carrying the user name and the
        // user-only items added.
        assertNotNull(Ui.menuItem(list, "Logout: alice"));
        assertNotNull(Ui.menuItem(list, "View Submitted"));

        Ui.clickMenu(list, "Logout");
        assertFalse(RedditConstants.isLoggedIn());
        assertNotNull(Ui.menuItem(list, "Login"));
    }

    @Test
    public void showsTheInboxAndTheUsersOwnListings() throws Exception {
        login("alice", "password1");
        open("pics", "hot");
        // Post 3 is upvoted so the liked listing opened later must contain it with like state 1.
        String liked = list.viewerConfig.getPosts().get(3).getThingId();
        Tasks.run(new VoteTask(liked, 1, "pics", FPHttpClient.getGzipHttpClient(), RuntimeEnvironment.getApplication()));

        Ui.clickMenu(list, "View Inbox");
        Intent inbox = shadowOf(list).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), inbox.getComponent().getClassName());
        assertEquals("https://www.reddit.com/user/alice/.compact", inbox.getStringExtra("url"));

        Ui.clickMenu(list, "View Liked");
        Intent likedList = shadowOf(list).getNextStartedActivity();
        assertEquals("liked", likedList.getStringExtra("listType"));
        // Opens the liked list from the exact intent the menu started, as the system would.
        list = Robolectric.buildActivity(PictureListActivity.class, likedList).setup().get();
        Ui.settle();
        assertEquals("@alice/liked", list.getSupportActionBar().getTitle().toString());
        List<String> likedPosts = new ArrayList<String>();
        for (RedditInfo post : list.viewerConfig.getPosts()) {
            assertEquals(1, post.getLikeState());
            likedPosts.add(post.getThingId());
        }
        assertTrue(likedPosts.contains(liked));

        // switching to the submitted list in place
        Ui.clickMenu(list, "View Submitted");
        assertEquals("submitted", list.viewerConfig.list);
        for (RedditInfo post : list.viewerConfig.getPosts()) assertEquals("alice", post.getUsername());

        // after the process was gone the list comes back from its saved state, and a new sort
        // still asks for the user's list
        Bundle saved = new Bundle();
        // Saving, writing to a Parcel, and reading back forces every saved value to survive real
        // serialisation, as when the process is killed.
        list.onSaveInstanceState(saved);
        Parcel parcel = Parcel.obtain();
        saved.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        saved = parcel.readBundle(getClass().getClassLoader());
        // Emptying the app cache means the rebuilt screen cannot reuse posts loaded above and must
        // fetch using only its saved state.
        Application.getApplication().cache.clear();
        list = Robolectric.buildActivity(PictureListActivity.class, likedList).setup(saved).get();
        // Tab 1, the "new" sort, must still target the user's submitted list restored from the
        // bundle, not the subreddit named in the original intent.
        list.getSupportActionBar().getTabAt(1).select();
        Ui.settle();
        assertFalse(list.viewerConfig.getPosts().isEmpty());
        for (RedditInfo post : list.viewerConfig.getPosts()) assertEquals("alice", post.getUsername());
    }

    @Test
    public void uploadAsksForLoginThenForTheSubscriptionAndOpensTheSubmitScreen() throws Exception {
        open("pics", "hot");
        Ui.clickMenu(list, "Upload");
        // Not logged in yet, so Upload shows this dialog instead of going on.
        assertEquals("Upload a Pic", Ui.alertTitle());
        Ui.alert().dismiss();

        login("alice", "password1");
        Ui.clickMenu(list, "Upload");
        // Logged in but not subscribed, so Upload first asks to subscribe; accepting subscribes
        // and then starts SubmitActivity for that subreddit.
        assertEquals("Subscribe to r/redditpicshd", Ui.alertTitle());
        Ui.press(AlertDialog.BUTTON_POSITIVE);
        Intent submit = shadowOf(list).getNextStartedActivity();
        assertEquals(SubmitActivity.class.getName(), submit.getComponent().getClassName());
        assertEquals("redditpicshd", submit.getStringExtra("subreddit"));

        // subscribed now: the next upload goes straight to the submit screen
        Ui.clickMenu(list, "Upload");
        // The subscription made above is now on the server, so no dialog comes first.
        assertEquals(SubmitActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

        // another user who is not subscribed is asked again
        Ui.clickMenu(list, "Logout");
        // The subscription belongs to the account, so a different login must be asked again.
        login("newbie", "password2");
        Ui.clickMenu(list, "Upload");
        assertEquals("Subscribe to r/redditpicshd", Ui.alertTitle());
    }

    @Test
    public void reviewFaqSettingsAndSupport() throws Exception {
        open("pics", "hot");
        Ui.clickMenu(list, "Review App");
        assertEquals("5 star review", Ui.alertTitle());
        Ui.press(AlertDialog.BUTTON_POSITIVE);
        // The positive answer opens the Play Store page for the app's package.
        assertEquals("market://details?id=com.obtavo.redditpics", shadowOf(list).getNextStartedActivity().getDataString());

        Ui.clickMenu(list, "Review App");
        // Declining leads to a second dialog that offers mail through a chooser intent.
        Ui.press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Tell us why not", Ui.alertTitle());
        Ui.press(AlertDialog.BUTTON_POSITIVE);
        Intent mail = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, mail.getAction());

        Ui.clickMenu(list, "FAQ");
        Intent faq = shadowOf(list).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), faq.getComponent().getClassName());
        assertTrue(faq.getStringExtra("url").contains("/faq?bundleID=com.obtavo.redditpics"));
        // the page the web view opens, its space encoded as a browser does
        InputStream page = new URL(faq.getStringExtra("url").replace(" ", "%20")).openStream();
        // The "\A" delimiter makes Scanner return the whole stream as a single token.
        assertTrue(new Scanner(page, "UTF-8").useDelimiter("\\A").next().contains("<h1>Reddit Pics FAQ</h1>"));
        page.close();

        Ui.clickMenu(list, "Settings");
        Intent settingsIntent = shadowOf(list).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();
        ((android.preference.CheckBoxPreference) settings.findPreference(RedditConstants.PREF_ENABLE_NSFW)).setChecked(true);
        assertTrue(RedditConstants.getEnableNsfw(list));

        // Without the pro purchase the support item is absent from the menu.
        assertEquals(null, Ui.menuItem(list, "Support Developers"));
        BillingProcessor.markPurchased("redditpics_pro_upgrade");
        // The screen is reopened after the purchase is marked so its menu is built with the pro
        // state.
        open("pics", "hot");
        Ui.clickMenu(list, "Support Developers");
        assertEquals("Support Developers", Ui.alertTitle());
        Ui.press(AlertDialog.BUTTON_POSITIVE);
        // Billing is unavailable under the test runtime, so confirming ends in this error toast.
        View error = ShadowToast.getLatestToast().getView();
        assertEquals("In-app billing is not available on this device.",
                ((TextView) error.findViewById(R.id.errorMessage)).getText().toString());
    }
}
