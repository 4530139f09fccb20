/*
 * Stand-in for the Google Mobile Ads (AdMob / DFP) SDK, with the members the app and its ad
 * libraries call. No ad network is contacted: a load fills the view with one plain placeholder
 * and reports success to the listener on the UI thread.
 */
package com.google.ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout implements Ad {
	/** For tests only: makes the following loads fail with this error (null: they fill again). */
	public static AdRequest.ErrorCode failLoadsWith;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private AdListener listener;
	private boolean ready;

	public AdView(Activity activity, AdSize size, String adUnitId) {
		// Size and ad unit id are dropped in this stub, unlike the SDK, which sizes the banner and
		// requests ads with them.
		super(activity);
	}

	/** Inflated from a layout, it shows its placeholder at once, as when set to load on create. */
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		fill();
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(final AdRequest request) {
		final AdRequest.ErrorCode error = failLoadsWith;
		handler.post(new Runnable() {
			public void run() {
				if (error != null) {
					if (listener != null) listener.onFailedToReceiveAd(AdView.this, error);
					return;
				}
				fill();
				if (listener != null) listener.onReceiveAd(AdView.this);
			}
		});
	}

	private void fill() {
		removeAllViews();
		TextView placeholder = new TextView(getContext());
		placeholder.setText("Ad");
		placeholder.setGravity(Gravity.CENTER);
		placeholder.setTextColor(Color.BLACK);
		placeholder.setBackgroundColor(Color.rgb(255, 214, 0));
		addView(placeholder, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		ready = true;
	}

	@Override
	public boolean isReady() {
		return ready;
	}

	public void destroy() {
		listener = null;
		removeAllViews();
		ready = false;
	}
}
