// Stand-in for the VideoView of ExoMedia 4, which the package registry does not serve. A player
// view on android.media.MediaPlayer drawing into a SurfaceView, always with its VideoControls.
package com.devbrackets.android.exomedia.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.devbrackets.android.exomedia.listener.OnPreparedListener;

import java.io.IOException;

/**
 * Unlike ExoMedia's VideoView, which plays through ExoPlayer by default and offers scale types and
 * completion and error listeners, this stub uses the platform MediaPlayer. It fits the video
 * inside its bounds with the aspect ratio kept, and on a playback error it only logs and releases
 * the player.
 */
public class VideoView extends FrameLayout {

    private static final String TAG = "VideoView";
    private static final int PROGRESS_INTERVAL_MS = 500;

    private final SurfaceView surfaceView;
    private final VideoControls videoControls;
    private final AudioManager audioManager;
    private SurfaceHolder surfaceHolder;
    private MediaPlayer mediaPlayer;
    private OnPreparedListener onPreparedListener;
    private boolean prepared, playRequested, handleAudioFocus;
    private long pendingSeek;
    private int videoWidth, videoHeight;

    private final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                pause();
            }
        }
    };

    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            videoControls.updateProgress(getCurrentPosition(), getDuration());
            if (isPlaying()) {
                postDelayed(this, PROGRESS_INTERVAL_MS);
            }
        }
    };

    public VideoView(Context context) {
        this(context, null);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        setBackgroundColor(Color.BLACK);

        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                surfaceHolder = holder;
                if (mediaPlayer != null) mediaPlayer.setDisplay(holder);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                surfaceHolder = null;
                if (mediaPlayer != null) mediaPlayer.setDisplay(null);
            }
        });
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));

        videoControls = new VideoControls(context, this);
        addView(videoControls, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                videoControls.setVisibility(videoControls.getVisibility() == VISIBLE ? GONE : VISIBLE);
            }
        });
    }

    public VideoControls getVideoControls() {
        return videoControls;
    }

    public void setHandleAudioFocus(boolean handleAudioFocus) {
        this.handleAudioFocus = handleAudioFocus;
        if (!handleAudioFocus) audioManager.abandonAudioFocus(focusListener);
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setVideoURI(Uri uri) {
        openVideo(uri, null);
    }

    public void setVideoPath(String path) {
        openVideo(null, path);
    }

    public void start() {
        if (!prepared) {
            playRequested = true;
            return;
        }
        if (handleAudioFocus) {
            audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
        mediaPlayer.start();
        videoControls.updatePlayPause(true);
        removeCallbacks(progressUpdater);
        post(progressUpdater);
    }

    public void pause() {
        playRequested = false;
        if (prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        stopped();
    }

    public void seekTo(long milliSeconds) {
        long position = Math.max(0, milliSeconds);
        if (prepared) {
            mediaPlayer.seekTo((int) Math.min(position, Integer.MAX_VALUE));
            videoControls.updateProgress(position, getDuration());
        } else {
            pendingSeek = position;
        }
    }

    public long getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : pendingSeek;
    }

    public long getDuration() {
        return prepared ? Math.max(0, mediaPlayer.getDuration()) : 0;
    }

    public boolean isPlaying() {
        return prepared && mediaPlayer.isPlaying();
    }

    public void release() {
        prepared = false;
        playRequested = false;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        stopped();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitSurface();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(progressUpdater);
        super.onDetachedFromWindow();
    }

    private void openVideo(Uri uri, String path) {
        release();
        pendingSeek = 0;
        final MediaPlayer player = new MediaPlayer();
        mediaPlayer = player;
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                if (pendingSeek > 0) seekTo(pendingSeek);
                videoControls.updateProgress(getCurrentPosition(), getDuration());
                if (onPreparedListener != null) onPreparedListener.onPrepared();
                if (playRequested && !isPlaying()) start();
            }
        });
        player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                videoWidth = width;
                videoHeight = height;
                fitSurface();
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stopped();
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.w(TAG, "Playback error " + what + "/" + extra);
                release();
                return true;
            }
        });
        if (surfaceHolder != null) player.setDisplay(surfaceHolder);
        try {
            if (uri != null) {
                player.setDataSource(getContext(), uri);
            } else {
                player.setDataSource(path);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Cannot open " + (uri != null ? uri : path), e);
            release();
        }
    }

    private void stopped() {
        removeCallbacks(progressUpdater);
        videoControls.updatePlayPause(false);
        audioManager.abandonAudioFocus(focusListener);
    }

    // Scales the surface to the largest size that keeps the video's aspect ratio.
    private void fitSurface() {
        int width = getWidth(), height = getHeight();
        if (width == 0 || height == 0 || videoWidth == 0 || videoHeight == 0) return;
        float scale = Math.min(width / (float) videoWidth, height / (float) videoHeight);
        LayoutParams params = (LayoutParams) surfaceView.getLayoutParams();
        params.width = Math.round(videoWidth * scale);
        params.height = Math.round(videoHeight * scale);
        surfaceView.setLayoutParams(params);
    }
}
