/*
 * Covers publishing a link from AgregarEnlace, which each test opens from the no-links list:
 * SinEnlaces is reached from Inicio, a tab is chosen, and the intent that a tap on row 0 would
 * send is used. A direct link goes through a confirmation dialog and is written under the title's
 * enlaces node with audio, quality, subtitles, host and author. The request is then removed, a
 * contribution is recorded under aportes/ana and the activity finishes. An address prefixed with
 * '@' is treated as a page, and the links found on it are pushed in the background. Empty,
 * unsupported or unusable input leaves the database untouched.
 */
package es.zentarix.dixmax.android.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.firebase.database.DataSnapshot;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import es.zentarix.dixmax.android.R;
import es.zentarix.dixmax.android.TestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AgregarEnlaceTest {

    @Before
    public void setUp() throws Exception {
        SinEnlacesTest.seedRequests();
    }

    /**
     * Snapshot children in the order the single read hands them over; tests index into this list,
     * so get(0) is the first link or contribution written.
     */
    private static List<DataSnapshot> children(String path) {
        List<DataSnapshot> list = new ArrayList<>();
        for (DataSnapshot c : TestSupport.read(path).getChildren()) list.add(c);
        return list;
    }

    /** Opens AgregarEnlace for the first request of the no-links tab as a tap in that list does. */
    private static AgregarEnlace openRequest(SinEnlaces sin, int tab) {
        ((BottomNavigationView) sin.findViewById(R.id.navigation)).setSelectedItemId(tab);
        // Lets the tab switch reload its list before row 0 is tapped; without this the tap would
        // hit the previous tab's rows.
        ShadowLooper.idleMainLooper();
        return Robolectric.buildActivity(AgregarEnlace.class, SinEnlacesTest.tap(sin, 0)).setup().get();
    }

    private static void publish(AgregarEnlace add, String link) {
        ((EditText) add.findViewById(R.id.tv_tip)).setText(link);
        // No looper idle follows, so only checks the click makes synchronously (toasts, dialogs)
        // are visible right after this call.
        add.findViewById(R.id.btn_publicar_cas).performClick();
    }

    @Test
    public void agregarPushesTheFormLinkSignsItAndRemovesTheRequest() throws Exception {
        SinEnlaces sin = SinEnlacesTest.openFromInicio();
        AgregarEnlace serie = openRequest(sin, R.id.nav_series);
        // A series request fixes the episode: the spinner already shows episode 2 of the request
        // and is disabled so it can't be changed.
        assertEquals("2", ((Spinner) serie.findViewById(R.id.spn_cap)).getSelectedItem());
        assertFalse(serie.findViewById(R.id.spn_cap).isEnabled());
        ((Spinner) serie.findViewById(R.id.spn_lang)).setSelection(1);
        ((Spinner) serie.findViewById(R.id.spn_cal)).setSelection(1);
        ((Spinner) serie.findViewById(R.id.spn_subs)).setSelection(3);
        // Surrounding spaces are part of the input on purpose: the stored link below is trimmed,
        // and its host "vidoza" is taken from the vidoza.net domain.
        publish(serie, " https://vidoza.net/vznew.html ");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The negative button is the one that confirms here. Idling delivers the database writes
        // before they are read back.
        ShadowLooper.idleMainLooper();

        // Spinner positions map to stored values: language 1 gives "Español latino", quality 1
        // "HQ", subtitles 3 "Inglés".
        DataSnapshot link = children("series/101/temp1/ep2/enlaces").get(0);
        assertEquals("Español latino", link.child("audio").getValue());
        assertEquals("HQ", link.child("calidad").getValue());
        assertEquals("Inglés", link.child("sub").getValue());
        assertEquals("vidoza", link.child("host").getValue());
        assertEquals("https://vidoza.net/vznew.html", link.child("link").getValue());
        assertEquals("ana", link.child("autor").getValue());
        assertNull(TestSupport.read("nolinks/series").getValue());
        // A series contribution is labelled season x episode, a dash and the title, e.g. "1x2 - La
        // Casa del Faro". A movie gets only its title, as checked below.
        assertEquals("1x2 - La Casa del Faro", children("aportes/ana").get(0).child("aporte").getValue());
        assertEquals("Enlace agregado!", ShadowToast.getTextOfLatestToast());
        assertTrue(serie.isFinishing());

        // The same SinEnlaces instance is reused; with spinners untouched, the defaults are stored
        // as Castellano, HD and Sin subtitulos.
        AgregarEnlace peli = openRequest(sin, R.id.nav_pelis);
        publish(peli, "https://streamcloud.eu/scnew/El_Ultimo_Tren.html");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        link = children("peliculas/201/enlaces").get(0);
        assertEquals("Castellano", link.child("audio").getValue());
        assertEquals("HD", link.child("calidad").getValue());
        assertEquals("Sin subtitulos", link.child("sub").getValue());
        assertEquals("streamcloud", link.child("host").getValue());
        assertNull(TestSupport.read("nolinks/peliculas").getValue());
        assertEquals("El Ultimo Tren", children("aportes/ana").get(1).child("aporte").getValue());
        assertTrue(peli.isFinishing());
    }

    @Test
    public void emptyAndUnsupportedLinksGiveTheirMessagesAndPushNothing() throws Exception {
        AgregarEnlace add = openRequest(SinEnlacesTest.openFromInicio(), R.id.nav_pelis);
        publish(add, "  ");
        // A link of only spaces counts as empty.
        assertEquals("Campos vacios", ShadowToast.getTextOfLatestToast());
        publish(add, "https://video.example/v/123");
        assertEquals("Error: Solo se puede agregar enlaces de los servidores soportados!", ShadowToast.getTextOfLatestToast());
        // Neither bad input reaches the confirmation dialog, nothing is written under peliculas,
        // and the activity stays open for another try.
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(TestSupport.read("peliculas").getValue());
        assertFalse(add.isFinishing());
    }

    @Test
    public void pageAddressPushesEachSupportedLinkOnIt() throws Exception {
        AgregarEnlace add = openRequest(SinEnlacesTest.openFromInicio(), R.id.nav_pelis);
        publish(add, "@https://media.example/movie/201");
        // Page links are pushed asynchronously after a fetch, so the test polls until all three
        // have arrived.
        TestSupport.waitUntil(() -> TestSupport.read("peliculas/201/enlaces").getChildrenCount() == 3);
        List<DataSnapshot> links = children("peliculas/201/enlaces");
        assertEquals("https://streamcloud.eu/sc201/El_Ultimo_Tren.html", links.get(0).child("link").getValue());
        assertEquals("streamcloud", links.get(0).child("host").getValue());
        assertEquals("vidoza", links.get(1).child("host").getValue());
        assertEquals("http://www.nowvideo.sx/video/nv201", links.get(2).child("link").getValue());
        // The third link's audio is Inglés, not the Castellano default the form gave earlier, so
        // per-link details come from the page.
        assertEquals("Inglés", links.get(2).child("audio").getValue());
        assertEquals("ana", links.get(2).child("autor").getValue());
    }

    @Test
    public void seriesPageSkipsItsTableOfSeasons() throws Exception {
        AgregarEnlace add = openRequest(SinEnlacesTest.openFromInicio(), R.id.nav_series);
        publish(add, "@https://media.example/serie/101?season=1&episode=2");
        // Only one link ends up under season 1, episode 2; the page's table of seasons yields
        // none.
        TestSupport.waitUntil(() -> TestSupport.read("series/101/temp1/ep2/enlaces").getChildrenCount() == 1);
        assertEquals("http://www.nowvideo.sx/video/nv10112", children("series/101/temp1/ep2/enlaces").get(0).child("link").getValue());
    }

    @Test
    public void pageWithoutAListOrNoAddressAddsNothing() throws Exception {
        AgregarEnlace add = openRequest(SinEnlacesTest.openFromInicio(), R.id.nav_pelis);
        // Two failing inputs: a movie page without a link list, and an address lacking its scheme.
        for (String page : new String[]{"@https://media.example/movie/205", "@media.example/movie/201"}) {
            publish(add, page);
            Dialog progress = ShadowDialog.getLatestDialog();
            // Each publish shows a progress dialog. Waiting for it to close makes sure the
            // background work ended before the next input or the final checks.
            TestSupport.waitUntil(() -> !progress.isShowing());
        }
        assertNull(TestSupport.read("peliculas").getValue());
        assertFalse(add.isFinishing());
    }
}
