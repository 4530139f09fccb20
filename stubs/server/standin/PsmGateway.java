/*
 * Part of the stand-in server: the ad gateway of com.galvilor.advertising. An ad request gets ad
 * markup built from its ad space (n) and size (rt), and sets the gateway's session cookie
 * (sag-cido) for the install's PinsightID; an ad space that is not a number is a bad request.
 * Keep-alive pings are counted; static resources are served as they are asked for, an HTML page
 * chunked, as made on the fly, naming itself in UTF-8. The Cookie header of the last request to
 * each path is kept.
 */
package standin;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class PsmGateway implements StandInServer.Host {
    public final AtomicInteger keepAlives = new AtomicInteger();
    public final Map<String, String> lastCookies = new ConcurrentHashMap<String, String>();

    @Override
    public void handle(StandInServer.Request request) throws IOException {
        String cookies = request.header("Cookie");
        lastCookies.put(request.path, cookies == null ? "" : cookies);
        if ("/adservice/adrequest".equals(request.path)) {
            String space = request.param("n");
            if (space == null || !space.matches("\\d+")) {
                request.send(400, "text/plain", "bad ad space");
                return;
            }
            String size = request.param("rt") == null ? "320x50" : request.param("rt");
            String pinsight = request.cookie("PinsightID");
            request.exchange.getResponseHeaders().add("Set-Cookie", "sag-cido=" + Integer.toHexString((space + pinsight).hashCode())
                    + "; Domain=.adservice.example; Path=/; Max-Age=86400");
            request.send(200, "text/html", "<div class=\"psm-ad\" data-adspace=\"" + space + "\" data-size=\"" + Site.escape(size)
                    + "\">Ad " + space + " (" + Site.escape(size) + ")</div>");
        } else if ("/services/keepalive".equals(request.path)) {
            keepAlives.incrementAndGet();
            request.send(200, "text/plain", "OK");
        } else if (request.path.startsWith("/static/") && request.path.endsWith(".html")) {
            // a page is made as it is sent, so it goes out chunked, with no length
            String name = URLDecoder.decode(request.path.substring("/static/".length()), "UTF-8");
            byte[] page = ("<p>" + Site.escape(name) + "</p>").getBytes(StandardCharsets.UTF_8);
            request.exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            request.exchange.sendResponseHeaders(200, 0);
            request.exchange.getResponseBody().write(page);
            request.exchange.getResponseBody().close();
        } else if (request.path.startsWith("/static/")) {
            String name = request.path.substring("/static/".length());
            request.send(200, name.endsWith(".css") ? "text/css" : "application/javascript", "/* " + name + " */ var psm = '" + name + "';");
        } else {
            request.send(404, "text/plain", "not found");
        }
    }
}
