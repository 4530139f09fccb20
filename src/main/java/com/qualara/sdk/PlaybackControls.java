/*
 * Builds and runs an on-screen video control bar: a translucent row holding a play/pause toggle,
 * elapsed time, a seek bar and remaining time. The constructor builds the whole view tree and tags
 * each part with a fixed id, which later methods look up with findViewById instead of keeping
 * fields. User actions go out through the optional ControlsListener, while the player pushes state
 * in through setPlaying and updateProgress. Auto-hiding posts one shared HideTask on the view's
 * Handler: scheduleHide posts it for ten seconds later, cancelHide and hideControls remove it, and
 * both do nothing while the view has no Handler.
 */
package com.qualara.sdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Customizable view for a video playback.
 */
final class PlaybackControls extends FrameLayout implements SeekBar.OnSeekBarChangeListener {
    /**
     * Fixed view ids read back by findViewById in onLayout, setPlaying and updateProgress; they
     * only need to differ from each other within this view.
     */
    private static final int PROGRESS_AREA_ID = 417;
    private static final int PROGRESS_LAYOUT_ID = 418;
    private static final int PLAY_BTN_ID = 421;
    private static final int PAUSE_BTN_ID = 422;

    private static final int ELAPSED_TIME_ID = 430;
    private static final int DURATION_TIME_ID = 440;

    private static final int SEEKBAR_ID = 450;

    /**
     * Side of the square coordinate space the icon paths are drawn in; PathShape scales it to the
     * button's bounds.
     */
    private static final int ICON_SIDE = 100;

    /**
     * Height in pixels of the control row, its panes and the time labels.
     */
    public static final int HEIGHT_DEFAULT = 45;

    /**
     * One shared HideTask instance, so removeCallbacks in cancelHide can find every pending post
     * of it.
     */
    private Runnable hideRunnable;

    /**
     * Callbacks for user actions on the controls; each call site checks for a null listener first.
     */
    public static interface ControlsListener {
        void onPlay();

        void onPause();

        void onSeek(int pos);

        void onSeekStart();

        void onSeekStop();

        void onControlsAttached(PlaybackControls playbackControls);
    }

    ControlsListener listener;

    /**
     * Button that paints only a white vector icon, defined by createIconPath in a 100 by 100
     * space, in place of text or a background.
     */
    static abstract class IconButton extends Button {
        private final ShapeDrawable icon;

        public IconButton(final Context context) {
            super(context);
            // createIconPath is called from this constructor, before subclass fields are set, so
            // an override must not rely on its own fields.
            icon = new ShapeDrawable(new PathShape(createIconPath(), ICON_SIDE, ICON_SIDE));
            icon.getPaint().setColor(Color.WHITE);
            setBackgroundColor(Color.TRANSPARENT);
        }

        protected abstract Path createIconPath();

        @Override
        protected void onLayout(final boolean changed, final int left, final int top, final int right,
                                final int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            // Resize the icon to the whole button so the 100 by 100 path scales to fill it.
            icon.setBounds(0, 0, getWidth(), getHeight());
        }

        @Override
        protected void onDraw(final Canvas canvas) {
            // Disabled buttons draw gray; the color is picked on every draw, so it follows the
            // current enabled state.
            if (isEnabled()) {
                icon.getPaint().setColor(Color.WHITE);
            } else {
                icon.getPaint().setColor(Color.GRAY);
            }
            // super.onDraw is not called, so Button's own text is never painted.
            icon.draw(canvas);
        }
    }

    static final class PlayButton extends IconButton {
        public PlayButton(final Context context) {
            super(context);
        }

        @Override
        protected Path createIconPath() {
            // A right-pointing triangle from (10,0) to (90,50) to (10,100) and back to the start.
            final Path playIcon = new Path();
            playIcon.moveTo(10, 0);
            playIcon.lineTo(90, 50);
            playIcon.lineTo(10, 100);
            playIcon.lineTo(10, 0);
            return playIcon;
        }
    }

    static final class PauseButton extends IconButton {
        public PauseButton(final Context context) {
            super(context);
        }

        @Override
        protected Path createIconPath() {
            // Two full-height bars, one spanning x 20 to 40 and the other 60 to 80.
            final Path pauseIcon = new Path();
            pauseIcon.moveTo(20, 0);
            pauseIcon.lineTo(40, 0);
            pauseIcon.lineTo(40, 100);
            pauseIcon.lineTo(20, 100);
            pauseIcon.lineTo(20, 0);

            pauseIcon.moveTo(60, 0);
            pauseIcon.lineTo(80, 0);
            pauseIcon.lineTo(80, 100);
            pauseIcon.lineTo(60, 100);
            pauseIcon.lineTo(60, 0);
            return pauseIcon;
        }
    }

    public PlaybackControls(final Context context) {
        super(context);
        hideRunnable = new HideTask(this);

        final ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        setLayoutParams(params);
        setBackgroundColor(Color.TRANSPARENT);

        // Main progress bar (bottom)
        final LinearLayout progressRow = new LinearLayout(context);
        progressRow.setLayoutParams(
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, HEIGHT_DEFAULT));
        progressRow.setOrientation(LinearLayout.HORIZONTAL);
        // ARGB with alpha 0x88 over black, giving a roughly half-transparent dark row.
        progressRow.setBackgroundColor(0x88000000);
        addView(progressRow);

        // Play button pane
        final FrameLayout playButtonPane = new FrameLayout(context);
        playButtonPane.setLayoutParams(
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, HEIGHT_DEFAULT));
        // This id lets onLayout resize the pane to the button row inside it.
        playButtonPane.setId(PROGRESS_AREA_ID);
        progressRow.addView(playButtonPane);

        // Play button row
        final LinearLayout buttonRow = new LinearLayout(context);
        buttonRow.setLayoutParams(
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, HEIGHT_DEFAULT));
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);
        buttonRow.setId(PROGRESS_LAYOUT_ID);
        playButtonPane.addView(buttonRow);

        // Play button container
        final LinearLayout.LayoutParams buttonContainerParams = new LinearLayout.LayoutParams(35, 35);
        buttonContainerParams.setMargins(5, 0, 5, 0);
        buttonContainerParams.gravity = Gravity.CENTER;
        final FrameLayout buttonContainer = new FrameLayout(context);
        buttonContainer.setLayoutParams(buttonContainerParams);
        buttonRow.addView(buttonContainer);
        // Play button
        final PlayButton playButton = new PlayButton(context);
        // Reuses the match-parent params so the button fills its 35 by 35 container.
        playButton.setLayoutParams(params);
        playButton.setId(PLAY_BTN_ID);
        buttonContainer.addView(playButton);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (listener != null) {
                    listener.onPlay();
                }
                // After play is pressed the controls hide at once, becoming invisible rather than
                // gone.
                hideControls(false);
            }
        });

        // Pause button
        final PauseButton pauseButton = new PauseButton(context);
        pauseButton.setLayoutParams(params);
        pauseButton.setId(PAUSE_BTN_ID);
        buttonContainer.addView(pauseButton);
        // Pause starts hidden; setPlaying swaps which of the two buttons is shown.
        pauseButton.setVisibility(View.GONE);
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (listener != null) {
                    listener.onPause();
                }
                // Pausing cancels any pending auto-hide, so the controls stay on screen while
                // paused.
                cancelHide();
            }
        });

        // Elapsed Time
        final TextView elapsedText = new TextView(context);
        elapsedText.setTextColor(Color.WHITE);
        elapsedText.setTextSize(16.0f);
        elapsedText.setPadding(5, 0, 5, 0);
        elapsedText.setGravity(Gravity.CENTER_VERTICAL);
        elapsedText.setLayoutParams(
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, HEIGHT_DEFAULT));
        elapsedText.setId(ELAPSED_TIME_ID);
        elapsedText.setText("00:00");
        progressRow.addView(elapsedText);

        // Progress Slider
        final SeekBar seekBar = new SeekBar(context);
        final LinearLayout.LayoutParams seekLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Weight 1 lets the seek bar take all the width left between the two time labels.
        seekLayoutParams.weight = 1.0f;
        seekLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        seekBar.setLayoutParams(seekLayoutParams);
        seekBar.setId(SEEKBAR_ID);
        progressRow.addView(seekBar);
        // This view receives the seek events and forwards them through onProgressChanged and the
        // tracking callbacks.
        seekBar.setOnSeekBarChangeListener(this);

        // Duration
        final TextView durationText = new TextView(context);
        durationText.setTextColor(Color.WHITE);
        durationText.setTextSize(16.0f);
        durationText.setPadding(5, 0, 5, 0);
        durationText.setGravity(Gravity.CENTER_VERTICAL);
        durationText.setLayoutParams(
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, HEIGHT_DEFAULT));
        durationText.setId(DURATION_TIME_ID);
        durationText.setText("00:00");
        progressRow.addView(durationText);

    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right,
                            final int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // After normal layout, set the play pane to the button row's measured width and height,
        // placed at the top-left of the control row.
        final View playArea = findViewById(PROGRESS_AREA_ID);
        playArea.layout(0, 0, findViewById(PROGRESS_LAYOUT_ID).getWidth(),
                findViewById(PROGRESS_LAYOUT_ID).getHeight());
    }

    /**
     * Hides the controls
     */
    public void hideControls(final boolean goneWhenHidden) {
        // Drop any pending auto-hide first so HideTask cannot fire again after this call.
        cancelHide();
        // Only a visible bar is faded and changed; on an already invisible or gone bar nothing
        // happens, so a later call with true does not turn INVISIBLE into GONE.
        if (getVisibility() == View.VISIBLE) {
            // Fades from opaque to transparent over 200 ms; visibility is changed right after the
            // fade starts.
            final Animation hideAnimation = new AlphaAnimation(1.0f, 0.0f);
            hideAnimation.setDuration(200);
            startAnimation(hideAnimation);
            if (goneWhenHidden) {
                setVisibility(View.GONE);
            } else {
                setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Posts the hide for 10 seconds later; earlier posts are not removed first, and without a
     * Handler nothing is scheduled.
     */
    void scheduleHide() {
        if (getHandler() != null) {
            getHandler().postDelayed(hideRunnable, 10_000);
        }
    }

    /**
     * removeCallbacks drops every pending post of hideRunnable at once.
     */
    public void cancelHide() {
        if (getHandler() != null) {
            getHandler().removeCallbacks(hideRunnable);
        }
    }

    /**
     * Shows pause while playing and play while stopped, in the shared container.
     */
    public void setPlaying(final boolean playing) {
        if (playing) {
            findViewById(PLAY_BTN_ID).setVisibility(View.GONE);
            findViewById(PAUSE_BTN_ID).setVisibility(View.VISIBLE);
        } else {
            findViewById(PLAY_BTN_ID).setVisibility(View.VISIBLE);
            findViewById(PAUSE_BTN_ID).setVisibility(View.GONE);
        }
    }

    /**
     * Formats whole seconds as mm:ss, or h:mm:ss from one hour up, with an optional leading minus;
     * negative seconds clamp to 0, so (-5, true) gives "-00:00". Example: 3725 gives hours 1, secs
     * 3725 % 3600 = 125, mins 2, secs 125 % 60 = 5, so "1:02:05"; 75 gives "01:15".
     */
    private static String formatTime(final int seconds, final boolean negative) {
        final StringBuilder builder = new StringBuilder();
        if (negative) {
            builder.append("-");
        }
        final int total = seconds < 0 ? 0 : seconds;
        final int hours = total / 3600;
        int secs = total;
        int mins;
        if (hours > 0) {
            secs %= hours * 60 * 60;
            builder.append(hours);
            builder.append(":");
        }
        mins = secs / 60;
        if (mins < 10) {
            builder.append("0");
        }
        builder.append(mins);
        // With zero minutes secs is already below 60, so the modulo is not needed.
        if (mins > 0) {
            secs %= 60;
        }
        builder.append(":");
        if (secs < 10) {
            builder.append("0");
        }
        builder.append(secs);
        return builder.toString();
    }

    /**
     * Updates the current position.
     *
     * @param positionMillis The position in milliseconds
     * @param bufferPercentage The buffered amount of video.
     */
    public void updateProgress(final int positionMillis, final int bufferPercentage) {
        // Treats the seek bar's max as the video length in milliseconds, the same unit as
        // positionMillis. Example: max 30000, positionMillis 12500 and buffer 50 give elapsed
        // "00:12", remaining 30 - 12 = 18 shown as "-00:18", progress 12500 and secondary progress
        // 15000.
        final TextView elapsedTextView = (TextView) findViewById(ELAPSED_TIME_ID);
        final TextView durationTextView = (TextView) findViewById(DURATION_TIME_ID);
        final SeekBar seekBar = (SeekBar) findViewById(SEEKBAR_ID);
        final int position = positionMillis / 1000;
        final int durationRemaining = seekBar.getMax() / 1000 - position;
        // Multiplying before dividing keeps small percentages from being lost to integer
        // truncation.
        final int secondaryProgress = (seekBar.getMax() * bufferPercentage) / 100;
        elapsedTextView.setText(formatTime(position, false));
        durationTextView.setText(formatTime(durationRemaining, true));
        seekBar.setProgress(positionMillis);
        seekBar.setSecondaryProgress(secondaryProgress);
    }

    @Override
    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
        // Only user drags are forwarded, so setProgress from updateProgress, which reports
        // fromUser as false, never loops back to the player as a seek.
        if (fromUser) {
            if (listener != null) {
                listener.onSeek(progress);
            }
        }
    }

    @Override
    public void onStartTrackingTouch(final SeekBar seekBar) {
        if (listener != null) {
            listener.onSeekStart();
        }
        // Auto-hide is held off while the user drags; onStopTrackingTouch schedules it again.
        cancelHide();
    }

    @Override
    public void onStopTrackingTouch(final SeekBar seekBar) {
        if (listener != null) {
            listener.onSeekStop();
        }
        // Restart the 10-second hide timer once the drag ends.
        scheduleHide();
    }

}
