/*
 * Part of the stand-in server: the link-sharing site. Users with passwords and sessions,
 * subreddits with posts, votes, saves, subscriptions, captchas and submissions are held in memory;
 * listings, login, vote, subscribe, my subscriptions, modhash, the submit page, captchas and
 * submit are computed from that state. Seed data is built at start-up from a fixed random seed.
 */
package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static standin.StandInServer.quote;

public final class Site implements StandInServer.Host {
    static final String IMAGE_HOST = "http://i.imgur.com/";
    static final long SUBMIT_INTERVAL_SECONDS = 600;

    public static final class Post {
        public final String id;
        public final String subreddit;
        public final String title;
        public final String author;
        public final String url;
        public final String thumbnail;
        public final long created;
        public final boolean over18;
        public final String flair;
        public int ups;
        public int downs;
        public int numComments;
        final Map<String, Integer> votes = new HashMap<String, Integer>();
        final Set<String> savedBy = new HashSet<String>();

        Post(String id, String subreddit, String title, String author, String url, String thumbnail,
                long created, boolean over18, String flair, int ups, int downs, int numComments) {
            this.id = id;
            this.subreddit = subreddit;
            this.title = title;
            this.author = author;
            this.url = url;
            this.thumbnail = thumbnail;
            this.created = created;
            this.over18 = over18;
            this.flair = flair;
            this.ups = ups;
            this.downs = downs;
            this.numComments = numComments;
        }

        public int score() {
            return ups - downs;
        }

        String name() {
            return "t3_" + id;
        }

        String permalink() {
            return "/r/" + subreddit + "/comments/" + id + "/" + title.toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", "_") + "/";
        }

        /**
         * Reddit's hot ranking counts seconds from a fixed later moment rather than from the Unix
         * epoch and rounds the result; that offset is the same for every post, so the order
         * matches and only the values differ.
         */
        double hot() {
            int s = score();
            return Math.signum(s) * Math.log10(Math.max(Math.abs(s), 1)) + created / 45000.0;
        }
    }

    static final class User {
        final String name;
        final String password;
        final boolean needsCaptcha;
        final Set<String> subscriptions = new LinkedHashSet<String>();
        String modhash;
        long lastSubmit;

        User(String name, String password, boolean needsCaptcha) {
            this.name = name;
            this.password = password;
            this.needsCaptcha = needsCaptcha;
        }
    }

    /** subreddit name (lower case) to whether anyone may submit to it */
    private final Map<String, Boolean> subreddits = new LinkedHashMap<String, Boolean>();
    private final Map<String, String> subredditNames = new HashMap<String, String>();
    private final List<Post> posts = new ArrayList<Post>();
    private final Map<String, User> users = new HashMap<String, User>();
    private final Map<String, User> sessions = new HashMap<String, User>();
    private final Map<String, String> captchas = new HashMap<String, String>();
    private final Random random = new Random(42);
    /** image hash to "jpg", "png" or "gif"; album id to its image hashes */
    final Map<String, String> images = new HashMap<String, String>();
    final Map<String, List<String>> albums = new HashMap<String, List<String>>();

    Site() {
        seed();
    }

    private void seed() {
        long now = System.currentTimeMillis() / 1000;
        String[][] subs = {
            {"pics", "60"}, {"funny", "25"}, {"aww", "25"}, {"gifs", "25"}, {"EarthPorn", "25"},
            {"wallpapers", "20"}, {"Art", "20"}, {"itookapicture", "20"}, {"redditpicshd", "10"},
            {"nsfwonly", "12"}, {"announcements", "5"}
        };
        for (String[] sub : subs) {
            subreddits.put(sub[0].toLowerCase(Locale.US), !"announcements".equals(sub[0]));
            subredditNames.put(sub[0].toLowerCase(Locale.US), sub[0]);
        }
        users.put("alice", new User("alice", "password1", false));
        users.put("bob", new User("bob", "hunter2", false));
        users.put("newbie", new User("newbie", "password2", true));
        users.get("alice").subscriptions.add("pics");
        users.get("alice").subscriptions.add("funny");
        users.get("bob").subscriptions.add("redditpicshd");
        String[] authors = {"alice", "bob", "carol", "dave", "erin", "frank"};
        String[] flairs = {null, null, null, "OC", null, "NSFW", null, "gore", null, null, null};
        for (String[] sub : subs) {
            int count = Integer.parseInt(sub[1]);
            for (int i = 0; i < count; i++) {
                String name = sub[0];
                int kind = "gifs".equals(name) ? 5 : i % 10;
                boolean over18 = "nsfwonly".equals(name) || (i % 7 == 6 && !"redditpicshd".equals(name));
                String flair = "pics".equals(name) || "funny".equals(name) ? flairs[i % flairs.length] : null;
                long age = 30 + (long) (Math.pow(1.9, i % 25) * 20) + random.nextInt(600);
                int ups = 1 + random.nextInt(5000);
                int downs = random.nextInt(ups / 3 + 1);
                String title = name + " picture " + (i + 1) + (kind == 6 ? " (album)" : kind == 5 || kind == 4 ? " (gif)" : "");
                addPost(name, title, authors[i % authors.length], kind, now - age, over18, flair, ups, downs);
            }
        }
    }

    private String newHash(int length) {
        String chars = "abcdefghijkmnopqrsuvwxyz0123456789";
        while (true) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < length; i++) sb.append(chars.charAt(random.nextInt(chars.length())));
            String hash = sb.toString();
            if (!images.containsKey(hash) && !albums.containsKey(hash)) return hash;
        }
    }

    private synchronized Post addPost(String subreddit, String title, String author, int kind, long created,
            boolean over18, String flair, int ups, int downs) {
        String hash = newHash(7);
        String url;
        String thumbnail = "http://b.thumbs.redditmedia.com/" + hash + ".jpg";
        switch (kind) {
        case 3: images.put(hash, "png"); url = IMAGE_HOST + hash + ".png"; break;
        case 4: images.put(hash, "gif"); url = "http://imgur.com/" + hash; break;
        case 5: images.put(hash, "gif"); url = IMAGE_HOST + hash + ".gif"; break;
        case 6:
            String album = newHash(5);
            List<String> hashes = new ArrayList<String>();
            for (int i = 0; i < 3; i++) {
                String image = newHash(7);
                images.put(image, "jpg");
                hashes.add(image);
            }
            albums.put(album, hashes);
            url = "http://imgur.com/a/" + album;
            break;
        case 7: images.put(hash, "jpg"); url = "http://i.picshd.com/" + hash + ".jpg"; break;
        case 8: url = "http://www.youtube.com/watch?v=" + hash; break;
        default: images.put(hash, "jpg"); url = IMAGE_HOST + hash + ".jpg";
        }
        Post post = new Post(newHash(6), subreddit, title, author, url, thumbnail, created, over18, flair, ups, downs,
                random.nextInt(300));
        posts.add(post);
        return post;
    }

    /** The post with this id (without the t3_ prefix), or null. */
    public synchronized Post post(String id) {
        for (Post post : posts) {
            if (post.id.equals(id)) return post;
        }
        return null;
    }

    /** The answer of a captcha, as a person reads it off its picture. */
    public synchronized String captchaAnswer(String iden) {
        return captchas.get(iden);
    }

    private User sessionUser(StandInServer.Request request) {
        String session = request.cookie("reddit_session");
        return session == null ? null : sessions.get(session);
    }

    private static final Pattern LISTING = Pattern.compile("^/(r|user)/([^/]+)/([a-z]*)/?\\.json$");
    private static final Pattern COMMENTS = Pattern.compile("^/r/([^/]+)/comments/([^/]+)/.*");
    private static final Pattern CAPTCHA = Pattern.compile("^/captcha/([^/.]+)\\.png$");

    @Override
    public void handle(StandInServer.Request request) throws IOException {
        synchronized (this) {
            Matcher m;
            String path = request.path;
            User user = sessionUser(request);
            if ((m = LISTING.matcher(path)).matches()) {
                listing(request, user, m.group(1), m.group(2), m.group(3));
            } else if (path.startsWith("/api/login")) {
                login(request);
            } else if (path.equals("/api/me.json")) {
                if (user == null) request.send(200, "application/json", error("USER_REQUIRED", "please login to do that"));
                else request.send(200, "application/json", "{\"kind\":\"t2\",\"data\":{\"name\":" + quote(user.name) + ",\"modhash\":" + quote(user.modhash) + "}}");
            } else if (path.equals("/api/vote")) {
                vote(request, user);
            } else if (path.equals("/api/subscribe")) {
                subscribe(request, user);
            } else if (path.equals("/reddits/mine/.json") || path.equals("/reddits/mine.json")) {
                mine(request, user);
            } else if (path.equals("/submit") || path.matches("^/r/[^/]+/submit$")) {
                submitPage(request, user);
            } else if ((m = CAPTCHA.matcher(path)).matches()) {
                String answer = captchas.get(m.group(1));
                if (answer == null) request.send(404, "text/plain", "no such captcha");
                else request.send(200, "image/png", Images.captcha(answer));
            } else if (path.equals("/api/submit")) {
                submit(request, user);
            } else if ((m = COMMENTS.matcher(path)).matches()) {
                Post post = post(m.group(2));
                if (post == null) request.send(404, "text/html", page("not found", "<p>there doesn't seem to be anything here</p>"));
                else request.send(200, "text/html", page(post.title, "<div class=\"comments\">" + post.numComments + " comments on " + escape(post.title) + " by " + post.author + "</div>"));
            } else if (path.matches("^/user/[^/]+/?\\.compact$")) {
                request.send(200, "text/html", page("inbox", user == null ? "<p>please log in</p>" : "<div class=\"inbox\">inbox of " + user.name + "</div>"));
            } else if (path.matches("^/r/[^/]+/?$")) {
                String name = path.split("/")[2];
                Boolean open = subreddits.get(name.toLowerCase(Locale.US));
                if (open == null) request.send(404, "text/html", page("not found", "<p>no such subreddit</p>"));
                else request.send(200, "text/html", page("/r/" + name, "<div class=\"side\"><div class=\"titlebox\"><h1>" + name + "</h1><div class=\"md\">Rules of /r/" + name
                        + ": be nice; pictures only" + (open ? "" : "; submissions closed") + ".</div></div></div><div class=\"content\"></div>"));
            } else {
                request.send(404, "text/html", page("not found", "<p>there doesn't seem to be anything here</p>"));
            }
        }
    }

    static String page(String title, String body) {
        return "<html><head><title>" + escape(title) + "</title></head><body>" + body + "</body></html>";
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String error(String code, String message) {
        return "{\"json\":{\"errors\":[[" + quote(code) + "," + quote(message) + ",null]]}}";
    }

    private void listing(StandInServer.Request request, User user, String category, String name, String list)
            throws IOException {
        List<Post> selected = new ArrayList<Post>();
        String sort = request.param("sort");
        if ("r".equals(category)) {
            // "a+b" joins subreddits; in "a-b" only the part before the first "-" is asked for
            Set<String> wanted = new HashSet<String>();
            // Reddit reads a name after a minus in an all listing, such as all-pics, as a
            // subreddit to leave out; here that part is dropped, so all-pics still lists the posts
            // of pics.
            for (String part : name.split("-")[0].toLowerCase(Locale.US).split("\\+")) wanted.add(part);
            if (!wanted.contains("all")) {
                for (String sub : wanted) {
                    if (!subreddits.containsKey(sub)) {
                        request.send(404, "application/json", "{\"error\":404}");
                        return;
                    }
                }
            }
            for (Post post : posts) {
                if (wanted.contains("all") || wanted.contains(post.subreddit.toLowerCase(Locale.US))) selected.add(post);
            }
            if (list.isEmpty()) list = "hot";
            // The rising order Reddit gives for new with sort=rising is not kept; such a request
            // is ordered as hot here.
            if ("new".equals(list) && "rising".equals(sort)) list = "hot";
        } else {
            String owner = name.toLowerCase(Locale.US);
            if (!users.containsKey(owner)) {
                request.send(404, "application/json", "{\"error\":404}");
                return;
            }
            boolean own = user != null && user.name.equals(owner);
            if (!list.equals("submitted") && !own) {
                request.send(403, "application/json", "{\"error\":403}");
                return;
            }
            for (Post post : posts) {
                Integer vote = post.votes.get(owner);
                if (("submitted".equals(list) && post.author.equalsIgnoreCase(owner))
                        || ("liked".equals(list) && vote != null && vote == 1)
                        || ("disliked".equals(list) && vote != null && vote == -1)
                        || ("saved".equals(list) && post.savedBy.contains(owner))) {
                    selected.add(post);
                }
            }
            list = sort == null || sort.isEmpty() ? "new" : sort;
        }
        if ("top".equals(list)) {
            long range = range(request.param("t"));
            long now = System.currentTimeMillis() / 1000;
            List<Post> inRange = new ArrayList<Post>();
            for (Post post : selected) {
                if (now - post.created <= range) inRange.add(post);
            }
            selected = inRange;
        }
        final String order = list;
        Collections.sort(selected, new Comparator<Post>() {
            public int compare(Post a, Post b) {
                if ("new".equals(order)) return Long.compare(b.created, a.created);
                if ("top".equals(order)) return Integer.compare(b.score(), a.score());
                // Every list name other than new and top, such as controversial, is ordered as hot
                // here, while Reddit has its own order for each of them.
                return Double.compare(b.hot(), a.hot());
            }
        });
        int start = 0;
        String after = request.param("after");
        if (after != null && !after.isEmpty()) {
            for (int i = 0; i < selected.size(); i++) {
                if (selected.get(i).name().equals(after)) start = i + 1;
            }
        }
        int limit = 25;
        try {
            limit = Math.max(1, Math.min(100, Integer.parseInt(request.param("limit"))));
        } catch (NumberFormatException ex) {
            // default page size
        }
        List<Post> page = selected.subList(Math.min(start, selected.size()), Math.min(start + limit, selected.size()));
        StringBuilder sb = new StringBuilder("{\"kind\":\"Listing\",\"data\":{\"children\":[");
        for (int i = 0; i < page.size(); i++) {
            Post post = page.get(i);
            Integer vote = user == null ? null : post.votes.get(user.name);
            if (i > 0) sb.append(',');
            // Each child carries only these fields; Reddit's link objects carry many more, such as
            // domain, is_self and selftext.
            sb.append("{\"kind\":\"t3\",\"data\":{")
                .append("\"url\":").append(quote(post.url))
                .append(",\"title\":").append(quote(post.title))
                .append(",\"over_18\":").append(post.over18)
                .append(",\"author\":").append(quote(post.author))
                .append(",\"permalink\":").append(quote(post.permalink()))
                .append(",\"thumbnail\":").append(quote(post.thumbnail))
                .append(",\"created_utc\":").append(post.created)
                .append(",\"name\":").append(quote(post.name()))
                .append(",\"id\":").append(quote(post.id))
                .append(",\"link_flair_text\":").append(quote(post.flair))
                .append(",\"subreddit\":").append(quote(post.subreddit))
                .append(",\"ups\":").append(post.ups)
                .append(",\"downs\":").append(post.downs)
                .append(",\"score\":").append(post.score())
                .append(",\"num_comments\":").append(post.numComments)
                .append(",\"likes\":").append(vote == null || vote == 0 ? "null" : String.valueOf(vote == 1))
                .append("}}");
        }
        boolean more = start + limit < selected.size();
        sb.append("],\"after\":").append(more && !page.isEmpty() ? quote(page.get(page.size() - 1).name()) : "null")
            .append(",\"before\":null}}");
        request.send(200, "application/json", sb.toString());
    }

    private static long range(String t) {
        if ("hour".equals(t)) return 3600L;
        if ("day".equals(t) || "today".equals(t)) return 86400L;
        if ("week".equals(t)) return 7 * 86400L;
        if ("month".equals(t)) return 30 * 86400L;
        if ("year".equals(t)) return 365 * 86400L;
        return Long.MAX_VALUE;
    }

    private String token(int length) {
        StringBuilder sb = new StringBuilder();
        String chars = "abcdefghijklmnopqrstuvwxyz0123456789";
        for (int i = 0; i < length; i++) sb.append(chars.charAt(random.nextInt(chars.length())));
        return sb.toString();
    }

    private void login(StandInServer.Request request) throws IOException {
        String name = request.param("user");
        User user = name == null ? null : users.get(name.toLowerCase(Locale.US));
        if (user == null || !user.password.equals(request.param("passwd"))) {
            request.send(200, "application/json", "{\"json\":{\"errors\":[[\"WRONG_PASSWORD\",\"invalid password\",\"passwd\"]]}}");
            return;
        }
        String session = token(24);
        user.modhash = token(20);
        sessions.put(session, user);
        request.exchange.getResponseHeaders().add("Set-Cookie", "reddit_session=" + session + "; Domain=.reddit.com; Path=/");
        request.send(200, "application/json", "{\"json\":{\"errors\":[],\"data\":{\"modhash\":" + quote(user.modhash)
                + ",\"cookie\":" + quote(session) + "}}}");
    }

    /** The session user whose modhash the request carries, or null after sending the error. */
    private User authorised(StandInServer.Request request, User user) throws IOException {
        if (user == null || user.modhash == null || !user.modhash.equals(request.param("uh"))) {
            request.send(200, "application/json", error("USER_REQUIRED", "please login to do that"));
            return null;
        }
        return user;
    }

    private void vote(StandInServer.Request request, User user) throws IOException {
        if ((user = authorised(request, user)) == null) return;
        String id = request.param("id");
        Post post = id == null ? null : post(id.replaceFirst("^t3_", ""));
        int dir;
        try {
            dir = Integer.parseInt(request.param("dir"));
        } catch (NumberFormatException ex) {
            dir = 2;
        }
        if (post == null || dir < -1 || dir > 1) {
            request.send(400, "application/json", "{\"error\":400}");
            return;
        }
        Integer previous = post.votes.remove(user.name);
        if (previous != null && previous == 1) post.ups--;
        if (previous != null && previous == -1) post.downs--;
        if (dir == 1) post.ups++;
        if (dir == -1) post.downs++;
        if (dir != 0) post.votes.put(user.name, dir);
        request.send(200, "application/json", "{}");
    }

    private void subscribe(StandInServer.Request request, User user) throws IOException {
        if ((user = authorised(request, user)) == null) return;
        String sub = request.param("sr_name");
        String name = sub == null ? null : subredditNames.get(sub.toLowerCase(Locale.US));
        if (name == null) {
            request.send(200, "application/json", error("SUBREDDIT_NOEXIST", "that subreddit doesn't exist"));
            return;
        }
        if ("unsub".equals(request.param("action"))) user.subscriptions.remove(name);
        else user.subscriptions.add(name);
        request.send(200, "application/json", "{}");
    }

    private void mine(StandInServer.Request request, User user) throws IOException {
        if (user == null) {
            request.send(403, "application/json", "{\"error\":403}");
            return;
        }
        StringBuilder sb = new StringBuilder("{\"kind\":\"Listing\",\"data\":{\"children\":[");
        int i = 0;
        for (String sub : user.subscriptions) {
            if (i++ > 0) sb.append(',');
            // Each subreddit here carries only its display name, where Reddit gives a full
            // subreddit object with fields such as title, url and subscribers.
            sb.append("{\"kind\":\"t5\",\"data\":{\"display_name\":").append(quote(sub)).append("}}");
        }
        request.send(200, "application/json", sb.append("],\"after\":null}}").toString());
    }

    private void submitPage(StandInServer.Request request, User user) throws IOException {
        if (user == null) {
            request.send(200, "text/html", page("login", "<p>you'll need to login or register to do that</p>"));
            return;
        }
        StringBuilder form = new StringBuilder("<form id=\"newlink\" action=\"/api/submit\" method=\"post\">"
                + "<input type=\"hidden\" name=\"uh\" value=\"" + user.modhash + "\">");
        if (user.needsCaptcha) {
            String iden = token(32);
            StringBuilder answer = new StringBuilder();
            for (int i = 0; i < 6; i++) answer.append((char) ('0' + random.nextInt(10)));
            captchas.put(iden, answer.toString());
            form.append("<input type=\"hidden\" name=\"iden\" value=\"").append(iden).append("\">")
                .append("<img class=\"capimage\" alt=\"visual CAPTCHA\" src=\"/captcha/").append(iden).append(".png\">")
                .append("<input name=\"captcha\" type=\"text\">");
        }
        request.send(200, "text/html", page("submit", form.append("</form>").toString()));
    }

    private void submit(StandInServer.Request request, User user) throws IOException {
        if ((user = authorised(request, user)) == null) return;
        if (user.needsCaptcha) {
            String iden = request.param("iden");
            String answer = iden == null ? null : captchas.get(iden);
            if (answer == null || !answer.equals(request.param("captcha"))) {
                request.send(200, "application/json", "{\"json\":{\"errors\":[[\"BAD_CAPTCHA\",\"care to try these again?\",\"captcha\"]]}}");
                return;
            }
        }
        String sub = request.param("sr");
        Boolean open = sub == null ? null : subreddits.get(sub.toLowerCase(Locale.US));
        if (open == null) {
            request.send(200, "application/json", error("SUBREDDIT_NOEXIST", "that subreddit doesn't exist"));
            return;
        }
        if (!open) {
            request.send(200, "application/json", error("SUBREDDIT_NOTALLOWED", "you aren't allowed to post there."));
            return;
        }
        String title = request.param("title");
        String url = request.param("url");
        if (title == null || title.trim().isEmpty() || url == null || url.isEmpty()) {
            request.send(200, "application/json", error("NO_TEXT", "we need something here"));
            return;
        }
        long now = System.currentTimeMillis() / 1000;
        long wait = user.lastSubmit + SUBMIT_INTERVAL_SECONDS - now;
        if (user.lastSubmit > 0 && wait > 0) {
            long minutes = (wait + 59) / 60;
            request.send(200, "application/json", error("RATELIMIT", "you are trying to submit too fast. try again in "
                    + minutes + (minutes == 1 ? " minute." : " minutes.")));
            return;
        }
        if (user.needsCaptcha) captchas.remove(request.param("iden"));
        user.lastSubmit = now;
        String hash = newHash(6);
        Post post = new Post(hash, subredditNames.get(sub.toLowerCase(Locale.US)), title, user.name, url,
                "http://b.thumbs.redditmedia.com/" + hash + ".jpg", now, false, null, 1, 0, 0);
        post.votes.put(user.name, 1);
        posts.add(post);
        request.send(200, "application/json", "{\"json\":{\"errors\":[],\"data\":{\"url\":"
                + quote("https://www.reddit.com" + post.permalink()) + ",\"id\":" + quote(post.id) + ",\"name\":" + quote(post.name()) + "}}}");
    }
}
