/*
 * Robolectric tests for the series page, opened from the search tap for "Faro" and waited on until
 * the episode list has rows. setUp clears the whole Firebase database so no watch record from an
 * earlier test leaks in. The first test writes a record through both the episode-mark request and
 * the user's series node before opening the page. The tests check the pending-episode label and
 * pendingep preference, the rows and progress bars per season, the synopsis dialog, the share and
 * search menu items, and a four-step tour shown only once. FichaNoSerieTest reuses walkTour.
 */
package es.zentarix.dixmax.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import es.zentarix.dixmax.android.R;
import es.zentarix.dixmax.android.TestSupport;
import es.zentarix.dixmax.android.utils.MultiViewTypeAdapterTest;
import es.zentarix.dixmax.android.utils.Widget;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FichaTest {

    /**
     * Session id returned by TestSupport.login; it is part of the mark request path in
     * seasonsWatchedAndPendingEpisode.
     */
    private String sid;

    @Before
    public void setUp() throws Exception {
        sid = TestSupport.login("ana", "ana123");
        TestSupport.pref("id_int", TestSupport.context().getString(R.string.int_id));
        // Removing the root reference wipes every stored record, so a test that writes none sees
        // no pending episode.
        FirebaseDatabase.getInstance().getReference().removeValue();
    }

    /** Opens the series page as a tap on its poster in the search does. */
    private Ficha open() throws Exception {
        final Ficha ficha = Robolectric.buildActivity(Ficha.class, MultiViewTypeAdapterTest.open("Faro")).setup().get();
        // The page counts as loaded once the RecyclerView has laid out at least one row, since the
        // episodes arrive after setup returns.
        TestSupport.waitUntil(() -> ((RecyclerView) ficha.findViewById(R.id.recycler_ficha)).getChildCount() > 0);
        return ficha;
    }

    private static View row(Activity a, int i) {
        return ((RecyclerView) a.findViewById(R.id.recycler_ficha)).getChildAt(i);
    }

    @Test
    public void seasonsWatchedAndPendingEpisode() throws Exception {
        // Marks season 1 episode 2 through the episode mark request, with the session id in its
        // path, before the page loads. The row checks below expect only the second row of season 1
        // to show its progress bar.
        new OkHttpClient().newCall(new Request.Builder().url("https://media-portal.example/api/v1/get/episode/mark/YOUR_API_KEY/"
                + sid + "/101?season=1&episode=2&mark=1").build()).execute().close();
        // The stored time of 180000 ms is 3 minutes, which gives "min 3'" in the label below.
        // Season "1" and episode "2" give the "T1:E2" prefix and the pendingep value "1x2".
        TestSupport.put("users/ana/series/101", Map.of("season", "1", "episode", "2", "time", "180000"));
        final Ficha ficha = open();
        assertEquals("T1:E2 min 3' ", ((TextView) ficha.findViewById(R.id.textView42)).getText().toString());
        assertEquals("1x2", Widget.getDataPref(ficha, "pendingep"));
        final RecyclerView rows = ficha.findViewById(R.id.recycler_ficha);
        // Season 1 lists three episodes, while the spinner's second entry, season 2, lists two.
        assertEquals(3, rows.getChildCount());
        assertEquals("La niebla", ((TextView) row(ficha, 1).findViewById(R.id.textView5)).getText().toString());
        assertEquals(View.INVISIBLE, row(ficha, 0).findViewById(R.id.progressBar).getVisibility());
        assertEquals(View.VISIBLE, row(ficha, 1).findViewById(R.id.progressBar).getVisibility());

        Spinner seasons = ficha.findViewById(R.id.spinner);
        assertEquals(2, seasons.getCount());
        seasons.setSelection(1);
        // Changing the spinner reloads the list asynchronously, so the test waits for the row
        // count to become two before reading the first title.
        TestSupport.waitUntil(() -> rows.getChildCount() == 2);
        assertEquals("El regreso", ((TextView) row(ficha, 0).findViewById(R.id.textView5)).getText().toString());
    }

    @Test
    public void noPendingEpisodeHidesIt() throws Exception {
        Ficha ficha = open();
        assertEquals(View.INVISIBLE, ficha.findViewById(R.id.textView42).getVisibility());
        assertEquals(View.INVISIBLE, ficha.findViewById(R.id.textView43).getVisibility());
        // Without a record, pendingep still gets a value, "1x01", with a zero-padded episode,
        // unlike the "1x2" built from a stored record.
        assertEquals("1x01", Widget.getDataPref(ficha, "pendingep"));
    }

    @Test
    public void synopsisShareAndSearch() throws Exception {
        Ficha ficha = open();
        ficha.findViewById(R.id.textView4).performClick();
        assertEquals("Una familia hereda un faro en la costa gallega y descubre lo que esconde.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.subtitulo)).getText().toString());

        ficha.onOptionsItemSelected(new RoboMenuItem(R.id.f_share));
        Intent share = shadowOf(ficha).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Unlike the movie page, where only the ending is checked, the series share text is
        // compared in full and ends in the series id 101.
        assertEquals("https://media.example/serie/101", share.getStringExtra(Intent.EXTRA_TEXT));

        ficha.onOptionsItemSelected(new RoboMenuItem(R.id.f_search));
        assertEquals(SearchActivity.class.getName(), shadowOf(ficha).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tourOnFirstOpenOnly() throws Exception {
        Ficha ficha = open();
        walkTour(ficha);
        assertEquals("v", Widget.getDataPref(ficha, "tour_ficha"));
        // The second page must show no ShowcaseView, because the "v" stored under tour_ficha
        // persists between the two activities.
        assertNull(MultiViewTypeAdapterTest.find(open().getWindow().getDecorView(), ShowcaseView.class));
    }

    /** Steps through the four-step tour shown over a title page. */
    static void walkTour(Activity page) {
        ViewGroup content = page.findViewById(android.R.id.content);
        // Four iterations match a four-step tour: if the tour had fewer steps, the assertion on
        // the last content child would fail once the tour was gone.
        for (int step = 0; step < 4; step++) {
            // The tour is taken to be the last child of the content frame, where a ShowcaseView
            // sits on top of the page; each button click advances it one step.
            View tour = content.getChildAt(content.getChildCount() - 1);
            assertTrue(tour instanceof ShowcaseView && tour.isShown());
            tour.findViewById(R.id.showcase_button).performClick();
        }
    }
}
