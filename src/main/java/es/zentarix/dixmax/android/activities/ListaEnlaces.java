/*
 * Shows the hosted links for one movie or one episode. The screen's details arrive as intent
 * extras. onCreate picks a layout with or without a banner, then sets up the action bar and views,
 * and only after that calls cargarLista, which reads isSerie and mpd as set in setElement.
 * cargarLista fetches the list asynchronously with OkHttp, filters it by host and hands it to
 * LinksAdapter on the UI thread. Dialog helpers record a missing-link request in Firebase under
 * "nolinks" and then load an interstitial ad; further helpers write a new link record under the
 * movie or episode node.
 */
package es.zentarix.dixmax.android.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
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

import es.zentarix.dixmax.android.R;
import es.zentarix.dixmax.android.data.ObtRecursos;
import es.zentarix.dixmax.android.models.Enlace;
import es.zentarix.dixmax.android.utils.Format;
import es.zentarix.dixmax.android.utils.Fuentes;
import es.zentarix.dixmax.android.utils.LinksAdapter;
import es.zentarix.dixmax.android.utils.MyProgressDialog;
import es.zentarix.dixmax.android.utils.Utils;
import es.zentarix.dixmax.android.utils.Widget;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ListaEnlaces extends AppCompatActivity{

    private TextView mCapitulo;
    private RecyclerView mRecycler;
    private ProgressBar mProgress;
    private MyProgressDialog mpd;
    private ArrayList<String> capitulos, ficha;
    private String titulo,capitulo,temporada,index,id,serie,poster,puntuacion,server="https",fondo,root,episodios,cap,ep;
    private Boolean isSerie=false,isPremium=false;
    private InterstitialAd mInterstitialAd;
    private AdRequest adRequest;

    @Override
    protected void onCreate ( final Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        // A short interstitial id marks a premium user (no banner)
        String id_premium = Widget.getDataPref(ListaEnlaces.this,"id_int");
        if ( id_premium != null ) isPremium = id_premium.length() < 10;
        else isPremium = false;
        // The plain layout has no banner view; the ads layout's bottom banner starts loading as
        // soon as it is inflated.
        if(isPremium) setContentView(R.layout.activity_lista_enlaces);
        else {
            setContentView(R.layout.activity_lista_enlaces_ads);
            AdView mAdView = findViewById(R.id.av_bottom_banner);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }
        titulo=getIntent().getStringExtra("titulo");
        capitulo=getIntent().getStringExtra("capitulo");
        temporada=getIntent().getStringExtra("temporada");
        id=getIntent().getStringExtra("serieid");
        serie=getIntent().getStringExtra("serietit");
        poster=getIntent().getStringExtra("poster");
        fondo=getIntent().getStringExtra("fondo");
        puntuacion=getIntent().getStringExtra("puntuacion");
        capitulos=getIntent().getStringArrayListExtra("capitulos");
        index=getIntent().getStringExtra("index");
        episodios=getIntent().getStringExtra("episodios");
        Widget.putDataPref(getApplicationContext(),"isrunnec","");
        // cap and ep take the raw index before setElement zero-pads it, so index "5" gives cap "5"
        // and ep "5". A missing index gives "-1" and "-" instead.
        cap = index!=null?index:"-1";
        ep = index!=null?index:"-";
        String proto = Widget.getDataPref(ListaEnlaces.this,"http");
        if( proto.equals("PML1") ) server="https";
        ficha = new ArrayList<>(); //titulo,votos,poster,index,season,id,nombre,fondo,episodios
        // Order must match the field list in the comment above, since LinksAdapter receives this
        // list. Position 3 holds the unpadded index because padding happens later in setElement.
        ficha.add(titulo);ficha.add(puntuacion);ficha.add(poster);ficha.add(index);ficha.add(temporada);ficha.add(id);ficha.add(serie);ficha.add(fondo);ficha.add(episodios);
        setActionBar();
        setElement();
        // Computed after setElement because isSerie is only set there.
        root = isSerie?"series":"peliculas";
        cargarLista();
    }

    /**
     * The tour appears only while the "tour_enlaces" preference is null or empty. Any exception
     * while building it is swallowed, so the link list still loads.
     */
    private void openTour(){
        String tour = Widget.getDataPref(ListaEnlaces.this, "tour_enlaces");
        if( tour == null || tour.equals("") ) {
            try {
                openTourOps();
            }catch (Exception e){}
        }
    }

    private void openTourOps(){
        final ShowcaseView showcase = new ShowcaseView.Builder(this)
                .setTarget(new ViewTarget(findViewById(R.id.recycler_enlaces)))
                .setContentTitle("TUTORIAL: Reportar enlace")
                .setStyle(R.style.CustomShowcaseTheme)
                .setContentText("Para reportar un enlaces, presiona el enlace durante un segundo y elige la opcion correspondiente.")
                .build();
        // Storing "v" on dismiss makes openTour skip the tour from then on.
        showcase.overrideButtonClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showcase.hide();
                Widget.putDataPref(ListaEnlaces.this,"tour_enlaces","v");
            }
        });
    }

    /**
     * Expects temporada and index to be non-null, because both are compared with equals. Two empty
     * strings mean a movie; anything else marks the screen as a series episode.
     */
    private void setElement(){
        mCapitulo = findViewById(R.id.textView23);
        mProgress = findViewById(R.id.progressBar12);
        mRecycler = findViewById(R.id.recycler_enlaces);
        mpd = new MyProgressDialog(ListaEnlaces.this, R.mipmap.ic_launcher);
        // The dialog can be closed with back but not by touching outside it.
        mpd.setCancelable(true);
        mpd.setCanceledOnTouchOutside(false);
        Fuentes fuentes = new Fuentes(ListaEnlaces.this);
        fuentes.setFonts_tv(mCapitulo);
        if(temporada.equals("") && index.equals("")) mCapitulo.setText(serie);
        else {
            // Pads single-digit episodes for the header, e.g. temporada "2", index "5", titulo
            // "Piloto" shows "2x05 - Piloto".
            index = index.length()==1?"0"+index:index;
            mCapitulo.setText(temporada + "x" + index + " - " + titulo);
            isSerie = true;
        }
    }

    private void setActionBar(){
        ActionBar bar = getSupportActionBar();
        bar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#000000")));
        bar.setDisplayHomeAsUpEnabled(true);
        // The same empty-season-and-index test as setElement chooses between the generic links
        // title and the series name.
        if(temporada.equals("") && index.equals("")) bar.setTitle(getString(R.string.l_links));
        else bar.setTitle(serie);
    }

    private void cargarLista(){
        // The inline progress bar is hidden and the modal dialog is used instead while the request
        // runs.
        mProgress.setVisibility(View.INVISIBLE);
        String t = "";
        if( mpd!=null && !mpd.isShowing() ) mpd.show();
        // Movies request suffix "0". Episodes request e.g. "1?season=2&episode=5", with ep being
        // the unpadded index.
        if( isSerie ) t = "1?season="+temporada+"&episode="+ep;
        else t = "0";
        String codsid = "API_KEY_PLACEHOLDER";
        String _t = "/get/links/";
        // URL is server scheme, fixed API path, codsid, the stored "sid" preference, the title id,
        // then t, e.g. ".../get/links/<codsid>/<sid>/123/0" for a movie.
        String _link = server+"://streamhub.example/api/v1"+_t+codsid+"/"+ Widget.getDataPref(ListaEnlaces.this,"sid")+"/"+id+"/"+t;
        final ListaEnlaces ctx = ListaEnlaces.this;
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(_link).get().build();
        // OkHttp runs both callbacks on a background thread, so each one switches to runOnUiThread
        // before touching views or showing toasts.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                try{
                    // Errors from dismissing the dialog are ignored so the error toast is still
                    // posted.
                    mpd.dismiss();
                }catch (Exception k){}
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ctx, getString(R.string.ser_conn_err), Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                try{
                    mpd.dismiss();
                }catch (Exception u){}
                // The body is read here, off the UI thread, because string() blocks and an OkHttp
                // body can be consumed only once.
                final String resp = response.body().string();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if( resp!=null ) {
                            ObtRecursos odr = new ObtRecursos();
                            // A session-expired message in the response triggers Utils.relogin
                            // instead of parsing.
                            if(resp.contains("la sesion esta caducado")) Utils.relogin(ctx);
                            else {
                                // A null result from the parser is reported with the same
                                // connection-error toast as a failed request.
                                ArrayList<Enlace> arr = odr.obtEnlacesJSON(resp, 1);
                                if(arr!=null){
                                    String[] filter = {"streamcloud", "openload", "nowvideo", "rapidvideo", "vidoza", "streamango", "gamovideo", "tvad"};
                                    // Only links that Format.filtrarHost keeps for these host
                                    // names reach the list.
                                    ArrayList<Enlace> filtrado = Format.filtrarHost(arr, filter);
                                    // An empty filtered list gets its own toast, distinct from a
                                    // parse or connection failure.
                                    if( filtrado.size()>0 ) {
                                        // The adapter shares this screen's progress dialog, the
                                        // episode list from the intent and the ficha list.
                                        LinksAdapter adapter = new LinksAdapter(filtrado, ctx, filtrado.size(), mpd, capitulos, ficha);
                                        LinearLayoutManager llm = new LinearLayoutManager(ctx, LinearLayoutManager.VERTICAL, false);
                                        mRecycler.setLayoutManager(llm);
                                        mRecycler.setNestedScrollingEnabled(false);
                                        mRecycler.setHasFixedSize(false);
                                        mRecycler.setAdapter(adapter);
                                    } else{
                                        Toast.makeText(ListaEnlaces.this, getString(R.string.url_empty_only), Toast.LENGTH_LONG).show();
                                    }
                                } else Toast.makeText(ctx, getString(R.string.ser_conn_err), Toast.LENGTH_LONG).show();
                            }
                        } else Toast.makeText(ctx, getString(R.string.ser_conn_err), Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }

    /**
     * Writes three separate fields under nolinks/series/<key>. For temporada "2", cap "5", id
     * "123", serie "Mi serie" the key is "2x5-123-Mi_serie". Without an index, cap makes it
     * "2x-1-...".
     */
    private void processToSolSeries() {
        String key = temporada+"x"+cap+"-"+id+"-"+serie.replace(' ','_');
        FirebaseDatabase mFirebaseDatabase = FirebaseDatabase.getInstance();
        DatabaseReference mDatabaseReference = mFirebaseDatabase.getReference().child("nolinks");
        mDatabaseReference = mDatabaseReference.child("series").child(key);
        mDatabaseReference.child("usuario").setValue(Widget.getDataPref(ListaEnlaces.this,"usr"));
        mDatabaseReference.child("fecha").setValue(Format.getCurrTime());
        mDatabaseReference.child("lang").setValue(Widget.getDataPref(ListaEnlaces.this,"lang"));
    }

    /**
     * Key is id plus the title with spaces turned into underscores, e.g. "123-Mi_serie", under
     * nolinks/peliculas.
     */
    private void processToSolPelis() {
        String key = id+"-"+serie.replace(' ','_');
        FirebaseDatabase mFirebaseDatabase = FirebaseDatabase.getInstance();
        DatabaseReference mDatabaseReference = mFirebaseDatabase.getReference().child("nolinks");
        mDatabaseReference = mDatabaseReference.child("peliculas").child(key);
        mDatabaseReference.child("usuario").setValue(Widget.getDataPref(ListaEnlaces.this,"usr"));
        mDatabaseReference.child("fecha").setValue(Format.getCurrTime());
        mDatabaseReference.child("lang").setValue(Widget.getDataPref(ListaEnlaces.this,"lang"));
    }

    /**
     * The dialog cannot be cancelled, so OK is the only way out, and it closes the whole screen.
     * mostrar runs right after show, so a loaded interstitial can appear over this dialog.
     */
    private void showRequestV2(){
        AlertDialog.Builder alert;
        alert = new AlertDialog.Builder(this);
        alert.setMessage("Hemos recibido tu solicitud de enlace. Ten en cuenta que por el exceso de solicitudes que recibimos podemos tardar hasta un maximo de 48 horas en agregar el enlace. Si pasado ese tiempo no se agrega el enlace es porque no esta disponible en castellano.");
        alert.setCancelable(false);
        alert.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        AlertDialog alerts = alert.create();
        alerts.show();
        mostrar();
    }

    /**
     * The "id_int" preference doubles as the interstitial ad unit id, the same value onCreate uses
     * for the premium test. The field is nulled on load, close and failure, so each call shows the
     * ad at most once.
     */
    public void mostrar(){
        String id_int = Widget.getDataPref(ListaEnlaces.this,"id_int");
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(id_int);
        adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
        mInterstitialAd.setAdListener(new AdListener() {
            public void onAdLoaded() {
                if(mInterstitialAd !=null) mInterstitialAd.show();
                mInterstitialAd =null;
            }

            public void onAdClosed() {
                mInterstitialAd =null;
            }

            public void onAdFailedToLoad(int errorCode) {
                mInterstitialAd =null;
            }
        });
    }

    /**
     * Cancelable prompt for when no links exist. One button records a link request for the current
     * type and confirms it; the other goes to addNewLink.
     */
    private void showRequest(){
        AlertDialog.Builder alert;
        alert = new AlertDialog.Builder(this);
        alert.setMessage("Enlaces no disponibles. Para cancelar toca la pantalla o pulsa el boton atras.");
        alert.setCancelable(true);
        alert.setNegativeButton("SOLICITAR ENLACE", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if(isSerie) processToSolSeries();
                else processToSolPelis();
                showRequestV2();
            }
        });
        alert.setPositiveButton(getString(R.string.m_add).toUpperCase(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                addNewLink();
            }
        });
        AlertDialog alerts = alert.create();
        alerts.show();
    }

    /**
     * finish only schedules the activity's destruction, so the toast can still use this activity
     * as its context.
     */
    private void addNewLink() {
        finish();
        Toast.makeText(ListaEnlaces.this,
                "Solo puedes agregar enlaces desde streamhub.example", Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_ficha, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Item ids not handled here fall through to the superclass.
        switch(item.getItemId()){
            case android.R.id.home:
                finish();
                return true;
            case R.id.f_search:
                startActivity(new Intent(ListaEnlaces.this,SearchActivity.class));
                return true;
            case R.id.f_add:
                addNewLink();
                return true;
            case R.id.f_share:
                // The shared address uses the "serie/" or "movie/" path depending on isSerie,
                // followed by the title id.
                Intent sharingIntent = Widget.shareText(server+"://streamhub.example/"+(isSerie?"serie/":"movie/")+id,ListaEnlaces.this);
                startActivity(Intent.createChooser(sharingIntent,"StreamHub"));
                return  true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * push creates a new unique child under peliculas/<id>/enlaces, so repeated calls add entries
     * rather than overwrite. "sonido" is always written as "-".
     */
    private void processToPushPelis(Enlace enlace) {
        FirebaseDatabase mFirebaseDatabase = FirebaseDatabase.getInstance();
        DatabaseReference mDatabaseReference = mFirebaseDatabase.getReference().child("peliculas");
        mDatabaseReference = mDatabaseReference.child(id).child("enlaces").push();
        mDatabaseReference.child("audio").setValue(enlace.getIdioma());
        mDatabaseReference.child("autor").setValue(enlace.getAutor());
        mDatabaseReference.child("calidad").setValue(enlace.getCalidad());
        mDatabaseReference.child("host").setValue(enlace.getHost());
        mDatabaseReference.child("link").setValue(enlace.getUrl());
        mDatabaseReference.child("sonido").setValue("-");
        mDatabaseReference.child("sub").setValue(enlace.getSubtitulos());
    }

    /**
     * Same record layout as processToPushPelis, stored under
     * series/<id>/temp<temporada>/ep<cap>/enlaces, e.g. temp2/ep5. Without an index cap gives
     * "ep-1".
     */
    private void processToPushSeries(Enlace enlace) {
        FirebaseDatabase mFirebaseDatabase = FirebaseDatabase.getInstance();
        DatabaseReference mDatabaseReference = mFirebaseDatabase.getReference().child("series");
        mDatabaseReference = mDatabaseReference.child(id).child("temp"+temporada).child("ep"+cap)
                .child("enlaces").push();
        mDatabaseReference.child("audio").setValue(enlace.getIdioma());
        mDatabaseReference.child("autor").setValue(enlace.getAutor());
        mDatabaseReference.child("calidad").setValue(enlace.getCalidad());
        mDatabaseReference.child("host").setValue(enlace.getHost());
        mDatabaseReference.child("link").setValue(enlace.getUrl());
        mDatabaseReference.child("sonido").setValue("-");
        mDatabaseReference.child("sub").setValue(enlace.getSubtitulos());
    }
}
