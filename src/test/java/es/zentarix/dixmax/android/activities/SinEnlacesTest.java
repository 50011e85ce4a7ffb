/*
 * Checks the screen that lists requests for titles without links. seedRequests logs in and leaves
 * one series request and one film request under nolinks. openFromInicio reaches the screen from
 * the hub's menu, and tap clicks a row and returns the intent it starts. The bottom bar switches
 * the list between series and films. A tap opens AgregarEnlace with the ids and names taken from
 * the request's key. The helpers are static so other tests can reuse them.
 */
package es.zentarix.dixmax.android.activities;

import android.content.Intent;
import android.support.design.widget.BottomNavigationView;
import android.widget.ListView;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;

import es.zentarix.dixmax.android.R;
import es.zentarix.dixmax.android.TestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SinEnlacesTest {

    @Before
    public void setUp() throws Exception {
        seedRequests();
    }

    /** Logs ana in and leaves one series and one film request in nolinks. */
    static void seedRequests() throws Exception {
        TestSupport.login("ana", "ana123");
        // The whole database is cleared first, so these two requests are the only ones the lists
        // can show.
        FirebaseDatabase.getInstance().getReference().removeValue();
        // A series key is season x episode, then the series id, then the title with underscores
        // for spaces. This key gives season 1, episode 2, id 101 and "La Casa del Faro", and the
        // row shows lang in brackets.
        TestSupport.put("nolinks/series/1x2-101-La_Casa_del_Faro", Map.of("usuario", "luis", "fecha", "2019-01-01 10:00:00", "lang", "Castellano"));
        // A film key has no episode part: the id, then the title, giving 201 and "El Ultimo Tren".
        TestSupport.put("nolinks/peliculas/201-El_Ultimo_Tren", Map.of("usuario", "luis", "fecha", "2019-01-02 10:00:00", "lang", "Inglés"));
    }

    /** Opens the no-links screen from the hub's menu as the user does. */
    static SinEnlaces openFromInicio() throws Exception {
        Inicio inicio = Robolectric.buildActivity(Inicio.class).setup().get();
        TestSupport.homeLoaded(inicio);
        inicio.onOptionsItemSelected(new RoboMenuItem(R.id.i_sinenlaces));
        Intent intent = shadowOf(inicio).getNextStartedActivity();
        assertEquals(SinEnlaces.class.getName(), intent.getComponent().getClassName());
        SinEnlaces sin = Robolectric.buildActivity(SinEnlaces.class, intent).setup().get();
        // Idling the looper lets the request data arrive and the adapter fill before callers read
        // the list.
        ShadowLooper.idleMainLooper();
        return sin;
    }

    /** Taps the request at position in the list shown and returns the intent it starts. */
    static Intent tap(SinEnlaces sin, int position) {
        ListView list = sin.findViewById(R.id.lista_sin);
        // performItemClick needs a row view, so one is built from the adapter for that position.
        // The position is passed as the id too.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return shadowOf(sin).getNextStartedActivity();
    }

    @Test
    public void bottomBarSwapsRequestListsAndTapOpensAgregarEnlace() throws Exception {
        SinEnlaces sin = openFromInicio();
        ListView list = sin.findViewById(R.id.lista_sin);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("La Casa del Faro 1x2 (Castellano)", list.getAdapter().getItem(0));
        Intent serie = tap(sin, 0);
        assertEquals(AgregarEnlace.class.getName(), serie.getComponent().getClassName());
        assertEquals("101", serie.getStringExtra("serieid"));
        assertEquals("1", serie.getStringExtra("temporada"));
        assertEquals("2", serie.getStringExtra("episodio"));
        assertEquals("La Casa del Faro", serie.getStringExtra("titulo"));
        assertTrue(serie.getBooleanExtra("remove", false));

        ((BottomNavigationView) sin.findViewById(R.id.navigation)).setSelectedItemId(R.id.nav_pelis);
        ShadowLooper.idleMainLooper();
        // The list is looked up again after the tab switch before its adapter is read.
        list = sin.findViewById(R.id.lista_sin);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("El Ultimo Tren (Inglés)", list.getAdapter().getItem(0));
        Intent peli = tap(sin, 0);
        // A film's id also travels as serieid, and temporada is "-" because a film has no season.
        assertEquals("201", peli.getStringExtra("serieid"));
        assertEquals("-", peli.getStringExtra("temporada"));
        assertEquals("El Ultimo Tren", peli.getStringExtra("titulo"));

        ((BottomNavigationView) sin.findViewById(R.id.navigation)).setSelectedItemId(R.id.nav_series);
        ShadowLooper.idleMainLooper();
        assertEquals("La Casa del Faro 1x2 (Castellano)", ((ListView) sin.findViewById(R.id.lista_sin)).getAdapter().getItem(0));
    }
}
