/*
 * Plays one video in an ExoMedia VideoView, from a URL or path passed in the EXTRA_CODE array. A
 * titulo extra turns the session into streaming mode, with catalogue data for a movie or a series
 * episode. In that mode the video is loaded as a URI, and once prepared it resumes from the
 * position stored through FirebaseTime and loads an interstitial ad. The position is written back
 * on stop and on back. onCreate must call retrieveExtras before init, because init reads url,
 * title and stream. The time and isAd fields are shared between the lifecycle callbacks and the ad
 * listener.
 */
package es.zentarix.dixmax.android.activities;

import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.devbrackets.android.exomedia.listener.OnPreparedListener;
import com.devbrackets.android.exomedia.listener.VideoControlsButtonListener;
import com.devbrackets.android.exomedia.listener.VideoControlsSeekListener;
import com.devbrackets.android.exomedia.ui.widget.VideoControls;
import com.devbrackets.android.exomedia.ui.widget.VideoView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import es.zentarix.dixmax.android.R;
import es.zentarix.dixmax.android.services.FirebaseTime;
import es.zentarix.dixmax.android.utils.Widget;

public class OfflinePlayer extends AppCompatActivity implements VideoControlsSeekListener {

    /**
     * Key of a String array extra whose index 0 is the video URL or path and index 1 the title
     * shown in the controls.
     */
    public static final String EXTRA_CODE = "EXTRA_CODE";

    protected VideoView videoView;
    /**
     * season and episode default to "1"; for a series, retrieveExtras replaces them with the
     * received zero-based values plus one.
     */
    protected String type, season= "1", episode= "1", poster, fondo, title, titulo, url, puntuacion, ficha;
    /**
     * Playback position in milliseconds, taken on pause and when an ad loads, and used to seek
     * back after the ad closes.
     */
    protected long time = 0;

    /**
     * stream marks a session with catalogue data, where positions are saved and an ad is
     * requested; isAd is true while an ad is loading or showing, which keeps onPause from pausing
     * the video.
     */
    protected boolean stream = false, isAd = false;
    private InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.offline_player);

        isAd = false;
        retrieveExtras();
        init();
    }

    /**
     * Loads an interstitial with the unit id stored in preferences under id_int and shows it as
     * soon as it loads; isAd is raised before the load starts.
     */
    private void mostrar(){
        isAd = true;
        String adUnitId = Widget.getDataPref(this, "id_int");

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(adUnitId);
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);

        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                mInterstitialAd = null;
                // Playback restarts only if it is not already running, and jumps to the position
                // captured when the ad loaded or at the last pause.
                if (videoView != null && !videoView.isPlaying()) {
                    videoView.start();
                    videoView.seekTo(time);
                }
                isAd = false;
            }

            @Override
            public void onAdLoaded() {
                if (mInterstitialAd != null) {
                    isAd = true;
                    if (videoView != null) {
                        time = videoView.getCurrentPosition();
                    }
                    mInterstitialAd.show();
                }
                // Clearing the reference after show() means a repeated onAdLoaded call would find
                // no ad and show nothing.
                mInterstitialAd = null;
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // On failure playback simply continues, and isAd is cleared so later pauses pause
                // the video again.
                mInterstitialAd = null;
                isAd = false;
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        if(videoView != null){
            // The position is saved before the release, which ends it; with no view left, onPause,
            // onStop and onDestroy leave it alone.
            saveSeek();
            videoView.release();
            videoView = null;
        }
    }

    /**
     * Writes the current position and duration through FirebaseTime, only when type is set and the
     * session is streaming; type "1" saves an episode with its season and episode, any other type
     * saves a movie. The caller must ensure videoView is non-null.
     */
    private void saveSeek(){
        if (type != null)
            if (stream) {
                if (type.equals("1")) {
                    FirebaseTime.createUserToSeekSerie(Widget.getDataPref(getApplicationContext(), "usr"), ficha, String.valueOf(videoView.getCurrentPosition()), titulo, poster, fondo, type, "0", puntuacion, String.valueOf(videoView.getDuration()), season, episode);
                } else {
                    FirebaseTime.createUserToSeekPeli(Widget.getDataPref(getApplicationContext(), "usr"), ficha, String.valueOf(videoView.getCurrentPosition()), titulo, poster, fondo, type, "0", puntuacion, String.valueOf(videoView.getDuration()));
                }
            }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (videoView != null){
            // The position is saved before pausing, so the stored time matches where playback
            // stopped.
            saveSeek();
            videoView.pause();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (videoView != null){
            // time is updated even during an ad, but the video is paused only when no ad is
            // running.
            time = videoView.getCurrentPosition();
            if (!isAd) {
                videoView.pause();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // videoView is null here if back already released it.
        if (videoView != null){
            videoView.release();
        }
    }

    @Override
    public boolean onSeekEnded(long seekTime) {
        // Moves the view to the position chosen on the seek bar; returning true marks the seek as
        // handled here.
        videoView.seekTo(seekTime);
        return true;
    }
    @Override
    public boolean onSeekStarted() {
        return true;
    }

    protected void retrieveExtras() {
        Bundle extras = getIntent().getExtras();

        try {
            // A missing extras bundle or an array shorter than 2 ends in finish(). finish() only
            // schedules closing, so the rest of onCreate still runs, but no more extras are read.
            url = extras.getStringArray(EXTRA_CODE)[0];
            title = extras.getStringArray(EXTRA_CODE)[1];
        } catch (Exception e) {
            finish();
            return;
        }

        // A titulo extra marks a streaming session; with no id extra it is a series episode (type
        // "1"), otherwise a movie (type "0").
        if (extras.getString("titulo") != null) {
            stream = true;

            if (extras.getString("id") == null) {
                ficha = extras.getString("serieid");
                titulo = extras.getString("serietit");
                poster = extras.getString("poster");
                fondo = extras.getString("serieFondo");
                puntuacion = extras.getString("puntuacion");

                try {
                    // Incoming values are zero-based: "0" and "2" become "1" and "3". If season
                    // parses but episode fails, season is updated and episode keeps "1".
                    season = String.valueOf(Integer.parseInt(extras.getString("season")) + 1);
                    episode = String.valueOf(Integer.parseInt(extras.getString("episode")) + 1);
                } catch (Exception e){}

                type = "1";
            }else{
                ficha = extras.getString("id");
                titulo = extras.getString("titulo");
                poster = extras.getString("poster");
                fondo = extras.getString("fondo");
                puntuacion = extras.getString("puntuacion");

                type = "0";
            }

        } else {
            stream = false;
        }
    }

    protected void init(){
        videoView = (VideoView) findViewById(R.id.video_play_activity_video_view);
        // With audio focus handling enabled, the view requests and gives up audio focus itself.
        videoView.setHandleAudioFocus(true);

        VideoControls videoControls = videoView.getVideoControls();
        videoControls.setSeekListener(this);
        videoControls.setTitle(title);

        Resources res = getResources();
        Drawable playDrawable = res.getDrawable(R.drawable.ic_play_arrow_white_48dp);
        Drawable pauseDrawable = res.getDrawable(R.drawable.ic_pause_white_48dp);
        Drawable rotateDrawable = res.getDrawable(R.drawable.ic_screen_rotation_white_24dp);
        Drawable replayDrawable = res.getDrawable(R.drawable.ic_replay_5_white_24dp);

        videoControls.setPlayPauseDrawables(playDrawable, pauseDrawable);
        // The next button is reused to rotate the screen and the previous button to rewind 5
        // seconds, so their icons are replaced to match.
        videoControls.setNextDrawable(rotateDrawable);
        videoControls.setPreviousDrawable(replayDrawable);

        videoControls.setNextButtonEnabled(true);
        videoControls.setNextButtonRemoved(false);

        videoControls.setPreviousButtonEnabled(true);
        videoControls.setPreviousButtonRemoved(false);

        videoControls.setButtonListener(new VideoControlsButtonListener() {
            @Override
            public boolean onPlayPauseClicked() {
                // Returning false leaves the default play/pause behaviour to the controls.
                return false;
            }

            @Override
            public boolean onPreviousClicked() {
                try{
                    // Jumps back 5000 ms; at 3000 ms the target is -2000, which is passed to
                    // seekTo unchanged. Any exception is ignored.
                    videoView.seekTo(videoView.getCurrentPosition() - 5000);
                } catch (Exception e) {}
                return false;
            }

            @Override
            public boolean onNextClicked() {
                // A view at least as wide as it is tall counts as landscape and switches to
                // portrait; otherwise it switches to sensor landscape, which allows either
                // landscape side.
                if (videoView.getWidth() >= videoView.getHeight()){
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }
                return false;
            }

            @Override
            public boolean onRewindClicked() {
                return false;
            }

            @Override
            public boolean onFastForwardClicked() {
                return false;
            }

        });

        videoView.setKeepScreenOn(true);
        // Streaming URLs are parsed as URIs, while a non-streaming url is treated as a local path.
        if (stream){
            videoView.setVideoURI(Uri.parse(url));
        } else {
            videoView.setVideoPath(url);
        }

        //Al prepararse el vídeo se reproduce; en streaming se recupera la posición guardada y se muestra el anuncio
        videoView.setOnPreparedListener(new OnPreparedListener() {
            @Override
            public void onPrepared() {
                videoView.start();
                if (stream) {
                    seeker();
                    mostrar();
                }
            }
        });
    }

    /**
     * Reads the saved position under usr / "series" or "pelis" / ficha. A movie seeks to it; an
     * episode only when the stored season and episode equal the current ones. Missing values leave
     * playback where it is.
     */
    private void seeker(){

        DatabaseReference mFirebaseDatabaseReference;

        try{
            String kind = "";

            // The same split as saveSeek: type "1" reads under "series", anything else under
            // "pelis".
            if(type.equals("1")){
                kind = "series";
            }else{
                kind = "pelis";
            }

            mFirebaseDatabaseReference = FirebaseTime.getReference().child(Widget.getDataPref(this, "usr")).child(kind).child(ficha);
            mFirebaseDatabaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    try {
                        String savedTime = dataSnapshot.child("time").getValue().toString();

                        // || binds looser than &&, so a movie always seeks, while an episode seeks
                        // only if both saved season and episode equal the current strings, e.g.
                        // "2" against "2".
                        if(!type.equals("1") || dataSnapshot.child("season").getValue().toString().equals(String.valueOf(season)) && dataSnapshot.child("episode").getValue().toString().equals(String.valueOf(episode))){
                            // parseInt limits the time to int range; a larger or non-numeric value
                            // throws, the catch below swallows it, and playback goes on from where
                            // it is.
                            videoView.seekTo(Integer.parseInt(savedTime));
                        }
                    }catch (Exception e){ }
                }
                @Override
                public void onCancelled(DatabaseError databaseError) {}
            });
        }catch (Exception e){
            // If the read cannot be set up, a record with time "0" and the current duration is
            // written for this title instead.
            if(type.equals("1")){
                FirebaseTime.createUserToSeekSerie(Widget.getDataPref(getApplicationContext(), "usr"), ficha, "0", titulo, poster, fondo, type, "0", puntuacion, String.valueOf(videoView.getDuration()), season, episode);
            }else{
                FirebaseTime.createUserToSeekPeli(Widget.getDataPref(getApplicationContext(), "usr"), ficha, "0", titulo, poster, fondo, type, "0", puntuacion, String.valueOf(videoView.getDuration()));
            }
        }
    }
}
