/*
 * Plays a video in a small draggable overlay window and writes the playback position to Firebase
 * through FirebaseTime when the overlay closes. onCreate reads the link, the item metadata and the
 * resume position from preferences via Widget.getDataPref. It then builds a RelativeLayout holding
 * a VideoView and a button, and adds the layout to the WindowManager. Once the video is prepared,
 * playback starts and seeks to the saved position. Three paths close the overlay: tapping the
 * button, reaching the end of the video, or a once-per-second poll finding "floatlink" set to
 * "need". Each of these saves the position when it is above zero, removes the view and stops the
 * service. Interstitial ads are shown every 15 minutes while the video plays, and once more on
 * completion.
 */
package es.zentarix.dixmax.android.services;

import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.ShapeDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import es.zentarix.dixmax.android.R;
import es.zentarix.dixmax.android.utils.Widget;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class FloatingWindow extends Service {

    /**
     * episode and season start as empty strings, but onCreate overwrites both from preferences.
     * duracion stays null until onPrepared fills it in.
     */
    private String link, id, titulo, puntuacion, seek, fondo, poster, isSerie, duracion, visto, user, episode = "", season = "", ad_id;
    private WindowManager wm;
    private RelativeLayout ll;
    private VideoView videoview;
    private Button fin, pausar;
    private int ad;
    /**
     * Holds the service so the anonymous listeners can call stopForeground and stopSelf on it.
     */
    private FloatingWindow local;
    private InterstitialAd mInterstitialAd;
    /**
     * Polls the "floatlink" preference. It is shut down either when that poll closes the window or
     * in onDestroy.
     */
    private ScheduledExecutorService scheduler;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // GESTION DE PUBLICIDAD
        ad_id = Widget.getDataPref(FloatingWindow.this, "id_int");
        ad = 0;

        local = this;

        // There is one interstitial, whose unit id comes from the "id_int" preference. Closing an
        // ad loads the next one, so a later mostrar call may find an ad ready.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(ad_id);
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                requestNewInterstitial();
            }
        });

        // DATA INCOMING
        link = Widget.getDataPref(FloatingWindow.this, "floatlink");
        id = Widget.getDataPref(FloatingWindow.this, "floatingid");
        seek = Widget.getDataPref(FloatingWindow.this, "seeked");
        titulo = Widget.getDataPref(FloatingWindow.this, "floatingtitulo");
        puntuacion = Widget.getDataPref(FloatingWindow.this, "floatingpunt");
        isSerie = Widget.getDataPref(FloatingWindow.this, "floatingserie");
        poster = Widget.getDataPref(FloatingWindow.this, "floatingposter");
        fondo = Widget.getDataPref(FloatingWindow.this, "floatingfondo");
        episode = Widget.getDataPref(FloatingWindow.this, "floatingepisode");
        season = Widget.getDataPref(FloatingWindow.this, "floatingseason");

        // Every record this service writes has "visto" set to "0".
        visto = "0";
        user = Widget.getDataPref(FloatingWindow.this, "usr");

        // Initialize Packages
        wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        ll = new RelativeLayout(this);
        fin = new Button(this);
        pausar = new Button(this);
        videoview = new VideoView(this);

        // GESTION DEL BOTON DE SALIDA
        fin.setAllCaps(false);
        fin.setText(getString(R.string.load_float));
        fin.setTextColor(Color.WHITE);
        fin.setBackgroundColor(Color.parseColor("#85000000"));
        // The button is 35% of the screen width, the same width as the player. On a 1080 px wide
        // screen that is 378 px.
        int bWidth = (int) (getResources().getDisplayMetrics().widthPixels * 0.35);
        RelativeLayout.LayoutParams rr = new RelativeLayout.LayoutParams(bWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rr.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
        fin.setLayoutParams(rr);

        // TAMAÑO DEL PLAYER
        int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.35);
        int height = (int) (getResources().getDisplayMetrics().heightPixels * 0.35);
        ViewGroup.LayoutParams vParam = new ViewGroup.LayoutParams(width, height);
        RelativeLayout.LayoutParams wparams = new RelativeLayout.LayoutParams(width, height);

        // Set up RelativeLayout
        ll.setBackgroundColor(Color.argb(0, 0, 0, 0));
        ll.setLayoutParams(wparams);
        // TYPE_TOAST places the window above other apps, and FLAG_NOT_FOCUSABLE lets key input
        // pass to the windows behind it. With CENTER gravity, x and y are offsets from the screen
        // centre, so y = -200 puts the window 200 px above the centre.
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(width, height, WindowManager.LayoutParams.TYPE_TOAST,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.x = 0;
        params.y = -200;
        params.gravity = Gravity.CENTER;

        // The URI is set before the window is added, but playback only starts in onPrepared.
        Uri vidURI = Uri.parse(link);
        videoview.requestFocus();
        videoview.setVideoURI(vidURI);
        videoview.setKeepScreenOn(true);
        videoview.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // On a playback error the overlay closes without saving the position. Returning true
                // marks the error as handled, so the VideoView opens no error dialog of its own.
                wm.removeView(ll);
                local.stopForeground(true);
                local.stopSelf();
                return true;
            }
        });

        // GESTION DEL BUFFERING
        videoview.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                // At buffering start the button reappears with loading text. At buffering end it
                // switches to exit text and hides again. Both cases return true; any other info
                // code returns false.
                switch (what) {
                    case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                        fin.setText(getString(R.string.m_load));
                        fin.setVisibility(View.VISIBLE);
                        return true;
                    case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                        fin.setText(getString(R.string.exit));
                        fin.setVisibility(View.INVISIBLE);
                        return true;
                }
                return false;
            }
        });

        // Reads the final position before the view is removed. It then calls mostrar for one ad,
        // and only after that removes the overlay and stops the service.
        videoview.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (videoview != null) {
                    int ms = videoview.getCurrentPosition();
                    if (ms > 0) {
                        seek = String.valueOf(ms);
                        // An isSerie value of "1" writes a series record with season and episode.
                        // Any other value writes a film record.
                        if (isSerie.equals("1"))
                            FirebaseTime.createUserToSeekSerie(user, id, seek, titulo, poster, fondo, isSerie, visto, puntuacion, duracion, season, episode);
                        else
                            FirebaseTime.createUserToSeekPeli(user, id, seek, titulo, poster, fondo, isSerie, visto, puntuacion, duracion);
                    }
                }

                mostrar();
                wm.removeView(ll);
                local.stopForeground(true);
                local.stopSelf();
            }
        });
        videoview.setLayoutParams(vParam);

        // APP LAYOUT
        ll.addView(videoview, vParam);
        ll.addView(fin, rr);
        wm.addView(ll, params);

        videoview.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The player is started before seeking, and the seek only happens if isPlaying is
                // true. seek holds milliseconds as text from the "seeked" preference, and
                // Integer.parseInt requires it to be a plain integer.
                videoview.start();
                // The duration in milliseconds is kept as text and sent with every later save.
                duracion = String.valueOf(videoview.getDuration());
                fin.setText(getString(R.string.restart_vid));
                if (videoview.isPlaying()) {
                    videoview.seekTo(Integer.parseInt(seek));
                    // Two seconds after the seek, the button takes the exit text and hides, and
                    // the player gets a stroked border.
                    new CountDownTimer(2000, 1000) { // 2 secs

                        public void onTick(long millisUntilFinished) {
                        }

                        public void onFinish() {
                            fin.setText(getString(R.string.exit));
                            fin.setVisibility(View.INVISIBLE);
                            ShapeDrawable border = new ShapeDrawable();
                            Paint p = border.getPaint();
                            p.setColor(Color.parseColor("#ff7f0e"));   // Color del borde
                            p.setStyle(Paint.Style.STROKE); // Solo contorno
                            p.setStrokeWidth(10); // Grosor del borde
                            videoview.setBackground(border);
                        }
                    }.start();
                }
            }
        });

        // On ACTION_DOWN this toggles the button and records the window offset and the raw touch
        // point. On ACTION_MOVE it sets the offset to the start offset plus the finger's travel.
        // For example, a window at (0,-200) touched at raw (500,800) and dragged to (560,750)
        // moves to (60,-250).
        ll.setOnTouchListener(new View.OnTouchListener() {

            // This is the same object as params, so the offsets persist from one drag to the next.
            private WindowManager.LayoutParams upParams = params;
            int x, y;
            float tX, tY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (fin.getVisibility() == View.VISIBLE)
                            fin.setVisibility(View.INVISIBLE);
                        else
                            fin.setVisibility(View.VISIBLE);
                        x = upParams.x;
                        y = upParams.y;
                        tX = event.getRawX();
                        tY = event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        upParams.x = (int) (x + (event.getRawX() - tX));
                        upParams.y = (int) (y + (event.getRawY() - tY));
                        // update layout
                        wm.updateViewLayout(ll, upParams);
                        break;
                }
                return false;
            }
        });

        // The position is written only while the video is playing and is past zero, so a paused
        // player's position is not saved. After that the player pauses, the window is removed and
        // the service stops.
        fin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (videoview != null) {
                    if (videoview.isPlaying()) {
                        int currPos = videoview.getCurrentPosition();
                        if (currPos > 0) {
                            seek = String.valueOf(currPos);
                            if (isSerie.equals("1"))
                                FirebaseTime.createUserToSeekSerie(user, id, seek, titulo, poster, fondo, isSerie, visto, puntuacion, duracion, season, episode);
                            else
                                FirebaseTime.createUserToSeekPeli(user, id, seek, titulo, poster, fondo, isSerie, visto, puntuacion, duracion);
                        }
                    }
                }

                videoview.pause();
                wm.removeView(ll);
                local.stopForeground(true);
                local.stopSelf();
            }
        });


        // The task first runs immediately and then every second on an executor thread, not on the
        // main thread.
        scheduler =
                Executors.newScheduledThreadPool(5);
        scheduler.scheduleAtFixedRate
                (new Runnable() {
                    public void run() {
                        if (Widget.getDataPref(getApplicationContext(), "floatlink").equals("need")) {
                            // Shutting down stops further polls, so the overlay is not removed a
                            // second time while the preference still reads "need". The close
                            // itself runs on the main thread, which owns the views.
                            scheduler.shutdown();
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                public void run() {
                                    if (videoview != null) {
                                        if (videoview.isPlaying()) {
                                            int currPos = videoview.getCurrentPosition();
                                            if (currPos > 0) {
                                                seek = String.valueOf(currPos);
                                                if (isSerie.equals("1"))
                                                    FirebaseTime.createUserToSeekSerie(user, id, seek, titulo, poster, fondo, isSerie, visto, puntuacion, duracion, season, episode);
                                                else
                                                    FirebaseTime.createUserToSeekPeli(user, id, seek, titulo, poster, fondo, isSerie, visto, puntuacion, duracion);
                                            }
                                        }
                                    }

                                    videoview.pause();
                                    wm.removeView(ll);
                                    local.stopForeground(true);
                                    local.stopSelf();
                                }
                            });
                        }
                    }
                }, 0, 1, TimeUnit.SECONDS);

        // Starts the 15-minute ad cycle.
        scheduleAd();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The exit button, completion and errors close the window too; the poll ends with it.
        scheduler.shutdown();
    }

    /**
     * Loads a default AdRequest into the single interstitial. The load finishes asynchronously,
     * and isLoaded reports when it is done.
     */
    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mInterstitialAd.loadAd(adRequest);
    }

    private void scheduleAd() {
        // Calls mostrar every 900000 ms (15 minutes). It reschedules only if the player is playing
        // at that moment, so a pause at that moment ends the cycle.
        new CountDownTimer(900000, 1000) { // 15 mins

            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                mostrar();
                if (videoview != null) {
                    if (videoview.isPlaying()) {
                        scheduleAd();
                    }
                }
            }
        }.start();
    }

    /**
     * Requests an ad, then for two seconds re-requests it on each tick while nothing is loaded. At
     * the end it shows the ad only if one has loaded; otherwise no ad appears this time.
     */
    public void mostrar() {
        requestNewInterstitial();
        new CountDownTimer(2000, 1000) { // 2 secs

            public void onTick(long millisUntilFinished) {
                if (!mInterstitialAd.isLoaded())
                    requestNewInterstitial();
            }

            public void onFinish() {
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                }
            }
        }.start();
    }

}
