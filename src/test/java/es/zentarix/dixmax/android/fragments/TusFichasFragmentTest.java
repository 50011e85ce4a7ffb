/*
 * Tests of the "tus fichas" tab, which lists the logged-in user's marked items in three
 * categories, each with a header count. Marks are set and cleared through mark(), a synchronous
 * HTTP call to the catalog API using the session id that login returns. Setup first runs over
 * eight ids so that no marks remain, which noMarksShowsItsMessage expects. open() then builds
 * Inicio, switches tabs and pulls to refresh so the rows reflect the current user's marks.
 */
package es.zentarix.dixmax.android.fragments;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import es.zentarix.dixmax.android.HomeFragmentTest;
import es.zentarix.dixmax.android.R;
import es.zentarix.dixmax.android.TestSupport;
import es.zentarix.dixmax.android.activities.Inicio;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class TusFichasFragmentTest {

    private String sid;
    private Inicio activity;

    @Before
    public void setUp() throws Exception {
        // Kept because every later mark() call puts this session id into the URL.
        sid = TestSupport.login("luis", "luis123");
        // Marks each id with "1" and, when the answer contains "1" in quotes, calls mark once more
        // with "1"; the no-marks test expects this loop to leave the user with none.
        for (String id : new String[]{"101", "102", "201", "202", "203", "204", "301", "302"})
            if (mark(id, "1").contains("\"1\"")) mark(id, "1");
    }

    @Test
    public void rowsOfTheUsersMarksWithTheirCounts() throws Exception {
        // With mark values 1 and 4 both counted, ids 101 and 102 give Series (2), 204 gives
        // Películas (1) and 301 gives Documentales (1).
        mark("101", "1");
        mark("102", "4");
        mark("204", "2");
        mark("301", "1");
        open();
        assertEquals("Series (2)", text(R.id.textView));
        assertEquals("Películas (1)", text(R.id.textView10));
        assertEquals("Documentales (1)", text(R.id.textView11));
        // Each category's recycler holds as many rows as its header count.
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.recycler_home)).getAdapter().getItemCount());
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.recycler_home_1)).getAdapter().getItemCount());
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.recycler_home_2)).getAdapter().getItemCount());
    }

    @Test
    public void noMarksShowsItsMessage() throws Exception {
        open();
        // With nothing marked, the Series header shows the no_record string instead of a count.
        assertEquals(activity.getString(R.string.no_record), text(R.id.textView));
    }

    @Test
    public void anAnswerAfterTheTabIsLeftShowsNothing() throws Exception {
        mark("101", "1");
        open();
        HomeFragmentTest.pullToRefresh(activity.findViewById(R.id.refresh));
        // The tab is left while the refresh started by the pull is still waiting for its answer.
        TestSupport.leaveTab(activity);
        TestSupport.runFor(2000);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    private void open() throws Exception {
        activity = Robolectric.buildActivity(Inicio.class).setup().get();
        activity.findViewById(R.id.nav_tusfichas).performClick();
        // Waits until the tab's views exist and the Series header is visible, that is, until the
        // first load has been drawn.
        TestSupport.waitUntil(() -> activity.findViewById(R.id.textView10) != null
                && activity.findViewById(R.id.textView).getVisibility() == View.VISIBLE);
        // The rows may come from the cache of an earlier load (another user's): a pull reloads them.
        SwipeRefreshLayout refresh = activity.findViewById(R.id.refresh);
        HomeFragmentTest.pullToRefresh(refresh);
        // The pull's reload is done once the spinner stops.
        TestSupport.waitUntil(() -> !refresh.isRefreshing());
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Sends a GET to the mark endpoint with the session id, item id and mark value, blocks on the
     * test thread and returns the response body as a string.
     */
    private String mark(String id, String mark) throws Exception {
        return new OkHttpClient().newCall(new Request.Builder()
                .url("https://catalog.example/api/v1/get/ficha/mark/KEY/" + sid + "/" + id + "/0?mark=" + mark).build())
                .execute().body().string();
    }
}
