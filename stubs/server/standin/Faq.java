/*
 * Part of the stand-in server: the app maker's FAQ host. It answers the FAQ path with a plain page
 * of a few questions and answers that names the app from the appName parameter.
 */
package standin;

import java.io.IOException;

public final class Faq implements StandInServer.Host {
    private static final String[][] ANSWERS = {
        {"How do I add a subreddit?", "With Pro, choose Add Subreddit on the home screen and type its name."},
        {"Why are some posts missing?", "NSFW posts stay hidden until you enable them in Settings."},
        {"How do I save a picture?", "With Pro, open the picture and tap the download button; it goes to Pictures/RedditPics."},
        {"How do I upload a picture?", "Log in, choose Upload in the list's menu and subscribe to the submission subreddit."}
    };

    @Override
    public void handle(StandInServer.Request request) throws IOException {
        if (!request.path.endsWith("/faq")) {
            request.send(404, "text/plain", "no page " + request.path);
            return;
        }
        String app = request.param("appName") == null ? "the app" : request.param("appName");
        StringBuilder body = new StringBuilder("<h1>" + Site.escape(app) + " FAQ</h1>");
        for (String[] answer : ANSWERS) {
            body.append("<h3>").append(Site.escape(answer[0])).append("</h3><p>").append(Site.escape(answer[1])).append("</p>");
        }
        request.send(200, "text/html", Site.page(app + " FAQ", body.toString()));
    }
}
