/*
 * Turns a list of Noticia models into RecyclerView cards showing image, title, date and author.
 * onCreateViewHolder inflates the card, and the holder caches its four views. onBindViewHolder
 * fills them for a position and sets a click listener that starts the Noticia activity with the
 * item's fields as string extras. The list is used as given, and its size is the item count.
 */
package es.zentarix.dixmax.android.utils;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import es.zentarix.dixmax.android.R;
import es.zentarix.dixmax.android.models.Noticia;

import java.util.ArrayList;

/**
 * One card per news item. A tap opens the item in the Noticia screen.
 */
public class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.NewsViewHolder> {

    private ArrayList<Noticia> dataSet;
    private Context mContext;

    public NewsAdapter(ArrayList<Noticia> data, Context context, int count, MyProgressDialog mpd) {
        this.dataSet = data;
        this.mContext = context;
    }

    public static class NewsViewHolder extends RecyclerView.ViewHolder {
        ImageView mImagen;
        TextView mTitulo, mFecha, mAutor;

        public NewsViewHolder(View itemView) {
            super(itemView);
            this.mImagen = itemView.findViewById(R.id.news_imagen);
            this.mTitulo = itemView.findViewById(R.id.news_titulo);
            this.mFecha = itemView.findViewById(R.id.news_fecha);
            this.mAutor = itemView.findViewById(R.id.news_autor);
        }
    }

    @Override
    public NewsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false: the card gets the parent's layout params, but
        // RecyclerView adds it itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.news_card, parent, false);
        return new NewsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(NewsViewHolder holder, int position) {
        final Noticia noticia = dataSet.get(position);

        // Picasso shows the launcher icon while loading and keeps it when the image fails to load.
        Picasso.with(mContext).load(noticia.getImagen()).error(R.mipmap.ic_launcher).placeholder(R.mipmap.ic_launcher).into(holder.mImagen);
        holder.mTitulo.setText(noticia.getTitulo());
        holder.mFecha.setText(noticia.getFecha());
        holder.mAutor.setText(noticia.getAutor());

        // The listener is replaced on each bind and captures the item for this position, so a
        // recycled card opens what it currently shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity is named in full because the simple name Noticia already refers to
                // the imported model.
                Intent intent = new Intent(mContext, es.zentarix.dixmax.android.activities.Noticia.class);
                intent.putExtra("titulo", noticia.getTitulo());
                intent.putExtra("resumen", noticia.getResumen());
                intent.putExtra("fecha", noticia.getFecha());
                intent.putExtra("imagen", noticia.getImagen());
                intent.putExtra("autor", noticia.getAutor());
                intent.putExtra("link", noticia.getLink());
                mContext.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return dataSet.size();
    }
}
