/*
 * Shows the pending link requests kept under one Firebase node, nolinks/<tb>, where tb comes from
 * the subclass constructor. Each resume reads the node once. leerClave parses each child key into
 * {id, season, episode, title} and drops any key it cannot parse. A label list and a request list
 * are filled side by side, so a tapped row maps straight to its request, and agregar passes that
 * request on to AgregarEnlace as extras.
 */
package es.zentarix.dixmax.android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import es.zentarix.dixmax.android.R;
import es.zentarix.dixmax.android.activities.AgregarEnlace;

import java.util.ArrayList;

/**
 * Lists the link requests under nolinks/<tb>. A tap opens AgregarEnlace, which removes the
 * request once a link is added. The list is read again on every resume.
 */
public abstract class CatalogoSinFragment extends Fragment {

    /**
     * Node name under nolinks. leerClave also branches on it: only "series" is parsed as an
     * episode key, and any other value is parsed as a film key.
     */
    private final String tb;
    private ListView mLista;

    /**
     * Package-private, so only the subclasses in this package fix the node, "peliculas" or
     * "series".
     */
    CatalogoSinFragment(String tb) {
        this.tb = tb;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_catalogo_sin, container, false);
        mLista = v.findViewById(R.id.lista_sin);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading here means a request removed while AgregarEnlace was on top has already
        // disappeared when the user comes back.
        cargar();
    }

    private void cargar() {
        // A single read, not a live listener, so changes made elsewhere show up only on the next
        // resume.
        FirebaseDatabase.getInstance().getReference().child("nolinks").child(tb).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The callback can arrive after the fragment has been detached. Without an
                // activity, neither the adapter nor a Toast can be built.
                if (getActivity() == null) {
                    return;
                }
                // Both lists grow together and skip the same unparsable keys, so a row position
                // indexes both.
                final ArrayList<String[]> solicitudes = new ArrayList<>();
                ArrayList<String> etiquetas = new ArrayList<>();
                for (DataSnapshot sol : dataSnapshot.getChildren()) {
                    String[] s = leerClave(sol.getKey());
                    if (s != null) {
                        Object lang = sol.child("lang").getValue();
                        solicitudes.add(s);
                        // Example: key "1x05-123-Mi_Serie" with lang "es" gives
                        // {"123","1","05","Mi Serie"} and the label "Mi Serie 1x05 (es)". Film key
                        // "77-Peli" has an empty episode and no lang, so it gives just "Peli".
                        etiquetas.add(s[3] + (s[2].isEmpty() ? "" : " " + s[1] + "x" + s[2]) + (lang == null ? "" : " (" + lang + ")"));
                    }
                }

                // The adapter is replaced on every load, so an empty result also clears the rows
                // from the previous load.
                mLista.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.spinner_item, etiquetas));
                mLista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        agregar(solicitudes.get(position));
                    }
                });
                if (etiquetas.isEmpty()) {
                    Toast.makeText(getActivity(), getString(R.string.no_results), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // The error Toast is shown only while the fragment is attached.
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), getString(R.string.p_err), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Returns {id, season, episode, title with spaces} from a key "<T>x<E>-<id>-<Title_>" of a
     * series or "<id>-<Title_>" of a film, whose season is "-" and episode "". Null for a series
     * key without a numeric episode, which AgregarEnlace could not preselect.
     */
    private String[] leerClave(String key) {
        try {
            if (tb.equals("series")) {
                // Limit 3 keeps any further dashes inside the title: "1x05-123-Mi-Serie_A" splits
                // into "1x05", "123" and "Mi-Serie_A".
                String[] partes = key.split("-", 3);
                String[] tempCap = partes[0].split("x", 2);
                // The parse only checks that the episode is a number; its value is dropped. A
                // missing "x" or missing parts throw as well, and every such throw ends in the
                // catch below.
                Integer.parseInt(tempCap[1]);
                return new String[]{partes[1], tempCap[0], tempCap[1], partes[2].replace('_', ' ')};
            } else {
                // Limit 2 keeps dashes inside a film title: "77-Spider-Man" gives id "77" and
                // title "Spider-Man".
                String[] partes = key.split("-", 2);
                return new String[]{partes[0], "-", "", partes[1].replace('_', ' ')};
            }
        } catch (Exception e) {
            // Any malformed key becomes null, and cargar skips it.
            return null;
        }
    }

    private void agregar(String[] s) {
        Intent intent = new Intent(getActivity(), AgregarEnlace.class);
        intent.putExtra("serieid", s[0]);
        intent.putExtra("temporada", s[1]);
        intent.putExtra("episodio", s[2]);
        // The request holds no episode count, so the spinner runs up to the requested episode.
        intent.putExtra("episodios", s[2].isEmpty() ? 1 : Integer.parseInt(s[2]));
        intent.putExtra("titulo", s[3]);
        intent.putExtra("remove", true);
        intent.putExtra("directo", false);
        startActivity(intent);
    }
}
