/*
 * Shows the saved subreddit list and opens a picture list for the tapped entry, passing its
 * extension and title. Pro users can add a subreddit, view one without adding it, or delete one
 * with a long press. Each change edits the shared RedditConstants.SUBREDDITS list, sets a new
 * adapter over it and saves it. Non-pro users get the upgrade dialog instead. The lifecycle
 * methods pair cookie sync, shake listening and analytics sessions on and off, and every activity
 * result goes to the BillingProcessor before the superclass sees it.
 */
package com.obtavo.redditpics;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.MenuItem.OnMenuItemClickListener;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.flurry.android.FlurryAgent;
import com.obtavo.core.ad.FPCrossPromoter;
import com.obtavo.core.motion.ShakeDetector;
import com.obtavo.redditpics.reddit.FPHttpClient;
import com.sbstrm.appirater.Appirater;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.HttpClient;

public class MainActivity extends SherlockFragmentActivity implements IFPBillingHandler {

	/**
	 * Built once per activity instance. It is handed to loadPreferences both in onCreate and again
	 * on every onResume.
	 */
	private final HttpClient mClient = FPHttpClient.getGzipHttpClient();

	/**
	 * These three stay null unless initalizeShakeDetector runs. onPause and onResume test
	 * mSensorManager for null and skip the sensor calls when it was never set up.
	 */
	private SensorManager mSensorManager;
	private Sensor mAccelerometer;
	private ShakeDetector mShakeDetector;

	/**
	 * Null until onCreate finds it in the layout. The menu handlers pass it into showAddSubreddit,
	 * which sets a new adapter on it after an add.
	 */
	private ListView mRedditList = null;

	private BillingProcessor bp;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add("Add Subreddit").setOnMenuItemClickListener(new OnMenuItemClickListener() {

			public boolean onMenuItemClick(MenuItem item) {
				showAddSubreddit(mRedditList, true);
				return true;
			}
		}).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		menu.add("View Subreddit").setOnMenuItemClickListener(new OnMenuItemClickListener() {

			public boolean onMenuItemClick(MenuItem item) {
				showAddSubreddit(mRedditList, false);
				return true;
			}
		}).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate and setContentView, so the action bar and
		// inflated views are created with it.
		setTheme(R.style.Theme_Sherlock);
		super.onCreate(savedInstanceState);

		getSupportActionBar().setTitle(RedditConstants.getConfig().getAppName());
		getSupportActionBar().setIcon(R.drawable.icon);

		CookieSyncManager.createInstance(getApplicationContext());

		RedditConstants.loadPreferences(this, mClient);
		
		RedditConstants.genSubReddits(this);

		setContentView(R.layout.activity_main);

		Appirater.appLaunched(this);

		FPCrossPromoter.promoter.appLaunched(this, RedditConstants.hasProUpgrade());

		RedditConstants.initConfig(getApplicationContext());

		// Build.VERSION.SDK is a string, so it is parsed before being compared with the Froyo API
		// level. The system property then applies to every later HTTP connection in the process.
		if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO) {
			// disable keep-alive before Froyo
			System.setProperty("http.keepAlive", "false");
		}

		bp = new BillingProcessor(this);
		bp.setBillingHandler(new FPBillingHandler(this, bp));

		mRedditList = (ListView) findViewById(R.id.mainList);

		// The adapter keeps a reference to the shared list rather than a copy. Every edit to
		// SUBREDDITS is followed by setting a fresh adapter so the rows redraw.
		mRedditList.setAdapter(new RedditListAdapter(this, RedditConstants.SUBREDDITS));
		mRedditList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				// The extension becomes the "subreddit" extra. The title is only used as the
				// display title of the opened screen.
				String subreddit = ((Subreddit)mRedditList.getItemAtPosition(pos)).getExtension();
				String title = ((Subreddit)mRedditList.getItemAtPosition(pos)).getTitle();

				selectSubreddit(subreddit, title);				
			}
		});

		// With pro the long press shows the delete dialog and is consumed, so its release opens
		// nothing; the delete only runs when the dialog's OK is pressed. Without pro it returns
		// false.
		mRedditList.setOnItemLongClickListener(new OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int pos, long id) {
				if (RedditConstants.hasProUpgrade()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
					builder.setMessage("Are you sure you want to delete this subreddit?")
					.setCancelable(false)
					.setPositiveButton("OK",

							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// The position was captured when the long press happened. The list is
							// rebuilt before it is saved, so the screen and the stored list agree.
							RedditConstants.SUBREDDITS.remove(pos);
							mRedditList.setAdapter(new RedditListAdapter(MainActivity.this, RedditConstants.SUBREDDITS));
							dialog.dismiss();
							RedditConstants.saveSubReddits(MainActivity.this);
						}
					})
					.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
					return true;
				}

				return false;
			}
		});

		// Without this call the sensor fields stay null, and onResume and onPause do no sensor
		// work.
		if (RedditConstants.D) {
			initalizeShakeDetector();
		}
	}

	// debug builds only: shaking toggles the pro upgrade
	private void initalizeShakeDetector() {
		mSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
		mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		mShakeDetector = new ShakeDetector();
		mShakeDetector.setOnShakeListener(new ShakeDetector.OnShakeListener() {
			@Override
			public void onShake(int count) {
				// This only flips the in-memory flag. The toast then reads the flag back, so it
				// shows the new value.
				RedditConstants.setProUpgrade(!RedditConstants.hasProUpgrade());

				Toast toast = Toast.makeText(getApplicationContext(), "Pro-Upgrade:" + RedditConstants.hasProUpgrade(), Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
				toast.show();
			}
		});
	}

	private void selectSubreddit(String subreddit, String title) {
		// The request code 0 used here also reaches onActivityResult, which hands every result to
		// the BillingProcessor. The list type is always "hot".
		Intent myIntent = new Intent(this, PictureListActivity.class);
		myIntent.putExtra("title", title);
		myIntent.putExtra("subreddit", subreddit);
		myIntent.putExtra("category", RedditConstants.CATEGORY_SUBREDDIT);
		myIntent.putExtra("listType", "hot");
		startActivityForResult(myIntent, 0);
	}

	/**
	 * Pro users get an input dialog whose OK either adds the name to the saved list (isAdd) or
	 * opens it directly. Non-pro users only log an analytics event and see the upgrade dialog.
	 * Neither path changes the list until OK passes its checks.
	 */
	private void showAddSubreddit(final ListView redditList, final boolean isAdd) {
		if (RedditConstants.hasProUpgrade()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.add_dialog, null);

			final EditText addEdit = (EditText)view.findViewById(R.id.addDialogEdit);

			builder.setCancelable(false)

			.setTitle(isAdd ? "Add a Subreddit" : "View Subreddit Without Adding")

			.setView(view)

			.setPositiveButton("OK",

					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Newlines are removed and the ends trimmed, so an entry of " pics\n" becomes
					// "pics". A name of only spaces ends up empty and is rejected.
					String subreddit = addEdit.getText().toString().replace("\n", "").trim();
					
					// The view-only path uses the typed name as both title and extension. It never
					// touches SUBREDDITS or saved state, and it returns before the add logic runs.
					if (!isAdd) {
						if (subreddit != null && subreddit.length() > 0) {
							Map<String, String> mp = new HashMap<String, String>();
							mp.put("r", subreddit);
							FlurryAgent.logEvent("Subreddit direct view", mp);
							
							dialog.dismiss();
							selectSubreddit(subreddit, subreddit);
						} else {
							createFailed("Subreddit name cannot be empty.");
						}
						return;
					}
					
					if (subreddit != null && subreddit.length() != 0) {
						// Any result from addSubReddit other than SUCCESSFUL_SUBREDDIT is reported
						// as an existing subreddit. On success the list is sorted before the new
						// adapter is set and the list is saved, so the new entry lands in its
						// sorted place on screen and on disk.
						if (RedditConstants.addSubReddit(subreddit) == RedditConstants.SUCCESSFUL_SUBREDDIT) {
							Collections.sort(RedditConstants.SUBREDDITS);
							redditList.setAdapter(new RedditListAdapter(MainActivity.this, RedditConstants.SUBREDDITS));
							RedditConstants.saveSubReddits(MainActivity.this);
							
							dialog.dismiss();
							
							Map<String, String> mp = new HashMap<String, String>();
							mp.put("r", subreddit);
							FlurryAgent.logEvent("Subreddit Added", mp);
							
							dialog.dismiss();
						} else {
							createFailed("The subreddit you are trying to add already exists.");
						}
					} else {
						createFailed("Subreddit name cannot be empty.");
					}
				}
			})
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		} else {
			FlurryAgent.logEvent("Non-Pro Add Subreddit Attempt");
			// The description constant tells the upgrade dialog which pro feature was requested.
			RedditConstants.showUpgradeDialog(this, bp, RedditConstants.PRO_ADD_SUBREDDIT_DESCRIPTION);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		CookieSyncManager.getInstance().stopSync();

		RedditConstants.savePreferences(this);

		//stop listening for shakes
		if (mSensorManager != null) {
			mSensorManager.unregisterListener(mShakeDetector);
		}

		FPCrossPromoter.promoter.close();
	}

	@Override
	public void onResume() {
		// The shake listener is registered again here because onPause removed it. The UI delay
		// rate is used for the accelerometer.
		if (mSensorManager != null) {
			mSensorManager.registerListener(mShakeDetector, mAccelerometer, SensorManager.SENSOR_DELAY_UI);	
		}
		
		super.onResume();
		CookieSyncManager.getInstance().startSync();
		// Preferences are reloaded each time the activity comes to the front, not only in
		// onCreate.
		RedditConstants.loadPreferences(this, mClient);
	}

	@Override
	public void onDestroy() {
		// The processor is released and set to null so a second pass through here does nothing.
		if (bp != null) {
			bp.release();
			bp = null;
		}

		super.onDestroy();
	}
	
	@Override
	protected void onStop() {
	    super.onStop();
	    // Analytics sessions start in onStart and end in onStop only when an API key is
	    // configured, so both ends of a session follow the same rule.
	    if (RedditConstants.getFlurryApiKey() != null) {
	    	FlurryAgent.onEndSession(getApplicationContext());
	    }
	}
	
	@Override
	public void onStart() {
		super.onStart();

		// The hint is shown on every start while pro is on, because only pro users can delete.
		if (RedditConstants.hasProUpgrade()) {
			Toast toast = Toast.makeText(getApplicationContext(), "Long tap a subreddit to delete it.", Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			toast.show();
		}
		
		if (RedditConstants.getFlurryApiKey() != null) {
			FlurryAgent.onStartSession(getApplicationContext(), RedditConstants.getFlurryApiKey());
		} 
	}	

	/**
	 * Shows a blocking error dialog with a single Ok button. The add dialog's errors use it to
	 * report empty or duplicate names.
	 */
	private void createFailed(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
		.setTitle("Error")
		.setCancelable(false)

		.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		}
				);
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The billing processor sees every result first, including the ones from
		// PictureListActivity under request code 0.
		bp.handleActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * No UI refresh happens here. The dialogs and the long press read hasProUpgrade again each
	 * time they are used.
	 */
	@Override
	public void onProUpgradeSet(boolean on) {
	}
}
