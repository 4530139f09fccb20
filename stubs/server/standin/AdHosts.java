/*
 * Part of the stand-in server: the ad, video-ad and usage-tracking hosts of the ad library. The
 * ad server answers a placement's POST with one plain placeholder ad as an HTML fragment sized
 * from the request (no fill, 204, for a placement without an id); the VAST host answers with a
 * VAST document of one placeholder video; the tracker counts the events it is told.
 */
package standin;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AdHosts implements StandInServer.Host {
    private static final Pattern FIELD = Pattern.compile("(\\w+):\"([^\"]*)\"");

    public final AtomicInteger adRequests = new AtomicInteger();
    public final AtomicInteger vastRequests = new AtomicInteger();
    /** usage events by name */
    public final Map<String, AtomicInteger> usage = new ConcurrentHashMap<String, AtomicInteger>();

    @Override
    public void handle(StandInServer.Request request) throws IOException {
        if ("adserver.example".equals(request.host) && "POST".equals(request.method)) {
            adRequests.incrementAndGet();
            Map<String, String> fields = new ConcurrentHashMap<String, String>();
            Matcher m = FIELD.matcher(request.bodyText());
            while (m.find()) fields.put(m.group(1), m.group(2));
            String siteid = fields.get("siteid");
            if (siteid == null || siteid.isEmpty() || "null".equals(siteid)) {
                request.send(204, "text/html", "");
                return;
            }
            String width = fields.containsKey("ad_width") ? fields.get("ad_width") : "320";
            String height = fields.containsKey("ad_height") ? fields.get("ad_height") : "50";
            request.send(200, "text/html", "<div style=\"width:" + width + "px;height:" + height
                    + "px;background:#2e7d32;color:#fff;text-align:center\">Ad for " + Site.escape(siteid) + "</div>");
        } else if ("search.spotxchange.com".equals(request.host)) {
            vastRequests.incrementAndGet();
            String id = request.path.replaceAll(".*/", "");
            request.send(200, "application/xml", "<?xml version=\"1.0\"?><VAST version=\"2.0\"><Ad id=\"" + id
                    + "\"><InLine><AdSystem>stand-in</AdSystem><AdTitle>Placeholder</AdTitle><Creatives><Creative><Linear>"
                    + "<Duration>00:00:15</Duration><MediaFiles><MediaFile type=\"video/mp4\" width=\"320\" height=\"240\">"
                    + "http://zippy.gfycat.com/placeholder.mp4</MediaFile></MediaFiles></Linear></Creative></Creatives>"
                    + "</InLine></Ad></VAST>");
        } else if ("adusage.example".equals(request.host)) {
            Matcher m = Pattern.compile("\"event\":\"(\\w+)\"").matcher(request.bodyText());
            String event = m.find() ? m.group(1) : "unknown";
            usage.computeIfAbsent(event, k -> new AtomicInteger()).incrementAndGet();
            request.send(200, "application/json", "{}");
        } else {
            request.send(404, "text/plain", "not found");
        }
    }
}
