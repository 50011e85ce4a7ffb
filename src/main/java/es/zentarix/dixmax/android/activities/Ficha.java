/*
 * Shows the detail screen for one series: its header data, a season spinner and that season's
 * episode list, and plays the pending or first episode when the poster is tapped. setArgs builds
 * the series model from the launching intent, then getSeasonsList fetches every episode from the
 * API, fills the spinner and installs the selection and poster listeners. A poster tap reads the
 * episode to play from the "pendingep" preference, which setPendingEpisode fills from Firebase. It
 * then asks the API for that episode's links, picks one with getMejorEnlace and hands it to
 * AsyncTaskRunner, which turns the host page into a stream URL before startActivityNow opens the
 * chosen player. Much of the state is kept in Widget preferences and static fields, so values set
 * here outlive this activity instance.
 */
package es.zentarix.dixmax.android.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Picasso;

import es.zentarix.dixmax.android.R;
import es.zentarix.dixmax.android.data.ObtRecursos;
import es.zentarix.dixmax.android.models.Capitulo;
import es.zentarix.dixmax.android.models.Enlace;
import es.zentarix.dixmax.android.servers.OpenLoad;
import es.zentarix.dixmax.android.servers.RapidVideo;
import es.zentarix.dixmax.android.servers.StreamAngo;
import es.zentarix.dixmax.android.servers.StreamCloud;
import es.zentarix.dixmax.android.servers.Vidoza;
import es.zentarix.dixmax.android.services.FirebaseTime;
import es.zentarix.dixmax.android.utils.Format;
import es.zentarix.dixmax.android.utils.Fuentes;
import es.zentarix.dixmax.android.utils.MultiViewTypeAdapter;
import es.zentarix.dixmax.android.utils.MyProgressDialog;
import es.zentarix.dixmax.android.utils.Utils;
import es.zentarix.dixmax.android.utils.Widget;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Holds the series shown as element 0 of object. Most handlers read it through object.get(0), so
 * setArgs must fill it before any click, network callback or menu action runs.
 */
public class Ficha extends AppCompatActivity {

    private TextView mDescripcion, mFecha, mCreador, mActores, mPuntuacion, mActView, mCreatView, mDuracion, mPais, mPending, mpendingTit;
    private TextView mTitulo;
    private ImageView mPoster, mEmision, mRating;
    /**
     * 1-based season number. It is set from the spinner position + 1, and overwritten by the
     * pending episode's season when the poster is tapped.
     */
    private int temporada;
    /**
     * Every episode of every season as returned by the episodes endpoint; filterSeason narrows it
     * to one season.
     */
    private ArrayList<Capitulo> list = new ArrayList<>();
    /**
     * True when the stored "id_int" is shorter than 10 characters; picks the layout without the
     * bottom banner.
     */
    private Boolean isPremium = false;
    private static Boolean playNext = false;
    /**
     * Static, so they outlive this instance; titulo becomes the action bar title once the page is
     * scrolled, and pais and duracion feed preparePosterNative.
     */
    private static String titulo, pais, duracion;
    private static Boolean serie;
    /**
     * Only element 0 is used: the series built by setArgs from the intent extras.
     */
    private ArrayList<es.zentarix.dixmax.android.models.Ficha> object = new ArrayList<>();
    private AdRequest adRequest;
    /**
     * URL scheme put in front of every API and share URL; onCreate sets it to https in both
     * branches.
     */
    private String server = "https";
    /**
     * Shown while the episode list is being fetched and hidden on both success and failure.
     */
    private ProgressBar mProgress;
    /**
     * Progress dialog shown while links are fetched and resolved; AsyncTaskRunner, the link
     * request's failure callback and onPause/onStop/onDestroy dismiss it.
     */
    private MyProgressDialog mpd;
    private Spinner mSeasons;
    private static int capitulos;
    private InterstitialAd mInterstitialAd;
    /**
     * Episodes of the season being played, indexed by currCap - 1 when the player extras are
     * built.
     */
    private static ArrayList<Capitulo> playList;
    /**
     * 1-based episode number within playList.
     */
    private static int currCap = 1;
    private RecyclerView mRecyclerView;
    /**
     * Episode IDs of the season shown in the list, in row order.
     */
    private static ArrayList<String> episodios;
    /**
     * Host page URL last handed to AsyncTaskRunner; startActivityNow checks its host.
     */
    private String playLink = "";
    /**
     * Episode IDs of the shown season, filled by setCurrSeasonLinks.
     */
    private ArrayList<String> enlaces;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Overlay mode must be requested before setContentView; it lets the content scroll under
        // the action bar that setActionBar fades in.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        String id_int = Widget.getDataPref(this, "id_int");
        // A missing "id_int" never counts as premium; a stored one shorter than 10 characters
        // does.
        isPremium = id_int != null && id_int.length() < 10;
        // Reset to the "no pending episode" marker before setPendingEpisode runs, so a value left
        // by another series is not used for this one. getEnlaces and the poster handler treat
        // exactly "1x01" as absent.
        Widget.putDataPref(this, "pendingep", "1x01");
        if (isPremium) {
            setContentView(R.layout.activity_ficha);
        } else {
            setContentView(R.layout.activity_ficha_ads);
            AdView mAdView = (AdView) findViewById(R.id.av_bottom_banner);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }
        titulo = getIntent().getStringExtra("titulo");
        String option = Widget.getDataPref(this, "http");
        if(option.equals("PML1")){
            server = "https";
        }else{
            server = "https";
        }
        // Clears "isrunnec" and "airlink" before anything plays; startActivityNow writes "airlink"
        // again for each playback.
        Widget.putDataPref(this,"isrunnec","");
        Widget.putDataPref(this,"airlink","");
        resetIndex();
        Widget.putDataPref(this,"timeview",getString(R.string.urlDefault));
        // Order matters: setElements binds the views that setArgs fills, and setArgs starts the
        // episode request whose callback uses them.
        setActionBar();
        setElements();
        setArgs();
    }

    //Open tour links spinner
    private void openTourLinksNow() {
        // Third tutorial step, pointing at the season spinner. Its button hides it and moves on to
        // openTourAdd, swallowing any exception so a failing next step does not escape the click
        // handler.
        final ShowcaseView bu = new ShowcaseView.Builder(Ficha.this)
                .setTarget(new ViewTarget(findViewById(R.id.spinner)))
                .setContentTitle("TUTORIAL: Enlaces")
                .setContentText("Para abrir la lista de enlaces de un capitulo, dale click al titulo del capitulo" +
                        " (El boton play es para la reproduccion rapida y no siempre funciona)")
                .setStyle(R.style.CustomShowcaseTheme)
                .build();
        bu.overrideButtonClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bu.hide();
                try {
                    openTourAdd();
                } catch (Exception e){
                }
            }
        });
    }

    /**
     * Shows the full synopsis in a dialog with no title. Back, a touch outside or its cancel
     * button closes it.
     */
    private void showExtended(String desc) {
        final Dialog ventana = new Dialog(this);
        ventana.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ventana.setCancelable(true);
        ventana.setCanceledOnTouchOutside(true);
        ventana.setContentView(R.layout.desc_prompt);
        TextView txtNew = (TextView) ventana.findViewById(R.id.subtitulo);
        txtNew.setText(desc);
        Button mCancel = (Button) ventana.findViewById(R.id.custom_dialog_btn_cancel);
        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ventana.dismiss();
            }
        });
        ventana.show();
    }

    /**
     * Starts the tutorial only while "tour_ficha" is null or empty; openTourDesc stores "v" at the
     * end, so a finished tour is not shown again. The steps run openTourPlay, openTourLinksNow,
     * openTourAdd, openTourDesc, each one started from the previous step's button.
     */
    private void openTourLinks() {
        String tut_show = Widget.getDataPref(this, "tour_ficha");
        if (tut_show == null || tut_show.equals("")) {
            try{
                openTourPlay();
            }catch (Exception e){}
        }
    }

    //Open tour play button
    private void openTourPlay() {
        // First tutorial step, pointing at the play image; its button hides it and shows the
        // spinner step.
        final ShowcaseView bu = new ShowcaseView.Builder(Ficha.this)
                .setTarget(new ViewTarget(findViewById(R.id.imageView5)))
                .setContentTitle("TUTORIAL: Reproduccion rapida")
                .setStyle(R.style.CustomShowcaseTheme)
                .setContentText("Para reproducir rapidamente el primer capitulo de la temporada actual (La que esta puesta), dale click al boton play (A veces no hay enlaces para la reproduccion rapida en cuyo caso tendras que abrir la lista de enlaces del capitulo que deseas ver)")
                .build();

        bu.overrideButtonClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bu.hide();
                openTourLinksNow();
            }
        });
    }

    //Open tour add button
    private void openTourAdd() {
        // Fourth step, pointing at the add action; its button continues to openTourDesc and
        // swallows any exception from it.
        final ShowcaseView bu = new ShowcaseView.Builder(Ficha.this)
                .setTarget(new ViewTarget(findViewById(R.id.f_add)))
                .setContentTitle("TUTORIAL: Agregar enlaces")
                .setStyle(R.style.CustomShowcaseTheme)
                .setContentText("Para agregar enlaces dale click al boton agregar (Se establecera la temporada actual como la principal)")
                .build();
        bu.overrideButtonClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bu.hide();
                try {
                    openTourDesc();
                } catch (Exception e) {

                }
            }
        });
    }

    //Open tour description
    private void openTourDesc() {
        // Last step; only its button records "v" under "tour_ficha", so a user who leaves earlier
        // sees the tour again on the next visit.
        final ShowcaseView bu = new ShowcaseView.Builder(Ficha.this)
                .setTarget(new ViewTarget(findViewById(R.id.textView4)))
                .setContentTitle("TUTORIAL: Sinopsis")
                .setStyle(R.style.CustomShowcaseTheme)
                .setContentText("Para leer la sinopsis completa dale un click.")
                .build();
        bu.overrideButtonClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bu.hide();
                Widget.putDataPref(Ficha.this, "tour_ficha", "v");
            }
        });
    }

    /**
     * Puts "index" and "urlstream" back to their defaults; called on restart, back, home and
     * destroy so the next visit starts from them.
     */
    private void resetIndex() {
        Widget.putDataPref(this, "index", getString(R.string.indexDefault));
        Widget.putDataPref(this, "urlstream", getString(R.string.urlDefault));
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        resetIndex();
    }

    /**
     * Called from AsyncTaskRunner.onPostExecute with the resolved stream URL.
     */
    private void getUrl(String url) {
        startActivityNow(url);
    }

    /**
     * Picks the player from the "player" preference. "L" opens OfflinePlayer with a two-element
     * EXTRA_CODE of stream URL and "series - episode" title, and "C" opens VideoPlayerActivity.
     * Any other value hands the URL to Utils.externalPlayer and leaves intent null, so no activity
     * is started below.
     */
    private void startActivityNow(final String url) {
        Intent intent = null;
        String selection = Widget.getDataPref(Ficha.this,"player");
        try {
            if(selection.equals("L")) {
                String[] mData = new String[]{url, object.get(0).getTitulo() + " - " + playList.get(currCap - 1).getTitCap()};
                intent = new Intent(Ficha.this, OfflinePlayer.class);
                intent.putExtra("EXTRA_CODE", mData);
            }else if(selection.equals("C")){
                intent = new Intent(Ficha.this, VideoPlayerActivity.class);
            }else{
                Utils.externalPlayer(url,this);
            }
        } catch (Exception e) {
            // Any exception, such as a null preference or an episode index outside playList, falls
            // back to the built-in VideoPlayerActivity.
            intent = new Intent(Ficha.this, VideoPlayerActivity.class);
        }
        // "airlink" keeps the host page (playLink), not the resolved stream, and only for the five
        // hosts listed; any other host clears it.
        String host = Utils.getStreamHost(playLink);
        if(host.equals("streamcloud") || host.equals("openload") || host.equals("streamango") || host.equals("vidoza") || host.equals("gamovideo")) {
            Widget.putDataPref(this, "airlink", playLink);
        }else{
            Widget.putDataPref(this, "airlink", "");
        }
        // Season and episode extras are zero-based. With temporada 2 and currCap 3, "temporada" is
        // the int 1, "season" is "1", "index" is the int 2 and "episode" is "2".
        if (intent != null)
            startActivity(intent
                    .putExtra("titulo", playList.get(currCap - 1).getTitCap())
                    .putExtra("link", url)
                    .putExtra("showAd", "ad")
                    .putExtra("index", currCap - 1)
                    .putExtra("poster", object.get(0).getPoster())
                    .putExtra("puntuacion", object.get(0).getPuntuacion())
                    .putExtra("temporada", temporada - 1)
                    .putExtra("serieid", object.get(0).getId())
                    .putExtra("serietit", object.get(0).getTitulo())
                    .putExtra("serieFondo", object.get(0).getFondo())
                    .putExtra("episodios", episodios)
                    .putExtra("season", String.valueOf(temporada - 1))
                    .putExtra("episode", String.valueOf(currCap - 1))
                    .putExtra("capitulos", capitulos));
    }

    /**
     * Requests the links of one episode and plays the best one. It needs object, temporada and the
     * "sid" preference, and the poster handler has already shown mpd and set currCap, temporada
     * and playList.
     */
    private void getEnlaces() {
        // Episodio pendiente ("TxEE"); si no hay, primer capitulo de la temporada actual
        String data = Widget.getDataPref(this, "pendingep");
        String season = String.valueOf(temporada);
        String episode = "1";
        try {
            // "1x01" is the marker written in onCreate, so it keeps the current season and episode
            // 1. "2x05" gives season "2" and episode "5", while "3x12" keeps "12", since only one
            // leading zero is removed. A malformed value such as "2x" throws on the split index
            // and falls back to the current season's first episode.
            if(!data.equals("1x01") && data.contains("x")) {
                season = data.split("x")[0];
                String temp2 = data.split("x")[1];
                episode = temp2.substring(0,1).equals("0") ? temp2.substring(1):temp2;
            }
        }catch (Exception e){
            season = String.valueOf(temporada);
            episode = "1";
        }
        // Enqueued on OkHttp's worker threads; each callback runs there and posts its UI work with
        // runOnUiThread.
        new OkHttpClient().newCall(new Request.Builder()
                .url(server + "://media.example/api/v1/get/links/YOUR_API_KEY/" + Widget.getDataPref(this, "sid") + "/" + object.get(0).getId() + "/1?season=" + season + "&episode=" + episode)
                .get().build()).enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, IOException e) {
                Ficha.this.mpd.dismiss();
                Ficha.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(Ficha.this, Ficha.this.getString(R.string.ser_conn_err), Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read here on the worker thread because reading it does network I/O,
                // which Android does not allow on the main thread.
                final String body = response.body().string();
                Ficha.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (body != null) {
                            ObtRecursos or = new ObtRecursos();
                            // A body containing this text sends the user through Utils.relogin
                            // instead of being parsed.
                            if (body.contains("la sesion esta caducado")) {
                                Utils.relogin(Ficha.this);
                            } else {
                                ArrayList<Enlace> tempList = or.obtEnlacesJSON(body,1);
                                // A null list is reported as a connection error and an empty one
                                // as "no links".
                                if (tempList != null) {

                                    if (tempList.size() > 0) {
                                        String link = getMejorEnlace(tempList, Widget.getDataPref(getApplicationContext(),"lang"));
                                        if(link != null){
                                            // Resolving the host page runs off the main thread in
                                            // AsyncTaskRunner, which dismisses mpd when done.
                                            new AsyncTaskRunner(Ficha.this).execute(new String[]{link});
                                        }else{
                                            Toast.makeText(Ficha.this, Ficha.this.getString(R.string.url_gen_err), Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(Ficha.this, Ficha.this.getString(R.string.url_empty), Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(Ficha.this, Ficha.this.getString(R.string.ser_conn_err), Toast.LENGTH_LONG).show();
                                }
                            }

                        } else {
                            Toast.makeText(Ficha.this, Ficha.this.getString(R.string.ser_conn_err), Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        });

    }

    /**
     * Chooses in three tiers: the first link in lang_in on the "defserver" host, else the first
     * link in lang_in on any host, else the first link of all. With links [es/openload, en/vidoza,
     * es/vidoza], lang "es" and defserver "vidoza" it returns the third; with defserver
     * "streamango" the first; with lang "fr" also the first. The list must not be empty, which
     * getEnlaces checks.
     */
    private String getMejorEnlace(ArrayList<Enlace> list_PML,String lang_in){
        String url = null;
        ArrayList<Enlace> list_0 = new ArrayList<>();
        //Enlaces en el idioma pedido y del servidor por defecto
        String defserver = Widget.getDataPref(this,"defserver");
        for (int i = 0; i < list_PML.size(); i++) {
            if(list_PML.get(i).getIdioma().equals(lang_in) && list_PML.get(i).getHost().equals(defserver)) {
                list_0.add(list_PML.get(i));
            }
        }
        if(list_0.size()==0){
            //Cualquier servidor en este idioma
            for (int i = 0; i < list_PML.size(); i++) {
                if(list_PML.get(i).getIdioma().equals(lang_in)) {
                    list_0.add(list_PML.get(i));
                }
            }
            if(list_0.size()==0){
                url = list_PML.get(0).getUrl();
            }else{
                url = list_0.get(0).getUrl();
            }
        }else{
            url = list_0.get(0).getUrl();
        }
        return url;
    }

    /**
     * Gives the action bar a top-to-bottom fade from opaque black through 60% black (0x99 of 0xFF)
     * to transparent, used while the page is near the top.
     */
    private void transBar(ActionBar bar) {
        GradientDrawable gd = new GradientDrawable();
        gd.setColors(new int[]{Color.parseColor("#000000"), Color.parseColor("#99000000"), Color.parseColor("#00000000")});
        gd.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        gd.setShape(GradientDrawable.RECTANGLE);
        bar.setBackgroundDrawable(gd);
    }

    /**
     * Starts with the gradient bar and no title, then swaps in a solid colorButton bar with the
     * series title once the scroll reaches 100 px.
     */
    private void setActionBar() {
        final ActionBar ac = getSupportActionBar();
        ac.setTitle("");
        ac.setDisplayHomeAsUpEnabled(true);
        final ColorDrawable newColor = new ColorDrawable(ContextCompat.getColor(Ficha.this, R.color.colorButton));
        transBar(ac);
        final NestedScrollView mainScrollView = (NestedScrollView) findViewById(R.id.scroll);
        mainScrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                int scrollY = mainScrollView.getScrollY();
                if (scrollY >= 100) {
                    ac.setTitle(titulo);
                    ac.setBackgroundDrawable(newColor);
                    // scrollY / 100 is integer division done before widening to float, so from 100
                    // to 199 the step is 1 and alpha is 255. From 200 up, larger multiples of 255
                    // are passed.
                    final float scrollSteps = scrollY / 100;
                    newColor.setAlpha((int) (scrollSteps * 255.0F));
                } else if (scrollY < 100) {
                    // Scrolling back above 100 px zeroes the solid colour, hides the title and
                    // restores the gradient.
                    newColor.setAlpha(0);
                    ac.setTitle("");
                    transBar(ac);
                }
            }
        });
    }


    /**
     * Binds the views and sets up the progress dialog, which back cancels but a touch outside does
     * not; also starts the pending-episode lookup for the intent's series id.
     */
    private void setElements() {
        mTitulo = (TextView) findViewById(R.id.titulo);
        mPending = (TextView) findViewById(R.id.textView42);
        mpendingTit = (TextView) findViewById(R.id.textView43);
        mDescripcion = (TextView) findViewById(R.id.textView4);
        mFecha = (TextView) findViewById(R.id.textView);
        mCreador = (TextView) findViewById(R.id.textView7);
        mActores = (TextView) findViewById(R.id.textView9);
        mPuntuacion = (TextView) findViewById(R.id.visitas);
        mActView = (TextView) findViewById(R.id.textView8);
        mCreatView = (TextView) findViewById(R.id.textView6);
        mPoster = (ImageView) findViewById(R.id.imagen);
        mDuracion = (TextView) findViewById(R.id.duracion);
        mPais = (TextView) findViewById(R.id.textView21);
        mProgress = (ProgressBar) findViewById(R.id.progressBar11);
        mEmision = (ImageView) findViewById(R.id.emision);
        mRating = (ImageView) findViewById(R.id.imageView);
        mSeasons = (Spinner) findViewById(R.id.spinner);
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_ficha);
        mpd = new MyProgressDialog(Ficha.this, R.mipmap.ic_launcher);
        mpd.setCancelable(true);
        mpd.setCanceledOnTouchOutside(false);
        // Asynchronous Firebase read; its result reaches "pendingep" and the pending labels at an
        // unknown time, possibly after the episode list has loaded.
        setPendingEpisode(getIntent().getStringExtra("id"));
        mDescripcion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // setArgs fills object within onCreate, after this listener is set, so element 0
                // exists before any click can arrive.
                showExtended(object.get(0).getDescripcion());
            }
        });
        Fuentes type_faces = new Fuentes(this);
        type_faces.setFonts_tv(mTitulo, mPending, mpendingTit, mDescripcion, mFecha, mCreador, mActores, mPuntuacion, mActView, mCreatView, mDuracion, mPais);
    }

    /**
     * Reads the node usr/series/<id> under FirebaseTime's reference once and expects "season",
     * "episode" and "time" (milliseconds) children.
     */
    private void setPendingEpisode(String id){
        DatabaseReference seriesRef = FirebaseTime.getReference().child(Widget.getDataPref(this, "usr")).child("series").child(id);
        seriesRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot postSnapshot) {
                String epLabel,minLabel,pendingText,data = null;
                // A missing child makes getValue return null and toString throw, and a non-numeric
                // time makes parseLong throw; both land in the catch and hide the labels.
                try {
                    String episode = postSnapshot.child("episode").getValue().toString();
                    String season = postSnapshot.child("season").getValue().toString();
                    String time = postSnapshot.child("time").getValue().toString();
                    // Stored without padding: season 2, episode 5 and time 2520000 give "2x5" and
                    // the label "T2:E5 min 42' ". Both parsers accept "2x5" and "2x05", and "1x1"
                    // is not the "1x01" marker, so it counts as pending.
                    data = season + "x" + episode;
                    epLabel = "T"+season+":E"+episode;
                    minLabel = " min "+TimeUnit.MILLISECONDS.toMinutes(Long.parseLong(time)) + "' ";
                    pendingText = epLabel + minLabel;
                }catch (Exception e){
                    pendingText = null;
                }
                if(pendingText == null || pendingText.isEmpty()){
                    mpendingTit.setVisibility(View.INVISIBLE);
                    mPending.setVisibility(View.INVISIBLE);
                }else {
                    Widget.putDataPref(Ficha.this, "pendingep", data);
                    mPending.setText(pendingText);
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // A cancelled read hides the labels and leaves "pendingep" at the value set in
                // onCreate.
                mpendingTit.setVisibility(View.INVISIBLE);
                mPending.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Builds the series model from intent extras at index 0 of object ("emision" defaults to true,
     * "calidad" and "temporada" to 1), then shows the header and requests the episodes.
     */
    private void setArgs() {

        object.add(0, new es.zentarix.dixmax.android.models.Ficha(
                getIntent().getStringExtra("id"),
                getIntent().getStringExtra("titulo"),
                getIntent().getStringExtra("poster"),
                getIntent().getStringExtra("descripcion"),
                getIntent().getStringExtra("fecha"),
                getIntent().getStringExtra("creador"),
                getIntent().getStringExtra("actores"),
                getIntent().getStringExtra("puntuacion"),
                getIntent().getStringExtra("temporadas"),
                getIntent().getBooleanExtra("emision", true),
                getIntent().getIntExtra("calidad", 1),
                1,
                getIntent().getIntExtra("temporada", 1),
                getIntent().getStringExtra("fondo")
        ));
        // serie picks the TV or movie icon in preparePosterNative and is passed to every episode
        // row.
        serie = getIntent().getBooleanExtra("serie", false);
        duracion = getIntent().getStringExtra("duracion");
        pais = getIntent().getStringExtra("pais");
        preparePosterNative();
        getSeasonsList();
    }

    /**
     * Fetches every episode of the series. A non-empty result is stored in list, fills the spinner
     * and installs the listeners; an empty one only shows a toast.
     */
    private void getSeasonsList() {
        mProgress.setVisibility(View.VISIBLE);
        new OkHttpClient().newCall(new Request.Builder().url(server + "://media.example/api/v1/get/episodes/YOUR_API_KEY/"
                + Widget.getDataPref(this, "sid") + "/" + object.get(0).getId() + "/1").get().build())
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Ficha.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Ficha.this.mProgress.setVisibility(View.INVISIBLE);
                                Toast.makeText(Ficha.this, Ficha.this.getString(R.string.ser_conn_err), Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        final String body = response.body().string();
                        Ficha.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mProgress.setVisibility(View.INVISIBLE);
                                if (body != null) {
                                    ObtRecursos or = new ObtRecursos();
                                    if (body.contains("la sesion esta caducado")) {
                                        Utils.relogin(Ficha.this);
                                    } else {
                                        ArrayList<Capitulo> tempList = or.obtFichaSeasonsJSON(body,1);
                                        if (tempList != null) {
                                            if (tempList.size() > 0) {
                                                list = tempList;
                                                // The adapter is set before setSeasonList attaches
                                                // the listener. Spinner reports its selection when
                                                // it is laid out, which happens after this callback
                                                // returns, so the listener still receives the first
                                                // season.
                                                preparePoster();
                                                setSeasonList(list);
                                            } else {
                                                Toast.makeText(Ficha.this.getApplicationContext(), Ficha.this.getString(R.string.epis_empty), Toast.LENGTH_LONG).show();
                                            }
                                        } else {
                                            Toast.makeText(Ficha.this.getApplicationContext(), Ficha.this.getString(R.string.ser_conn_err), Toast.LENGTH_LONG).show();
                                        }
                                    }

                                } else {
                                    Toast.makeText(Ficha.this, Ficha.this.getString(R.string.ser_conn_err), Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    }
                });


    }

    /**
     * Keeps, in order, the episodes whose getTempCap equals temporada, and returns an empty list
     * when none match; temporada must be set first.
     */
    private ArrayList<Capitulo> filterSeason(ArrayList<Capitulo> cat_to_add) {
        ArrayList<Capitulo> tempList = new ArrayList<>();
            for (int i = 0; i < cat_to_add.size(); i++) {
               if (cat_to_add.get(i).getTempCap() == temporada) {
                    tempList.add(cat_to_add.get(i));
                }
            }
        return tempList;
    }

    /**
     * Builds the row models for one season and shows them in the recycler view. Its input comes
     * from filterSeason, so every item already has season temporada; the loop tests only the first
     * item and so keeps all items or none.
     */
    private void prepare(ArrayList<Capitulo> list1) {
        ArrayList<Capitulo> list = new ArrayList<>();
        for (int p = 0; p < list1.size(); p++) {
            if (list1.get(0).getTempCap() == temporada) {
                list.add(list1.get(p));
            }
        }
         ArrayList<es.zentarix.dixmax.android.models.Ficha> object_chid = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            // Each row gets its 1-based position i + 1 plus the parent series' id, title,
            // background, serie flag, poster and rating; the other numeric arguments are the same
            // for every row.
            object_chid.add(new es.zentarix.dixmax.android.models.Ficha(list.get(i).getIdCap(), list.get(i).getTitCap(), i + 1, 1,
                    40, list.get(i).getVisto(), 100, list.get(i).getTempCap(), object.get(0).getId(), object.get(0).getTitulo()
            ,object.get(0).getFondo(),serie,object.get(0).getPoster(), object.get(0).getPuntuacion(), list.get(i).getEstreno()));
        }
        // capitulos and episodios are static and are passed on by startActivityNow, so they always
        // describe the last season loaded into the list.
        capitulos = object_chid.size();
        episodios = new ArrayList<String>();
        for(int i = 0; i< object_chid.size(); i++ ){
            episodios.add(object_chid.get(i).getIdCap());
        }
        MultiViewTypeAdapter adapter = new MultiViewTypeAdapter(object_chid, this, mpd, false, episodios, null, false, true);
        LinearLayoutManager llm = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(llm);
        // The list sits inside the page's NestedScrollView, so its own nested scrolling is turned
        // off and the page scrolls as one.
        mRecyclerView.setNestedScrollingEnabled(false);
        mRecyclerView.setHasFixedSize(false);
        mRecyclerView.setAdapter(adapter);
        setCurrSeasonLinks(object_chid);
    }

    /**
     * Copies each row's episode ID into enlaces, in the same order as episodios.
     */
    private void setCurrSeasonLinks(ArrayList<es.zentarix.dixmax.android.models.Ficha> object_chid){
        enlaces = new ArrayList<String>();
        for(int i = 0; i < object_chid.size(); i++){
            enlaces.add(object_chid.get(i).getIdCap());
        }
    }

    /**
     * Installs the season selection listener and the poster tap that starts playback; both close
     * over the full episode list c. Then it offers the tutorial, whose targets now exist.
     */
    private void setSeasonList(final ArrayList<Capitulo> c) {
        mSeasons.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Spinner positions are zero-based and seasons one-based, so position 1 gives
                // season 2. Every even season also requests an interstitial through mostrar,
                // whatever isPremium is.
                temporada = mSeasons.getSelectedItemPosition() + 1;
                if (temporada % 2 == 0) {
                    mostrar();
                }
               prepare(filterSeason(c));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }

        });
        mPoster.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same parsing as in getEnlaces: a pending "3x04" plays season 3 episode 4, while
                // the marker "1x01" plays episode 1 of the spinner's season.
                String data = Widget.getDataPref(Ficha.this, "pendingep");
                String season = String.valueOf(temporada);
                String episode = "1";
                try {
                    if(!data.equals("1x01") && data.contains("x")) {
                        season = data.split("x")[0];
                        String temp2 = data.split("x")[1];
                        episode = temp2.substring(0,1).equals("0") ? temp2.substring(1):temp2;
                    }
                }catch (Exception e){
                    season = String.valueOf(temporada);
                    episode = "1";
                }
                // currCap, temporada and playList must all be set before getEnlaces. That call,
                // and later startActivityNow, read them to build the request and the player extras.
                currCap = Integer.parseInt(episode);
                temporada = Integer.parseInt(season);
                // playList follows the season just set. With a pending episode this can differ
                // from the season the list is showing, and temporada stays changed until the
                // spinner fires again.
                playList = filterSeason(c);
                mpd.show();
                getEnlaces();
            }
        });
        openTourLinks();
    }

    /**
     * Fills the header from object.get(0) and the static extras before any network call:
     * background image (launcher icon while loading or on error), title, year plus season summary,
     * cast, creator, synopsis, rating and country.
     */
    private void preparePosterNative() {
        Picasso.with(Ficha.this).load(object.get(0).getFondo())
                .error(R.mipmap.ic_launcher)
                .placeholder(R.mipmap.ic_launcher)
                .into(mPoster);
        mTitulo.setText(object.get(0).getTitulo());
        mFecha.setText(" " + object.get(0).getFecha() + " - " + Utils.seasonSimpleMaker(object.get(0).getTemporadas(),this));
        mActores.setText(object.get(0).getActores());
        mCreador.setText(object.get(0).getCreador());
        mDescripcion.setText(object.get(0).getDescripcion());
        mPuntuacion.setText(object.get(0).getPuntuacion());
        mPais.setText(pais);
        // A duration of "0" shows nothing; any other value gets a trailing apostrophe, so "45"
        // becomes "45'".
        mDuracion.setText(!duracion.equals("0") ? duracion + "'" : "");
        if (serie) {
            mEmision.setBackgroundResource(R.drawable.ic_live_tv_white_18dp);
        } else {
            mEmision.setBackgroundResource(R.drawable.ic_movie_white_18dp);
        }

        mRating.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    /**
     * One spinner entry per season, as built by Utils.seasonMaker from the series' season value.
     */
    private void preparePoster() {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(Ficha.this, R.layout.spinner_item, Utils.seasonMaker(object.get(0).getTemporadas(),this));
        mSeasons.setAdapter(adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_ficha, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Links cannot be added in the app; the add action and showRequest only show this toast.
     */
    private void addNewLink() {
        Toast.makeText(this, "Solo puedes agregar enlaces desde media.example", Toast.LENGTH_LONG).show();
    }

    /**
     * Confirms a link request. The negative button, labelled SOLICITAR, files it with
     * processToSolSeries and shows the confirmation, and the positive one only closes. mostrar
     * requests an interstitial while the dialog is open.
     */
    private void showRequestSol() {
        AlertDialog.Builder builder = new AlertDialog.Builder(Ficha.this);
        builder.setMessage("Antes de solicitar un enlace asegurate de que has comprobado la lista de enlaces manualmente.");
        builder.setCancelable(false);
        builder.setNegativeButton("SOLICITAR", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                processToSolSeries();
                showRequestV2();
            }
        });
        builder.setPositiveButton("CANCELAR", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
        mostrar();
    }

    /**
     * Files a missing-link request under nolinks/series/<key>; with temporada 2, currCap 5, id
     * "123" and title "Mi serie" the key is "2x5-123-Mi_serie". The same episode always maps to
     * the same key, so a repeat request overwrites usuario, fecha and lang instead of adding an
     * entry.
     */
    private void processToSolSeries(){
        String key = temporada + "x" + currCap + "-" + object.get(0).getId() + "-" + object.get(0).getTitulo().replace(' ','_');
        DatabaseReference rootRef;
        rootRef = FirebaseDatabase.getInstance().getReference();
        DatabaseReference rootRef2 = rootRef.child("nolinks").child("series").child(key);
        rootRef2.child("usuario").setValue(Widget.getDataPref(this, "usr"));
        rootRef2.child("fecha").setValue(Format.getCurrTime());
        rootRef2.child("lang").setValue(Widget.getDataPref(this,"lang"));
    }

    private void showRequestV2() {
        AlertDialog.Builder builder = new AlertDialog.Builder(Ficha.this);
        builder.setMessage("Hemos recibido tu solicitud de enlace. Ten en cuenta que por el exceso de solicitudes que recibimos podemos tardar hasta un maximo de 48 horas en agregar el enlace. Si pasado ese tiempo no se agrega el enlace es porque no esta disponible en castellano.");
        builder.setCancelable(false);
        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Loads an interstitial with the ad unit id stored in "id_int" and shows it as soon as it
     * loads. Each call replaces the field, and the listener sets it to null after showing, closing
     * or failing.
     */
    public void mostrar() {
        String id_int = Widget.getDataPref(this, "id_int");
        mInterstitialAd = new InterstitialAd(Ficha.this);
        mInterstitialAd.setAdUnitId(id_int);
        adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                mInterstitialAd = null;
            }

            @Override
            public void onAdLoaded() {
                if (mInterstitialAd != null) {
                    mInterstitialAd.show();
                }
                mInterstitialAd = null;
            }

            @Override
            public void onAdFailedToLoad(int i) {
                mInterstitialAd = null;
            }
        });
    }


    /**
     * Offered when no links exist. It can request one through showRequestSol, or use the add
     * action, which only shows the toast.
     */
    private void showRequest() {
        AlertDialog.Builder builder = new AlertDialog.Builder(Ficha.this);
        builder.setMessage("Enlaces no disponibles. Para cancelar toca la pantalla o pulsa el boton atras.");
        builder.setCancelable(true);
        builder.setNegativeButton("SOLICITAR ENLACE", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                showRequestSol();
            }
        });
        builder.setPositiveButton(getString(R.string.m_add).toUpperCase(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                addNewLink();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.f_share:
                Intent shareIntent = Widget.shareText(server + "://media.example/serie/" + this.object.get(0).getId(), this);
                startActivity(Intent.createChooser(shareIntent, "DixMax"));
                return true;
            case R.id.f_add:
                addNewLink();
                return true;
            case R.id.f_search:
                Intent search = new Intent(this, SearchActivity.class);
                startActivity(search);
                return true;
            case android.R.id.home:
                resetIndex();
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Dismissing here and in onStop/onDestroy keeps the dialog from staying attached to a
        // window that is going away.
        super.onPause();
        if (mpd != null) mpd.dismiss();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mpd != null) mpd.dismiss();
        resetIndex();
    }

    @Override
    public void onBackPressed() {
        // super finishes the activity; resetIndex then restores the defaults as the home action
        // does.
        super.onBackPressed();
        resetIndex();
        finish();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mpd != null) mpd.dismiss();
    }

    //Publica un enlace del capitulo actual en Firebase
    private void processToPushSeries(Enlace link){
        DatabaseReference rootRef; // Creamos una referencia padre
        rootRef = FirebaseDatabase.getInstance().getReference();
        // push() makes a new unique child, so each call adds a link rather than replacing one; for
        // temporada 2 and currCap 5 the path ends in temp2/ep5/enlaces. "sonido" is always written
        // as "-".
        DatabaseReference rootRef2 = rootRef.child("series").child(object.get(0).getId()).child("temp"+temporada).child("ep"+currCap).child("enlaces").push();
        rootRef2.child("audio").setValue(link.getIdioma());
        rootRef2.child("autor").setValue(link.getAutor());
        rootRef2.child("calidad").setValue(link.getCalidad());
        rootRef2.child("host").setValue(link.getHost());
        rootRef2.child("link").setValue(link.getUrl());
        rootRef2.child("sonido").setValue("-");
        rootRef2.child("sub").setValue(link.getSubtitulos());
    }

    /**
     * Turns a host page URL into a playable stream URL off the main thread, then passes it to
     * getUrl. It reaches the activity both through the weak reference and through the implicit
     * outer instance.
     */
    private class AsyncTaskRunner extends AsyncTask<String, String, String> {

        private WeakReference<Ficha> activityReference;
        private String resp;

        AsyncTaskRunner(Ficha activityInstance) {
            activityReference = new WeakReference<Ficha>(activityInstance);
        }

        @Override
        protected String doInBackground(String... params) {
            publishProgress(""); // Calls onProgressUpdate()
            try {
                // Kept on the activity so startActivityNow can check this link's host when deciding
                // what to store in "airlink".
                playLink = params[0];
                if(Utils.getStreamHost(params[0]).equals("vidoza")){
                    resp = Vidoza.getFasterLink(activityReference.get().mpd,params[0]);
                }
                else if(Utils.getStreamHost(params[0]).equals("streamcloud")){
                    resp = StreamCloud.getFasterStreamCloudUrl(params[0], null,false);
                }
                else if(Utils.getStreamHost(params[0]).equals("streamango")){
                    Ficha.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new StreamAngo(params[0],activityReference.get());
                        }
                    });
                    // Polls "respurl" once after 1 s and up to nine more times a second apart, so
                    // it waits at most about 10 s; the first non-empty value ends the wait.
                    Thread.sleep(1000);
                    resp = Widget.getDataPref(activityReference.get(), "respurl");
                    for (int i = 0; i < 9; i++) {
                        if (resp != null && !resp.isEmpty()) {
                            break;
                        }
                        Thread.sleep(1000);
                        resp = Widget.getDataPref(activityReference.get(), "respurl");
                    }
                }else if(Utils.getStreamHost(params[0]).equals("openload")){
                    Ficha.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new OpenLoad(params[0],activityReference.get(),activityReference.get().mpd,false);
                        }
                    });
                    Thread.sleep(1000);
                    resp = Widget.getDataPref(activityReference.get(), "respurl");
                    for (int i = 0; i < 9; i++) {
                        if (resp != null && !resp.isEmpty()) {
                            break;
                        }
                        Thread.sleep(1000);
                        resp = Widget.getDataPref(activityReference.get(), "respurl");
                    }
                }else if(Utils.getStreamHost(params[0]).equals("rapidvideo")){
                    Ficha.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new RapidVideo(params[0],activityReference.get());
                        }
                    });
                    Thread.sleep(1000);
                    resp = Widget.getDataPref(activityReference.get(), "respurl");
                    for (int i = 0; i < 9; i++) {
                        if (resp != null && !resp.isEmpty()) {
                            break;
                        }
                        Thread.sleep(1000);
                        resp = Widget.getDataPref(activityReference.get(), "respurl");
                    }
                }else{
                    resp = null;
                }
                Thread.sleep(0);
            } catch (InterruptedException e) {
                e.printStackTrace();
                resp = null;
            }catch (Exception e) {
                e.printStackTrace();
                resp = null;
            }
            return resp;
        }


        @Override
        protected void onPostExecute(String result) {
            // mpd is dismissed on every outcome, including the error toast.
            activityReference.get().mpd.dismiss();
            // result is the resp returned by doInBackground, so a null or empty URL shows the
            // generation error and anything else starts playback.
            if (result == null || resp.isEmpty()) {
                Toast.makeText(activityReference.get(),activityReference.get().getString(R.string.url_gen_err), Toast.LENGTH_LONG).show();
            } else {
                activityReference.get().getUrl(result);
            }
        }

        @Override
        protected void onPreExecute() {
            // Cleared before the resolver starts, so the polling loop cannot pick up a URL left
            // from an earlier link.
            Widget.putDataPref(activityReference.get(), "respurl", null);
            if (activityReference.get().mpd != null) {
                activityReference.get().mpd.show();
            }
        }

        @Override
        protected void onProgressUpdate(String... text) {
        }
    }

}
