package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.cysario.adlib.AdPlacement;
import com.cysario.adlib.BaseAdProxy;
import com.cysario.adlib.PlacementManager;
import com.cysario.adlib.ProxyAdColony;
import com.cysario.adlib.ProxyDfpAdView;
import com.cysario.adlib.ProxySmaatoBannerView;
import com.cysario.adlib.ProxyVunglePub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import standin.StandInRunner;

/**
 * Example of the ad library's interstitials, doing a caller's part: for each interstitial
 * placement it resets the placement, builds the network's proxy, requests an interstitial, waits
 * until it is ready, displays it and hears that it was closed. Run: see README.
 */
@RunWith(StandInRunner.class)
public class AdlibInterstitials {
    public static final String[] PLACEMENTS = {"launch-dfp", "launch-smaato", "video-adcolony", "video-vungle"};

    /** What happened to one placement's interstitial, in order. */
    public static List<String> show(Activity activity, String placementId) {
        final List<String> events = new ArrayList<String>();
        BroadcastReceiver closed = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add("closed " + intent.getStringExtra("1l-placement"));
            }
        };
        activity.registerReceiver(closed, new IntentFilter("com.cysario.adlib.interstitial.closed"));

        AdPlacement placement = PlacementManager.getInstance().getPlacement(activity, placementId);
        // a placement whose group rests after another's close starts unpaused
        placement.reset(activity, System.currentTimeMillis());
        BaseAdProxy proxy = proxyFor(activity, placement);
        proxy.requestInterstitial(activity, new HashMap<String, Object>());
        events.add("requested");
        for (int i = 0; i < 100 && !proxy.isInterstitialReady(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        events.add(proxy.isInterstitialReady() ? "ready" : "not ready");
        proxy.displayInterstitial(activity);
        events.add("displayed");
        shadowOf(Looper.getMainLooper()).idle();
        events.add(placement.ispaused_until(activity) ? "paused" : "not paused");
        activity.unregisterReceiver(closed);
        return events;
    }

    private static BaseAdProxy proxyFor(Activity activity, AdPlacement placement) {
        String network = placement.getNetwork();
        if ("dfp".equals(network)) return new ProxyDfpAdView(activity, placement);
        if ("smaato".equals(network)) return new ProxySmaatoBannerView(activity, placement);
        if ("adcolony".equals(network)) return new ProxyAdColony(activity, placement);
        return new ProxyVunglePub(activity, placement);
    }

    @Test
    public void main() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        for (String placement : PLACEMENTS) {
            System.out.println(placement + ": " + show(activity, placement));
        }
    }
}
