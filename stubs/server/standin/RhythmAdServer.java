/*
 * Part of the stand-in server: the ad server of com.qualara.sdk. /getAds serves the publishers it
 * has campaigns for (the test app id 55 and the registered publishers): HTML for display ad types,
 * XML for video, 204 when it has no ad (an unknown publisher, or noAd asked for). Each ad carries
 * its request id and ad id; /adClicked and /adServed record what they are told against them.
 */
package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public final class RhythmAdServer implements StandInServer.Host {
    private static final Set<String> PUBLISHERS = new HashSet<String>(Arrays.asList("55", "rhythm-pub-1", "rhythm-pub-2"));

    private final AtomicInteger requests = new AtomicInteger();
    /** the parameters of each click report and each served acknowledgement, in order */
    public final List<Map<String, String>> clicks = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    public final List<Map<String, String>> served = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    @Override
    public void handle(StandInServer.Request request) throws IOException {
        if ("/getAds".equals(request.path)) {
            String appId = request.param("appId");
            String type = request.param("mt") == null ? "banner" : request.param("mt");
            if (appId == null || !PUBLISHERS.contains(appId) || request.param("noAd") != null) {
                request.send(204, "text/html", "");
                return;
            }
            int n = requests.incrementAndGet();
            String requestId = "req-" + n;
            String adId = "ad-" + type + "-" + n;
            if ("video".equals(type)) {
                request.send(200, "text/xml", "<?xml version=\"1.0\"?><ads requestId=\"" + requestId + "\"><video id=\"" + adId
                        + "\" duration=\"15\" url=\"http://ads.geo.adserver.example/adVideo?requestId=" + requestId + "&amp;id=" + adId + "\"/></ads>");
                return;
            }
            String width = request.param("w") == null ? "320" : request.param("w");
            String height = request.param("h") == null ? "50" : request.param("h");
            request.send(200, "text/html", "<div id=\"rhythm-ad\" data-request-id=\"" + requestId + "\" data-ad-id=\"" + adId
                    + "\" style=\"width:" + width + "px;height:" + height + "px;background:#6a1b9a;color:#fff\">"
                    + "<a href=\"http://www.offer.example/" + adId + "?label=offer\">" + Site.escape(type) + " ad " + adId
                    + (request.param("t") == null ? "" : " for " + Site.escape(request.param("t"))) + "</a></div>");
        } else if ("/adClicked".equals(request.path)) {
            clicks.add(new LinkedHashMap<String, String>(request.params));
            request.send(200, "text/plain", "OK");
        } else if ("/adServed".equals(request.path)) {
            served.add(new LinkedHashMap<String, String>(request.params));
            request.send(200, "text/plain", "OK");
        } else {
            request.send(404, "text/plain", "not found");
        }
    }
}
