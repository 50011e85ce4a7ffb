/*
 * Robolectric tests for the movie page. Each test opens the page through the search-tap intent
 * that MultiViewTypeAdapterTest.open builds, then waits until the suggestion header turns visible.
 * setUp calls TestSupport.login and stores the int_id resource as the id_int preference before any
 * page opens. The tests read the header, the year and runtime line, the country and the suggestion
 * grid. They follow the title, synopsis and menu taps to the intents or dialog they produce, and
 * check that the tour appears only on the first opening.
 */
package es.zentarix.dixmax.android.activities;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.github.amlcurran.showcaseview.ShowcaseView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import es.zentarix.dixmax.android.R;
import es.zentarix.dixmax.android.TestSupport;
import es.zentarix.dixmax.android.utils.MultiViewTypeAdapter;
import es.zentarix.dixmax.android.utils.MultiViewTypeAdapterTest;
import es.zentarix.dixmax.android.utils.Widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FichaNoSerieTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.login("ana", "ana123");
        TestSupport.pref("id_int", TestSupport.context().getString(R.string.int_id));
    }

    /** Opens the page of the title found for query as a tap on its poster does, once its suggestions are in. */
    private FichaNoSerie open(String query) throws Exception {
        final FichaNoSerie page = Robolectric.buildActivity(FichaNoSerie.class, MultiViewTypeAdapterTest.open(query)).setup().get();
        // textView24 becoming visible is the sign that the suggestion lookup has finished; reading
        // the grid or header before then could see the page half filled.
        TestSupport.waitUntil(() -> page.findViewById(R.id.textView24).getVisibility() == View.VISIBLE);
        return page;
    }

    private static String text(FichaNoSerie page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void suggestionsAreOtherMoviesWithTheSameStart() throws Exception {
        FichaNoSerie page = open("Verano");
        assertEquals(page.getString(R.string.more), text(page, R.id.textView24));
        // The leading and trailing spaces are part of the expected text, so any change in how the
        // page joins year 2021 and runtime 95 with the minutes label breaks this check.
        assertEquals(" 2021 - 95 " + page.getString(R.string.minutes) + " ", text(page, R.id.textView));
        assertEquals("México", text(page, R.id.textView21));
        MultiViewTypeAdapter grid = (MultiViewTypeAdapter) ((RecyclerView) page.findViewById(R.id.recycler_ficha)).getAdapter();
        // Exactly one suggestion is expected for this title, read straight from the adapter's
        // dataSet rather than from laid-out rows.
        assertEquals(1, grid.dataSet.size());
        assertEquals("Risas en Invierno", grid.dataSet.get(0).getTitulo());
    }

    @Test
    public void noOtherMovieGivesNoSuggestions() throws Exception {
        FichaNoSerie page = open("Jazz");
        assertEquals(page.getString(R.string.no_suggs), text(page, R.id.textView24));
        // With no suggestions, the page shows no_suggs instead of more and leaves the grid with no
        // adapter at all, rather than setting an empty one.
        assertNull(((RecyclerView) page.findViewById(R.id.recycler_ficha)).getAdapter());
    }

    @Test
    public void titleOpensLinksAndMenuSharesOrSearches() throws Exception {
        FichaNoSerie page = open("Verano");
        page.findViewById(R.id.titulo).performClick();
        Intent links = shadowOf(page).getNextStartedActivity();
        assertEquals(ListaEnlaces.class.getName(), links.getComponent().getClassName());
        // For a movie, the links intent carries the movie id in serieid, an empty temporada and
        // episodios set to "0".
        assertEquals("202", links.getStringExtra("serieid"));
        assertEquals("", links.getStringExtra("temporada"));
        assertEquals("0", links.getStringExtra("episodios"));

        page.findViewById(R.id.textView4).performClick();
        assertEquals("Tres primos pasan un verano caótico en la casa de la abuela.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.subtitulo)).getText().toString());

        page.onOptionsItemSelected(new RoboMenuItem(R.id.f_share));
        // Share goes through a chooser, so the text sits in the intent wrapped under EXTRA_INTENT,
        // not in the started intent itself.
        Intent share = shadowOf(page).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("://streamhub.example/movie/202"));

        page.onOptionsItemSelected(new RoboMenuItem(R.id.f_search));
        assertEquals(SearchActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tourOnFirstOpenOnly() throws Exception {
        FichaNoSerie page = open("Verano");
        FichaTest.walkTour(page);
        assertEquals("v", Widget.getDataPref(page, "tour_ficha_n"));
        // A second page for the same title must show no ShowcaseView, because the "v" stored under
        // tour_ficha_n outlives the first activity.
        assertNull(MultiViewTypeAdapterTest.find(open("Verano").getWindow().getDecorView(), ShowcaseView.class));
    }
}
