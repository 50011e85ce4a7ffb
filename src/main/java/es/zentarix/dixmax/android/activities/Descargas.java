/*
 * Shows downloaded files grouped into tabs of a FragmentParent. cargarLista asks FolderManager for
 * the download folder's playlist, a list of maps with "title" and "name". setDynamicTabs groups
 * the entries by the part of the title before the first "@" and orders the groups by first
 * appearance. When the "dworden" preference is "R", that order is reversed. cargar then passes
 * each group, sorted by Format.ordenarPorCaps, to FragmentParent.addPage with a tab label taken
 * from the title.
 */
package es.zentarix.dixmax.android.activities;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import es.zentarix.dixmax.android.R;
import es.zentarix.dixmax.android.fragments.FragmentParent;
import es.zentarix.dixmax.android.utils.FolderManager;
import es.zentarix.dixmax.android.utils.Format;
import es.zentarix.dixmax.android.utils.Widget;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class Descargas extends AppCompatActivity {

    private FragmentParent fragmentParent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_descargas);

        getIDs();
        cargarLista();
    }

    private void getIDs() {
        fragmentParent = (FragmentParent) getSupportFragmentManager().findFragmentById(R.id.fragmentParent);
    }

    /**
     * Copies the title and name of each entry whose title prefix before the first "@" equals key,
     * keeping input order. With key "abc", "abc@x" is kept and "abcd@x" is not.
     */
    private ArrayList<HashMap<String, String>> filterByKey(ArrayList<HashMap<String, String>> list, String key) {
        HashMap<String, String> map;
        ArrayList<HashMap<String, String>> lista = new ArrayList<>();

        for (int i = 0; i < list.size(); i++) {
            String key_intern = list.get(i).get("title").split("@")[0];
            if (key_intern.equals(key)) {
                map = new HashMap<>();
                map.put("title", list.get(i).get("title"));
                map.put("name", list.get(i).get("name"));
                lista.add(map);
            }
        }

        return lista;
    }

    private void setDynamicTabs(ArrayList<HashMap<String, String>> arrayList) {
        HashMap<String, ArrayList<HashMap<String, String>>> map = new HashMap<>();

        ArrayList<String> dynamicTabs = new ArrayList<>();

        for (int i = 0; i < arrayList.size(); i++) {
            String key = arrayList.get(i).get("title").split("@")[0];
            map.put(key, arrayList);
            dynamicTabs.add(key);
        }

        // Removes repeated keys while keeping the order in which each key first appears.
        ArrayList<String> mListFinal = new ArrayList<>();
        for (String text : dynamicTabs) {
            if (!mListFinal.contains(text)) {
                mListFinal.add(text);
            }
        }

        // Both lists are reversed, so the tab order and the entry order inside each group flip
        // together.
        if (Widget.getDataPref(Descargas.this, "dworden").equals("R")) {
            Collections.reverse(mListFinal);
            Collections.reverse(arrayList);
        }

        for (int i = 0; i < mListFinal.size(); i++) {
            try {
                ArrayList<HashMap<String, String>> lista = filterByKey(arrayList, mListFinal.get(i));
                // Tab label: take the part after "@", then its part after the first "_", cut that
                // at "(", and turn hyphens into spaces. "k@S_Mi-Serie(1x2)" gives "Mi Serie". If
                // this throws, for example when there is no "_", the fallback uses the whole part
                // after "@" with hyphens as spaces. If that also fails, the group gets no tab.
                cargar(lista, lista.get(0).get("title").split("@")[1].split("_")[1].replace('(', '@').split("@")[0].replace('-', ' '));
            } catch (Exception e) {
                try {
                    ArrayList<HashMap<String, String>> lista = filterByKey(arrayList, mListFinal.get(i));
                    cargar(lista, lista.get(0).get("title").split("@")[1].replace('-', ' '));
                } catch (Exception ignore) {
                }
            }
        }
    }

    private void cargarLista() {
        FolderManager folderManager = new FolderManager(this, Environment.DIRECTORY_DOWNLOADS);
        ArrayList<HashMap<String, String>> enlaces = folderManager.getPlayList();

        // Tabs are built only when the playlist has entries; otherwise only the title changes to
        // say nothing was found.
        if (enlaces.size() > 0) {
            setActionBar(getString(R.string.m_offline));
            setDynamicTabs(enlaces);
        } else {
            setActionBar(getString(R.string.no_dw_found));
        }
    }

    private void setActionBar(String titulo) {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#000000")));
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(titulo);
    }

    /**
     * Splits the sorted group into parallel title and name lists, matched by index, and adds them
     * as one page.
     */
    private void cargar(ArrayList<HashMap<String,String>> lista, String titulo) {

        ArrayList<String> titles = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();

        ArrayList<HashMap<String, String>> ordered = Format.ordenarPorCaps(lista);

        for (int i = 0; i < ordered.size(); i++) {
            titles.add(ordered.get(i).get("title"));
            names.add(ordered.get(i).get("name"));
        }

        fragmentParent.addPage(titles, names, titulo);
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

}
