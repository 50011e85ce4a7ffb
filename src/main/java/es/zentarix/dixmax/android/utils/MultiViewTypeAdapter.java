/*
 * Binds a mixed list of Ficha rows to a RecyclerView: type 0 draws a title poster with rating and
 * resume bar, type 1 an episode card with play and download icons, and type 2 an ad layout.
 * Tapping a title fetches its details and opens a detail screen. A movie with a saved position, or
 * an episode's play or download icon, instead fetches links through getEnlaces, picks one in
 * getMejorEnlace, records it in getUrl and resolves it in AsyncTaskRunner, whose onPostExecute
 * starts a player or calls download. Fields such as stream, posicion, poster, id, capep and
 * itemMenu carry each click's state to that callback.
 */
package es.zentarix.dixmax.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.squareup.picasso.Picasso;

import es.zentarix.dixmax.android.R;
import es.zentarix.dixmax.android.activities.FichaNoSerie;
import es.zentarix.dixmax.android.activities.OfflinePlayer;
import es.zentarix.dixmax.android.activities.ListaEnlaces;
import es.zentarix.dixmax.android.activities.MoviePlayer;
import es.zentarix.dixmax.android.activities.VideoPlayerActivity;
import es.zentarix.dixmax.android.data.ObtRecursos;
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

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * The adapter keeps one set of request fields rather than one per row, so a second play or
 * download tap made before the first resolution finishes overwrites the values that the first
 * onPostExecute will read.
 */
public class MultiViewTypeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{

    /**
     * Indexed by getItemViewType, onBindViewHolder and getItemCount, so every lookup sees the same
     * list; removeItem shrinks it in place, and each entry's getType must be 0, 1 or 2 for a
     * holder to be created.
     */
    public ArrayList<Ficha> dataSet;
    public Context mContext;
    /**
     * Shared progress dialog from the caller: shown before links are fetched, dismissed in the
     * getEnlaces callbacks, shown again by AsyncTaskRunner.onPreExecute, and handed to some link
     * resolvers.
     */
    MyProgressDialog mdp;
    public String poster;
    public String puntuacion;
    public ImageView itemMenu;
    /**
     * Handle of the last download started by download(); fileExists uses it to remove that
     * download's entry when the matching file is deleted.
     */
    DownloadManagerFile dwId;
    /**
     * Name built in download() in the same pattern as fileExists builds its file name, so the two
     * can be compared with equals.
     */
    String dwName;
    /**
     * Season and zero-padded episode label set in getUrl, for example season 2 episode 5 gives
     * "2x05" and episode 12 gives "2x12"; passed to Utils.downloadFile and used in dwName.
     */
    public String capep;
    /**
     * Text after the last dot of the resolved link, for example a link ending in "video.mp4" gives
     * "mp4"; with no dot lastIndexOf returns -1 and the whole link is kept.
     */
    public String dExtension;
    /**
     * Resolved direct URL, set in onPostExecute just before download() reads it.
     */
    public String dLink;
    /**
     * Title id, set by the movie-resume click and by getUrl; sent as the "id" extra and used in
     * download naming.
     */
    public String id;
    /**
     * Set only by the movie-resume branch of the poster click; when non-null, onPostExecute opens
     * startActivityNowContinue instead of startActivityNow.
     */
    public String posicion;
    public String fondo;
    /**
     * Set in getUrl as "series (episode)"; download() replaces its spaces with hyphens before use.
     */
    public String dTitle;
    /**
     * When finishme is true, getSerieInfo finishes the hosting activity before opening a movie
     * detail screen; when seguirViendo is true, each title row shows its remove button.
     */
    Boolean finishme, seguirViendo;
    /**
     * Taken once from dataSet in the constructor; removals do not change it.
     */
    int total_types;
    /**
     * Passed unchanged into the ListaEnlaces and episode player intents.
     */
    ArrayList<String> episodios;
    /**
     * When not null, getSerieInfo clears its focus and finishes the hosting activity before
     * opening the detail screen.
     */
    SearchView searchView;
    /**
     * stream is true for a play request and false for a download and is read in onPostExecute to
     * choose between the two; sinEnlaces marks a request that found no link and makes
     * onPostExecute show the url_empty toast.
     */
    private Boolean stream, sinEnlaces = false;
    /**
     * Unresolved link chosen by getMejorEnlace; its host decides whether the player launchers
     * store it under "airlink".
     */
    private String playLink = "";
    /**
     * When true, FichaViewHolder applies its fonts to the rating and remove labels.
     */
    Boolean home = false;

    /**
     * Created in mostrar and set back to null by each of its listener callbacks.
     */
    private InterstitialAd mInterstitialAd;
    private AdRequest adRequest;

    /**
     * Scheme placed at the start of every API URL built here.
     */
    public String server = "https";

    /**
     * Clears the stored "airlink" and "isrunnec" values so they start empty for this adapter. Both
     * branches of the "http" check assign "https", so server ends up "https" whatever that value
     * is.
     */
    public MultiViewTypeAdapter(ArrayList<Ficha> data, Context context, MyProgressDialog mpdi, Boolean finishme, ArrayList<String> episodios, SearchView searchView, Boolean seguir, Boolean home)
    {
        this.mContext = context;
        Widget.putDataPref(mContext, "airlink", "");
        this.dataSet = data;
        total_types = dataSet.size();
        this.mdp = mpdi;
        this.finishme = finishme;
        this.seguirViendo = seguir;
        this.episodios = episodios;
        this.searchView = searchView;

        String serverString = Widget.getDataPref(mContext, "http");
        if(serverString.equals("PML1"))
        {
            serverString = "https";
        } else
        {
            serverString = "https";
        }
        server = serverString;
        this.home = home;
        Widget.putDataPref(mContext, "isrunnec", "");
    }


    /**
     * Shows the bar and play overlay only for a movie with a saved position: the maximum is the
     * duration and the progress the position, both parsed as integers, so a duration of "7200"
     * with position "1800" fills a quarter. Non-numeric text makes Integer.parseInt throw.
     */
    public void setProgress(ProgressBar progress, Ficha fichaItem, ImageView imageView)
    {
        if(fichaItem.getPosicion() != null && !fichaItem.getSerie())
        {
            imageView.setVisibility(View.VISIBLE);
            progress.setMax(Integer.parseInt(fichaItem.getTheDuracion()));
            progress.setProgress(Integer.parseInt(fichaItem.getPosicion()));
            progress.setVisibility(View.VISIBLE);
        } else
        {
            // Both views are reset here because recycled holders may still show a previous row's
            // bar; INVISIBLE keeps their space so every row keeps the same layout.
            imageView.setVisibility(View.INVISIBLE);
            progress.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Caches the views of the title row layout so prepareFicha can bind them without looking them
     * up again.
     */
    public static class FichaViewHolder extends RecyclerView.ViewHolder
    {
        ImageView mFicha, mPlay;
        TextView mValoracion, mRemove;
        View mView;
        ProgressBar mProgress;

        public FichaViewHolder(View itemView, final Context mContext, Boolean home)
        {
            super(itemView);
            this.mView = itemView;
            this.mFicha = (ImageView) itemView.findViewById(R.id.imgFicha);
            this.mPlay = (ImageView) itemView.findViewById(R.id.img_play_con);
            this.mValoracion = (TextView) itemView.findViewById(R.id.textView22);
            this.mRemove = (TextView) itemView.findViewById(R.id.textView36);
            this.mProgress = (ProgressBar) itemView.findViewById(R.id.progressBar3);

            // mContext is cast to Activity, so the adapter must be built with an Activity context;
            // called from onCreateViewHolder on the UI thread, runOnUiThread runs the font setup
            // at once.
            if(home)
            {
                ((Activity) mContext).runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        new Fuentes(mContext).setFonts_tv(mRemove, mValoracion);
                    }
                });
            }

        }

    }

    /**
     * Caches the views of the ad row layout; rating and description are never looked up and stay
     * null, and onBindViewHolder does not bind this holder.
     */
    public static class AdViewHolder extends RecyclerView.ViewHolder
    {
        TextView textView, rating, description;
        Button button;
        ImageView imageView;
        RelativeLayout click;
        LinearLayout adChoice;
        View mView;

        public AdViewHolder(View itemView, Context mContext)
        {
            super(itemView);

            this.mView = itemView;
            this.imageView = (ImageView) itemView.findViewById(R.id.na_icon);
            this.textView = (TextView) itemView.findViewById(R.id.na_title);
            this.button = (Button) itemView.findViewById(R.id.ad_action);
            this.click = (RelativeLayout) itemView.findViewById(R.id.na_ad);
            this.adChoice = (LinearLayout) itemView.findViewById(R.id.ad_choices_container);
        }
    }

    /**
     * Caches the views of an episode card; mDownProgress is never looked up and stays null.
     */
    public static class SeasonViewHolder extends RecyclerView.ViewHolder
    {
        TextView mTitulo, mCapitulo, mEstreno;
        ImageView mPlay, mDownload;
        ProgressBar mProgress, mDownProgress;
        View mView;
        RelativeLayout mRelative;


        public SeasonViewHolder(View v, final Context ctx)
        {
            super(v);
            this.mView = v;

            this.mTitulo = (TextView) itemView.findViewById(R.id.textView5);
            this.mCapitulo = (TextView) itemView.findViewById(R.id.textView3);
            this.mEstreno = (TextView) itemView.findViewById(R.id.mEstreno);
            this.mDownload = (ImageView) itemView.findViewById(R.id.imageView2);
            this.mPlay = (ImageView) itemView.findViewById(R.id.imageView3);
            this.mProgress = (ProgressBar) itemView.findViewById(R.id.progressBar);
            this.mRelative = (RelativeLayout) itemView.findViewById(R.id.click_me);

            ((Activity) ctx).runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Runs on every holder creation, as SeasonViewHolder has no home flag, and
                    // needs an Activity context like FichaViewHolder.
                    new Fuentes(ctx).setFonts_tv(mTitulo, mCapitulo, mEstreno);
                }
            });
        }

    }

    /**
     * viewType comes from getItemViewType; for any value other than 0, 1 or 2 no case matches and
     * null is returned, so every Ficha in dataSet needs a known type.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = null;
        RecyclerView.ViewHolder viewHolder = null;
        switch(viewType)
        {
            case 0:
                // Inflating with the parent but attachToRoot false gives the row the parent's
                // layout params while leaving RecyclerView to attach it.
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ficha_simple_item, parent, false);
                viewHolder = new FichaViewHolder(view, mContext, home);

                break;
            case 1:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cap_card, parent, false);
                viewHolder = new SeasonViewHolder(view, mContext);
                break;
            case 2:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.native_ad_ficha, parent, false);
                viewHolder = new AdViewHolder(view, mContext);
                break;
        }
        return viewHolder;
    }

    /**
     * Passes types 0, 1 and 2 through unchanged and maps anything else to -1, which
     * onCreateViewHolder does not handle.
     */
    @Override
    public int getItemViewType(int position)
    {
        switch(dataSet.get(position).getType())
        {
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 2;
            default:
                return -1;
        }
    }

    /**
     * Only title and episode rows are bound; ad rows keep their inflated content, and a null entry
     * is skipped. The casts rely on getItemViewType and onCreateViewHolder having paired each type
     * with its holder class.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int listPosition)
    {
        final Ficha object = dataSet.get(listPosition);
        if(object != null)
        {
            switch(object.getType())
            {
                case 0:
                    prepareFicha(object, (FichaViewHolder) holder);
                    break;
                case 1:
                    prepareSeason(object, (SeasonViewHolder) holder);
                    break;
            }
        }
    }

    /**
     * Deletes the title from the user's "pelis" or "series" node, keyed by the "usr" value, and
     * then removes the row locally without waiting for the database write. Any exception,
     * including a bad position, shows the p_err toast.
     */
    private void removeItem(int position, Ficha ficha)
    {
        try
        {
            String node = "pelis";
            if(ficha.getSerie())
                node = "series";

            DatabaseReference myRef = FirebaseDatabase.getInstance().getReference();
            DatabaseReference users = myRef.child("users").child(Widget.getDataPref(mContext, "usr")).child(node);

            users.child(ficha.getId()).removeValue();

            // The position comes from getAdapterPosition at click time; if it is -1 because the
            // row is already leaving the list, remove throws and the catch handles it.
            dataSet.remove(position);
            notifyItemRemoved(position);
            // Rebinds the rows from the removed index on so their positions refresh; removing
            // index 2 from six rows leaves five and rebinds from index 2.
            notifyItemRangeChanged(position, dataSet.size());
        } catch(Exception e)
        {
            Toast.makeText(mContext, mContext.getString(R.string.p_err), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Binds a title row. Picasso loads the poster with the launcher icon as placeholder and as
     * error image, so a missing or failed URL still shows an image.
     */
    private void prepareFicha(final Ficha object, final FichaViewHolder holder)
    {
        Picasso.with(mContext)
                .load(object.getPoster()) // url
                .placeholder(R.mipmap.ic_launcher)
                .error(R.mipmap.ic_launcher) // en caso de error
                .into(holder.mFicha);


        // A one-character rating gains ".0", so "7" becomes "7.0"; "-" and longer values such as
        // "7.5" stay as they are. getPuntuacion must not be null.
        String puntos = object.getPuntuacion();
        if(puntos.length() == 1 && !puntos.equals("-"))
            puntos = puntos + ".0";

        holder.mValoracion.setText(puntos);
        setProgress(holder.mProgress, object, holder.mPlay);

        // Both visibility branches are set on every bind because recycled holders may carry the
        // other state.
        if(seguirViendo)
        {
            holder.mRemove.setVisibility(View.VISIBLE);
            holder.mRemove.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Reads the position when clicked, not the bind-time index, because earlier
                    // removals shift rows after binding.
                    removeItem(holder.getAdapterPosition(), object);
                }
            });

        } else
        {
            holder.mRemove.setVisibility(View.INVISIBLE);
        }

        // Chooses the series or movie popup from the serie flag; returning true consumes the long
        // press so the click listener does not fire as well.
        holder.mFicha.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View view)
            {
                if(object.getSerie())
                    showPopupSerie(view, object);
                else
                    showPopupMovie(view, object);
                return true;
            }
        });

        holder.mFicha.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A series, or a movie with no saved position, opens the detail screen through
                // getSerieInfo; a movie with a position sets posicion and stream so the resolved
                // link resumes playback through startActivityNowContinue.
                if(object.getPosicion() == null || object.getSerie())
                {
                    poster = object.getPoster();
                    puntuacion = object.getPuntuacion();
                    fondo = object.getFondo();
                    getSerieInfo(object);
                } else
                {
                    posicion = object.getPosicion();
                    id = object.getId();
                    poster = object.getPoster();
                    puntuacion = object.getPuntuacion();
                    fondo = object.getFondo();
                    stream = true;
                    getEnlaces(object);

                }

            }
        });
    }


    /**
     * Only shows a message; nothing is written.
     */
    private void addNewLink(Ficha object)
    {
        Toast.makeText(mContext, "Solo puedes agregar enlaces desde catalog.example", Toast.LENGTH_LONG).show();
    }

    /**
     * Writes a link request under nolinks/series. For season 2, episode 5, id "123" and title "My
     * Show" the key is "2x5-123-My_Show"; a repeat request for the same episode rewrites the same
     * node rather than adding one.
     */
    private void processToSolSeries(final Ficha object)
    {

        String id = object.getTemporada() + "x" + object.getCapitulo() + "-" + object.getId();
        id += "-" + object.getTitulo().replace(' ', '_');

        DatabaseReference myRef = FirebaseDatabase.getInstance().getReference();
        DatabaseReference pushedPostRef = myRef.child("nolinks").child("series").child(id);
        pushedPostRef.child("usuario").setValue(Widget.getDataPref(mContext, "usr"));
        pushedPostRef.child("fecha").setValue(Format.getCurrTime());
        pushedPostRef.child("lang").setValue(Widget.getDataPref(mContext, "lang"));
    }

    /**
     * Same as processToSolSeries under nolinks/peliculas, keyed by id and title only, for example
     * "123-My_Movie".
     */
    private void processToSolPelis(final Ficha object)
    {
        String id = object.getId();

        id += "-" + object.getTitulo().replace(' ', '_');

        DatabaseReference myRef = FirebaseDatabase.getInstance().getReference();
        DatabaseReference pushedPostRef = myRef.child("nolinks").child("peliculas").child(id);
        pushedPostRef.child("usuario").setValue(Widget.getDataPref(mContext, "usr"));
        pushedPostRef.child("fecha").setValue(Format.getCurrTime());
        pushedPostRef.child("lang").setValue(Widget.getDataPref(mContext, "lang"));
    }

    /**
     * Confirmation that cannot be dismissed by back or an outside tap; only OK closes it.
     */
    private void showRequestV2()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage("Hemos recibido tu solicitud de enlace. Ten en cuenta que por el exceso de solicitudes que recibimos podemos tardar hasta un maximo de 48 horas en agregar el enlace. Si pasado ese tiempo no se agrega el enlace es porque no esta disponible en castellano.");
        builder.setCancelable(false);
        builder.setNegativeButton("OK", new
                DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.dismiss();
                    }

                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Builds an interstitial ad with the unit id stored under "id_int" and shows it as soon as it
     * loads. Each callback sets the field back to null, so one load shows the ad at most once and
     * leaves nothing held afterwards.
     */
    public void mostrar()
    {
        String id = Widget.getDataPref(mContext, "id_int");

        mInterstitialAd = new InterstitialAd(mContext);
        mInterstitialAd.setAdUnitId(id);
        adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
        mInterstitialAd.setAdListener(new AdListener()
        {
            @Override
            public void onAdClosed()
            {
                // Code to be executed when the interstitial ad is closed.
                mInterstitialAd = null;
            }

            @Override
            public void onAdLoaded()
            {
                if(mInterstitialAd != null)
                {
                    mInterstitialAd.show();
                }
                mInterstitialAd = null;
            }


            @Override
            public void onAdFailedToLoad(int errorCode)
            {
                mInterstitialAd = null;
            }
        });

    }

    /**
     * SOLICITAR writes the request under the series or movie node, chosen by the serie flag, and
     * then shows the follow-up notice; CANCELAR only closes. mostrar runs right after the dialog
     * appears, so an ad loads whichever button is chosen.
     */
    private void showRequestSol(final Ficha object)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage("Antes de solicitar un enlace asegurate de que has comprobado la lista de enlaces manualmente.");
        builder.setCancelable(false);
        builder.setNegativeButton("SOLICITAR", new
                DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.dismiss();

                        if(object.getSerie())
                            processToSolSeries(object);
                        else
                            processToSolPelis(object);

                        showRequestV2();

                    }

                });
        builder.setPositiveButton("CANCELAR", new
                DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();

        mostrar();
    }

    /**
     * Cancelable "no links" dialog: the negative button leads to showRequestSol and the positive
     * one to addNewLink. sinEnlaces is set before the dialog shows.
     */
    private void showRequest(final Ficha object)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage("Enlaces no disponibles. Para cancelar toca la pantalla o pulsa el boton atras.");
        builder.setCancelable(true);
        builder.setNegativeButton("SOLICITAR ENLACE", new
                DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.dismiss();

                        showRequestSol(object);


                    }

                });
        builder.setPositiveButton(mContext.getString(R.string.m_add).toUpperCase(), new
                DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.dismiss();
                        addNewLink(object);
                    }
                });
        sinEnlaces = true;
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Popup with pending and favorite entries; the entry matching the stored mark is drawn in the
     * button colour. Choices are sent to marcarFicha as "2" and "3".
     */
    public void showPopupMovie(View anchorView, final Ficha object)
    {
        View popupView = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.popmenumovie, null);

        final TextView mPendiente = (TextView) popupView.findViewById(R.id.pen);
        final TextView mFavorita = (TextView) popupView.findViewById(R.id.fav);

        if(object.getMarcado() != null)
        {
            if(object.getMarcado().equals("pending"))
            {
                mPendiente.setTextColor(ContextCompat.getColor(mContext, R.color.colorButton));
            } else if(object.getMarcado().equals("favorite"))
            {
                mFavorita.setTextColor(ContextCompat.getColor(mContext, R.color.colorButton));
            }
        }

        Fuentes fuentes = new Fuentes(mContext);
        fuentes.setFonts_tv(mPendiente, mFavorita);

        final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        popupWindow.setBackgroundDrawable(new ColorDrawable(mContext.getResources().getColor(R.color.colorPopUp)));
        popupWindow.setOutsideTouchable(true);


        mPendiente.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                popupWindow.dismiss();

                marcarFicha("2", mPendiente, object);
            }
        });
        mFavorita.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                popupWindow.dismiss();

                marcarFicha("3", mFavorita, object);
            }
        });

        // getLocationOnScreen fills the anchor's top-left x and y, so the popup opens over the
        // poster at that point; if showing there throws, it drops down below the anchor instead.
        try
        {
            int[] positions = new int[2];
            anchorView.getLocationOnScreen(positions);

            popupWindow.showAtLocation(anchorView, Gravity.START | Gravity.TOP, positions[0], positions[1]);
        } catch(Exception e)
        {
            popupWindow.showAsDropDown(anchorView);
        }
    }

    /**
     * Series version of showPopupMovie with an extra following entry, sent as "1"; the stored
     * marks "following", "pending" and "favorite" each colour their own entry.
     */
    public void showPopupSerie(View anchorView, final Ficha object)
    {
        View popupView = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.popmenu, null);

        final TextView mSiguiendo = (TextView) popupView.findViewById(R.id.seg);
        final TextView mPendiente = (TextView) popupView.findViewById(R.id.pen);
        final TextView mFavorita = (TextView) popupView.findViewById(R.id.fav);

        if(object.getMarcado() != null)
        {
            if(object.getMarcado().equals("following"))
            {
                mSiguiendo.setTextColor(ContextCompat.getColor(mContext, R.color.colorButton));
            } else if(object.getMarcado().equals("pending"))
            {
                mPendiente.setTextColor(ContextCompat.getColor(mContext, R.color.colorButton));
            } else if(object.getMarcado().equals("favorite"))
            {
                mFavorita.setTextColor(ContextCompat.getColor(mContext, R.color.colorButton));
            }
        }

        Fuentes fuentes = new Fuentes(mContext);
        fuentes.setFonts_tv(mPendiente, mFavorita, mSiguiendo);

        final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        popupWindow.setBackgroundDrawable(new ColorDrawable(mContext.getResources().getColor(R.color.colorPopUp)));
        popupWindow.setOutsideTouchable(true);


        mSiguiendo.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                popupWindow.dismiss();

                marcarFicha("1", mSiguiendo, object);

            }
        });
        mPendiente.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                popupWindow.dismiss();

                marcarFicha("2", mPendiente, object);


            }
        });
        mFavorita.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                popupWindow.dismiss();

                marcarFicha("3", mFavorita, object);
            }
        });
        try
        {
            int[] positions = new int[2];
            anchorView.getLocationOnScreen(positions);

            popupWindow.showAtLocation(anchorView, Gravity.START | Gravity.TOP, positions[0], positions[1]);
        } catch(Exception e)
        {
            popupWindow.showAsDropDown(anchorView);
        }
    }

    /**
     * Translates the popup code into the API mark: "1" stays "1", "2" becomes "4", "3" becomes
     * "2", and anything else defaults to "4". Type is "0" for a movie and "1" for a series, so
     * marking a series as favorite ends the URL with "/1?mark=2".
     */
    private void marcarFicha(final String marcado, final TextView item, final Ficha object)
    {
        String mark = "4";

        if(marcado.equals("1"))
            mark = "1";
        else if(marcado.equals("2"))
            mark = "4";
        else if(marcado.equals("3"))
            mark = "2";

        String tipo = "0";

        if(object.getSerie())
            tipo = "1";

        String addUrl = "/" + tipo + "?mark=" + mark;

        String url = server + "://catalog.example/api/v1/get/ficha/mark/API_KEY_PLACEHOLDER/" + Widget.getDataPref(mContext, "sid") + "/" + object.getId() + addUrl;
        OkHttpClient client = new OkHttpClient();

        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        client.newCall(request).enqueue(new Callback()
        {

            @Override
            public void onFailure(Call call, IOException e)
            {
                // OkHttp runs enqueue callbacks on a background thread, so the toast is posted to
                // the UI thread.
                Utils.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Toast.makeText(mContext, mContext.getString(R.string.ser_conn_err), Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException
            {
                final String myResponse = response.body().string();

                Utils.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if(myResponse != null)
                        {
                            // The expired-session text is checked before parsing, so such replies
                            // go to Utils.relogin and never reach the JSON code.
                            if(myResponse.contains("la sesion esta caducado"))
                            {
                                Utils.relogin(mContext);
                            } else
                            {

                                // cad is the word stored on the Ficha and compared later by the
                                // popups when colouring entries.
                                String cad = "";
                                if(marcado.equals("1"))
                                    cad = "following";
                                else if(marcado.equals("2"))
                                    cad = "pending";
                                else if(marcado.equals("3"))
                                    cad = "favorite";

                                try
                                {
                                    final JSONObject res = new JSONObject(myResponse);
                                    // A "result" of 1 colours the entry and stores the new mark;
                                    // any other value restores the text colour and clears the
                                    // mark. Parsing errors are ignored and leave the popup entry
                                    // and the Ficha as they were.
                                    int result = Integer.parseInt(res.getString("result"));

                                    if(result == 1)
                                    {
                                        item.setTextColor(ContextCompat.getColor(mContext, R.color.colorButton));
                                        object.setMarcado(cad);
                                    } else
                                    {
                                        item.setTextColor(ContextCompat.getColor(mContext, R.color.colorText));
                                        object.setMarcado("");
                                    }
                                } catch(Exception e)
                                {

                                }
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Shows a blocking progress dialog, requests the title's episode data with type "0" or "1",
     * parses it with obtFichaInfoJSON and opens the series or movie detail activity. Description,
     * dates, cast and seasons come from the first parsed entry, while title, poster and rating
     * come from the tapped row.
     */
    private void getSerieInfo(final Ficha object)
    {
        final MyProgressDialog mpd = new MyProgressDialog(mContext, R.mipmap.ic_launcher);
        mpd.setCancelable(false);
        mpd.setCanceledOnTouchOutside(false);
        mpd.show();

        String tipo = "0";

        if(object.getSerie())
            tipo = "1";

        String url = server + "://catalog.example/api/v1/get/episodes/API_KEY_PLACEHOLDER/" + Widget.getDataPref(mContext, "sid") + "/" + object.getId() + "/" + tipo;
        OkHttpClient client = new OkHttpClient();

        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        client.newCall(request).enqueue(new Callback()
        {

            @Override
            public void onFailure(Call call, IOException e)
            {

                // Both callbacks dismiss the dialog first, so it never stays up after a reply or
                // failure.
                mpd.dismiss();

                Utils.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Toast.makeText(mContext, mContext.getString(R.string.ser_conn_err), Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException
            {
                mpd.dismiss();

                final String myResponse = response.body().string();

                Utils.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if(myResponse != null)
                        {
                            ObtRecursos obt = new ObtRecursos();
                            if(myResponse.contains("la sesion esta caducado"))
                            {
                                Utils.relogin(mContext);
                            } else
                            {
                                ArrayList<Ficha> fichas = obt.obtFichaInfoJSON(myResponse, 1);

                                // A null or empty parse result is reported as a connection error.
                                if(fichas != null && fichas.size() > 0)
                                {
                                    Intent intent;

                                    // The target activity follows the fetched entry's serie flag,
                                    // not the row's.
                                    if(fichas.get(0).getSerie())
                                        intent = new Intent(mContext, es.zentarix.dixmax.android.activities.Ficha.class);
                                    else
                                        intent = new Intent(mContext, FichaNoSerie.class);
                                    intent.putExtra("id", object.getId());
                                    intent.putExtra("titulo", object.getTitulo());

                                    intent.putExtra("showAd", "ad");
                                    intent.putExtra("descripcion", fichas.get(0).getDescripcion());
                                    intent.putExtra("fondo", fichas.get(0).getFondo());
                                    intent.putExtra("fecha", fichas.get(0).getFecha());
                                    intent.putExtra("creador", fichas.get(0).getCreador());
                                    intent.putExtra("actores", fichas.get(0).getActores());
                                    intent.putExtra("poster", object.getPoster());
                                    intent.putExtra("duracion", String.valueOf(fichas.get(0).getDuracion()));
                                    intent.putExtra("pais", fichas.get(0).getPais());
                                    intent.putExtra("serie", fichas.get(0).getSerie());
                                    intent.putExtra("puntuacion", object.getPuntuacion());
                                    intent.putExtra("temporadas", fichas.get(0).getTemporadas());
                                    intent.putExtra("emision", fichas.get(0).getEmision());
                                    // Quality extra is 480 for a series and 720 otherwise.
                                    intent.putExtra("calidad", fichas.get(0).getSerie() ? 480 : 720);
                                    intent.putExtra("temporada", 0);
                                    // FLAG_ACTIVITY_NEW_TASK allows startActivity to be called
                                    // from a Context that is not an Activity.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                    // finish only schedules the activity's end, so the detail
                                    // screen below still starts. Movies finish the host when
                                    // finishme is set, and any title finishes it when a search
                                    // view was given.
                                    if(!fichas.get(0).getSerie() && finishme)
                                        ((Activity) mContext).finish();

                                    if(searchView != null)
                                    {
                                        searchView.clearFocus();
                                        ((Activity) mContext).finish();
                                    }
                                    mContext.startActivity(intent);
                                } else
                                    Toast.makeText(mContext, mContext.getString(R.string.ser_conn_err), Toast.LENGTH_LONG).show();
                            }
                        } else
                        {
                            Toast.makeText(mContext, mContext.getString(R.string.ser_conn_err), Toast.LENGTH_LONG).show();
                        }
                    }
                });


            }
        });
    }


    /**
     * Opens the link list for one episode; index and temporada travel as strings, and "episodios"
     * is the row count of dataSet, which includes every row in the list.
     */
    private void startListActivity(Ficha object)
    {
        mContext.startActivity(new Intent(mContext, ListaEnlaces.class)
                .putExtra("titulo", object.getTitCap())
                .putExtra("capitulos", episodios)
                .putExtra("showAd", "ad")
                .putExtra("puntuacion", object.getPuntuacion())
                .putExtra("fondo", object.getFondo())
                .putExtra("poster", object.getPoster())

                .putExtra("index", String.valueOf(object.getCapitulo()))
                .putExtra("temporada", String.valueOf(object.getTempCap()))
                .putExtra("serieid", object.getId())
                .putExtra("serietit", object.getTitulo()) // Titulo serie, no capitulo
                .putExtra("episodios", String.valueOf(dataSet.size()))
                .putExtra("capitulo", object.getIdCap()) // Id capitulo

                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Binds an episode card: number, title, release text and the seen marker, which shows only
     * when getVisto is true.
     */
    private void prepareSeason(final Ficha object, final SeasonViewHolder holder)
    {

        holder.mCapitulo.setText(String.valueOf(object.getCapitulo()));
        holder.mTitulo.setText(object.getTitCap());

        holder.mEstreno.setText("" + object.getEstreno());

        if(object.getVisto())
            holder.mProgress.setVisibility(View.VISIBLE);
        else
            holder.mProgress.setVisibility(View.INVISIBLE);


        // These shared fields are overwritten on every bind, so a later play request sends the
        // poster and rating of the most recently bound episode row.
        poster = object.getPoster();
        puntuacion = object.getPuntuacion();

        // The seen marker and the whole card both open the link list for this episode.
        holder.mProgress.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                startListActivity(object);
            }
        });


        holder.mRelative.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                startListActivity(object);
            }
        });

        holder.mPlay.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // stream is set before the fetch so onPostExecute plays the result instead of
                // downloading it.
                mdp.show();
                stream = true;
                getEnlaces(object);
            }
        });

        // Sets the download icon on each bind, since recycled holders may carry another row's
        // icon.
        fileExists(object, holder);
    }

    /**
     * Builds the name a download of this episode would have. For id "55", season 1, episode 3,
     * show "My Show" and title "Pilot: Part", spaces become hyphens, ch is "1x03" and removing
     * colons gives "55@1x03 _ My-Show-(Pilot-Part)".
     */
    private void fileExists(final Ficha object, final SeasonViewHolder holder)
    {

        String capitulo = object.getTitCap();
        capitulo = capitulo.replace(' ', '-');
        String show = object.getTitulo();
        show = show.replace(' ', '-');
        // Pads episodes below 10 to two digits, so 3 gives "03" while 12 stays "12".
        String ch = object.getTempCap() + "x" + (object.getCapitulo() > 9 ? object.getCapitulo() : ("0" + object.getCapitulo()));
        final String name = (object.getId() + "@" + ch + " _ " + show + "-(" + capitulo + ")").replaceAll(":", "");

        final File file = new File(mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/" + name);

        // The icon reflects whether the file exists at bind time: a cloud when missing, a check
        // mark when present.
        if(!file.exists())
            holder.mDownload.setBackgroundResource(R.drawable.ic_cloud_download_white_36dp);
        else
            holder.mDownload.setBackgroundResource(R.drawable.ic_check_circle_white_36dp);


        holder.mDownload.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {

                // Existence is checked again on each click, because the file may have been
                // downloaded or deleted since the row was bound.
                if(!file.exists())
                {
                    // Marks a download request and records this row's icon, so download() updates
                    // the icon of the row that was tapped.
                    stream = false;
                    itemMenu = holder.mDownload;

                    if(mdp != null && !mdp.isShowing())
                        mdp.show();

                    getEnlaces(object);

                } else
                {
                    // Deleting the file also removes its download entry. dwId holds only the most
                    // recent download started from this adapter, so it is removed only when it is
                    // this file's (dwName).
                    final boolean deleted = deleteFile(mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/" + name, 1);

                    // The icon goes back to the cloud only when the delete succeeded; otherwise
                    // the check mark stays.
                    if(deleted)
                    {
                        holder.mDownload.setBackgroundResource(R.drawable.ic_cloud_download_white_36dp);
                        try
                        {
                            if(dwId != null && name.equals(dwName))
                                dwId.getDownloadManager().remove(dwId.getDownloadReference());
                        } catch(Exception e)
                        {
                            Toast.makeText(mContext, mContext.getString(R.string.p_err), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        });


    }

    /**
     * Returns File.delete's result; a missing file, a failed delete or any exception gives false.
     */
    private Boolean deleteFile(String route, int type)
    {
        Boolean deleted = false;

        try
        {
            File fdelete = new File(route);
            deleted = fdelete.delete();
        } catch(Exception e)
        {
        }


        return deleted;
    }


    /**
     * Does nothing when no download icon has been recorded yet.
     */
    private void setItemMenu(int resource)
    {
        if(itemMenu != null)
            itemMenu.setBackgroundResource(resource);


    }

    /**
     * Reads dLink, dTitle, id and capep set earlier by getUrl and onPostExecute. "My Show (Pilot)"
     * becomes "My-Show-(Pilot)", and with id "55" and capep "1x03" dwName is "55@1x03 _
     * My-Show-(Pilot)", the same pattern fileExists builds.
     */
    private void download()
    {
        dTitle = dTitle.replace(' ', '-');
        try
        {
            dwId = Utils.downloadFile(dLink, (Activity) mContext, dTitle, id, capep, 1);
            dwName = (id + "@" + capep + " _ " + dTitle).replaceAll(":", "");

            ((Activity) mContext).runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // A null handle means the download could not be started: the icon reverts and
                    // a generic error toast shows.
                    if(dwId != null)
                    {
                        // A reference of -1 leads to the no_storage dialog and a cloud icon; any
                        // other reference means the download was queued, so the row shows the
                        // check mark.
                        if(dwId.getDownloadReference() == -1)
                        {
                            setItemMenu(R.drawable.ic_cloud_download_white_36dp);
                            showResult(mContext.getString(R.string.no_storage));
                        } else
                        {
                            setItemMenu(R.drawable.ic_check_circle_white_36dp);
                            Toast.makeText(mContext, mContext.getString(R.string.down_prog), Toast.LENGTH_LONG).show();
                        }
                    } else
                    {
                        setItemMenu(R.drawable.ic_cloud_download_white_36dp);
                        Toast.makeText(mContext, mContext.getString(R.string.p_err), Toast.LENGTH_LONG).show();
                    }
                }
            });


        } catch(Exception e)
        {
            Toast.makeText(mContext, mContext.getString(R.string.p_err), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows a message that only its OK button can close.
     */
    private void showResult(String message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setNegativeButton("OK", new
                DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * Picks a link in three steps. With language "es" and default host "h1", links [en/h1, es/h2,
     * es/h1] give es/h1; with no es/h1 the first es link wins, here es/h2; with no es link the
     * first link of the list. The list must not be empty.
     */
    private String getMejorEnlace(ArrayList<Enlace> lista, String lang)
    {
        ArrayList<Enlace> linksLang = new ArrayList<Enlace>();

        String dServer = Widget.getDataPref(mContext, "defserver");

        for(int i = 0; i < lista.size(); i++)
        {
            if(lista.get(i).getIdioma().equals(lang) && lista.get(i).getHost().equals(dServer))
                linksLang.add(lista.get(i));
        }

        // The second loop runs only when the first found nothing, so linksLang is empty when it
        // starts.
        if(linksLang.size() == 0)
        {

            for(int i = 0; i < lista.size(); i++)
            {
                if(lista.get(i).getIdioma().equals(lang))
                    linksLang.add(lista.get(i));
            }
            if(linksLang.size() == 0)
            {

                return lista.get(0).getUrl();
            } else
            {

                return linksLang.get(0).getUrl();
            }
        }


        return linksLang.get(0).getUrl();
    }

    /**
     * Movie-resume variant of startActivityNow. It only reads positions 0 and 1 of the resolved
     * list and passes the movie's own id instead of the episode fields.
     */
    private void startActivityNowContinue(ArrayList<String> link)
    {
        Class aClass = null;

        Intent intent;

        // Player "L" opens OfflinePlayer, "C" opens MoviePlayer, and any other value hands the URL
        // to an external player with no intent. If this block throws, MoviePlayer is used.
        String player = Widget.getDataPref(mContext, "player");
        try
        {

            if(player.equals("L"))
            {
                String[] streamInfo = {link.get(0), link.get(1)};

                aClass = OfflinePlayer.class;
                intent = new Intent(mContext, aClass);
                intent.putExtra("EXTRA_CODE", streamInfo);
            } else if(player.equals("C"))
            {
                aClass = MoviePlayer.class;
                intent = new Intent(mContext, aClass);
            } else
            {
                aClass = null;
                intent = null;
                Utils.externalPlayer(link.get(0), mContext);
            }

        } catch(Exception e)
        {
            aClass = MoviePlayer.class;
            intent = new Intent(mContext, aClass);
        }

        // The host of the original page link, not of the resolved URL, decides whether "airlink"
        // keeps playLink; for every other host it is cleared.
        String host = Utils.getStreamHost(playLink);

        if(host.equals("streamcloud") || host.equals("openload") || host.equals("streamango") || host.equals("vidoza") || host.equals("gamovideo"))
            Widget.putDataPref(mContext, "airlink", playLink);
        else
            Widget.putDataPref(mContext, "airlink", "");

        // No intent exists when an external player was used, so no extras are sent and no activity
        // starts here.
        if(intent != null)
        {
            intent.putExtra("titulo", link.get(1));
            intent.putExtra("link", link.get(0));
            intent.putExtra("puntuacion", puntuacion);

            intent.putExtra("poster", poster);
            intent.putExtra("id", id);

            intent.putExtra("showAd", "ad");
            intent.putExtra("fondo", fondo);

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }
    }

    /**
     * Reads the list built in doInBackground: 0 resolved URL, 1 episode title, 2 episode number, 3
     * zero-based season, 4 series id, 5 series title, 6 backdrop. The player choice matches
     * startActivityNowContinue, with VideoPlayerActivity for "C" and as fallback.
     */
    private void startActivityNow(ArrayList<String> link)
    {
        Class aClass = null;

        Intent intent;

        String player = Widget.getDataPref(mContext, "player");
        try
        {

            if(player.equals("L"))
            {
                // The offline player's title is "series - episode", for example "My Show - Pilot".
                String[] streamInfo = {link.get(0), link.get(5) + " - " + link.get(1)};

                aClass = OfflinePlayer.class;
                intent = new Intent(mContext, aClass);
                intent.putExtra("EXTRA_CODE", streamInfo);
            } else if(player.equals("C"))
            {
                aClass = VideoPlayerActivity.class;
                intent = new Intent(mContext, aClass);
            } else
            {
                aClass = null;
                intent = null;
                Utils.externalPlayer(link.get(0), mContext);
            }

        } catch(Exception e)
        {
            aClass = VideoPlayerActivity.class;
            intent = new Intent(mContext, aClass);
        }

        String host = Utils.getStreamHost(playLink);

        if(host.equals("streamcloud") || host.equals("openload") || host.equals("streamango") || host.equals("vidoza") || host.equals("gamovideo"))
            Widget.putDataPref(mContext, "airlink", playLink);
        else
            Widget.putDataPref(mContext, "airlink", "");

        if(intent != null)
        {

            intent.putExtra("titulo", link.get(1));
            intent.putExtra("link", link.get(0));
            intent.putExtra("puntuacion", puntuacion);

            intent.putExtra("poster", poster);
            intent.putExtra("showAd", "ad");

            // Index is episode minus one, so episode "5" gives 4; the season is already zero-based
            // and is not adjusted again.
            intent.putExtra("index", (Integer.parseInt(link.get(2)) - 1));
            intent.putExtra("temporada", Integer.parseInt(link.get(3)));

            intent.putExtra("serieid", link.get(4));
            intent.putExtra("serietit", link.get(5));
            intent.putExtra("serieFondo", link.get(6));
            // capitulos is the row count of dataSet, sent as an int here.
            intent.putExtra("capitulos", dataSet.size());
            intent.putExtra("episodios", episodios);

            // The string extras repeat the same zero-based numbers: season 2 sends "1" and episode
            // 5 sends "4".
            intent.putExtra("season", String.valueOf((Integer.parseInt(link.get(3)))));
            intent.putExtra("episode", String.valueOf((Integer.parseInt(link.get(2)) - 1)));

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }
    }

    /**
     * Requests the link list for a title, with the query built from the row's season and episode:
     * season 2, episode 5 gives "1?season=2&episode=5". A non-empty list goes to getUrl; an empty
     * list or a null parse shows a toast and sets sinEnlaces.
     */
    private void getEnlaces(final Ficha object)
    {

        // Shown only if not already visible, since the play button shows the dialog before calling
        // here.
        if(mdp != null && !mdp.isShowing())
            mdp.show();

        if(object.getSerie())
        {
            object.getIdCap();
        }

        String ep = "1?season=" + object.getTemporada() + "&episode=" + object.getCapitulo();


        String url = server + "://catalog.example/api/v1/get/links/API_KEY_PLACEHOLDER/" + Widget.getDataPref(mContext, "sid") + "/" + object.getId() + "/" + ep;

        OkHttpClient client = new OkHttpClient();

        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        client.newCall(request).enqueue(new Callback()
        {

            @Override
            public void onFailure(Call call, IOException e)
            {
                mdp.dismiss();

                Utils.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Toast.makeText(mContext, mContext.getString(R.string.ser_conn_err), Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException
            {
                // Dismissed before the reply is handled; AsyncTaskRunner.onPreExecute shows it
                // again if resolution starts.
                mdp.dismiss();

                final String myResponse = response.body().string();

                Utils.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if(myResponse != null)
                        {
                            ObtRecursos obt = new ObtRecursos();
                            // The expired-session reply goes to Utils.relogin before any parsing,
                            // as in the other requests.
                            if(myResponse.contains("la sesion esta caducado"))
                            {
                                Utils.relogin(mContext);
                            } else
                            {
                                ArrayList<Enlace> links = obt.obtEnlacesJSON(myResponse, 1);

                                if(links != null)
                                {
                                    if(links.size() > 0)
                                    {
                                        getUrl(object, links);
                                    } else
                                    {

                                        Toast.makeText(mContext, mContext.getString(R.string.url_empty), Toast.LENGTH_LONG).show();
                                        sinEnlaces = true;
                                    }
                                } else
                                {
                                    Toast.makeText(mContext, mContext.getString(R.string.ser_conn_err), Toast.LENGTH_LONG).show();
                                    sinEnlaces = true;
                                }

                            }
                        } else
                        {
                            Toast.makeText(mContext, mContext.getString(R.string.ser_conn_err), Toast.LENGTH_LONG).show();
                        }
                    }
                });


            }
        });
    }


    /**
     * Chooses a link in the stored language, records the title, id, season label and page link in
     * shared fields for download() and the airlink rule, and starts resolution with seven strings.
     */
    private void getUrl(final Ficha object, ArrayList<Enlace> links)
    {

        String capitulo = object.getTitCap();
        String link = getMejorEnlace(links, Widget.getDataPref(mContext, "lang"));
        String episode = String.valueOf(object.getCapitulo());
        // The season is sent zero-based (season 2 becomes "1"). startActivityNow uses it as is,
        // without subtracting again.
        String temporada = String.valueOf(object.getTemporada() - 1);
        String serieid = object.getId();
        String serietitulo = object.getTitulo();
        String serieFondo = object.getFondo();

        // For series "My Show" and episode "Pilot" this gives "My Show (Pilot)".
        dTitle = serietitulo + " (" + capitulo + ")";
        id = serieid;
        // Episode text of one character gets a leading zero: season 2 with "5" gives "2x05", with
        // "12" gives "2x12".
        capep = object.getTemporada() + "x" + (episode.length() > 1 ? episode : ("0" + episode));
        playLink = link;

        // The order of these seven values becomes the index order of the result list read by the
        // player launchers.
        new AsyncTaskRunner(this).execute(link, capitulo, episode, temporada, serieid, serietitulo, serieFondo);
    }


    /**
     * Counts every row in dataSet, ad rows included.
     */
    @Override
    public int getItemCount()
    {
        return dataSet.size();
    }

    /**
     * Turns a hosting page link into a direct URL off the UI thread and returns the seven request
     * values with the URL in place of the page link, or null when nothing was resolved.
     */
    private static class AsyncTaskRunner extends AsyncTask<String, String, ArrayList<String>>
    {

        /**
         * resp holds the resolved URL and li the result list; both are set to null on any failure.
         */
        private String resp;
        private ArrayList<String> li;
        /**
         * Every access calls get(), so each use sees the adapter only while it is still reachable.
         */
        private WeakReference<MultiViewTypeAdapter> adapterReference;


        // only retain a weak reference to the adapter
        AsyncTaskRunner(MultiViewTypeAdapter adapter)
        {
            adapterReference = new WeakReference<>(adapter);
        }

        /**
         * Dispatches on the host of params[0]. Three hosts use a static getFasterLink call with
         * the shared dialog, one resolves directly, three build a resolver on the UI thread and
         * poll "respurl" for its output, and any other host gives null.
         */
        @Override
        protected ArrayList<String> doInBackground(final String... params)
        {

            // onProgressUpdate is empty, so this call has no visible effect.
            publishProgress(""); // Calls onProgressUpdate()

            try
            {

                if(Utils.getStreamHost(params[0]).equals("vidoza"))
                    resp = Vidoza.getFasterLink(adapterReference.get().mdp, params[0]);
                else if(Utils.getStreamHost(params[0]).equals("gamovideo"))
                    resp = GamoVideo.getFasterLink(adapterReference.get().mdp, params[0]);
                else if(Utils.getStreamHost(params[0]).equals("nowvideo"))
                    resp = NowVideo.getFasterLink(adapterReference.get().mdp, params[0]);
                else if(Utils.getStreamHost(params[0]).equals("streamcloud"))
                    resp = StreamCloud.getFasterStreamCloudUrl(params[0], null, false);
                else if(Utils.getStreamHost(params[0]).equals("streamango"))
                {

                    ((Activity) adapterReference.get().mContext).runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // The resolver is created on the UI thread; the worker does not wait
                            // for it and sees its output only through "respurl".
                            new StreamAngo(params[0], adapterReference.get().mContext);
                        }
                    });

                    // the resolver stores its result in the "respurl" preference; poll for up to ~10 seconds
                    Thread.sleep(1000);
                    resp = Widget.getDataPref(adapterReference.get().mContext, "respurl");

                    int j = 0;
                    // The first read happens after one second and the loop adds at most nine more
                    // one-second waits, so "respurl" is read at most ten times and polling stops
                    // at the first non-empty value.
                    while(j < 9 && (resp == null || resp.isEmpty()))
                    {
                        Thread.sleep(1000);
                        j++;
                        resp = Widget.getDataPref(adapterReference.get().mContext, "respurl");
                    }

                } else if(Utils.getStreamHost(params[0]).equals("openload"))
                {
                    ((Activity) adapterReference.get().mContext).runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // This resolver also receives the shared progress dialog.
                            new OpenLoad(params[0], adapterReference.get().mContext, adapterReference.get().mdp, false);
                        }
                    });

                    Thread.sleep(1000);
                    resp = Widget.getDataPref(adapterReference.get().mContext, "respurl");

                    int j = 0;
                    // Same ten-read polling as the branch above.
                    while(j < 9 && (resp == null || resp.isEmpty()))
                    {
                        Thread.sleep(1000);
                        j++;
                        resp = Widget.getDataPref(adapterReference.get().mContext, "respurl");
                    }


                } else if(Utils.getStreamHost(params[0]).equals("rapidvideo"))
                {

                    ((Activity) adapterReference.get().mContext).runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            new RapidVideo(params[0], adapterReference.get().mContext);
                        }
                    });

                    Thread.sleep(1000);
                    resp = Widget.getDataPref(adapterReference.get().mContext, "respurl");

                    int j = 0;
                    // Same ten-read polling as the branches above.
                    while(j < 9 && (resp == null || resp.isEmpty()))
                    {
                        Thread.sleep(1000);
                        j++;
                        resp = Widget.getDataPref(adapterReference.get().mContext, "respurl");
                    }
                } else
                {
                    resp = null;
                }

                // A null or empty resp (a resolver that timed out) builds no list, so onPostExecute
                // reports no links.
                if(resp != null && !resp.isEmpty())
                {
                    // Index 0 takes the resolved URL in place of the page link; indices 1 to 6
                    // keep getUrl's order.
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

            } catch(InterruptedException e)
            {
                // An interrupted sleep, like any other exception, leaves a null result, which
                // onPostExecute reports as no links.
                e.printStackTrace();

                li = null;
                resp = null;
            } catch(Exception e)
            {
                e.printStackTrace();

                li = null;
                resp = null;
            }

            return li;
        }


        /**
         * Runs on the UI thread. A result with the adapter still reachable clears sinEnlaces and
         * either plays, resuming when posicion is set, or stores the link and starts a download; a
         * null result sets sinEnlaces.
         */
        @Override
        protected void onPostExecute(ArrayList<String> result)
        {
            if(result != null)
            {
                if(adapterReference.get() != null)
                {
                    adapterReference.get().mdp.dismiss();
                    adapterReference.get().sinEnlaces = false;

                    if(adapterReference.get().stream)
                    {
                        if(adapterReference.get().posicion != null)
                            adapterReference.get().startActivityNowContinue(result);
                        else
                            adapterReference.get().startActivityNow(result);
                    } else
                    {
                        adapterReference.get().dLink = result.get(0);
                        // For a link ending in "video.mp4" this gives "mp4".
                        adapterReference.get().dExtension = adapterReference.get().dLink.substring(adapterReference.get().dLink.lastIndexOf(".") + 1, adapterReference.get().dLink.length());
                        adapterReference.get().download();
                    }
                }

                if(result.get(0) == null || result.get(0).equals(""))
                    adapterReference.get().sinEnlaces = true;

            } else if(adapterReference.get() != null)
                adapterReference.get().sinEnlaces = true;


            // Final dismissal, then the url_empty toast when no link was found.
            if(adapterReference.get() != null)
            {
                adapterReference.get().mdp.dismiss();
                if(adapterReference.get().sinEnlaces)
                    Toast.makeText(adapterReference.get().mContext, adapterReference.get().mContext.getString(R.string.url_empty), Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Clears "respurl" before resolution starts, so the polling loops cannot read a value left
         * by an earlier request.
         */
        @Override
        protected void onPreExecute()
        {
            Widget.putDataPref(adapterReference.get().mContext, "respurl", null);

            if(adapterReference.get().mdp != null)
                adapterReference.get().mdp.show();
        }

        /**
         * Empty, so the publishProgress call in doInBackground changes nothing on screen.
         */
        @Override
        protected void onProgressUpdate(String... values)
        {
        }

    }

    /**
     * Appends a link under series/<id>/temp<season>/ep<episode>/enlaces, for example temp2/ep5,
     * using a key generated by push(); "sonido" is always written as "-".
     */
    private void processToPushSeries(Enlace enlace, Ficha object)
    {
        DatabaseReference myRef = FirebaseDatabase.getInstance().getReference();
        DatabaseReference pushedPostRef = myRef.child("series").child(object.getId()).child("temp" + object.getTemporada()).child("ep" + object.getCapitulo()).child("enlaces").push();

        pushedPostRef.child("audio").setValue(enlace.getIdioma());
        pushedPostRef.child("autor").setValue(enlace.getAutor());
        pushedPostRef.child("calidad").setValue(enlace.getCalidad());
        pushedPostRef.child("host").setValue(enlace.getHost());
        pushedPostRef.child("link").setValue(enlace.getUrl());
        pushedPostRef.child("sonido").setValue("-");
        pushedPostRef.child("sub").setValue(enlace.getSubtitulos());
    }

    /**
     * Movie version of processToPushSeries, appending under peliculas/<id>/enlaces with the same
     * fields.
     */
    private void processToPushPelis(Enlace enlace, Ficha object)
    {
        DatabaseReference myRef = FirebaseDatabase.getInstance().getReference();
        DatabaseReference pushedPostRef = myRef.child("peliculas").child(object.getId()).child("enlaces").push();

        pushedPostRef.child("audio").setValue(enlace.getIdioma());
        pushedPostRef.child("autor").setValue(enlace.getAutor());
        pushedPostRef.child("calidad").setValue(enlace.getCalidad());
        pushedPostRef.child("host").setValue(enlace.getHost());
        pushedPostRef.child("link").setValue(enlace.getUrl());
        pushedPostRef.child("sonido").setValue("-");
        pushedPostRef.child("sub").setValue(enlace.getSubtitulos());
    }


}
