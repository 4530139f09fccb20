/*
 * Robolectric tests of the in-app web browser screen. Each screen is opened with an intent
 * carrying the page URL and a flag for rules mode, and then settled. The tests drive the shadow
 * WebView's client and the Prev, Next, Reload and Done buttons, then check the URL loaded last,
 * the counts on the buttons, the visibility of the web view and the ad, the activity result and
 * the pause and resume calls through the lifecycle.
 */
package com.obtavo.redditpics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.anjlab.android.iab.v3.BillingProcessor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import standin.StandInRunner;

@RunWith(StandInRunner.class)
public class WebViewActivityTest extends ScreenTest {
    private static final String PAGE = "https://www.reddit.com/r/pics/comments/abc123/x/.compact";

    /**
     * setup takes the activity through create, start and resume; settle then lets any task it
     * started finish.
     */
    private WebViewActivity open(String url, boolean rules) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("isLinkToRedditRules", rules);
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        Ui.settle();
        return activity;
    }

    /**
     * The view with this id must be a Button, or the cast fails.
     */
    private static String text(Activity activity, int id) {
        return ((Button) activity.findViewById(id)).getText().toString();
    }

    /**
     * Native graphics mode lays out and measures real text, which the line-count check below
     * needs.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void followsLinksWithBackAndForwardCountsReloadAndDone() {
        WebViewActivity web = open(PAGE, false);
        WebView view = (WebView) web.findViewById(R.id.webview);
        assertEquals(PAGE, shadowOf(view).getLastLoadedUrl());
        assertEquals(View.VISIBLE, web.findViewById(R.id.adView).getVisibility());
        assertFalse(web.findViewById(R.id.prev_button).isEnabled());

        WebViewClient client = shadowOf(view).getWebViewClient();
        String other = "https://www.reddit.com/user/alice/.compact";
        // True means the screen loads the followed link itself, and that visit is what Prev then
        // counts: one page behind gives "Prev(1)".
        assertTrue(client.shouldOverrideUrlLoading(view, other));
        assertEquals("Prev(1)", text(web, R.id.prev_button));
        // Going back loads the first page again and moves the count to Next, so there is now one
        // page ahead.
        web.findViewById(R.id.prev_button).performClick();
        assertEquals(PAGE, shadowOf(view).getLastLoadedUrl());
        assertEquals("Next(1)", text(web, R.id.next_button));
        // on a 320 dp wide screen each label stays on one line
        Ui.settle();
        // Each of the four buttons is checked in turn.
        for (int id : new int[] {R.id.prev_button, R.id.next_button, R.id.reload_button, R.id.done_button}) {
            assertEquals(1, ((Button) web.findViewById(id)).getLineCount());
        }
        web.findViewById(R.id.next_button).performClick();
        assertEquals(other, shadowOf(view).getLastLoadedUrl());

        // Loading a page straight into the view does not move the screen's place in its history,
        // so Reload goes back to the followed link and not to about:blank.
        view.loadUrl("about:blank");
        web.findViewById(R.id.reload_button).performClick();
        assertEquals(other, shadowOf(view).getLastLoadedUrl());

        // Done closes the screen and reports RESULT_OK to whatever opened it.
        web.findViewById(R.id.done_button).performClick();
        assertTrue(web.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());
    }

    @Test
    public void aPageLeftAndReturnedToRunsAgain() {
        // Without the rules extra the screen opens in its normal mode.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra("url", PAGE);
        ActivityController<WebViewActivity> screen = Robolectric.buildActivity(WebViewActivity.class, intent).setup();
        // Takes the screen through a whole leave-and-return cycle and back to resumed.
        screen.pause().stop().restart().start().resume();
        WebView view = (WebView) screen.get().findViewById(R.id.webview);
        assertTrue(shadowOf(view).wasOnPauseCalled());
        assertTrue(shadowOf(view).wasOnResumeCalled());
    }

    @Test
    public void rulesModeShowsOnlyTheRulesBoxAndProHidesTheAd() {
        // The pro product is marked bought before any screen asks the store about it.
        BillingProcessor.markPurchased("redditpics_pro_upgrade");
        // the store's answer reaches the app through the screen that opens the web view
        Robolectric.buildActivity(MainActivity.class).setup();
        // Opened in rules mode with the pro upgrade bought, so the ad view is expected to be gone.
        WebViewActivity web = open("https://www.reddit.com/r/pics?limit=0", true);
        assertEquals(View.GONE, web.findViewById(R.id.adView).getVisibility());
        WebView view = (WebView) web.findViewById(R.id.webview);
        WebViewClient client = shadowOf(view).getWebViewClient();
        // The web view is hidden while a page loads and shown again once it finishes.
        client.onPageStarted(view, "https://www.reddit.com/r/pics?limit=0", null);
        assertEquals(View.GONE, view.getVisibility());
        client.onPageFinished(view, "https://www.reddit.com/r/pics?limit=0");
        assertEquals(View.VISIBLE, view.getVisibility());
        // On finish a script naming the titlebox element is loaded into the view, which is what
        // keeps only the rules box.
        assertTrue(shadowOf(view).getLastLoadedUrl().contains("$('.titlebox')"));
    }
}
