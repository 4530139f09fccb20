/*
 * Decides at app launch whether to ask a server for a cross-promotion listing, then shows that
 * listing in a dialog. appLaunched reads counters and timestamps from a per-package
 * SharedPreferences file, applies the two-hour waits and records the attempt. It then starts
 * FetchCrossPromoteConfigTask with a query URL built by constructAdUrl. The task fetches and
 * parses JSON off the main thread, caches the listing in AD, and calls showAdDialog on the main
 * thread. The dialog's buttons write clicks and the show time back into the same preferences, and
 * the shared promoter instance keeps the cached ad and the open dialog.
 */
package com.obtavo.core.ad;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.obtavo.core.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class FPCrossPromoter {
	
	public static final String TAG = "FPCrossPromoter";
	public static final String FPCrossPromoterDefaultInstructionsURL = "https://promo.example";
	public static final long FPCrossPromoterDefaultWaitTimeSinceFirstUse = 1000 * 60 * 2; //2 minutes
	public static final long FPCrossPromoterDefaultWaitTimeSinceLastCrossPromotion = 1000 * 60 * 60 * 2; //2 hours
	public static final long FPCrossPromoterDefaultReuseAdTime = 1000 * 60 * 15; //15 mins
	
	public static final FPCrossPromoter promoter = new FPCrossPromoter();
	
	/**
	 * Last parsed listing. The background task writes it, and appLaunched reuses it within
	 * FPCrossPromoterDefaultReuseAdTime of the last attempt.
	 */
	private Ad AD = null;
	/**
	 * Dialog now on screen, kept so that close() or the next showAdDialog can dismiss it first.
	 */
	private AlertDialog _dialog = null;
	
	public void close() {
		// Any exception thrown while dismissing is ignored.
		try{
			if( _dialog != null) {
				_dialog.dismiss();
				_dialog = null;
			}
		} catch(Exception ex) {}
	}
	
	public void appLaunched(final Context mContext, boolean hasUpgraded) {
		// Any nonzero test_mode bypasses the dontshow flag and both two-hour waits. A resource
		// that is not an integer makes parseInt throw NumberFormatException.
		int testMode = Integer.parseInt( mContext.getString( R.string.test_mode ) );
		final SharedPreferences prefs = mContext.getSharedPreferences( mContext.getPackageName() + ".crossPromoter", Context.MODE_PRIVATE );
		// Outside test mode, a stored dontshow of true ends the call before any network work.
		if( testMode == 0 && prefs.getBoolean("dontshow", false)) 
			return; //User has requested not to show
		
		final SharedPreferences.Editor editor = prefs.edit();
		long shown_count = prefs.getLong("shown_count", 0);
		long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
		long date_lastShown = prefs.getLong("date_lastShown", 0); 
		long last_attempted = prefs.getLong("last_attempted", 0);
		
		//Wait FPCrossPromoterDefaultWaitTimeSinceLastCrossPromotion since the last promotion was shown and since the last attempt
		//In test mode, ignore this.
		long currentTime = System.currentTimeMillis();
		// The comparison is >=, so a promotion shown at 10:00 blocks every launch up to and
		// including exactly 12:00.
		if((testMode == 0 && (date_lastShown + FPCrossPromoterDefaultWaitTimeSinceLastCrossPromotion) >= currentTime)) return;
		// last_attempted is stamped before every fetch, whether or not an ad arrives, so a failed
		// fetch also starts a two-hour wait.
		if((testMode == 0 && (last_attempted + FPCrossPromoterDefaultWaitTimeSinceLastCrossPromotion) >= currentTime)) return;
		
		// Outside test mode this branch is never reached. An attempt less than 15 minutes old is
		// also less than two hours old, so the check above has already returned.
		if( AD != null && (last_attempted + FPCrossPromoterDefaultReuseAdTime) >= currentTime) {
			showAdDialog( prefs, mContext, AD );
			return;
		}
		
		long yesClicks = prefs.getLong("yes_clicks", 0);
		long noClicks = prefs.getLong("no_clicks", 0);
		String lastShown_addID = prefs.getString("lastShown_addID", "");
		
		// These defaults are kept if the package lookup fails.
		int appVersionCode = 0;
		String appID = "";
		String appVersionName = "";
		try {
			PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);	
			
			appVersionCode = packageInfo.versionCode;
			appID = packageInfo.packageName;
			appVersionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {}
		
		
		// Stamped only once, while the stored value is still 0.
		if(date_firstLaunch==0) {
			date_firstLaunch = System.currentTimeMillis();
			editor.putLong("date_firstlaunch", date_firstLaunch);
			editor.commit();
		}
		// Committed before the request starts, so a relaunch during the wait window returns early
		// instead of fetching again.
		editor.putLong("last_attempted", System.currentTimeMillis()); //Store the time we last checked
		editor.commit();
		FetchCrossPromoteConfigTask task = new FetchCrossPromoteConfigTask(
					prefs,
					mContext,
					constructAdUrl( appID, appVersionCode, appVersionName, date_lastShown, lastShown_addID, shown_count, yesClicks, noClicks, hasUpgraded));
			task.execute();
	}
	
	/**
	 * Each string is URL-encoded with the platform default charset, and numbers are inserted as
	 * plain decimals. For example, id com.a.b, version 3, name 1.0, last ad abc and all counts 0
	 * give
	 * ?id=com.a.b&ver=3&verName=1.0&lastAdTime=0&lastAdID=abc&launches=0&yes=0&no=0&upgrade=false.
	 * shown_count travels as launches.
	 */
	private static String constructAdUrl(String appID, int appVersion, String appVersionName, long lastShownTime, String lastAdID, long lauches, long yesClicks, long noClicks, boolean hasUpgraded) {
		String url = String.format("%s?id=%s&ver=%d&verName=%s&lastAdTime=%d&lastAdID=%s&launches=%d&yes=%d&no=%d&upgrade=%s",
				FPCrossPromoterDefaultInstructionsURL,
				URLEncoder.encode(appID),
				appVersion,
				URLEncoder.encode(appVersionName),
				lastShownTime,
				URLEncoder.encode(lastAdID),
				lauches,
				yesClicks, noClicks,
				hasUpgraded ? "true" : "false");
		return url;
	}
	
	public void showAdDialog( final SharedPreferences prefs, final Context mContext, final Ad ad ) {
		// Building a dialog on a finishing activity is skipped, and no counters change.
		if( mContext instanceof Activity && ((Activity)mContext).isFinishing()) return;
		if( mContext instanceof FragmentActivity && ((FragmentActivity)mContext).isFinishing()) return;
		AlertDialog.Builder builder = new AlertDialog.Builder( mContext );
		final SharedPreferences.Editor editor = prefs.edit(); 
		LayoutInflater inflater = LayoutInflater.from(mContext);
		View view = inflater.inflate(R.layout.crosspromotion, null);
		
		builder.setMessage( ad.Description )
		       .setTitle( ad.Title )
		       .setView( view )
		       .setPositiveButton( ad.YesTitle, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   // Yes opens ad.Url with ACTION_VIEW in whatever app handles that URI.
		        	   mContext.startActivity( new Intent(Intent.ACTION_VIEW, Uri.parse( ad.Url ) ));
		        	   
		        	   if( editor != null ){
				    	   incrementPref( prefs, editor, "yes_clicks");
				    	   // date_lastShown is written only in the two button handlers, so a
				    	   // dialog closed any other way does not start the wait keyed on it.
				    	   editor.putLong("date_lastShown", System.currentTimeMillis() );
				    	   editor.commit();
				       }
	        		   dialog.dismiss();
		           }
		       })
		       .setNegativeButton( ad.NoTitle, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   
				       if( editor != null ){
				    	   incrementPref( prefs, editor, "no_clicks");
				    	   editor.putLong("date_lastShown", System.currentTimeMillis() );
				    	   editor.commit();
				       }
				       
	        		   dialog.dismiss();
		           }
		       });
		// Only one promotion dialog exists at a time; the earlier one is dismissed before it is
		// replaced.
		if(_dialog!=null) _dialog.dismiss();
		_dialog = builder.create();
		
		ImageView image = (ImageView)view.findViewById( R.id.mainImage );
		// A missing or empty image URL hides the image view, so the dialog shows text only.
		if(ad.ImageUrl == null || ad.ImageUrl.length() == 0) {
			image.setVisibility( View.GONE );
		} else {
			image.setVisibility( View.VISIBLE );
			ImageLoader imageLoader = ImageLoader.getInstance();
			// The image loader is initialised on every show, before it loads the picture into the
			// inflated view.
			imageLoader.init(ImageLoaderConfiguration.createDefault(mContext));
			imageLoader.displayImage(ad.ImageUrl, image);
		}
		

		_dialog.show();
		
		// Every show counts, whichever button is pressed later. The counter and ad ID are
		// committed after show().
		incrementPref( prefs, editor, "shown_count");
		editor.putString("lastShown_addID", ad.ID);
		editor.commit();
	}
	
	private void incrementPref(SharedPreferences prefs, SharedPreferences.Editor editor, String prefName) {
		// The value is read from committed preferences, not from the editor. Two increments of one
		// key before a commit therefore add only 1.
		long count = prefs.getLong(prefName, 0) + 1; 
		editor.putLong(prefName, count);
	}
	
	/**
	 * One listing, filled from the JSON keys desc, title, id, yesTitle, noTitle, url and imageUrl.
	 */
	private class Ad {
		public String Description;
		public String Title;
		public String YesTitle;
		public String NoTitle;
		public String Url;
		public String ID;
		public String ImageUrl;
	}
	
	/**
	 * The constructor stores the preferences, context and URL. doInBackground fills _ad, and
	 * onPostExecute shows it.
	 */
	private class FetchCrossPromoteConfigTask extends AsyncTask<Void, Integer, Boolean>  {
		
		protected Ad _ad = null;
		protected String _fetchUrl = null;
		protected String _userError = null;
		protected Context _context = null;
		protected SharedPreferences _pref = null;
		
		public FetchCrossPromoteConfigTask(SharedPreferences pref, Context context, String fetchUrl) {
			_fetchUrl = fetchUrl;
			_context = context;
			_pref = pref;
		}
		
		@Override
		protected Boolean doInBackground(Void... none) {
			HttpEntity entity = null;
			DefaultHttpClient _client = null;
			try {
				HttpGet 			httpget;
				httpget = new HttpGet( _fetchUrl );
				HttpParams params = new BasicHttpParams();
		        // Requests are sent as HTTP/1.1.
		        params.setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
				_client = new DefaultHttpClient(params);
				final HttpResponse resp = _client.execute( httpget );
   	            entity = resp.getEntity();
   	            
   	            String responseStatus = resp.getStatusLine().toString();
   	            // The status line is matched as text. "HTTP/1.1 200 OK" passes; "HTTP/1.1 404 Not
   	            // Found" lacks "ok", so HttpException is thrown and handled in the catch below.
   	            if(!responseStatus.toLowerCase().contains("ok") ) {
	   	        	throw new HttpException( responseStatus );
   	            } 
   	            BufferedReader in = new BufferedReader(new InputStreamReader(entity.getContent()));
				String line;
				StringBuffer sb = new StringBuffer(128);
				while((line = in.readLine()) != null){
					// Lines are rejoined with CRLF before the whole body goes to JSONObject.
					sb.append(line + "\r\n");
				}
				
				line = sb.toString();
				
				in.close();
				entity.consumeContent();
				
				if(line==null || line.length() == 0  ) {
					throw new HttpException("No content returned.");
				} else {
					//Parse the json
					JSONObject baseObject = new JSONObject( line );
					// isNull is true for an absent key or a JSON null. Either way no ad is built,
					// and AD keeps its earlier value.
					if(baseObject.isNull("listing")){
					} else {
						JSONObject listingObj = baseObject.getJSONObject("listing");
						_ad = new Ad();
						// All seven keys are required. getString throws JSONException for a
						// missing key, and that exception lands in the catch.
						_ad.Description = listingObj.getString("desc");
						_ad.Title = listingObj.getString("title");
						_ad.ID = listingObj.getString("id");
						_ad.YesTitle = listingObj.getString("yesTitle");
						_ad.NoTitle = listingObj.getString("noTitle");
						_ad.Url = listingObj.getString("url");
						_ad.ImageUrl = listingObj.getString("imageUrl");
						
						// AD is written here on the worker thread and read by appLaunched on the
						// caller's thread.
						AD = _ad;
					}
				}
   	            
			} catch (Exception e) {
				// Failures are only logged; nothing propagates to the caller.
				_userError = "Fetch subreddit content Error";
				if (entity != null)
					try {
						entity.consumeContent();
					} catch (Exception e1) {
						Log.e(TAG, "end entity", e);
					}

				Log.e(TAG, "fetch subreddit failed", e);
			} finally {
				// closes the connection, and with it a reader left open by an error
				if (_client != null)
					_client.getConnectionManager().shutdown();
			}
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// Runs on the main thread, and a dialog appears only when a listing was parsed.
			if( _ad != null ) {
				if(!((Activity)_context).isFinishing())
					showAdDialog( _pref, _context, _ad );
			}
		}
	}
}
