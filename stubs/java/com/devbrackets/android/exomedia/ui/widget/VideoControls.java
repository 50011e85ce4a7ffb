// Stand-in for the VideoControls of ExoMedia 4, which the package registry does not serve. The
// overlay of a VideoView: a title, previous, play/pause and next buttons and a seek bar.
package com.devbrackets.android.exomedia.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.devbrackets.android.exomedia.listener.VideoControlsButtonListener;
import com.devbrackets.android.exomedia.listener.VideoControlsSeekListener;

/**
 * Unlike ExoMedia's controls, which show current and end time labels and hide themselves after a
 * delay during playback, this stub has no time labels. It is only shown or hidden when its
 * VideoView is clicked.
 */
public class VideoControls extends LinearLayout {

    private final VideoView videoView;
    private final TextView titleView;
    private final ImageButton previousButton, playPauseButton, nextButton;
    private final SeekBar seekBar;
    private Drawable playDrawable, pauseDrawable;
    private boolean playing, userSeeking;
    private VideoControlsSeekListener seekListener;
    private VideoControlsButtonListener buttonListener;

    VideoControls(Context context, VideoView videoView) {
        super(context);
        this.videoView = videoView;
        setOrientation(VERTICAL);
        setBackgroundColor(0x99000000);

        titleView = new TextView(context);
        titleView.setTextColor(Color.WHITE);
        titleView.setSingleLine(true);
        addView(titleView);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.CENTER);
        previousButton = addButton(buttons, context.getResources().getDrawable(android.R.drawable.ic_media_previous));
        playDrawable = context.getResources().getDrawable(android.R.drawable.ic_media_play);
        pauseDrawable = context.getResources().getDrawable(android.R.drawable.ic_media_pause);
        playPauseButton = addButton(buttons, playDrawable);
        nextButton = addButton(buttons, context.getResources().getDrawable(android.R.drawable.ic_media_next));
        addView(buttons, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        seekBar = new SeekBar(context);
        addView(seekBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        playPauseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (buttonListener == null || !buttonListener.onPlayPauseClicked()) {
                    if (VideoControls.this.videoView.isPlaying()) {
                        VideoControls.this.videoView.pause();
                    } else {
                        VideoControls.this.videoView.start();
                    }
                }
            }
        });
        previousButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (buttonListener != null) buttonListener.onPreviousClicked();
            }
        });
        nextButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (buttonListener != null) buttonListener.onNextClicked();
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                userSeeking = true;
                if (seekListener != null) seekListener.onSeekStarted();
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                userSeeking = false;
                long position = bar.getProgress();
                if (seekListener == null || !seekListener.onSeekEnded(position)) {
                    VideoControls.this.videoView.seekTo(position);
                }
            }
        });
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    public void setSeekListener(VideoControlsSeekListener listener) {
        seekListener = listener;
    }

    public void setButtonListener(VideoControlsButtonListener listener) {
        buttonListener = listener;
    }

    public void setPlayPauseDrawables(Drawable playDrawable, Drawable pauseDrawable) {
        this.playDrawable = playDrawable;
        this.pauseDrawable = pauseDrawable;
        updatePlayPause(playing);
    }

    public void setPreviousDrawable(Drawable drawable) {
        previousButton.setImageDrawable(drawable);
    }

    public void setNextDrawable(Drawable drawable) {
        nextButton.setImageDrawable(drawable);
    }

    public void setPreviousButtonEnabled(boolean enabled) {
        previousButton.setEnabled(enabled);
    }

    public void setNextButtonEnabled(boolean enabled) {
        nextButton.setEnabled(enabled);
    }

    public void setPreviousButtonRemoved(boolean removed) {
        previousButton.setVisibility(removed ? GONE : VISIBLE);
    }

    public void setNextButtonRemoved(boolean removed) {
        nextButton.setVisibility(removed ? GONE : VISIBLE);
    }

    void updatePlayPause(boolean playing) {
        this.playing = playing;
        playPauseButton.setImageDrawable(playing ? pauseDrawable : playDrawable);
    }

    void updateProgress(long position, long duration) {
        if (userSeeking) return;
        seekBar.setMax((int) Math.min(duration, Integer.MAX_VALUE));
        seekBar.setProgress((int) Math.min(position, Integer.MAX_VALUE));
    }

    private static ImageButton addButton(LinearLayout parent, Drawable drawable) {
        ImageButton button = new ImageButton(parent.getContext());
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setImageDrawable(drawable);
        parent.addView(button);
        return button;
    }
}
