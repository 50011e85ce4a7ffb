/*
 * Robolectric tests for the hub activity, with its bottom navigation and options menu. start
 * builds the hub from a plain intent. shown waits out the loading dialog, sleeps, drains the main
 * looper and then reports the class of the fragment in the contenedor container. menu fills a
 * throwaway Menu so items can be passed to onOptionsItemSelected. The tests check that defled
 * picks the first tab, that all five tabs map to their fragments, and that menu items start their
 * screens or toggle the web server service.
 */
package es.zentarix.dixmax.android.activities;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.view.Menu;
import android.widget.PopupMenu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import es.zentarix.dixmax.android.HomeFragment;
import es.zentarix.dixmax.android.R;
import es.zentarix.dixmax.android.TestSupport;
import es.zentarix.dixmax.android.fragments.AjustesFragment;
import es.zentarix.dixmax.android.fragments.CatalogoFragment;
import es.zentarix.dixmax.android.fragments.NoticiasFragment;
import es.zentarix.dixmax.android.fragments.TusFichasFragment;
import es.zentarix.dixmax.android.services.WebService;
import es.zentarix.dixmax.android.utils.Widget;

import static es.zentarix.dixmax.android.TestSupport.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InicioTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.login("ana", "ana123");
    }

    private static Inicio start() {
        return Robolectric.buildActivity(Inicio.class, new Intent(context(), Inicio.class)).setup().get();
    }

    /**
     * The tab's fragment, once its load is over: the answer's callback, posted just after the
     * dialog closes, would find the fragment gone after a switch.
     */
    private static Class<?> shown(Inicio hub) throws Exception {
        // The dialog may never have appeared, so either no dialog or a closed one counts as done.
        TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        // The 300 ms sleep gives the callback time to be posted after the dialog closes; idle then
        // runs it on the main looper before the fragment is read.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        return hub.getSupportFragmentManager().findFragmentById(R.id.contenedor).getClass();
    }

    private static Menu menu(Inicio hub) {
        // The PopupMenu only supplies an empty Menu tied to the hub and is never shown.
        Menu menu = new PopupMenu(hub, hub.findViewById(R.id.navegacion)).getMenu();
        hub.onCreateOptionsMenu(menu);
        // onPrepareOptionsMenu runs after onCreateOptionsMenu so the hub can set item state, such
        // as the checked webserver item that the second test reads.
        hub.onPrepareOptionsMenu(menu);
        return menu;
    }

    @Test
    public void startTabFollowsDefledAndTabsSwitch() throws Exception {
        // With defled set to "Series que sigues", the hub opens on TusFichasFragment instead of
        // the home tab.
        TestSupport.pref("defled", "Series que sigues");
        Inicio hub = start();
        assertEquals(TusFichasFragment.class, shown(hub));
        BottomNavigationView nav = hub.findViewById(R.id.navegacion);
        assertEquals(5, nav.getMenu().size());
        int[] tabs = {R.id.nav_inicio, R.id.nav_catalogo, R.id.nav_noticias, R.id.nav_ajustes, R.id.nav_tusfichas};
        Class<?>[] fragments = {HomeFragment.class, CatalogoFragment.class, NoticiasFragment.class, AjustesFragment.class, TusFichasFragment.class};
        // tabs and fragments are parallel arrays. Each switch is followed by shown, so one tab's
        // load has finished before the next tab is selected.
        for (int i = 0; i < tabs.length; i++) {
            nav.setSelectedItemId(tabs[i]);
            assertEquals(fragments[i], shown(hub));
        }
    }

    @Test
    public void menuOpensScreensAndSwitchesWebPlayer() throws Exception {
        Inicio hub = start();
        Menu menu = menu(hub);
        int[] items = {R.id.i_search, R.id.i_notif, R.id.i_promo, R.id.i_sorteos, R.id.i_descargas, R.id.i_sinenlaces};
        Class<?>[] screens = {SearchActivity.class, Notificaciones.class, Promociones.class, Sorteos.class, Descargas.class, SinEnlaces.class};
        for (int i = 0; i < items.length; i++) {
            // Each item must return true and start one activity, which getNextStartedActivity
            // reads back in the same order as the arrays.
            assertTrue(hub.onOptionsItemSelected(menu.findItem(items[i])));
            assertEquals(screens[i].getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
        }

        hub.onOptionsItemSelected(menu.findItem(R.id.i_webserver));
        assertEquals("start", Widget.getDataPref(hub, "webserver"));
        assertEquals(WebService.class.getName(), shadowOf(hub).getNextStartedService().getComponent().getClassName());
        // A second hub reads the stored "start" value, so its menu shows the item checked.
        // Selecting it there writes "stop", which is read back through the first hub because both
        // share the same preferences.
        Inicio again = start();
        menu = menu(again);
        assertTrue(menu.findItem(R.id.i_webserver).isChecked());
        again.onOptionsItemSelected(menu.findItem(R.id.i_webserver));
        assertEquals("stop", Widget.getDataPref(hub, "webserver"));
        TestSupport.homeLoaded(hub);
        TestSupport.homeLoaded(again);
    }
}
