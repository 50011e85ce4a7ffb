/*
 * Builds a home screen with four horizontal lists. Three are catalogue sections parsed from one
 * HTTP "explore" request. The fourth is a continue-watching row read from the signed-in user's
 * series and pelis nodes in the Firebase Realtime Database. Catalogue loading runs cargarLista →
 * cargar → setSecciones, which stores each section in a static catalogo list so a later view can
 * be rebuilt by cargaLigera without a request. Continue-watching loading is a chain of
 * single-value reads, setSeguirViendo("series") → getUserFichasSeries → getSerie →
 * setSeguirViendo("pelis") → getUserFichasPelis → getPelis, each adding to mFichas before the last
 * step binds it. Swipe-to-refresh and onResume restart these chains.
 */
package es.zentarix.dixmax.android;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import es.zentarix.dixmax.android.data.ObtRecursos;
import es.zentarix.dixmax.android.models.Ficha;
import es.zentarix.dixmax.android.utils.Format;
import es.zentarix.dixmax.android.utils.Fuentes;
import es.zentarix.dixmax.android.utils.MultiViewTypeAdapter;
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

/**
 * Hosts the home screen; views are wired in onCreateView and filled asynchronously by the network
 * and database callbacks below.
 */
public class HomeFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private ArrayList<Ficha> defFichas;
    /**
     * Last non-empty results of the three section filters in setSecciones, in section order 1, 2
     * and 3.
     */
    private ArrayList<Ficha> dos_defFichas;
    private ArrayList<Ficha> tres_defFichas;
    private ArrayList<Ficha> cua_defFichas;
    private Boolean looped=false;
    /**
     * Static, so these lists are shared by every instance and outlive a destroyed view.
     * setSecciones writes them, onActivityCreated may replace them from saved state, and
     * onCreateView and onResume test catalogo2 to choose between a cached rebuild and a request.
     */
    private static ArrayList<? extends Ficha> catalogo2;
    private static ArrayList<? extends Ficha> catalogo3;
    private static ArrayList<? extends Ficha> catalogo4;

    SwipeRefreshLayout mRefresh;
    private String mParam1;
    private String mParam2;
    private Context mContext;
    /**
     * Items parsed from the last successful explore response; setSecciones filters this list into
     * the three sections.
     */
    ArrayList<Ficha> misFichas = new ArrayList<>();
    /**
     * Accumulates continue-watching items across the series and pelis steps of one chain; it is
     * reset before each restart so one pass combines both sources.
     */
    private ArrayList<Ficha> mFichas = new ArrayList<>();
    /**
     * Adapter of the continue-watching row; it is set only once a chain has bound that row, which
     * onResume checks.
     */
    MultiViewTypeAdapter _adapter;
    private MultiViewTypeAdapter adapter;
    private MultiViewTypeAdapter dos_adapter;
    private MultiViewTypeAdapter tres_adapter;
    private MultiViewTypeAdapter cua_adapter;

    private static int seccion = 1;
    /**
     * Number of catalogue sections looped over in setSecciones and cargaLigera; the
     * continue-watching row is not counted.
     */
    private static final int secciones = 3;


    private RecyclerView mRecyclerView;
    private RecyclerView mRecyclerView_2;
    private RecyclerView mRecyclerView_3;
    private RecyclerView mRecyclerView_4;

    private TextView textView;
    private TextView textView_2;
    private TextView textView_3;
    private TextView textView_4;

    /**
     * Filled in parallel with rvsView in onCreateView, so index k holds the title of section k+1
     * and index 3 the continue-watching title.
     */
    private ArrayList<TextView> tvs;
    private ArrayList<RecyclerView> rvsView = new ArrayList<>();

    private OnFragmentInteractionListener mListener;
    /**
     * Scheme placed in front of the endpoint in cargar.
     */
    private String server = "https";

    public HomeFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment HomeFragment.
     */
    public static HomeFragment newInstance(String param1, String param2) {
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment built with the no-arg constructor has no arguments, so both params stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle state){
        super.onSaveInstanceState(state);
        // Writing the lists needs Ficha to be Parcelable; any exception is swallowed, and the
        // static lists still persist while the process lives.
        try {
            state.putParcelableArrayList("catalogo2",catalogo2);
            state.putParcelableArrayList("catalogo3",catalogo3);
            state.putParcelableArrayList("catalogo4",catalogo4);
        } catch (Exception e){

        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // On a first creation savedInstanceState is null, so this throws and the catch leaves
            // the static lists unchanged. This runs after onCreateView, so restored lists are only
            // used by the next view creation.
            catalogo2 = savedInstanceState.getParcelableArrayList("catalogo2");
            catalogo3 = savedInstanceState.getParcelableArrayList("catalogo3");
            catalogo4 = savedInstanceState.getParcelableArrayList("catalogo4");
        } catch (Exception e){

        }
    }

    private MyProgressDialog mpd;
    ProgressBar pbInit;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_home, container, false);
        mContext = getContext();
        // Non-cancelable dialog, shown only for the initial load; cargar's callbacks and onStop
        // dismiss it.
        mpd=new MyProgressDialog(mContext, R.mipmap.ic_launcher);
        mpd.setCancelable(false);
        mpd.setCanceledOnTouchOutside(false);
        // The "http" preference is read, but the server always uses https
        Widget.getDataPref(mContext,"http").equals("PML1");
        server = "https";
        mRefresh=v.findViewById(R.id.refresh);
        mRecyclerView_2 = v.findViewById(R.id.recycler_home_2);
        mRecyclerView_3 = v.findViewById(R.id.recycler_home_3);
        mRecyclerView_4 = v.findViewById(R.id.recycler_home_4);
        mRecyclerView = v.findViewById(R.id.recycler_home);
        textView_2=v.findViewById(R.id.textView11);
        textView_3=v.findViewById(R.id.textView12);
        textView_4=v.findViewById(R.id.textView13);
        textView=v.findViewById(R.id.textView);
        pbInit=v.findViewById(R.id.progressBar4);
        // rvsView is created once per instance; clearing it stops a recreated view from appending
        // a second set and shifting the indexes that recyclerConfigSetter relies on.
        rvsView.clear();
        rvsView.add(mRecyclerView_2);
        rvsView.add(mRecyclerView_3);
        rvsView.add(mRecyclerView_4);
        rvsView.add(mRecyclerView);
        tvs = new ArrayList<>();
        tvs.add(textView_2);
        tvs.add(textView_3);
        tvs.add(textView_4);
        tvs.add(textView);
        // Titles start hidden; each one is shown only when its list gets a non-empty result.
        setVisibility(false);
        setFont();
        recyclerConfig();
        // Starts the continue-watching chain; it runs alongside the catalogue load below, not
        // after it.
        setSeguirViendo("series");
        // Fast path: if section 1 is cached, all sections are rebuilt from the static lists with
        // no dialog and no request. Sections 2 and 3 appear only if their own lists are non-empty.
        if (catalogo2 != null && catalogo2.size()>0){
            cargaLigera();
        } else {
            cargarLista(false);
        }
        setRefreshListener();
        return v;
    }
    /**
     * A pull hides the titles, empties mFichas so the chain starts fresh, and reloads with
     * refresh=true, which skips the dialog; cargar's callbacks stop the spinner.
     */
    private void setRefreshListener(){
        mRefresh.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        setVisibility(false);
                        mFichas = new ArrayList<>();
                        setSeguirViendo("series");
                        cargarLista(true);
                    }
                }
        );

    }
    /**
     * Reads every entry under users/<usr>/series once, turns the valid ones into Ficha items in
     * mFichas, deletes finished ones from the database, then hands over to the pelis step.
     */
    private void getSerie(){
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference ref = database.getReference();
        DatabaseReference seriesRef = ref.child("users").child(Widget.getDataPref(mContext,"usr")).child("series");
        seriesRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (DataSnapshot child : dataSnapshot.getChildren()) {
                    // Any exception inside one entry, such as a missing field or a non-numeric
                    // duracion or time, skips only that entry.
                    try{
                        String fondo="http",serie="",visto="",id="",
                                titulo="",fecha=":";
                        String time="0";
                        String duracion="0";
                        String puntuacion="@";
                        String poster="http";
                        Boolean conPoster=false;
                        // An entry with no poster value throws here and is skipped by the catch,
                        // as is an entry with an empty poster.
                        if (child.hasChild("id") && child.child("id").getValue() != null && !child.child("poster").getValue().equals("")) {
                            id=child.child("id").getValue().toString();
                            titulo=child.child("titulo").getValue().toString();
                            conPoster=child.hasChild("poster") && child.child("poster").getValue() != null && !child.child("poster").getValue().equals("") ;
                            if (conPoster){
                                poster=child.child("poster").getValue().toString();
                                puntuacion=child.child("puntuacion").getValue().toString();
                                fondo=child.child("fondo").getValue().toString();
                            }
                            serie=child.child("serie").getValue().toString();
                            visto=child.child("visto").getValue().toString();
                            duracion=child.child("duracion").getValue().toString();
                            time=child.child("time").getValue().toString();
                            fecha=child.child("fecha").getValue().toString();
                            // Entries scored "@" are deleted and not shown. The node removed is
                            // the one keyed by the id field's value, not necessarily this child's
                            // own key.
                            if (puntuacion.equals("@")){
                                dataSnapshot.getRef().child(id).removeValue();
                            } else {
                                // Series entries are deleted once visto is "1". Other entries are
                                // deleted when (duracion - time) / 1000 is at most 600. For
                                // example, duracion 5400000 and time 4900000 give 500, so that
                                // entry is deleted.
                                if (serie.equals("1")){
                                    if (visto.equals("1")){
                                        dataSnapshot.getRef().child(id).removeValue();
                                    }
                                } else if (((Integer.parseInt(duracion)-Integer.parseInt(time))/1000) <=600){
                                    dataSnapshot.getRef().child(id).removeValue();
                                }
                                // The item is still added in this pass even if it was just
                                // deleted; it only disappears on the next read. Items equal to one
                                // already in mFichas are skipped.
                                Ficha f = new Ficha(id,titulo,poster,fondo,puntuacion,serie.equals("1"),visto.equals("1"),time,duracion,fecha);
                                if (!mFichas.contains(f)){
                                    mFichas.add(f);
                                }
                            }                        }
                    } catch (Exception e){

                    }
                }
                mFichas = Format.filtroUnique(mFichas);
                if (mFichas.size()>0) textView.setVisibility(View.VISIBLE);
                // Continues the chain with pelis; mFichas keeps the series items gathered so far.
                setSeguirViendo("pelis");
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A failed series read does not stop the chain; pelis are still loaded.
                setSeguirViendo("pelis");
            }
        });
    }
    /**
     * Same parsing, deletion and de-duplication as getSerie, for users/<usr>/pelis; this is the
     * last step of the chain.
     */
    private void getPelis(){
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference ref = database.getReference();
        DatabaseReference pelisRef = ref.child("users").child(Widget.getDataPref(mContext,"usr")).child("pelis");
        pelisRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (DataSnapshot child : dataSnapshot.getChildren()) {
                    try{
                        String fondo="http",serie="",visto="",id="",
                                titulo="",fecha=":";
                        String time="0";
                        String duracion="0";
                        String puntuacion="@";
                        String poster="http";
                        Boolean conPoster=false;
                        if (child.hasChild("id") && child.child("id").getValue() != null && !child.child("poster").getValue().equals("")) {
                            id=child.child("id").getValue().toString();
                            titulo=child.child("titulo").getValue().toString();
                            conPoster=child.hasChild("poster") && child.child("poster").getValue() != null && !child.child("poster").getValue().equals("") ;
                            if (conPoster){
                                poster=child.child("poster").getValue().toString();
                                puntuacion=child.child("puntuacion").getValue().toString();
                                fondo=child.child("fondo").getValue().toString();
                            }
                            serie=child.child("serie").getValue().toString();
                            visto=child.child("visto").getValue().toString();
                            duracion=child.child("duracion").getValue().toString();
                            time=child.child("time").getValue().toString();
                            fecha=child.child("fecha").getValue().toString();
                            if (puntuacion.equals("@")){
                                dataSnapshot.getRef().child(id).removeValue();
                            } else {
                                if (serie.equals("1")){
                                    if (visto.equals("1")){
                                        dataSnapshot.getRef().child(id).removeValue();
                                    }
                                } else if (((Integer.parseInt(duracion)-Integer.parseInt(time))/1000) <=600){
                                    dataSnapshot.getRef().child(id).removeValue();
                                }
                                Ficha f = new Ficha(id,titulo,poster,fondo,puntuacion,serie.equals("1"),visto.equals("1"),time,duracion,fecha);
                                if (!mFichas.contains(f)){
                                    mFichas.add(f);
                                }
                            }                        }
                    } catch (Exception e){

                    }
                }
                // Ends the chain by hiding the spinner and, if anything was gathered, binding the
                // list filtered by Format.filtrarFecha to the fourth list.
                pbInit.setVisibility(View.INVISIBLE);
                mFichas = Format.filtroUnique(mFichas);
                if (mFichas.size()>0) {
                    textView.setVisibility(View.VISIBLE);
                    _adapter = new MultiViewTypeAdapter(Format.filtrarFecha(mFichas),mContext,mpd,false,null,null,true,true);
                    recyclerConfigSetter(_adapter,4);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // On a failed read the title is hidden, but any series items already gathered are
                // still bound.
                textView.setVisibility(View.INVISIBLE);
                pbInit.setVisibility(View.INVISIBLE);
                mFichas = Format.filtroUnique(mFichas);
                if (mFichas.size()>0) {
                    _adapter = new MultiViewTypeAdapter(Format.filtrarFecha(mFichas),mContext,mpd,false,null,null,true,true);
                    recyclerConfigSetter(_adapter,4);
                }
            }
        });
    }
    private void getUserFichasPelis(){
        // Reads the whole user node only to test whether a pelis child exists before reading it.
        FirebaseDatabase.getInstance().getReference().child("users").child(Widget.getDataPref(mContext,"usr")).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.hasChild("pelis")){
                    getPelis();
                } else {
                    // With no pelis node, the chain ends here and binds the series items alone.
                    pbInit.setVisibility(View.INVISIBLE);
                    mFichas = Format.filtroUnique(mFichas);
                    if (mFichas.size()>0) {
                        _adapter = new MultiViewTypeAdapter(Format.filtrarFecha(mFichas),mContext,mpd,false,null,null,true,true);
                        recyclerConfigSetter(_adapter,4);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                textView.setVisibility(View.INVISIBLE);
                pbInit.setVisibility(View.INVISIBLE);
            }
        });

    }

    private void getUserFichasSeries(){
        // Reads the user node to test for a series child; without one, the chain goes straight to
        // the pelis step.
        FirebaseDatabase.getInstance().getReference().child("users").child(Widget.getDataPref(mContext,"usr")).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.hasChild("series")){
                    getSerie();
                } else {
                    setSeguirViendo("pelis");
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                setSeguirViendo("pelis");
            }
        });
    }
    /**
     * Shows the spinner and waits for one read of the user node. Only the read's completion is
     * used, not its data, to move to the series or pelis step chosen by type.
     */
    private void setSeguirViendo(String type){
        if (pbInit.getVisibility()==View.INVISIBLE) pbInit.setVisibility(View.VISIBLE);
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference ref = database.getReference();
        DatabaseReference usersRef = ref.child("users");
        String usr=Widget.getDataPref(mContext,"usr");
        try {
            // A cancelled read leaves the chain stopped here with the spinner still shown.
            usersRef.child(usr).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (type.equals("pelis")){
                        getUserFichasPelis();
                    } else {
                        getUserFichasSeries();
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        } catch (Exception e){
            // If building the query under usr throws, the usrhashed preference is tried instead.
            // On success it is stored as usr, so later calls use it directly.
            try {
                String usrHashed = Widget.getDataPref(mContext,"usrhashed");
                usersRef.child(usrHashed).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        Widget.putDataPref(mContext,"usr",usrHashed);
                        if (type.equals("pelis")){
                            getUserFichasPelis();
                        } else {
                            getUserFichasSeries();
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
            } catch (Exception f){
                // If both attempts throw, the title and spinner are hidden and the chain ends.
                textView.setVisibility(View.INVISIBLE);
                pbInit.setVisibility(View.INVISIBLE);
            }
        }



    }
    /**
     * Rebuilds the three catalogue lists from the static catalogues, with the same adapter flags
     * as setSecciones, without any request.
     */
    private void cargaLigera(){

        for (int k = 0;k<secciones;k++) {
            switch (k + 1) {
                case 1:
                    if (catalogo2 != null && catalogo2.size()>0) {
                        tvs.get(k).setVisibility(View.VISIBLE);
                        recyclerConfigSetter(new MultiViewTypeAdapter((ArrayList<Ficha>)catalogo2, mContext, mpd,false,null,null,false,true), k + 1);
                    }
                    break;
                case 2:
                    if (catalogo3 != null && catalogo3.size()>0) {
                        tvs.get(k).setVisibility(View.VISIBLE);
                        recyclerConfigSetter(new MultiViewTypeAdapter((ArrayList<Ficha>)catalogo3, mContext, mpd,false,null,null,false,true), k + 1);
                    }
                    break;
                case 3:
                    if (catalogo4 != null && catalogo4.size()>0) {
                        tvs.get(k).setVisibility(View.VISIBLE);
                        recyclerConfigSetter(new MultiViewTypeAdapter((ArrayList<Ficha>) catalogo4, mContext, mpd,false,null,null,false,true), k + 1);
                    }
                    break;
            }
        }
    }
    /**
     * Toggles only between VISIBLE and INVISIBLE; a bar in the GONE state is left as it is.
     */
    private void setParticularProgressVisibility(ProgressBar v, Boolean on){
        if (on) {
            if (v.getVisibility() == View.INVISIBLE) v.setVisibility(View.VISIBLE);
        } else if (v.getVisibility()==View.VISIBLE) v.setVisibility(View.INVISIBLE);
    }
    private void setFont (){
        Fuentes f = new Fuentes(mContext);
        // Applies the Fuentes fonts to all four titles in one call.
        f.setFonts_tv(textView_2,textView_3,textView_4, textView);
    }

    /**
     * Each list needs its own horizontal LinearLayoutManager, because one layout manager can be
     * attached to only one RecyclerView.
     */
    private void recyclerConfig(){
        LinearLayoutManager linearLayoutManager;
        for (int i = 0; i < rvsView.size();i++){
            linearLayoutManager = new LinearLayoutManager(mContext,LinearLayoutManager.HORIZONTAL,false);
            rvsView.get(i).setLayoutManager(linearLayoutManager);
            // Nested scrolling is turned off so these lists do not take part in the parent's
            // nested scrolling. Fixed size tells RecyclerView that the list's size does not depend
            // on its content.
            rvsView.get(i).setNestedScrollingEnabled(false);
            rvsView.get(i).setHasFixedSize(true);
            rvsView.get(i).setItemViewCacheSize(20);
            rvsView.get(i).setDrawingCacheEnabled(true);
            rvsView.get(i).setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        }


    }

    /**
     * seq is 1-based: 1 to 3 are the catalogue sections and 4 the continue-watching row. Any other
     * value throws IndexOutOfBoundsException.
     */
    private void recyclerConfigSetter(MultiViewTypeAdapter adapter,int seq){
        rvsView.get(seq-1).setAdapter(adapter);

    }

    /**
     * For each section, filters misFichas. A non-empty result shows the title, binds a new adapter
     * and stores the list in its static catalogue for cargaLigera. An empty result leaves that
     * list's adapter and catalogue as they were.
     */
    private void setSecciones(){

        for (int k = 0;k<secciones;k++){

            switch (k+1){
                case 1:
                    //Por puntuación

                    ArrayList<Ficha> tmps = Format.filtrarPuntuacion(misFichas);
                    if (tmps.size()>0){
                        tvs.get(k).setVisibility(View.VISIBLE);
                        dos_defFichas = tmps;
                        dos_adapter = new MultiViewTypeAdapter(dos_defFichas, mContext, mpd,false,null,null,false,true);
                        recyclerConfigSetter(dos_adapter,k+1);
                        catalogo2=dos_defFichas;
                    }

                    break;
                case  2:
                    //Pelis con Aleatorio
                    tmps = Format.filtroAleatorio(Format.filtrarPeliculas(misFichas));
                    if (tmps.size()>0){
                        tvs.get(k).setVisibility(View.VISIBLE);
                        tres_defFichas = tmps;
                        tres_adapter = new MultiViewTypeAdapter(tres_defFichas, mContext, mpd,false,null,null,false,true);
                        recyclerConfigSetter(tres_adapter,k+1);
                        catalogo3=tres_defFichas;
                    }
                    break;
                case 3:
                    //Series
                    tmps = Format.filtrarSeries(misFichas);
                    if (tmps.size()>0){
                        tvs.get(k).setVisibility(View.VISIBLE);
                        cua_defFichas = tmps;
                        cua_adapter = new MultiViewTypeAdapter(cua_defFichas, mContext, mpd,false,null,null,false,true);
                        recyclerConfigSetter(cua_adapter,k+1);
                        catalogo4=cua_defFichas;
                    }
                    break;
            }
        }
    }
    /**
     * Sends one asynchronous GET for the explore list, built from the sid preference with
     * limit=40, order=3 and full=1. Callbacks arrive on an OkHttp background thread, so all view
     * work is posted to the UI thread.
     */
    private void cargar(final Boolean refresh) {
        String url = server+"://catalog.example/api/v1/get/explore/API_KEY_PLACEHOLDER/"
                + Widget.getDataPref(mContext, "sid") + "?limit=40&order=3&full=1";
        OkHttpClient client = new OkHttpClient();
        Request.Builder builder = new Request.Builder();
        builder.url(url).get();
        Request request = builder.build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (!refresh) mpd.dismiss();
                Utils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Nothing to show once the fragment has left the screen.
                        if (!isAdded()) return;
                        if (refresh) mRefresh.setRefreshing(false);
                        Toast.makeText(getActivity(), getString(R.string.ser_conn_err), Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!refresh) mpd.dismiss();
                // string() reads the whole body into memory and closes the response.
                final String body = response.body().string();
                Utils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The fragment may have been detached while the request ran; getString and
                        // the views need it attached.
                        if (!isAdded()) return;
                        if (refresh) mRefresh.setRefreshing(false);
                        if (body != null) {
                            ObtRecursos obt = new ObtRecursos();
                            ArrayList<Ficha> fichas = obt.obtFichaHomeJSON(body, 1);
                            // The body is parsed first, but a session-expiry message in it takes
                            // priority and triggers a relogin instead of showing sections.
                            if (body.contains("la sesion esta caducado")) {
                                Utils.relogin(mContext);
                            } else {
                                // A null parse result counts as a connection error.
                                if (fichas != null) {
                                    misFichas = fichas;
                                    setSecciones();
                                } else {
                                    Toast.makeText(mContext, getString(R.string.ser_conn_err), Toast.LENGTH_LONG).show();
                                }

                            }
                        } else {
                            Toast.makeText(mContext, getString(R.string.ser_conn_err), Toast.LENGTH_LONG).show();
                        }
                    }
                });

            }
        });
    }
    private void cargarLista(final Boolean refresh) {
        // Only the initial load shows the blocking dialog; a refresh relies on the swipe spinner.
        if (!refresh) mpd.show();
        cargar(refresh);

    }

    /**
     * INVISIBLE keeps each title's layout space, unlike GONE.
     */
    private void setVisibility(Boolean b){
        for (TextView t: tvs ){
            if (b){
                t.setVisibility(View.VISIBLE);
            } else {
                t.setVisibility(View.INVISIBLE);
            }
        }

    }
    public void onButtonPressed(Uri uri) {
        // Forwarding happens only while a host activity implementing the listener is attached.
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host does not have to implement the listener; if it does not, mListener stays null.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dismissing here keeps the dialog from outliving the visible screen if a load is still
        // running.
        mpd.dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts the continue-watching chain only after the catalogue has loaded and the row has
        // been bound once. The first resume after onCreateView, which already started a chain,
        // therefore starts no second one while _adapter is still null.
        if (catalogo2 !=null){
            if(_adapter !=null){
                mFichas=new ArrayList<>();
                setSeguirViendo("series");
            }
        }
    }

    /**
     * Callback for activities hosting this fragment, used to pass
     * interactions in this fragment on to the activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Receives the Uri passed to onButtonPressed.
         */
        void onFragmentInteraction(Uri uri);
    }
}
