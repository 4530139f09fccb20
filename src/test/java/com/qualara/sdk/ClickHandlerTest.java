/*
 * Tests how ClickHandler turns ad click URLs into actions. handleUrl only works out the event type
 * and label of a URL, handleClick also acts on it: it starts a dial, market, email or browser
 * intent from the activity, builds a video view, or passes view commands to the API connectors of
 * a RhythmDisplayAdView and reports whether they were handled. Plain web links are classified and
 * left to the caller to open.
 */
package com.qualara.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.qualara.sdk.display.AdUnit;
import com.qualara.sdk.display.DisplayAdPlacement;
import com.qualara.sdk.display.RhythmDisplayAdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import standin.StandInRunner;

@RunWith(StandInRunner.class)
public class ClickHandlerTest {
    /**
     * JUnit makes a new test instance for each test, so each test gets its own activity and its
     * own record of started intents.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Every click is made with the same request id and ad id.
     */
    private CommandResult click(String url, RhythmDisplayAdView view) {
        return ClickHandler.handleClick(url, activity, view, "req-1", "ad-1");
    }

    @Test
    public void classifiesClickUrlsByKind() {
        // A call command on the rhythm.sdk host is a call click; an mraid scheme names its command
        // in the host, which is also its label.
        assertEquals(ClickHandler.ClickEventType.clickCall, ClickHandler.handleUrl("http://rhythm.sdk?cmd=call&tel=5551234").eventType);
        assertEquals(ClickHandler.ClickEventType.expand, ClickHandler.handleUrl("mraid://expand").eventType);
        assertEquals("expand", ClickHandler.handleUrl("mraid://expand").label);
        assertEquals(ClickHandler.ClickEventType.hideDone, ClickHandler.handleUrl("http://rhythm.sdk?cmd=done&hide=yes").eventType);
        assertEquals(ClickHandler.ClickEventType.adConnector, ClickHandler.handleUrl("rhythm://rhythm.sdk?cmd=adConnector&name=mraid").eventType);
        assertEquals(ClickHandler.ClickEventType.clickUrl, ClickHandler.handleUrl("http://www.offer.example/x").eventType);
        // a command wrapped in the redirect is the wrapped command
        assertEquals(ClickHandler.ClickEventType.expand,
                ClickHandler.handleUrl("http://redirect.example/redirect?url=" + Uri.encode("mraid://expand")).eventType);
        // links that name no command are plain links
        assertEquals(ClickHandler.ClickEventType.clickUrl, ClickHandler.handleUrl("rhythm://rhythm.sdk?name=mraid").eventType);
        assertEquals(ClickHandler.ClickEventType.clickUrl, ClickHandler.handleUrl("http://rhythm.sdk?tel=5551234").eventType);
    }

    @Test
    public void actsOnDialMarketVideoEmailAndBrowserClicks() {
        // getNextStartedActivity takes started intents in order, so each check reads the intent
        // from the click just before it.
        CommandResult dial = click("tel:555-1234", null);
        assertEquals(ClickHandler.ClickEventType.clickCall, dial.eventType);
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:555-1234", call.getDataString());
        // A number with a plus sign and spaces is still dialed.
        assertEquals(ClickHandler.ClickEventType.clickCall, click("tel:+1 555 1234", null).eventType);
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());

        assertEquals(ClickHandler.ClickEventType.clickMarketplace, click("market://details?id=com.example.app", null).eventType);
        assertEquals("market://details?id=com.example.app", shadowOf(activity).getNextStartedActivity().getDataString());

        // A link to an mp4 file gives a video click with a video view for the caller to show.
        CommandResult video = click("http://ads.geo.adserver.example/clip.mp4", null);
        assertEquals(ClickHandler.ClickEventType.clickVideo, video.eventType);
        assertNotNull(video.videoView);

        // The subject comes from the mailto query and the address before the question mark becomes
        // the only recipient.
        assertEquals(ClickHandler.ClickEventType.clickEmail, click("mailto:deals@offer.example?subject=Hi&body=More", null).eventType);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("deals@offer.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // The browser command's url parameter is decoded before the browser intent is started with
        // it.
        CommandResult browser = click("rhythm://rhythm.sdk?cmd=browser&url=http%3A%2F%2Fwww.offer.example%2F", null);
        assertEquals(ClickHandler.ClickEventType.openBrowser, browser.eventType);
        assertEquals("http://www.offer.example/", shadowOf(activity).getNextStartedActivity().getDataString());

        // a plain web link is left to the caller to open
        assertEquals(ClickHandler.ClickEventType.clickUrl, click("http://www.offer.example/page?label=deal", null).eventType);
        // A label parameter in the query becomes the click's label.
        assertEquals("deal", click("http://www.offer.example/page?label=deal", null).label);
    }

    @Test
    public void viewCommandsReachTheConnectorsAndARefusedOneIsNotHandled() {
        RhythmDisplayAdView view = new RhythmDisplayAdView(activity, AdUnit.banner, DisplayAdPlacement.inpage);
        activity.setContentView(view);
        // Adds a connector for each compliant standard, so mraid, ormma and rhythm commands all
        // reach the view.
        for (AdViewListener.CompliantStandard standard : AdViewListener.CompliantStandard.values()) {
            view.getAPIConnectors().add(standard.get());
        }
        // The ad's web view is the view's first child.
        WebView web = (WebView) view.getChildAt(0);

        // Expand puts the view in the EXPANDED state and close brings it back to DEFAULT; the
        // commands need not come through the same standard.
        assertTrue(click("rhythm://rhythm.sdk?cmd=expand", view).handled);
        assertEquals(RhythmDisplayAdView.ViewState.EXPANDED, view.getState());
        assertTrue(click("mraid://close", view).handled);
        assertEquals(RhythmDisplayAdView.ViewState.DEFAULT, view.getState());

        // Hiding also loads a javascript: URL into the ad's web view.
        assertTrue(click("ormma://hide", view).handled);
        assertEquals(View.GONE, view.getVisibility());
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:"));
        // Runs the work hiding posted to the main looper before the ad is asked to hide again.
        shadowOf(Looper.getMainLooper()).idle();
        CommandResult again = click("ormma://hide", view);
        // A second hide is refused because the ad is already hidden.
        assertFalse("a hidden ad cannot hide", again.handled);
        assertTrue(click("mraid://show", view).handled);
        assertEquals(View.VISIBLE, view.getVisibility());
        // Close on an ad that is not expanded is refused, so handled is false.
        assertFalse(click("rhythm://rhythm.sdk?cmd=close", view).handled);
    }
}
