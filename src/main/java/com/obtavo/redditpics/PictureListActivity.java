/*
 * Shows a pull-to-refresh, load-more list of posts for one subreddit or one user listing, with
 * Hot/New/Top tabs, login, upload and settings actions. The list is backed by a FetchPostsConfig
 * that is shared through the application cache, under the user-posts or subreddit-posts key, so
 * the image viewer works on the same object. The activity observes that config, and each
 * DoFetchPostsTask fills it; when the config notifies, update() copies its posts into the adapter.
 * Before the viewer starts, the activity drops its reference and stops observing; onResume takes
 * the config back from the cache and observes it again.
 */
package com.obtavo.redditpics;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.costum.android.widget.PullAndLoadListView;
import com.costum.android.widget.PullToRefreshListView;
import com.flurry.android.FlurryAgent;
import com.obtavo.core.FPHelper;
import com.obtavo.core.ad.FPCrossPromoter;
import com.obtavo.redditpics.reddit.FPHttpClient;
import com.obtavo.redditpics.reddit.FetchPostsResult;
import com.obtavo.redditpics.reddit.FetchPostsTask;
import com.obtavo.redditpics.reddit.GetRedditsTask;
import com.obtavo.redditpics.reddit.LoginTask;
import com.obtavo.redditpics.reddit.SubscribeTask;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.sbstrm.appirater.Appirater;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.apache.http.client.HttpClient;

/**
 * Acts as its own tab listener, as an Observer of the shared config, and as the billing callback
 * target.
 */
public class PictureListActivity extends SherlockFragmentActivity implements
		ActionBar.TabListener, Observer, IFPBillingHandler {
	/**
	 * Log tag used when fetch or subscribe errors are logged.
	 */
	public static final String TAG = "PicutreListActivity";
	/**
	 * Menu item ids; the switch in onMenuItemSelected dispatches on these, and the order numbers
	 * passed to menu.add are chosen separately.
	 */
	private static final int MENU_UPLOAD = 1;
	private static final int MENU_LOGIN = 2;
	private static final int MENU_LOGOUT = 3;
	private static final int MENU_SHOW_SUBMITTED = 4;
	private static final int MENU_SHOW_INBOX = 5;
	private static final int MENU_SHOW_LIKED = 6;
	private static final int MENU_SHOW_SAVED = 7;
	private static final int MENU_REVIEW = 9;
	private static final int MENU_FAQ = 10;
	private static final int MENU_SUBSCRIBE = 11;
	private static final int MENU_SETTINGS = 12;
	/**
	 * Single client shared by the login, logout, subreddit-list, subscribe and fetch tasks started
	 * from this activity.
	 */
	private final HttpClient mClient = FPHttpClient.getGzipHttpClient();
	/**
	 * Request code for the image viewer; onActivityResult matches it to scroll the list back to
	 * the post the viewer returns.
	 */
	static final int SELECT_POST_FROM_LIST = 111;
	/**
	 * Created in onCreate, released in onDestroy, and fed activity results in onActivityResult.
	 */
	private BillingProcessor bp;
	private PictureListAdapter pictureAdapter;
	public PullAndLoadListView picList;
	private String title = null;
	/**
	 * While false, onTabSelected neither changes the sort nor loads.
	 */
	private boolean canRefreshContent = true;
	/**
	 * Selects the cache key (user posts or subreddit posts) under which the config is stored and
	 * read back, and whether tab sorts use the user or subreddit form.
	 */
	private boolean isUserStatView = false;
	/**
	 * Set to null while the image viewer is open, so every use elsewhere checks for null or runs
	 * only while the list is showing.
	 */
	public FetchPostsConfig viewerConfig = null;
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu){
    	createMenu(menu);
    	return true;
    }
    
    /**
     * Rebuilds the whole menu from the current login state, upload setting and pro/subscription
     * flags; the clear() first keeps repeated calls from adding duplicate items.
     */
    private void createMenu(Menu menu) {
    	menu.clear();
		// A logged-out user sees only Login in this group; a logged-in user gets the
		// inbox/liked/saved items instead, and a Logout item titled with the username.
		if (!RedditConstants.isLoggedIn()) {
			menu.add(Menu.NONE, MENU_LOGIN, 1, "Login").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		} else {
			menu.add(Menu.NONE, MENU_SHOW_INBOX, 3, "View Inbox").setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
			menu.add(Menu.NONE, MENU_SHOW_LIKED, 4, "View Liked").setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
			menu.add(Menu.NONE, MENU_SHOW_SAVED, 5, "View Saved").setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
			if (RedditConstants.Config.enableUploading()) {
				menu.add(Menu.NONE, MENU_SHOW_SUBMITTED, 6, "View Submitted")
						.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
			}
			menu.add(Menu.NONE,MENU_LOGOUT,15, "Logout: " + RedditConstants.LOGGED_IN_USERNAME).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		}
		if (RedditConstants.Config.enableUploading()){
			menu.add(Menu.NONE,MENU_UPLOAD,2,"Upload").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		menu.add(Menu.NONE, MENU_REVIEW, 9, "Review App").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(Menu.NONE,MENU_FAQ,10,"FAQ").setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		menu.add(Menu.NONE,MENU_SETTINGS,11,"Settings").setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		// Support Developers appears only when the app has the pro upgrade and the config defines
		// a subscription.
		if (RedditConstants.hasProUpgrade() && RedditConstants.getConfig().hasSubscription()){
			menu.add(Menu.NONE,MENU_SUBSCRIBE,14,"Support Developers").setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);	
		}
    }
    
    /**
     * Runs every time the menu is about to be shown, so a login or logout made elsewhere shows on
     * the next open.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
    	createMenu(menu);
    	return true;
    }

    @SuppressLint("NewApi")
	@Override
    public boolean onMenuItemSelected(int featureId, MenuItem item){
    	switch(item.getItemId()){
    	case MENU_UPLOAD:
			attemptUpload();
			break;
		case MENU_LOGIN:
			showDialog(1);
			break;
		case MENU_LOGOUT:
			// After logout, invalidateOptionsMenu below forces createMenu to run again so Login
			// replaces the user items.
			RedditConstants.doLogout(mClient, getApplicationContext());
    		
    		CharSequence text = "Successfully logged out.";
            Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();
            this.invalidateOptionsMenu();
            break;
		case MENU_SHOW_SUBMITTED:
            FlurryAgent.logEvent("View User Submitted");
			showUserContent("submitted");
			break;
		case MENU_SHOW_INBOX:
			FlurryAgent.logEvent("View Inbox");
			// The inbox is not loaded into this list; it opens the user's compact web page in a
			// WebViewActivity.
			String url = "https://www.reddit.com/user/" + RedditConstants.LOGGED_IN_USERNAME + "/.compact";
			
			Intent _intent = new Intent(this, WebViewActivity.class);
			_intent.putExtra("url", url);
			this.startActivity(_intent);
			break;
		case MENU_SHOW_LIKED:
            FlurryAgent.logEvent("View Liked");
			showUserContent("liked");
			break;
		case MENU_SHOW_SAVED:
            FlurryAgent.logEvent("View Saved");
			showUserContent("saved");
			break;
		case MENU_REVIEW:
			 // Two-step review prompt: Yes opens the store page for this package, and No opens a
			 // second dialog that offers a feedback e-mail; each choice logs a Review App event
			 // with its type.
			 AlertDialog.Builder builder = new AlertDialog.Builder(this);
			 final Context activity = this;
		     builder.setCancelable(false).setTitle("5 star review")
		     				.setMessage("Do you think this app deserves a 5 star review?")
		     				.setPositiveButton("Yes",new DialogInterface.OnClickListener(){
		     					 public void onClick(DialogInterface dialog, int id) {
		     						Map<String, String> mp = new HashMap<String, String>();
		     						mp.put("type","Redirect Store");
		     						FlurryAgent.logEvent("Review App",mp);
		     						final String appPackageName = getPackageName();
		     					    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
		     					   }
		     				})
		     				.setNegativeButton("No",new DialogInterface.OnClickListener(){
		     					public void onClick(DialogInterface dialog, int id){
		                               dialog.cancel();
		                               AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		            		   		   builder.setCancelable(false).setTitle("Tell us why not")
		            		   		   		.setMessage("Would you like to e-mail us and let us know how to improve the app?")
		            		   		   		.setPositiveButton("Ok", new DialogInterface.OnClickListener(){
		            		   		   			public void onClick(DialogInterface dialog, int id){
		            		   		   				Map<String, String> mp = new HashMap<String, String>();
		            		   		   				mp.put("type","Email");
		            		   		   				FlurryAgent.logEvent("Review App",mp);
		            		   		   			 Intent sendIntent = new Intent(Intent.ACTION_SEND);
		            		   		   		    sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Reddit Pics HD(Feedback)");
		            		   		   		    sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"feedback@mail.example"});
		            		   		   		    sendIntent.setType("text/plain");
		            		   		   		    activity.startActivity(Intent.createChooser(sendIntent, "Send email"));
		            		   		   			}
		            		   		   		})
		            		   		   		.setNegativeButton("Cancel",new DialogInterface.OnClickListener(){
		            		   		   			public void onClick(DialogInterface dialog, int id){
		            		   		   				dialog.cancel();
		            		   		   			}
		            		   		   		});
		            		   		AlertDialog alert = builder.create();
		            		   			alert.show();
		                            }
		     				});
		     AlertDialog alert = builder.create();
		     alert.show();
			break;
		case MENU_FAQ:
            FlurryAgent.logEvent("View FAQ");
			Intent in = new Intent(getApplicationContext(), WebViewActivity.class);
			in.putExtra("url", "http://www.appmaker.example/a/redditpics-android/faq?bundleID=" + getApplicationContext().getPackageName() + "&appName=" + RedditConstants.getConfig().getAppName());
			in.putExtra("title", "FAQ");
			startActivity(in);
			break;
		case MENU_SUBSCRIBE:
			// The purchase state of the configured subscription id decides which support dialog
			// appears.
			if (!bp.isPurchased(RedditConstants.getConfig().subscriptionID)){
				RedditConstants.showSubscriptionSupportDialog(this,bp);
			}else{
				RedditConstants.showSubscriptionActiveSupportDialog(this);
			}
			break;
		case MENU_SETTINGS:
			startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
			break;
		// The home button is enabled only for views other than a single-subreddit app, where it
		// closes this screen.
		case android.R.id.home:
			finish();
			break;
    	}
        return true;
    }

	@Override
    public void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate, so it applies to the windows and views created
		// afterwards.
		setTheme(com.actionbarsherlock.R.style.Theme_Sherlock);
        super.onCreate(savedInstanceState);
        
        Application.InitializeImageLoader();//initialize only once
        getSupportActionBar().setIcon(R.drawable.icon);
        // Creates the cookie sync manager that onResume and onPause start and stop.
        CookieSyncManager.createInstance(getApplicationContext());
        RedditConstants.loadPreferences(this, mClient);
        
        setContentView(R.layout.picture_list_activity);
        
        bp = new BillingProcessor(this);
		bp.setBillingHandler(new FPBillingHandler(this,bp));
        
        HashMap<Integer,Object>cache = Application.getApplication().cache;
        
        // A cached config wins over the parcelled copy, because the cached one is the live object
        // other screens may have changed.
        if (savedInstanceState != null){
        	title = savedInstanceState.getString("title");
        	isUserStatView = savedInstanceState.getBoolean("isUserStatView");
        	
           viewerConfig = getFetchPostConfigFromCache(isUserStatView, viewerConfig);
            
        	if (viewerConfig == null){
        		viewerConfig = (FetchPostsConfig) savedInstanceState.getParcelable("data");
        	}
            //If the NSFW setting no longer matches the loaded posts, reload them
            if (shouldReloadPosts()){
            	viewerConfig.reload();
            	loadMore(true);
            }
            
        	// A restored view of a multi-subreddit app gets back its up navigation, which is not
        	// itself saved.
        	if (!RedditConstants.getConfig().isSubredditPics()){
		       getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		       getSupportActionBar().setHomeButtonEnabled(true);
            }
        }    
        
        boolean shouldLoadMore = false;
    	// Null here means a first launch, or a restore where neither the cache nor the bundle held
    	// a config.
    	if (viewerConfig == null){
    		viewerConfig = new FetchPostsConfig();
        	
        	if (RedditConstants.getConfig().isSubredditPics()){
        		//if this application Only has a single subreddit
        		Subreddit target = RedditConstants.getConfig().defaultSubreddit;
        		title = target.getTitle();
        		viewerConfig.setSubreddit(target.getExtension(), RedditConstants.CATEGORY_SUBREDDIT);
        	}else{
        		// The extras are read without a null check, so launches of a multi-subreddit app
        		// must pass them.
        		Bundle data = getIntent().getExtras();
        		String categoryType = data.getString("category");
        		String subreddit = data.getString("subreddit");
        		
        		isUserStatView = "user".equals(categoryType);
        		
        		// If the cache already holds a config of this kind, that same object is reused and
        		// retargeted by setSubreddit below, so the viewer and this list keep sharing one
        		// instance.
        		viewerConfig = getFetchPostConfigFromCache(isUserStatView, viewerConfig);
        		
        		title = data.getString("title");
        		String listType = data.getString("listType");
        		String sortType = data.getString("sortType");
        		String timeType = data.getString("timeType");
    		
        		// Missing extras default to the "hot" listing of "all"; for example, a launch with
        		// only a title loads r/all hot.
        		if (listType == null){
        			listType = "hot";
        		}
        		
        		if (subreddit == null){
        			subreddit = "all";
        		}
        		
        		viewerConfig.setSubreddit(subreddit,categoryType, listType, sortType, timeType);
        		
        		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        		getSupportActionBar().setHomeButtonEnabled(true);
        	}
        	shouldLoadMore = true;
        }
        // Registers the config, new or restored, so the viewer and later onResume calls find it
        // under the same key.
        cache.put(isUserStatView ? RedditConstants.LIST_USER_POSTS : RedditConstants.LIST_SUBREDDIT_POSTS, viewerConfig);
        
        FPCrossPromoter.promoter.appLaunched(this, RedditConstants.hasProUpgrade());
        Appirater.appLaunched(this);
        
        // Tabs are added next, and adding the first tab fires onTabSelected. canRefreshContent is
        // false meanwhile, so that callback keeps the config's sort and loads nothing: a new config
        // loads once below, a restored one keeps its loaded posts and sort.
        canRefreshContent = false;
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        ArrayList<String> tabs = new ArrayList<String>(Arrays.asList("Hot","New","Top"));
        for (int i=0;i<tabs.size();i++){
        	ActionBar.Tab tab = getSupportActionBar().newTab();
        	tab.setText(tabs.get(i));
        	tab.setTag(i);
        	tab.setTabListener(this);
        	getSupportActionBar().addTab(tab);
        }
        	// Re-enabled only after every tab has been added, so later tab taps change the sort
        	// and reload.
        	canRefreshContent = true;
        getSupportActionBar().setTitle(title);
        
        // The adapter starts with whatever posts the config already holds, so a restored list
        // shows at once without fetching.
        pictureAdapter = new PictureListAdapter(this,viewerConfig.getPosts());
        initializePicList(pictureAdapter);
        // Only a newly built config is loaded here; a restored one reloads above only when the
        // NSFW setting no longer matches.
        if (shouldLoadMore){
        	loadSubreddit(true);
        }
    }
	
	 /**
	  * Wires the list: image loading pauses during flings, reaching the bottom loads the next
	  * page, pulling down reloads from the start, and tapping a post opens the viewer.
	  */
	 private void initializePicList(PictureListAdapter adapter) {
		 		picList = (PullAndLoadListView)findViewById(R.id.picList);
				
				// Images keep loading during a slow scroll but pause during a fling.
				final boolean pauseOnScroll = false;
				final boolean pauseOnFling = true;
				PauseOnScrollListener listener = new PauseOnScrollListener(ImageLoader.getInstance(), pauseOnScroll, pauseOnFling);
				picList.setOnScrollListener(listener);
				picList.setOnLoadMoreListener(new PullAndLoadListView.OnLoadMoreListener(){
					public void onLoadMore(){
						PictureListActivity.this.loadMore(false);
					}
				});
				picList.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
		                @Override
		                public void onRefresh() {
		                	// reload() clears the paging position before the refresh fetch, so the
		                	// first page is requested again.
		                	if (viewerConfig != null){
		                	viewerConfig.reload();}
		                	loadMore(true);
		                }
		        });
				picList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,int pos, long id) {
						Intent myIntent = new Intent(PictureListActivity.this,ImageViewerActivity.class);
						myIntent.putExtra("index", Math.max(0, pos - 1));//due to the header view
						myIntent.putExtra("postType", isUserStatView ? RedditConstants.LIST_USER_POSTS : RedditConstants.LIST_SUBREDDIT_POSTS);
						myIntent.putExtra("title",title);
						
						// The config is written to the cache and the reference dropped, so the
						// viewer gets the same object by key; onResume reads it back and observes
						// again.
						ImageLoader.getInstance().stop();
						Application.getApplication().cache.put(isUserStatView ? RedditConstants.LIST_USER_POSTS : RedditConstants.LIST_SUBREDDIT_POSTS,viewerConfig);
						if (viewerConfig != null){
							viewerConfig.deleteObserver(PictureListActivity.this);
							viewerConfig = null;
						
						}
						// Started for a result so that onActivityResult can scroll to the post the
						// viewer ended on.
						startActivityForResult(myIntent,SELECT_POST_FROM_LIST);
					}
				});
				picList.setAdapter(adapter);
		    }
    
    
   /**
    * Returns the cached subreddit config when isUserPosts is false, otherwise the cached user
    * config when the activity is in user view; if the matching entry is missing or null,
    * defaultVal comes back unchanged.
    */
   private FetchPostsConfig getFetchPostConfigFromCache(boolean isUserPosts, FetchPostsConfig defaultVal){
	   HashMap<Integer,Object> cache = Application.getApplication().cache;
       if (!isUserPosts && cache.containsKey(RedditConstants.LIST_SUBREDDIT_POSTS) && cache.get(RedditConstants.LIST_SUBREDDIT_POSTS) != null){
        	return (FetchPostsConfig)cache.get(RedditConstants.LIST_SUBREDDIT_POSTS);
        } else if (isUserStatView){
        	if (cache.containsKey(RedditConstants.LIST_USER_POSTS) && cache.get(RedditConstants.LIST_USER_POSTS) != null){
        		return (FetchPostsConfig)cache.get(RedditConstants.LIST_USER_POSTS);
        	}
        }
        return defaultVal;
   }
  
   /**
    * A logged-out user is offered the login dialog. A pro user already viewing a subreddit other
    * than the default submission one submits there. Everyone else goes through the subscription
    * check in DoGetRedditsTask.
    */
   private void attemptUpload(){
   	 if (!RedditConstants.isLoggedIn()){
   		AlertDialog.Builder builder = new AlertDialog.Builder(this);
   		builder.setCancelable(false).setTitle("Upload a Pic")
   				.setMessage("Sorry, you must be logged in to upload a pic.")
   				.setPositiveButton("Login", new DialogInterface.OnClickListener(){
   					public void onClick(DialogInterface dialog, int id){
   						dialog.dismiss();
   						showDialog(1);
   					}
   				})
   				.setNegativeButton("Cancel",new DialogInterface.OnClickListener(){
   					public void onClick(DialogInterface dialog, int id){
   						dialog.cancel();
   					}
   				});
   		AlertDialog alert = builder.create();
   		alert.show();
   		return;
   	 }
   	 // The compare is on the current config's subreddit, so this menu action relies on
   	 // viewerConfig being set, which holds while the list is on screen.
   	 if (RedditConstants.hasProUpgrade() && !RedditConstants.DEFAULT_SUBMISSION_SUBREDDIT.equals(viewerConfig.subreddit)){
   		 showSubmitActivity(viewerConfig.subreddit);
   	 }else{
   		 new DoGetRedditsTask(mClient,this.getApplicationContext()).execute();
   	 }
   }
	    
	/**
	 * When this activity already shows the logged-in user's content, it changes only the listing
	 * and reloads in place; otherwise it opens a new instance of this activity in user mode.
	 */
	private void showUserContent(String listType) {
		String newTitle = "@" + RedditConstants.LOGGED_IN_USERNAME + "/"+ listType;
		
		if (isShowingUserContent()) {
			viewerConfig.setSubredditSort(listType, null,null);
			title = newTitle;
			getSupportActionBar().setTitle(newTitle);
			loadSubreddit(true);
		} else {
			Intent myIntent = new Intent(PictureListActivity.this,PictureListActivity.class);
			myIntent.putExtra("title", newTitle);
			myIntent.putExtra("subreddit",RedditConstants.LOGGED_IN_USERNAME);
			myIntent.putExtra("category",RedditConstants.CATEGORY_USER);
			myIntent.putExtra("listType", listType);
			startActivityForResult(myIntent, 0);
		}
	}
	    
    /**
     * Both compares ignore case, so a username stored in a different case still counts as the same
     * user.
     */
    private boolean isShowingUserContent() {
		return RedditConstants.CATEGORY_USER.equalsIgnoreCase(viewerConfig.categoryType) && 
		RedditConstants.LOGGED_IN_USERNAME.equalsIgnoreCase(viewerConfig.subreddit) ;
	}
    
	/**
	 * Skips the request while a fetch is in flight, so tab and time changes never start two
	 * fetches; loadMore itself has no such guard.
	 */
	private void loadSubreddit(boolean isRefresh) {
		if (viewerConfig.isLoading){
			return;
		}
		loadMore(isRefresh);
	}
	    
    @Override
	protected void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		bundle.putBoolean("isUserStatView", isUserStatView);
		bundle.putParcelable("data",viewerConfig);
		bundle.putString("title", title);
		bundle.putString("subreddit",viewerConfig != null ? viewerConfig.subreddit : "");
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		// go through and dismiss any possible dialogs around
		int[] myDialogs = new int[] {110, 115, 1, 113, 114};

		for (int dialog : myDialogs) {
			try {
				this.removeDialog(dialog);
			} catch (IllegalArgumentException e) {
				// not showing this dialog
			}
		}
	}
	
	 @Override
    public void onResume(){
    	super.onResume();
    	ImageLoader.getInstance().resume();
    	viewerConfig = getFetchPostConfigFromCache(isUserStatView, viewerConfig);
        if (viewerConfig != null){
        	// Observable.addObserver ignores an observer it already holds, so adding here and in
        	// onStart does not register twice.
        	viewerConfig.addObserver(this);
        	if (shouldReloadPosts()){
        		viewerConfig.reload();
        		loadMore(true);
        	}else if (picList != null){
        		updatePictureAdapter(viewerConfig.getPosts());
        	}
        }
        CookieSyncManager.getInstance().startSync();
        RedditConstants.loadPreferences(this,mClient); //We can change settings and needs to be refreshed
    }
	 
    /**
     * True when posts hidden as NSFW exist but NSFW is now enabled, or NSFW posts are shown but it
     * is now disabled; for example, 3 hidden posts with NSFW switched on gives true.
     */
    private boolean shouldReloadPosts(){
    	boolean isNsfwEnabled  = RedditConstants.getEnableNsfw(this.getBaseContext());
        return viewerConfig != null && ((viewerConfig.getNumHiddenPosts() > 0 && isNsfwEnabled) || 
        							(viewerConfig.getShownNsfwPosts() > 0 && !isNsfwEnabled));
    }
    
    @Override
    protected void onPause(){
    	super.onPause();
    	FPCrossPromoter.promoter.close();
    	CookieSyncManager.getInstance().stopSync();
		RedditConstants.savePreferences(this);
		ImageLoader.getInstance().pause();
    }
    
    /**
     * Ends the analytics session only when a key is configured, matching the guarded start in
     * onStart, and stops observing so no adapter updates arrive while hidden.
     */
    protected void onStop(){
    	super.onStop();
        if (RedditConstants.getFlurryApiKey() != null) FlurryAgent.onEndSession(getApplicationContext());
     	ImageLoader.getInstance().stop();
     	if (viewerConfig != null){
    		viewerConfig.deleteObserver(this);//doesn't matter where we are right now we don't want an update
    	}
    }
    
    @Override
    public void onStart() {
        super.onStart();
        if (RedditConstants.getFlurryApiKey() != null) FlurryAgent.onStartSession(getApplicationContext(), RedditConstants.getFlurryApiKey());
        ImageLoader.getInstance().resume();
        if (viewerConfig != null){
        	viewerConfig.addObserver(this);
        }
    }

    @Override 
    public void onDestroy() {
        super.onDestroy();
        if (bp != null){
        	bp.release();
        }
        ImageLoader.getInstance().stop();
        if (viewerConfig != null){
    		viewerConfig.deleteObserver(this);//doesn't matter where we are right now we don't want an update
    	}
    }
    
    /**
     * Starts a fetch for the current config without checking isLoading; isRefresh only changes how
     * the list finishes and whether it scrolls to the top.
     */
    public void loadMore(boolean isRefresh){
    	if (viewerConfig != null){
			new DoFetchPostsTask(isRefresh).execute();
    	}
	}
    
    private void showSubmitActivity(String subreddit){
		Intent myIntent = new Intent(this,SubmitActivity.class);
   		Bundle b = new Bundle();
		b.putString("subreddit",subreddit);
		myIntent.putExtras(b);
		startActivity(myIntent); 
   	}

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case 1:
            if (RedditConstants.LOGGED_IN_USERNAME != null) {
                TextView usernameInput = (TextView) dialog.findViewById(R.id.login_username_input);
                usernameInput.setText(RedditConstants.LOGGED_IN_USERNAME);
            }
            TextView passwordInput = (TextView) dialog.findViewById(R.id.login_password_input);
            passwordInput.setText("");
            break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id){
    	Dialog dialog;
    	switch(id){
    	case 110:
    		ProgressDialog pdialog = new ProgressDialog(this);
    		pdialog.setMessage("Logging in...");
            pdialog.setIndeterminate(true);
            pdialog.setCancelable(true);
            dialog = pdialog;
            break;
    	case 113:
    		ProgressDialog p2dialog = new ProgressDialog(this);
    		p2dialog.setMessage("Loading...");
            p2dialog.setIndeterminate(true);
            p2dialog.setCancelable(true);
            dialog = p2dialog;
            break;
    	case 114:
    		ProgressDialog pd2 = new ProgressDialog(this);
    		pd2.setMessage("Subscribing...");
            pd2.setIndeterminate(true);
            pd2.setCancelable(true);
            dialog = pd2;
            break;
    	case 115:
    		ProgressDialog fetching = new ProgressDialog(this);
    		fetching.setMessage("Loading Posts...");
    		fetching.setIndeterminate(true);
    		fetching.setCancelable(false);
    		dialog = fetching;
    		break;
    	case 1:
            dialog = new LoginDialog(this) {
				@Override
				public void onLoginChosen(String user, String password)
				{
					// removeDialog rather than dismiss, so the next showDialog(1) builds a fresh
					// login dialog.
					PictureListActivity.this.removeDialog(1);
					new DoLoginTask(user, password).execute();
				}
			};
            break;
    	 default:
    		 throw new IllegalArgumentException("Unexpected dialog id " + id);
    	}
    	return dialog;
    }
    
    
    /**
     * Subscribes to the default submission subreddit and, on success, opens the submit screen for
     * it; on failure it logs the error and shows a toast.
     */
    public class DoSubscribeTask extends SubscribeTask {

		public DoSubscribeTask(String mSubreddit, HttpClient client, Context context){
			super(mSubreddit,client,context);
		}
		
		@Override
		public void onPreExecute(){
			showDialog(114);
		}
		
		@Override
		protected Boolean doInBackground(Void... params){
			return super.doInBackground(params);
		}
		
		@Override
		public void onPostExecute(Boolean subscribed){
			super.onPostExecute(subscribed);
			removeDialog(114);
			if (!subscribed){
				Log.d("DoSubscribeTask",mUserError);
				CharSequence text = "You can't post until you subscribe.";
				Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
				toast.show();
			}else{// redirect to submitpost
				showSubmitActivity(RedditConstants.DEFAULT_SUBMISSION_SUBREDDIT);
			}
		}
	}
    
    /**
     * Logs in with the shared client; on success the menu is rebuilt to show the logged-in items,
     * otherwise the task's error is shown.
     */
    private class DoLoginTask extends LoginTask {
		public DoLoginTask(String username, String password) {
			super(username, password, PictureListActivity.this.mClient, PictureListActivity.this.getApplicationContext());
		}

		@Override
		protected void onPreExecute() {
			showDialog(110);
		}

		@SuppressLint("NewApi")
		@Override
		protected void onPostExecute(Boolean success) {
			removeDialog(110);

			if (success) {
				PictureListActivity.this.invalidateOptionsMenu();
				Toast.makeText(PictureListActivity.this, "Logged in as " + _username, Toast.LENGTH_SHORT).show();
			} else {
				FPHelper.showErrorToast(_userError, Toast.LENGTH_LONG, PictureListActivity.this);
			}
		}
	}
    
    /**
     * Fetches the user's subreddits to decide whether uploading can go straight to the default
     * submission subreddit or must first ask to subscribe.
     */
    private class DoGetRedditsTask extends GetRedditsTask{
    	
    	public DoGetRedditsTask(HttpClient client, Context context){
    		super(client,context);
    	}
    	
    	@Override
    	public void onPreExecute(){
    		showDialog(113);
    	}
    	
    	@Override
    	public void onPostExecute(ArrayList<String> reddits){
    		super.onPostExecute(reddits);
    		final String targetSubreddit = RedditConstants.DEFAULT_SUBMISSION_SUBREDDIT;
    		removeDialog(113);
    		// A null list is treated like a list without the target, so the user is asked to
    		// subscribe.
    		if (reddits != null && reddits.contains(targetSubreddit)){
    			showSubmitActivity(targetSubreddit);
    		}else{
    			//ask to subscribe
    			AlertDialog.Builder builder = new AlertDialog.Builder(PictureListActivity.this);
    			builder.setCancelable(false).setTitle("Subscribe to r/" + targetSubreddit)
    					.setMessage("Pictures can only be submited to /r/" + targetSubreddit + " right now. Do you want to subscribe to continue?")
    					.setPositiveButton("OK",new DialogInterface.OnClickListener(){
    						public void onClick(DialogInterface dialog, int id){
    							showDialog(114);
    							new DoSubscribeTask(targetSubreddit,PictureListActivity.this.mClient,getApplicationContext()).execute();
    							dialog.dismiss();
    						}
    					})
    					.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
    						public void onClick(DialogInterface dialog, int id){
    							dialog.cancel();
    						}
    					});
    			AlertDialog alert = builder.create();
    			alert.show();
    		}
    		
    	}
    }
    
    /**
     * Runs FetchPostsTask on the current config, showing the fetch progress dialog, then finishes
     * the list's refresh or load-more state and reports the outcome.
     */
    private class DoFetchPostsTask extends FetchPostsTask {
    	private boolean isRefresh = false;
		public DoFetchPostsTask(boolean isRefresh) {
			// Captures the config at construction time, so the task keeps filling that object even
			// if the field changes later.
			super(PictureListActivity.this.viewerConfig, PictureListActivity.this.mClient, PictureListActivity.this.getApplicationContext());
			this.isRefresh = isRefresh;
		}

		@Override
		protected FetchPostsResult doInBackground(Void... params) {
			// A task cancelled before it starts returns null without fetching.
			if (isCancelled()) {
				return null;
			}
	
			return super.doInBackground(params);
		}
		
		@Override
		public void onPreExecute() {
			showDialog(115);
		}

		@Override
		protected void onPostExecute(FetchPostsResult result) {
			super.onPostExecute(result);

			// The else binds to the inner if, so both completion calls happen only when the list
			// exists; a refresh also scrolls to the top.
			if (picList != null) if (isRefresh) {
				picList.onRefreshComplete();
				picList.setSelection(0);
			} else {
				picList.onLoadMoreComplete();
			}

			removeDialog(115);
			
			// An error message takes priority; otherwise an empty result with hidden posts leads
			// to the NSFW prompt. For example, a page of 25 posts that are all NSFW, with NSFW
			// off, leaves 0 posts and a message saying 25 are hidden.
			if (_userError!= null && _userError.length() > 0) {
				Toast.makeText(PictureListActivity.this, "Failed to fetch posts. Please try again.", Toast.LENGTH_SHORT).show();
			} else if ( _queryConfig.getPosts().size() == 0  && _queryConfig.getNumHiddenPosts() > 0){
				//Only hidden NSFW posts came back, so offer to enable NSFW posts
   		 		AlertDialog.Builder builder = new AlertDialog.Builder(PictureListActivity.this);	
   		 		builder.setCancelable(false).setTitle("Ops, no results")
						.setMessage("There seems to be only nsfw posts in this subreddit. There are " + _queryConfig.getNumHiddenPosts() + " posts hidden. Do you want to enable nsfw posts?")
						.setPositiveButton("Enable NSFW posts",new DialogInterface.OnClickListener(){
							 public void onClick(DialogInterface dialog, int id) {
								 // Turning NSFW on and reloading from the start fetches the page
								 // again with those posts shown.
								 RedditConstants.setEnableNsfw(getApplicationContext(), true);
								 viewerConfig.reload();
								 loadMore(true);
							 }
						})
						.setNegativeButton("No",new DialogInterface.OnClickListener(){
							 public void onClick(DialogInterface dialog, int id){
							   dialog.cancel();
							 }
								});
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
		
		@Override
		protected void onCancelled(){
			if (picList != null)
					picList.onLoadMoreComplete();
		}
	}
    
    /**
     * If the new list is null or shorter than the adapter (for example 10 against 50 after a
     * reload), the adapter is cleared and refilled. If it is longer, the list is passed to
     * addItems without clearing, and equal sizes leave the adapter untouched.
     */
    private void updatePictureAdapter(List<RedditInfo> items){
    	if (items == null || items.size() < pictureAdapter.getCount()){
    		pictureAdapter.clearItems();
			pictureAdapter.addItems(items);
			pictureAdapter.notifyDataSetChanged();
		}else if (items.size() > pictureAdapter.getCount()){
			pictureAdapter.addItems(items);
			pictureAdapter.notifyDataSetChanged();
		}
    }
    
	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		if (viewerConfig != null && viewerConfig.isLoading){
			return;
		}
		
		String listType = null;
		String sortType = null;
		String text = tab.getText().toString().toLowerCase(Locale.getDefault());
		if ("hot".equals(text)){
			listType = "hot";
		}else if ("new".equals(text)){
			listType = "new";
			sortType = "new";
		}else if ("rising".equals(text)){
			listType = "new";
			sortType = "rising";
		}else if ("top".equals(text)){
			showOptionsDialog();
			return;
		}
		if (canRefreshContent && viewerConfig != null){
			if (listType != null){
				if (isUserStatView){
					// User listings take only the listing and time; subreddit listings also take
					// the sort type, which stays null for Hot.
					viewerConfig.setUserSort(listType,"");
				}else{	
					viewerConfig.setSubredditSort(listType, sortType,"");
				}
			}
			loadSubreddit(true);
		}
	}

	
	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		String text = tab.getText().toString().toLowerCase(Locale.getDefault());
		if ("top".equals(text)){
			showOptionsDialog();
		}
	}

	/**
	 * Pre-checks the entry matching the config's current time value, using -1 (none checked) when
	 * it is unset or unknown; picking, say, index 2 sets top/"week" and reloads.
	 */
	private void showOptionsDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final CharSequence[] items = {"Hour", "Today", "Week", "Month", "Year", "All Time"};
        int idx = -1;
        if ("hour".equals(viewerConfig.time)){
        	idx = 0;
        }else if ("today".equals(viewerConfig.time)){
        	idx = 1;
        }else if ("week".equals(viewerConfig.time)){
        	idx = 2;
        }else if ("month".equals(viewerConfig.time)){
        	idx = 3;
        }else if ("year".equals(viewerConfig.time)){
        	idx = 4;
        }else if ("all".equals(viewerConfig.time)){
        	idx = 5;
        }
        builder.setSingleChoiceItems(items, idx, new DialogInterface.OnClickListener(){
        	public void onClick(DialogInterface dialog, int selected){
        		String selection = "hour";
        		switch(selected){
        		  case 0 : selection = "hour"; break;
        		  case 1 : selection = "today"; break;
        		  case 2 : selection = "week"; break;
        		  case 3 : selection = "month"; break;
        		  case 4 : selection = "year"; break;
        		  case 5 : selection = "all"; break;
        		}
        		if (isUserStatView){
        			viewerConfig.setUserSort("top",selection);
        		}else{
        			viewerConfig.setSubredditSort("top","",selection);
        		}
        		PictureListActivity.this.loadSubreddit(true);
                dialog.dismiss();
        	}
        });
        final AlertDialog alert = builder.create();
        alert.show();
   }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		bp.handleActivityResult(requestCode, resultCode, data);
		if (requestCode == SELECT_POST_FROM_LIST && resultCode == RESULT_OK){
			if (picList != null)
			picList.setSelection(data.getIntExtra("index", 0));
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		if (observable instanceof FetchPostsConfig){
			if (pictureAdapter != null)
			updatePictureAdapter(((FetchPostsConfig)observable).getPosts());
		}
		
	}

	@Override
	public void onProUpgradeSet(boolean on) {
	}
	
}
