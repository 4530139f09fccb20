/*
 * Builds an in-app browser panel for an activity: a white content frame, a hidden black frame that
 * takes over while the page shows a fullscreen custom view, and an optional bottom toolbar with
 * back, forward, close and a loading spinner. Subclasses choose whether the toolbar exists through
 * showControls and get a configured WebView from createWebView. That WebView's client sends URLs
 * to the shared ClickHandler and swaps the page for about:blank when the handler claims a URL. Any
 * finished about:blank page closes the activity, after the page's HTML videos are paused. The
 * initialLoad flag, cleared when the first page finishes, decides which navigation hook does the
 * intercepting.
 */
package com.qualara.sdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.graphics.drawable.shapes.RectShape;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.qualara.sdk.util.Util;

public abstract class VideoWebView extends LinearLayout implements Bootstrap.ViewOwner {
    /**
     * Looked up once per instance from the ServiceLocator singleton; every resolveLink call goes
     * through it.
     */
    protected final ClickHandler linkResolver = ServiceLocator.instance.get(ClickHandler.class);

    protected FrameLayout fullscreenFrame, contentFrame;
    protected Activity activity;
    protected WebView webView;
    protected Button forwardButton, backButton;
    protected ProgressBar loadingSpinner;
    /**
     * Stays true until the first onPageFinished. While true, shouldOverrideUrlLoading lets the
     * WebView load everything itself, and onPageStarted checks the URL instead.
     */
    protected boolean initialLoad = true;
    protected final String adId;
    protected final String requestId;

    public VideoWebView(Activity activity, String requestId, String adId) {
        super(activity);
        this.requestId = requestId;
        this.adId = adId;
        setFocusableInTouchMode(true);
        this.activity = activity;
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        setOrientation(LinearLayout.VERTICAL);

        contentFrame = new FrameLayout(activity);
        LinearLayout.LayoutParams mf = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // Both frames have weight 1, but the other one is always GONE, so the visible frame takes
        // all height left above the toolbar.
        mf.weight = 1;
        contentFrame.setBackgroundColor(Color.WHITE);
        contentFrame.setLayoutParams(mf);

        fullscreenFrame = new FrameLayout(activity);
        mf = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        mf.weight = 1;
        fullscreenFrame.setBackgroundColor(Color.BLACK);
        fullscreenFrame.setLayoutParams(mf);
        // Kept hidden until FullscreenChromeClient.onShowCustomView swaps it in for contentFrame.
        fullscreenFrame.setVisibility(View.GONE);

        setBackgroundColor(Color.WHITE);
        addView(contentFrame);
        addView(fullscreenFrame);

        if (showControls()) {
            int buttonSize = 50;
            // Converts the 50-unit size to pixels; at density 2.0 this gives 100 px.
            if (getResources() != null) {
                buttonSize = (int) (buttonSize * getResources().getDisplayMetrics().density);
            }

            ShapeDrawable sd1 = new ShapeDrawable(new RectShape());
            sd1.getPaint().setColor(0xff2d3034);
            ShapeDrawable sd2 = new ShapeDrawable(new RectShape());
            sd2.getPaint().setColor(0xffd8dee6);
            GradientDrawable sd3 = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0xff33333c, 0xff585757, 0xff747373 } );

            RelativeLayout toolbar = new RelativeLayout(activity);
            FrameLayout.LayoutParams rs = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, buttonSize);
            rs.gravity = Gravity.BOTTOM;
            toolbar.setLayoutParams(rs);
            toolbar.setMinimumHeight(buttonSize);
            LayerDrawable backgroundDrawable = new LayerDrawable(new Drawable[] { sd1, sd2, sd3 });

            // Each layer covers the ones below except its top inset, so a 1 px strip of sd1, then
            // a 1 px strip of sd2, show above the gradient.
            backgroundDrawable.setLayerInset(1, 0,1,0,0);
            backgroundDrawable.setLayerInset(2, 0,2,0,0);

            toolbar.setBackgroundDrawable(backgroundDrawable);

            // These ids let the RelativeLayout rules below place the forward button RIGHT_OF the
            // back button and the spinner LEFT_OF the close button.
            final int BACK = 100;
            final int CLOSE = 101;

            RelativeLayout.LayoutParams rle = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
            backButton = new NavArrowButton(activity, true);
            backButton.setId(BACK);
            rle.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            rle.addRule(RelativeLayout.CENTER_VERTICAL);
            rle.leftMargin = 20; rle.rightMargin = 20;
            backButton.setLayoutParams(rle);
            toolbar.addView(backButton);

            backButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    webView.goBack();
                }
            });

            forwardButton = new NavArrowButton(activity, false);
            rle = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
            rle.addRule(RelativeLayout.RIGHT_OF, BACK);
            rle.addRule(RelativeLayout.CENTER_VERTICAL);
            rle.leftMargin = 20; rle.rightMargin = 20;
            forwardButton.setLayoutParams(rle);
            toolbar.addView(forwardButton);

            forwardButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    webView.goForward();
                }
            });

            // Both start disabled and are only enabled by updateNavButtons once a page finishes
            // and history exists.
            backButton.setEnabled(false); forwardButton.setEnabled(false);

            Button closeButton = new Button(activity);
            closeButton.setId(CLOSE);
            // The height is the scaled button size minus an unscaled 10 px, e.g. 100 − 10 = 90 px
            // at density 2.0.
            rle = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, buttonSize - 10);
            rle.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            rle.addRule(RelativeLayout.CENTER_VERTICAL);
            closeButton.setLayoutParams(rle);
            closeButton.setText("Close");
            toolbar.addView(closeButton);

            closeButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The fullscreen view is torn down and its callback notified before the
                    // activity finishes.
                    if (isCustomViewShowing()) {
                        chromeClient.onHideCustomView();
                    }
                    closeActivity();
                }
            });

            loadingSpinner = new ProgressBar(activity);
            loadingSpinner.setIndeterminate(true);
            // Two thirds of the button size, truncated by the cast: 100 px gives 66 px.
            rle = new RelativeLayout.LayoutParams((int)(buttonSize / 1.5), (int)(buttonSize / 1.5));
            rle.addRule(RelativeLayout.LEFT_OF, CLOSE);
            rle.addRule(RelativeLayout.CENTER_VERTICAL);
            rle.leftMargin =20; rle.rightMargin = 20;
            loadingSpinner.setLayoutParams(rle);
            toolbar.addView(loadingSpinner);
            // INVISIBLE rather than GONE keeps the spinner's slot in the toolbar, so nothing
            // shifts when showLoading reveals it.
            loadingSpinner.setVisibility(View.INVISIBLE);

            toolbar.setId(5030);

            addView(toolbar);
        }
    }

    /**
     * Called from the constructor, before subclass fields are initialised, so it must not depend
     * on them. It must also return the same value on every call, because showLoading and
     * updateNavButtons touch the toolbar views only when it is true.
     */
    protected abstract boolean showControls();

    @Override
    public void onSetup() {

    }

    /**
     * Stops HTML video playback through injected script, then finishes the owning activity.
     */
    public void closeActivity() {
        pauseVideos();
        activity.finish();
    }

    /**
     * Returns a new WebView with JavaScript and zoom on, no cache (every load hits the network), a
     * fixed user-agent string, link handling routed to ClickHandler and the fullscreen chrome
     * client attached. It also stores that client in chromeClient.
     */
    protected final WebView createWebView() {
        WebView webView = new WebView(getContext());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; U; Android 2.0; en-us; Droid Build/ESD20) " +
                "AppleWebKit/530.17 (KHTML, like Gecko) Version/4.0 Mobile Safari/530.17");

        // The CommandResult from resolveLink is ignored on this path; only the handler's side
        // effects matter.
        Util.setProcessCallback(webView, new Util.ProcessCallback() {
            @Override
            public void process(final String url) {
                // The callback may arrive off the UI thread, so resolution is posted to the main
                // thread, which has a handler even while the view is detached.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        resolveLink(url);
                    }
                });
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            // Set when onPageStarted diverts a load to about:blank, so the follow-up blank page is
            // not checked again or given a spinner; reset in onPageFinished.
            private boolean blocked = false;

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returns false during the initial load without calling resolveLink, thanks to the
                // short-circuit. Afterwards a URL the handler reports as clickUrl returns false,
                // so the WebView navigates to it; any other event type returns true and the
                // WebView stays put.
                return  !initialLoad &&
                        (resolveLink(url).eventType != ClickHandler.ClickEventType.clickUrl);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if ((!blocked && initialLoad) || url.startsWith("market://details")) {
                    if (resolveLink(url).eventType != ClickHandler.ClickEventType.clickUrl) {
                        view.stopLoading();
                        view.loadUrl("about:blank");
                        blocked = true;
                    }
                }

                // No spinner for a diverted load.
                if (!blocked) showLoading();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // This runs for about:blank too, so nav buttons and the spinner are updated just
                // before the activity closes.
                updateNavButtons(view);
                initialLoad = false;
                blocked = false;
                // Any about:blank page finishing closes the activity, whether it came from the
                // block above or from the page itself.
                if (url != null && url.equals("about:blank")) {
                    closeActivity();
                }
            }
        });

        chromeClient = new FullscreenChromeClient();
        webView.setWebChromeClient(chromeClient);

        webView.requestFocus();
        return webView;
    }

    /**
     * Relies on loadingSpinner existing, which holds only when showControls is true.
     */
    protected final void showLoading() {
        if (showControls()) {
            loadingSpinner.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Enables each arrow from the WebView's history and hides the spinner; called after every
     * finished page.
     */
    protected final void updateNavButtons(WebView wv) {
        if (showControls()) {
            backButton.setEnabled(wv.canGoBack());
            forwardButton.setEnabled(wv.canGoForward());
            loadingSpinner.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Callers compare the returned eventType with clickUrl to decide whether the WebView should
     * load the URL itself.
     */
    public CommandResult resolveLink(String url) {
        return linkResolver.handleClick(url, getContext(), null, requestId, adId);
    }

    /**
     * Non-null exactly while a fullscreen custom view is attached to fullscreenFrame;
     * isCustomViewShowing reads it.
     */
    View customView;
    WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * Assigned in createWebView. The close button and the back key use it to leave fullscreen.
     */
    public FullscreenChromeClient chromeClient;

    public final class FullscreenChromeClient extends WebChromeClient {
        private View loadingView;

        FullscreenChromeClient() {
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // Only one custom view at a time: a second request is refused by reporting it hidden
            // straight away.
            if (customView != null) {
                callback.onCustomViewHidden();
                return;
            }
            // Hides the page content and shows the black frame holding the view the WebView
            // supplies.
            fullscreenFrame.setVisibility(View.VISIBLE);
            contentFrame.setVisibility(View.GONE);
            fullscreenFrame.addView(view);

            customView = view;
            customViewCallback = callback;
        }

        @Override
        public void onHideCustomView() {
            // Returns at once when nothing is showing, so repeated calls do nothing.
            if (customView == null) return;
            customView.setVisibility(View.GONE);

            fullscreenFrame.removeView(customView);
            customView = null;
            fullscreenFrame.setVisibility(View.GONE);
            // The WebView is told the view is gone only after it has been detached and the frames
            // swapped back.
            customViewCallback.onCustomViewHidden();
            contentFrame.setVisibility(View.VISIBLE);
        }

        @Override
        public View getVideoLoadingProgressView() {
            // Created on first request and reused afterwards.
            if (loadingView == null) {
                loadingView = new ProgressBar(activity, null, android.R.attr.progressBarStyleLarge);
            }
            return loadingView;
        }
    }

    public final boolean isCustomViewShowing() {
        return customView != null;
    }

    /**
     * The script pauses every video element in the current page's document.
     */
    public final void pauseVideos() {
        String js = "var v = document.getElementsByTagName(\"video\");" +
                "for(i=0; i<v.length; i++){ v[i].pause();}";
        Util.executeJavaScript(webView, js);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always reported as handled; other keys go to the superclass.
        boolean handled = true;
        // Back first leaves fullscreen, then steps back through history, and closes the activity
        // only when neither applies.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isCustomViewShowing()) {
                chromeClient.onHideCustomView();
            }
            else if (webView != null && webView.canGoBack()) {
                webView.goBack();
            }
            else {
                closeActivity();
            }
        }
        else handled = super.onKeyDown(keyCode, event);
        return handled;
    }

    /**
     * A button that draws only a triangular arrow, white when enabled and gray when disabled, over
     * a transparent background.
     */
    static final class NavArrowButton extends Button {
        private final ShapeDrawable arrowDrawable;
        
        public NavArrowButton(Context context, boolean reflect) {
            super(context);
            Path path = new Path();
            // A right-pointing triangle in a 10×10 box: (0,0), (10,5), (0,10).
            path.moveTo(0f,0f);
            path.lineTo(10f,5f);
            path.lineTo(0f,10f);
            path.lineTo(0f,0f);

            if (reflect) {
                Matrix matrix = new Matrix();
                // Mirrors x to 10 − x, so the tip (10,5) moves to (0,5) and the flat edge to x =
                // 10, giving a left-pointing arrow for the back button.
                matrix.setScale(-1,1);
                matrix.postTranslate(10f, 0); //In order to move it back onto the canvas
                path.transform(matrix);
            }

            // The 10×10 standard size lets the shape scale to whatever bounds the drawable gets.
            PathShape shape = new PathShape(path, 10, 10);
            arrowDrawable = new ShapeDrawable(shape);
            arrowDrawable.getPaint().setColor(Color.WHITE);
            this.setBackgroundColor(Color.TRANSPARENT);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            // Keeps the arrow in the middle third of the button: 90×90 px gives bounds 30,30 to
            // 60,60.
            arrowDrawable.setBounds(getWidth()/3, getHeight()/3, getWidth() * 2 / 3, getHeight() * 2/3);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // super.onDraw is not called, so the button's own text drawing is skipped and only the
            // arrow is painted.
            if (isEnabled()) {
                arrowDrawable.getPaint().setColor(Color.WHITE);
            }
            else {
                arrowDrawable.getPaint().setColor(Color.GRAY);
            }
            arrowDrawable.draw(canvas);
        }
    }
}
