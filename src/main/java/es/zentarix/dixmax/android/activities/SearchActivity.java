/*
 * Runs a live search: each query text change of three or more characters cancels the request in
 * flight and sends a new OkHttp GET. The response is parsed by ObtRecursos into Ficha items shown
 * in a grid. The searchCall field is shared between the SearchView listener and the network
 * callbacks. Callbacks arrive on a background thread, move to the UI thread, and are dropped
 * unless their Call is still the current searchCall. searchView exists only after
 * onCreateOptionsMenu, so back and home handling rely on the menu having been built.
 */
package es.zentarix.dixmax.android.activities;

import android.app.SearchManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import es.zentarix.dixmax.android.R;
import es.zentarix.dixmax.android.data.ObtRecursos;
import es.zentarix.dixmax.android.models.Ficha;
import es.zentarix.dixmax.android.utils.Fuentes;
import es.zentarix.dixmax.android.utils.MultiViewTypeAdapter;
import es.zentarix.dixmax.android.utils.Utils;
import es.zentarix.dixmax.android.utils.Widget;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class SearchActivity extends AppCompatActivity {
    RecyclerView mRecyclerView;
    ProgressBar mProgress;
    SearchView searchView;
    TextView mText;
    /**
     * URL scheme placed at the front of the request URL in getSearchList.
     */
    String server = "https";
    /**
     * Prompt text shown whenever the query is shorter than three characters.
     */
    String hint;
    private ArrayList<Ficha> defFichas;
    private MultiViewTypeAdapter adapter;
    // The latest search; the answers of earlier ones are dropped.
    private Call searchCall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        hint = getString(R.string.search_hint);
        // The "http" preference is compared here, but both branches set the same scheme.
        if (Widget.getDataPref(this, "http").equals("PML1")) {
            server = "https";
        } else {
            server = "https";
        }
        setActionBar();
        mProgress = (ProgressBar) findViewById(R.id.progressBar12);
        mText = (TextView) findViewById(R.id.textView23);
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_search);
        Fuentes fuentes = new Fuentes(this);
        fuentes.setFonts_tv(mText);
        mText.setText(hint);
        // Starts with the hint visible; the result grid is set up only after the first successful
        // response.
        mText.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        searchView.clearFocus();
        finish();
    }

    private void setActionBar() {
        ActionBar ab = getSupportActionBar();
        ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#000000"));
        ab.setBackgroundDrawable(colorDrawable);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle("");

    }

    /**
     * Changes visibility only when it differs; hiding uses INVISIBLE, so the bar keeps its layout
     * space.
     */
    private void progressBar(Boolean visible) {
        if (visible) {
            if (mProgress.getVisibility() != View.VISIBLE) {
                mProgress.setVisibility(View.VISIBLE);
            }
        } else {
            if (mProgress.getVisibility() == View.VISIBLE) {
                mProgress.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void getSearchList(String query) {
        progressBar(true);
        final Context ctx = this;
        // Uri.encode escapes the query, so "star wars" becomes "star%20wars"; the "sid" preference
        // and a limit of 30 results go into the URL.
        String url = (server + "://api.example/api/v1/get/search/" + "YOUR_API_KEY" + "/" + Widget.getDataPref(this, "sid") + "?limit=30&query=" + Uri.encode(query));
        OkHttpClient okHttpClient = new OkHttpClient();
        Request request = new Request.Builder().url(url).get().build();
        // Stored before enqueue so the callbacks can compare their Call against it; a newer search
        // or a text change replaces it and makes this response stale.
        searchCall = okHttpClient.newCall(request);
        searchCall.enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, IOException e) {
                SearchActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (call != searchCall) return;
                        progressBar(false);
                        Toast.makeText(ctx, getString(R.string.ser_conn_err), Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onResponse(final Call call, Response response) throws IOException {
                // The body is read fully on the OkHttp thread, because the UI thread must not do
                // network I/O and the body can be consumed only once.
                final String respo = response.body().string();
                SearchActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (call != searchCall) return;
                        if (respo != null) {
                            final ObtRecursos obtRecursos = new ObtRecursos();
                            progressBar(false);
                            // A body containing the session-expired text starts a re-login instead
                            // of parsing results.
                            if (respo.contains("la sesion esta caducado")) {
                                Utils.relogin(SearchActivity.this);
                            } else {
                                final ArrayList<Ficha> fichas = obtRecursos.obtFichaHomeJSON(respo, 1);
                                // A null list from the parser leaves the status text and grid
                                // unchanged; only the progress bar is hidden.
                                if (fichas != null) {
                                    if (fichas.size() > 0) {
                                        mText.setText(getString(R.string.total_res_search) + " " + fichas.size());
                                        // For example, 12 results on a phone fill 4 rows of 3; on
                                        // a tablet they fill 3 rows of 4.
                                        int spanCount = 3; // 3 columns
                                        if (Utils.isTablet(ctx)) {
                                            spanCount = 4; // 4 columns
                                        }
                                        defFichas = fichas;
                                        GridLayoutManager gridLayoutManager = new GridLayoutManager(ctx, spanCount);
                                        mRecyclerView.setLayoutManager(gridLayoutManager);
                                        mRecyclerView.setNestedScrollingEnabled(false);
                                        mRecyclerView.setHasFixedSize(true);
                                        mRecyclerView.setItemViewCacheSize(20);
                                        mRecyclerView.setDrawingCacheEnabled(true);
                                        mRecyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
                                        // A new adapter is built for each result list, replacing
                                        // the previous one.
                                        adapter = new MultiViewTypeAdapter(defFichas, ctx, null, true, null, searchView, false, false);
                                        mRecyclerView.setAdapter(adapter);
                                    } else {
                                        mText.setText(getString(R.string.no_results));
                                    }
                                }
                            }
                        } else {
                            Toast.makeText(SearchActivity.this, getString(R.string.ser_conn_err), Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);
        MenuItem searchItem = menu.findItem(R.id.m_search);
        // Expanding the item and turning off iconified mode show the text field as soon as the
        // screen opens.
        searchItem.expandActionView();
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setIconifiedByDefault(false);
        searchView.setQueryHint(getString(R.string.search_));
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the SearchView's default handling; results come
                // only from text changes.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Each change drops the search still under way.
                if (searchCall != null) searchCall.cancel();
                // Cleared even for short input, so a response still on its way is ignored after
                // the text drops below three characters.
                searchCall = null;
                // For example, "ab" shows the hint and hides the grid, while "abc" starts a
                // request.
                if (newText.length() >= 3) {
                    mText.setText(getString(R.string.search_prog) + " '" + newText + "'");
                    mRecyclerView.setVisibility(View.VISIBLE);
                    getSearchList(newText);
                } else {
                    progressBar(false);
                    mRecyclerView.setVisibility(View.INVISIBLE);
                    mText.setText(hint);
                }
                return false;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.m_search:
                // Consumed here, so selecting the search item does nothing more than expanding it.
                return true;

            case android.R.id.home:
                searchView.clearFocus();
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
