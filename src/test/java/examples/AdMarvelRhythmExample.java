package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import com.admarvel.android.ads.AdMarvelAd;
import com.admarvel.android.ads.AdMarvelAdapterListener;
import com.admarvel.android.ads.AdMarvelHost;
import com.admarvel.android.ads.AdMarvelInterstitialAdapterListener;
import com.admarvel.android.ads.AdMarvelUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import standin.StandInRunner;

/**
 * Example of the AdMarvel Rhythm adapter in its host, doing the host's part: it loads the adapter
 * by class name, reads an ad XML with a publisher id, requests a banner into an activity and an
 * interstitial, displays and closes the interstitial, and prints the callbacks it got.
 * Run: see README.
 */
@RunWith(StandInRunner.class)
public class AdMarvelRhythmExample {
    public static final String ADAPTER = "com.admarvel.android.admarvelrhythmadapter.AdMarvelRhythmAdapter";

    public final List<String> callbacks = new ArrayList<String>();

    public final AdMarvelAdapterListener bannerListener = new AdMarvelAdapterListener() {
        public void onReceiveAd() {
            callbacks.add("banner received");
        }

        public void onFailedToReceiveAd(int errorCode, AdMarvelUtils.ErrorReason reason) {
            callbacks.add("banner failed " + errorCode + " " + reason);
        }
    };

    public final AdMarvelInterstitialAdapterListener interstitialListener = new AdMarvelInterstitialAdapterListener() {
        public void onReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork network, String pubId, AdMarvelAd ad) {
            callbacks.add("interstitial received from " + network + " for " + pubId);
        }

        public void onFailedToReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork network, String pubId, int errorCode,
                AdMarvelUtils.ErrorReason reason, AdMarvelAd ad) {
            callbacks.add("interstitial failed " + errorCode + " " + reason);
        }

        public void onCloseInterstitialAd() {
            callbacks.add("interstitial closed");
        }
    };

    public static void settle() throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Requests a banner for the ad XML into the activity's layout and waits for the answer. */
    public View banner(AdMarvelHost host, Activity activity, String xml) throws Exception {
        View banner = host.requestBanner(activity, xml, null, bannerListener);
        if (banner != null) {
            LinearLayout layout = new LinearLayout(activity);
            layout.addView(banner);
            activity.setContentView(layout);
        }
        settle();
        return banner;
    }

    /** The person taps the takeover's Close button. */
    public static void closeTakeover() throws InterruptedException {
        android.app.Dialog takeover = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (takeover != null && takeover.isShowing()) {
            android.widget.FrameLayout frame = (android.widget.FrameLayout) takeover.findViewById(android.R.id.content);
            android.view.ViewGroup content = (android.view.ViewGroup) frame.getChildAt(0);
            content.getChildAt(content.getChildCount() - 1).performClick();
            settle();
        }
    }

    @Test
    public void main() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdMarvelHost host = new AdMarvelHost(ADAPTER);
        System.out.println("adapter " + host.getAdapter().getAdapterVersion());
        String xml = "<ad network=\"rhythm\" pubid=\"rhythm-pub-1\" adunit=\"Banner\" targetting=\"pictures\"/>";
        View banner = banner(host, activity, xml);
        host.requestInterstitial(activity, "<ad network=\"rhythm\" pubid=\"rhythm-pub-1\" adunit=\"Interstitial\"/>", null,
                interstitialListener);
        settle();
        host.displayInterstitial(activity);
        settle();
        closeTakeover();
        host.cleanup(null);
        settle();
        System.out.println("banner view: " + banner);
        for (String callback : callbacks) System.out.println(callback);
    }
}
