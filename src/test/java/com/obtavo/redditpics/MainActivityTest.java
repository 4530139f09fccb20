/*
 * Tests MainActivity's home screen of subreddits through Robolectric: the sorted default list,
 * opening a subreddit's hot list, adding and viewing by name behind pro, deleting with a long
 * press, and the prompts shown at certain launches. The start helper optionally marks pro, builds
 * a fresh activity, settles, and dismisses any alert raised at launch, so later checks see only
 * the dialogs the test opens. Changes to the list persist, so a second start reads them back.
 * shownSubreddits reads titles from the adapter rather than from row views.
 */
package com.obtavo.redditpics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.anjlab.android.iab.v3.BillingProcessor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInRunner;
import standin.StandInServer;

@RunWith(StandInRunner.class)
public class MainActivityTest extends ScreenTest {
    private MainActivity main;

    private void start(boolean pro) {
        // Pro is marked before the activity is built; start(false) does not clear it.
        if (pro) BillingProcessor.markPurchased("redditpics_pro_upgrade");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.settle();
        // Clears any alert raised at launch, such as the first-launch offer checked in the last
        // test.
        if (Ui.alert() != null) Ui.alert().dismiss();
    }

    private List<String> shownSubreddits() {
        ListView list = (ListView) main.findViewById(R.id.mainList);
        List<String> names = new ArrayList<String>();
        // Reading the adapter also counts rows that are off screen.
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(((Subreddit) list.getAdapter().getItem(i)).getTitle());
        return names;
    }

    private void typeInDialog(String text) {
        ((EditText) Ui.alert().findViewById(R.id.addDialogEdit)).setText(text);
        Ui.press(AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void homeShowsTheDefaultSubredditsSortedUnderTheAppsTitle() {
        start(false);
        List<String> names = shownSubreddits();
        assertTrue(names.contains("pics"));
        // Each name must sort strictly after the one before it, ignoring case, so case-insensitive
        // duplicates would fail too.
        for (int i = 1; i < names.size(); i++) assertTrue(names.get(i - 1).compareToIgnoreCase(names.get(i)) < 0);
        assertEquals("Reddit Pics", main.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void tappingASubredditOpensItsHotList() {
        start(false);
        ListView list = (ListView) main.findViewById(R.id.mainList);
        int pics = shownSubreddits().indexOf("pics");
        // The adapter index found by title is used as the item position.
        shadowOf(list).performItemClick(pics);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(PictureListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("pics", next.getStringExtra("subreddit"));
        // The Intent names PictureListActivity and carries the subreddit and the "hot" list type
        // as extras.
        assertEquals("hot", next.getStringExtra("listType"));
    }

    @Test
    public void addingASubredditNeedsProAndRefusesEmptyAndDuplicateNames() throws Exception {
        start(false);
        Ui.clickMenu(main, "Add Subreddit");
        assertEquals("Upgrade to Pro", Ui.alertTitle());
        Ui.alert().dismiss();

        start(true);
        Ui.clickMenu(main, "Add Subreddit");
        // Whitespace alone counts as an empty name.
        typeInDialog("  ");
        assertEquals("Subreddit name cannot be empty.", Ui.alertMessage());
        Ui.alert().dismiss();

        Ui.clickMenu(main, "Add Subreddit");
        // The duplicate check ignores case, so "PICS" matches "pics".
        typeInDialog("PICS");
        assertEquals("The subreddit you are trying to add already exists.", Ui.alertMessage());
        Ui.alert().dismiss();

        Ui.clickMenu(main, "Add Subreddit");
        // A trailing newline is accepted and the name is shown without it, in sorted order.
        typeInDialog("bicycles\n");
        List<String> names = shownSubreddits();
        assertTrue(names.contains("bicycles"));
        assertTrue(names.indexOf("bicycles") < names.indexOf("EarthPorn"));

        // saved: a new start reads it back
        start(true);
        // A fresh activity still lists the added subreddit.
        assertTrue(shownSubreddits().contains("bicycles"));
    }

    @Test
    public void viewingASubredditWithoutAddingIt() throws Exception {
        start(true);
        Ui.clickMenu(main, "View Subreddit");
        // Viewing rejects an empty name just as adding does.
        typeInDialog("");
        assertEquals("Subreddit name cannot be empty.", Ui.alertMessage());
        Ui.alert().dismiss();

        Ui.clickMenu(main, "View Subreddit");
        typeInDialog("aww");
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals("aww", next.getStringExtra("subreddit"));
        // Afterwards the list holds "aww" in lower case, not "Aww", and still has 8 entries.
        assertTrue(!shownSubreddits().contains("Aww") && shownSubreddits().contains("aww"));
        assertEquals(8, shownSubreddits().size());
    }

    @Test
    public void aLongPressDeletesASubredditForPro() {
        start(true);
        ListView list = (ListView) main.findViewById(R.id.mainList);
        // getChildAt indexes only the visible rows, so the adapter index is shifted by the first
        // visible position.
        View row = list.getChildAt(shownSubreddits().indexOf("gifs") - list.getFirstVisiblePosition());
        // a finger held on the row, then lifted: the delete dialog, and the subreddit does not open
        float x = row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        // Down and up share one down time so they form a single gesture; one second of main-looper
        // time passes between them, longer than the long-press timeout.
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        Ui.settle();
        // No activity was started, so the press did not count as a tap.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("Are you sure you want to delete this subreddit?", Ui.alertMessage());
        Ui.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(!shownSubreddits().contains("gifs"));
        // A fresh start shows that the deletion was saved.
        start(true);
        assertTrue(!shownSubreddits().contains("gifs"));
    }

    @Test
    public void theFirstLaunchOffersTheCrossPromotionAndTheTenthTheRatingPrompt() throws Exception {
        // Built without start(), so the launch alert stays up to be checked.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.settle();
        assertEquals("Wallpapers HD", Ui.alertTitle());
        // The server saw no plain request for the promotion, so it was fetched over TLS.
        assertFalse("asked over TLS", StandInServer.start().plainRequests.contains("promo.example/"));
        Ui.alert().dismiss();

        // the rating prompt waits for ten launches over three days
        SharedPreferences rating = RuntimeEnvironment.getApplication().getSharedPreferences("appirater", Context.MODE_PRIVATE);
        // Backdates the first launch by 4 days (345,600,000 ms), past the three-day wait, so only
        // the launch count still holds the prompt back.
        rating.edit().putLong("date_firstlaunch", System.currentTimeMillis() - 4L * 24 * 3600 * 1000).commit();
        for (int launch = 2; launch < 10; launch++) {
            // Clears the dialogs recorded so far, so an alert from an earlier launch is not seen.
            ShadowDialog.reset();
            Robolectric.buildActivity(MainActivity.class).setup();
            Ui.settle();
            assertNull("launch " + launch, Ui.alert());
        }
        // The build at the start of the test was launch 1 and the loop covered 2 to 9, so this is
        // the tenth launch, when the rating prompt appears.
        Robolectric.buildActivity(MainActivity.class).setup();
        Ui.settle();
        assertNotNull(Ui.alert());
        assertEquals("Rate Reddit Pics", Ui.alertTitle());
    }
}
