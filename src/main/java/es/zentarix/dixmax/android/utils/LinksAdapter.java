/*
 * Lists the links of a film or episode and, on a tap, turns the chosen host page into a playable
 * URL and opens the player chosen in settings. A click runs AsyncTaskRunner, which resolves some
 * hosts directly. For the others it starts a resolver on the UI thread and polls the "respurl"
 * pref. startActivityNow then builds the player intent from the ficha list. playLink keeps the
 * last tapped page link so startActivityNow can decide what to store in the "airlink" pref.
 */
package es.zentarix.dixmax.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import es.zentarix.dixmax.android.R;
import es.zentarix.dixmax.android.activities.MoviePlayer;
import es.zentarix.dixmax.android.activities.OfflinePlayer;
import es.zentarix.dixmax.android.activities.VideoPlayerActivity;
import es.zentarix.dixmax.android.models.Enlace;
import es.zentarix.dixmax.android.servers.GamoVideo;
import es.zentarix.dixmax.android.servers.NowVideo;
import es.zentarix.dixmax.android.servers.OpenLoad;
import es.zentarix.dixmax.android.servers.RapidVideo;
import es.zentarix.dixmax.android.servers.StreamAngo;
import es.zentarix.dixmax.android.servers.StreamCloud;
import es.zentarix.dixmax.android.servers.Vidoza;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class LinksAdapter extends RecyclerView.Adapter<LinksAdapter.LinkViewHolder> {

    private ArrayList<Enlace> dataSet;
    private Context mContext;
    /**
     * getItemCount returns this value rather than the list size, so it must not exceed the number
     * of links.
     */
    private int count;
    private MyProgressDialog mpd;
    /**
     * capitulos is passed unchanged to the series players as "episodios".
     */
    private ArrayList<String> capitulos, ficha;
    private String playLink = "";

    /**
     * ficha holds titulo, puntuacion, poster, index, temporada, id, serie, fondo and episodios as
     * ListaEnlaces builds it; an empty index means a movie.
     */
    public LinksAdapter(ArrayList<Enlace> links, Context ctx, int count, MyProgressDialog mpd, ArrayList<String> capitulos, ArrayList<String> ficha) {
        this.dataSet = links;
        this.mContext = ctx;
        this.count = count;
        this.mpd = mpd;
        this.capitulos = capitulos;
        this.ficha = ficha;
    }

    public static class LinkViewHolder extends RecyclerView.ViewHolder {
        TextView mHost, mAudio, mSub, mCalidad, mAutor;

        public LinkViewHolder(View v, Context ctx) {
            super(v);
            mHost = v.findViewById(R.id.link_host);
            mAudio = v.findViewById(R.id.link_audio);
            mSub = v.findViewById(R.id.link_sub);
            mCalidad = v.findViewById(R.id.link_calidad);
            mAutor = v.findViewById(R.id.link_autor);
            // The typeface is set once when the holder is created, so recycled rows keep it.
            new Fuentes(ctx).setFonts_tv(mHost, mAudio, mSub, mCalidad, mAutor);
        }
    }

    @Override
    public LinkViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.link_item, parent, false);
        return new LinkViewHolder(view, mContext);
    }

    @Override
    public void onBindViewHolder(LinkViewHolder holder, int position) {
        final Enlace enlace = dataSet.get(position);
        holder.mHost.setText(enlace.getHost());
        holder.mAudio.setText("Audio: " + enlace.getIdioma());
        holder.mSub.setText("Subtítulos: " + enlace.getSubtitulos());
        holder.mCalidad.setText("Calidad: " + enlace.getCalidad());
        holder.mAutor.setText("Subido por " + enlace.getAutor());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Overwritten on each tap; startActivityNow reads it after the URL has been
                // resolved.
                playLink = enlace.getUrl();
                new AsyncTaskRunner(LinksAdapter.this).execute(playLink);
            }
        });
    }

    @Override
    public int getItemCount() {
        return count;
    }

    private void startActivityNow(String url) {
        boolean serie = !ficha.get(3).equals("");
        Intent intent = null;
        try {
            // "L" opens OfflinePlayer with {url, label}, where a series label is "<series title> -
            // <episode title>". "C" opens the built-in players. Any other value hands the URL to
            // an external player and leaves intent null.
            String player = Widget.getDataPref(mContext, "player");
            if (player.equals("L")) {
                String[] streamInfo = {url, serie ? ficha.get(6) + " - " + ficha.get(0) : ficha.get(6)};
                intent = new Intent(mContext, OfflinePlayer.class);
                intent.putExtra("EXTRA_CODE", streamInfo);
            } else if (player.equals("C")) {
                intent = new Intent(mContext, serie ? VideoPlayerActivity.class : MoviePlayer.class);
            } else {
                Utils.externalPlayer(url, mContext);
            }
        } catch (Exception e) {
            // Any exception here, from reading the pref or starting the external player, falls
            // back to the built-in players.
            intent = new Intent(mContext, serie ? VideoPlayerActivity.class : MoviePlayer.class);
        }

        // The page link, not the resolved URL, is stored for the five listed hosts. Any other host
        // clears "airlink", so an earlier value is not reused.
        String host = Utils.getStreamHost(playLink);
        if (host.equals("streamcloud") || host.equals("openload") || host.equals("streamango") || host.equals("vidoza") || host.equals("gamovideo"))
            Widget.putDataPref(mContext, "airlink", playLink);
        else
            Widget.putDataPref(mContext, "airlink", "");

        // The external player path stops here, after "airlink" has been written.
        if (intent == null) return;
        intent.putExtra("link", url)
                .putExtra("puntuacion", ficha.get(1))
                .putExtra("poster", ficha.get(2))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (serie) {
            // index and temporada arrive 1-based; the players take them 0-based.
            int index = Integer.parseInt(ficha.get(3)) - 1;
            // Example: index "3" and temporada "1" become 2 and 0, sent as ints and again as the
            // strings "0" and "2".
            int temporada = Integer.parseInt(ficha.get(4)) - 1;
            intent.putExtra("titulo", ficha.get(0))
                    .putExtra("showAd", "ad")
                    .putExtra("index", index)
                    .putExtra("temporada", temporada)
                    .putExtra("serieid", ficha.get(5))
                    .putExtra("serietit", ficha.get(6))
                    .putExtra("serieFondo", ficha.get(7))
                    .putExtra("capitulos", Integer.parseInt(ficha.get(8)))
                    .putExtra("episodios", capitulos)
                    .putExtra("season", String.valueOf(temporada))
                    .putExtra("episode", String.valueOf(index));
        } else {
            intent.putExtra("titulo", ficha.get(6))
                    .putExtra("id", ficha.get(5))
                    .putExtra("fondo", ficha.get(7));
        }
        mContext.startActivity(intent);
    }

    /**
     * Resolves a host page link into a playable URL off the main thread, then starts the player.
     * The WebView resolvers report through the "respurl" pref, which is polled for about 10 s.
     */
    private static class AsyncTaskRunner extends AsyncTask<String, Void, String> {

        /**
         * A weak reference keeps a running task from holding the adapter, and its context, alive.
         */
        private WeakReference<LinksAdapter> adapterReference;

        AsyncTaskRunner(LinksAdapter adapter) {
            adapterReference = new WeakReference<>(adapter);
        }

        @Override
        protected void onPreExecute() {
            LinksAdapter adapter = adapterReference.get();
            // Reset before each run so the poll below does not pick up the link from a previous
            // tap.
            Widget.putDataPref(adapter.mContext, "respurl", null);
            if (adapter.mpd != null) adapter.mpd.show();
        }

        @Override
        protected String doInBackground(final String... params) {
            final LinksAdapter adapter = adapterReference.get();
            if (adapter == null) return null;
            try {
                // These four hosts are resolved synchronously on the background thread, and their
                // result is returned as it is.
                final String host = Utils.getStreamHost(params[0]);
                if (host.equals("vidoza")) return Vidoza.getFasterLink(adapter.mpd, params[0]);
                if (host.equals("gamovideo")) return GamoVideo.getFasterLink(adapter.mpd, params[0]);
                if (host.equals("nowvideo")) return NowVideo.getFasterLink(adapter.mpd, params[0]);
                if (host.equals("streamcloud")) return StreamCloud.getFasterStreamCloudUrl(params[0], null, false);
                // A host that no resolver handles gives null, which ends in the error Toast.
                if (!host.equals("streamango") && !host.equals("openload") && !host.equals("rapidvideo")) return null;

                ((Activity) adapter.mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (host.equals("streamango")) new StreamAngo(params[0], adapter.mContext);
                        else if (host.equals("openload")) new OpenLoad(params[0], adapter.mContext, adapter.mpd, false);
                        else new RapidVideo(params[0], adapter.mContext);
                    }
                });
                String resp = "";
                // Checks once a second and stops at the first non-empty value. After 10 checks it
                // returns "", which also shows the error.
                for (int i = 0; i < 10 && resp.isEmpty(); i++) {
                    Thread.sleep(1000);
                    resp = Widget.getDataPref(adapter.mContext, "respurl");
                }
                return resp;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            LinksAdapter adapter = adapterReference.get();
            if (adapter == null) return;
            if (adapter.mpd != null) adapter.mpd.dismiss();
            // null and "" both mean that no playable URL was found.
            if (result == null || result.isEmpty())
                Toast.makeText(adapter.mContext, adapter.mContext.getString(R.string.url_gen_err), Toast.LENGTH_LONG).show();
            else
                adapter.startActivityNow(result);
        }
    }
}
