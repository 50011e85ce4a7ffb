/*
 * Lets the user submit a streaming link for a movie or a series episode and writes it to Firebase
 * Realtime Database. onCreate reads the title, season, episode data and flags from the intent. A
 * season of "-" marks a movie; otherwise the episode spinner is filled and may be locked. On
 * submit, checkForm handles two kinds of input. A direct URL on one of eight supported hosts is
 * confirmed and then pushed as one link record. Input starting with "@" has its remaining address
 * fetched by a background Jsoup task, and every supported link scraped from that page's tables is
 * pushed.
 */
package es.zentarix.dixmax.android.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import es.zentarix.dixmax.android.R;
import es.zentarix.dixmax.android.models.Enlace;
import es.zentarix.dixmax.android.utils.Format;
import es.zentarix.dixmax.android.utils.MyProgressDialog;
import es.zentarix.dixmax.android.utils.Utils;
import es.zentarix.dixmax.android.utils.Widget;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

public class AgregarEnlace extends AppCompatActivity {

    private EditText mLink;
    private Spinner mIdioma, mCalidad, mSubs, mEpisodio;
    private Button mAgregar;
    private TextView mTxtEpi;

    private FirebaseAuth firebaseAuth;

    private MyProgressDialog mpd;

    /**
     * Short host name that checkForm picks from the URL. Only the no-argument push methods read
     * it, so it must be set before they run.
     */
    private String host;
    /**
     * Author written with each directly added link, read once from the "usr" preference in
     * onCreate.
     */
    private String user;
    /**
     * Values from the intent: id keys the title's database node, temp is the season or "-" for a
     * movie, episodio is the preselected episode as text, and titulo is the display title.
     */
    private String id, temp, episodio, titulo;
    /**
     * Number of entries in the episode spinner; it is 1 when the intent doesn't carry it.
     */
    private int episodios;

    private Boolean isSerie;
    /**
     * When true, the episode is never preselected and the user is only reminded to pick one.
     */
    private Boolean isDirect;
    /**
     * When true, a confirmed direct push also deletes the matching entry under nolinks.
     */
    private Boolean remove;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agregar_enlace);

        id = getIntent().getStringExtra("serieid");
        temp = getIntent().getStringExtra("temporada");
        titulo = getIntent().getStringExtra("titulo");
        remove = getIntent().getBooleanExtra("remove", false);
        episodio = getIntent().getStringExtra("episodio");
        episodios = getIntent().getIntExtra("episodios", 1);
        isDirect = getIntent().getBooleanExtra("directo", false);

        user = Widget.getDataPref(this, "usr");

        mLink = findViewById(R.id.tv_tip);
        mIdioma = findViewById(R.id.spn_lang);
        mCalidad = findViewById(R.id.spn_cal);
        mSubs = findViewById(R.id.spn_subs);
        mEpisodio = findViewById(R.id.spn_cap);
        mAgregar = findViewById(R.id.btn_publicar_cas);
        mTxtEpi = findViewById(R.id.textView41);

        // Every series-specific branch later reads this flag, so it must be set before
        // setSpinnerList and before any push.
        isSerie = !temp.equals("-");

        setActionBar();

        // The progress dialog can be cancelled with back but not by touching outside it.
        mpd = new MyProgressDialog(this, R.mipmap.ic_launcher);
        mpd.setCancelable(true);
        mpd.setCanceledOnTouchOutside(false);

        firebaseAuth = FirebaseAuth.getInstance();

        // Must run after isSerie is set, because that flag decides whether the episode spinner is
        // shown.
        setSpinnerList();

        mAgregar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkForm();
            }
        });
    }


    /**
     * Builds the labels "1" to episodios; for example, episodios = 3 gives {"1","2","3"}. The
     * selected label is what the series paths append to "ep" in the database key.
     */
    private String[] generateEpis() {
        String[] items = new String[episodios];
        for (int i = 0; i < episodios; i++) {
            items[i] = (i + 1) + "";
        }
        return items;
    }

    /**
     * Reminder dialog that can only be closed with its OK button.
     */
    private void showRequest() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Recuerda que debes especificar el episodio!");
        builder.setCancelable(false);
        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog msg = builder.create();
        msg.show();
    }

    private void setSpinnerList() {

        if (isSerie) {
            mTxtEpi.setVisibility(View.VISIBLE);
            mEpisodio.setVisibility(View.VISIBLE);

            ArrayAdapter<String> adapterEpisodio = new ArrayAdapter<>(this, R.layout.spinner_item, generateEpis());
            mEpisodio.setAdapter(adapterEpisodio);

            // The intent's episode is selected and locked only when it fits the list. With
            // episodios = 10, episodio "4" selects position 3 and disables the spinner. Episodio
            // "12" leaves it free and shows the reminder. episodio must parse as an integer on
            // this path.
            if (!isDirect) {
                int episodeCount = adapterEpisodio.getCount();
                int requestedEpisode = Integer.parseInt(episodio);

                if (requestedEpisode <= episodeCount) {
                    mEpisodio.setSelection(adapterEpisodio.getPosition(episodio));
                    mEpisodio.setEnabled(false);
                } else {
                    showRequest();
                }
            } else {
                showRequest();
            }
        } else {
            mTxtEpi.setVisibility(View.INVISIBLE);
            mEpisodio.setVisibility(View.INVISIBLE);
        }

        // The selected text of each spinner is stored verbatim as the audio, calidad and sub
        // values.
        String idioma[] = {"Castellano", "Español latino", "Inglés", "Otros"};
        ArrayAdapter<String> adapterIdioma = new ArrayAdapter<>(this, R.layout.spinner_item, idioma);
        mIdioma.setAdapter(adapterIdioma);

        String calidad[] = {"HD", "HQ", "Otros"};
        ArrayAdapter<String> adapterCalidad = new ArrayAdapter<>(this, R.layout.spinner_item, calidad);
        mCalidad.setAdapter(adapterCalidad);

        String subs[] = {"Sin subtitulos", "Castellano", "Español latino", "Inglés", "Otros"};
        ArrayAdapter<String> adapterSubs = new ArrayAdapter<>(this, R.layout.spinner_item, subs);
        mSubs.setAdapter(adapterSubs);
    }


    /**
     * Logs one contribution under aportes/<user>/<new push key> with the current time from
     * Format.getCurrTime, a label and a device identifier. ANDROID_ID is used, with the Wi-Fi MAC
     * address as the fallback if reading it throws. For a series the label is season x episode -
     * title: temp "2", episode "5" and titulo "Foo" give "2x5 - Foo". For a movie the label is the
     * title alone.
     */
    private void firmar() {
        String android_id;
        try {
            android_id = Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            WifiInfo wInfo = wifiManager.getConnectionInfo();
            android_id = wInfo.getMacAddress();
        }

        String usuario = Widget.getDataPref(this, "usr");
        String fecha = Format.getCurrTime();

        String label;

        if (isSerie) {
            label = temp + "x" + mEpisodio.getSelectedItem().toString() + " - " + titulo;
        } else {
            label = titulo;
        }

        // push() makes a new unique child, so each call adds an entry rather than overwriting one.
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference().child("aportes").child(usuario).push();

        ref.child("fecha").setValue(fecha);
        ref.child("aporte").setValue(label);
        ref.child("device").setValue(android_id);
    }

    /**
     * Writes one scraped link under series/<id>/temp<season>/ep<selected episode>/enlaces with a
     * fresh push key. For example, season "1" and episode "3" give series/<id>/temp1/ep3/enlaces.
     * Fields come from the Enlace, except that the episode comes from the spinner and sonido is
     * always "-".
     */
    private void processToPushSeries(Enlace enlace) {
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference().child("series").child(id).child("temp" + temp).child("ep" + mEpisodio.getSelectedItem().toString()).child("enlaces").push();

        ref.child("audio").setValue(enlace.getIdioma());
        ref.child("autor").setValue(enlace.getAutor());
        ref.child("calidad").setValue(enlace.getCalidad());
        ref.child("host").setValue(enlace.getHost());
        ref.child("link").setValue(enlace.getUrl());
        ref.child("sonido").setValue("-");
        ref.child("sub").setValue(enlace.getSubtitulos());
    }

    /**
     * Movie counterpart: writes the scraped link under peliculas/<id>/enlaces with a fresh push
     * key.
     */
    private void processToPushPelis(Enlace enlace) {
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference().child("peliculas").child(id).child("enlaces").push();

        ref.child("audio").setValue(enlace.getIdioma());
        ref.child("autor").setValue(enlace.getAutor());
        ref.child("calidad").setValue(enlace.getCalidad());
        ref.child("host").setValue(enlace.getHost());
        ref.child("link").setValue(enlace.getUrl());
        ref.child("sonido").setValue("-");
        ref.child("sub").setValue(enlace.getSubtitulos());
    }

    /**
     * Same series path as the Enlace overload, but the values come from the form: the spinners,
     * the trimmed link, the host set by checkForm, and user.
     */
    private void processToPushSeries() {
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference().child("series").child(id).child("temp" + temp).child("ep" + mEpisodio.getSelectedItem().toString()).child("enlaces").push();

        ref.child("audio").setValue(mIdioma.getSelectedItem().toString());
        ref.child("autor").setValue(user);
        ref.child("calidad").setValue(mCalidad.getSelectedItem().toString());
        ref.child("host").setValue(host);
        ref.child("link").setValue(mLink.getText().toString().trim());
        ref.child("sonido").setValue("-");
        ref.child("sub").setValue(mSubs.getSelectedItem().toString());
    }

    /**
     * Movie counterpart of the form-based push, writing under peliculas/<id>/enlaces.
     */
    private void processToPushPelis() {
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference().child("peliculas").child(id).child("enlaces").push();

        ref.child("audio").setValue(mIdioma.getSelectedItem().toString());
        ref.child("autor").setValue(user);
        ref.child("calidad").setValue(mCalidad.getSelectedItem().toString());
        ref.child("host").setValue(host);
        ref.child("link").setValue(mLink.getText().toString().trim());
        ref.child("sonido").setValue("-");
        ref.child("sub").setValue(mSubs.getSelectedItem().toString());
    }

    /**
     * Empty input only shows a toast. Input starting with "@" goes to the scraping task. Any other
     * input must start with "http" and contain one of eight host domains. These are tested in
     * order, so the first match sets host; a link on openload.co sets "openload". A match opens
     * the confirmation dialog, while no match or a missing http prefix shows an error toast.
     */
    private void checkForm() {

        String link = mLink.getText().toString().trim();

        if (link.isEmpty()) {
            Toast.makeText(this, "Campos vacios", Toast.LENGTH_LONG).show();
        } else {
            // The link is non-empty here, so taking its first character can't fail.
            if (link.substring(0, 1).equals("@")) {
                addFromExternalPepe();
            } else {
                if (link.startsWith("http")) {
                    if (!link.contains("streamcloud.eu")) {
                        if (!link.contains("openload.co")) {
                            if (!link.contains("gamovideo.com")) {
                                if (!link.contains("rapidvideo.com")) {
                                    if (!link.contains("streamango.com")) {
                                        if (!link.contains("vidoza.net")) {
                                            if (!link.contains("nowvideo.sx")) {
                                                if (!link.contains("tvad.me")) {
                                                    Toast.makeText(this, "Error: Solo se puede agregar enlaces de los servidores soportados!", Toast.LENGTH_LONG).show();
                                                } else {
                                                    host = "tvad";
                                                    showRequestAdd();
                                                }
                                            } else {
                                                host = "nowvideo";
                                                showRequestAdd();
                                            }
                                        } else {
                                            host = "vidoza";
                                            showRequestAdd();
                                        }
                                    } else {
                                        host = "streamango";
                                        showRequestAdd();
                                    }
                                } else {
                                    host = "rapidvideo";
                                    showRequestAdd();
                                }
                            } else {
                                host = "gamovideo";
                                showRequestAdd();
                            }
                        } else {
                            host = "openload";
                            showRequestAdd();
                        }
                    } else {
                        host = "streamcloud";
                        showRequestAdd();
                    }

                } else {
                    Toast.makeText(this, "El formato del enlace es incorrecto. (Debe ser como aparece en el cuadro)", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private void addFromExternalPepe() {
        startTask();
    }

    /**
     * Deletes nolinks/<series|peliculas>/<key>, with spaces in the title turned into underscores.
     * For a series the key is built from temp, episodio, id and titulo: temp "1", episodio "2", id
     * "77" and titulo "Mi Serie" give "1x2-77-Mi_Serie". For a movie the same title gives
     * "77-Mi_Serie". The series key uses the intent's episode, not the spinner's.
     */
    private void removeLinkSol() {
        String tb;
        String id_key;

        if (isSerie) {
            tb = "series";
            id_key = temp + "x" + episodio + "-" + id + "-" + titulo.replace(' ', '_');
        } else {
            tb = "peliculas";
            id_key = id + "-" + titulo.replace(' ', '_');
        }

        FirebaseDatabase.getInstance().getReference().child("nolinks").child(tb).child(id_key).removeValue();
    }

    /**
     * Confirmation dialog. The AGREGAR button is wired as the negative button and performs the
     * push; CANCELAR closes the activity without writing anything.
     */
    private void showRequestAdd() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Ten en cuenta que si agregas enlaces erroneos o falsos se inhabilitara tu cuenta.");
        builder.setCancelable(false);
        builder.setNegativeButton("AGREGAR", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // setValue returns without waiting for the server, so the progress dialog is shown
                // and dismissed within this same click.
                mpd.show();

                if (isSerie) {
                    processToPushSeries();
                } else {
                    processToPushPelis();
                }
                mpd.dismiss();
                if (remove) {
                    removeLinkSol();
                }
                // The contribution entry is logged after the push and the optional removal, and
                // then the activity closes.
                firmar();
                Toast.makeText(AgregarEnlace.this, "Enlace agregado!", Toast.LENGTH_LONG).show();
                AgregarEnlace.this.finish();
            }
        });
        builder.setPositiveButton("CANCELAR", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                AgregarEnlace.this.finish();
            }
        });
        AlertDialog msg = builder.create();
        msg.show();
    }


    /**
     * Black action bar with an up arrow, titled with the intent's title.
     */
    private void setActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#000000")));
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(titulo);
    }

    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * The up arrow closes the activity instead of navigating to a parent screen.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return(super.onOptionsItemSelected(item));
    }


    /**
     * Same host list as checkForm, but as one boolean test used for scraped links. A vidoza.net
     * address starting with "http" passes; the same address with an "ftp" scheme doesn't.
     */
    private static boolean esEnlaceSoportado(String link) {
        return link.startsWith("http") && (link.contains("streamcloud.eu")
                || link.contains("openload.co")
                || link.contains("gamovideo.com")
                || link.contains("rapidvideo.com")
                || link.contains("streamango.com")
                || link.contains("vidoza.net")
                || link.contains("nowvideo.sx")
                || link.contains("tvad.me"));
    }

    private void startTask() {
        new AsyncRunner(this).execute();
    }

    /**
     * Fetches the page named after the "@" off the main thread. Back on the main thread, it turns
     * the page's tables into links and pushes them.
     */
    private static class AsyncRunner extends AsyncTask<Void, Void, Document> {

        /**
         * Holding only a weak reference lets the activity be collected while a slow fetch is still
         * running.
         */
        private WeakReference<AgregarEnlace> activityReference;

        // only retain a weak reference to the activity
        AsyncRunner(AgregarEnlace context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        protected Document doInBackground(Void... params) {
            Document html = null;
            try {
                // Drops the leading "@", so "@" followed by an address fetches that address.
                String url = activityReference.get().mLink.getText().toString().substring(1);
                // 90000 ms is a 90 s connect/read limit. A page that can't be read, or an address
                // that isn't one, leaves html null, so onPostExecute reports a connection error.
                html = Jsoup.connect(url).timeout(90000).parser(Parser.htmlParser()).get();
            } catch (IOException | IllegalArgumentException e) {
            }
            return html;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the progress dialog, which is dismissed at the end of onPostExecute.
            activityReference.get().mpd.show();
        }

        @Override
        protected void onPostExecute(Document html) {
            // The activity may have been closed and collected during the fetch.
            AgregarEnlace activity = activityReference.get();
            if (activity == null) return;

            // Pages whose text lacks "videos", or that have no #test element, produce no links.
            if (html != null && html.toString().contains("videos")) {
                Element sec = html.getElementById("test");
                Elements table = sec != null ? sec.select("table") : new Elements();

                ArrayList<Enlace> enlaces = new ArrayList<>();
                for (int i = 0; i < table.size(); i++) {
                    // The first table, at index 0, is never read; only the later tables are.
                    if (i > 0) {
                        // A table without a row, cell or anchor, without a second <b>, or with a
                        // data-bind of fewer than three parts holds no link and is skipped.
                        try {
                            Element content = table.get(i);
                            // The candidate link is the third comma-separated part of the
                            // data-bind attribute on the anchors in the first cell of the first
                            // row.
                            String link = content.getElementsByTag("tr").get(0).getElementsByTag("td").get(0).getElementsByTag("a").attr("data-bind").split(",")[2];

                            String url2;

                            // A part without "http" yields no link for this table.
                            if (link.contains("http")) {
                                url2 = link;
                            } else {
                                url2 = null;
                            }

                            if (url2 != null) {

                                // The language is the text of the second <b>, and the subtitles
                                // are the text of the second cell of the first row. The host name
                                // comes from Utils.getStreamHost.
                                String lang2 = content.getElementsByTag("b").get(1).text().trim();
                                String host2 = Utils.getStreamHost(url2);
                                String subs2 = content.getElementsByTag("tr").get(0).getElementsByTag("td").get(1).text();
                                String user2 = Widget.getDataPref(activity, "usr");
                                // Quotes and spaces are stripped before the host check; a part
                                // such as ' a b' becomes ab.
                                url2 = url2.replaceAll("'", "").replaceAll(" ", "");

                                if (esEnlaceSoportado(url2)) {
                                    enlaces.add(new Enlace(host2, lang2, "", url2, 0, 0, 0, user2, subs2, ""));
                                }

                            }
                        } catch (IndexOutOfBoundsException e) {
                        }
                    }
                }

                // Every collected link is pushed here without confirmation. No contribution entry
                // is logged, and the activity stays open.
                for (Enlace enlace : enlaces) {
                    if (activity.isSerie) {
                        activity.processToPushSeries(enlace);
                    } else {
                        activity.processToPushPelis(enlace);
                    }
                }
            } else if (html == null) {
                Toast.makeText(activity, activity.getString(R.string.ser_conn_err), Toast.LENGTH_LONG).show();
            }
            activity.mpd.dismiss();
        }
    }
}
