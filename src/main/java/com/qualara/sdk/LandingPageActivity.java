/*
 * A web-view screen that loads a URL taken from an Intent, applies a background color from it, and
 * notifies an optional listener before and after it is dismissed.
 */
package com.qualara.sdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;

import com.qualara.sdk.video.OverlayAdEventListener;

public final class LandingPageActivity extends VideoWebView {

    public OverlayAdEventListener landingPageListener;
    int contentNumber;
    int channelNumber;

    public LandingPageActivity(Activity activity, String requestId, String adId) {
        super(activity, requestId, adId);
        landingPageListener = null;
    }

    @Override
    protected boolean showControls() {
        return true;
    }

    public void applyIntentExtras(Intent intent) {
        webView = createWebView();
        // A missing color extra defaults to white, and the same color goes on this view, the
        // content frame and the web view.
        int backgroundColor = intent.getIntExtra("backgroundColor", Color.WHITE);
        setBackgroundColor(backgroundColor);
        contentFrame.setBackgroundColor(backgroundColor);
        webView.setBackgroundColor(backgroundColor);
        contentFrame.addView(webView);
        String webUrl = intent.getStringExtra("url");
        webView.loadUrl(webUrl);

        // Missing channel and content numbers default to 0.
        channelNumber = intent.getIntExtra("channelNum", 0);
        contentNumber = intent.getIntExtra("contentNum", 0);
    }

    @Override
    public void closeActivity() {
        // The listener gets willDismiss before the parent closes and didDismiss after; each call
        // is skipped when no listener is set.
        if (landingPageListener != null) {
            landingPageListener.willDismissLandingPageView();
        }
        super.closeActivity();
        if (landingPageListener != null) {
            landingPageListener.didDismissLandingPageView();
        }
    }

}
