/*
 * Loads one batch of image posts for a subreddit listing in the background and hands them to the
 * shared FetchPostsConfig. doInBackground marks the config as loading, then calls queryForItems up
 * to three times. Each request URL comes from getFetchUrl, built from the config and the last seen
 * post ID, and the loop stops once enough posts arrive. queryForItems downloads the listing JSON
 * and drops excluded-subreddit, hidden NSFW, already-held and non-image posts. It also rewrites
 * imgur-style links into direct image and thumbnail URLs, resolves imgur albums and may look up an
 * mp4 for gifs. onPostExecute, on the UI thread, adds the result to the config and clears its
 * loading flag.
 */
package com.obtavo.redditpics.reddit;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.obtavo.redditpics.FetchPostsConfig;
import com.obtavo.redditpics.RedditConstants;
import com.obtavo.redditpics.RedditInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class FetchPostsTask extends AsyncTask<Void, Integer, FetchPostsResult> {
	private static final String TAG = "FetchPostsTask";

	/**
	 * Currently we have 'normal' pattern:
	 * http://imgur.com/jZp8uAF
	 * direct link w/o extension:
	 * http://i.imgur.com/jZp8uAF
	 * direct link, with extension:
	 * http://i.imgur.com/jZp8uAF.jpg (also 'gif', 'png', 'jpeg')
	 * direct link, with extension and size mod ('s'/'l' etc.):
	 * http://i.imgur.com/jZp8uAFs.jpg
	 * http://i.imgur.com/jZp8uAFl.jpg
	 * ...
	 * either way, image hash is the only part we need
	 * and it's either 5 or 7 chars
	 */
    private static final Pattern IMGUR_PATTERN =
        Pattern.compile(
            String.format(
                "(?i)^http://(?:(?:(?:(?:www|i|edge)\\.)?%s/(?:(?:gallery/)|(?:a/[^#]+#)|(?:s/))?)|(?:[a-z0-9_]{4,}\\.%s/[a-z0-9_/]+#))([a-z0-9]{5}|[a-z0-9]{7})[hlmtbs]?(?:\\.(jpg|gif|png|jpeg))?\\b",
                "imgur\\.com",
                "imgur\\.com"
            )
        );
    /**
     * Same shape as the imgur pattern but without the edge subdomain; group 1 is the 5 or 7
     * character hash and group 2 the optional extension, both read by queryForItems.
     */
    private static final Pattern PICSHD_PATTERN =
            Pattern.compile(
                String.format(
                    "(?i)^http://(?:(?:(?:(?:www|i)\\.)?%s/(?:(?:gallery/)|(?:a/[^#]+#)|(?:s/))?)|(?:[a-z0-9_]{4,}\\.%s/[a-z0-9_/]+#))([a-z0-9]{5}|[a-z0-9]{7})[hlmtbs]?(?:\\.(jpg|gif|png|jpeg))?\\b",
                    "picshd\\.com",
                    "picshd\\.com"
                )
            );
	
    
    /**
     * Lowercase words searched for in a post's flair text; a hit marks the post as explicit just
     * as the over_18 flag does.
     */
    private static final String[] EXPLICIT_TEXT = {
    	"warning",
    	"gore",
    	"gross",
    	"nsfw",
    	"nsfl",
    	"porn",
    	"cruelty"
    };
    
    /**
     * Reddits that contain animated gifs and not actual static images.
     */
    private static final HashMap<String,String> GIF_SUBREDDITS = new HashMap<String,String>();
    private HttpClient _client;
    private Context _context;
    protected FetchPostsConfig _queryConfig;
    
    /**
     * Set to a fixed message when queryForItems fails; nothing in this class clears it, so it
     * stays set after a later successful request.
     */
    protected String _userError;
    
    /**
     * Both flags are reloaded from RedditConstants at the start of doInBackground, so these
     * initial values only apply before it runs.
     */
    private boolean showNsfw = false;
    private boolean _enableSpeedBoost = true;
    
    /**
     * The client serves every HTTP call, including album and gif lookups, and the context is used
     * to read settings. The config is both read and changed by this task (isLoading,
     * lastQueryThingID, added posts).
     */
    public FetchPostsTask(FetchPostsConfig config, HttpClient client, Context context) {
    	_client = client;
    	_context = context;
    	_queryConfig = config;
    }
    
    static {
   		GIF_SUBREDDITS.put("gif","1");
   		GIF_SUBREDDITS.put("gifs","1");
    	GIF_SUBREDDITS.put("nsfw_gifs", "1");
    	GIF_SUBREDDITS.put("nsfs_gif", "1");
    	GIF_SUBREDDITS.put("naturegifs","1");
    	GIF_SUBREDDITS.put("baseballgifs","1");
    	GIF_SUBREDDITS.put("interestinggifs","1");
    	GIF_SUBREDDITS.put("SpaceGifs","1");
    	GIF_SUBREDDITS.put("SurrealGifs","1");
    	GIF_SUBREDDITS.put("KimJongUnGifs","1");
    	GIF_SUBREDDITS.put("mechanical_gifs","1");
    	GIF_SUBREDDITS.put("reactiongifs","1");
    	GIF_SUBREDDITS.put("perfectLoops","1");
    	GIF_SUBREDDITS.put("updownvotegifs","1");
    	GIF_SUBREDDITS.put("physicsgifs", "1");
    	GIF_SUBREDDITS.put("mechanical_gifs", "1");
    	GIF_SUBREDDITS.put("makemeagif", "1");
    	GIF_SUBREDDITS.put("gifrequests", "1");
    }
    
    /**
     * Builds a post with fixed counts, subreddit, author and thumbnail; going by the argument
     * order used in queryForItems, the title also fills the thing-ID position.
     */
    private RedditInfo createRedditInfo(String title, String imgurUrl, String largeImageUrl) {
		RedditInfo post = new RedditInfo(
            title,
            1,
            2,
            3,
            4,
            5,
            "gifs",
            false,
            "me",
            title,
            imgurUrl,
            "http://b.thumbs.redditmedia.com/zk9R4K7_9xNAXG_7.jpg",
            largeImageUrl,
            null,
            1000000L
        );
    	return post;
	}
    private RedditInfo createRedditInfo(String title, String imgurUrl) {
  	  return createRedditInfo(title, imgurUrl, null);
  }
	
	@Override
	protected FetchPostsResult doInBackground(Void... params) {
		
		// Asks for ten more posts than needed, but never fewer than 40, because filtering drops
		// some: limit 25 gives max(35, 40) = 40, limit 50 gives 60.
		int MAX_QUERY_SIZE = Math.max(_queryConfig.limit + 10, 40);
        int MAX_QUERY_ATTEMPTS = 3;
		
        int numLoaded = 0;
        // Stays true until onPostExecute runs, so it marks a fetch in flight.
        _queryConfig.isLoading = true;

        int tries = 0;

        ArrayList<RedditInfo> results = null;
        
        int hiddenPosts = 0;
        int shownNsfwPosts = 0;
        FetchPostsResult tempResults = null;
        
        boolean finished = false;

        // Read once per run; the NSFW setting is looked up for the subreddit being queried.
        showNsfw = RedditConstants.SHOW_NSFW(_queryConfig.subreddit, _context);
        _enableSpeedBoost = RedditConstants.getEnableSpeedBoost(_context);
        
		// Example: limit 25, the first round keeps 18 posts and the second keeps 12, so the loop
		// ends with 30 loaded after two requests.
		while ((numLoaded < _queryConfig.limit) && (tries < MAX_QUERY_ATTEMPTS) && !finished)
        {
            tries++;

            
            {
            	// queryForItems advances lastQueryThingID as it reads items, so each pass asks for
            	// the page after the previous one.
            	String loadUrl = getFetchUrl(MAX_QUERY_SIZE, _queryConfig.lastQueryThingID);

            	// queryForItems never returns null; after a failure its posts may be null or hold
            	// the items kept before the error.
            	tempResults = queryForItems(loadUrl);
            	hiddenPosts += tempResults.hiddenPosts;
            	shownNsfwPosts += tempResults.shownNsfwPosts;
                if (tempResults.posts != null && tempResults.posts.size() > 0) {
                	numLoaded += tempResults.posts.size();
                	if (results == null) results = new ArrayList<RedditInfo>();
                	results.addAll(tempResults.posts);
                    // Called with no values after each round that kept at least one post.
                    publishProgress();
                }
		        //nothing shown so far and everything got hidden: stop querying
		        if (numLoaded == 0 && hiddenPosts > 0)
		        	finished = true;	
            }
        }
		// results stays null when no round kept any post.
		return new FetchPostsResult(results, hiddenPosts, shownNsfwPosts);
	}
	
	/**
	 * Performs one listing request and turns it into posts, counting NSFW posts that were hidden
	 * or shown. Any exception is caught and logged here, so the caller always receives a result
	 * object.
	 */
	private FetchPostsResult queryForItems(String fetchUrl) {
		
		HttpEntity entity = null;
		ArrayList<RedditInfo> results = null;
		int hiddenPosts = 0;
		int shownNsfwPosts = 0;
		ArrayList<String> filteredSubreddits = null;
        
        // A subreddit string with -name parts excludes those subreddits; for example
        // "all-funny-pics" yields funny and pics, lowercased to match the per-item check.
        if (_queryConfig.subreddit.contains("-"))
        {
        	Pattern p = Pattern.compile("-(\\w+)");
        	Matcher m = p.matcher(_queryConfig.subreddit.toLowerCase());
        	while(m.find())
            {
            	if (filteredSubreddits == null) filteredSubreddits = new ArrayList<String>();
            	String found = m.group(1);
            	filteredSubreddits.add(found);
            }
        }
		
		try {
	        
			HttpGet httpget = new HttpGet(fetchUrl); 

	        HttpResponse response;
	
	        response = _client.execute(httpget);
	        
	        entity = response.getEntity();
	        
	        String responseStatus = response.getStatusLine().toString();
	        // The check is a substring test on the status line, so "HTTP/1.1 200 OK" passes and
	        // anything else is thrown to the catch below, which releases the entity.
	        if (!responseStatus.toLowerCase().contains("ok")) throw new HttpException(responseStatus);
		        
	        //read the entire response back
	        BufferedReader in = new BufferedReader(
	        		new InputStreamReader(entity.getContent()), 
	        		16384);
	        StringBuilder sb = new StringBuilder(16384);
	        // A read error or out-of-memory keeps whatever text was read so far; only a completely
	        // empty body is rejected below.
	        try {
		        String line = null;
		        while ((line = in.readLine()) != null) {
		            sb.append(line + "\n");
		        }
	        }
	        catch (IOException ex)
	        {
	        	ex.printStackTrace();
	        }
	        catch (OutOfMemoryError ex)
	        {
	        	ex.printStackTrace();
	        }
	        
	        in.close();
	        // Releases the connection so the shared client can reuse it for the album and gif
	        // requests that follow.
	        entity.consumeContent();
	        
	        if (sb.length() == 0) throw new HttpException("No content returned.");
	
	        //parse the response json data
	        JSONObject baseObject = new JSONObject(sb.toString());
            JSONArray dataArray = 
                baseObject
                    .getJSONObject("data")
                    .getJSONArray("children");


	        results = new ArrayList<RedditInfo>();
	
	        String thingID = null;
	        //cycle through the list of reddits and get the image urls
	        for (int i = 0; i < dataArray.length(); i++) {
	        	
	            JSONObject reddit = 
	                dataArray
	                    .getJSONObject(i)
	                    .getJSONObject("data");
	            
	            String imgurl = reddit.getString("url");
	            
	            String title = reddit.getString("title");
	            boolean isNsfw = false;
	            // A missing or non-boolean over_18 leaves the post treated as not NSFW.
	            try { isNsfw = reddit.getBoolean("over_18"); } catch (Exception ex) {}
	            String author = reddit.getString("author");
	            String commentLink = reddit.getString("permalink");
	            String thumbnail = reddit.getString("thumbnail");
	            // These getters throw JSONException when a key is missing, which ends the page in
	            // the outer catch and returns the posts kept so far.
	            long timestamp = reddit.getLong("created_utc");
	            thingID = reddit.getString("name");
	            String linkFlairText = reddit.getString("link_flair_text");
	            String itemSubreddit = reddit.getString("subreddit");
	            String largeImageUrl = null;
	            String imageCacheUrl = null;
	            
	            // Set before any filtering, so skipped and hidden posts still move the paging
	            // cursor forward and are not fetched again on the next pass.
	            _queryConfig.lastQueryThingID = thingID;
	            
	            if ((filteredSubreddits != null) && (itemSubreddit != null) && (filteredSubreddits.contains(itemSubreddit.toLowerCase()))) {
	            	continue; //subreddits are always folded to lower case
	            }
	            
	            String lowerCaseUrl = imgurl.toLowerCase();
	            
	            //check if it links directly to an image file
	            boolean hasKnownExtension = (lowerCaseUrl.endsWith(".jpeg")
	            		|| lowerCaseUrl.endsWith(".jpg")
	            		|| lowerCaseUrl.endsWith(".png")
	            		|| lowerCaseUrl.endsWith(".gif")
	            		);
	            
	            // Titles are checked only for nsfw and nsfl; the flair is matched against the
	            // wider EXPLICIT_TEXT list.
	            boolean hasExplicitText = 
	            		(title.toLowerCase().contains("nsfw") || title.toLowerCase().contains("nsfl"));
	            if (!hasExplicitText && linkFlairText != null) {
	            	String nsfwFlairText = linkFlairText.toLowerCase();
	            	for (String nsfwText : EXPLICIT_TEXT) {
	            		if (nsfwFlairText.contains(nsfwText)) {
	            			hasExplicitText = true;
	            			break;
	            		}
	            	}
	            }
	            // addItem is true for any post marked over_18 or carrying explicit text. Such a
	            // post is either counted as hidden and skipped, or counted as shown and processed
	            // like the rest.
	            boolean addItem = isNsfw || hasExplicitText;
	            if (addItem) {
	            	if (!showNsfw) {
	            		hiddenPosts++;
	            		continue;
	            	}
	            	shownNsfwPosts++;
	            }
	            
	            // Keeps posts on imgur-like hosts or with an image file extension. It excludes
	            // imgur gallery pages, minus.com and .min.us links, and posts the config already
	            // holds by thing ID.
	            if ((lowerCaseUrl.contains("imgur") || lowerCaseUrl.contains("picshd") || hasKnownExtension)
                && !lowerCaseUrl.contains("imgur.com/gallery")
                && !lowerCaseUrl.contains("minus.com")
                && !lowerCaseUrl.contains(".min.us")
                && !_queryConfig.hasPost(thingID))
	            {
	            	ImgurAlbum album = null;

	            	String matchAlbumExpression = "imgur.com/a/";

	            	//if imgur album, then parse the page as json.
	            	if (lowerCaseUrl.contains(matchAlbumExpression))
	            	{

	            		int aidIndex = lowerCaseUrl.indexOf(matchAlbumExpression);
	            		String aid = imgurl.substring(aidIndex + matchAlbumExpression.length(),imgurl.length());

	            		String albumRequestJson = String.format("http://api.imgur.com/2/album/%s.json", aid);
	            		//parse the json to get the image(or images for Albums)
	            		album = ImgurAlbum.fetch(_client, albumRequestJson);

	            		
	            		if (album != null) {
	            			imgurl = album.getCoverImage();
	            			thumbnail = album.getCoverThumbnail();
	            		}
	            		else {
	            			// A failed album lookup nulls the URL, so the post is dropped at the
	            			// imgurl check below.
	            			imgurl = null;
	            			thumbnail = null;
	            		}
	            	}
	            	else
	            	{

	            		boolean isImgur = lowerCaseUrl.indexOf("imgur.com") > -1;
	            		boolean hasPicshd = lowerCaseUrl.indexOf("picshd.com") > -1;
	            		boolean isImgurLikeUrl = isImgur || hasPicshd;
	            		
	            		boolean isGif = lowerCaseUrl.endsWith(".gif"); 

	            		if (isImgurLikeUrl) {
	            			// The imgur pattern is tried first and selects the i.imgur.com base; a
	            			// URL it rejects is tried against the picshd pattern, and one matching
	            			// neither skips the post.
	            			Matcher pm = IMGUR_PATTERN.matcher(imgurl);
	            			
	            			String baseUrl;
	            			if (pm.find() && pm.groupCount() == 2) {
	            				baseUrl = "http://i.imgur.com/"; 
	            			} else {
	            				pm = PICSHD_PATTERN.matcher(imgurl);
	            				if (!pm.find() || pm.groupCount() != 2)
	            					continue;
	            				baseUrl = "http://i.picshd.com/"; 
	            			}
	            			
	            			String baseImageName = pm.group(1); //group 1 is the image hash
	            			
	            			//for gif we will force to fetch original
	            			String ext = pm.group(2);
	            			boolean hasExtension = ext != null && ext.length() > 0;
	            			
	            			isGif = "gif".equalsIgnoreCase(ext) || !hasExtension;
	            			
	            			if (!isGif) ext = "jpg"; //if original file name has different extension

	            			thumbnail = String.format("%s%ss.jpeg", baseUrl, baseImageName);
	            			imgurl = String.format("%s%s%s", baseUrl, baseImageName, (isGif ? ".gif" : "h." + ext));
	            			
	            			if (!isGif) largeImageUrl = String.format("%s%s.%s", baseUrl, baseImageName, ext);
	            		}
	            	}
	            	
	            	// Applies only when no large image URL was set, so rewritten imgur-style links
	            	// are never touched.
	            	if (largeImageUrl == null && imgurl != null && imgurl.toLowerCase().indexOf("www.livememe.com") > -1) {
	            		imgurl = imgurl.replace("www.livememe.com", "i.lvme.me");
	            	}
	            	if (imgurl != null)
	            	{
	            		int upVotes = reddit.getInt("ups");
	                	int donwVotes = reddit.getInt("downs");
	                	int score = reddit.getInt("score");
	                	int numComments = reddit.getInt("num_comments");
	                	int likes = RedditInfo.NOVOTE;
	                	
	                	//this could be true, false, or null (false if downvoted, true if upvoted, null if not voted)
		                try { likes = reddit.getBoolean("likes") ? RedditInfo.UPVOTE : RedditInfo.DOWNVOTE; } catch (Exception ex) {}
		                
		                RedditInfo post = 
		                		new RedditInfo(
		                				title, numComments, score, likes, upVotes, donwVotes, itemSubreddit, isNsfw, author, 
		                				thingID, imgurl, thumbnail, largeImageUrl, commentLink, timestamp);
		                // With speed boost on, each gif costs one or two extra requests. The first
		                // checks for an existing conversion; if that fails or reports the URL
		                // unknown, a transcode follows. The resulting mp4 URL becomes the cache
		                // URL, otherwise it stays null.
		                if (_enableSpeedBoost && imgurl.toLowerCase().endsWith(".gif")) {
		                	GfyCatItem gfy = GfyCatItem.fetch(_client, imgurl);
		                	if (gfy == null || !gfy.urlKnown) gfy = GfyCatItem.transcode(_client, imgurl, thingID);
		                	if (gfy != null) imageCacheUrl = gfy.mp4Url;
		                }
		                post.setImageCacheUrl(imageCacheUrl);
		                post.setAlbum(album);
		                
		                results.add(post);
	            	}
	            }
	        }
	        
		}
		catch (Exception ex) {
			_userError = "Fetch subreddit content Error";
			
			// Releases the connection on failure as well, so the shared client is not left holding
			// it.
			if (entity != null)
				try { entity.consumeContent(); } catch (Exception innerEx) { Log.e(TAG, "end entity", ex); }
				
	        Log.e(TAG, "fetch subreddit failed:" + ex.getMessage(), ex);
		}
        // results is null if the failure came before parsing began, otherwise it holds the posts
        // kept up to the error.
        return new FetchPostsResult(results, hiddenPosts, shownNsfwPosts);
	}

	/**
	 * Runs on the UI thread after doInBackground; isLoading is cleared here even when no posts
	 * came back.
	 */
	@Override
	protected void onPostExecute(FetchPostsResult result) {

		//stop the refreshing wheel
		if (result != null) _queryConfig.addPosts(result);
		_queryConfig.isLoading = false;
	}
	
	private String getFetchUrl(int querySize, String afterThingID)
	{
		String url = "https://www.reddit.com/" + _queryConfig.categoryType + "/" + _queryConfig.subreddit + "/" +
        _queryConfig.list + ".json?";
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        if (_queryConfig.sort != null && _queryConfig.sort.length() > 0) nameValuePairs.add(new BasicNameValuePair("sort", _queryConfig.sort));
        if (_queryConfig.time != null && _queryConfig.time.length() > 0) nameValuePairs.add(new BasicNameValuePair("t", _queryConfig.time));
		nameValuePairs.add(new BasicNameValuePair("limit", "" + querySize));
		if (afterThingID != null && afterThingID.length() > 0) nameValuePairs.add(new BasicNameValuePair("after", afterThingID));
		
		String paramString = URLEncodedUtils.format(nameValuePairs, "utf-8");
		return url + paramString;
	}
}
