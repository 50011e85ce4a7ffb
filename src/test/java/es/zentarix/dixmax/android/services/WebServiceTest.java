/*
 * End-to-end Robolectric test of the LAN web player. setUp logs in, empties the Firebase database
 * and fakes a connected Wi-Fi whose address is 127.0.0.1. The WebService started from Inicio's
 * menu can then be reached with real HTTP calls, which browser() sends to port 8080 through
 * OkHttp. The test switches the player on, casts an episode and then a movie from playing players,
 * and polls the page until each link shows. It ends by switching the player off and expecting
 * casting to be refused with a toast.
 */
package es.zentarix.dixmax.android.services;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v7.app.AlertDialog;
import android.view.Menu;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;

import es.zentarix.dixmax.android.R;
import es.zentarix.dixmax.android.activities.Inicio;
import es.zentarix.dixmax.android.activities.MoviePlayer;
import es.zentarix.dixmax.android.activities.VideoPlayerActivity;
import es.zentarix.dixmax.android.utils.VideoControllerView;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import static es.zentarix.dixmax.android.TestSupport.context;
import static es.zentarix.dixmax.android.TestSupport.login;
import static es.zentarix.dixmax.android.TestSupport.waitUntil;
import static es.zentarix.dixmax.android.activities.VideoPlayerActivityTest.play;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebServiceTest {

    /**
     * Each link is passed to a player and is also the text the browser page must contain once that
     * player casts.
     */
    private static final String SERIE_LINK = "https://streamcloud.eu/sc10121/video.mp4";
    private static final String MOVIE_LINK = "https://streamcloud.eu/sc201/video.mp4";

    @Before
    public void setUp() throws Exception {
        login("ana", "ana123");
        // Removes everything under the root reference, so each run starts from an empty database.
        FirebaseDatabase.getInstance().getReference().removeValue();
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports an active, connected Wi-Fi network whose address is the loopback one that
        // browser() calls.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) context().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
    }

    /** What a browser on the network gets from the LAN web player, or null when nothing answers. */
    private static String browser() {
        try {
            // Any IOException, such as a refused connection when nothing listens on 8080, gives
            // null. string() reads the whole page.
            return new OkHttpClient().newCall(new Request.Builder().url("http://127.0.0.1:8080").build()).execute().body().string();
        } catch (IOException e) {
            return null;
        }
    }

    /** Flips Inicio's web player switch as a tap on it in the menu does. */
    private static void toggle(Inicio inicio) {
        // The menu is built and prepared before the item is picked, as the system does before a
        // tap, so the item exists and shows the switch's current state.
        Menu menu = new RoboMenu(inicio);
        inicio.onCreateOptionsMenu(menu);
        inicio.onPrepareOptionsMenu(menu);
        inicio.onOptionsItemSelected(menu.findItem(R.id.i_webserver));
    }

    /** Picks the cast item of a playing player. */
    private static void cast(Activity player) throws Exception {
        // Waits until the player reports that it is playing, so the cast item is only ever clicked
        // on a playing player.
        waitUntil(() -> ((VideoControllerView.MediaPlayerControl) player).isPlaying());
        shadowOf(player).clickMenuItem(R.id.m_dnla);
    }

    @Test
    public void theSwitchServesThePlayersCastVideoUntilItIsSwitchedOff() throws Exception {
        Inicio inicio = Robolectric.buildActivity(Inicio.class).setup().get();
        toggle(inicio);
        // Robolectric only records the started service, so the test builds one from that same
        // intent. create() runs onCreate only, and the page is expected to come up from that
        // alone.
        Intent started = shadowOf(inicio.getApplication()).getNextStartedService();
        ServiceController<WebService> service = Robolectric.buildService(WebService.class, started).create();
        // String.valueOf turns a null reply into "null", so the check simply fails until the
        // server answers.
        waitUntil(() -> String.valueOf(browser()).contains("Envia un video desde tu movil"));

        // With temporada 1 and index 0, the page must later read "2x01", so here both numbers
        // appear one higher than the values passed.
        Intent episode = new Intent(context(), VideoPlayerActivity.class).putExtra("link", SERIE_LINK).putExtra("titulo", "El regreso")
                .putExtra("index", 0).putExtra("temporada", 1).putExtra("serieid", "101").putExtra("serietit", "La Casa del Faro")
                .putExtra("serieFondo", "https://image.tmdb.org/t/p/original/c101.jpg").putExtra("capitulos", 2);
        cast(play(VideoPlayerActivity.class, episode, SERIE_LINK, 600000).get());
        waitUntil(() -> String.valueOf(browser()).contains(SERIE_LINK) && String.valueOf(browser()).contains("La Casa del Faro 2x01 - El regreso"));
        // The cast's update rebuilds the server once, not on every poll.
        Field server = WebService.class.getDeclaredField("webServer");
        server.setAccessible(true);
        Object served = server.get(service.get());
        Thread.sleep(2500);
        assertSame(served, server.get(service.get()));

        // Casting left an AlertDialog open, and its negative button must stop the cast so the page
        // returns to its idle text.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitUntil(() -> String.valueOf(browser()).contains("Envia un video desde tu movil"));

        Intent movie = new Intent(context(), MoviePlayer.class).putExtra("link", MOVIE_LINK).putExtra("titulo", "El Último Tren")
                .putExtra("id", "201").putExtra("fondo", "https://image.tmdb.org/t/p/original/c201.jpg");
        cast(play(MoviePlayer.class, movie, MOVIE_LINK, 6720000).get());
        waitUntil(() -> String.valueOf(browser()).contains(MOVIE_LINK));

        // The second tap switches the player off. The service is expected to stop itself, after
        // which port 8080 stops answering.
        toggle(inicio);
        waitUntil(() -> shadowOf(service.get()).isStoppedBySelf() && browser() == null);
        cast(play(MoviePlayer.class, movie, MOVIE_LINK, 6720000).get());
        // The toast text doubles as the failure message, so a wrong toast shows what was shown
        // instead.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Debe activar"));
    }
}
