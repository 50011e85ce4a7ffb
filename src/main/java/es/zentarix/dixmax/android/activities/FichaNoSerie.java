/*
 * Shows a movie's detail page from the Intent extras and loads similarly titled suggestions into a
 * grid. It also turns a tap on the poster into playback, and a tap on the download menu item into
 * a download. Both actions go through getEnlaces, which fetches the link list. getUrl then picks
 * one link with getMejorEnlace and gives it to AsyncTaskRunner, which resolves a playable URL off
 * the UI thread. The static stream flag must be set before getEnlaces runs, because onPostExecute
 * reads it to choose between startActivityNow and descargarPelicula. Screen state such as "index",
 * "urlstream", "airlink" and "respurl" is kept in Widget preferences, and this activity resets or
 * writes those values.
 */
package es.zentarix.dixmax.android.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.squareup.picasso.Picasso;

import es.zentarix.dixmax.android.R;
import es.zentarix.dixmax.android.data.ObtRecursos;
import es.zentarix.dixmax.android.models.Capitulo;
import es.zentarix.dixmax.android.models.DownloadManagerFile;
import es.zentarix.dixmax.android.models.Enlace;
import es.zentarix.dixmax.android.models.Ficha;
import es.zentarix.dixmax.android.servers.GamoVideo;
import es.zentarix.dixmax.android.servers.NowVideo;
import es.zentarix.dixmax.android.servers.OpenLoad;
import es.zentarix.dixmax.android.servers.RapidVideo;
import es.zentarix.dixmax.android.servers.StreamAngo;
import es.zentarix.dixmax.android.servers.StreamCloud;
import es.zentarix.dixmax.android.servers.Vidoza;
import es.zentarix.dixmax.android.utils.Format;
import es.zentarix.dixmax.android.utils.Fuentes;
import es.zentarix.dixmax.android.utils.MultiViewTypeAdapter;
import es.zentarix.dixmax.android.utils.MyProgressDialog;
import es.zentarix.dixmax.android.utils.Utils;
import es.zentarix.dixmax.android.utils.Widget;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Activity for a single non-series title. Nearly every method reads the Ficha at object.get(0), so
 * setArgs must have filled it before any listener or callback fires.
 */
public class FichaNoSerie extends AppCompatActivity {

    private InterstitialAd mInterstitialAd;
    private AdRequest adRequest;
    private static Boolean playNext = false;
    /**
     * Static, so all instances of this activity share it. The poster tap sets it to true and the
     * download menu item sets it to false, each just before calling getEnlaces.
     * AsyncTaskRunner.onPostExecute reads it later to decide between playing and downloading.
     */
    private static Boolean stream = true;
    private static Boolean sinEnlaces = false;
    private MyProgressDialog mpd;
    private int temporada = 1;
    private static Boolean serie;
    private String duracion;
    private String pais;
    private static int currCap;
    private static ArrayList<Capitulo> playList;
    private MenuItem menuItem;
    private Context ctx;
    private ArrayList<Capitulo> list = new ArrayList<Capitulo>();
    private ArrayList<Ficha> defFichas;
    /**
     * Holds one Ficha at index 0, built from the Intent extras in setArgs. The click listeners,
     * network callbacks and menu handlers all read that entry instead of keeping their own copy.
     */
    private ArrayList<Ficha> object = new ArrayList<Ficha>();
    private TextView mTitulo;
    /**
     * Becomes true in onCreate when the "id_int" preference is under ten characters. It only
     * chooses which layout is inflated.
     */
    private Boolean isPremium = false;
    private ImageView mEmision;
    private RecyclerView mRecyclerView;
    private MultiViewTypeAdapter adapter;
    private ProgressBar mProgress;
    private TextView mDescripcion;
    private TextView mFecha;
    private TextView mCreador;
    private TextView mActores;
    private TextView mPuntuacion;
    private TextView mPais;
    private TextView mPeliculas;
    private TextView mActView;
    private TextView mCreatView;
    private ImageView mPoster;
    private ImageView mRating;
    private static int capitulos;
    private String titulo;
    /**
     * URL scheme prefixed to the API, search and share addresses. onCreate overwrites it from the
     * "http" preference before any request is built.
     */
    private String server = "https";
    /**
     * Resolved stream URL, set in onPostExecute just before descargarPelicula reads it to start
     * the download.
     */
    private String dLink;
    private String dExtension;
    /**
     * Handle returned by Utils.downloadFile for the last download started by this instance. The
     * delete branch of the download menu item uses it to remove the queued download, and it stays
     * null if no download was started here.
     */
    private DownloadManagerFile dwId;
    /**
     * Page link chosen by getUrl, not the resolved stream. startActivityNow checks its host to
     * decide what to store in "airlink".
     */
    private String playLink = "";

    /**
     * Builds the screen in a fixed order. The window feature comes first, then the layout by
     * premium state, then the preference resets, then the action bar, then the view lookups, and
     * finally the data from the extras.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // requestFeature must run before setContentView, otherwise Android throws. The overlay
        // lets the scroll content draw under the transparent action bar.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        String idPub = Widget.getDataPref(this, "id_int");

        // Any non-null "id_int" value shorter than ten characters switches off the ad layout. A
        // missing value keeps the ads.
        if (idPub != null && idPub.length() < 10) {
            isPremium = true;
        }

        if (isPremium) {
            setContentView(R.layout.activity_ficha_no_serie);
        } else {
            setContentView(R.layout.activity_ficha_no_serie_ads);
            // Only the ads layout contains the bottom banner, so the banner lookup and ad request
            // belong in this branch alone.
            AdView mAdView = findViewById(R.id.av_bottom_banner);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }

        ctx = this;

        // titulo must be present: cargar, onPrepareOptionsMenu and descargarPelicula all call
        // methods on it without a null check.
        titulo = getIntent().getStringExtra("titulo");

        String http = Widget.getDataPref(this, "http");

        // Only the exact value "PML1" selects https, and any other stored value gives http. The
        // equals call requires that the preference has a value.
        server = http.equals("PML1") ? "https" : "http";

        // Clears "isrunnec" and "airlink" so values left by an earlier screen do not carry over.
        // startActivityNow sets "airlink" again before playback.
        Widget.putDataPref(ctx, "isrunnec", "");
        Widget.putDataPref(ctx, "airlink", "");

        // Restores "index" and "urlstream" to their resource defaults before anything on this
        // screen reads them.
        resetIndex();
        // Resets "timeview" to the default URL string and "seeked" to "0", so playback state from
        // an earlier title is not reused.
        Widget.putDataPref(this, "timeview", getString(R.string.urlDefault));
        Widget.putDataPref(this, "seeked", "0");

        // setActionBar needs the scroll view from the layout, setElements must find the views
        // before setArgs fills them, and setArgs is what starts the suggestion request.
        setActionBar();
        setElements();
        setArgs();

    }

    /**
     * This method opens the tutorial to show how to use the listlinks view
     */
    private void openTourLinksNow() {
        // Second step of the tutorial chain (play, links, add, description). It points at the
        // country label, and its button moves on to openTourAdd. Exceptions are swallowed so that
        // a failing step ends the tour quietly instead of crashing the screen.
        final ShowcaseView bu = new ShowcaseView.Builder(this)
                .setTarget(new ViewTarget(findViewById(R.id.textView21)))
                .setContentTitle("TUTORIAL: Enlaces")
                .setContentText ("Para abrir la lista de enlaces, dale click al titulo de la pelicula.")
                .setStyle(R.style.CustomShowcaseTheme)
                .build();
        bu.overrideButtonClick(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                bu.hide();
                try {
                    openTourAdd();
                } catch (Exception ex) {
                    //
                }
            }
        });
    }

    /**
     * This method prompts the user with the full description of the content selected
     * @param desc: A string with the content description
     */
    private void showExtended(final String desc) {
        // Cancelable dialog that shows the full synopsis passed in. It is opened from the
        // description label, which may show the same text cut short.
        final Dialog prompts = new Dialog(ctx);
        prompts.requestWindowFeature(Window.FEATURE_NO_TITLE);
        prompts.setCancelable(true);
        prompts.setCanceledOnTouchOutside(true);
        prompts.setContentView(R.layout.desc_prompt);

        final TextView descripcion = prompts.findViewById(R.id.subtitulo);
        descripcion.setText(desc);

        final Button dialogButton = prompts.findViewById(R.id.custom_dialog_btn_cancel);
        dialogButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                prompts.dismiss();
            }
        });
        prompts.show();
    }

    /**
     * This method starts the tutorial if it has not been shown yet
     */
    private void openTourLinks() {
        // The tour starts only while "tour_ficha_n" is null or empty. openTourDesc sets it only
        // when the user reaches the last step, so a tour abandoned midway is offered again next
        // time.
        final String alreadyTour = Widget.getDataPref(this, "tour_ficha_n");
        if (alreadyTour == null || alreadyTour.equals("")) {
            try {
                openTourPlay();
            } catch (Exception ex) {
                //
            }
        }
    }

    /**
     * This method opens the tutorial to show how to play a movie
     */
    private void openTourPlay() {
        // First tutorial step. It highlights the poster image, which starts playback, and its
        // button continues to openTourLinksNow.
        final ShowcaseView bu = new ShowcaseView.Builder(this)
                .setTarget(new ViewTarget(findViewById(R.id.imageView5)))
                .setContentTitle("TUTORIAL: Reproduccion rapida")
                .setStyle(R.style.CustomShowcaseTheme)
                .setContentText("Para reproducir rapidamente la pelicula, dale click al boton play (A veces no hay enlaces para la reproduccion rapida en cuyo caso tendras que abrir la lista de enlaces)")
                .build();
        bu.overrideButtonClick(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                bu.hide();
                try {
                    openTourLinksNow();
                } catch (Exception ex) {
                    //
                }
            }
        });
    }

    /**
     * This method opens the tutorial to show how to add links
     */
    private void openTourAdd() {
        // Third tutorial step. It targets the view with the add menu item's id, and its button
        // continues to openTourDesc.
        final ShowcaseView bu = new ShowcaseView.Builder(this)
                .setTarget(new ViewTarget(findViewById(R.id.f_add)))
                .setContentTitle("TUTORIAL: Agregar enlaces")
                .setStyle(R.style.CustomShowcaseTheme)
                .setContentText("Para agregar enlaces dale click al boton agregar.")
                .build();
        bu.overrideButtonClick(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                bu.hide();
                try {
                    openTourDesc();
                } catch (Exception ex) {
                    //
                }
            }
        });
    }

    /**
     * This method opens the tutorial to show how to read the full description
     */
    private void openTourDesc() {
        // Last tutorial step. It points at the description label, and its button writes "v" to
        // "tour_ficha_n" so that openTourLinks will not start the tour again.
        final ShowcaseView bu = new ShowcaseView.Builder(this)
                .setTarget(new ViewTarget(findViewById(R.id.textView4)))
                .setContentTitle("TUTORIAL: Sinopsis")
                .setStyle(R.style.CustomShowcaseTheme)
                .setContentText("Para leer la sinopsis completa dale un click.")
                .build();
        bu.overrideButtonClick(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                bu.hide();
                Widget.putDataPref(FichaNoSerie.this, "tour_ficha_n", "v");
            }
        });
    }

    /**
     * This method sets the default values for index & urlstream vars
     */
    private void resetIndex() {
        // Writes the default "index" and "urlstream" values. It runs on create, restart, destroy,
        // back and home, so those preferences never hold this screen's values once the user leaves
        // it.
        Widget.putDataPref(this, "index", getString(R.string.indexDefault));
        Widget.putDataPref(this, "urlstream", getString(R.string.urlDefault));
    }

    /**
     * This method calls the resetIndex method when the activity is restarted
     */
    @Override
    protected void onRestart() {
        // Runs when the user comes back, for example from a player. Resetting here clears any
        // index or stream URL the other screen left behind.
        super.onRestart();
        resetIndex();
    }

    /**
     * This method prepares the transparent style of the ActionBar
     * @param ac: An instance of ActionBar
     */
    private void transBar(final ActionBar ac) {
        // Vertical gradient from opaque black at the top to fully transparent, so the white action
        // bar items stay readable over the poster while the page is unscrolled.
        final GradientDrawable gd = new GradientDrawable();
        gd.setColors(new int[]{Color.parseColor("#000000"), Color.parseColor("#99000000"), Color.parseColor("#00000000")});
        gd.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        gd.setShape(GradientDrawable.RECTANGLE);
        ac.setBackgroundDrawable(gd);
    }

    /**
     * This method creates an ActionBar for use
     */
    private void setActionBar() {
        // Sets up a bar with no title over the poster, plus a scroll listener that switches to a
        // solid colored bar carrying the title once the page scrolls far enough.
        final ActionBar ac = getSupportActionBar();
        ac.setTitle("");
        ac.setDisplayHomeAsUpEnabled(true);
        // One ColorDrawable is created and reused, so each setAlpha in the listener changes the
        // same drawable the bar is showing.
        final ColorDrawable newColor = new ColorDrawable(ContextCompat.getColor(this, R.color.colorButton));
        transBar(ac);
        final NestedScrollView mainScrollView = findViewById(R.id.scroll);
        mainScrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                final int scrollY = mainScrollView.getScrollY();
                // The threshold is 100 pixels of scroll. Below it the bar goes back to the
                // gradient with no title.
                if (scrollY >= 100) {
                    ac.setTitle(titulo);
                    ac.setBackgroundDrawable(newColor);
                    // The division is integer division before the cast. At scrollY 150, 150 / 100
                    // is 1 and the alpha becomes 255, so every position from 100 to 199 gives the
                    // same alpha.
                    final float percent = (float) (scrollY / 100) * 255;
                    newColor.setAlpha((int) percent);
                } else if (scrollY < 100) {
                    newColor.setAlpha(0);
                    ac.setTitle("");
                    transBar(ac);
                }
            }
        });
    }

    /**
     * This method sets all the elements that can compose the view
     */
    private void setElements() {
        // Looks up every view used later and builds the non-cancelable progress dialog that the
        // play and download actions share.
        mTitulo = findViewById(R.id.titulo);
        mDescripcion = findViewById(R.id.textView4);
        mFecha = findViewById(R.id.textView);
        mCreador = findViewById(R.id.textView7);
        mActores = findViewById(R.id.textView9);
        mPuntuacion = findViewById(R.id.visitas);
        mActView = findViewById(R.id.textView8);
        mCreatView = findViewById(R.id.textView6);
        mPoster = findViewById(R.id.imagen);
        mPais = findViewById(R.id.textView21);
        mPeliculas = findViewById(R.id.textView24);
        mEmision = findViewById(R.id.emision);
        mRating = findViewById(R.id.imageView);
        mProgress = findViewById(R.id.progressBar10);
        mRecyclerView = findViewById(R.id.recycler_ficha);
        mpd = new MyProgressDialog(this, R.mipmap.ic_launcher);
        mpd.setCancelable(false);
        mpd.setCanceledOnTouchOutside(false);
        // The suggestions label stays hidden until cargar reports either the results or that there
        // are none.
        mPeliculas.setVisibility(View.INVISIBLE);

        mDescripcion.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                // Reads the Ficha when tapped rather than when the listener is set. The listener
                // is attached before setArgs fills object, which would be empty at that point.
                showExtended(object.get(0).getDescripcion());
            }
        });

        final Fuentes fonts = new Fuentes(this);
        // Applies the custom fonts to the metadata text views. The suggestions label is not
        // included.
        fonts.setFonts_tv(mTitulo, mDescripcion, mFecha, mCreador, mActores, mPuntuacion, mActView, mCreatView, mPais);
    }

    /**
     * This method retrieves the brand-new data of the content to show the metadata
     */
    private void setArgs() {

        // Builds the only Ficha from the extras. Missing string extras arrive as null, a missing
        // "emision" becomes true, and missing "calidad" and "temporada" become 1.
        object.add(0, new Ficha(getIntent().getStringExtra("id"),
                getIntent().getStringExtra("titulo"),
                getIntent().getStringExtra("poster"),
                getIntent().getStringExtra("descripcion"),
                getIntent().getStringExtra("fecha"),
                getIntent().getStringExtra("creador"),
                getIntent().getStringExtra("actores"),
                getIntent().getStringExtra("puntuacion"),
                getIntent().getStringExtra("temporadas"),
                getIntent().getBooleanExtra("emision", true),
                getIntent().getIntExtra("calidad", 1), 1,
                getIntent().getIntExtra("temporada", 1),
                getIntent().getStringExtra("fondo")));

        // Stored in a static field, but this activity never reads it again.
        serie = getIntent().getBooleanExtra("serie", false);

        // duracion must be non-null because preparePosterNative calls equals on it.
        duracion = getIntent().getStringExtra("duracion");

        pais = getIntent().getStringExtra("pais");

        // Fills the views from object first. The suggestion request then runs in the background
        // while the page is already showing.
        preparePosterNative();
        cargar();
    }

    /**
     * This method loads the suggested movies with a similar title
     */
    private void cargar() {

        // Shows the spinner. Both network callbacks hide it again on the UI thread.
        mProgress.setVisibility(View.VISIBLE);

        String query = "";

        // Uses at most the first five characters of the title as the search text. "El Padrino"
        // gives "El Pa", which URL encoding turns into "El+Pa". A title of five characters or
        // fewer is used whole.
        if (titulo.length() <= 5) {
            query = titulo;
        } else {
            query = titulo.substring(0, 5);
        }

        try {
            // UTF-8 is always available on Android, so the catch cannot fire in practice. If it
            // did, the raw query would be sent.
            query = URLEncoder.encode(query, "UTF-8");
        } catch (final UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }

        // The search URL includes the session id from the "sid" preference and asks for at most
        // ten results.
        final String urlf = server + "://api.streamhub.example/api/v1/get/search/YOUR_API_KEY/" + Widget.getDataPref(this, "sid") + "?limit=10&query=" + query + "&suger=1&fichaType=2";

        final FichaNoSerie ctx  = (this);
        final OkHttpClient client = new OkHttpClient();
        final Request request = new Request.Builder()
                .url(urlf)
                .get()
                .build();
        // enqueue runs the request on an OkHttp worker thread. Every view change in the callbacks
        // is therefore wrapped in runOnUiThread.
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mProgress.setVisibility(View.INVISIBLE);
                    }
                });
            }

            @Override
            public void onResponse(final Call call, final Response response1) throws IOException {
                // The body is read on the worker thread because reading it blocks. Only the
                // resulting string is passed to the UI thread.
                final String response = response1.body().string();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mProgress.setVisibility(View.INVISIBLE);
                        if (response != null) {
                            final ObtRecursos or = new ObtRecursos();
                            // A body containing the expired-session text sends the user to log in
                            // again. No suggestions or tutorial are shown in that case.
                            if (response.contains("la sesion esta caducado")) {
                                Utils.relogin(ctx);
                            } else {
                                // A null list from the parser means the response could not be
                                // read. It shows the no-suggestions text plus a connection-error
                                // toast, whereas an empty list only shows the no-suggestions text.
                                final ArrayList<Ficha> fichas = or.obtFichaHomeJSON(response, 1);
                                if (fichas != null) {
                                    if (fichas.size() > 0) {
                                        final int cols;
                                        // The grid has four columns on tablets and three
                                        // elsewhere.
                                        if (Utils.isTablet(ctx)) {
                                            cols = 4;
                                        } else {
                                            cols = 3;
                                        }
                                        final ArrayList<Ficha> nonull = Format.filtrarPeliculas(fichas);

                                        // Takes the suggestions that passed filtrarPeliculas and
                                        // runs them through filtrarById with the current movie's
                                        // id before they reach the adapter.
                                        defFichas = Format.filtrarById(nonull, object.get(0).getId());

                                        final GridLayoutManager lLayout = new GridLayoutManager(ctx, cols);
                                        mRecyclerView.setLayoutManager(lLayout);
                                        // Nested scrolling is turned off so the outer
                                        // NestedScrollView handles scrolling. The grid then
                                        // scrolls with the rest of the page instead of on its own.
                                        mRecyclerView.setNestedScrollingEnabled(false);
                                        mRecyclerView.setHasFixedSize(true);
                                        mRecyclerView.setItemViewCacheSize(20);
                                        mRecyclerView.setDrawingCacheEnabled(true);
                                        mRecyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
                                        adapter = new MultiViewTypeAdapter(defFichas, ctx, null, true, null, null, false, false);
                                        mRecyclerView.setAdapter(adapter);

                                        mProgress.setVisibility(View.INVISIBLE);
                                        mPeliculas.setText(getString(R.string.more));
                                        mPeliculas.setVisibility(View.VISIBLE);
                                    } else {
                                        mPeliculas.setText(getString(R.string.no_suggs));
                                        mPeliculas.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    mPeliculas.setText(getString(R.string.no_suggs));
                                    mPeliculas.setVisibility(View.VISIBLE);
                                    Toast.makeText(ctx, getString(R.string.ser_conn_err), Toast.LENGTH_LONG).show();
                                }
                                // The tutorial check happens only after a response that was not an
                                // expired session. A network failure never starts it.
                                openTourLinks();
                            }
                        } else {
                            Toast.makeText(ctx, getString(R.string.ser_conn_err), Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        });

    }

    /**
     * This method shows the metadata of the content and sets the play and links actions
     */
    private void preparePosterNative() {
        // Loads the "fondo" image into the poster view, with the launcher icon as both placeholder
        // and error image.
        Picasso.with(this).load(object.get(0).getFondo()).error(R.mipmap.ic_launcher).placeholder(R.mipmap.ic_launcher).into(mPoster);
        mTitulo.setText(object.get(0).getTitulo());

        String finfec = "";

        // A duration of "0" hides the duration. With fecha "2010" and duracion "148", the text
        // becomes " 2010 - 148 " followed by the minutes string and a trailing space.
        if (!duracion.equals("0")) {
            finfec = " " + object.get(0).getFecha() + " - " + duracion + " " + getString(R.string.minutes) + " ";
        } else {
            finfec = " " + object.get(0).getFecha();
        }

        mFecha.setText(finfec);
        mActores.setText(object.get(0).getActores());
        mCreador.setText(object.get(0).getCreador());
        mDescripcion.setText(object.get(0).getDescripcion());
        mPuntuacion.setText(object.get(0).getPuntuacion());
        mPais.setText(pais);

        // A poster tap means play. It shows the shared dialog, sets stream to true and requests
        // the links. The getEnlaces callbacks dismiss the dialog again.
        mPoster.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                if (!mpd.isShowing()) {
                    mpd.show();
                }
                stream = true;
                getEnlaces();
            }
        });

        mTitulo.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {

                final ArrayList<Capitulo> fakeList = new ArrayList<Capitulo>();

                // Opens the full link list for the movie. It passes an empty chapter list, empty
                // index and season strings, and "0" for episodes and chapter, with the movie's id
                // and title as the series fields.
                ctx.startActivity(new Intent(ctx, ListaEnlaces.class)
                        .putExtra("titulo", "")
                        .putExtra("capitulos", fakeList)
                        .putExtra("puntuacion", object.get(0).getPuntuacion())
                        .putExtra("fondo", object.get(0).getFondo())
                        .putExtra("poster", object.get(0).getPoster())
                        .putExtra("index", "")
                        .putExtra("temporada", "")
                        .putExtra("serieid", object.get(0).getId())
                        .putExtra("serietit", object.get(0).getTitulo())
                        .putExtra("episodios", "0")
                        .putExtra("capitulo", "0"));
            }
        });
    }

    /**
     * This method starts the activity that launches the videoplayer
     * @param args: A list whose first item is the url stream to play
     */
    private void startActivityNow(final ArrayList<String> args) {
        // Picks the player from the "player" preference and records "airlink" before launching.
        // args.get(0) must be the resolved stream URL.
        Intent intent = null;

        final String typePlayer = Widget.getDataPref(this, "player");

        try {

            // "L" opens OfflinePlayer with a String[] of URL and title in "EXTRA_CODE". "C" opens
            // MoviePlayer. Any other value passes the URL to an external player and leaves intent
            // null, so no in-app activity starts.
            if (typePlayer.equals("L")) {
                final String[] urlString = {args.get(0), object.get(0).getTitulo()};
                intent = new Intent(this, OfflinePlayer.class);
                intent.putExtra("EXTRA_CODE", urlString);
            } else if (typePlayer.equals("C")) {
                intent = new Intent(this, MoviePlayer.class);
            } else {
                Utils.externalPlayer(args.get(0), this);
            }

        } catch (final Exception ex) {

            // Reached when the preference is null, since equals on null throws, or when the
            // external player call throws. Both cases fall back to MoviePlayer.
            intent = new Intent(this, MoviePlayer.class);
        }

        // Only applies for these hosts

        final String playHost = Utils.getStreamHost(playLink);
        // The host comes from playLink, the page link chosen by getMejorEnlace, and not from the
        // resolved stream in args.
        if (playHost.equals("streamcloud") || playHost.equals("openload") || playHost.equals("streamango")
                || playHost.equals("vidoza") || playHost.equals("gamovideo")) {

            Widget.putDataPref(ctx, "airlink", playLink);
        } else {
            Widget.putDataPref(ctx, "airlink", "");
        }

        // intent is null only after handing off to an external player. Without this check, the
        // extras below would be put on a null intent.
        if (intent != null) {
            startActivity(intent
                .putExtra("titulo", object.get(0).getTitulo())
                .putExtra("puntuacion", object.get(0).getPuntuacion())
                .putExtra("poster", object.get(0).getPoster())
                .putExtra("id", object.get(0).getId())
                .putExtra("fondo", object.get(0).getFondo())
                .putExtra("link", args.get(0))
                .putExtra("season", String.valueOf(object.get(0).getTemporada()))
                .putExtra("episode", String.valueOf(object.get(0).getCapitulo())));
        }
    }

    //======================Conseguir Enlace=================

    /**
     * This method retrieves all the links available for a specific movie
     */
    private void getEnlaces() {

        // The links URL includes the session id, the movie id and a trailing "0" segment.
        final String urlf = server + "://api.streamhub.example/api/v1/get/links/YOUR_API_KEY/" + Widget.getDataPref(this, "sid") + "/" + object.get(0).getId() + "/" + "0";

        final OkHttpClient client = new OkHttpClient();
        final Request request = new Request.Builder()
                .url(urlf)
                .get()
                .build();
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                // Both callbacks dismiss the dialog that the poster tap or the download item
                // showed before calling this method.
                mpd.dismiss();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ctx, getString(R.string.ser_conn_err), Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onResponse(final Call call, final Response response1) throws IOException {
                mpd.dismiss();
                final String response = response1.body().string();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (response != null) {
                            // An expired session sends the user to log in again, and no link is
                            // resolved.
                            if (response.contains("la sesion esta caducado")) {
                                Utils.relogin(FichaNoSerie.this);
                            } else {
                                // Obteniendo la lista de enlaces

                                final ObtRecursos or = new ObtRecursos();
                                // A null list means the response could not be parsed and shows the
                                // connection error. An empty list shows the no-links message. Only
                                // a non-empty list reaches getUrl, which is what getMejorEnlace
                                // relies on.
                                final ArrayList<Enlace> enlaces = or.obtEnlacesJSON(response, 1);
                                if (enlaces != null) {
                                    if (enlaces.size() > 0) {
                                        getUrl(enlaces);
                                    } else {
                                        Toast.makeText(FichaNoSerie.this, getString(R.string.url_empty), Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(ctx, getString(R.string.ser_conn_err), Toast.LENGTH_LONG).show();
                                }
                            }
                        } else {
                            Toast.makeText(ctx, getString(R.string.ser_conn_err), Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * This method parses a list of links to return the best link available
     * @param fichas: An ArrayList of links
     * @param lang: A string with the language desired
     * @return: A string with the link if available
     */
    private String getMejorEnlace(final ArrayList<Enlace> fichas, final String lang) {
        // Chooses a link in three passes. First it looks for the preferred language on the
        // "defserver" host, then for the preferred language on any host, then it takes the very
        // first link. Example: links (en, hostA, u1), (es, hostB, u2), (es, hostA, u3) with lang
        // "es". If defserver is hostA the result is u3, if it is hostC the result is u2, and with
        // lang "fr" the result is u1.
        String urlx = "";
        String server = "";
        final ArrayList<Enlace> enlaces = new ArrayList<Enlace>();

        // El servidor principal
        server = Widget.getDataPref(ctx, "defserver");

        // getIdioma and getHost must be non-null for every link, because equals is called on them
        // directly.
        for (int i = 0; i < fichas.size(); i++) {
            if (fichas.get(i).getIdioma().equals(lang)
                  && fichas.get(i).getHost().equals(server)) {
                enlaces.add(fichas.get(i));
            }
        }

        // Comprobar si hay enlaces del servidor principal

        if (enlaces.size() == 0) {

            for (int i = 0; i < fichas.size(); i++) {
                if (fichas.get(i).getIdioma().equals(lang)) {
                    enlaces.add(fichas.get(i));
                }
            }

            if (enlaces.size() == 0) {
                // Throws if fichas is empty. getEnlaces only calls getUrl when the list holds at
                // least one link.
                urlx = fichas.get(0).getUrl();
            } else {
                urlx = enlaces.get(0).getUrl();
            }
        } else {
            urlx = enlaces.get(0).getUrl();
        }

        return urlx;
    }

    /**
     * This asynctask starts the retrieving of url stream
     * @param listax: The links available
     */
    private void getUrl(final ArrayList<Enlace> listax) {
        // Gathers the chosen link and the Ficha fields into the task's parameters. The season sent
        // is one less than getTemporada, so season 1 becomes "0".
        final String urlx;
        final String titCap = object.get(0).getTitCap();
        final String lang = Widget.getDataPref(this, "lang");
        urlx = getMejorEnlace(listax, lang);
        final String capitulo = String.valueOf(object.get(0).getCapitulo());
        final String temporada = String.valueOf(object.get(0).getTemporada() - 1);
        final String idm = object.get(0).getId();
        final String tit = object.get(0).getTitulo();
        final String fondo = object.get(0).getFondo();

        // Kept so startActivityNow can decide from this page link's host whether to set "airlink".
        playLink = urlx;

        // The parameter order matters. Index 0 is the page link, then titCap, capitulo, temporada,
        // idm, tit and fondo. doInBackground keeps indexes 1 to 6 as they are and replaces index 0
        // with the resolved stream URL.
        new AsyncTaskRunner(this).execute(urlx, titCap, capitulo, temporada, idm, tit, fondo);
    }

    /**
     * Resolves a page link into a stream URL on a background thread, then plays or downloads it on
     * the UI thread. It holds the activity only through a WeakReference, and each use checks for
     * null.
     */
    private class AsyncTaskRunner extends AsyncTask<String, String, ArrayList<String>> {
        /**
         * Created in onPreExecute and dismissed in onPostExecute. Some of the resolvers also
         * receive it.
         */
        MyProgressDialog progressDialog;
        private String resp;
        private ArrayList<String> li;
        private WeakReference<FichaNoSerie> activityReference;

        AsyncTaskRunner(final FichaNoSerie context) {
            activityReference = new WeakReference<FichaNoSerie>(context);
        }

        /**
         * Chooses a resolver by host. For some hosts the resolver returns the URL directly. Others
         * are started on the UI thread and write their result to the "respurl" preference, which
         * this thread then polls.
         */
        @Override
        protected ArrayList<String> doInBackground(final String... params) {
            // The matching onProgressUpdate is empty, so this call has no effect on the screen.
            publishProgress("");
            try {

                String host = "";
                host = Utils.getStreamHost(params[0]);

                // Buscar el host

                if (host.equals("vidoza")) {

                    // Three hosts are resolved by a blocking static call that runs directly on
                    // this background thread.
                    resp = Vidoza.getFasterLink(progressDialog, params[0]);

                } else if (host.equals("gamovideo")) {

                    resp = GamoVideo.getFasterLink(progressDialog, params[0]);

                } else if (host.equals("nowvideo")) {

                    resp = NowVideo.getFasterLink(progressDialog, params[0]);

                } else if (host.equals("streamcloud")) {

                    resp = StreamCloud.getFasterStreamCloudUrl(params[0], null, false);

                } else if (host.equals("streamango")) {

                    // The resolver object has to be created on the UI thread, so this thread
                    // cannot get its result directly. It waits one second, reads "respurl", then
                    // polls up to nine more times at one-second intervals. That gives up after
                    // about ten seconds.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new StreamAngo(params[0], activityReference.get());
                        }
                    });

                    Thread.sleep(1000);

                    resp = Widget.getDataPref(activityReference.get(), "respurl");

                    int timeout = 0;

                    // onPreExecute clears "respurl" before this task starts, so an empty value
                    // means this resolver has not answered yet rather than an old answer being
                    // reused.
                    while (timeout < 9 && (resp == null || resp.isEmpty())) {
                        Thread.sleep(1000);
                        resp = Widget.getDataPref(activityReference.get(), "respurl");
                        timeout++;
                    }

                } else if (host.equals("rapidvideo")) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new RapidVideo(params[0], activityReference.get());
                        }
                    });

                    Thread.sleep(1000);

                    resp = Widget.getDataPref(activityReference.get(), "respurl");

                    int timeout = 0;

                    while (timeout < 9 && (resp == null || resp.isEmpty())) {
                        Thread.sleep(1000);
                        resp = Widget.getDataPref(activityReference.get(), "respurl");
                        timeout++;
                    }

                } else if (host.equals("openload")) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new OpenLoad(params[0], activityReference.get(),
                                    activityReference.get().mpd, false);
                        }
                    });

                    // Wait for the resolved url to be stored

                    Thread.sleep(1000);

                    resp = Widget.getDataPref(activityReference.get(), "respurl");

                    int timeout = 0;

                    while (timeout < 9 && (resp == null || resp.isEmpty())) {
                        Thread.sleep(1000);
                        resp = Widget.getDataPref(activityReference.get(), "respurl");
                        timeout++;
                    }

                } else {
                    // A host with no branch here gives a null result, which onPostExecute reports
                    // as no URL.
                    resp = null;
                }

                // When polling times out, resp is the empty string rather than null, so the list
                // is still built. onPostExecute then rejects it because its first item is empty.
                if (resp != null) {

                    li = new ArrayList<String>();

                    li.add(0, resp);
                    li.add(1, params[1]);
                    li.add(2, params[2]);
                    li.add(3, params[3]);
                    li.add(4, params[4]);
                    li.add(5, params[5]);
                    li.add(6, params[6]);
                }

                Thread.sleep(0);
            } catch (final InterruptedException e) {
                e.printStackTrace();
                resp = null;
                li = null;
            } catch (final Exception e) {
                resp = null;
                li = null;
                e.printStackTrace();
            }
            return li;
        }

        @Override
        protected void onPostExecute(final ArrayList<String> s) {
            // Hide progress dialog
            if (progressDialog != null) {
                // This dialog was created only if the activity still existed in onPreExecute,
                // which is why it may be null here.
                progressDialog.dismiss();
            }

            // Needs a list with a non-empty first item. A null list, a null URL or an empty URL
            // all lead to the no-URL toast.
            if (s != null && s.get(0) != null && !s.get(0).equals("")) {
                if (activityReference.get() != null) {
                    // stream holds whatever the last action set it to. The poster tap sets true
                    // and the download item sets false.
                    if (stream) {
                        activityReference.get().startActivityNow(s);
                    } else {
                        dLink = s.get(0);
                        // Takes the text after the last dot, so ".../video.mp4" gives "mp4". A URL
                        // with no dot gives the whole URL, because lastIndexOf returns -1.
                        dExtension = dLink.substring(dLink.lastIndexOf(".") + 1, dLink.length());
                        activityReference.get().descargarPelicula();
                    }
                }

            } else {
                if (activityReference.get() != null) {
                    Toast.makeText(activityReference.get(), activityReference.get().getString(R.string.url_empty), Toast.LENGTH_LONG).show();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground starts, so any resolver starts from an
            // empty "respurl".
            Widget.putDataPref(activityReference.get(), "respurl", "");

            if (activityReference.get() != null) {
                progressDialog = new MyProgressDialog(activityReference.get(), R.mipmap.ic_launcher);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
            }

        }

        @Override
        protected void onProgressUpdate(final String... text) {

        }
    }

    //========================================================

    //================ Menu ==================================

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflates the detail menu. Icons are then set per file state in onPrepareOptionsMenu.
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_ficha_no_serie, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * This method delete an existing file in the storage
     * @param path: An string with the path of the file
     * @param tpe: Unused
     * @return true or false depending of the success of the operation
     */
    private Boolean deleteFile(final String path, final int tpe) {
        // Overloads Context.deleteFile(String) because it takes an extra parameter. It returns
        // false when the file is missing or the delete throws.
        try {
            final File fDelete = new File(path);
            return fDelete.delete();
        } catch (final Exception e) {
            return false;
        }
    }

    /**
     * This method prepares the menu to show the correct icon if the file is downloaded or not
     * @param menu: An instance of Menu to show it on the ActionBar
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Shows a check icon if the download file already exists, otherwise a download icon. For
        // id "123" and title "Star Wars: A" the file is "123@ _ Star-Wars-A".
        // onOptionsItemSelected builds the same name, so the two must change together.
        final MenuItem d = menu.findItem(R.id.f_down);

        final String tit = titulo.replace(' ', '-').replaceAll(":", "");

        final String fileName = object.get(0).getId() + "@ _ " + tit;

        final File fOld = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/" + fileName);

        if (fOld.exists()) {
            d.setIcon(getDrawable(R.drawable.ic_check_circle_white_24dp));
        } else {
            d.setIcon(getDrawable(R.drawable.ic_file_download_white_24dp));
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * This method prompts a message to notice the user that they have to check the links manually
     * before trying to request any links
     */
    private void showRequestSol() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Antes de solicitar un enlace asegurate de que has comprobado la lista de enlaces manualmente.");
        builder.setCancelable(false);
        builder.setNegativeButton("SOLICITAR", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id) {
                dialog.dismiss();
                processToSolPelis();
                showRequestV2();
            }
        });

        builder.setPositiveButton("CANCELAR", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id) {
                dialog.dismiss();
            }
        });

        final AlertDialog alert = builder.create();
        alert.show();
        mostrar();
    }

    /**
     * This method prompts a message to tell the user how to add links
     */
    private void addNewLink() {
        Toast.makeText(this, "Solo puedes agregar enlaces desde streamhub.example", Toast.LENGTH_LONG).show();
    }

    /**
     * This method prompts the user that no links were found for the video content selected
     */
    private void showRequest() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Enlaces no disponibles. Para cancelar toca la pantalla o pulsa el boton atras.");
        builder.setCancelable(true);
        builder.setNegativeButton("SOLICITAR ENLACE", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id) {
                dialog.dismiss();
                showRequestSol();
            }
        });

        builder.setPositiveButton(getString(R.string.m_add).toUpperCase(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id) {
                dialog.dismiss();
                addNewLink();
            }
        });

        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * This method loads an interstitial ad and shows it once loaded
     */
    public void mostrar() {
        final String idPub = Widget.getDataPref(this, "id_int");
        mInterstitialAd = new InterstitialAd(this);

        mInterstitialAd.setAdUnitId(idPub);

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
            public void onAdFailedToLoad(final int errorCode) {
                mInterstitialAd = null;
            }

        });
    }

    /**
     * This method sends a new link request from the user to the database
     */
    private void processToSolPelis() {
        final String key = object.get(0).getId() + "-" + object.get(0).getTitulo().replace(' ', '_');

        final DatabaseReference solM = FirebaseDatabase.getInstance().getReference().child("nolinks").child("peliculas").child(key);
        solM.child("usuario").setValue(Widget.getDataPref(this, "usr"));
        solM.child("fecha").setValue(Format.getCurrTime());
        solM.child("lang").setValue(Widget.getDataPref(this, "lang"));
    }

    /**
     * This method prompts the user that the request has been received
     */
    private void showRequestV2() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Hemos recibido tu solicitud de enlace. Ten en cuenta que por el exceso de solicitudes que recibimos podemos tardar hasta un maximo de 48 horas en agregar el enlace. Si pasado ese tiempo no se agrega el enlace es porque no esta disponible en castellano.");

        builder.setCancelable(false);

        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id) {
                dialog.dismiss();
            }
        });

        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * This method process the user action if triggers an action in the ActionBar
     * @param item: An instance of MenuItem
     * @return: True or false depending of the success
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handle item selection
        final int id = item.getItemId();
        // Handles each menu id. Unknown ids fall through to the superclass.
        final View currentView = MenuItemCompat.getActionView(item);
        switch (id) {

            case R.id.f_add:
                // Adding links in the app only shows a message saying where links can be added.
                addNewLink();
                return true;

            // The download item toggles. If the file exists it is deleted and its queued download
            // removed, otherwise a download is started through the link flow.
            case R.id.f_down:

                // Save the video in the storage

                final String tit = titulo.replace(' ', '-').replaceAll(":", "");

                final String fileName = object.get(0).getId() + "@ _ " + tit;

                final File fOld = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/" + fileName);

                if (fOld.exists()) {

                    // The icon resets only if the delete succeeded. If dwId is null, for example
                    // after the activity was recreated, the error toast appears even though the
                    // file is already gone.
                    if (deleteFile(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/" + fileName, 1)) {
                        item.setIcon(R.drawable.ic_file_download_white_24dp);

                        try {
                            if (dwId != null) {
                                dwId.getDownloadManager().remove(dwId.getDownloadReference());
                            } else {
                                Toast.makeText(ctx, getString(R.string.p_err), Toast.LENGTH_LONG).show();
                            }
                        } catch (final Exception ex) {

                            Toast.makeText(ctx, getString(R.string.p_err), Toast.LENGTH_LONG).show();
                        }
                    }

                } else {

                    // stream must be false before getEnlaces so that onPostExecute downloads
                    // instead of playing. The item is kept so setItemMenu can update its icon once
                    // the download is queued.
                    stream = false;

                    menuItem = item;

                    if (mpd != null && !mpd.isShowing()) {
                        mpd.show();
                    }

                    getEnlaces();
                }

                return true;

            case R.id.f_search:
                final Intent sint = new Intent(this, SearchActivity.class);
                startActivity(sint);
                return true;

            case R.id.f_share:
                // Builds the share URL from the current scheme and the movie id and offers it
                // through the system chooser.
                final Intent i = Widget.shareText(server + "://streamhub.example/movie/" + object.get(0).getId(), this);
                startActivity(Intent.createChooser(i, "DixMax"));
                return true;

            case android.R.id.home:
                // Resets the shared preferences before finishing so the next screen starts from
                // the defaults.
                resetIndex();
                finish();
                return true;

            default:

                break;

        }
        return super.onOptionsItemSelected(item);
    }

    //========================================================

    /**
     * This method sets the icon for file downloads
     * @param drawable: An integer which represents an icon
     */
    private void setItemMenu(final int drawable) {
        // menuItem is set only when the download item started a download. Otherwise this method
        // does nothing.
        if (menuItem != null) {
            menuItem.setIcon(drawable);
        }
    }

    /**
     * This method shows a message to the user after process a file download
     * @param msg: The message to display
     */
    private void showResult(final String msg) {
        // Non-cancelable dialog with a single OK button. It is used to report a failed download,
        // such as no storage.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg);

        builder.setCancelable(false);

        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id) {
                dialog.dismiss();
            }
        });

        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * This method starts the download of the video stream to the storage
     */
    private void descargarPelicula() {
        // Queues the download of dLink under a hyphenated title and the movie id. A download
        // reference of -1 means there is no storage. A null handle or an exception shows the
        // generic error.
        try {

            final String fileName = titulo.replace(' ', '-');

            dwId = Utils.downloadFile(dLink, this,
                    fileName, object.get(0).getId(), "", 2);

            // Called from onPostExecute, which already runs on the UI thread, so runOnUiThread
            // runs this block straight away.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (dwId != null) {
                        if (dwId.getDownloadReference() == -1) {

                            setItemMenu(R.drawable.ic_file_download_white_24dp);
                            showResult(getString(R.string.no_storage));

                        } else {

                            setItemMenu(R.drawable.ic_check_circle_white_24dp);
                            Toast.makeText(FichaNoSerie.this, getString(R.string.down_prog), Toast.LENGTH_LONG).show();
                        }

                    } else {
                        setItemMenu(R.drawable.ic_file_download_white_24dp);
                        Toast.makeText(FichaNoSerie.this, getString(R.string.p_err), Toast.LENGTH_LONG).show();
                    }
                }
            });

        } catch (final Exception ex) {
            Toast.makeText(this, getString(R.string.p_err), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * This method dismisses the current progressdialog when the activity is paused
     */
    @Override
    protected void onPause() {
        // Dismisses the shared progress dialog so it does not stay attached to a window the user
        // has left.
        super.onPause();
        mpd.dismiss();
    }

    /**
     * This method sets the video stream default parameters
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Restores the default preferences even when the activity is destroyed without a back or
        // home press.
        resetIndex();
    }

    /**
     * This method resets the video stream parameters and closes the activity
     */
    @Override
    public void onBackPressed() {

        // The superclass already finishes the activity. The reset still runs afterwards, so the
        // defaults are written before the next screen reads them.
        super.onBackPressed();
        resetIndex();
        finish();
    }

    /**
     * This method pushes a new link of the movie to the database
     * @param enlace: An instance of link fetched
     */
    private void processToPushPelis(final Enlace enlace) {
        final DatabaseReference solM = FirebaseDatabase.getInstance().getReference().child("peliculas").child(object.get(0).getId()).child("enlaces").push();
        solM.child("audio").setValue(enlace.getIdioma());
        solM.child("autor").setValue(enlace.getAutor());
        solM.child("calidad").setValue(enlace.getCalidad());
        solM.child("host").setValue(enlace.getHost());
        solM.child("link").setValue(enlace.getUrl());
        solM.child("sonido").setValue("-");
        solM.child("sub").setValue(enlace.getSubtitulos());
    }

    private void getUrl(String list) {

    }
}
