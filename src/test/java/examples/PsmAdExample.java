package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import com.galvilor.advertising.IPsmAd;
import com.galvilor.advertising.IPsmAdNotification;
import com.galvilor.advertising.PsmAdManager;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import standin.StandInRunner;

/**
 * Example of com.galvilor.advertising doing a caller's part: an ad view implementing IPsmAd, the
 * manager initialised on the UI thread of a device on a carrier it serves, and an ad refreshed
 * into the view. Run: see README.
 */
@RunWith(StandInRunner.class)
public class PsmAdExample {

    /** A caller's ad view: a WebView that shows the markup it is given. */
    public static class ExampleAdView extends WebView implements IPsmAd {
        private final Hashtable<String, String> parameters = new Hashtable<String, String>();
        private String adSpaceId;
        public String content;
        public final List<String> notifications = new ArrayList<String>();

        public ExampleAdView(Context context, String adSpaceId) {
            super(context);
            this.adSpaceId = adSpaceId;
            parameters.put("section", "pictures");
        }

        public Hashtable<String, String> getCustomParameters() { return parameters; }
        public String getAdSpaceId() { return adSpaceId; }
        public void setAdSpaceId(String id) { adSpaceId = id; }
        public String getAdSpaceFormat() { return "html"; }
        public String getAdUnitSize() { return "320x50"; }
        public String[] getKeywords() { return new String[] {"cats", "pictures"}; }
        public String[] getNegativeKeywords() { return new String[0]; }
        public String getAdName() { return "example-banner"; }
        public boolean shouldRefresh() { return true; }

        public IPsmAdNotification getNotification() {
            return new IPsmAdNotification() {
                public void onRequest(IPsmAd adView) { notifications.add("request"); }
                public void onError(IPsmAd adView, String message) { notifications.add("error: " + message); }
            };
        }

        public void setAdContent(String html) {
            content = html;
            loadDataWithBaseURL("http://gateway.adservice.example/", html, "text/html", "UTF-8", null);
        }
    }

    /** Puts the device on the carrier, initialises the manager and returns it. */
    public static PsmAdManager initialise(Activity activity, String networkOperator) {
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setNetworkOperator(networkOperator);
        PsmAdManager.destroyInstance();
        PsmAdManager manager = PsmAdManager.getInstance();
        manager.initialize(activity);
        return manager;
    }

    /** Refreshes the view's ad and waits until the view has heard the answer. */
    public static void refresh(PsmAdManager manager, ExampleAdView view) throws InterruptedException {
        view.content = null;
        manager.refreshAd(view);
        for (int i = 0; i < 500 && view.content == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void main() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PsmAdManager manager = initialise(activity, "310120");
        ExampleAdView view = new ExampleAdView(activity, "10831");
        refresh(manager, view);
        System.out.println("request: " + manager.buildURL(view));
        System.out.println("notifications: " + view.notifications);
        System.out.println("ad markup: " + view.content);
        manager.setKeepAliveInterval(0);
    }
}
