/*
 * Shows the URL from the "url" extra in a WebView with its own Prev/Next history, kept as two
 * stacks around currentLink instead of using WebView history. A link followed inside the page is
 * caught by MyWebViewClient, which pushes the old link onto previousLinks and clears nextLinks.
 * The Prev and Next buttons move links between the stacks, reload, and relabel themselves with the
 * stack sizes. When isLinkToRedditRules is set, each page stays hidden while it loads and then has
 * injected scripts reduce it to the subreddit title box. A reddit session cookie is set when one
 * is known, and Pro users have the ad view hidden.
 */
package com.obtavo.redditpics;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.ads.AdView;

import java.lang.reflect.InvocationTargetException;
import java.util.Stack;

public class WebViewActivity extends Activity {
	
	private WebView webView;
	
	/**
	 * currentLink is never on either stack: previousLinks holds the pages before it, and nextLinks
	 * holds the pages left behind by pressing Prev.
	 */
	private Stack<String> previousLinks = new Stack<String>();		
	private String currentLink = null;
	/**
	 * Set from the intent; it switches on the hide-then-strip handling in MyWebViewClient.
	 */
	private boolean isLinkToRedditRules = false;
	private Stack<String> nextLinks = new Stack<String>();		
	private CookieManager cookieManager;
	
	private Button doneButton;
	private Button reloadButton;
	private Button nextButton;
	private Button prevButton;
	
	
    /**
     * Kept so the anonymous WebChromeClient can drive this activity's progress bars.
     */
    final Activity activity = this;
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Both progress features must be requested before setContentView.
        this.requestWindowFeature( Window.FEATURE_INDETERMINATE_PROGRESS );
    	this.getWindow().requestFeature( Window.FEATURE_PROGRESS );
    	
        setContentView(R.layout.webview);
        
        this.setProgressBarIndeterminateVisibility(true);
        this.setProgressBarVisibility(true);
        
        final Bundle extras = getIntent().getExtras();
        currentLink = extras.getString("url");
        isLinkToRedditRules = extras.getBoolean("isLinkToRedditRules");
        
        
        webView = (WebView) this.findViewById(R.id.webview);
        webView.requestFocus(View.FOCUS_DOWN);
        checkAds();

        WebSettings settings = webView.getSettings();
        settings.setBuiltInZoomControls(true);
        settings.setDomStorageEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        
        webView.setWebViewClient(new MyWebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
        	   public void onProgressChanged(WebView view, int progress)
        	   {
        	     // WebView progress runs from 0 to 100, while the window progress bar runs from 0
        	     // to 10000, so 50 becomes 5000.
        	     activity.setProgress(progress * 100);
        	
        	     // hide the progress bars once loading completes
        	     if(progress == 100) {
        	    	activity.setProgressBarIndeterminateVisibility(false); 
        	    	activity.setProgressBarVisibility(false);
        	     }
        	     else
        	     {
        	    	 activity.setProgressBarIndeterminateVisibility(true); 
        	    	 activity.setProgressBarVisibility(true); 
        	     }
        	   }
        	});
        
        
        // get the nice done button and add a click listener
        doneButton = (Button) findViewById(R.id.done_button);
        doneButton.setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View view) {
                setResult(RESULT_OK);
                
                finish();
            }
        });
        
        reloadButton = (Button) findViewById(R.id.reload_button);
        reloadButton.setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View view) {
            	webView.loadUrl(currentLink);
            }
        });
        
        
        // next and previous link buttons
        nextButton = (Button) findViewById(R.id.next_button);
        prevButton = (Button) findViewById(R.id.prev_button);
        
        nextButton.setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View view) {
            	// Example: with prev [A], current B and next [C], Next makes prev [A, B], current
            	// C and next empty. With an empty next stack only the labels are refreshed.
            	if (nextLinks.size() > 0)
        		{
            		previousLinks.push(currentLink);
        			
        			currentLink = nextLinks.pop();
        			
        			webView.loadUrl(currentLink);
        			
        		}
            	WebViewActivity.this.setNextPrevButtons();
            }
        });
        
        prevButton.setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View view) {
            	// The mirror of Next: with prev [A] and current B, Prev makes next [B] and current
            	// A.
            	if (previousLinks.size() > 0)
        		{
            		nextLinks.push(currentLink);
        			
        			currentLink = previousLinks.pop();
        			
        			webView.loadUrl(currentLink);
        			
        			
        		}
            	WebViewActivity.this.setNextPrevButtons();
            }
        });
        
        setNextPrevButtons();
              
		//init cookies
		CookieSyncManager.createInstance(this);
		cookieManager = CookieManager.getInstance();
		
        if (RedditConstants.REDDIT_SESSION_COOKIE_STRING != null) {

			cookieManager.setCookie("www.reddit.com",
					"reddit_session=" + RedditConstants.REDDIT_SESSION_COOKIE_STRING);
			CookieSyncManager.getInstance().sync();
		}
        
        // On recreation the WebView restores its own state, but the link stacks start empty and
        // currentLink is read from the extras again.
        if (savedInstanceState != null)
        {
            webView.restoreState(savedInstanceState);
        }
        else
        {
            webView.loadUrl(currentLink);
        }
        
        //set focus to enable smooth scroll with mousecursor
        webView.setOnTouchListener(new View.OnTouchListener() 
        {
            // Returning false lets the WebView still handle every touch; the listener only makes
            // sure the view has focus.
            public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
             case MotionEvent.ACTION_DOWN:
             case MotionEvent.ACTION_UP:
             if (!v.hasFocus()) {
               v.requestFocus();
             }
             break;
            }
            return false;
            }
        });
        
    }
	
	/**
	 * Each button is enabled only when its stack is non-empty and shows the stack size, for
	 * example "Prev(2)".
	 */
	private void setNextPrevButtons()
	{
		boolean prevEnabled = previousLinks.size() > 0;
		boolean nextEnabled = nextLinks.size() > 0;
		
		prevButton.setEnabled(prevEnabled);
		
		if (prevEnabled)
			prevButton.setText("Prev(" + previousLinks.size() +")");
		else
			prevButton.setText("Prev");
		
		if (nextEnabled)
			nextButton.setText("Next("+nextLinks.size()+")");
		else
			nextButton.setText("Next");
		
		nextButton.setEnabled(nextEnabled);
	}
	
    @Override
    public void onResume() {
    	super.onResume();
    	checkAds();
        CookieSyncManager.getInstance().startSync();

        // call webView.onResume via reflection, as onPause pauses it
        try {
            // WebView.onResume is looked up by reflection, and any failure is ignored, so the
            // resume step is skipped wherever the method cannot be called.
            Class.forName("android.webkit.WebView").getMethod("onResume", (Class[]) null).invoke(webView, (Object[]) null);
        } catch (ClassNotFoundException cnfe) {}
          catch (NoSuchMethodException nsme) {}
          catch (InvocationTargetException ite) {}
          catch (IllegalAccessException iae) {}
    }
	
    @Override
    public void onPause() {
    	super.onPause();

    	CookieSyncManager.getInstance().stopSync();
    	
        // call webView.onPause via reflection, ignoring any failure
        try {
            Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null).invoke(webView, (Object[]) null);
        } catch (ClassNotFoundException cnfe) {}
          catch (NoSuchMethodException nsme) {}
          catch (InvocationTargetException ite) {}
          catch (IllegalAccessException iae) {}
    }
	
	@Override
    public void onDestroy() {
		super.onDestroy();
		
	    // The WebView is detached from its layout and cleared before destroy, and the field is
	    // then set to null.
	    webView.setVisibility(View.GONE);
	    LinearLayout layout = (LinearLayout) findViewById(R.id.webviewLinearLayout);
	    layout.removeView(webView);
	    webView.removeAllViews();
	    webView.clearHistory();
	    webView.destroy();     
        webView=null;
    
    }
	
	@Override
	public void onSaveInstanceState (Bundle outState)
	{
	   // Only the WebView's state is saved; onCreate restores it.
	   webView.saveState(outState);
	}

	/**
	 * Only hides and disables the ad view for Pro users. For everyone else the layout is left
	 * unchanged.
	 */
	private void checkAds()
	{
		if (RedditConstants.hasProUpgrade())
		{
			 AdView adView = (AdView)this.findViewById(R.id.adView);
		        
		        if (adView != null)
		        {
		        	adView.setVisibility(View.GONE);
		        	adView.setEnabled(false);
		        }
		}
	}
	
	private class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean res = false;
			
			// A link equal to currentLink (case ignored) is left for the WebView to load itself.
			// Any other link is loaded here and recorded: with current A, clicking B pushes A,
			// sets current to B and clears nextLinks, just as a browser drops forward history.
			if (url.equalsIgnoreCase(currentLink))
				res = false;
			else {
				
					view.loadUrl(url);
					
					previousLinks.push(currentLink);
					
					currentLink = url;
					
					nextLinks.clear();
					
					WebViewActivity.this.setNextPrevButtons();
					
					res = true;
					
			}
			
			return res;
		}
		@Override
	    public void onPageStarted(WebView view, String url, Bitmap favicon) {

	        // hide the page until the rules have been extracted
	        if (isLinkToRedditRules)
	        	 view.setVisibility(View.GONE);
	    }
		@Override
		  public void onPageFinished(WebView view, String url) {
		    
		    
			//sync cookie
			CookieSyncManager.getInstance().sync();
			
		    //this will change transparent background to white background
		     view.setBackgroundColor(Color.WHITE);
		   
		    if (isLinkToRedditRules)
		    {
			    // These scripts use the page's own `$`. They remove the subreddit stylesheet,
			    // replace the viewport meta with a fixed-scale one, and, if a .titlebox exists,
			    // empty the body except for that box with its footer, toggle and tagline removed.
			    view.loadUrl("javascript: $('link[title=applied_subreddit_stylesheet]').remove();");
			    view.loadUrl("javascript: $('meta[name=viewport]').remove();");
			    view.loadUrl("javascript: $('head').append($('<meta>').attr({ name:'viewport', content:'user-scalable=no,width=100%,initial-scale=1.0,minimum-scale=1.0,maximum-scale=1.0' }));");
			    view.loadUrl("javascript: (function() {  var $titleBox = $('.titlebox');  $titleBox.find('.bottom').remove();  $titleBox.find('.toggle').remove();  $titleBox.find('.tagline').remove();  $titleBox.css('padding', '10px');  if ($titleBox.length > 0) {    $('body').empty().append($titleBox);  }})();");
			    
			    // Shows the page again once the scripts have been queued.
			    view.setVisibility(View.VISIBLE);
		    }
		  }
	}
}
