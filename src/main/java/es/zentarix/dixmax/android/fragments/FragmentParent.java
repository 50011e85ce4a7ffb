/*
 * Hosts a ViewPager with tabs whose pages are added at run time. addPage puts the two string lists
 * into the arguments of a new FragmentChild, appends it with its tab title to the adapter, and
 * then notifies the adapter. The adapter is created in onCreateView, so addPage has to be called
 * only after the view exists.
 */
package es.zentarix.dixmax.android.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import es.zentarix.dixmax.android.R;

import java.util.ArrayList;

/**
 * Tabs over a pager. Each page added with addPage is a FragmentChild list.
 */
public class FragmentParent extends Fragment {

    private ViewPagerAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_parent, container, false);

        ViewPager viewPager = v.findViewById(R.id.viewpager);
        TabLayout tabLayout = v.findViewById(R.id.tabs);
        // The child fragment manager ties the pages to this fragment's lifecycle rather than to
        // the activity's.
        adapter = new ViewPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(adapter);
        // The TabLayout builds its tabs from getPageTitle and rebuilds them whenever the adapter
        // is notified.
        tabLayout.setupWithViewPager(viewPager);
        return v;
    }

    public void addPage(ArrayList<String> titles, ArrayList<String> names, String tabTitle) {
        Bundle args = new Bundle();
        args.putStringArrayList("titles", titles);
        args.putStringArrayList("names", names);
        FragmentChild child = new FragmentChild();
        child.setArguments(args);
        adapter.addFrag(child, tabTitle);
        // Without this notification the pager would keep the old getCount and never show the new
        // page.
        adapter.notifyDataSetChanged();
    }

    public FragmentParent() {
        // Required empty public constructor
    }

    /**
     * addFrag keeps the two lists in step, so one position gives both a page and its tab title.
     */
    private static class ViewPagerAdapter extends FragmentPagerAdapter {
        private final ArrayList<Fragment> fragments = new ArrayList<>();
        private final ArrayList<String> titulos = new ArrayList<>();

        ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        void addFrag(Fragment fragment, String titulo) {
            fragments.add(fragment);
            titulos.add(titulo);
        }

        /**
         * FragmentPagerAdapter calls this only the first time a position is shown and keeps that
         * fragment afterwards.
         */
        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titulos.get(position);
        }
    }
}
