/*
 * Robolectric tests for the links screen, built from the intent that a tap on a series episode row
 * or a movie title starts, using ficha, page, started and pref from QuickPlayTest. shown waits for
 * an exact row count, and host reads a row's host label. The tests check which hosts are listed,
 * and how the player preference chooses between OfflinePlayer, VideoPlayerActivity, MoviePlayer
 * and an external ACTION_VIEW, with the extras each receives. They also check what airlink holds,
 * and the toasts for an episode with no usable link and for a link that fails to resolve.
 */
package es.zentarix.dixmax.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import es.zentarix.dixmax.android.R;
import es.zentarix.dixmax.android.TestSupport;

import static es.zentarix.dixmax.android.activities.QuickPlayTest.pref;
import static es.zentarix.dixmax.android.activities.QuickPlayTest.started;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ListaEnlacesTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.login("ana", "ana123");
    }

    /** The links screen that a tap on view of the caller starts, set up. */
    private static ListaEnlaces links(Activity caller, int view) throws Exception {
        caller.findViewById(view).performClick();
        // Robolectric only records the intent a click starts, so it is replayed here into a new
        // ListaEnlaces that is built and set up.
        return Robolectric.buildActivity(ListaEnlaces.class, started(caller)).setup().get();
    }

    private static RecyclerView shown(ListaEnlaces lista, int count) throws Exception {
        RecyclerView list = lista.findViewById(R.id.recycler_enlaces);
        // The wait is on an exact count because the rows arrive after a load, and a looser check
        // could pass before all of them are there.
        TestSupport.waitUntil(() -> list.getChildCount() == count);
        return list;
    }

    private static String host(RecyclerView list, int i) {
        return ((TextView) list.getChildAt(i).findViewById(R.id.link_host)).getText().toString();
    }

    @Test
    public void episodeLinksOpenThePlayerThatPrefNames() throws Exception {
        ListaEnlaces lista = links(QuickPlayTest.ficha("Faro"), R.id.click_me);
        RecyclerView list = shown(lista, 2);
        assertEquals("streamcloud", host(list, 0));
        assertEquals("vidoza", host(list, 1));
        // Rows show only the host, but players receive this resolved stream, which differs from
        // the embed page that is stored as airlink.
        String stream = "https://streamcloud.eu/sc10111/video.mp4";

        // "L" opens OfflinePlayer with EXTRA_CODE holding the stream and a "series - episode"
        // title, and stores the embed page as airlink.
        TestSupport.pref("player", "L");
        list.getChildAt(0).performClick();
        Intent offline = started(lista);
        assertEquals(OfflinePlayer.class.getName(), offline.getComponent().getClassName());
        assertArrayEquals(new String[]{stream, "La Casa del Faro - La llegada"}, offline.getStringArrayExtra("EXTRA_CODE"));
        assertEquals("https://streamcloud.eu/embed-sc10111.html", pref("airlink"));

        // "C" on an episode opens VideoPlayerActivity, with index 0 and temporada 0 for the first
        // episode of the first season, plus the series id 101.
        TestSupport.pref("player", "C");
        list.getChildAt(0).performClick();
        Intent player = started(lista);
        assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(stream, player.getStringExtra("link"));
        assertEquals("La llegada", player.getStringExtra("titulo"));
        assertEquals(0, player.getIntExtra("index", -1));
        assertEquals(0, player.getIntExtra("temporada", -1));
        assertEquals("101", player.getStringExtra("serieid"));

        // "E" hands the stream to whatever external player handles ACTION_VIEW for video/mp4.
        TestSupport.pref("player", "E");
        list.getChildAt(0).performClick();
        Intent external = started(lista);
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals("video/mp4", external.getType());
        assertEquals(stream, external.getDataString());
    }

    @Test
    public void movieLinksFromTheTitleTap() throws Exception {
        // For a movie, the same "C" value opens MoviePlayer instead of VideoPlayerActivity; the
        // third row, the nowvideo host, is the one tapped.
        TestSupport.pref("player", "C");
        ListaEnlaces lista = links(QuickPlayTest.page(FichaNoSerie.class, "Tren"), R.id.titulo);
        RecyclerView list = shown(lista, 3);
        assertEquals("nowvideo", host(list, 2));
        list.getChildAt(2).performClick();
        Intent player = started(lista);
        assertEquals(MoviePlayer.class.getName(), player.getComponent().getClassName());
        assertEquals("201", player.getStringExtra("id"));
        assertEquals("El Último Tren", player.getStringExtra("titulo"));
        assertEquals("http://www.nowvideo.sx/nv201/v.mp4", player.getStringExtra("link"));
        // After this movie link under "C", airlink holds an empty string.
        assertEquals("", pref("airlink"));
    }

    @Test
    public void unsupportedHostsAreLeftOutAndAnUnresolvedLinkSaysSo() throws Exception {
        Ficha ficha = QuickPlayTest.ficha("Océanos");
        RecyclerView rows = ficha.findViewById(R.id.recycler_ficha);
        TestSupport.waitUntil(() -> rows.getChildCount() == 3);
        // Opening the links of the third episode row ends with the url_empty_only toast and no
        // rows at all.
        rows.getChildAt(2).findViewById(R.id.click_me).performClick();
        ListaEnlaces none = Robolectric.buildActivity(ListaEnlaces.class, started(ficha)).setup().get();
        // The toast is polled rather than checked once, because the links are fetched after setup
        // returns.
        TestSupport.waitUntil(() -> none.getString(R.string.url_empty_only).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, ((RecyclerView) none.findViewById(R.id.recycler_enlaces)).getChildCount());

        ListaEnlaces lista = links(QuickPlayTest.page(FichaNoSerie.class, "Luna"), R.id.titulo);
        RecyclerView list = shown(lista, 2);
        // The tvad row is listed, but tapping it fails to resolve a stream and shows url_gen_err
        // instead of starting a player.
        assertEquals("tvad", host(list, 1));
        list.getChildAt(1).performClick();
        TestSupport.waitUntil(() -> lista.getString(R.string.url_gen_err).equals(ShadowToast.getTextOfLatestToast()));
    }
}
