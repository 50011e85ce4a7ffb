/*
 * Builds the player controls in code and drives them from a MediaPlayerControl. show adds the
 * panel to the anchor once, shows the action bar and starts two tasks on a main-looper handler.
 * updater refreshes the seek bar and times every second while the panel is visible and not
 * dragged, and fadeOut hides everything after the timeout; each show restarts both. A drag on the
 * seek bar pauses both tasks, then shows the progress dialog and seeks. hide cancels both tasks
 * and removes the panel. setMediaPlayer and setAnchorView must come before show does anything.
 */
package es.zentarix.dixmax.android.utils;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

import es.zentarix.dixmax.android.R;

/**
 * The players' controls at the bottom of the anchor: back, play/pause, forward and a seek bar with
 * position and duration. The action bar is shown and hidden with them. They hide themselves after
 * TIMEOUT ms without a touch.
 */
public class VideoControllerView extends FrameLayout {

    /**
     * Player operations the controls use: setProgress polls position, duration, buffer and
     * seekability, the pause button toggles play, and a finished drag calls seekTo with the bar's
     * progress.
     */
    public interface MediaPlayerControl {
        void start();

        void pause();

        int getDuration();

        int getCurrentPosition();

        void seekTo(int pos);

        boolean isPlaying();

        int getBufferPercentage();

        boolean canPause();

        boolean canSeekBackward();

        boolean canSeekForward();

        boolean isFullScreen();

        void toggleFullScreen();
    }

    private static final int TIMEOUT = 3000;
    private final ActionBar bar;
    private final MyProgressDialog mpd;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ImageButton prevButton, pauseButton, nextButton;
    private final SeekBar seekBar;
    private final TextView currentTime, endTime;
    private MediaPlayerControl player;
    private ViewGroup anchor;
    /**
     * showing tracks whether the panel is in the anchor. dragging is true from the start to the
     * end of a seek-bar touch and keeps updater from overwriting the thumb.
     */
    private boolean showing, dragging;

    private final Runnable fadeOut = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    private final Runnable updater = new Runnable() {
        @Override
        public void run() {
            if (showing && !dragging) {
                setProgress();
                // It reschedules itself only while the panel shows and is not dragged, so once the
                // panel is hidden or dragged the chain ends until show posts it again.
                handler.postDelayed(this, 1000);
            }
        }
    };

    public VideoControllerView(Context context, ActionBar bar, MyProgressDialog mpd) {
        super(context);
        this.bar = bar;
        this.mpd = mpd;

        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(0x99000000);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.CENTER);
        prevButton = addButton(buttons, android.R.drawable.ic_media_rew);
        pauseButton = addButton(buttons, R.drawable.ic_pause_white_48dp);
        nextButton = addButton(buttons, android.R.drawable.ic_media_ff);
        panel.addView(buttons, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout progress = new LinearLayout(context);
        progress.setGravity(Gravity.CENTER_VERTICAL);
        currentTime = addTime(progress);
        seekBar = new SeekBar(context);
        progress.addView(seekBar, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        endTime = addTime(progress);
        panel.addView(progress, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        addView(panel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        pauseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player == null) return;
                if (player.isPlaying()) {
                    // A playing stream that cannot pause is left playing; only the icon is
                    // refreshed.
                    if (player.canPause()) player.pause();
                } else {
                    player.start();
                }
                updatePausePlay();
                show();
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user moves rewrite the time label, so it shows the target time during a
                // drag; setProgress sets the label directly on each tick.
                if (fromUser) currentTime.setText(stringForTime(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                dragging = true;
                // Both tasks are cancelled for the drag, so the panel can't fade away and the
                // thumb isn't pulled back to the playing position.
                handler.removeCallbacks(fadeOut);
                handler.removeCallbacks(updater);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                dragging = false;
                if (player != null) {
                    // The players dismiss the dialog when the seek completes.
                    mpd.show();
                    player.seekTo(seekBar.getProgress());
                }
                show();
            }
        });
    }

    public void setMediaPlayer(MediaPlayerControl player, SurfaceView surface) {
        this.player = player;
        updatePausePlay();
    }

    public void setAnchorView(ViewGroup view) {
        anchor = view;
    }

    /**
     * The first is the "next" button, the second the "previous" one.
     */
    public void setPrevNextListeners(OnClickListener next, OnClickListener prev) {
        nextButton.setOnClickListener(next);
        prevButton.setOnClickListener(prev);
    }

    /**
     * Does nothing before setMediaPlayer and setAnchorView. Each call restarts the timeout.
     */
    public void show() {
        if (anchor == null || player == null) return;
        if (!showing) {
            anchor.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
            showing = true;
            bar.show();
        }
        updatePausePlay();
        // Removing before posting keeps a single updater chain however often show is called.
        handler.removeCallbacks(updater);
        handler.post(updater);
        handler.removeCallbacks(fadeOut);
        handler.postDelayed(fadeOut, TIMEOUT);
    }

    public void hide() {
        // Callbacks are removed even when not showing, so a pending fade or tick can't fire later.
        handler.removeCallbacks(fadeOut);
        handler.removeCallbacks(updater);
        if (showing) {
            anchor.removeView(this);
            showing = false;
            bar.hide();
        }
    }

    public boolean isShowing() {
        return showing;
    }

    private void setProgress() {
        int position = player.getCurrentPosition();
        int duration = player.getDuration();
        // setMax comes before setProgress so the position isn't clamped to a stale maximum; a
        // negative duration becomes 0.
        seekBar.setMax(Math.max(duration, 0));
        seekBar.setProgress(position);
        // Dividing first keeps the product within duration for percentages up to 100: 600000 ms at
        // 40 % gives 6000 * 40 = 240000. The division truncates, so durations under 100 ms give 0.
        seekBar.setSecondaryProgress(duration / 100 * player.getBufferPercentage());
        seekBar.setEnabled(player.canSeekBackward() || player.canSeekForward());
        currentTime.setText(stringForTime(position));
        endTime.setText(stringForTime(duration));
    }

    private void updatePausePlay() {
        if (player == null) return;
        pauseButton.setImageResource(player.isPlaying() ? R.drawable.ic_pause_white_48dp : R.drawable.ic_play_arrow_white_48dp);
    }

    /**
     * 65000 ms gives "01:05", 3725000 ms gives "1:02:05".
     */
    private static String stringForTime(int ms) {
        // Negative times show as 00:00; Locale.US keeps ASCII digits whatever the device locale.
        int seconds = Math.max(ms, 0) / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    private static ImageButton addButton(LinearLayout parent, int icon) {
        ImageButton button = new ImageButton(parent.getContext());
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setImageResource(icon);
        parent.addView(button);
        return button;
    }

    private static TextView addTime(LinearLayout parent) {
        TextView text = new TextView(parent.getContext());
        text.setTextColor(Color.WHITE);
        // Padding here is in raw pixels, not dp.
        text.setPadding(16, 0, 16, 0);
        parent.addView(text);
        return text;
    }
}
