package com.qualara.sdk;

import com.qualara.sdk.video.RhythmVideoView;

/**
 * What became of an ad command or click: whether it was handled, its event type, and what it
 * produced (a url to open, a video view, the standard a creative declared).
 */
public class CommandResult {
	/**
	 * Handled unless a handler clears this flag.
	 */
	public boolean handled = true;
	public ClickHandler.ClickEventType eventType;
	public String url;
	public String label;
	/**
	 * -1 until a creative declares its standard; after that, a CompliantStandard id.
	 */
	public int standard = -1;
	public RhythmVideoView videoView;
	public boolean interactive;

	public void setEventType(ClickHandler.ClickEventType eventType) {
		this.eventType = eventType;
	}

	/** Records the event the command performs. */
	public void recordEvent(ClickHandler.ClickEventType eventType) {
		setEventType(eventType);
	}
}
