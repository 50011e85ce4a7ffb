/*
 * Shows a vertical list built from two parallel string lists passed in the fragment's arguments.
 * onCreateView pairs each "titles" entry with the "names" entry at the same index into one map per
 * row. getIDs then finds the RecyclerView, and setRecycler attaches a DescargasAdapter over those
 * maps. getIDs must run before setRecycler, because setRecycler uses mRecycler.
 */
package es.zentarix.dixmax.android.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import es.zentarix.dixmax.android.R;
import es.zentarix.dixmax.android.utils.DescargasAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class FragmentChild extends Fragment {

    RecyclerView mRecycler;
    /**
     * One map per row with keys "title" and "name", rebuilt on each view creation.
     */
    ArrayList<HashMap<String,String>> dataList;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View v = inflater.inflate(R.layout.fragment_child,container,false);

        Bundle args = getArguments();
        ArrayList<String> titles, names;
        titles = args.getStringArrayList("titles");
        names = args.getStringArrayList("names");

        dataList = new ArrayList<HashMap<String, String>>();
        // Arguments must be set with both lists, and names needs at least as many entries as
        // titles. For example, three titles give three maps and any extra names are ignored.
        for(int i = 0; i<titles.size(); i++) {
            HashMap<String,String> temp = new HashMap<String, String>();
            temp.put("title", titles.get(i));
            temp.put("name", names.get(i));
            dataList.add(temp);
        }

        getIDs(v);
        setRecycler();
        return v;
    }

    private void getIDs(View view){
        mRecycler = (RecyclerView)view.findViewById(R.id.recycler_descargas);
    }

    private void setRecycler(){
        DescargasAdapter adapter = new DescargasAdapter(dataList, getContext(), dataList.size());
        LinearLayoutManager manager = new LinearLayoutManager(getContext(),LinearLayoutManager.VERTICAL,false);
        mRecycler.setLayoutManager(manager);

        mRecycler.setNestedScrollingEnabled(false);
        mRecycler.setHasFixedSize(false);
        mRecycler.setAdapter(adapter);
    }
    public FragmentChild() {
        // Required empty public constructor
    }


}
