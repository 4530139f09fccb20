package com.qualara.sdk.video;

import android.app.Dialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.qualara.sdk.AdAckClient;
import com.qualara.sdk.AdPlayer;
import com.qualara.sdk.display.VideoAdPlacement;

/**
 * Plays a video or an audio clip from a URL, on the screen or over all of it. An interactive ad
 * video is the ad server's video of a request; when it has played to its end, the server is told
 * (AdAckClient). A skip button can be shown after a delay.
 */
public class RhythmVideoView extends FrameLayout implements AdPlayer {
	/**
	 * The handler is bound to the main looper, so the delayed reveal changes the button on the UI
	 * thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final VideoView mVideo;
	private final Button mSkip;
	private boolean mFullscreen;
	private boolean mCustomSkip;
	private int mSkipDelay;
	private Dialog mDialog;
	private String mRequestId;
	private String mAdId;

	public RhythmVideoView(Context context, VideoAdPlacement placement) {
		super(context);
		mVideo = new VideoView(context);
		addView(mVideo, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
		mSkip = new Button(context);
		mSkip.setText("Skip");
		mSkip.setVisibility(GONE);
		mSkip.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// A skip goes straight to finish() and never through completed(), so a skipped ad
				// is never acknowledged.
				finish();
			}
		});
		addView(mSkip, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
		mVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer player) {
				// Playback starts as soon as the source is prepared; play() itself never starts
				// it.
				startPlayback();
			}
		});
		mVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer player) {
				completed();
			}
		});
	}

	public void setFullscreen(boolean fullscreen) {
		mFullscreen = fullscreen;
	}

	/** Whether the ad draws its own skip button instead of this view's. */
	public void setCustomSkipButton(boolean custom) {
		mCustomSkip = custom;
		updateSkipButton();
	}

	/** Seconds before the skip button shows. */
	public void setSkipButtonDelay(int seconds) {
		mSkipDelay = seconds;
		updateSkipButton();
	}

	private void updateSkipButton() {
		mSkip.setVisibility(GONE);
		if (!mCustomSkip) {
			mHandler.postDelayed(new Runnable() {
				public void run() {
					mSkip.setVisibility(VISIBLE);
				}
			}, mSkipDelay * 1000L);
		}
	}

	public void playVideoWithoutAd(String url) {
		play(url);
	}

	public void playAudio(String url) {
		play(url);
	}

	/** Plays the ad server's video for the request and ad, acknowledging it once it has played. */
	public void playInteractiveVideoAd(String requestId, String adId) {
		mRequestId = requestId;
		mAdId = adId;
		play(new AdAckClient(getContext()).getVideoUrl(requestId, adId));
	}

	private void play(String url) {
		mVideo.setVideoURI(Uri.parse(url));
		// The dialog is built only once; later plays reuse it until finish() clears it.
		if (mFullscreen && mDialog == null) {
			mDialog = new Dialog(getContext(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
			mDialog.setContentView(this);
			mDialog.show();
		}
	}

	@Override
	public void startPlayback() {
		mVideo.start();
	}

	private void completed() {
		// Only playInteractiveVideoAd sets the request id; before that, completions are not
		// acknowledged.
		if (mRequestId != null) {
			// Milliseconds become seconds: 30500 ms is reported as 30.5.
			double seconds = mVideo.getDuration() / 1000.0;
			// A completion always reports the full fraction, 1.0, with network as the source.
			new AdAckClient(getContext()).ack(mRequestId, mAdId, 1.0, seconds, VideoDataSource.SourceType.network);
		}
		finish();
	}

	private void finish() {
		mVideo.stopPlayback();
		if (mDialog != null) {
			mDialog.dismiss();
			// The dialog is cleared so that the next fullscreen play builds a new one.
			mDialog = null;
		} else if (getParent() instanceof ViewGroup) {
			// a video played inside an ad leaves it
			((ViewGroup) getParent()).removeView(this);
		}
	}
}
