/*
 * Shows a paged grid of catalogue entries fetched from a remote explore endpoint, with a floating
 * button that either opens a type and genre filter popup or, once the list is scrolled to its end,
 * loads the next page. cargar makes the first request for a filter and stores that filter under
 * the "lfiltro" preference. goNext reads the filter back and asks for the offset held in page,
 * which grows by 40 after each page shown. Both send the request asynchronously, read the body on
 * OkHttp's thread, then on the UI thread parse it, swap in a new adapter and keep the list in the
 * static catalogo. A recreated view redraws from that list without a request.
 */
package es.zentarix.dixmax.android.fragments;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;

import es.zentarix.dixmax.android.R;
import es.zentarix.dixmax.android.data.ObtRecursos;
import es.zentarix.dixmax.android.models.Ficha;
import es.zentarix.dixmax.android.utils.Fuentes;
import es.zentarix.dixmax.android.utils.MultiSpinner;
import es.zentarix.dixmax.android.utils.MultiViewTypeAdapter;
import es.zentarix.dixmax.android.utils.MyProgressDialog;
import es.zentarix.dixmax.android.utils.Utils;
import es.zentarix.dixmax.android.utils.Widget;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The host activity may implement OnFragmentInteractionListener; the fragment also works without
 * it, since the listener is only used when set.
 */
public class CatalogoFragment extends Fragment {
    // TODO: Rename parameter arguments, choose names that match
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Static, so it is shared by every instance of this fragment and outlives the view. It is
     * replaced after each non-empty page, and onCreateView redraws from it without a request when
     * it holds entries.
     */
    private static ArrayList<? extends Ficha> catalogo;

    // TODO: Rename and change types of parameters
    private String mParam1,server="https"; private int page = 40;
    private String mParam2; private MyProgressDialog mpd;
    private OnFragmentInteractionListener mListener;
    private RecyclerView mRecyclerView; private FloatingActionButton mFiltrar;
    /**
     * nexted is the "at the end of the list" flag that canNext returns on API 22 and lower.
     * defFichas is the list last loaded from the network.
     */
    private MultiViewTypeAdapter adapter; private ArrayList<Ficha> defFichas; private Boolean nexted = false;
    /**
     * For pull-to-refresh loads, this layout's spinner is stopped instead of hiding the progress
     * dialog.
     */
    SwipeRefreshLayout mRefresh;

    public CatalogoFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment CatalogoFragment.
     */
    public static CatalogoFragment newInstance(String param1, String param2) {
        // Arguments go in a Bundle so they survive the framework recreating the fragment; onCreate
        // reads them back.
        CatalogoFragment fragment = new CatalogoFragment();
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
            // The list is Parcelable because Ficha is, which lets it be restored in
            // onActivityCreated. Any exception here is swallowed so state saving carries on.
            outState.putParcelableArrayList("catalogo", catalogo);
        }catch (Exception ignored){}
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // onActivityCreated runs after onCreateView, so a list restored here is only drawn on
            // a later view creation. On a first creation savedInstanceState is null, and the
            // exception is caught, leaving catalogo as it was. A bundle without the key sets
            // catalogo to null.
            catalogo = savedInstanceState.getParcelableArrayList("catalogo");
        }catch (Exception ignored){}
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_series, container, false);
        mRefresh = view.findViewById(R.id.refresh);
        mRecyclerView = view.findViewById(R.id.recycler_catalogo);
        mFiltrar = view.findViewById(R.id.filtrar);
        // Switches the button between its filter icon and its next-page arrow.
        // canScrollVertically(1) is false when the grid cannot move further down, meaning the last
        // row is visible.
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView rv, int newState) {
                super.onScrollStateChanged(rv, newState);
                // Reaching the bottom shows the arrow and sets nexted. Any other scroll state
                // clears nexted.
                if (!rv.canScrollVertically(1)) {
                    mFiltrar.setImageResource(R.drawable.ic_keyboard_arrow_right_white_24dp);
                    nexted = true;
                } else {
                    nexted = false;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Once the list can scroll down again, the filter icon comes back. canNext guards
                // this so the image is only reset while the arrow is the one showing.
                if (recyclerView.canScrollVertically(1)) {
                    if (canNext()) {
                        mFiltrar.setImageResource(R.drawable.ic_tune_white_24dp);
                    }
                }
            }
        });

        if(Widget.getDataPref(getActivity(), "http").equals("PML1")){
            server = "https";
        }else {
            server = "https";
        }

        // The dialog cannot be cancelled or touched away, so it stays until the request callbacks
        // hide it through progressBar(false).
        mpd = new MyProgressDialog(getActivity(), R.mipmap.ic_launcher);
        mpd.setCancelable(false);
        mpd.setCanceledOnTouchOutside(false);
        // A cached non-empty list is redrawn at once. Otherwise the first page is fetched with an
        // empty filter, which keeps any stored filter.
        if(catalogo != null && catalogo.size()>0){
            cargaLigera();
        }else {
            cargar("", false);
        }

        mFiltrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same button means "next page" when the arrow is showing and "filter"
                // otherwise; canNext tells the two states apart.
                if(canNext()){
                    goNext();
                }else {
                    showPopupFiltro(view);
                }
            }
        });

        // The tour is added on top of the freshly inflated view before it is returned.
        openTour(view);
        setRefreshListener();
        return view;
    }

    private void setRefreshListener(){
        mRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Passing an empty filter keeps the stored one, and refresh=true shows the swipe
                // spinner instead of the dialog. With a filter stored after one goNext, page is
                // 80, so the refresh asks for start=40 again, which is the page on screen.
                cargar("", true);
            }
        });
    }

    private void openTour(View view){
        // The tour is shown only while the "tour_catalogo" preference is unset or empty. Errors
        // while building it are swallowed so the fragment still opens.
        String ta = Widget.getDataPref(getActivity(), "tour_catalogo");
        if (ta == null || ta.equals("")) {
            try {
                openTourOps(view);
            } catch (Exception ignored) {
            }
        }
    }

    private void openTourOps(View view){
        final ShowcaseView showcase = new ShowcaseView.Builder(getActivity())
                .setTarget(new ViewTarget(view.findViewById(R.id.filtrar)))
                .setContentTitle("TUTORIAL: Filtrar y siguiente")
                .setStyle(R.style.CustomShowcaseTheme)
                .setContentText("Con este boton puedes filtrar el catalogo y si bajas hasta la ultima ficha, el boton se transformara y podras pasar a la pagina siguiente si das click al mismo boton (transformado).")
                .build();
        // The tour's own button hides it and stores a non-empty "tour_catalogo" value, so openTour
        // skips it from then on.
        showcase.overrideButtonClick(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showcase.hide();
                Widget.putDataPref(getActivity(), "tour_catalogo", "v");
            }
        });
    }

    /**
     * Fetches the page at offset page under the stored filter. A non-empty result replaces the
     * grid's contents rather than appending to them. For example, with page at 40 it sends
     * start=40, and on success page becomes 80.
     */
    private void goNext(){
        progressBar(true);
        //get pagina
        String filtro = Widget.getDataPref(getActivity(),"lfiltro");
        final Context ctx = getActivity();
        String st = "&start="+page;

        // The start parameter comes before the stored filter text, which is appended as-is and
        // already begins with "&" when it is not empty.
        String url = server+"://media-catalog.example/api/v1/get/explore/YOUR_API_KEY/"+Widget.getDataPref(ctx,"sid")+"?limit=40&order=2&full=0"+st+filtro;
        OkHttpClient client = new OkHttpClient();
        final Request request = new Request.Builder().url(url).get().build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                Utils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Nothing to show once the fragment has left the screen.
                        if(!isAdded()) return;
                        Toast.makeText(ctx, getString(R.string.ser_conn_err), Toast.LENGTH_LONG).show();
                        progressBar(false);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Reading the body consumes it, so it is read once here before switching to the UI
                // thread. A connection lost while reading it ends as a failure.
                final String json;
                try {
                    json = response.body().string();
                } catch (IOException e) {
                    onFailure(call, e);
                    return;
                }
                Utils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(!isAdded()) return;
                        if (json != null) {
                            progressBar(false);
                            // A response holding this session-expired text triggers a relogin
                            // instead of being parsed, and the grid is left untouched.
                            if (json.contains("la sesion esta caducado")) {
                                //Relogin
                                Utils.relogin(ctx);
                            }else{
                                // A null list gives the connection error toast. An empty list
                                // changes nothing, page included, so the next press asks for the
                                // same offset again.
                                ArrayList<Ficha> lista = new ObtRecursos().obtFichaHomeJSON(json, 1);
                                if (lista != null) {
                                    if (lista.size() > 0) {
                                        // Three columns on phones and four on tablets; a new
                                        // layout manager and adapter are set on each load.
                                        int cols = 3;
                                        if (Utils.isTablet(ctx)) {
                                            cols = 4;
                                        }
                                        defFichas = lista;
                                        GridLayoutManager manager = new GridLayoutManager(ctx, cols);
                                        mRecyclerView.setLayoutManager(manager);
                                        mRecyclerView.setNestedScrollingEnabled(false);
                                        mRecyclerView.setHasFixedSize(true);
                                        mRecyclerView.setItemViewCacheSize(20);
                                        mRecyclerView.setDrawingCacheEnabled(true);
                                        mRecyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
                                        adapter = new MultiViewTypeAdapter(defFichas, ctx, null, false, null, null, false, false);
                                        mRecyclerView.setAdapter(adapter);
                                        // Kept in the static list so a recreated view shows this
                                        // page without a request.
                                        catalogo = defFichas;
                                        // The offset moves on only after a non-empty page has been
                                        // shown.
                                        page = page + 40;
                                    }
                                }else{
                                    Toast.makeText(ctx, getString(R.string.ser_conn_err), Toast.LENGTH_LONG).show();
                                }
                            }
                        } else {
                            Toast.makeText(ctx, getString(R.string.ser_conn_err), Toast.LENGTH_LONG).show();
                            progressBar(false);
                        }
                    }
                });
            }
        });
    }

    /**
     * From API 23 on, the decision comes from the drawable on the button. Sharing the tune icon's
     * ConstantState means the filter icon is showing, so there is no next page, and any other
     * drawable means the arrow is showing. On API 22 and lower the nexted flag set by the scroll
     * listener is used.
     */
    private Boolean canNext(){
        if(Build.VERSION.SDK_INT > 22) {
            if (mFiltrar.getDrawable().getConstantState() ==
                    ContextCompat.getDrawable(getActivity(), R.drawable.ic_tune_white_24dp).getConstantState()) {
                return false;
            }else{
                return true;
            }
        }else{
            return nexted;
        }
    }

    /**
     * Builds a popup with two multi-select spinners, one for types and one for genres. Their
     * labels come from the same string resources that filArrayMaker maps to ids, so both must list
     * the same resources. The choices are only read when the popup's button is pressed.
     */
    public void showPopupFiltro(View anchor) {
        // Inflate the filter popup layout
        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = layoutInflater.inflate(R.layout.popfiltros, null);
        final MultiSpinner mTipo = layout.findViewById(R.id.tipo);
        final MultiSpinner mGenero = layout.findViewById(R.id.genero);
        Button filtrar = layout.findViewById(R.id.btn_filtrar);
        Fuentes fuentes = new Fuentes(getActivity());
        fuentes.setFonts_btn(filtrar);

        List<String> tipo = new ArrayList<>();
        tipo.add(getString(R.string.m_movie));
        tipo.add(getString(R.string.m_shw));
        tipo.add(getString(R.string.m_docu));

        List<String> genero = new ArrayList<>();
        genero.add(getString(R.string.topic_20));
        genero.add(getString(R.string.topic_57));
        genero.add(getString(R.string.topic_386));
        genero.add(getString(R.string.topic_29));
        genero.add(getString(R.string.topic_102));
        genero.add(getString(R.string.topic_41));
        genero.add(getString(R.string.topic_61));
        genero.add(getString(R.string.topic_8));
        genero.add(getString(R.string.topic_4));
        genero.add(getString(R.string.topic_3));
        genero.add(getString(R.string.topic_28));
        genero.add(getString(R.string.topic_60));
        genero.add(getString(R.string.topic_14));
        genero.add(getString(R.string.topic_71));
        genero.add(getString(R.string.topic_25));
        genero.add(getString(R.string.topic_44));
        genero.add(getString(R.string.topic_2));

        // Both listeners are empty. Selections are read with getSelectedItem when the filter
        // button is clicked.
        MultiSpinner.MultiSpinnerListener tipoL = new MultiSpinner.MultiSpinnerListener() {
            @Override
            public void onItemsSelected(boolean[] selected) {
            }
        };

        MultiSpinner.MultiSpinnerListener generoL = new MultiSpinner.MultiSpinnerListener() {
            @Override
            public void onItemsSelected(boolean[] selected) {
            }
        };

        // The second argument is the text filtrarLista compares against to decide that a spinner
        // has nothing chosen.
        mTipo.setItems(tipo, getString(R.string.topic_tipo), tipoL);
        mGenero.setItems(genero, getString(R.string.topic_genero), generoL);

        final PopupWindow popup = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Giving the popup a background drawable together with setOutsideTouchable lets a touch
        // outside it close the popup.
        popup.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPopUp)));
        popup.setOutsideTouchable(true);
        // The popup is placed top-centred at the anchor's bottom edge in screen pixels. It falls
        // back to a drop-down under the anchor when the location is unknown or showing it there
        // throws.
        Rect loc = locateView(anchor);
        if (loc != null) {
            try {
                popup.showAtLocation(anchor, Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, loc.bottom);
            } catch (Exception e) {
                popup.showAsDropDown(anchor);
            }
        } else {
            popup.showAsDropDown(anchor);
        }

        // Close the popup and apply the selected filters when the filter button is clicked.
        filtrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popup.dismiss();
                // filArrayMaker splits these strings on ", ", so each is expected to list the
                // chosen labels joined that way.
                filtrarLista(mTipo.getSelectedItem().toString(), mGenero.getSelectedItem().toString());
            }
        });
    }

    /**
     * Returns the view's bounds in screen coordinates, or null for a null view or one whose
     * location lookup throws.
     */
    public static Rect locateView(View v) {
        int[] loc_int = new int[2];
        if (v == null) return null;
        try {
            v.getLocationOnScreen(loc_int);
        } catch (NullPointerException npe) {
            //Happens when the view doesn't exist on screen anymore.
            return null;
        }
        Rect location = new Rect();
        location.left = loc_int[0];
        location.top = loc_int[1];
        location.right = location.left + v.getWidth();
        location.bottom = location.top + v.getHeight();
        return location;
    }

    /**
     * Sorts the choice into four cases. Both spinners on their default text gives "". Only genres
     * chosen gives "g", only types gives "t", and both gives "d". The chosen labels are then
     * turned into repeated query parameters. For example, choosing only the m_movie label gives
     * "&fichaType[]=2". The "" case reaches the default branch, so no request is made and the
     * stored filter stays as it was.
     */
    private void filtrarLista(String tipo, String genero) {
        // Filtros
        String filtro = "";
        if (tipo.equals(getString(R.string.topic_tipo)) && genero.equals(getString(R.string.topic_genero))) {
            filtro = "";
        } else if (tipo.equals(getString(R.string.topic_tipo)) || genero.equals(getString(R.string.topic_genero))) {
            if (!genero.equals(getString(R.string.topic_genero))) {
                // Filtrar por genero
                filtro = "g";
            } else {
                // Filtrar por tipo
                filtro = "t";
            }
        } else {
            filtro = "d";
        }

        switch (filtro) {
            case "d":
                // Mixto filtrar por tipo y genero
                int idsTipo[] = filArrayMaker(2,tipo);
                StringBuilder url1 = new StringBuilder();
                for(int valor: idsTipo){
                    url1.append("&fichaType[]="+valor);
                }

                int idsGenero[] = filArrayMaker(1,genero);
                StringBuilder url2 = new StringBuilder();
                for(int valor: idsGenero){
                    url2.append("&genres[]="+valor);
                }

                // Type parameters come first, then genre parameters, all in one string handed to
                // cargar as the new filter.
                String key = url1.toString() + url2.toString();
                // If no label matched an id the string is empty, and cargar then keeps the
                // previously stored filter.
                cargar(key, false);
                break;
            case "g":
                // Filtrar por genero
                int idsGenero2[] = filArrayMaker(1,genero);
                StringBuilder url3 = new StringBuilder();
                for(int valor: idsGenero2){
                    url3.append("&genres[]="+valor);
                }

                cargar(url3.toString(), false);
                break;
            case "t":
                // Filtrar por tipo
                int idsTipo2[] = filArrayMaker(2,tipo);
                StringBuilder url4 = new StringBuilder();
                for(int valor: idsTipo2){
                    url4.append("&fichaType[]="+valor);
                }

                cargar(url4.toString(), false);
                break;
            default:
                // Lista no filtrada
                break;
        }
    }

    /**
     * num 1 maps genre labels to the numbers in their resource names. Any other value maps type
     * labels: m_shw to 1, m_movie to 2 and m_docu to 3. Words that match no label are dropped and
     * repeats are kept, in input order. For "X, Y", where only X matches a label, the result has
     * one entry.
     */
    private int[] filArrayMaker(int num, String cadena){
        // The separator is exactly comma plus space, so a label that itself contains ", " would be
        // split and not match.
        String single[] = cadena.split(", ");
        ArrayList<Integer> ids = null;

        if(num==1){
            // 1 = Topicos, 2= Tipos.
            ids = new ArrayList<>();
            String tago20 = getString(R.string.topic_20);
            String tago57= getString(R.string.topic_57);
            String tago386= getString(R.string.topic_386);
            String tago29= getString(R.string.topic_29);
            String tago102= getString(R.string.topic_102);
            String tago41= getString(R.string.topic_41);
            String tago61= getString(R.string.topic_61);
            String tago8= getString(R.string.topic_8);
            String tago4= getString(R.string.topic_4);
            String tago3= getString(R.string.topic_3);
            String tago28= getString(R.string.topic_28);
            String tago60= getString(R.string.topic_60);
            String tago14= getString(R.string.topic_14);
            String tago71= getString(R.string.topic_71);
            String tago25= getString(R.string.topic_25);
            String tago44= getString(R.string.topic_44);
            String tago2= getString(R.string.topic_2);

            // Each word is checked against the labels in turn and adds at most one id.
            for(String word:single){
                if(word.equals(tago57)){
                    ids.add(57);
                }else if (word.equals(tago386)){
                    ids.add(386);
                }else if (word.equals(tago29)){
                    ids.add(29);
                }else if (word.equals(tago102)){
                    ids.add(102);
                }else if (word.equals(tago41)){
                    ids.add(41);
                }else if (word.equals(tago61)){
                    ids.add(61);
                }else if (word.equals(tago8)){
                    ids.add(8);
                }else if (word.equals(tago4)){
                    ids.add(4);
                }else if (word.equals(tago3)){
                    ids.add(3);
                }else if (word.equals(tago28)){
                    ids.add(28);
                }else if (word.equals(tago60)){
                    ids.add(60);
                }else if (word.equals(tago14)){
                    ids.add(14);
                }else if (word.equals(tago71)){
                    ids.add(71);
                }else if (word.equals(tago25)){
                    ids.add(25);
                }else if (word.equals(tago44)){
                    ids.add(44);
                }else if (word.equals(tago2)){
                    ids.add(2);
                }else if (word.equals(tago20)){
                    ids.add(20);
                }
            }

        }else{
            String t_series = getString(R.string.m_shw);
            String t_peliculas = getString(R.string.m_movie);
            String t_documentales = getString(R.string.m_docu);

            ids = new ArrayList<>();
            for(String word: single){
                if(word.equals(t_series)){
                    ids.add(1);
                }else if(word.equals(t_peliculas)){
                    ids.add(2);
                }else if(word.equals(t_documentales)){
                    ids.add(3);
                }
            }
        }

        // The boxed ids are copied into a primitive array of the same length and order.
        int returnable[] = new int[ids.size()];
        int pos = 0;
        for (Integer i : ids){
            returnable[pos] = i.intValue();
            pos++;
        }
        return returnable;
    }

    // TODO: Rename method, update argument and hook method into UI event
    public void onButtonPressed(Uri uri) {
        // Does nothing when the host activity did not implement the listener.
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }


    /**
     * Redraws the cached static list without any request, using the same 3 or 4 column grid as the
     * network loads. The raw cast is needed because catalogo is typed as a wildcard list.
     */
    private void cargaLigera(){
        Context ctx = getActivity();
        int cols = 3;
        if( Utils.isTablet(ctx)) {
            cols=4;
        }
        GridLayoutManager manager = new GridLayoutManager(ctx, cols);
        mRecyclerView.setLayoutManager(manager);
        mRecyclerView.setNestedScrollingEnabled(false);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setItemViewCacheSize(20);
        mRecyclerView.setDrawingCacheEnabled(true);

        MultiViewTypeAdapter adapter = new MultiViewTypeAdapter((ArrayList) catalogo, ctx, null, false, null, null,false, false);
        mRecyclerView.setAdapter(adapter);
    }

    /**
     * Showing is skipped when the dialog is already up, and hiding is a plain dismiss. A null
     * dialog is ignored in both cases.
     */
    private void progressBar(Boolean visible){
        if (visible) {
            if (mpd != null) {
                if(!mpd.isShowing()){
                    mpd.show();
                }
            }
        } else {
            if (mpd != null) {
                mpd.dismiss();
            }
        }
    }

    /**
     * When refresh is true, the dialog is not shown and the callbacks stop the swipe spinner
     * instead.
     */
    private void cargar(String filtro, final Boolean refresh){
        if(!refresh) {
            progressBar(true);
        }
        if(filtro.isEmpty()) filtro="";
        // An empty filter keeps the one stored in lfiltro. goNext reads the filter back from there,
        // so each page request repeats the last applied filter. A new filter starts at its first
        // page.
        if(filtro.isEmpty() && (Widget.getDataPref(getActivity(),"lfiltro") == null || Widget.getDataPref(getActivity(),"lfiltro").isEmpty())){
            // With no new filter and none stored, the preference is written as empty so the read
            // below gets "" and not null.
            Widget.putDataPref(getActivity(),"lfiltro", "");
        }else if(!filtro.isEmpty()){
            Widget.putDataPref(getActivity(),"lfiltro", filtro);
            // A new filter begins at its first page. The request below uses page-40, so page=40
            // gives "&start=0", and goNext then continues from 40.
            page = 40;
        }

        //get pagina
        final String filtro2 = Widget.getDataPref(getActivity(),"lfiltro");
        final Context ctx = getActivity();
        String st = "";
        // Unfiltered loads send no start parameter at all, whatever page holds.
        if(!filtro2.isEmpty()){
            st = "&start="+(page-40);
        }

        String url = server+"://media-catalog.example/api/v1/get/explore/YOUR_API_KEY/"+Widget.getDataPref(ctx,"sid")+"?limit=40&order=2&full=0"+st+filtro2;
        OkHttpClient client = new OkHttpClient();
        final Request request = new Request.Builder().url(url).get().build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                Utils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(!isAdded()) return;
                        Toast.makeText(ctx, getString(R.string.ser_conn_err), Toast.LENGTH_LONG).show();
                        if(!refresh) {
                            progressBar(false);
                        }else{
                            mRefresh.setRefreshing(false);
                        }
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // This runs on OkHttp's background thread. The body is read here, and every view
                // change is posted to the UI thread. A connection lost while reading it ends as a
                // failure.
                final String json;
                try {
                    json = response.body().string();
                } catch (IOException e) {
                    onFailure(call, e);
                    return;
                }
                Utils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(!isAdded()) return;
                        // The dialog or the swipe spinner is stopped before parsing, whichever
                        // this load used.
                        if (json != null) {
                            if(!refresh) {
                                progressBar(false);
                            }else{
                                mRefresh.setRefreshing(false);
                            }
                            if(json.contains("la sesion esta caducado")){
                                //Relogin
                                Utils.relogin(ctx);
                            }else{
                                ArrayList<Ficha> lista = new ObtRecursos().obtFichaHomeJSON(json, 1);

                                // A null list shows the no-results text when a filter was applied
                                // and the connection error otherwise. An empty list leaves the
                                // grid as it was.
                                if(lista != null) {
                                    if (lista.size() > 0) {
                                        int cols = 3;
                                        if (Utils.isTablet(ctx)) {
                                            cols = 4;
                                        }
                                        defFichas = lista;
                                        GridLayoutManager manager = new GridLayoutManager(ctx, cols);
                                        mRecyclerView.setLayoutManager(manager);
                                        mRecyclerView.setNestedScrollingEnabled(false);
                                        mRecyclerView.setHasFixedSize(true);
                                        mRecyclerView.setItemViewCacheSize(20);
                                        mRecyclerView.setDrawingCacheEnabled(true);
                                        mRecyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
                                        adapter = new MultiViewTypeAdapter(defFichas, ctx, null, false, null, null, false,false);
                                        mRecyclerView.setAdapter(adapter);
                                        // page is not changed here. After a first load the next
                                        // goNext uses the offset page already holds, 40 after a
                                        // new filter.
                                        catalogo = defFichas;
                                    }
                                }else{
                                    if(filtro2.isEmpty()) {
                                        Toast.makeText(ctx, getString(R.string.ser_conn_err), Toast.LENGTH_LONG).show();
                                    }else{
                                        Toast.makeText(ctx,getString(R.string.topic_no_res),Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        } else {
                            Toast.makeText(ctx, getString(R.string.ser_conn_err), Toast.LENGTH_LONG).show();
                            if(!refresh) {
                                progressBar(false);
                            }else{
                                mRefresh.setRefreshing(false);
                            }
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The stored filter is cleared each time the fragment is attached, so a new attachment
            // starts unfiltered. Any exception from the write is swallowed.
            Widget.putDataPref(getActivity(), "lfiltro", "");
        }catch (Exception ignored){}
        // The listener is kept only if the host implements the interface; otherwise it stays null.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // The filter is cleared again on detach, so a later attachment does not inherit it.
            // Errors are swallowed, since the host may already be gone.
            Widget.putDataPref(getActivity(), "lfiltro", "");
        }catch (Exception ignored){}
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        // TODO: Update argument type and name
        void onFragmentInteraction(Uri uri);
    }
}
