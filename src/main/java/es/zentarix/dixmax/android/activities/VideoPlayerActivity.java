/*
 * Plays one episode of a series full-screen from a stream URL and hands off to the next episode.
 * onCreate copies the intent extras into static fields and calls prepare(), which registers the
 * surface callback. surfaceCreated then builds a MediaPlayer on link, AsyncPlayer prepares it off
 * the UI thread, and setters() starts playback, restores the saved position and starts a
 * one-second tick loop (task). Near the end of the episode the loop fetches the next episode's
 * title and links, and AsyncTaskRunner resolves the best link into the static link field.
 * nextEpisodeCountdown or the completion listener then restarts this activity with that link.
 * Shared preferences written through Widget carry state between components, above all "onair",
 * which while "on" suspends local playback because the episode is being served to a page on a
 * local web server; Firebase keeps the watch position per user and series.
 */
package es.zentarix.dixmax.android.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import es.zentarix.dixmax.android.R;
import es.zentarix.dixmax.android.data.ObtRecursos;
import es.zentarix.dixmax.android.models.Capitulo;
import es.zentarix.dixmax.android.models.Enlace;
import es.zentarix.dixmax.android.servers.GamoVideo;
import es.zentarix.dixmax.android.servers.NowVideo;
import es.zentarix.dixmax.android.servers.OpenLoad;
import es.zentarix.dixmax.android.servers.RapidVideo;
import es.zentarix.dixmax.android.servers.StreamAngo;
import es.zentarix.dixmax.android.servers.StreamCloud;
import es.zentarix.dixmax.android.servers.Vidoza;
import es.zentarix.dixmax.android.services.FirebaseTime;
import es.zentarix.dixmax.android.services.FloatingWindow;
import es.zentarix.dixmax.android.services.Servicio;
import es.zentarix.dixmax.android.utils.Conexiones;
import es.zentarix.dixmax.android.utils.HTML;
import es.zentarix.dixmax.android.utils.MyProgressDialog;
import es.zentarix.dixmax.android.utils.NextVideoControllerView;
import es.zentarix.dixmax.android.utils.Utils;
import es.zentarix.dixmax.android.utils.VideoControllerView;
import es.zentarix.dixmax.android.utils.Widget;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

/**
 * The activity is its own surface callback, prepared listener and controller backend, so the
 * SurfaceView, the MediaPlayer and VideoControllerView all call back into this one object.
 */
public class VideoPlayerActivity extends AppCompatActivity implements SurfaceHolder.Callback, MediaPlayer.OnPreparedListener, VideoControllerView.MediaPlayerControl {
    /**
     * Playback position in milliseconds, captured by onPause and onStop; setters() seeks back to
     * it when resume is true.
     */
    static int currSeek;
    /**
     * Cached copy of the "onair" preference, read again in the lifecycle callbacks. While it reads
     * "on", the steps that would show the progress dialog, prepare the player or resume local
     * playback are skipped.
     */
    private String onAir = "";
    /**
     * Set true only by onRestart and false by onPause and onStop. setters() therefore restores
     * currSeek after a return to the activity, and loads the saved Firebase position on a fresh
     * start.
     */
    static Boolean resume = false;
    /**
     * Set by the completion listener, and by AsyncTaskRunner when no stream URL came back;
     * AsyncTaskRunner.onPostExecute then shows the next-episode panel and clears it.
     */
    static Boolean finished = false;
    /**
     * Starts as this episode's stream URL from the intent. AsyncTaskRunner overwrites it with the
     * resolved URL of the next episode, so the next-episode checks compare it with the original
     * intent extra to tell whether a new link has arrived.
     */
    static String link;
    /**
     * Holds the current episode's title at first; getNextVideoTit replaces it with the next
     * episode's title, which the panel labels and startNextVideo then use.
     */
    static String titulo;
    static String serieTit;
    static String serieFondo;
    static String serieId;
    /**
     * puntuacion comes from the intent; duracion is filled in setters() on a fresh start. Both are
     * sent to Firebase with the watch position.
     */
    static String puntuacion, duracion;
    static String poster;
    /**
     * URL scheme put in front of every API request built here.
     */
    static String server = "https";
    /**
     * Zero-based episode index: it is shown as index + 1, and the next episode is index + 2.
     * temporada is also zero-based and is sent as temporada + 1.
     */
    static int index;
    static int temporada;
    /**
     * Number of episodes in the season, so index + 1 < capitulos means a next episode exists. For
     * index 8 and capitulos 10, 9 < 10 and episode 10 follows; at index 9 nothing follows.
     */
    static int capitulos;
    static String id_int;
    /**
     * Only passed on to the next instance in startNextVideo.
     */
    static ArrayList<String> episodios;
    private InterstitialAd mInterstitialAd;
    MediaPlayer player;
    SurfaceView videoSurface;
    VideoControllerView controller;
    NextVideoControllerView nvController;
    /**
     * handler and runnable are created together in task(), so a non-null runnable means handler
     * exists too; removeHandler relies on this.
     */
    Handler handler;
    Runnable runnable;
    private Context ctx;
    /**
     * Set true once a next-episode lookup has ended, whether with a link or with an error, but not
     * on a session-expired reply. After that the completion listener marks the episode and closes
     * instead of starting another lookup.
     */
    private Boolean cerrar = false;
    /**
     * Non-null only when the intent carries "showAd"; then the interstitial is requested on a
     * fresh start. startNextVideo does not pass it on.
     */
    private String showAd;
    /**
     * One progress dialog shared with the controller and the link resolvers; progresBar shows and
     * hides it.
     */
    private MyProgressDialog mpd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        ctx = this;
        // Resets preferences that other components read: the floating-window link marker, the
        // served page and its update flag, and "onair". Clearing "onair" matters because the
        // lifecycle callbacks skip local playback while it reads "on".
        Widget.putDataPref(this, "floatlink", "need");
        Widget.putDataPref(this, "isrunnec", "");
        Widget.putDataPref(ctx, "serverhtml", "");
        Widget.putDataPref(ctx, "webserver", "");
        Widget.putDataPref(this, "onair", "");

        // Default episode and season for the floating window, until the floating menu item writes
        // the real 1-based values.
        Widget.putDataPref(this, "floatingepisode", "1");
        Widget.putDataPref(this, "floatingseason", "1");

        // Int extras that are missing default to -1.
        link = getIntent().getStringExtra("link");
        titulo = getIntent().getStringExtra("titulo");
        index = getIntent().getIntExtra("index", -1);
        temporada = getIntent().getIntExtra("temporada", -1);
        serieId = getIntent().getStringExtra("serieid");
        serieTit = getIntent().getStringExtra("serietit");
        serieFondo = getIntent().getStringExtra("serieFondo");
        capitulos = getIntent().getIntExtra("capitulos", -1);
        episodios = getIntent().getStringArrayListExtra("episodios");
        puntuacion = getIntent().getStringExtra("puntuacion");
        poster = getIntent().getStringExtra("poster");
        showAd = getIntent().getStringExtra("showAd");

        if (Widget.getDataPref(this, "http").equals("PML1")) {
            server = "https";
        } else {
            server = "https";
        }

        // FLAG_FULLSCREEN is set as both the flag and the mask.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The dialog can be dismissed with back, but not by tapping outside it.
        mpd = new MyProgressDialog(this, R.mipmap.ic_launcher);
        mpd.setCancelable(true);
        mpd.setCanceledOnTouchOutside(false);

        // prepare only builds the views and registers the surface callback; playback starts from
        // surfaceCreated once the surface exists.
        prepare();
    }

    /**
     * Requests an interstitial for the ad unit stored in the "id_int" preference and shows it as
     * soon as it loads. The reference is dropped after showing, after a load failure and on close,
     * and closing also hides the progress dialog.
     */
    public void mostrar() {
        String adUnitId = Widget.getDataPref(this, "id_int");
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(adUnitId);
        final AdRequest adRequest = new AdRequest.Builder()
                .build();
        mInterstitialAd.loadAd(adRequest);

        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                mInterstitialAd = null;
                progresBar(false);
            }

            @Override
            public void onAdLoaded() {
                if (mInterstitialAd != null) {
                    mInterstitialAd.show();
                }
                mInterstitialAd = null;
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                mInterstitialAd = null;
            }
        });
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        onAir = Widget.getDataPref(this, "onair");
        if (mpd != null && !onAir.equals("on")) {
            mpd.show();
        }

        resume = true;
        if (!onAir.equals("on")) {
            prepare();
        } else {
            removeHandler(runnable);
        }
    }

    @Override
    protected void onStart() {
        // Shows the progress dialog unless on air; it is hidden again later, for example by
        // AsyncPlayer.onPostExecute, setters() or a buffering-end event.
        super.onStart();
        onAir = Widget.getDataPref(this, "onair");
        if (!onAir.equals("on")) {
            progresBar(true);
        } else {
            removeHandler(runnable);
        }
    }

    @Override
    protected void onPause() {
        // The position is kept only in memory here; onStop also writes it to preferences and
        // Firebase, and pauses.
        super.onPause();
        resume = false;
        progresBar(false);
        if (player != null) {
            onAir = Widget.getDataPref(this, "onair");
            if (!onAir.equals("on")) {
                currSeek = player.getCurrentPosition();
            }
        }
    }

    private void hideNv() {
        if (Utils.hasNavBar(this)) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        resume = false;
        progresBar(false);
        if (player != null) {
            onAir = Widget.getDataPref(this, "onair");
            if (!onAir.equals("on")) {
                currSeek = player.getCurrentPosition();
                // saveSeek reads the position itself; currSeek keeps the copy that is used on
                // resume.
                saveSeek();
                player.pause();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Tear-down order: the tick loop stops first so it no longer reads the player, then the
        // player pauses and "urlstream" is reset, then the dialog closes.
        super.onBackPressed();
        removeHandler(runnable);
        stopPlayer();
        progresBar(false);
        finish();
    }

    /**
     * Pauses rather than stops, so the player stays usable until it is released. It also resets
     * the "urlstream" preference to the default string resource.
     */
    private void stopPlayer() {
        if (player != null) {
            player.pause();
            Widget.putDataPref(this, "urlstream", getString(R.string.urlDefault));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        removeHandler(runnable);
        stopPlayer();
        progresBar(false);
        if (player != null) {
            // The controller stops reading the player before it is released.
            controller.hide();
            player.release();
            // Set to null after release, so later callbacks that check player for null skip it.
            player = null;
        }
    }

    private void removeHandler(Runnable run) {
        // The guard keeps a call made before task() has run, when runnable and handler are both
        // null, from touching handler.
        if (run != null) {
            handler.removeCallbacks(run);
        }
    }

    private void task() {
        // The Handler is built on the UI thread, so each tick runs there and can touch views and
        // the player directly, about once per second while playing.
        handler = new Handler();
        runnable = new Runnable() {
            @Override
            public void run() {
                if (player.isPlaying()) {
                    player.getCurrentPosition();
                    endChecker();
                }

                if (player != null) {
                    // Let r be the remaining time in ms. In the last stretch the next-episode
                    // panel takes the screen: for r = 13500, (13500 - 3000) / 1000 = 10, so the
                    // main controller is hidden. For r = 20000 the value is 17, and the
                    // next-episode panel is hidden instead. At r = 0 the else branch runs.
                    if (player.getDuration() - player.getCurrentPosition() != 0 && (((player.getDuration() - player.getCurrentPosition()) - 3000) / 1000) <= 10) {
                        if (controller.isShowing()) {
                            controller.hide();
                        }
                    } else {
                        if (nvController.isShowing()) {
                            nvController.hide();
                        }
                    }
                }

                // fetchNextVideo applies its own time window, so calling it on every tick only
                // acts inside that window.
                fetchNextVideo();

                // The loop is re-posted here on every tick, even after endChecker has removed it.
                // That removal happens earlier in the same run() and so never stops the loop. Only
                // the check below, when the player is no longer playing, ends it; start() posts it
                // again when playback resumes.
                handler.postDelayed(this, 1000);
                if (!player.isPlaying()) {
                    removeHandler(this);
                }
            }
        };
        handler.postDelayed(runnable, 1000);
    }

    /**
     * Stores the position in the "seeked" preference and in the user's Firebase record; a position
     * of 0 writes nothing. The episode counts as watched ("1") at the exact end or with 10000 ms
     * or less left: for duration 1800000 and position 1795000, 5000 ms remain, so "1". Season and
     * episode are sent 1-based.
     */
    private void saveSeek() {
        if (player != null) {
            int current = player.getCurrentPosition();
            String txt = String.valueOf(current);
            if (current > 0) {
                Widget.putDataPref(this, "seeked", txt);

                String watched = "1";
                if (player.getCurrentPosition() != player.getDuration() && player.getDuration() - player.getCurrentPosition() > 10000) {
                    watched = "0";
                }

                FirebaseTime.createUserToSeekSerie(Widget.getDataPref(getApplicationContext(), "usr"), serieId, txt, serieTit, poster, serieFondo, "1", watched, puntuacion, duracion, String.valueOf(temporada + 1), String.valueOf(index + 1));
            }
        }
    }

    /**
     * Reads the user's saved record for this series once. When its 1-based episode and season
     * match this episode, the stored time goes to "seeked" and the player jumps there. Another
     * episode, or a missing child whose null value throws on toString, stores "0". If building the
     * reference itself throws, a fresh record at time 0 is written instead.
     */
    private void fireUserCheckerSeek() {
        try {
            DatabaseReference userRef = FirebaseTime.getReference().child(Widget.getDataPref(this, "usr")).child("series").child(serieId);
            ValueEventListener perfilListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    String time = "0";
                    try {
                        String episode = dataSnapshot.child("episode").getValue().toString();
                        String season = dataSnapshot.child("season").getValue().toString();
                        if (episode.equals(String.valueOf(index + 1)) && season.equals(String.valueOf(temporada + 1))) {
                            Widget.putDataPref(ctx, "seeked", dataSnapshot.child("time").getValue().toString());
                            time = dataSnapshot.child("time").getValue().toString();
                            player.seekTo(Integer.parseInt(time));
                        } else {
                            Widget.putDataPref(ctx, "seeked", "0");
                        }
                    } catch (Exception ex) {
                        Widget.putDataPref(ctx, "seeked", "0");
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            };
            userRef.addListenerForSingleValueEvent(perfilListener);
        } catch (Exception ex) {
            fireUserChecker();
        }
    }

    /**
     * Writes a new record at time 0, marked not watched; any exception is ignored.
     */
    private void fireUserChecker() {
        try {
            FirebaseTime.createUserToSeekSerie(Widget.getDataPref(getApplicationContext(), "usr"), serieId, "0", serieTit, poster, serieFondo, "1", "0", puntuacion, duracion, String.valueOf(temporada + 1), String.valueOf(index + 1));
        } catch (Exception ex) {
        }
    }

    /**
     * Called from endChecker on each playing tick below 13000 ms left. It shows the next-episode
     * panel once, and only when a next episode exists, labelled with number index + 2 and the
     * 1-based season.
     */
    private void nextEpisodeCountdown() {
        if (!nvController.isShowing()) {
            if (index + 1 < capitulos) {
                nvController.show();
                nvController.updateValues(serieFondo, String.valueOf(index + 2) + ".- " + titulo, " " + serieTit + " - " + getString(R.string.sName) + " " + String.valueOf(temporada + 1));
            }
        }

        // The same countdown as in task(). Because Java division truncates toward zero, it reads 0
        // for anything from 2001 to 3999 ms left. That is when the next episode starts, provided
        // one exists and link holds a link other than this episode's own.
        int secondsLeft = ((player.getDuration() - player.getCurrentPosition()) - 3000) / 1000;
        // For 8500 ms left, (8500 - 3000) / 1000 = 5 is shown. Below 2001 ms the value is
        // negative, and neither branch runs.
        if (secondsLeft > 0) {
            nvController.updateCountdown(String.valueOf(secondsLeft));
        } else if (secondsLeft == 0) {
            removeHandler(runnable);
            // The next episode starts only if its link was found and another episode remains. With
            // no episode left the tick loop just stops; with no link found an error is shown.
            if (link != null && !link.equals("") && !link.equals(getIntent().getStringExtra("link"))) {
                if (index + 1 < capitulos) {
                    startNextVideo();
                } else {
                    removeHandler(runnable);
                }
            } else {
                Toast.makeText(this, getString(R.string.next_cap_err), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Marks the current episode as watched through the API, using the 1-based season and episode,
     * "mark=1" and the session id from the "sid" preference. A failed request is ignored, and the
     * reply is only checked for the session-expired text, which leads to a new login.
     */
    private void marcarCapitulo() {
        String urlParams = "?season=" + String.valueOf(temporada + 1) + "&episode=" + String.valueOf(index + 1) + "&mark=1";
        String url = server + "://media-portal.example/api/v1/get/episode/mark/YOUR_API_KEY/" + Widget.getDataPref(this, "sid") + "/" + serieId + urlParams;
        OkHttpClient okHttpClient = new OkHttpClient();
        Request request = new Request.Builder().url(url).get().build();
        okHttpClient.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read on OkHttp's worker thread; relogin is posted to the UI thread
                // because it works with the activity.
                final String resp = response.body().string();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (resp != null) {
                            if (resp.contains("la sesion esta caducado")) {
                                Utils.relogin(VideoPlayerActivity.this);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Starts the lookup for the next episode when the computed value is exactly 16, that is with
     * 19000 to 19999 ms left: for 19400 ms, (19400 - 3000) / 1000 = 16. Each tick that lands in
     * that window starts the title and link requests and the watched mark, and only while a next
     * episode exists.
     */
    private void fetchNextVideo() {
        if (player != null && ((((player.getDuration() - player.getCurrentPosition()) - 3000) / 1000) == 16)) {
            if (index + 1 < capitulos) {
                getNextVideoTit();
                getEnlaces();
                marcarCapitulo();
            }
        }
    }

    /**
     * Completion path. With a next episode it starts the same lookup; on the last episode it marks
     * this one, reports that the season is over and closes, provided the dialog exists.
     */
    private void fetchNextVideoFin() {
        if (player != null) {
            if (index + 1 < capitulos) {
                getNextVideoTit();
                getEnlaces();
                marcarCapitulo();
            } else {
                if (mpd != null) {
                    mpd.dismiss();
                    marcarCapitulo();
                    Toast.makeText(this, getString(R.string.no_sea) + " " + String.valueOf(temporada + 1), Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        }
    }

    /**
     * Used after seeks: it hides the dialog and starts the lookup whenever the computed value is
     * below 16, that is with under 19000 ms left, so a jump straight into the last stretch still
     * fetches the next link. For 15000 ms left the value is 12.
     */
    private void fetchNextVideoErrno() {
        progresBar(false);
        if (player != null && ((((player.getDuration() - player.getCurrentPosition()) - 3000) / 1000) < 16)) {
            if (index + 1 < capitulos) {
                getNextVideoTit();
                getEnlaces();
                marcarCapitulo();
            }
        }
    }

    /**
     * Replaces this activity with a new one for episode index + 1, playing link, which at this
     * point holds the resolved next stream URL. The new instance reads these extras back into the
     * static fields in its onCreate. "showAd" is not passed, so no interstitial is requested
     * there.
     */
    private void startNextVideo() {
        removeHandler(runnable);
        // The old stream is stopped and reset before this activity finishes and the new one opens.
        player.stop();
        player.reset();
        Intent intent = new Intent(VideoPlayerActivity.this, VideoPlayerActivity.class);
        intent.putExtra("titulo", titulo);
        intent.putExtra("index", index + 1);
        intent.putExtra("temporada", temporada);
        intent.putExtra("link", link);
        intent.putExtra("puntuacion", puntuacion);
        intent.putExtra("poster", poster);
        intent.putExtra("serieid", serieId);
        intent.putExtra("serietit", serieTit);
        intent.putExtra("serieFondo", serieFondo);
        intent.putExtra("capitulos", capitulos);
        intent.putExtra("episodios", episodios);
        finish();
        startActivity(intent);
    }

    /**
     * Fetches the next episode's info (episode index + 2) and, if it parses, stores its title in
     * titulo. A failed request or a null body stops the tick loop and sets cerrar.
     */
    private void getNextVideoTit() {
        String urlParams = "season=" + String.valueOf(temporada + 1) + "&episode=" + String.valueOf(index + 2);
        String url = server + "://media-portal.example/api/v1/get/episode/YOUR_API_KEY/" + Widget.getDataPref(this, "sid") + "/" + serieId + "?" + urlParams;
        OkHttpClient okHttpClient = new OkHttpClient();
        Request request = new Request.Builder().url(url).get().build();
        okHttpClient.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mpd.dismiss();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        removeHandler(runnable);
                        cerrar = true;
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                mpd.dismiss();
                final String resp = response.body().string();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (resp != null) {
                            ObtRecursos obtRecursos = new ObtRecursos();
                            if (resp.contains("la sesion esta caducado")) {
                                Utils.relogin(VideoPlayerActivity.this);
                            } else {
                                Capitulo capitulo = obtRecursos.obtCapInfoJSON(resp, 1);
                                if (capitulo != null) {
                                    VideoPlayerActivity.titulo = capitulo.getTitCap();
                                }
                            }
                        } else {
                            removeHandler(runnable);
                            cerrar = true;
                        }
                    }
                });
            }
        });
    }

    /**
     * Fetches the next episode's link list, picks one with getMejorEnlace for the "lang"
     * preference, and hands it to AsyncTaskRunner, which resolves it into link. Every outcome
     * except a session-expired reply sets cerrar. An empty list, a null list or no matching link
     * also stops the tick loop.
     */
    private void getEnlaces() {
        String urlParams = "1?season=" + String.valueOf(temporada + 1) + "&episode=" + String.valueOf(index + 2);
        String url = server + "://media-portal.example/api/v1/get/links/YOUR_API_KEY/" + Widget.getDataPref(this, "sid") + "/" + serieId + "/" + urlParams;
        OkHttpClient okHttpClient = new OkHttpClient();
        Request request = new Request.Builder().url(url).get().build();
        okHttpClient.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mpd.dismiss();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(VideoPlayerActivity.this, getString(R.string.ser_conn_err), Toast.LENGTH_LONG).show();
                        removeHandler(runnable);
                        cerrar = true;
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                mpd.dismiss();
                final String resp = response.body().string();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (resp != null) {
                            ObtRecursos obtRecursos = new ObtRecursos();
                            if (resp.contains("la sesion esta caducado")) {
                                Utils.relogin(VideoPlayerActivity.this);
                            } else {
                                ArrayList<Enlace> links = obtRecursos.obtEnlacesJSON(resp, 1);
                                VideoPlayerActivity.this.cerrar = true;
                                if (links != null) {
                                    if (links.size() > 0) {
                                        String url = getMejorEnlace(links, Widget.getDataPref(getApplicationContext(), "lang"));
                                        if (url != null) {
                                            new AsyncTaskRunner(VideoPlayerActivity.this).execute(url);
                                        } else {
                                            Toast.makeText(VideoPlayerActivity.this, getString(R.string.url_gen_err), Toast.LENGTH_SHORT).show();
                                            removeHandler(runnable);
                                            cerrar = true;
                                        }
                                    } else {
                                        removeHandler(runnable);
                                        cerrar = true;
                                    }
                                } else {
                                    Toast.makeText(VideoPlayerActivity.this, getString(R.string.ser_conn_err), Toast.LENGTH_LONG).show();
                                    removeHandler(runnable);
                                    cerrar = true;
                                }
                            }
                        } else {
                            Toast.makeText(VideoPlayerActivity.this, getString(R.string.ser_conn_err), Toast.LENGTH_LONG).show();
                            removeHandler(runnable);
                            cerrar = true;
                        }
                    }
                });
            }
        });
    }

    /**
     * Keeps only links whose language equals lang and whose host equals the "defserver"
     * preference. It then returns the URL of the first kept link, in list order, that has the
     * highest rating. For kept ratings 3, 5, 5 the sorted copy ends in 5, so the second link's URL
     * is returned. When nothing is kept the array is empty, the loop does not run and the result
     * is null.
     */
    private String getMejorEnlace(final ArrayList<Enlace> links, String lang) {
        ArrayList<Enlace> enlaces = new ArrayList<>();
        int k = 0;

        String pref = Widget.getDataPref(this, "defserver");
        for (int i = 0; i < links.size(); i++) {
            if (links.get(i).getIdioma().equals(lang)) {
                if (links.get(i).getHost().equals(pref)) {
                    enlaces.add(links.get(i));
                }
            }
        }

        int[] t = new int[enlaces.size()];
        for (int i = 0; i < t.length; i++) {
            t[i] = enlaces.get(i).getValoracion();
        }

        // Only the int copy is sorted, to find the maximum; enlaces keeps its order, so ties go to
        // the earliest link.
        Arrays.sort(t);

        // First link with the highest rating
        while (k < t.length) {
            if (enlaces.get(k).getValoracion() == t[t.length - 1]) {
                return enlaces.get(k).getUrl();
            }
            k++;
        }

        return null;
    }

    /**
     * Runs only on ticks where the player is playing. Below 13000 ms left it hands control to
     * nextEpisodeCountdown, whose first value there is (12999 - 3000) / 1000 = 9.
     */
    private void endChecker() {
        if (player.getDuration() - player.getCurrentPosition() < 13000) {
            removeHandler(runnable);
            nextEpisodeCountdown();
        }
    }

    /**
     * Requests lasting audio focus for the music stream with no listener, so later focus changes
     * are not reported back to this activity.
     */
    private void audioFocus() {
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        audioManager.requestAudioFocus(null,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
    }

    /**
     * Loads the series background image and sets it as the surface background until onPrepared
     * clears it. The download runs on the calling thread, which is the UI thread in prepare() and
     * in the completion listener, so the thread policy is relaxed first to allow network access. A
     * read failure leaves the background as it was.
     */
    private void setBackGround() {
        URL url = null;
        try {
            url = new URL(VideoPlayerActivity.serieFondo);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        try {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            InputStream in = url.openConnection().getInputStream();
            Bitmap btm = BitmapFactory.decodeStream(in);
            in.close();
            BitmapDrawable dr = new BitmapDrawable(getResources(), btm);
            videoSurface.setBackground(dr);
        } catch (IOException e) {

        }
    }

    /**
     * Registering this activity as the surface callback is what starts playback, since
     * surfaceCreated builds the player. The action bar is made translucent and hidden, and is
     * handed to both controllers; the main controller also gets the shared dialog.
     */
    private void prepare() {
        videoSurface = (SurfaceView) findViewById(R.id.videoSurface);
        videoSurface.requestFocus();
        setBackGround();
        videoSurface.getHolder().addCallback(this);

        ActionBar bar = getSupportActionBar();
        bar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#25000000")));
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setTitle(String.valueOf(index + 1) + ".- " + titulo);
        bar.hide();

        controller = new VideoControllerView(this, bar, mpd);
        controller.requestFocus();

        // Labels for the next-episode panel: the background image, the next number with the title
        // held at this point, and the series with its 1-based season. nextEpisodeCountdown
        // refreshes them once getNextVideoTit has replaced the title.
        String[] values = new String[3];
        values[0] = serieFondo;
        values[1] = String.valueOf(index + 2) + ".- " + titulo;
        values[2] = " " + serieTit + " - " + getString(R.string.sName) + " " + String.valueOf(temporada + 1);
        nvController = new NextVideoControllerView(this, bar, values);
        nvController.setAnchorView((FrameLayout) findViewById(R.id.videoSurfaceContainer));
    }

    // Implement VideoControllerView.MediaPlayerControl
    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public boolean isFullScreen() {
        // The window is made full-screen once in onCreate, so the controller's full-screen toggle
        // has nothing to switch.
        return false;
    }

    @Override
    public void toggleFullScreen() {
        // do nothing
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch on the activity shows the controller; returning false leaves the event
        // unconsumed.
        controller.show();
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Clearing the background lets the video frame show through the surface. The player is
        // then handed to the controller, and the seek, info and completion listeners are
        // installed.
        videoSurface.setBackground(null);
        this.player = mediaPlayer;
        controller.setMediaPlayer(this, videoSurface);
        controller.setAnchorView((FrameLayout) findViewById(R.id.videoSurfaceContainer));
        // The first listener jumps 30000 ms forward and the second 30000 ms back, and only while
        // playing. The dialog shown here is hidden again by fetchNextVideoErrno, which also starts
        // the next-episode lookup if the jump lands under 19000 ms from the end.
        controller.setPrevNextListeners(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player != null) {
                    if (player.isPlaying()) {
                        mpd.show();
                        player.seekTo(player.getCurrentPosition() + 30000);
                        fetchNextVideoErrno();
                    }
                }
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player != null) {
                    if (player.isPlaying()) {
                        mpd.show();
                        player.seekTo(player.getCurrentPosition() - 30000);
                        fetchNextVideoErrno();
                    }
                }
            }
        });

        this.player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                // A seek that lands exactly at the end hides the dialog; fetchNextVideoErrno,
                // called right after, hides it too and checks the lookup window.
                if (player.getCurrentPosition() == player.getDuration()) {
                    progresBar(false);
                }
                fetchNextVideoErrno();
            }
        });

        mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(final MediaPlayer mp, int what, final int extra) {

                // Buffering start shows the dialog unless on air, and buffering end hides it.
                // Returning true marks both as handled; any other info code returns false.
                switch (what) {
                    case MediaPlayer.MEDIA_INFO_BUFFERING_START:

                        if (!onAir.equals("on")) {
                            progresBar(true);
                        }
                        return true;

                    case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                        progresBar(false);
                        return true;

                    default:
                        return false;
                }
            }
        });

        this.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(final MediaPlayer mp) {
                // While on air, a completion only stops the tick loop.
                if (!onAir.equals("on")) {
                    mpd.show();
                    finished = true;

                    if (mp != null) {
                        // Only a completion at the exact end counts. A completion reported at any
                        // other position leaves the activity open and closes the dialog.
                        if (mp.getDuration() == mp.getCurrentPosition()) {
                            // If cerrar is false, no lookup has ended yet, so fetchNextVideoFin
                            // starts one now or closes on the last episode. If it is true, the
                            // lookup already ran, so the episode is marked and the activity
                            // closes.
                            if (!cerrar) {
                                setBackGround();
                                fetchNextVideoFin();
                            } else {
                                mpd.dismiss();
                                marcarCapitulo();
                                if (runnable != null) {
                                    removeHandler(runnable);
                                }
                                finish();
                            }
                        } else {
                            mpd.dismiss();
                        }
                    }
                } else {
                    removeHandler(runnable);
                }
            }
        });
    }

    /**
     * Runs after AsyncPlayer has prepared the player. A fresh start records the duration for
     * Firebase, loads the saved position for this episode and requests the interstitial when
     * asked; a resume seeks to currSeek instead.
     */
    private void setters() {
        player.start();
        if (resume) {
            player.seekTo(currSeek);
        } else {
            duracion = String.valueOf(player.getDuration());
            fireUserCheckerSeek();
            if (showAd != null) {
                mostrar();
            }
        }

        if (player.isPlaying()) {
            progresBar(false);
        }

        // Tapping the next-episode poster skips the countdown. It does nothing if this is the last
        // episode, and shows an error if the next episode's link was not found.
        nvController.setPosterOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeHandler(runnable);
                stopPlayer();
                if (link != null && !link.equals("") && !link.equals(getIntent().getStringExtra("link"))) {
                    if (index + 1 < capitulos) {
                        startNextVideo();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.next_cap_err), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The tick loop starts here, once playback has begun.
        task();
    }

    /**
     * true shows the dialog only when it is not already showing; false dismisses it. Both do
     * nothing while mpd is null.
     */
    private void progresBar(Boolean solution) {
        if (solution) {
            if (mpd != null && !mpd.isShowing()) {
                mpd.show();
            }
        } else {
            if (mpd != null) {
                mpd.dismiss();
            }
        }
    }

    /**
     * A static class holding a weak reference, so a pending task does not keep a closed activity
     * alive. prepare() blocks until the stream is ready, which is why it runs in doInBackground;
     * while on air nothing is prepared and "" is returned.
     */
    private static class AsyncPlayer extends AsyncTask<String, String, String> {
        private WeakReference<VideoPlayerActivity> activityReference;
        private String resp;
        MyProgressDialog progressDialog;

        AsyncPlayer(VideoPlayerActivity activity) {
            activityReference = new WeakReference<>(activity);
        }

        @Override
        protected String doInBackground(String... params) {
            publishProgress("");
            try {
                if (!activityReference.get().onAir.equals("on")) {
                    activityReference.get().player.prepare();
                }
            } catch (Exception ex) {
                // A stream that cannot be prepared returns null, and onPostExecute shows the error.
                return null;
            }
            return "";
        }

        @Override
        protected void onPostExecute(final String result) {
            // Only the UI-thread steps check that the activity still exists, and is not destroyed
            // (which releases the player), before using it.
            if (activityReference.get() != null && !activityReference.get().isDestroyed()) {
                // Audio focus is taken before setters() starts playback.
                activityReference.get().audioFocus();
                if (result == null) {
                    Toast.makeText(activityReference.get(), activityReference.get().getString(R.string.load_vid_err), Toast.LENGTH_LONG).show();
                    activityReference.get().finish();
                } else if (!activityReference.get().onAir.equals("on")) {
                    activityReference.get().setters();
                }
                // The dialog is hidden in every case, as long as the activity is still there and
                // not destroyed.
                activityReference.get().progresBar(false);
            }
        }

        @Override
        protected void onPreExecute() {
            // Shows the dialog before preparing, unless on air.
            if (activityReference.get() != null) {
                if (!activityReference.get().onAir.equals("on")) {
                    activityReference.get().progresBar(true);
                }
            }
        }

        @Override
        protected void onProgressUpdate(String... text) {
        }
    }

    /**
     * Turns a host page URL into a playable stream URL. As an inner class it can post to the UI
     * thread with the activity's runOnUiThread. The host name from Utils.getStreamHost chooses the
     * resolver: the first four branches get the URL back directly, and the next three build a
     * resolver on the UI thread that publishes its result in the "respurl" preference. An unknown
     * host gives null.
     */
    private class AsyncTaskRunner extends AsyncTask<String, String, String> {
        private WeakReference<VideoPlayerActivity> activityReference;
        private String resp;
        MyProgressDialog progressDialog;

        AsyncTaskRunner(VideoPlayerActivity activity) {
            activityReference = new WeakReference<>(activity);
        }

        @Override
        protected String doInBackground(final String... videos) {
            publishProgress(""); // Calls onProgressUpdate()
            try {
                if (Utils.getStreamHost(videos[0]).equals("vidoza")) {
                    resp = Vidoza.getFasterLink(activityReference.get().mpd, videos[0]);
                } else if (Utils.getStreamHost(videos[0]).equals("nowvideo")) {
                    resp = NowVideo.getFasterLink(activityReference.get().mpd, videos[0]);
                } else if (Utils.getStreamHost(videos[0]).equals("gamovideo")) {
                    resp = GamoVideo.getFasterLink(activityReference.get().mpd, videos[0]);
                } else if (Utils.getStreamHost(videos[0]).equals("streamcloud")) {
                    resp = StreamCloud.getFasterStreamCloudUrl(videos[0], null, false);
                } else if (Utils.getStreamHost(videos[0]).equals("streamango")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new StreamAngo(videos[0], activityReference.get());
                        }
                    });
                    // The resolver stores its result in "respurl"; poll for it
                    Thread.sleep(1000);
                    resp = Widget.getDataPref(activityReference.get(), "respurl");
                    // sig counts the extra checks: after the first 1000 ms wait, up to 9 more
                    // follow, about 10 s in total. A value still empty after that is returned as
                    // it is, and onPostExecute treats it as a failure.
                    int sig = 0;
                    while ((resp == null || resp.isEmpty()) && sig < 9) {
                        Thread.sleep(1000);
                        resp = Widget.getDataPref(activityReference.get(), "respurl");
                        sig++;
                    }
                } else if (Utils.getStreamHost(videos[0]).equals("openload")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new OpenLoad(videos[0], activityReference.get(), activityReference.get().mpd, false);
                        }
                    });
                    Thread.sleep(1000);
                    resp = Widget.getDataPref(activityReference.get(), "respurl");
                    int sig = 0;
                    while ((resp == null || resp.isEmpty()) && sig < 9) {
                        Thread.sleep(1000);
                        resp = Widget.getDataPref(activityReference.get(), "respurl");
                        sig++;
                    }
                } else if (Utils.getStreamHost(videos[0]).equals("rapidvideo")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new RapidVideo(videos[0], activityReference.get());
                        }
                    });
                    Thread.sleep(1000);
                    resp = Widget.getDataPref(activityReference.get(), "respurl");
                    int sig = 0;
                    while ((resp == null || resp.isEmpty()) && sig < 9) {
                        Thread.sleep(1000);
                        resp = Widget.getDataPref(activityReference.get(), "respurl");
                        sig++;
                    }
                } else {
                    resp = null;
                }

                // Only a non-empty result replaces link, so a failed resolution leaves link as it
                // was.
                if (resp != null && !resp.equals("")) {
                    link = resp;
                }
            } catch (InterruptedException ex) {
                ex.printStackTrace();
                resp = null;
            } catch (Exception e) {
                e.printStackTrace();
                resp = null;
            }
            return resp;
        }

        @Override
        protected void onPostExecute(final String streamUrl) {
            // On success the stream URL is stored; on failure finished is set. Whenever finished
            // is set, by this failure or earlier by the completion listener, the next-episode
            // panel is shown with the current labels and the flag is cleared, as long as the
            // activity is still referenced.
            if (streamUrl != null && !streamUrl.equals("")) {
                VideoPlayerActivity.link = streamUrl;
            } else {
                finished = true;
            }

            if (VideoPlayerActivity.finished) {
                if (activityReference.get() != null) {
                    activityReference.get().progresBar(false);
                    activityReference.get().nvController.show();
                    activityReference.get().nvController.updateValues(VideoPlayerActivity.serieFondo, String.valueOf(VideoPlayerActivity.index + 2) + ".- " + VideoPlayerActivity.titulo, " " + VideoPlayerActivity.serieTit + " - " + activityReference.get().getString(R.string.sName) + " " + String.valueOf(VideoPlayerActivity.temporada + 1));
                    finished = false;
                }
            }
        }

        @Override
        protected void onPreExecute() {
            // Clears "respurl" before resolving, so the poll does not pick up a URL left by an
            // earlier run.
            Widget.putDataPref(activityReference.get(), "respurl", "");
        }

        @Override
        protected void onProgressUpdate(String... text) {
        }

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Pauses playback when Servicio reports the app in the background at the moment the
        // surface changes.
        Servicio servicio = new Servicio(getApplicationContext());
        if (servicio.isAppInBackground() && player != null) {
            if (player.isPlaying()) {
                player.pause();
            }
        }
    }

    /**
     * Builds a new player on link for each new surface and points it at that surface. Preparing
     * continues in AsyncPlayer. Any failure here, including a link that cannot be used, shows the
     * load error and closes the activity.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The player of the surface before, if any, is released before a new one is built.
        if (player != null) {
            player.release();
        }
        player = new MediaPlayer();
        try {
            player.setSurface(holder.getSurface());
            player.setDisplay(holder);
            Uri uri = Uri.parse(link);
            Map<String, String> headers = new HashMap<String, String>();
            // The request carries a fixed Referer header, which is why setDataSource is looked up
            // by reflection on its (Context, Uri, Map) overload.
            headers.put("Referer", "http://streamcloud.eu");
            Method setDataSource;
            setDataSource = player.getClass().getMethod("setDataSource", Context.class, Uri.class, Map.class);
            setDataSource.invoke(player, this, uri, headers);
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setScreenOnWhilePlaying(true);
            player.setOnPreparedListener(this);
            // onPrepared and AsyncPlayer.onPostExecute carry on from here once prepare() returns.
            new AsyncPlayer(this).execute("");
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.load_vid_err), Toast.LENGTH_LONG).show();
            removeHandler(runnable);
            finish();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Without a surface the tick loop stops and the player pauses; surfaceCreated replaces the
        // player when a surface returns.
        removeHandler(runnable);
        stopPlayer();
    }

    /**
     * These delegate straight to player and expect it to be non-null; the controller gets this
     * activity only in onPrepared, after player is assigned.
     */
    @Override
    public int getCurrentPosition() {
        return player.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        return player.getDuration();
    }

    @Override
    public boolean isPlaying() {
        return player.isPlaying();
    }

    @Override
    public void pause() {
        player.pause();
    }

    @Override
    public void seekTo(int i) {
        player.seekTo(i);
    }

    @Override
    public void start() {
        player.start();
        // A pause ended the tick loop, so resuming posts it again, once.
        removeHandler(runnable);
        if (runnable != null) {
            handler.postDelayed(runnable, 1000);
        }
    }

    @Override
    public int getBufferPercentage() {
        // Buffer progress is not reported; the controller always gets 0.
        return 0;
    }

    private boolean isServerReachable(Context ctx) {
        // Goes on only when compruebaConexion returns 1. It then requests the local web server on
        // this device's own IP at port 8080 without following redirects, and only a 200 reply
        // counts. The request runs on the calling UI thread, so the thread policy is relaxed
        // first; an IO error gives false.
        if (new Conexiones().compruebaConexion(ctx) == 1) {
            Connection.Response response = null;
            try {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
                response = Jsoup.connect("http://" + new Servicio(ctx).getDeviceIp() + ":8080").followRedirects(false).execute();
            } catch (IOException ex) {
                return false;
            }

            return response.statusCode() == 200;
        }
        return false;
    }

    /**
     * Builds the page the local web server shows for this episode: a header, a video block with
     * the background, stream URL and title, and a footer with the device address and the current
     * position in seconds. The episode number is padded to two digits, so index 4 gives "05" and
     * index 11 gives "12". For season index 1 the title reads like "Name 2x05 - Title".
     */
    private String getServerPage(String url) {
        String ip = "http://" + new Servicio(ctx).getDeviceIp() + ":8080";
        String s = "0";
        if (index + 1 > 9) {
            s = String.valueOf(index + 1);
        } else {
            s = "0" + String.valueOf(index + 1);
        }

        String tit = VideoPlayerActivity.serieTit + " " + String.valueOf(VideoPlayerActivity.temporada + 1) + "x" + s + " - " + VideoPlayerActivity.titulo;
        String headers = HTML.getHeaderVideo();
        String body = HTML.getVideoContent(serieFondo, url, tit);
        String footer = HTML.getFooter(ip, "DixMax Web - Esperando enlace", getVideoTime());
        return headers + body + footer;
    }

    private void runServer(String url) {
        // The page is stored before the "webserver" flag is set to "update", so the new page is
        // already in place when the flag changes; the on-air dialog follows.
        Widget.putDataPref(ctx, "serverhtml", getServerPage(url));
        Widget.putDataPref(ctx, "webserver", "update");
        playing();
    }

    /**
     * Idle page put back when on-air playback ends; its footer time is 0.
     */
    private String getServerEmptyPage() {
        String ip = "http://" + new Servicio(ctx).getDeviceIp() + ":8080";
        String headers = HTML.getHeaderHome();
        String body = HTML.getHomeContent("https://firebasestorage.googleapis.com/v0/b/example-app.appspot.com/o/default.png?alt=media&token=YOUR_STORAGE_TOKEN", "Envia un video desde tu movil con DixMax para reproducirlo aqui");
        String footer = HTML.getFooter(ip, "DixMax Web - Reproduciendo", 0L);
        return headers + body + footer;
    }

    /**
     * Current position in whole seconds, truncated, so 95400 ms gives 95. With no player, a
     * position past the duration or any exception the result is 0.
     */
    private long getVideoTime() {
        long ln = 0;

        try {
            long time = 0;
            if (player != null) {
                if (player.getCurrentPosition() <= player.getDuration()) {
                    time = player.getCurrentPosition();
                }
            }

            ln = TimeUnit.MILLISECONDS.toSeconds(time);
        } catch (Exception ex) {
        }
        return ln;
    }

    /**
     * A dialog that cannot be cancelled, shown while on air. Its one button puts back the idle
     * page, clears "onair", stops the tick loop and closes the activity, so this button is the way
     * out of on-air mode here.
     */
    private void playing() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setMessage("Reproduciendo en DixMax Web, si el video no aparece en el navegador en 3 segundos, refresca la pagina.");
        builder.setCancelable(false);
        builder.setNegativeButton("TERMINAR", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int id) {
                dialog.dismiss();
                Widget.putDataPref(ctx, "serverhtml", getServerEmptyPage());
                Widget.putDataPref(ctx, "webserver", "update");
                Widget.putDataPref(ctx, "onair", "");
                removeHandler(runnable);
                finish();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Registers a share link. It posts a random UUID with the embed URL, a title such as "Name -
     * 2x05" and the cover image. If the reply contains the success marker, it opens the share
     * chooser for an address built from the same UUID; a failed request or any other reply shows
     * an error toast.
     */
    private void playmliteLink(final String url) {
        mpd.show();
        final String idP = UUID.randomUUID().toString();

        String s = "";
        if (index + 1 > 9) {
            s = String.valueOf(index + 1);
        } else {
            s = "0" + String.valueOf(index + 1);
        }

        String tit = VideoPlayerActivity.serieTit + " - " + String.valueOf(VideoPlayerActivity.temporada + 1) + "x" + s;
        OkHttpClient client = new OkHttpClient();
        FormBody body = new FormBody.Builder()
                .add("id", idP)
                .add("url", url)
                .add("titulo", tit)
                .add("cover", serieFondo)
                .build();
        Request request = new Request.Builder()
                .url("https://link-share.example/link/create/index.php")
                .post(body)
                .build();

        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mpd.dismiss();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ctx, "No se ha podido crear el enlace!", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                mpd.dismiss();
                final String body = response.body().string();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (body != null) {
                            if (body.contains("<main>success<main>")) {
                                String shareUrl = "https://link-share.example/link/?id=" + idP;
                                Intent intentS = Widget.playmliteShare(shareUrl, ctx, VideoPlayerActivity.titulo);
                                startActivity(Intent.createChooser(intentS, "DixMax Link - " + VideoPlayerActivity.titulo));
                            } else {
                                Toast.makeText(ctx, "No se ha podido crear el enlace!", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(ctx, "No se ha podido crear el enlace!", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                removeHandler(runnable);
                stopPlayer();
                finish();
                return true;

            case R.id.m_floating:
                // Floating window: the current link, position and series details go into
                // preferences for the FloatingWindow service. The service is started, and a 3000
                // ms timer then closes this activity; onTick does nothing.
                if (player != null) {
                    Widget.putDataPref(this, "floatlink", link);
                    Widget.putDataPref(this, "seeked", String.valueOf(player.getCurrentPosition()));
                    Widget.putDataPref(this, "floatingid", serieId);
                    Widget.putDataPref(this, "floatingposter", poster);
                    Widget.putDataPref(this, "floatingfondo", serieFondo);
                    Widget.putDataPref(this, "floatingtitulo", serieTit);
                    Widget.putDataPref(this, "floatingpunt", puntuacion);
                    Widget.putDataPref(this, "floatingserie", "1");
                    Widget.putDataPref(this, "floatingepisode", String.valueOf(index + 1));
                    Widget.putDataPref(this, "floatingseason", String.valueOf(temporada + 1));
                    Intent intent = new Intent(getApplicationContext(), FloatingWindow.class);
                    new CountDownTimer(3000, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                        }

                        @Override
                        public void onFinish() {
                            removeHandler(runnable);
                            stopPlayer();
                            finish();
                        }
                    }.start();
                    startService(intent);
                }
                return true;

            case R.id.m_dnla:
                // On-air mode runs only when the local web server answers. "onair" is set first so
                // the lifecycle callbacks and listeners leave local playback alone; then the
                // position is saved, playback paused and the page served.
                Boolean connected = isServerReachable(ctx);
                if (connected) {
                    Widget.putDataPref(this, "onair", "on");
                    if (player != null) {
                        saveSeek();
                        if (player.isPlaying()) {
                            player.pause();
                        }
                        removeHandler(runnable);
                        progresBar(false);
                        runServer(link);
                    }
                } else {
                    Toast.makeText(this, "Debe activar DixMax Web en el menu para enviar el episodio a otros dispositivos.", Toast.LENGTH_LONG).show();
                }
                return true;

            case R.id.t_mark:
                marcarCapitulo();
                return true;

            case R.id.m_share:
                // Sharing works only from the "airlink" preference, turned into an embed address
                // by Utils.getEmbedLink; an empty value at either step shows an error.
                String airLink = Widget.getDataPref(ctx, "airlink");
                if (!airLink.equals("")) {
                    String url = Utils.getEmbedLink(airLink);
                    if (!url.equals("")) {
                        playmliteLink(url);
                    } else {
                        Toast.makeText(this, R.string.p_err, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, "Servidor no soportado para DixMax Link", Toast.LENGTH_LONG).show();
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_player_serie, menu);
        return super.onCreateOptionsMenu(menu);
    }

    private void startTask(String link) {
        // Scrapes the page at link for the next episode's links and resolves the best one found.
        new AsyncRunnerLinks(this, link).execute();
    }

    /**
     * Downloads the page off the UI thread with a 90 s timeout, where an IO error gives null, then
     * parses it on the UI thread.
     */
    private class AsyncRunnerLinks extends AsyncTask<Void, Void, Document> {
        private String _link;
        private WeakReference<VideoPlayerActivity> activityReference;

        AsyncRunnerLinks(VideoPlayerActivity activity, String link) {
            activityReference = new WeakReference<>(activity);
            this._link = link;
        }

        @Override
        protected Document doInBackground(Void... voids) {
            Document doc = null;
            try {
                doc = Jsoup.connect(_link).timeout(90000).parser(Parser.htmlParser()).get();
            } catch (IOException ex) {
            }
            return doc;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Document doc) {
            // The page is parsed only if it mentions "videos" and has an element with id "test".
            // Each table after the first is one link. The third comma-separated part of the first
            // cell's anchor data-bind attribute is the URL if it contains "http"; audio comes from
            // the second bold element, quality from the second cell and the author from the "usr"
            // preference.
            if (doc != null && doc.toString().contains("videos") && doc.getElementById("test") != null) {
                Elements divs = doc.getElementById("test").select("table");
                ArrayList<Enlace> links = new ArrayList<>();

                for (int i = 0; i < divs.size(); i++) {
                    if (i > 0) {
                        Element div = divs.get(i);
                        String t = null;
                        String url = null;
                        t = div.getElementsByTag("tr").get(0).getElementsByTag("td").get(0).getElementsByTag("a").attr("data-bind").split(",")[2];
                        if (t.contains("http")) {
                            url = t;
                        } else {
                            url = null;
                        }

                        if (url != null) {
                            String audio, calidad, host, link, sub = "";
                            audio = div.getElementsByTag("b").get(1).text().trim();
                            host = Utils.getStreamHost(url);
                            calidad = div.getElementsByTag("tr").get(0).getElementsByTag("td").get(1).text();
                            String autor = Widget.getDataPref(activityReference.get(), "usr");
                            // Quotes and spaces are stripped from the scraped URL before it is
                            // stored.
                            link = url.replaceAll("'", "").replaceAll(" ", "");
                            links.add(new Enlace(host, audio, sub, link, 0, 0, 0, autor, calidad, ""));
                        }
                    }
                }

                // Each parsed link is pushed to Firebase before the best one is resolved with the
                // "lang" preference.
                if (links.size() > 0) {
                    for (Enlace enlace : links) {
                        activityReference.get().processToPushSeries(enlace);
                    }
                    String url = activityReference.get().getMejorEnlace(links, Widget.getDataPref(activityReference.get(), "lang"));
                    new AsyncTaskRunner(activityReference.get()).execute(url);
                } else {
                    activityReference.get().removeHandler(activityReference.get().runnable);
                    activityReference.get().cerrar = true;
                    Toast.makeText(activityReference.get(), activityReference.get().getString(R.string.url_empty), Toast.LENGTH_SHORT).show();
                }
            } else {
                // When there is no usable page, the error is shown and the lookup closed only when
                // "isrunnec" reads "-".
                if (Widget.getDataPref(activityReference.get(), "isrunnec").equals("-")) {
                    activityReference.get().removeHandler(activityReference.get().runnable);
                    activityReference.get().cerrar = true;
                    Toast.makeText(activityReference.get(), activityReference.get().getString(R.string.url_empty), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Appends a link record under series, then the series id, then temp with the 1-based season,
     * then ep with index + 2, then enlaces. push() gives each record a new unique key, so a
     * repeated link is stored again rather than merged. "sonido" is always "-".
     */
    private void processToPushSeries(Enlace enlace) {
        DatabaseReference mEnlacesDB = FirebaseDatabase.getInstance().getReference().child("series").child(VideoPlayerActivity.serieId).child("temp" + String.valueOf(VideoPlayerActivity.temporada + 1)).child("ep" + String.valueOf(VideoPlayerActivity.index + 2)).child("enlaces");
        DatabaseReference push = mEnlacesDB.push();
        push.child("audio").setValue(enlace.getIdioma());
        push.child("autor").setValue(enlace.getAutor());
        push.child("calidad").setValue(enlace.getCalidad());
        push.child("host").setValue(enlace.getHost());
        push.child("link").setValue(enlace.getUrl());
        push.child("sonido").setValue("-");
        push.child("sub").setValue(enlace.getSubtitulos());
    }
}
