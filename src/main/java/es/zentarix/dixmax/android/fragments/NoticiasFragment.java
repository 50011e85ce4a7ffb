/*
 * Shows a news list fetched as an XML feed, converted to JSON and parsed into Noticia items for a
 * vertical RecyclerView. The parsed list is kept in a static field, so a later view creation in
 * the same process shows it at once through cargar instead of fetching again. Otherwise
 * prepareData fetches it behind a blocking progress dialog. Pull-to-refresh reruns prepareData in
 * refresh mode, where the swipe spinner replaces the dialog. Results arrive on an OkHttp
 * background thread, and all view work is posted to the UI thread and skipped once the fragment is
 * no longer added.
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
import android.widget.Toast;

import es.zentarix.dixmax.android.R;
import es.zentarix.dixmax.android.data.ObtRecursos;
import es.zentarix.dixmax.android.models.Noticia;
import es.zentarix.dixmax.android.utils.MyProgressDialog;
import es.zentarix.dixmax.android.utils.NewsAdapter;
import es.zentarix.dixmax.android.utils.Utils;
import es.zentarix.dixmax.android.utils.Widget;

import fr.arnaudguyon.xmltojsonlib.XmlToJson;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * A simple {@link Fragment} subclass that shows a news list.
 * Activities that contain this fragment may implement the
 * {@link NoticiasFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link NoticiasFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class NoticiasFragment extends Fragment {
    /**
     * Bundle keys for the two optional string arguments, read back in onCreate.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;
    private NewsAdapter mAdapter;
    private ArrayList<Noticia> news;
    private RecyclerView recyclerView;
    private MyProgressDialog mpd;
    private String server = "https";
    SwipeRefreshLayout mRefresh;

    /**
     * Static, so it is shared by every instance and survives view and fragment recreation within
     * the process. It is only replaced after a fetch returns at least one item.
     */
    private static ArrayList<? extends Noticia> catalogo;

    public NoticiasFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment NoticiasFragment.
     */
    public static NoticiasFragment newInstance(String param1, String param2) {
        NoticiasFragment fragment = new NoticiasFragment();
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rv = inflater.inflate(R.layout.fragment_noticias, container, false);

        mRefresh = rv.findViewById(R.id.refresh);

        recyclerView = rv.findViewById(R.id.news_recycler);

        // Tuned for a list inside a scrolling parent: nested scrolling is off, the size is fixed,
        // and up to 20 off-screen item views are kept ready for reuse.
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        Widget.getDataPref(getActivity(),"http").equals("PML1");
        server = "https";


        // The user cannot dismiss this dialog; after a first load only the network callbacks
        // dismiss it.
        mpd = new MyProgressDialog(getActivity(), R.mipmap.ic_launcher);
        mpd.setCanceledOnTouchOutside(false);
        mpd.setCancelable(false);

        // A non-empty cached list skips the network, while an empty or null one triggers a full
        // load with the dialog.
        if (catalogo != null && catalogo.size() > 0) {
            cargar();
        } else {
            prepareData(false);
        }

        setRefreshListener();
        return rv;
    }

    private void setRefreshListener(){
        mRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                prepareData(true);
            }

        });
    }

    private void cargar(){
        // Builds the adapter straight from the cached list, with no progress dialog passed in.
        mAdapter = new NewsAdapter((ArrayList<Noticia>) catalogo, getContext(), catalogo.size(),null);
        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
            // Saves the shared list into the state bundle, which requires Noticia items to be
            // Parcelable.
            outState.putParcelableArrayList("catalogo", catalogo);
        }catch (Exception e){

        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // Runs after onCreateView, so a list restored here is used by the next view creation, not
        // the current one. With no saved state the bundle is null, the lookup throws, and the
        // existing static list is left as it is.
        super.onActivityCreated(savedInstanceState);
        try {
            catalogo = savedInstanceState.getParcelableArrayList("catalogo");
        }catch (Exception e){

        }
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * When refresh is true (the swipe gesture), no dialog is shown and the callback stops the
     * swipe spinner. When it is false, the dialog is shown and the callback dismisses it on
     * success or failure.
     */
    private void prepareData(final Boolean refresh) {
        if(!refresh){
            mpd.show();
        }

        String url = "https://elpais.com/tag/rss/cine/a/";

        // A new client is built for each call, and enqueue runs the request asynchronously.
        OkHttpClient client = new OkHttpClient();

        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();
        okhttp3.Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                // The dialog is dismissed from the background callback before the UI work is
                // posted.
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
                // The body is read fully here on the background thread before switching threads.
                // An IOException while reading is thrown out of onResponse.
                final String response = httpResponse.body().string();

                Utils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The fragment may have been detached while the request ran, and getString
                        // and getActivity below need it attached.
                        if(!isAdded()) return;

                        if(refresh){
                            mRefresh.setRefreshing(false);
                        }
                        if(response!=null){
                            // The feed is XML and is converted to JSON before ObtRecursos parses
                            // it into news items.
                            XmlToJson xmlToJson = new XmlToJson.Builder(response).build();
                            ArrayList<Noticia> n = new ObtRecursos().obtDatosJSONNews(xmlToJson.toJson(), 1);

                            // A null result from the parser is shown as a connection error and an
                            // empty list as no news. Only a non-empty list replaces the adapter
                            // and the shared cache.
                            if (n!=null) {
                                if (n.size() > 0) {
                                    news= n;
                                    mAdapter = new NewsAdapter(news,getActivity(),n.size(),mpd);
                                    LinearLayoutManager manager = new LinearLayoutManager(getActivity());
                                    recyclerView.setLayoutManager(manager);
                                    recyclerView.setAdapter(mAdapter);

                                    catalogo = news;
                                } else {
                                    Toast.makeText(getActivity(),getString(R.string.news_empty), Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(getActivity(),getString(R.string.ser_conn_err), Toast.LENGTH_LONG).show();
                            }
                        }else{
                            Toast.makeText(getActivity(),getString(R.string.ser_conn_err),Toast.LENGTH_LONG).show();
                        }

                    }
                });

            }
        });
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

    /**
     * Implemented by hosting activities to receive interaction events
     * from this fragment.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
