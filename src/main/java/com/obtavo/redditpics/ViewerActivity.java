/*
 * Hosts a swipeable image viewer that concrete subclasses complete by calling setAdapter with
 * their adapter and by implementing onPageSelected; the activity supplies the chrome, the
 * lifecycle and the saving of images. The current page index and the title come from the launching
 * intent, or from saved state when the activity is recreated, and selectPage keeps the index in
 * step with swipes. The Pro upgrade status from RedditConstants decides several things: whether
 * ads show, whether the download button saves or opens an upgrade dialog, whether the side-tap
 * buttons and the upgrade menu item appear, and whether tapping a photo reveals the upgrade
 * button. Images are saved by the DoSaveImage background task, which shows a progress dialog while
 * it runs.
 */
package com.obtavo.redditpics;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.flurry.android.FlurryAgent;
import com.obtavo.core.FPHelper;
import com.obtavo.core.FileUtils;
import com.obtavo.core.photo.CustomViewPager;
import com.obtavo.core.photo.GifBytePhoto;
import com.obtavo.core.photo.IPhotoViewAdapterItem;
import com.obtavo.core.photo.PhotoViewerAdapter;
import com.obtavo.core.photo.imageloader.IPhotoLoader;
import com.obtavo.redditpics.reddit.FPHttpClient;
import com.cysario.adlib.AdView;
import com.sbstrm.appirater.Appirater;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.apache.http.client.HttpClient;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * T is the item type of the PhotoViewerAdapter, so each subclass chooses what a page holds.
 */
public abstract class ViewerActivity<T> extends SherlockFragmentActivity implements IFPBillingHandler {
	
	/**
	 * Used as the log tag when DoSaveImage fails while writing an image.
	 */
	private static String TAG = "ViewerActivity";
	
	public Button upgradeBtn;
	public Button nextBtn;
	public Button previousBtn;
	
	protected String title;
	/**
	 * Page shown in the pager: read in onCreate, updated by selectPage on every swipe, and written
	 * back in onSaveInstanceState.
	 */
	protected int index = 0;
	protected AdView adView;
	protected CustomViewPager imagePager;
	protected PhotoViewerAdapter<T> adapter;
	/**
	 * Passed to RedditConstants.loadPreferences in both onCreate and onResume.
	 */
	protected final HttpClient mClient = FPHttpClient.getGzipHttpClient();
	public BillingProcessor bp;
	/**
	 * Item id matched in onMenuItemSelected; it is offset from Menu.FIRST.
	 */
	private static final int MENU_SHOW_PRO_UPGRADE_ACTION_BAR = Menu.FIRST + 9; 
	
	/**
	 * Runs from both onCreateOptionsMenu and onPrepareOptionsMenu. The upgrade item is added only
	 * while the menu is empty, so repeated prepare calls don't stack duplicates. Once Pro is set,
	 * the menu is cleared so the item vanishes on the next prepare.
	 */
	private void createMenu(Menu menu)
	{		
			boolean hasUpgrade = false;
			if (RedditConstants.hasProUpgrade()){
				hasUpgrade = true;
			}
			
			MenuItem upgradeItem = null;
			
			if (hasUpgrade != true){
				
				if (menu.size() == 0){
					upgradeItem = menu.add(Menu.NONE,MENU_SHOW_PRO_UPGRADE_ACTION_BAR,1,"Upgrade to Pro");
				
					upgradeItem.setTitle("Upgrade to Pro");
					upgradeItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				}
		    }
			else
			{
				menu.clear();
			}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		createMenu(menu);
		return true;
    }
	
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		createMenu(menu);
		return true;
	}
	
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) { 
        // The result of super is ignored, and true is returned for every item, handled or not; the
        // home (up) button simply finishes the activity.
        super.onMenuItemSelected(featureId, item); 
        int itemId = item.getItemId();
        switch(itemId){
        case MENU_SHOW_PRO_UPGRADE_ACTION_BAR:
            	RedditConstants.showUpgradeDialog(this,this.bp);
            	break;
        case android.R.id.home:
            this.finish();
        	break;
        }
        return true;
    }
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	  
      // The theme and the overlay feature must be set before super.onCreate and setContentView.
      // Window features requested after the content is set are rejected.
      setTheme(R.style.AppTheme);
      // overlay the action bar on top of the content
	  this.requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
	  
	  super.onCreate(savedInstanceState);
	  
	  // init the Cookie Manager
	  CookieSyncManager.createInstance(getApplicationContext());
	  
	  // load up the preferences and let's go
	  RedditConstants.loadPreferences(this, mClient);

	  // set progress bar before setting content view
	  this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
	  // initialize the image viewer
	  setContentView(R.layout.activity_image_viewer);
	  // set the product info before loading up the ad view
	  AdView.setProductInfo(this,"redditpicshd");
	  // load up the ad view
	  adView = (AdView)this.findViewById(R.id.adView);
	  if (adView != null)
		  adView.setPlacementId("global");

	  // The shared image loader must be ready before any adapter page tries to load a photo.
	  Application.InitializeImageLoader();
	  
	  //Check if rateme is kept in check!
	  Appirater.appLaunched(this);
	  
      //IN app billing
	  bp = new BillingProcessor(ViewerActivity.this);
	  // The handler receives the billing processor and the activity, and reports purchases back
	  // through onProUpgradeSet.
	  bp.setBillingHandler(new FPBillingHandler(this, bp));
	    
	  // main image pager view
	  imagePager = (CustomViewPager) findViewById(R.id.imageViewPager);
	  // Saved state wins over the intent, so a recreated activity returns to the last page viewed,
	  // not the page it was launched on. A fresh launch needs "title" and "index" extras.
	  if (savedInstanceState != null)
	  {
		  title = savedInstanceState.getString("title");
		  index = savedInstanceState.getInt("index");
	  }
	  else
	  {
		  Bundle extras = getIntent().getExtras();
	      title = extras.getString("title");
	      // where to start
		  index = extras.getInt("index");
	  }
	  
	  RelativeLayout imageDescription = (RelativeLayout) findViewById(R.id.imageTextLayout);
	  
	  upgradeBtn = (Button) findViewById(R.id.btnUpgrade);
	  nextBtn = (Button) findViewById(R.id.btnNext);
	  previousBtn = (Button) findViewById(R.id.btnPrevious);
	  
	  // The side-tap buttons stay visible only if the user has Pro and has also enabled side tap
	  // in preferences.
	  if (!RedditConstants.hasProUpgrade() || !RedditConstants.getEnableSideTap(getApplicationContext()))
	  {
		  nextBtn.setVisibility(View.GONE);
		  previousBtn.setVisibility(View.GONE);
	  }
	    
	  // bind buttonclick to upgrade button
	  this.upgradeBtn.setOnClickListener(new View.OnClickListener() {
	     
		  public void onClick(View v) {
			  RedditConstants.showUpgradeDialog(ViewerActivity.this,bp);
		  } 
	  });
	  
	  // bind button click to next button
	  this.nextBtn.setOnClickListener( new View.OnClickListener() {
		 	  public void onClick(View v) {
	    		imagePager.setCurrentItem(imagePager.getCurrentItem() + 1);
		  } 
	  });
	  
	  // bind button click to previous button
	  this.previousBtn.setOnClickListener( new View.OnClickListener() { 
			  public void onClick(View v) {
		    	imagePager.setCurrentItem(imagePager.getCurrentItem() - 1);
		    	
		  } 
	});
	  
	  // allow description to be hidden
	 if (imageDescription != null)
		 imageDescription.setOnClickListener(new View.OnClickListener() { 
			 // A tap hides the caption. It comes back through showDescription the next time a
			 // photo tap shows the action bar again.
			 public void onClick(View v) {
			 	// hide the description
			 	v.setVisibility(View.GONE);
			 	// show toast msg 
				showToast("Caption Hidden\n Tap to unhide");
		 	} 
		 });
	  
	 ActionBar actionBar = getSupportActionBar();
	 actionBar.setTitle(title);
	 actionBar.setDisplayHomeAsUpEnabled(true);
	 actionBar.setHomeButtonEnabled(true);
	 // "#AA000000" is black with partial alpha, so photos show through the overlaid action bar.
	 actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#AA000000")));
	 actionBar.setStackedBackgroundDrawable(new ColorDrawable(Color.parseColor("#AA000000")));
	}
	
	/**
	 * Call this only after onCreate has set the content view, because both bind methods look up
	 * their buttons by id.
	 */
	public void bindButtons()
	{
		// bind save/download button
		bindDownloadButton();
		// bind forward button
		bindForwardButton();
	}
	
	/**
	 * Fires onPageSelected once for the stored index, so the subclass can set up the first page
	 * even though no swipe has happened. The listener then sends each later swipe through
	 * selectPage, which keeps index current.
	 */
	private void initImagePager(int i)
	{
		// init to initial page position
		onPageSelected(index);
		// update page on page change
		imagePager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			public void onPageScrollStateChanged(int state) {
				
			}

			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}

			public void onPageSelected(int i) {
				selectPage(i);
			}
		});
	}
	
	public PhotoViewerAdapter<T> getAdapter() {
		return adapter;
	}

	/**
	 * Installs the adapter and jumps to page i, then registers the photo tap toggle and starts the
	 * page tracking through initImagePager. The imagePager lookup in onCreate must already have
	 * run, or the pager is skipped and only the field is set.
	 */
	public void setAdapter(PhotoViewerAdapter<T> imageViewAdapter, int i) {
		
		if (imagePager != null)
		{
			imagePager.setAdapter(imageViewAdapter);
			imagePager.setCurrentItem(i);
		}
		
		adapter = imageViewAdapter;
		
		adapter
			.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener(){
				
				// Each tap flips the chrome. With the action bar showing, a tap hides the bar and
				// the action layout, and shows the upgrade button for non-Pro users. The next tap
				// restores the bar, the layout and the caption, and hides the upgrade button.
				public void onViewTap(View view, float x, float y) {
					
					ActionBar actionBar = getSupportActionBar();
					RelativeLayout actionLayout = (RelativeLayout) findViewById(R.id.imageActionLayout);
					boolean showUpgrade = false;
					
					if (!RedditConstants.hasProUpgrade())
					{
						showUpgrade = true;
					}
					
					if (actionBar.isShowing()) {
						
						if (showUpgrade){
							upgradeBtn.setVisibility(View.VISIBLE);
						}
						actionBar.hide();
						actionLayout.setVisibility(View.GONE);
					} else {
						actionBar.show();
						actionLayout.setVisibility(View.VISIBLE);
						showDescription();
						upgradeBtn.setVisibility(View.GONE);
					}
				}
			});
		
		initImagePager(index);
	}
	
	/**
	 * show next image
	 */
	public void bindForwardButton()
	{
		// bind button click to forward button
		ImageButton forwardButton = (ImageButton) findViewById(R.id.imageForwardButton);
		forwardButton.setOnClickListener(new View.OnClickListener() { 
	    public void onClick(View v) {
	    	imagePager.setCurrentItem(imagePager.getCurrentItem() + 1);
	    } 
	});	
	}
	
	/**
	 * save an image
	 */
	public void bindDownloadButton()
	{
		// bind button click to save button
		ImageButton downloadButton = (ImageButton) findViewById(R.id.imageDownloadButton);
		downloadButton.setOnClickListener(new View.OnClickListener() { 
	    public void onClick(View v) {
	    	onDownloadImage();
	    	} 
	});	
	}
	    
		/**
		 * action executed on save button click
		 */
		public void onDownloadImage() {
			
			if (RedditConstants.hasProUpgrade()){
					// get image pager, adapter and url
					if (imagePager != null) {
						int idx = imagePager.getCurrentItem();
						IPhotoViewAdapterItem<T> item = adapter.getItem(idx);
						if (item != null) {
							String imageUrl = item.getLargeImageUrl();
							if (imageUrl == null)
								imageUrl = item.getImageUrl();
							// start save image 
							if (imageUrl != null) {
								// The progress dialog opens before the task starts. onPostExecute
								// removes it whether the save succeeded or failed.
								showDialog(DIALOG_SAVE_IMAGE);
								new DoSaveImage(imageUrl).execute();
							}
						} else {
							FPHelper.showErrorToast("Oops, there was an issue downloading the image.", Toast.LENGTH_LONG, getBaseContext());
						}
					}
		   }
	       else{
			
	    	    FlurryAgent.logEvent("NonPro-Download Attempted");
	    	   
				RedditConstants.showUpgradeDialog(ViewerActivity.this,bp,RedditConstants.PRO_SAVE_IMAGE_DESCRIPTION);
			  
			}
	   }

		/**
		 * dialog constants
		 */
		protected static final int DIALOG_SAVE_IMAGE = 116; 
		
		/**
		 * create progress dialog
		 */
		@Override
		protected Dialog onCreateDialog(int id) {
			// The ProgressDialog is built only when super gives no dialog for this id.
			Dialog dialog = super.onCreateDialog(id);
			if (dialog == null) {
				switch (id) {
				case DIALOG_SAVE_IMAGE:
					ProgressDialog pdialog = new ProgressDialog(this);
					pdialog.setMessage("Saving Image...");
					pdialog.setIndeterminate(true);
					pdialog.setCancelable(true);
					dialog = pdialog;
					break;
				}
			}
			return dialog;
		}	
		
		/**
		 * save an image in the background, off the UI thread
		 */
		public class DoSaveImage extends AsyncTask<Void, String, Boolean> {
			
			private GifBytePhoto gif;
			
			private String url;
			
			public String mError = null;
			
			public DoSaveImage(GifBytePhoto item) {
				gif = item;
			}
			
			public DoSaveImage(String url) {
				this.url = url;
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				boolean result = false;
				try {
					String fullPath = Environment
							.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
							+ File.separator
							+ "RedditPics"+ File.separator;
					
					File redditPicDir = new File(fullPath);
					// check if the dir exists and create if it doesn't
					if (!redditPicDir.exists())
						new File(fullPath).mkdirs();

					// find the first unused file name
					int i = 0;

					// The file extension comes from the mode and the URL. A gif object or a URL
					// ending in ".gif" gives ".gif", a URL ending in ".mp4" gives ".mp4", and
					// anything else, such as ".png", gives ".jpeg".
					String extention = ".jpeg";
					if (gif != null || url.endsWith(".gif"))
						extention = ".gif";
					else if (url != null && url.endsWith(".mp4"))
						extention = ".mp4";
					
					// Probes picture_0, picture_1 and so on; if picture_0 and picture_1 already
					// exist, i ends at 2 and picture_2 is written.
					File f = new File(fullPath+ "picture_" + i+extention);
					while (f.exists())
						f = new File(fullPath + "picture_" + (++i) + extention);
					// open up the file
					f = new File(fullPath + "picture_" + i + extention);
					FileOutputStream fout = new FileOutputStream(f);

					try {

						if (gif != null) {
							fout.write(gif.getData());
							result = true;
						}
						else {
							URL tmp = new URL(url);
							InputStream is = tmp.openStream();

							byte[] buff = new byte[1024];
							boolean done = false;
							int read = 0;

							// Copies in chunks of up to 1024 bytes until read returns -1 at the
							// end of the stream.
							while (!done) {
								read = is.read(buff, 0, buff.length);
								if (read < 0)
									done = true;
								else {
									fout.write(buff, 0, read);
								}
							}
							is.close();
							result = true;
						}
					} catch (Exception ex) {
						// A failed copy is logged and result stays false. The finally block still
						// closes the file and adds it to the gallery only on success.
						Log.e(TAG, ex.getMessage());
					}
					finally {
						fout.close();
						if (result)
							FileUtils.galleryAddPic(getBaseContext(), f.getAbsolutePath());
					}
				} catch (Exception e) {
					result = false;
					e.printStackTrace();
				}

				return result;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// The message says "Gif" or "Image" depending on the mode the task was built with.
				String txt = (gif == null ? "Image" : "Gif") +" save to your gallery into RedditPic folder!";
				if (!result)
					txt = "Failed to download and save image.";

				showToast(txt);
				// removeDialog discards the managed dialog, so the next save gets a fresh one from
				// onCreateDialog.
				removeDialog(DIALOG_SAVE_IMAGE);
				
			}
		}
	
	/**
	 * when page is selected abstract method to be overridden
	 * @param position
	 */
	public abstract void onPageSelected(int position);

	/**
	 * page change set the i from outside
	 * @param i index
	 */
	public void selectPage(int i)
	{ 
		index = i;
		onPageSelected(i);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The local index shadows the field. Setting the pager back to its own current item keeps
		// the same page after a rotation.
		int index = imagePager.getCurrentItem();
		imagePager.setCurrentItem(index);
	}
	
    /**
     * Ads, the active photo view and cookie syncing are paused, and preferences are saved, before
     * the base class pauses.
     */
    @Override
    protected void onPause() {
    	// pause ad
        if (this.adView != null)
        	this.adView.pause();

        // save the preferences since activity is pausing
        if (this != null) {
			RedditConstants.savePreferences(this);
		}
        // pause the active view
        if  (adapter != null)
        	adapter.stopActiveView();
        // stop cookie
    	CookieSyncManager.getInstance().stopSync();
    	// call base pause
    	super.onPause();
    }
    
    @Override
    protected void onStop()
    {
     	// Stops the shared photo loader once the activity is no longer visible.
     	if (IPhotoLoader.getInstance() != null)
    	   IPhotoLoader.getInstance().stop();
    	
     	AdView.stopActivity(this);
     	
        // A Flurry session is closed only when an API key is configured, matching the open in
        // onStart.
        if (RedditConstants.getFlurryApiKey() != null)
           FlurryAgent.onEndSession(getApplicationContext());

    	super.onStop();
    }
    
    @Override
    public void onStart()
    {
     	// Applies the Pro status to the ad view each time the activity becomes visible.
     	AdView.startActivity(this);
     	setAdViewState();
      
        if (RedditConstants.getFlurryApiKey() != null)
          FlurryAgent.onStartSession(getApplicationContext(), RedditConstants.getFlurryApiKey());
    	super.onStart();
    }

    @Override
    public void onResume() {
        // resume ad
        if (adView != null) {
        	setAdViewState();
        }
        // resume cookie
        CookieSyncManager.getInstance().startSync();
    	// load up the preferences and let's go
    	RedditConstants.loadPreferences(this, mClient);
        
    	// resume the view 
    	if  (adapter != null)
        	adapter.startActiveView();
    	
    	super.onResume();
    }

    /**
     * Pro users get a hidden, paused ad view; everyone else gets a visible, running one. It is
     * also called from onProUpgradeSet, so ads disappear as soon as a purchase is reported.
     */
    private void setAdViewState()
    {
    	if (RedditConstants.hasProUpgrade()) {
    		adView.setVisibility(View.GONE);
    		adView.pause();	
    	} 
    	else{
    		adView.setVisibility(View.VISIBLE);
    		adView.resume();	
    	}
    }
    
    /**
     * The billing processor is released here; it was created in onCreate.
     */
    @Override
    public void onDestroy() {   	
    	// stop the photoloder to stop threads
     	if (IPhotoLoader.getInstance() != null)
    	   IPhotoLoader.getInstance().stop();
     	
        if (adView != null)
          adView.destroy();
        
        if (bp != null)
          bp.release();
              
     	// destroy parent
    	super.onDestroy();
    }

	public void showDescription() {
		((RelativeLayout) findViewById(R.id.imageTextLayout)).setVisibility(View.VISIBLE);
	}
	
	/**
	 * Writes index and title under the same keys that onCreate reads back.
	 */
	@Override
	protected void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);
		bundle.putInt("index", index);
		bundle.putString("title", title);
	}
	
	/*
	 * show popup messages
	 */
	private void showToast(String msg) {
		// DoSaveImage may finish after the user has left the activity, so no toast is shown once
		// the activity is finishing.
		if (!this.isFinishing()) {
			Toast toast = Toast.makeText(ViewerActivity.this, msg, Toast.LENGTH_SHORT);
			
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			toast.show();
		}
	}
	
	@Override
	protected void onActivityResult(int reqCode, int resultcode, Intent data) {
		// The billing processor must see the result first so that a purchase flow started by the
		// upgrade dialog can complete.
		bp.handleActivityResult(reqCode, resultcode, data);
		super.onActivityResult(reqCode, resultcode, data);
	}

	/**
	 * Called by the billing handler when the Pro status changes.
	 */
	@Override
	public void onProUpgradeSet(boolean value) {
        setAdViewState();	
	}
}
