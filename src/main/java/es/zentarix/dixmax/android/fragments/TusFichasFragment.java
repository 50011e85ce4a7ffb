/*
 * Shows the user's own records split into three horizontal lists (series, movies and
 * documentaries), each under a header giving its count. cargarLista fetches the user's list for
 * the stored session id over OkHttp. cargar parses the reply on the UI thread into misFichas, and
 * setSecciones filters that into the three sections and fills the matching header and
 * RecyclerView. The three section lists are static, so a later view creation in the same process
 * reuses them through cargaLigera without a network call. tvs and rvsView are parallel by index (0
 * series, 1 movies, 2 documentaries), and every section loop relies on that order.
 */
package es.zentarix.dixmax.android.fragments;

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

import es.zentarix.dixmax.android.R;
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
 * A simple {@link Fragment} subclass that shows the user's series,
 * movies and documentaries.
 * Activities that contain this fragment may implement the
 * {@link TusFichasFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link TusFichasFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class TusFichasFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Number of sections. The loops index tvs and rvsView from 0 to 2, so both lists must hold
     * this many views.
     */
    private static final int secciones = 3;

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    private MyProgressDialog mpd;

    /**
     * The last non-empty series, movie and documentary lists, in that order. They are static, so
     * every instance shares them and they are kept across view recreation within the process.
     */
    private static ArrayList<? extends Ficha> catalogo1,catalogo2,catalogo3;
    private static int seccion=0;

    private MultiViewTypeAdapter adapter, cachedAdapter;

    /**
     * Holds the movie section list last given to its adapter.
     */
    private ArrayList<Ficha> defFichas;

    //Obtener arraylists de fichas con callback
    ArrayList<Ficha> misFichas = new ArrayList<>();

    private TextView textView_1, textView_2, textView;

    private ArrayList<TextView> tvs;

    private RecyclerView mRecyclerView_1,mRecyclerView_2,mRecyclerView;

    /**
     * Created with the fragment, not the view, so it outlives each view. onCreateView refills it
     * in the same order as tvs.
     */
    private ArrayList<RecyclerView> rvsView = new ArrayList<>();

    private String server = "https";

    ProgressBar pbInit;

    SwipeRefreshLayout mRefresh;

    public TusFichasFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment TusFichasFragment.
     */
    public static TusFichasFragment newInstance(String param1, String param2) {
        TusFichasFragment fragment = new TusFichasFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
            // Saves all three shared lists, which requires Ficha items to be Parcelable.
            outState.putParcelableArrayList("catalogo1", catalogo1);
            outState.putParcelableArrayList("catalogo2", catalogo2);
            outState.putParcelableArrayList("catalogo3", catalogo3);
        }catch (Exception e){

        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // Runs after onCreateView, so lists restored here only take effect on the next view
            // creation. With no saved state the bundle is null, the lookup throws, and the static
            // lists are kept.
            catalogo1 = savedInstanceState.getParcelableArrayList("catalogo1");
            catalogo2 = savedInstanceState.getParcelableArrayList("catalogo2");
            catalogo3 = savedInstanceState.getParcelableArrayList("catalogo3");

        }catch (Exception e){

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_peliculas, container, false);

        // This non-cancellable dialog is shown only for the first load; the network callbacks and
        // onStop dismiss it.
        mpd = new MyProgressDialog(getActivity(), R.mipmap.ic_launcher);
        mpd.setCancelable(false);
        mpd.setCanceledOnTouchOutside(false);

        Widget.getDataPref(getActivity(),"http").equals("PML1");
        server = "https";

        mRefresh = (SwipeRefreshLayout) v.findViewById(R.id.refresh);
        mRecyclerView_1 = (RecyclerView) v.findViewById(R.id.recycler_home_1);
        mRecyclerView_2 = (RecyclerView) v.findViewById(R.id.recycler_home_2);
        mRecyclerView = (RecyclerView) v.findViewById(R.id.recycler_home);

        textView_1 = (TextView) v.findViewById(R.id.textView10);
        textView_2 = (TextView) v.findViewById(R.id.textView11);
        textView = (TextView) v.findViewById(R.id.textView);

        pbInit = (ProgressBar) v.findViewById(R.id.progressBar4);

        // Drop views from a previously created layout
        rvsView.clear();
        // Order matters: index 0 is series, 1 movies and 2 documentaries, matching tvs below and
        // the switch cases.
        rvsView.add(mRecyclerView);
        rvsView.add(mRecyclerView_1);
        rvsView.add(mRecyclerView_2);

        tvs = new ArrayList<>();
        tvs.add(textView);
        tvs.add(textView_1);
        tvs.add(textView_2);

        // Headers start INVISIBLE, keeping their layout space, until a load decides what to show.
        setVisibility(false);

        setFont();

        // Layout managers are set here once, before any adapter, so recyclerConfigSetter only has
        // to swap adapters.
        recyclerConfig();

        // Cached series or movies skip the network. Cached documentaries alone do not, so a cache
        // holding only documentaries triggers a full load.
        if ((catalogo1 != null && catalogo1.size() > 0) || (catalogo2 != null && catalogo2.size() > 0) ) {
            cargaLigera();
        } else {
            cargarLista(false);
        }
        setRefreshListener();
        return v;
    }

    private void setRefreshListener(){
        mRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                cargarLista(true);
            }

        });
    }

    private void cargaLigera(){
        // Each header is shown with its count even when that count is zero. For example, five
        // cached movies give the movies header "(5)", while an empty series cache gives "(0)" and
        // leaves that recycler without a new adapter.
        for(int i = 0; i< secciones; i++){
            tvs.get(i).setVisibility(View.VISIBLE);
            switch (i){
                case 0:
                    if(catalogo1!=null && catalogo1.size()>0){

                        tvs.get(i).setText(getString(R.string.m_shw)+" ("+ catalogo1.size() +")");
                        recyclerConfigSetter(new MultiViewTypeAdapter((ArrayList<Ficha>) catalogo1,getActivity(),mpd,false,null,null,false,true),i);
                    }else{
                        tvs.get(i).setText(getString(R.string.m_shw)+ " (0)");
                    }
                    break;
                case 1:
                    if(catalogo2!=null && catalogo2.size()>0){
                        tvs.get(i).setText(getString(R.string.m_movie)+" ("+ catalogo2.size() +")");
                        recyclerConfigSetter(new MultiViewTypeAdapter((ArrayList<Ficha>) catalogo2,getActivity(),mpd,false,null,null,false,true),i);
                    }else{
                        tvs.get(i).setText(getString(R.string.m_movie)+ " (0)");
                    }
                    break;
                case 2:
                    if(catalogo3!=null && catalogo3.size()>0){
                        tvs.get(i).setText(getString(R.string.m_docu)+" ("+ catalogo3.size() +")");
                        recyclerConfigSetter(new MultiViewTypeAdapter((ArrayList<Ficha>) catalogo3,getActivity(),mpd,false,null,null,false,true),i);
                    }else{
                        tvs.get(i).setText(getString(R.string.m_docu)+" (0)");
                    }
                    break;
            }

        }
    }

    private void setFont(){
        Fuentes fuentes = new Fuentes(getActivity());
        fuentes.setFonts_tv(textView_1,textView_2,textView);
    }

    private void recyclerConfig(){
        for(int i = 0; i<rvsView.size(); i++){
            LinearLayoutManager manager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL,false);
            rvsView.get(i).setLayoutManager(manager);
            rvsView.get(i).setNestedScrollingEnabled(false);
            rvsView.get(i).setHasFixedSize(true);
            rvsView.get(i).setItemViewCacheSize(20);
            rvsView.get(i).setDrawingCacheEnabled(true);
            rvsView.get(i).setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        }
    }

    /**
     * i selects the section's RecyclerView, from 0 to secciones - 1.
     */
    private void recyclerConfigSetter(MultiViewTypeAdapter ad, int i){
        rvsView.get(i).setAdapter(ad);
    }

    /**
     * Called only with a non-empty misFichas. Each header always shows the filtered count, but an
     * adapter is set and the static list replaced only when the count is above zero. So after a
     * refresh, an empty section keeps its previous adapter and cached list.
     */
    private void setSecciones(){
        for(int i=0; i<secciones; i++){
            switch (i){
                case 0:
                    ArrayList<Ficha> misSeries = Format.filtrarTusSeries(misFichas);
                    tvs.get(i).setText( getString(R.string.m_shw)+" ("+misSeries.size()+")");

                    if(misSeries.size()>0){
                        recyclerConfigSetter(new MultiViewTypeAdapter(misSeries,getActivity(),mpd,false,null,null,false,true),i);
                        catalogo1 = misSeries;
                    }

                    break;
                case 1:
                    ArrayList<Ficha> misPeliculas = Format.filtrarTusPeliculas(misFichas);
                    tvs.get(i).setText( getString(R.string.m_movie)+" ("+misPeliculas.size()+")");

                    if(misPeliculas.size()>0){
                        // The movie list is also kept in defFichas, and its adapter in the adapter
                        // field.
                        defFichas = misPeliculas;
                        adapter = new MultiViewTypeAdapter(defFichas,getActivity(),mpd,false,null,null,false,true);
                        recyclerConfigSetter(adapter,i);
                        catalogo2 = defFichas;

                    }
                    break;
                case 2:
                    ArrayList<Ficha> misDocus = Format.filtrarTusDocumentales(misFichas);
                    tvs.get(i).setText( getString(R.string.m_docu)+" ("+misDocus.size()+")");

                    if(misDocus.size()>0){
                        recyclerConfigSetter(new MultiViewTypeAdapter(misDocus,getActivity(),mpd,false,null,null,false,true),i);
                        catalogo3 = misDocus;
                    }
                    break;
            }

        }

    }

    private void cargar(final Boolean refresh){

        // The user's session id from preferences is part of the path, and at most 40 records are
        // requested.
        String url = server+"://media-app.example/api/v1/get/fichas/API_KEY_PLACEHOLDER/"+Widget.getDataPref(getActivity(),"sid")+"?limit=40";

        OkHttpClient client = new OkHttpClient();

        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();
        okhttp3.Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                if(!refresh){
                    mpd.dismiss();
                }

                Utils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Nothing to show once the fragment has left the screen.
                        if(!isAdded()) return;
                        if(refresh){
                            mRefresh.setRefreshing(false);
                        }

                        Toast.makeText(getActivity(),getString(R.string.ser_conn_err),Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onResponse(okhttp3.Call call, final Response httpResponse) throws IOException {
                if(!refresh){
                    mpd.dismiss();
                }
                // Read fully on the background thread before posting to the UI thread; a read
                // failure is thrown out of onResponse.
                final String response = httpResponse.body().string();

                Utils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Skips all UI work if the fragment was detached during the request.
                        if(!isAdded()) return;
                        if(refresh){
                            mRefresh.setRefreshing(false);
                        }

                        if(response!=null){
                            ObtRecursos obtRecursos = new ObtRecursos();

                            // A server reply containing this expired-session text sends the user
                            // to log in again instead of being parsed.
                            if(response.contains("la sesion esta caducado")){
                                Utils.relogin(getActivity());
                            }else {
                                ArrayList<Ficha> listaFichas = obtRecursos.obtTusFichasJSON(response, 1);
                                // A null result is shown as a connection error. An empty list puts
                                // the no-record text in the first header only, leaving the other
                                // two headers invisible.
                                if (listaFichas != null) {
                                    if (listaFichas.size() > 0) {
                                        for (int i = 0; i < secciones; i++) {
                                            tvs.get(i).setVisibility(View.VISIBLE);
                                        }
                                        misFichas = listaFichas;
                                        setSecciones();
                                    } else {
                                        tvs.get(0).setText(getString(R.string.no_record));
                                        tvs.get(0).setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    Toast.makeText(getActivity(), getString(R.string.ser_conn_err), Toast.LENGTH_LONG).show();
                                }
                            }
                        }else{
                            Toast.makeText(getActivity(), getString(R.string.ser_conn_err), Toast.LENGTH_LONG).show();
                        }
                    }
                });

            }
        });
    }


    /**
     * When refresh is false, the blocking dialog is shown. When it is true, the swipe spinner is
     * the only indicator, and cargar's callbacks stop it.
     */
    private void cargarLista(Boolean refresh){
        if(!refresh){
            mpd.show();
        }
        cargar(refresh);
    }


    /**
     * false uses INVISIBLE rather than GONE, so the headers keep their space.
     */
    private void setVisibility(Boolean b){
        for(TextView mTv: tvs){
            if(b){
                mTv.setVisibility(View.VISIBLE);
            }else{
                mTv.setVisibility(View.INVISIBLE);
            }
        }
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is set only when the host implements the interface; otherwise
        // onButtonPressed does nothing.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the detached host is neither called nor held.
        mListener = null;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dismisses the progress dialog whenever the fragment stops, so it does not stay over
        // another screen.
        mpd.dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(catalogo2!=null) {
            if (cachedAdapter != null) {
                cachedAdapter.notifyDataSetChanged();
            }
        }
    }
    /**
     * Implemented by hosting activities to receive interaction events
     * from this fragment.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
