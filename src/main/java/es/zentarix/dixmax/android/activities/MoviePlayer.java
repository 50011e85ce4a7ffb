/*
 * Plays one movie stream, whose link and details arrive in the launching Intent, through
 * MediaPlayer on a SurfaceView with a custom controller. It saves the playback position to shared
 * preferences and to the user's Firebase record so the movie can resume later. surfaceCreated
 * builds the player and sets its source, AsyncPlayer prepares it off the main thread, and
 * onPrepared wires the controller while setters starts playback and seeks. When the "onair"
 * preference is "on", the stream has been handed to the local web page, and most lifecycle
 * callbacks skip the dialog, saving and re-preparing. Menu actions can also pass the stream to a
 * floating window service or post it to a remote endpoint for a share link.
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
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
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
import com.google.firebase.database.ValueEventListener;

import es.zentarix.dixmax.android.R;
import es.zentarix.dixmax.android.services.FirebaseTime;
import es.zentarix.dixmax.android.services.FloatingWindow;
import es.zentarix.dixmax.android.services.Servicio;
import es.zentarix.dixmax.android.utils.Conexiones;
import es.zentarix.dixmax.android.utils.HTML;
import es.zentarix.dixmax.android.utils.MyProgressDialog;
import es.zentarix.dixmax.android.utils.Utils;
import es.zentarix.dixmax.android.utils.VideoControllerView;
import es.zentarix.dixmax.android.utils.Widget;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.jsoup.Connection;
import org.jsoup.Jsoup;

public class MoviePlayer extends AppCompatActivity implements
        SurfaceHolder.Callback, MediaPlayer.OnPreparedListener,
        VideoControllerView.MediaPlayerControl {
    /**
     * Start offset in milliseconds that setters applies on a non-resume start when it is not 0.
     * Being static and package-visible, it is shared by every instance.
     */
    static int seek;
    /**
     * Position in milliseconds captured in onPause and onStop, and sought to by setters when
     * resume is true, so a restarted activity continues where it stopped.
     */
    static int currSeek;
    /**
     * Stream URL from the Intent. surfaceCreated parses it as the data source, and the web page
     * and floating window actions pass it on.
     */
    static String link;
    private Context ctx;
    /**
     * Last value read from the "onair" preference, where "on" means the stream was handed to the
     * local web page. It starts empty so the many equals checks never run on null before the first
     * read.
     */
    private String onAir = "";
    /**
     * Holds the ad only while it loads. Every listener callback clears it, so one load shows the
     * ad at most once.
     */
    private InterstitialAd mInterstitialAd;
    static String fondo;
    static String poster;
    static String id;
    static String titulo;
    /**
     * Duration in milliseconds as text, set in setters and sent with every saved position.
     */
    private static String duracion;
    static String puntuacion;
    /**
     * True from onRestart until the next onPause or onStop. It decides in setters whether to seek
     * to currSeek or take the first-start path.
     */
    static Boolean resume=false;
    MediaPlayer player;
    VideoControllerView controller;
    SurfaceView videoSurface;
    /**
     * Loading dialog shared with the controller and toggled through progresBar. Back can cancel
     * it, but touching outside cannot.
     */
    private MyProgressDialog mpd;

    /**
     * Copies the Intent extras into the static fields and clears the "seeked", web page and
     * "onair" preferences before prepare builds the surface and controller. "floatlink" is set to
     * "need" here and replaced with the real link only by the floating window menu item.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        Widget.putDataPref(this,"floatlink","need");
        link = getIntent().getStringExtra("link");
        titulo = getIntent().getStringExtra("titulo");
        puntuacion = getIntent().getStringExtra("puntuacion");
        poster = getIntent().getStringExtra("poster");
        id = getIntent().getStringExtra("id");
        fondo = getIntent().getStringExtra("fondo");
        ctx = this;
        Widget.putDataPref(ctx, "seeked", "0");
        Widget.putDataPref(ctx, "serverhtml", "");
        Widget.putDataPref(ctx, "webserver", "");
        Widget.putDataPref(this,"onair","");
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mpd = new MyProgressDialog(this,R.mipmap.ic_launcher);
        mpd.setCancelable(true);
        mpd.setCanceledOnTouchOutside(false);
        prepare();
    }

    /**
     * Loads an interstitial ad with the unit id stored under "id_int" and shows it as soon as it
     * loads. Closing the ad also hides the loading dialog. It is called from setters only on a
     * first start while the player is already playing.
     */
    public void mostrar(){
        String adUnitId =Widget.getDataPref(this, "id_int");
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(adUnitId);
        AdRequest adRequest = new AdRequest.Builder().build();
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

    /**
     * Coming back from the background rebuilds the surface and controller through prepare with
     * resume set, so setters seeks to currSeek instead of reloading the remote time and the ad.
     * While handed off, neither the dialog nor prepare runs.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        onAir = Widget.getDataPref(this,"onair");
        if (mpd!=null) {
            if (!onAir.equals("on")) {
                mpd.show();
            }
        }
        resume=true;
        if(!onAir.equals("on")) {
            prepare();
        }
    }

    /**
     * Shows the loading dialog on every start unless handed off. setters or a buffering-end event
     * hides it again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        onAir = Widget.getDataPref(this,"onair");
        if(!onAir.equals("on")) {
            progresBar(true);
        }
    }

    /**
     * Captures currSeek for the next resume and saves the position, except while "onair" is "on".
     */
    @Override
    protected void onPause() {
        super.onPause();
        resume=false;
        progresBar(false);
        if (player != null) {
            onAir = Widget.getDataPref(this,"onair");
            if (!onAir.equals("on")) {
                currSeek = player.getCurrentPosition();
                saveSeek();
            }
        }
    }

    /**
     * Writes the current position to the "seeked" preference and to the remote record of the user
     * stored under "usr". A position of 0 is never saved, so leaving before playback begins keeps
     * the earlier stored time.
     */
    private void saveSeek(){
        if (player != null ) {
            int position = player.getCurrentPosition();
            if (position > 0) {
                resetSeek();
                Widget.putDataPref(ctx, "seeked", String.valueOf(position));
                FirebaseTime.createUserToSeekPeli(Widget.getDataPref(ctx, "usr"), id, String.valueOf(position), titulo, poster, fondo, "0", "0", puntuacion, duracion);
            }
        }
    }

    /**
     * Same capture and save as onPause, and it also pauses the player so playback stops while the
     * activity is hidden.
     */
    @Override
    protected void onStop() {
        super.onStop();
        resume=false;
        progresBar(false);
        if (player != null) {
            onAir = Widget.getDataPref(this,"onair");
            if (!onAir.equals("on")) {
                currSeek = player.getCurrentPosition();
                saveSeek();
                player.pause();
            }
        }
    }

    /**
     * Reads this user's saved time for the movie once from Firebase and seeks there. For example,
     * a stored "125000" seeks to 2:05. A missing or non-numeric time makes getValue or parseInt
     * throw, which sets "seeked" back to "0" and leaves playback where it is. If building the
     * query throws, a record with time "0" is created instead.
     */
    private void fireUserChecker(){
        try {
            FirebaseTime.getReference().child(Widget.getDataPref(this,"usr")).child("pelis").child(id).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    try {
                        Widget.putDataPref(ctx, "seeked", dataSnapshot.child("time").getValue().toString());
                        player.seekTo(Integer.parseInt(dataSnapshot.child("time").getValue().toString()));
                    }catch (Exception e){
                        Widget.putDataPref(ctx, "seeked", "0");
                    }
                }
                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
        }catch (Exception e){
            FirebaseTime.createUserToSeekPeli(Widget.getDataPref(getApplicationContext(), "usr"), id, "0", titulo, poster, fondo, "0", "0", puntuacion, duracion);
        }
    }

    private void resetSeek(){
        Widget.putDataPref(ctx,"seeked","0");
    }

    /**
     * Save, stop, then reset. saveSeek needs the position before the player stops, and resetSeek
     * clears only the local "seeked" value, leaving the remote copy in place.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        saveSeek();
        stopPlayer();
        resetSeek();
        finish();
    }

    /**
     * Acts only on a playing player, and only then restores "urlstream" to the default string. A
     * paused player is left as it is.
     */
    private void stopPlayer(){
        if (player != null) {
            if (player.isPlaying()){
                player.stop();
                Widget.putDataPref(this,"urlstream",getString(R.string.urlDefault));
            }
        }
    }

    /**
     * Runs the same save, stop and reset steps as back, then releases the player. Setting player
     * to null lets later null checks skip it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        saveSeek();
        stopPlayer();
        resetSeek();
        progresBar(false);
        if (player != null) {
            // The controller stops reading the player before it is released.
            controller.hide();
            player.release();
            player = null;
        }
    }

    /**
     * Requests lasting music focus with no listener, so focus changes from other apps get no
     * reaction here. It is called from onPostExecute.
     */
    private void audioFocus(){
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        am.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }


    /**
     * Downloads the image named by fondo and uses it as the surface background until onPrepared
     * clears it. It then registers this activity for surface callbacks, hides a translucent action
     * bar and builds a new controller around it. The download runs on the calling thread with the
     * thread policy opened to permit it. A malformed URL leaves thumb_u null and skips the image,
     * and a failed download is ignored. Because onRestart calls this too, each restart creates a
     * new controller.
     */
    private void prepare(){
        videoSurface = (SurfaceView) findViewById(R.id.videoSurface);
        videoSurface.requestFocus();
        URL thumb_u = null;
        try {
            thumb_u = new URL(fondo);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        try{
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            if (thumb_u != null) {
                InputStream in = thumb_u.openConnection().getInputStream();
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                in.close();
                Drawable dr = new BitmapDrawable(getResources(),bitmap);
                videoSurface.setBackground(dr);
            }
        }catch (IOException ignored) {
        }
        videoSurface.getHolder().addCallback(this);
        ActionBar ab = getSupportActionBar();
        // Alpha 0x25 makes the bar about 15% opaque black.
        ab.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#25000000")));
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(titulo);
        ab.hide();

        controller = new VideoControllerView(this, ab,mpd);
        controller.requestFocus();
    }

    /**
     * Any touch reveals the controller. Returning false leaves the event unconsumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event){
        controller.show();
        return false;
    }

    /**
     * Hides the navigation and status bars, but only where Utils.hasNavBar reports a navigation
     * bar.
     */
    private void hideNv(){
        if (Utils.hasNavBar(this)){
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    /**
     * Called once the player is prepared. It clears the placeholder background, connects the
     * controller to this activity as its control interface and anchors it in the container. The
     * skip buttons act only while playing and show the dialog, which the seek-complete listener
     * dismisses. For example, next at 45000 ms seeks to 75000, and previous at 45000 seeks to
     * 15000.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        videoSurface.setBackground(null);
        player = mp;
        controller.setMediaPlayer(this,videoSurface);
        controller.setAnchorView((FrameLayout) findViewById(R.id.videoSurfaceContainer));
        // Next jumps 30 seconds forward, previous 30 seconds back
        controller.setPrevNextListeners(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (player!=null){
                    if (player.isPlaying()) {
                        mpd.show();
                        int time = player.getCurrentPosition();
                        time = time + 30000;
                        player.seekTo(time);
                    }
                }
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (player!=null){
                    if (player.isPlaying()) {
                        mpd.show();
                        int time = player.getCurrentPosition();
                        time = time - 30000;
                        player.seekTo(time);
                    }
                }
            }
        });
        player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mediaPlayer) {
                progresBar(false);
            }
        });
        // Buffering start shows the dialog unless handed off, and buffering end always hides it.
        // Returning true marks these two events as handled, and every other event returns false.
        mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                switch (what) {
                    case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                        if (!onAir.equals("on")) {
                            progresBar(true);
                        }
                        return true;
                    case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                        progresBar(false);
                        return true;
                }
                return false;
            }
        });
    }

    /**
     * Starts playback after a successful prepare. On resume it seeks to currSeek. On a first start
     * that is playing, it records the duration, asks Firebase for the saved time and loads the ad,
     * then applies seek if it is nonzero. The Firebase seek arrives later in its callback and can
     * override seek. The dialog is hidden only if the player reports playing.
     */
    private void setters(){
        player.start();
        if (resume){
            player.seekTo(currSeek);
        }else {
            if (player.isPlaying()) {
                duracion = String.valueOf(player.getDuration());
                fireUserChecker();
                mostrar();
            }
            if (seek !=0) {
                player.seekTo(seek);
            }
        }
        if (player.isPlaying()) {
            progresBar(false);
        }
    }

    /**
     * true shows the dialog only if it is not already showing, so repeated calls don't stack.
     * false dismisses it in any case. Both do nothing when mpd is null.
     */
    private void progresBar(Boolean action){
        if(action){
            if (mpd!=null){
                if (!mpd.isShowing()){
                    mpd.show();
                }
            }
        }else {
            if (mpd!=null){
                mpd.dismiss();
            }
        }
    }

    /**
     * When Servicio reports the app in the background and nothing is handed off, the player is
     * stopped and reset to idle. It then needs a new source and prepare before it can play, which
     * surfaceCreated supplies when the surface returns.
     */
    @Override
    public void surfaceChanged(SurfaceHolder surfaceholder, int format, int width, int height) {
        Servicio srv = new Servicio(getApplicationContext());
        if (srv.isAppInBackground()){
            if(!onAir.equals("on")) {
                player.stop();
                player.reset();
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A new MediaPlayer is built each time the surface is created, and the one before it is
        // released. The headers map sends a Referer with the stream request.
        if (player != null) {
            player.release();
        }
        player = new MediaPlayer();
        try {
            player.setSurface(holder.getSurface());
            player.setDisplay(holder);
            Uri linkSrc = Uri.parse(link);
            Map<String, String> headers = new HashMap<>();
            headers.put("Referer", "http://streamcloud.eu");
            // setDataSource with request headers, called through reflection
            player.getClass()
                    .getMethod("setDataSource", new Class[]{Context.class, Uri.class, Map.class})
                    .invoke(player, new Object[]{this, linkSrc, headers});
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setScreenOnWhilePlaying(true);
            player.setOnPreparedListener(this);
            // Preparing happens in AsyncPlayer, and onPrepared and setters follow from there.
            new AsyncPlayer(this).execute("");
        } catch(Exception ex) {
            Toast.makeText(this,getString(R.string.load_vid_err),Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Stops a playing player when the surface goes away. The next surfaceCreated or onDestroy
     * releases it.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        stopPlayer();
    }

    /**
     * These control methods forward straight to player, so the controller may call them only while
     * player is set.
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
    }

    /**
     * Pause and both seek directions are always allowed. Fullscreen is reported off, toggling does
     * nothing, and the buffer percentage is always 0.
     */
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
        return false;
    }

    @Override
    public void toggleFullScreen() {
    }

    @Override
    public int getBufferPercentage() {
        return 0;
    }

    /**
     * True only when Conexiones returns 1 and the server on this device's IP at port 8080 answers
     * with status 200 without following redirects. A redirect such as 302, or any IO error, counts
     * as unreachable. The request runs on the calling thread with the thread policy opened.
     */
    private boolean isServerReachable(Context context) {
        int validConn = new Conexiones().compruebaConexion(context);
        if (validConn ==1) {
            Connection.Response r;
            try {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
                r = Jsoup.connect("http://"+new Servicio(context).getDeviceIp()+":8080").followRedirects(false).execute();
            } catch (IOException e){
                return false;
            }
            return r.statusCode() == 200;
        }
        return false;
    }

    /**
     * Current position in whole seconds for the web page footer. It returns 0 with no player, when
     * the position exceeds the duration, or if the player throws. For example, 125700 ms gives
     * 125.
     */
    private long getVideoTime(){
        long currentPosition;
        try {
            if (player != null) {
                if (player.getCurrentPosition()<=player.getDuration()) {
                    currentPosition = player.getCurrentPosition();
                }else{
                    currentPosition = 0;
                }
            } else {
                currentPosition = 0;
            }
            return TimeUnit.MILLISECONDS.toSeconds(currentPosition);
        }catch (Exception e){
            return 0;
        }
    }

    /**
     * Builds the page that the local server serves: the video header, content with the backdrop,
     * link and title, then a footer pointing back to this device's port 8080 with the start time
     * in seconds.
     */
    private String getServerPage(String videoLink){
        String serverListener = "http://" + new Servicio(ctx).getDeviceIp() + ":8080";
        return HTML.getHeaderVideo()
                +HTML.getVideoContent(fondo,videoLink,titulo)
                +HTML.getFooter(serverListener,"DixMax Web - Esperando enlace",getVideoTime());
    }

    /**
     * Publishes the page through preferences by writing the markup to "serverhtml" first and then
     * setting "webserver" to "update". It then shows the blocking dialog.
     */
    private void runServer(String videoLink){
        Widget.putDataPref(ctx,"serverhtml",getServerPage(videoLink));
        Widget.putDataPref(ctx,"webserver","update");
        playing();
    }

    /**
     * Idle page that is put back when the hand-off ends. Its footer passes 0 as the time.
     */
    private String getServerEmptyPage(){
        String serverListener = "http://" + new Servicio(ctx).getDeviceIp() + ":8080";
        String imageUrl = "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/default.png?alt=media&token=YOUR_DOWNLOAD_TOKEN";
        return HTML.getHeaderHome()
                +HTML.getHomeContent(imageUrl,"Envia un video desde tu movil con DixMax para reproducirlo aqui")
                +HTML.getFooter(serverListener,"DixMax Web - Reproduciendo",0);
    }

    /**
     * Non-cancelable dialog shown while handed off. Its only button restores the idle page, clears
     * "onair" so lifecycle methods resume normal handling, and finishes the activity.
     */
    private void playing(){
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setMessage("Reproduciendo en DixMax Web, si el video no aparece en el navegador en 3 segundos, refresca la pagina.");
        builder.setCancelable(false);
        builder.setNegativeButton("TERMINAR",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        Widget.putDataPref(ctx,"serverhtml",getServerEmptyPage());
                        Widget.putDataPref(ctx, "webserver", "update");
                        Widget.putDataPref(ctx,"onair","");
                        finish();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Pauses local playback, then posts a random UUID, the embed URL, the title and the backdrop
     * as a form, asynchronously. OkHttp calls back on a worker thread, so toasts and the chooser
     * go through runOnUiThread. A body containing the success marker gives a page URL built from
     * the same UUID, shared through a chooser. Any other body or a failure shows an error toast.
     */
    private void playmliteLink(String url){
        if (player !=null){
            if (player.isPlaying()){
                player.pause();
            }
        }
        mpd.show();
        final String idm = UUID.randomUUID().toString();
        OkHttpClient client = new OkHttpClient();
        RequestBody formBody = new FormBody.Builder()
                .add("id", idm)
                .add("url", url)
                .add("titulo", titulo)
                .add("cover", fondo)
                .build();
        Request request = new Request.Builder()
                .url("https://linkshare.example/link/create/index.php").post(formBody)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mpd.dismiss();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ctx,"No se ha podido crear el enlace!",Toast.LENGTH_SHORT).show();
                    }
                });
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                mpd.dismiss();
                // The body is read on the worker thread, and the final copy is what the UI
                // runnable checks.
                final String res = response.body().string();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (res != null){
                            if (res.contains("<main>success<main>")) {
                                String web = "https://linkshare.example/link/?id=" + idm;
                                startActivity(Intent.createChooser(Widget.playmliteShare(web, ctx, titulo), "DixMax Link - " + titulo));
                            }else {
                                Toast.makeText(ctx,"No se ha podido crear el enlace!",Toast.LENGTH_SHORT).show();
                            }
                        }else {
                            Toast.makeText(ctx,"No se ha podido crear el enlace!",Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * Inflates the player menu, whose items onOptionsItemSelected handles.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_player, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Prepares the player off the main thread. It holds the activity only weakly, so the activity
     * can be collected while prepare blocks.
     */
    private static class AsyncPlayer extends AsyncTask<String, String, String> {
        private WeakReference<MoviePlayer> activityReference;
        private String resp;
        MyProgressDialog progressDialog;

        AsyncPlayer(MoviePlayer activity) {
            activityReference = new WeakReference<>(activity);
        }

        /**
         * While handed off nothing is prepared, and "" is returned, so onPostExecute skips
         * setters.
         */
        @Override
        protected String doInBackground(String... params) {
            publishProgress("");
            try {
                // A failed prepare returns null, so onPostExecute shows the error instead of
                // running setters.
                if (!activityReference.get().onAir.equals("on")) {
                    activityReference.get().player.prepare();
                }
            }catch (Exception e){
                return null;
            }
            return "";
        }

        /**
         * Runs on the main thread and does nothing once the activity is gone or destroyed. Audio
         * focus is requested even on failure, and the dialog is hidden in every case.
         */
        @Override
        protected void onPostExecute(String result) {
            if(activityReference.get() != null && !activityReference.get().isDestroyed()) {
                activityReference.get().audioFocus();
                if (result == null) {
                    Toast.makeText(activityReference.get(), activityReference.get().getString(R.string.load_vid_err), Toast.LENGTH_LONG).show();
                    activityReference.get().finish();
                } else if(!activityReference.get().onAir.equals("on")) {
                    activityReference.get().setters();
                }
                activityReference.get().progresBar(false);
            }
        }

        /**
         * Shows the dialog before preparing unless handed off.
         */
        @Override
        protected void onPreExecute() {
            if(activityReference.get() != null) {
                if(!activityReference.get().onAir.equals("on")) {
                    activityReference.get().progresBar(true);
                }
            }
        }

        @Override
        protected void onProgressUpdate(String... text) {
        }
    }

    /**
     * Home follows the same save, stop, reset and finish order as back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                saveSeek();
                stopPlayer();
                resetSeek();
                finish();
                return true;
            // Needs the device server to answer first. "onair" is set to "on" before pausing, so
            // lifecycle callbacks stop saving and showing the dialog, and it is set even when
            // there is no player. The page is published only when a player exists.
            case R.id.m_dnla:
                Boolean reachable = isServerReachable(ctx);
                if (reachable) {
                    Widget.putDataPref(this,"onair","on");
                    if (player != null) {
                        saveSeek();
                        if (player.isPlaying()) {
                            player.pause();
                        }
                        progresBar(false);
                        runServer(link);
                    }
                }else{
                    Toast.makeText(this,"Debe activar DixMax Web en el menu para enviar la pelicula a otros dispositivos.",Toast.LENGTH_LONG).show();
                }
                return true;
            // Copies the movie data into the "floating" preferences for FloatingWindow, saves the
            // position and starts the service. This activity is stopped and finished 4 seconds
            // later, and onTick does nothing.
            case R.id.m_floating:
                if (player != null) {
                    Widget.putDataPref(this,"floatlink",link);
                    Widget.putDataPref(this,"floatingid",id);
                    Widget.putDataPref(this,"floatingposter",poster);
                    Widget.putDataPref(this,"floatingfondo",fondo);
                    Widget.putDataPref(this,"floatingtitulo",titulo);
                    Widget.putDataPref(this,"floatingpunt",puntuacion);
                    Widget.putDataPref(this,"floatingserie","0");
                    saveSeek();
                    Intent intent = new Intent(getApplicationContext(), FloatingWindow.class);
                    new CountDownTimer(4000,1000) {
                        @Override
                        public void onTick(long l) {
                        }
                        @Override
                        public void onFinish() {
                            stopPlayer();
                            finish();
                        }
                    }.start();
                    startService(intent);
                }
                return true;
            // Needs a link stored under "airlink". An empty result from Utils.getEmbedLink shows
            // p_err instead of posting.
            case R.id.m_share:
                String shareLink = Widget.getDataPref(ctx,"airlink");
                if(!shareLink.equals("")) {
                    String finalUrl = Utils.getEmbedLink(shareLink);
                    if (!finalUrl.equals("")) {
                        playmliteLink(finalUrl);
                    }else {
                        Toast.makeText(this,R.string.p_err,Toast.LENGTH_LONG).show();
                    }
                }else {
                    Toast.makeText(this,"Servidor no soportado para DixMax Link",Toast.LENGTH_LONG).show();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
