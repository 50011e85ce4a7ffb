/*
 * Checks the share item in the two in-app players. Sharing asks a link-share service for a link
 * and offers it through a chooser, and the shared page should name the title and the host's embed
 * link. player starts whichever player quick play launched, after registering its stream with
 * ShadowMediaPlayer. share taps the item and unwraps the chooser's text, and get fetches the
 * shared page. The movie test also covers an unreachable service and a cleared airlink.
 */
package es.zentarix.dixmax.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;

import es.zentarix.dixmax.android.R;
import es.zentarix.dixmax.android.TestSupport;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import static es.zentarix.dixmax.android.activities.QuickPlayTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ShareLinkTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.login("ana", "ana123");
        TestSupport.pref("player", "C");
    }

    /** The player that quick play opens, running. */
    private static <T extends Activity> T player(Class<T> type, Activity from) throws Exception {
        Intent intent = started(from);
        // Robolectric's media player needs info for each data source it is given. The intent's
        // link is registered with a 3000000 ms duration and no preparation delay before the player
        // is built.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(intent.getStringExtra("link")), new ShadowMediaPlayer.MediaInfo(3000000, 0));
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Taps the share item and returns the text of the share that the chooser offers. */
    private static String share(Activity player) throws Exception {
        player.onOptionsItemSelected(new RoboMenuItem(R.id.m_share));
        Intent chooser = started(player);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The text to share sits in the send intent wrapped as the chooser's EXTRA_INTENT.
        return chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
    }

    private static String get(String url) throws IOException {
        // A blocking HTTP GET that returns the response body as a string.
        return new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().body().string();
    }

    @Test
    public void seriesPlayerSharesTheEpisodeLink() throws Exception {
        TestSupport.pref("lang", "Español latino");
        Ficha ficha = QuickPlayTest.ficha("Faro");
        ((RecyclerView) ficha.findViewById(R.id.recycler_ficha)).getChildAt(0).findViewById(R.id.imageView3).performClick();
        String link = share(player(VideoPlayerActivity.class, ficha));
        // The id is 36 hex digits and dashes, the length of a UUID in its usual text form.
        assertTrue(link, link.matches("https://link-share\\.example/link/\\?id=[0-9a-f-]{36}"));
        String page = get(link);
        // Row 0 in this language is episode 1x01, and the page holds the host's embed link rather
        // than the stream file.
        assertTrue(page, page.contains("La Casa del Faro - 1x01") && page.contains("https://vidoza.net/embed-vz10111.html"));
    }

    @Test
    public void moviePlayerSharesOrSaysWhyNot() throws Exception {
        TestSupport.pref("lang", "Castellano");
        TestSupport.pref("defserver", "vidoza");
        FichaNoSerie ficha = QuickPlayTest.page(FichaNoSerie.class, "Tren");
        ficha.findViewById(R.id.imagen).performClick();
        MoviePlayer player = player(MoviePlayer.class, ficha);
        String page = get(share(player));
        assertTrue(page, page.contains("El Último Tren") && page.contains("https://vidoza.net/embed-vz201.html"));

        // The link-share service cannot be reached.
        ProxySelector direct = ProxySelector.getDefault();
        // The default selector applies to the whole JVM, so OkHttp's call also goes through this
        // local HTTP proxy and the link request fails. The finally block restores the previous
        // selector so later tests connect directly again.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
        try {
            player.onOptionsItemSelected(new RoboMenuItem(R.id.m_share));
            TestSupport.waitUntil(() -> "No se ha podido crear el enlace!".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            ProxySelector.setDefault(direct);
        }

        // With airlink cleared, sharing stops at once with a toast starting "Servidor no
        // soportado", so the check needs no wait.
        TestSupport.pref("airlink", "");
        player.onOptionsItemSelected(new RoboMenuItem(R.id.m_share));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Servidor no soportado"));
    }
}
