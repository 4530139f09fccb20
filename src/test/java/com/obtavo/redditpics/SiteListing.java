package com.obtavo.redditpics;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

/** Reads a listing from the stand-in site as any HTTP client would, for tests to compare with. */
public final class SiteListing {
    private SiteListing() {
    }

    public static List<JSONObject> posts(String path) throws Exception {
        // The path, query included, is appended to the site host as given.
        InputStream in = new URL("https://www.reddit.com" + path).openStream();
        // The \\A delimiter reads the whole body as one token; an empty body makes next() throw.
        JSONArray children = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next())
                .getJSONObject("data").getJSONArray("children");
        in.close();
        List<JSONObject> posts = new ArrayList<JSONObject>();
        // Only each child's data object is kept, in listing order.
        for (int i = 0; i < children.length(); i++) posts.add(children.getJSONObject(i).getJSONObject("data"));
        return posts;
    }

    /** The url of the first post in the listing whose url matches the pattern. */
    public static String firstUrl(String path, String regex) throws Exception {
        for (JSONObject post : posts(path)) {
            // matches() needs the whole url to fit the pattern, not just a part of it.
            if (post.getString("url").matches(regex)) return post.getString("url");
        }
        throw new AssertionError("no post url like " + regex + " in " + path);
    }
}
