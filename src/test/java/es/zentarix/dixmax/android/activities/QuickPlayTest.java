/*
 * Checks the quick-play paths. Tapping a title's cover, an episode's play mark or a
 * continue-watching poster resolves a link for the chosen language and server, then opens the
 * player picked by the "player" preference. L opens OfflinePlayer, C opens the in-app players, and
 * E hands the stream to another app. page reaches a title page through the search screen, ficha
 * also waits for the episode rows, started waits for the next started activity, and find walks a
 * view tree. Other tests reuse page, ficha and started.
 */
package es.zentarix.dixmax.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import es.zentarix.dixmax.android.R;
import es.zentarix.dixmax.android.TestSupport;
import es.zentarix.dixmax.android.utils.Widget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QuickPlayTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.login("ana", "ana123");
        // Wipes every stored record, including watch progress, so each test sees only the records
        // it seeds itself.
        FirebaseDatabase.getInstance().getReference().removeValue();
    }

    /** The title page that the search screen's first poster for query opens, set up. */
    static <T extends Activity> T page(Class<T> type, String query) throws Exception {
        // The search view is created asynchronously, so the test waits until one is in the decor
        // view before setting the query. setQuery with submit false depends on the screen reacting
        // to text changes rather than to a submit.
        Activity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        TestSupport.waitUntil(() -> find(search.getWindow().getDecorView(), SearchView.class) != null);
        find(search.getWindow().getDecorView(), SearchView.class).setQuery(query, false);
        RecyclerView grid = search.findViewById(R.id.recycler_search);
        // Waits for the grid to fill, then taps the first poster and builds the requested activity
        // type from the intent the search screen fires.
        TestSupport.waitUntil(() -> grid.getChildCount() > 0);
        grid.getChildAt(0).findViewById(R.id.imgFicha).performClick();
        return Robolectric.buildActivity(type, started(search)).setup().get();
    }

    /** A series page once its episode rows show. */
    static Ficha ficha(String query) throws Exception {
        Ficha ficha = page(Ficha.class, query);
        RecyclerView rows = ficha.findViewById(R.id.recycler_ficha);
        TestSupport.waitUntil(() -> rows.getChildCount() > 0);
        return ficha;
    }

    /** The next activity that a started, waiting for the app's network and resolver work. */
    static Intent started(Activity a) throws Exception {
        // peek leaves the intent queued, and get then removes and returns it, so each started
        // intent is handed out once.
        TestSupport.waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * Depth-first: returns the view itself when it matches, otherwise the first match among its
     * children in order, or null. The loop condition ends at once for views that are not
     * ViewGroups.
     */
    static <T> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), type);
            if (t != null) return t;
        }
        return null;
    }

    static String pref(String key) {
        return Widget.getDataPref(TestSupport.context(), key);
    }

    @Test
    public void seriesCoverPlaysThePendingEpisodeElseEpisodeOneOfTheSeason() throws Exception {
        // Seeded progress for series 101 is season 2, episode 2, at 60000 ms. The page is expected
        // to store "2x2" as pendingep, and the cover then plays that episode.
        TestSupport.put("users/ana/series/101", Map.of("season", "2", "episode", "2", "time", "60000"));
        TestSupport.pref("player", "L");
        Ficha ficha = ficha("Faro");
        TestSupport.waitUntil(() -> pref("pendingep").equals("2x2"));
        ficha.findViewById(R.id.imagen).performClick();
        Intent offline = started(ficha);
        // Player L puts a two-item EXTRA_CODE of stream link and "series - episode" title, and
        // airlink holds the host page rather than the stream file.
        assertEquals(OfflinePlayer.class.getName(), offline.getComponent().getClassName());
        assertArrayEquals(new String[]{"https://streamcloud.eu/sc10122/video.mp4", "La Casa del Faro - La tormenta"},
                offline.getStringArrayExtra("EXTRA_CODE"));
        assertEquals("https://streamcloud.eu/sc10122/La_Casa_del_Faro_2x02.html", pref("airlink"));

        // Progress is cleared again so the cover falls back to a season's first episode. The wait
        // on the first row's title confirms the rows reloaded for spinner position 1 before the
        // cover is tapped. The player intent then carries index 0 and temporada 1.
        FirebaseDatabase.getInstance().getReference().removeValue();
        TestSupport.pref("player", "C");
        TestSupport.pref("lang", "Español latino");
        ficha = ficha("Faro");
        ((Spinner) ficha.findViewById(R.id.spinner)).setSelection(1);
        RecyclerView rows = ficha.findViewById(R.id.recycler_ficha);
        TestSupport.waitUntil(() -> ((TextView) rows.getChildAt(0).findViewById(R.id.textView5)).getText().toString().equals("El regreso"));
        ficha.findViewById(R.id.imagen).performClick();
        Intent player = started(ficha);
        assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("https://vidoza.net/vz10121/v.mp4", player.getStringExtra("link"));
        assertEquals("El regreso", player.getStringExtra("titulo"));
        assertEquals(0, player.getIntExtra("index", -1));
        assertEquals(1, player.getIntExtra("temporada", -1));
        assertEquals("101", player.getStringExtra("serieid"));
    }

    @Test
    public void movieCoverPicksLangAndServerThenLangThenTheFirstLink() throws Exception {
        TestSupport.pref("player", "C");
        TestSupport.pref("defserver", "vidoza");
        FichaNoSerie movie = page(FichaNoSerie.class, "Tren");
        // Each case gives a language, the stream expected and the airlink expected. The first case
        // has a link for both the language and defserver. The second matches only the language, so
        // the default server gives way. The third has no link in its language, so the first link
        // is used; for the second case's host, airlink is left empty.
        String[][] cases = {{"Castellano", "https://vidoza.net/vz201/v.mp4", "https://vidoza.net/vz201.html"},
                {"Inglés", "http://www.nowvideo.sx/nv201/v.mp4", ""},
                {"Alemán", "https://streamcloud.eu/sc201/video.mp4", "https://streamcloud.eu/sc201/El_Ultimo_Tren.html"}};
        for (String[] c : cases) {
            TestSupport.pref("lang", c[0]);
            // The same page is tapped once per case, and started consumes each intent, so each
            // pass reads only the intent its own tap produced.
            movie.findViewById(R.id.imagen).performClick();
            Intent player = started(movie);
            assertEquals(MoviePlayer.class.getName(), player.getComponent().getClassName());
            assertEquals("201", player.getStringExtra("id"));
            assertEquals(c[1], player.getStringExtra("link"));
            assertEquals(c[2], pref("airlink"));
        }
    }

    @Test
    public void episodePlayMarkOpensTheExternalPlayer() throws Exception {
        // Player E sends an ACTION_VIEW intent of type video/mp4 with the stream as data and
        // leaves airlink empty. Row 1 is the second episode row.
        TestSupport.pref("player", "E");
        Ficha ficha = ficha("Faro");
        ((RecyclerView) ficha.findViewById(R.id.recycler_ficha)).getChildAt(1).findViewById(R.id.imageView3).performClick();
        Intent external = started(ficha);
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals("video/mp4", external.getType());
        assertEquals("http://www.nowvideo.sx/nv10112/v.mp4", external.getDataString());
        assertEquals("", pref("airlink"));
    }

    @Test
    public void episodePlayMarkWhoseHostGivesNoStreamOpensNoPlayer() throws Exception {
        TestSupport.pref("player", "C");
        // This series' first episode resolves to a host that yields no stream. Waiting for the
        // url_empty toast makes sure the asynchronous resolve has finished before the assertNull
        // runs.
        Ficha ficha = ficha("Estelar");
        ((RecyclerView) ficha.findViewById(R.id.recycler_ficha)).getChildAt(0).findViewById(R.id.imageView3).performClick();
        TestSupport.waitUntil(() -> ficha.getString(R.string.url_empty).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(ficha).getNextStartedActivity());
    }

    @Test
    public void continueWatchingMovieResolvesAndPlays() throws Exception {
        // A stored movie entry with serie "0" and a position of 1200000 ms out of 5700000 fills
        // the hub's continue-watching list. Tapping it starts MoviePlayer with the entry's id and
        // title and a link for the chosen language.
        TestSupport.put("users/ana/pelis/202", Map.of("id", "202", "titulo", "Risas en Verano", "poster", "https://image.tmdb.org/t/p/w300/p202.jpg",
                "fondo", "https://image.tmdb.org/t/p/original/c202.jpg", "puntuacion", "6.5", "serie", "0", "visto", "0",
                "duracion", "5700000", "time", "1200000", "fecha", "2024-05-01 10:00:00"));
        TestSupport.pref("player", "C");
        TestSupport.pref("lang", "Castellano");
        Inicio inicio = Robolectric.buildActivity(Inicio.class).setup().get();
        RecyclerView seguir = inicio.findViewById(R.id.recycler_home);
        TestSupport.waitUntil(() -> seguir.getChildCount() > 0);
        seguir.getChildAt(0).findViewById(R.id.imgFicha).performClick();
        Intent movie = started(inicio);
        assertEquals(MoviePlayer.class.getName(), movie.getComponent().getClassName());
        assertEquals("202", movie.getStringExtra("id"));
        assertEquals("Risas en Verano", movie.getStringExtra("titulo"));
        assertEquals("https://streamcloud.eu/sc202/video.mp4", movie.getStringExtra("link"));
        assertEquals("https://streamcloud.eu/embed-sc202.html", pref("airlink"));
    }
}
