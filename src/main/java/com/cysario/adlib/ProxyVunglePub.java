/*
 * Adapts the Vungle video SDK to the library's ad-proxy interface for interstitial video only; the
 * banner-related methods do nothing, and no view is returned. The Activity constructor starts the
 * SDK with the placement's site id. requestInterstitial only records the activity and a pending
 * flag, and displayInterstitial plays a video when the placement isn't paused and the SDK has one
 * ready. The listener set at display time gets the viewing result, then pauses or resets the
 * placement and reports the lengths in milliseconds.
 */
package com.cysario.adlib;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;

import com.vungle.sdk.VunglePub;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public class ProxyVunglePub extends BaseAdProxy {
	/**
	 * Shared by all instances, so a tag takes whatever count this holds when TAG() first runs and
	 * then keeps it.
	 */
	private static int instanceId = 0;
	
	private String _tag;
	@Override
	protected String TAG() {
		if (_tag==null)
			_tag = "ProxyVunglePub-"+instanceId;
		return _tag;
	}

	public ProxyVunglePub(Context context, AdPlacement placement, AdView parent) {
		super(context, placement, parent);
		instanceId++;
	}

	public ProxyVunglePub(Activity activity, AdPlacement placement) {
		super(activity, placement);
		// The counter is bumped and the SDK started only for a non-null placement; any failure
		// while starting the SDK is logged, not thrown.
		if (placement!=null) {
			instanceId++;
			try {
				VunglePub.init(activity, mAdPlacement.getSiteid());
			} catch (Exception e) {
				Diagnostics.e(TAG(), e);
			}
		}
	}

	@Override
	public void startActivity(Activity activity) {}
	@Override
	public void stopActivity(Activity activity) {}
	@Override
	public void invalidate() {}
	@Override
	public View getProxiedView() {
		return null;
	}
	@Override
	public void requestAd(HashMap<String, Object> targetParams) {
	}
	@Override
	public void requestInterstitial(Activity activity, HashMap<String, Object> targetParams) {
		Diagnostics.d(TAG(), "requestInterstitial");
		if(Diagnostics.getInstance().isEnabled(Log.INFO) )
			Diagnostics.d(TAG(), "siteid=" + mAdPlacement.getSiteid() );
        this.activityRef = new SoftReference<Activity>(activity);
        this.mInterstitialRequested = true;
	}
	@Override
	public void displayInterstitial(Activity activity) {
		Diagnostics.d(TAG(), "displayInterstitial");
		try
		{
			// A paused placement skips the display, and the request stays pending.
			if(mAdPlacement.ispaused_until(activity))
			{
				if(Diagnostics.getInstance().isEnabled(Log.INFO) )
					Diagnostics.e(TAG(), "mAdPlacement.ispaused_until() is true");
			}
			else
			{
				this.activityRef = new SoftReference<Activity>(activity);
				if(VunglePub.isVideoAvailable())
				{
					VunglePub.setEventListener(mAdListener);
					VunglePub.setBackButtonEnabled(false);
					VunglePub.displayAdvert();
					// The pending flag clears only when a video was actually shown; with none
					// available the request stays open.
					this.mInterstitialRequested = false;
				}
			}
		}
		catch (Throwable t)
		{
			Diagnostics.e(TAG(), t);
		}
		
	}
	@Override
	public boolean isInterstitialReady() {
		boolean isready = VunglePub.isVideoAvailable();
		Diagnostics.d(TAG(), "isInterstitialReady " +  isready);
		if (!isready)
			logPermissionCheck(this.getContext());
		return isready;
	}
	
    private VunglePub.EventListener mAdListener = new VunglePub.EventListener() {
        @Override
        public void onVungleAdStart() {
            Diagnostics.d(TAG(), "onVungleAdStart()");
        }
        
        @Override
        public void onVungleAdEnd() {
            Diagnostics.d(TAG(), "onVungleAdEnd()");
        }
        
        @Override
        public void onVungleView(double watchedDuration, double totalDuration) {
            Diagnostics.d(TAG(), "onVungleView(), watched=" + watchedDuration + " length=" + totalDuration);

            // For example, 24.0 s watched of 30.0 s gives 24.0 >= 24.0, which counts as viewed.
            boolean viewed80percent = watchedDuration >= totalDuration*0.80;
            
            // When strings are defined, a full enough view pauses the placement and a short one
            // goes to resetPlacement. Otherwise the named reset is applied, or failing that the
            // placement itself is reset from the current time.
            if(mAdPlacement.areStringsDefined())
            {
            	if (viewed80percent)
            		PlacementManager.getInstance().pauseFromClose(ProxyVunglePub.this.getContext(), mAdPlacement.getReset(), mAdPlacement.getPauseDuration());
            	else
            		resetPlacement();
            }
            else {
		        String reset = mAdPlacement.getReset();
		        if(reset != null)
		        	PlacementManager.getInstance().resetInterstitials(ProxyVunglePub.this.getContext(), reset);
		        else
		        	mAdPlacement.reset(ProxyVunglePub.this.getContext(), System.currentTimeMillis());
            }
            HashMap<String, Object> params = new HashMap<String, Object>();
            // Seconds become whole milliseconds, truncated: 12.3456 s gives 12345.
            params.put("1l-video-length", (int)(totalDuration * 1000));
            params.put("1l-open-duration", (int)(watchedDuration * 1000));
            mAdPlacement.onInterstitialClosed(ProxyVunglePub.this.getContext(), params);
        }
    };
    
    @Override
    public void resume() {
    	// The SDK hears about the lifecycle change before the base class does.
    	VunglePub.onResume();
    	super.resume();
    }
    
    @Override
    public void pause() {
    	VunglePub.onPause();
    	super.pause();
    }
    
    /**
     * With strings defined, this shows a toast instead of resetting anything.
     */
    private void resetPlacement() {
        if(mAdPlacement.areStringsDefined())
	    	mAdPlacement.showNoJoyToast(ProxyVunglePub.this.getContext());
	    else
	    {
	        String reset = mAdPlacement.getReset();
	        if(reset != null)
	        	PlacementManager.getInstance().resetInterstitials(ProxyVunglePub.this.getContext(), reset);
	        else
	        	mAdPlacement.reset(ProxyVunglePub.this.getContext(), System.currentTimeMillis());
	    }
    }
}
