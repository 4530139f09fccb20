/*
 * Exercises the ad library's banner view and placement proxies under Robolectric, with network SDK
 * classes whose behaviour is switched through static flags such as failLoadsWith and
 * backOutOfNextVideo. Banner tests create an AdView, resume it and drain the main looper so a
 * network's view is attached, then advance the looper clock to test refreshing. Other tests build
 * proxies directly and inspect the web view's loaded data or URL, its WebChromeClient answers and
 * the broadcasts sent on close. An @After method resets the static flags so one test's forced
 * failures don't reach the next.
 */
package com.cysario.adlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.google.ads.AdRequest;
import com.google.ads.doubleclick.DfpAdView;
import com.jirbo.adcolony.AdColonyV4VCAd;
import com.smaato.soma.BannerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import examples.AdlibInterstitials;
import standin.StandInRunner;
import standin.StandInServer;

@RunWith(StandInRunner.class)
public class AdViewTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * The view is put in the layout and given product info and a placement before resume() is
     * called; idle() then runs the posted main-thread work so a network's ad view is attached
     * before returning.
     */
    private AdView resumedBanner() {
        AdView adView = new AdView(activity, null);
        activity.setContentView(adView);
        AdView.setProductInfo(activity, "redditpicshd");
        adView.setPlacementId("global");
        adView.resume();
        shadowOf(Looper.getMainLooper()).idle();
        return adView;
    }

    @After
    public void networksFillAgain() {
        // The flags are static and outlive each test, so they are reset after every one.
        com.google.ads.AdView.failLoadsWith = null;
        AdColonyV4VCAd.backOutOfNextVideo = false;
    }

    /** A banner placement's proxy, built as the AdView builds it, with its ad asked for. */
    private WebView requested(BaseAdProxy proxy) throws Exception {
        // Requests with an empty extras map, then polls up to 500 times at 10 ms (about 5 s),
        // idling the main looper each round so posted loads run, until the web view has loaded
        // either data or a URL. The view is returned even if nothing loaded.
        proxy.requestAd(new HashMap<String, Object>());
        WebView web = (WebView) proxy.getProxiedView();
        for (int i = 0; i < 500 && shadowOf(web).getLastLoadData() == null && shadowOf(web).getLastLoadedUrl() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return web;
    }

    @Test
    public void showsTheFirstNetworksAdOnceItArrives() {
        AdView adView = resumedBanner();
        // Exactly one child is shown, the first network's ad view, and the AdView is visible.
        assertEquals(1, adView.getChildCount());
        assertTrue(adView.getChildAt(0) instanceof DfpAdView);
        assertEquals(View.VISIBLE, adView.getVisibility());
    }

    @Test
    public void rollsOverToTheNextNetworkWhenOneHasNoAd() {
        // A NO_FILL error from the first network makes the AdView fall through to the next one,
        // whose view is a BannerView.
        com.google.ads.AdView.failLoadsWith = AdRequest.ErrorCode.NO_FILL;
        AdView adView = resumedBanner();
        assertTrue(adView.getChildAt(0) instanceof BannerView);
    }

    @Test
    public void refreshesOnItsIntervalOnlyWhileResumed() {
        AdView adView = resumedBanner();
        View first = adView.getChildAt(0);
        // Advancing the looper clock by 61 s lets a refresh replace the child with a new view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        View second = adView.getChildAt(0);
        assertNotSame(first, second);

        // Pausing twice must be harmless; afterwards 180 s pass without the child changing.
        adView.pause();
        adView.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(180));
        assertSame(second, adView.getChildAt(0));
    }

    @Test
    public void interstitialsAreRequestedShownAndClosed() {
        // Each list holds the events of one interstitial; the last entry tells whether the
        // placement is paused after closing.
        List<String> dfp = AdlibInterstitials.show(activity, "launch-dfp");
        assertEquals(Arrays.asList("requested", "ready", "displayed", "closed launch-dfp", "not paused"), dfp);
        List<String> smaato = AdlibInterstitials.show(activity, "launch-smaato");
        assertEquals(Arrays.asList("requested", "ready", "displayed", "closed launch-smaato", "not paused"), smaato);

        // a watched video rests the whole video group; the example resets each placement it shows
        List<String> adcolony = AdlibInterstitials.show(activity, "video-adcolony");
        assertEquals(Arrays.asList("requested", "ready", "displayed", "closed video-adcolony", "paused"), adcolony);
        // After the first video, another video placement is already paused, showing that the rest
        // covers the group.
        assertTrue(PlacementManager.getInstance().getPlacement(activity, "video-vungle").ispaused_until(activity));
        List<String> vungle = AdlibInterstitials.show(activity, "video-vungle");
        assertEquals(Arrays.asList("requested", "ready", "displayed", "closed video-vungle", "paused"), vungle);
    }

    @Test
    public void theAdServerAndVastBannersAskOverTlsAndTheirPagesGetNoLocationOrStuckDialogs() throws Exception {
        AdView.setProductInfo(activity, "redditpicshd");
        AdView slot = new AdView(activity, null);
        activity.setContentView(slot);
        PlacementManager placements = PlacementManager.getInstance();
        // The ad server proxy's page must contain the banner ad, and the server's record of plain
        // requests must not include its host, so the request went over TLS.
        WebView psm = requested(new ProxyPsmAdServer(activity, placements.getPlacement(activity, "global-psm"), slot));
        assertTrue(shadowOf(psm).getLastLoadData().data.contains("Ad for banner"));
        assertFalse(StandInServer.start().plainRequests.contains("adserver.example/"));

        // the ad page asks for the location, shows an alert and asks to confirm
        WebChromeClient chrome = shadowOf(psm).getWebChromeClient();
        final List<String> answers = new ArrayList<String>();
        // The location prompt is answered with allow false, the alert is handled and confirmed
        // (true), and the confirm dialog is cancelled instead of left waiting.
        chrome.onGeolocationPermissionsShowPrompt("https://adserver.example", new GeolocationPermissions.Callback() {
            public void invoke(String origin, boolean allow, boolean retain) {
                answers.add("location " + allow);
            }
        });
        assertTrue(chrome.onJsAlert(psm, "https://adserver.example/", "Hi", new JsResult(new JsResult.ResultReceiver() {
            public void onJsResultComplete(JsResult result) {
                answers.add("alert " + result.getResult());
            }
        })));
        JsResult confirm = new JsResult(null);
        assertTrue(chrome.onJsConfirm(psm, "https://adserver.example/", "Sure?", confirm));
        assertEquals(Arrays.asList("location false", "alert true"), answers);
        assertTrue(shadowOf(confirm).wasCancelled());

        WebView vast = requested(new ProxyVastTags(activity, placements.getPlacement(activity, "global-vast"), slot));
        String url = shadowOf(vast).getLastLoadedUrl();
        // The VAST URL must use https and carry device[osv] set to the OS release and followed by
        // &, so the value is complete and not the last parameter; the URL is the failure message.
        assertTrue(url, url.startsWith("https://") && url.contains("device[osv]=" + Build.VERSION.RELEASE + "&"));
    }

    @Test
    public void aVideoThePersonBacksOutOfIsReportedClosedOnce() {
        final List<String> closes = new ArrayList<String>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Collects the placement name each close broadcast carries.
                closes.add(intent.getStringExtra("1l-placement"));
            }
        };
        activity.registerReceiver(receiver, new IntentFilter("com.cysario.adlib.interstitial.closed"));
        // an AdColony placement with no message for a video not watched to the end
        AdPlacement placement = new AdPlacement("video-plain", "adcolony", "app4dc1b3f2", "vz8a7e2c1d", null, null, 0, 0, null, null);
        ProxyAdColony proxy = new ProxyAdColony(activity, placement);
        proxy.requestInterstitial(activity, new HashMap<String, Object>());
        assertTrue(proxy.isInterstitialReady());
        // The next video is backed out of before its end.
        AdColonyV4VCAd.backOutOfNextVideo = true;
        proxy.displayInterstitial(activity);
        // idle() delivers the broadcast; a single entry in closes shows the close was reported
        // once.
        shadowOf(Looper.getMainLooper()).idle();
        activity.unregisterReceiver(receiver);
        assertEquals(Arrays.asList("video-plain"), closes);
    }
}
