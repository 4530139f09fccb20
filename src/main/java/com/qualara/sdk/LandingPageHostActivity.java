package com.qualara.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.qualara.sdk.video.OverlayAdEventListener;

/**
 * The Activity whose content is a LandingPageActivity: the page of its intent's url, with the
 * page's back / forward / close bar. Back keys go to the page, which closes the Activity.
 */
public class LandingPageHostActivity extends Activity {
	private static OverlayAdEventListener sNextListener;
	private LandingPageActivity mPage;

	/** Opens the url in a landing page whose closing the listener hears. */
	public static void open(Context context, String url, OverlayAdEventListener listener) {
		// The listener cannot travel in the intent, so it goes through this field. The next
		// onCreate takes and clears it, so of two opens before a create, only the later listener
		// is kept.
		sNextListener = listener;
		Intent intent = new Intent(context, LandingPageHostActivity.class);
		intent.putExtra("url", url);
		// NEW_TASK lets a context that is not an Activity start it.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPage = new LandingPageActivity(this, null, null);
		mPage.landingPageListener = sNextListener;
		sNextListener = null;
		mPage.applyIntentExtras(getIntent());
		setContentView(mPage);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The page sees the key first; only keys it does not take reach the default handling.
		return mPage.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
	}
}
