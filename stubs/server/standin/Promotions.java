/*
 * Part of the stand-in server: the cross-promotion host. It answers the promoter's request with a
 * plain promotion in the shape the promoter parses, never the one it was shown last, and counts
 * the requests.
 */
package standin;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import static standin.StandInServer.quote;

public final class Promotions implements StandInServer.Host {
    private static final String[][] PROMOTIONS = {
        {"promo-wallpapers", "Wallpapers HD", "Fresh wallpapers every day.", "market://details?id=com.obtavo.wallpapers"},
        {"promo-gifs", "GIF Player", "Every animated GIF, smooth.", "market://details?id=com.obtavo.gifs"}
    };

    public final AtomicInteger requests = new AtomicInteger();

    @Override
    public void handle(StandInServer.Request request) throws IOException {
        requests.incrementAndGet();
        String[] promotion = PROMOTIONS[0][0].equals(request.param("lastAdID")) ? PROMOTIONS[1] : PROMOTIONS[0];
        request.send(200, "application/json", "{\"listing\":{\"id\":" + quote(promotion[0]) + ",\"title\":" + quote(promotion[1])
                + ",\"desc\":" + quote(promotion[2]) + ",\"yesTitle\":\"Get it\",\"noTitle\":\"No thanks\",\"url\":"
                + quote(promotion[3]) + ",\"imageUrl\":" + quote("http://b.thumbs.redditmedia.com/" + promotion[0] + ".jpg") + "}}");
    }
}
