/*
 * Robolectric tests of the home tab in Inicio. Each test starts from an emptied Firebase database
 * and a logged-in test user and seeds watch-history records under that user's node with record. It
 * then opens Inicio, waits for TestSupport.homeLoaded and reads the rating text off each card of a
 * row. The tests check the order of the catalogue rows, the continue-watching row and its pruning,
 * pull-to-refresh, and that a late failure stays silent.
 */
package es.zentarix.dixmax.android;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.ProxySelector;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import es.zentarix.dixmax.android.activities.Inicio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * ratings only sees cards laid out as RecyclerView children, so the screen size set by the
 * qualifiers bounds how many of a row's cards it can read.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1200dp-h1000dp")
public class HomeFragmentTest {

    private Inicio activity;

    @Before
    public void setUp() throws Exception {
        FirebaseDatabase.getInstance().getReference().removeValue();
        TestSupport.login("ana", "ana123");
    }

    @Test
    public void homeShowsCatalogueRowsAndContinueWatchingNewestFirst() throws Exception {
        record("series/101", "8.1", "1", "0", "3000000", "120000", "2026-12-01 21:00:00");
        record("series/102", "7.4", "1", "1", "3000000", "120000", "2026-12-03 21:00:00");
        record("pelis/201", "7.9", "0", "0", "6000000", "5400000", "2026-12-02 21:00:00");
        record("pelis/204", "8.4", "0", "0", "6000000", "60000", "2026-12-04 21:00:00");
        open();

        // Row 2 must hold nine cards in descending rating. Rows 3 and 4 are sorted first, so only
        // their contents are checked, not their order.
        assertEquals(Arrays.asList("8.8", "8.4", "8.1", "7.9", "7.7", "7.4", "6.9", "6.5", "5.6"), ratings(R.id.recycler_home_2));
        assertEquals(Arrays.asList("5.6", "6.5", "6.9", "7.7", "7.9", "8.4"), sorted(ratings(R.id.recycler_home_3)));
        assertEquals(Arrays.asList("7.4", "8.1", "8.8"), sorted(ratings(R.id.recycler_home_4)));
        // The three row titles and the continue-watching header textView must all be visible once
        // history exists.
        for (int id : new int[]{R.id.textView11, R.id.textView12, R.id.textView13, R.id.textView})
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        // A finished series and a movie with 10 minutes or less left are shown once, then removed.
        assertEquals(Arrays.asList("8.4", "7.4", "7.9", "8.1"), ratings(R.id.recycler_home));
        // pelis/201 has 6000000 - 5400000 = 600000 ms, exactly 10 minutes, left, so the limit
        // includes 10 minutes; series/102 has visto 1. The expected order above is newest fecha
        // first: 204, 102, 201, 101.
        assertFalse(exists("series/102"));
        assertFalse(exists("pelis/201"));
        assertTrue(exists("series/101"));

        RecyclerView seguir = activity.findViewById(R.id.recycler_home);
        // textView36 on the first card, pelis/204, deletes its record and drops the card from the
        // row.
        seguir.getChildAt(0).findViewById(R.id.textView36).performClick();
        assertFalse(exists("pelis/204"));
        assertEquals(Arrays.asList("7.4", "7.9", "8.1"), ratings(R.id.recycler_home));
    }

    @Test
    public void pullToRefreshReloadsAllRows() throws Exception {
        open();
        // With no history the continue-watching header is invisible; it turns visible once the
        // refresh finds a record.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.textView).getVisibility());
        RecyclerView.Adapter before = ((RecyclerView) activity.findViewById(R.id.recycler_home_2)).getAdapter();
        record("pelis/203", "6.9", "0", "0", "6000000", "60000", "2026-12-05 21:00:00");

        pullToRefresh(activity.findViewById(R.id.refresh));
        // Waiting for both the spinner to stop and the adapter to be set keeps the row from being
        // read before the reload ends.
        TestSupport.waitUntil(() -> !((SwipeRefreshLayout) activity.findViewById(R.id.refresh)).isRefreshing()
                && ((RecyclerView) activity.findViewById(R.id.recycler_home)).getAdapter() != null);
        assertEquals(Arrays.asList("6.9"), ratings(R.id.recycler_home));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textView).getVisibility());
        assertNotSame(before, ((RecyclerView) activity.findViewById(R.id.recycler_home_2)).getAdapter());
        assertEquals(9, ratings(R.id.recycler_home_2).size());
    }

    @Test
    public void aFailureAfterTheTabIsLeftShowsNothing() throws Exception {
        open();
        // cutNetwork returns the previous ProxySelector, which is restored in finally so later
        // tests have a network again.
        ProxySelector direct = TestSupport.cutNetwork();
        try {
            pullToRefresh(activity.findViewById(R.id.refresh));
            TestSupport.leaveTab(activity);
            // The refresh fails after the tab is left; two seconds give any toast time to appear.
            TestSupport.runFor(2000);
        } finally {
            ProxySelector.setDefault(direct);
        }
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    private void open() throws Exception {
        activity = Robolectric.buildActivity(Inicio.class).setup().get();
        TestSupport.homeLoaded(activity);
    }

    /** The ratings on the row's cards, in order. */
    private List<String> ratings(int row) throws Exception {
        RecyclerView rv = activity.findViewById(row);
        TestSupport.waitUntil(() -> !rv.isLayoutRequested());
        List<String> r = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++)
            r.add(((TextView) rv.getChildAt(i).findViewById(R.id.textView22)).getText().toString());
        return r;
    }

    private static List<String> sorted(List<String> l) {
        // Natural string order; it matches numeric order only because every rating has one digit
        // before the point.
        l.sort(null);
        return l;
    }

    /** A pull ends in the spinner and the listener; Robolectric runs no animation that would call it. */
    public static void pullToRefresh(SwipeRefreshLayout v) throws Exception {
        // Reflection reads the private listener field. setRefreshing(true) comes first, so a later
        // wait for isRefreshing to turn false waits on the code under test.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        v.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(v)).onRefresh();
    }

    private static void record(String path, String puntuacion, String serie, String visto, String duracion, String time, String fecha) {
        // The id is what follows the first slash ("series/101" gives "101"), and it also names the
        // title and image URLs.
        String id = path.substring(path.indexOf('/') + 1);
        Map<String, Object> r = new HashMap<>();
        r.put("id", id);
        r.put("titulo", "T" + id);
        r.put("poster", "https://image.tmdb.org/t/p/w185/p" + id + ".jpg");
        r.put("fondo", "https://image.tmdb.org/t/p/original/c" + id + ".jpg");
        r.put("puntuacion", puntuacion);
        r.put("serie", serie);
        r.put("visto", visto);
        r.put("duracion", duracion);
        r.put("time", time);
        r.put("fecha", fecha);
        TestSupport.put("users/ana/" + path, r);
    }

    private static boolean exists(String path) {
        // A null value means the node is absent.
        return TestSupport.read("users/ana/" + path).getValue() != null;
    }
}
