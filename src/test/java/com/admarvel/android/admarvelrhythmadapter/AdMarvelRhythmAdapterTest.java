/*
 * Drives the ad adapter end to end under Robolectric against a local test server: banners and
 * interstitials are requested through an AdMarvelHost built with the example adapter, and the
 * server's recorded served and click lists show what reached it. Web view behaviour is driven by
 * calling the view's WebViewClient directly with ad URLs, and playback by firing the video's
 * completion listener. Those server lists fill asynchronously, so each check first notes the
 * current size and then waits for the next entry.
 */
package com.admarvel.android.admarvelrhythmadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.VideoView;

import com.admarvel.android.ads.AdMarvelHost;
import com.qualara.sdk.LandingPageActivity;
import com.qualara.sdk.LandingPageHostActivity;
import com.qualara.sdk.display.AdEventAdapter;
import com.qualara.sdk.display.RhythmDisplayAdView;
import com.qualara.sdk.video.RhythmVideoView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import examples.AdMarvelRhythmExample;
import standin.StandInRunner;
import standin.StandInServer;

@RunWith(StandInRunner.class)
public class AdMarvelRhythmAdapterTest {
    /**
     * JUnit makes a new instance for each test method, so every test gets its own activity and its
     * own host, whose callbacks list starts empty; the indexes used with host.callbacks rely on
     * that.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final AdMarvelRhythmExample host = new AdMarvelRhythmExample();

    /**
     * Polls up to 300 times at 10 ms (about 3 s) until the list holds more than size entries, then
     * returns the entry at index size, the first one added after the caller noted the size. With
     * size 4 it waits for a fifth entry and returns records.get(4). If nothing arrives in time,
     * get throws and fails the test.
     */
    private static Map<String, String> waitFor(List<Map<String, String>> records, int size) throws InterruptedException {
        for (int i = 0; i < 300 && records.size() <= size; i++) Thread.sleep(10);
        return records.get(size);
    }

    @Test
    public void bannersComeFromTheAdServerOrFailWith205() throws Exception {
        AdMarvelHost adMarvel = new AdMarvelHost(AdMarvelRhythmExample.ADAPTER);
        // Noting the count before the request lets waitFor pick out this banner's acknowledgement
        // even when earlier tests left entries on the server.
        int served = StandInServer.start().rhythmAdServer.served.size();
        RhythmDisplayAdView banner = (RhythmDisplayAdView) host.banner(adMarvel, activity,
                "<ad pubid=\"rhythm-pub-2\" adunit=\"Banner\"/>");
        // The received callback must already be recorded when banner returns.
        assertEquals(Arrays.asList("banner received"), host.callbacks);
        // an ad shown in the page is acknowledged to the server
        assertTrue(waitFor(StandInServer.start().rhythmAdServer.served, served).get("requestId").startsWith("req-"));

        // A publisher with no campaigns is reported as 205 NO_AD_FOUND, at index 1 after the first
        // banner's callback.
        host.banner(new AdMarvelHost(AdMarvelRhythmExample.ADAPTER), activity, "<ad pubid=\"no-campaigns\" adunit=\"Banner\"/>");
        assertEquals("banner failed 205 NO_AD_FOUND", host.callbacks.get(1));

        // Without a pubid no view is returned and 306 MISSING_PARAMETERS is reported.
        assertNull(host.banner(new AdMarvelHost(AdMarvelRhythmExample.ADAPTER), activity, "<ad adunit=\"Banner\"/>"));
        assertEquals("banner failed 306 MISSING_PARAMETERS", host.callbacks.get(2));
        // The first banner stays in its default state through the later requests.
        assertEquals(RhythmDisplayAdView.ViewState.DEFAULT, banner.getState());
    }

    @Test
    public void aClickInTheAdIsHandledAndReported() throws Exception {
        RhythmDisplayAdView banner = (RhythmDisplayAdView) host.banner(new AdMarvelHost(AdMarvelRhythmExample.ADAPTER),
                activity, "<ad pubid=\"rhythm-pub-1\" adunit=\"MediumRectangle\"/>");
        // The ad's web view is the banner's first child; its HTML carries the ad id and request id
        // as data attributes, pulled out by the regexes, where (?s) lets .* span line breaks.
        WebView web = (WebView) banner.getChildAt(0);
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        String adId = html.replaceAll("(?s).*data-ad-id=\"([^\"]+)\".*", "$1");
        String requestId = html.replaceAll("(?s).*data-request-id=\"([^\"]+)\".*", "$1");
        // Count of clicks before this one, so waitFor returns this click's record.
        int clicks = StandInServer.start().rhythmAdServer.clicks.size();

        final List<String> heard = new ArrayList<String>();
        banner.setAdEventListener(new AdEventAdapter() {
            public void willPresentLandingPageView(RhythmDisplayAdView view) {
                heard.add("will present");
            }

            public void didPresentLandingPageView(RhythmDisplayAdView view) {
                heard.add("did present");
            }

            public void willDismissLandingPageView(RhythmDisplayAdView view) {
                heard.add("will dismiss");
            }

            public void didDismissLandingPageView(RhythmDisplayAdView view) {
                heard.add("did dismiss");
            }
        });
        // The server's click record must carry the ad id from the URL path, the request id from
        // the page and the label query parameter, "offer".
        String offer = "http://www.offer.example/" + adId + "?label=offer";
        // Calling shouldOverrideUrlLoading directly stands for the page navigating after a tap.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, offer);
        Map<String, String> click = waitFor(StandInServer.start().rhythmAdServer.clicks, clicks);
        assertEquals(requestId, click.get("requestId"));
        assertEquals(adId, click.get("id"));
        assertEquals("offer", click.get("label"));

        // the click-through opens in the landing page, closed with its Close button
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(LandingPageHostActivity.class.getName(), opened.getComponent().getClassName());
        // The started intent is built into a real activity so its view tree can be walked:
        // content, then the LandingPageActivity, then its first child group, whose first child is
        // the page's WebView.
        LandingPageHostActivity landing = Robolectric.buildActivity(LandingPageHostActivity.class, opened).setup().get();
        LandingPageActivity page = (LandingPageActivity) ((ViewGroup) landing.findViewById(android.R.id.content)).getChildAt(0);
        WebView pageView = (WebView) ((ViewGroup) page.getChildAt(0)).getChildAt(0);
        assertEquals(offer, shadowOf(pageView).getLastLoadedUrl());
        // The view with id 101 is the Close button; clicking it must finish the host activity and
        // produce the four listener events in order.
        page.findViewById(101).performClick();
        assertTrue(landing.isFinishing());
        assertEquals(Arrays.asList("will present", "did present", "will dismiss", "did dismiss"), heard);

        // an ad that names MRAID gets the MRAID connector and its commands; expanded and closed in
        // the host's layout, it is laid out again
        int height = banner.getHeight();
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "rhythm://rhythm.sdk?cmd=adConnector&name=mraid");
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mraid://expand?width=320&height=400");
        // settle() lets the posted layout work run before the state and height are read.
        AdMarvelRhythmExample.settle();
        assertEquals(RhythmDisplayAdView.ViewState.EXPANDED, banner.getState());
        assertEquals(400, banner.getHeight());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mraid://close");
        AdMarvelRhythmExample.settle();
        assertEquals(RhythmDisplayAdView.ViewState.DEFAULT, banner.getState());
        // Closing restores the height measured before expanding.
        assertEquals(height, banner.getHeight());
    }

    @Test
    public void anInterstitialIsShownAsATakeoverAndItsCloseReported() throws Exception {
        AdMarvelHost adMarvel = new AdMarvelHost(AdMarvelRhythmExample.ADAPTER);
        adMarvel.requestInterstitial(activity, "<ad pubid=\"rhythm-pub-1\" adunit=\"Interstitial\"/>", null, host.interstitialListener);
        AdMarvelRhythmExample.settle();
        // The received callback names the network and the publisher id.
        assertTrue(host.callbacks.contains("interstitial received from RHYTHM for rhythm-pub-1"));
        adMarvel.displayInterstitial(activity);
        // The takeover is the dialog that displayInterstitial just showed.
        Dialog takeover = ShadowDialog.getLatestDialog();
        assertTrue(takeover.isShowing());
        AdMarvelRhythmExample.closeTakeover();
        // Closing the takeover must leave "interstitial closed" as the last callback.
        assertEquals("interstitial closed", host.callbacks.get(host.callbacks.size() - 1));
    }

    @Test
    public void anAutoplayedInteractiveVideoPlaysInTheAdAndIsAcknowledged() throws Exception {
        List<Map<String, String>> acks = StandInServer.start().rhythmAdServer.served;
        int served = acks.size();
        RhythmDisplayAdView banner = (RhythmDisplayAdView) host.banner(new AdMarvelHost(AdMarvelRhythmExample.ADAPTER),
                activity, "<ad pubid=\"rhythm-pub-1\" adunit=\"MediumRectangle\"/>");
        WebView web = (WebView) banner.getChildAt(0);
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        String requestId = html.replaceAll("(?s).*data-request-id=\"([^\"]+)\".*", "$1");
        // Waiting for the banner's own acknowledgement first makes the entry at served + 1 the
        // video's.
        waitFor(acks, served);

        // The ivideo command with autoplay adds the player as the banner's last child.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "rhythm://rhythm.sdk?cmd=ivideo&autoclose=yes&autoplay=yes");
        RhythmVideoView player = (RhythmVideoView) banner.getChildAt(banner.getChildCount() - 1);
        // on a device that writes decimals with a comma
        Locale locale = Locale.getDefault();
        // The German locale writes decimals with a comma, yet the acknowledgement must still carry
        // "1.00".
        Locale.setDefault(Locale.GERMANY);
        Map<String, String> ack;
        try {
            // The player's completion handler ignores its MediaPlayer argument, so null works; it
            // acknowledges with the stored request id and, with no dialog, removes the player from
            // the banner, which the null parent below confirms.
            shadowOf((VideoView) player.getChildAt(0)).getOnCompletionListener().onCompletion(null);
            ack = waitFor(acks, served + 1);
        } finally {
            // Restored in finally so a failure cannot leave the German locale for other tests.
            Locale.setDefault(locale);
        }
        assertEquals(null, player.getParent());
        assertEquals(requestId, ack.get("requestId"));
        assertEquals("1.00", ack.get("completed"));
        // 0 is the code of SourceType.network, the source sent for a completed interactive video.
        assertEquals("0", ack.get("sourceType"));
    }
}
