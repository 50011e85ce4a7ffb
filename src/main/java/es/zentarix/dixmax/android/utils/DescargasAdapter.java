/*
 * Binds the maps from the downloads folder listing to rows. The "name" entry, an absolute path, is
 * what gets played. The "title" entry, a file name, is turned into a readable label by etiqueta. A
 * tap starts OfflinePlayer with the path and that label.
 */
package es.zentarix.dixmax.android.utils;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import es.zentarix.dixmax.android.R;
import es.zentarix.dixmax.android.activities.OfflinePlayer;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One row per downloaded file. A tap plays the file in OfflinePlayer.
 */
public class DescargasAdapter extends RecyclerView.Adapter<DescargasAdapter.DescargaViewHolder> {

    /**
     * The list is kept by reference, so changes the caller makes to it appear after the next
     * notify.
     */
    private ArrayList<HashMap<String, String>> dataSet;
    private Context mContext;

    public DescargasAdapter(ArrayList<HashMap<String, String>> data, Context context, int count) {
        this.dataSet = data;
        this.mContext = context;
    }

    public static class DescargaViewHolder extends RecyclerView.ViewHolder {
        TextView mTitulo;

        public DescargaViewHolder(View itemView) {
            super(itemView);
            this.mTitulo = itemView.findViewById(R.id.descarga_titulo);
        }
    }

    @Override
    public DescargaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.descarga_item, parent, false);
        return new DescargaViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DescargaViewHolder holder, int position) {
        // Both values are read at bind time and captured by the click listener, so a recycled row
        // plays the file it currently shows.
        final String path = dataSet.get(position).get("name");
        final String label = etiqueta(dataSet.get(position).get("title"));

        holder.mTitulo.setText(label);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a "titulo" extra OfflinePlayer plays the path as a local file.
                Intent intent = new Intent(mContext, OfflinePlayer.class);
                intent.putExtra(OfflinePlayer.EXTRA_CODE, new String[]{path, label});
                mContext.startActivity(intent);
            }
        });
    }

    /**
     * File names are "id@episode _ Title-With-Dashes", e.g. "123@2x05 _ Mi-Serie-(Piloto)" gives
     * "2x05 Mi Serie (Piloto)". Any other name is shown as it is.
     */
    private String etiqueta(String title) {
        try {
            // A name without "@" or " _ " throws ArrayIndexOutOfBoundsException here, which sends
            // it to the catch. "5@1x01 _ A-B" splits into "1x01" and "A-B".
            String[] partes = title.split("@", 2)[1].split(" _ ", 2);
            // trim drops spaces left at either end when a part is empty or the name ends in
            // dashes.
            return (partes[0] + " " + partes[1].replace('-', ' ')).trim();
        } catch (Exception e) {
            return title;
        }
    }

    @Override
    public int getItemCount() {
        return dataSet.size();
    }
}
