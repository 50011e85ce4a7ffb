/*
 * Robolectric tests of the poster grid adapter, driven through SearchActivity. search types a
 * query and waits for the grid to fill, open taps the first poster and returns the intent it
 * starts, and longPress opens a poster's popup and returns one of its items. The tests check the
 * extras passed to the series and movie pages. They also check that following a series or marking
 * a movie as favourite switches the item's colour both ways, and that a followed series leads
 * Inicio's followed tab.
 */
package es.zentarix.dixmax.android.utils;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import es.zentarix.dixmax.android.HomeFragmentTest;
import es.zentarix.dixmax.android.R;
import es.zentarix.dixmax.android.TestSupport;
import es.zentarix.dixmax.android.activities.Ficha;
import es.zentarix.dixmax.android.activities.FichaNoSerie;
import es.zentarix.dixmax.android.activities.Inicio;
import es.zentarix.dixmax.android.activities.SearchActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MultiViewTypeAdapterTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.login("ana", "ana123");
    }

    /** Searches query in SearchActivity and returns it once the poster grid shows. */
    public static Activity search(String query) throws Exception {
        // The SearchView may not be there right after setup, so it is waited for and looked up by
        // type across the whole window.
        final Activity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        TestSupport.waitUntil(() -> find(activity.getWindow().getDecorView(), SearchView.class) != null);
        // Passing false only sets the text without submitting, so the grid must fill from the text
        // change alone.
        find(activity.getWindow().getDecorView(), SearchView.class).setQuery(query, false);
        final RecyclerView grid = activity.findViewById(R.id.recycler_search);
        // Waits for at least one poster, which poster() needs because it reads child 0.
        TestSupport.waitUntil(() -> grid.getChildCount() > 0);
        return activity;
    }

    /** Taps the first poster found for query and returns the title page intent it starts. */
    public static Intent open(String query) throws Exception {
        final Activity activity = search(query);
        poster(activity).performClick();
        TestSupport.waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    static View poster(Activity activity) {
        // Takes the image of the first child now shown; callers go through search first, so the
        // grid is not empty.
        return ((RecyclerView) activity.findViewById(R.id.recycler_search)).getChildAt(0).findViewById(R.id.imgFicha);
    }

    /**
     * Searches depth first and checks a view before its children, returning the first match or
     * null when none is found.
     */
    public static <T> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        return null;
    }

    @Test
    public void tapOpensSeriesOrMoviePage() throws Exception {
        // "Faro" must find series 101, which opens the series page with the series flag and its
        // season count as extras.
        Intent serie = open("Faro");
        assertEquals(Ficha.class.getName(), serie.getComponent().getClassName());
        assertEquals("101", serie.getStringExtra("id"));
        assertEquals("https://image.tmdb.org/t/p/original/c101.jpg", serie.getStringExtra("fondo"));
        assertEquals("2016", serie.getStringExtra("fecha"));
        assertEquals("2", serie.getStringExtra("temporadas"));
        assertTrue(serie.getBooleanExtra("serie", false));

        // A movie opens FichaNoSerie and gets its details, such as duration, country and
        // description, as extras.
        Intent movie = open("Tren");
        assertEquals(FichaNoSerie.class.getName(), movie.getComponent().getClassName());
        assertEquals("El Último Tren", movie.getStringExtra("titulo"));
        assertEquals("2018", movie.getStringExtra("fecha"));
        assertEquals("112", movie.getStringExtra("duracion"));
        assertEquals("España", movie.getStringExtra("pais"));
        assertEquals("Un revisor encuentra un maletín con dinero en el último tren de la noche.", movie.getStringExtra("descripcion"));
    }

    private static TextView longPress(Activity activity, int item) {
        poster(activity).performLongClick();
        // Reads from the latest popup the app showed; findViewById gives null when that popup has
        // no such item.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(item);
    }

    private static void waitForColour(final TextView item, int colour) throws Exception {
        // The colour resource is resolved once, and the helper waits because the colour changes
        // only after the change is saved.
        final int c = ContextCompat.getColor(item.getContext(), colour);
        TestSupport.waitUntil(() -> item.getCurrentTextColor() == c);
    }

    @Test
    public void markSeriesShowsInYourTitlesAndClears() throws Exception {
        Activity search = search("Faro");
        TextView following = longPress(search, R.id.seg);
        following.performClick();
        // colorButton marks the item as active here and colorText as inactive.
        waitForColour(following, R.color.colorButton);

        // This preference makes Inicio open on its followed-series tab.
        TestSupport.pref("defled", "Series que sigues");
        final Activity inicio = Robolectric.buildActivity(Inicio.class).setup().get();
        // Pulled to refresh, as the tab keeps the titles of its last load.
        final SwipeRefreshLayout pull = inicio.findViewById(R.id.refresh);
        HomeFragmentTest.pullToRefresh(pull);
        TestSupport.waitUntil(() -> !pull.isRefreshing());
        RecyclerView series = inicio.findViewById(R.id.recycler_home);
        // Reads the adapter's dataSet field directly; the followed series 101 must be first.
        assertEquals("101", ((MultiViewTypeAdapter) series.getAdapter()).dataSet.get(0).getId());

        // Reopening the popup must show the active colour at once, without waiting, before the
        // click clears it again.
        following = longPress(search, R.id.seg);
        assertEquals(ContextCompat.getColor(search, R.color.colorButton), following.getCurrentTextColor());
        following.performClick();
        waitForColour(following, R.color.colorText);
    }

    @Test
    public void movieOffersPendingAndFavourite() throws Exception {
        Activity search = search("Tren");
        // A movie's popup has no follow item, but it does have favourite and pending items.
        assertNull(longPress(search, R.id.seg));
        TextView favourite = longPress(search, R.id.fav);
        // The pending item is looked up from the favourite item's root, since both sit in the same
        // popup.
        assertNotNull(favourite.getRootView().findViewById(R.id.pen));
        favourite.performClick();
        waitForColour(favourite, R.color.colorButton);
        favourite = longPress(search, R.id.fav);
        favourite.performClick();
        waitForColour(favourite, R.color.colorText);
    }
}
