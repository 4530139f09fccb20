package com.cysario.adlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.google.ads.AdRequest;
import com.google.ads.doubleclick.DfpAdView;
import com.smaato.soma.BannerView;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import examples.AdlibInterstitials;
import standin.StandInRunner;

@RunWith(StandInRunner.class)
public class AdViewTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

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
        com.google.ads.AdView.failLoadsWith = null;
    }

    @Test
    public void showsTheFirstNetworksAdOnceItArrives() {
        AdView adView = resumedBanner();
        assertEquals(1, adView.getChildCount());
        assertTrue(adView.getChildAt(0) instanceof DfpAdView);
        assertEquals(View.VISIBLE, adView.getVisibility());
    }

    @Test
    public void rollsOverToTheNextNetworkWhenOneHasNoAd() {
        com.google.ads.AdView.failLoadsWith = AdRequest.ErrorCode.NO_FILL;
        AdView adView = resumedBanner();
        assertTrue(adView.getChildAt(0) instanceof BannerView);
    }

    @Test
    public void refreshesOnItsIntervalOnlyWhileResumed() {
        AdView adView = resumedBanner();
        View first = adView.getChildAt(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        View second = adView.getChildAt(0);
        assertNotSame(first, second);

        adView.pause();
        adView.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(180));
        assertSame(second, adView.getChildAt(0));
    }

    @Test
    public void interstitialsAreRequestedShownAndClosed() {
        List<String> dfp = AdlibInterstitials.show(activity, "launch-dfp");
        assertEquals(Arrays.asList("requested", "ready", "displayed", "closed launch-dfp", "not paused"), dfp);
        List<String> smaato = AdlibInterstitials.show(activity, "launch-smaato");
        assertEquals(Arrays.asList("requested", "ready", "displayed", "closed launch-smaato", "not paused"), smaato);

        // a watched video rests the whole video group; the example resets each placement it shows
        List<String> adcolony = AdlibInterstitials.show(activity, "video-adcolony");
        assertEquals(Arrays.asList("requested", "ready", "displayed", "closed video-adcolony", "paused"), adcolony);
        assertTrue(PlacementManager.getInstance().getPlacement(activity, "video-vungle").ispaused_until(activity));
        List<String> vungle = AdlibInterstitials.show(activity, "video-vungle");
        assertEquals(Arrays.asList("requested", "ready", "displayed", "closed video-vungle", "paused"), vungle);
    }
}
