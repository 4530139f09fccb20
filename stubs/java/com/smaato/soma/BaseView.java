/*
 * Stand-in for the Smaato SOMA SDK, with the members the ad library calls. No ad network is
 * contacted: a load fills the banner with one plain placeholder and reports success on the UI
 * thread.
 */
package com.smaato.soma;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.smaato.soma.internal.requests.settings.UserSettings;
import com.smaato.soma.internal.statemachine.BannerState;

public class BaseView extends FrameLayout implements AdDownloaderInterface {
	final Handler handler = new Handler(Looper.getMainLooper());
	private final AdSettings adSettings = new AdSettings();
	private final UserSettings userSettings = new UserSettings();
	private final BannerState bannerState = new BannerState();

	public BaseView(Context context) {
		super(context);
	}

	public AdSettings getAdSettings() {
		return adSettings;
	}

	public UserSettings getUserSettings() {
		return userSettings;
	}

	public BannerState getBannerState() {
		return bannerState;
	}

	public void setScalingEnabled(boolean enabled) {
	}

	/** Fills with the placeholder, or tells why no ad came when the ids are not set. */
	public ReceivedBannerInterface load() {
		if (!adSettings.isValid()) {
			return new Received(ErrorCode.UNKNOWN_PUBLISHER_OR_ADSPACE_ID, "publisher and adspace ids must be set");
		}
		removeAllViews();
		TextView placeholder = new TextView(getContext());
		placeholder.setText("Ad");
		placeholder.setGravity(Gravity.CENTER);
		placeholder.setTextColor(Color.WHITE);
		placeholder.setBackgroundColor(Color.rgb(0, 120, 200));
		addView(placeholder, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		return new Received(ErrorCode.NO_ERROR, null);
	}

	private static class Received implements ReceivedBannerInterface {
		private final ErrorCode code;
		private final String message;

		Received(ErrorCode code, String message) {
			this.code = code;
			this.message = message;
		}

		public ErrorCode getErrorCode() {
			return code;
		}

		public String getErrorMessage() {
			return message;
		}
	}
}
