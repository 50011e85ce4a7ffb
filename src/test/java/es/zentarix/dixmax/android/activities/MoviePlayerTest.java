/*
 * Robolectric tests for the movie player. setUp clears Firebase and writes a watch record for
 * movie 201 at 45000 ms with a runtime of 6720000 ms. It then starts the player through
 * VideoPlayerActivityTest.play with the extras a movie link sends, and waits until the MediaPlayer
 * has played past the stored time. Each test drives the lifecycle through the controller and
 * checks the position written back under the user's pelis node, the seeked preference, the release
 * of MediaPlayer instances as the surface goes and returns, and the hand-off to the floating
 * window service.
 */
package es.zentarix.dixmax.android.activities;

import android.content.Intent;
import android.media.MediaPlayer;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import es.zentarix.dixmax.android.R;
import es.zentarix.dixmax.android.services.FirebaseTime;
import es.zentarix.dixmax.android.services.FloatingWindow;
import es.zentarix.dixmax.android.utils.Widget;

import static es.zentarix.dixmax.android.TestSupport.context;
import static es.zentarix.dixmax.android.TestSupport.login;
import static es.zentarix.dixmax.android.TestSupport.pref;
import static es.zentarix.dixmax.android.TestSupport.waitUntil;
import static es.zentarix.dixmax.android.activities.VideoPlayerActivityTest.play;
import static es.zentarix.dixmax.android.activities.VideoPlayerActivityTest.seconds;
import static es.zentarix.dixmax.android.activities.VideoPlayerActivityTest.stored;
import static es.zentarix.dixmax.android.activities.VideoPlayerActivityTest.surface;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MoviePlayerTest {

    /**
     * Passed both as the intent's link and to play with the 6720000 ms duration, and expected back
     * in floatlink.
     */
    private static final String LINK = "https://streamcloud.eu/sc201/video.mp4";
    private static final String FONDO = "https://image.tmdb.org/t/p/original/c201.jpg";

    /**
     * The controller is kept so each test can step pause, stop, restart, resume and destroy on the
     * same activity.
     */
    private ActivityController<MoviePlayer> controller;
    private MoviePlayer player;

    @Before
    public void setUp() throws Exception {
        login("ana", "ana123");
        FirebaseDatabase.getInstance().getReference().removeValue();
        // 45000 ms is the resume point. 6720000 ms is 112 minutes, the same as the duracion "112"
        // in the last test.
        FirebaseTime.createUserToSeekPeli("ana", "201", "45000", "El Último Tren", "p", FONDO, "0", "0", "7.9", "6720000");
        // The extras LinksAdapter sends for a movie.
        Intent intent = new Intent(context(), MoviePlayer.class).putExtra("link", LINK).putExtra("puntuacion", "7.9")
                .putExtra("poster", "https://image.tmdb.org/t/p/w185/p201.jpg").putExtra("titulo", "El Último Tren")
                .putExtra("id", "201").putExtra("fondo", FONDO);
        controller = play(MoviePlayer.class, intent, LINK, 6720000);
        player = controller.get();
        // The wait ends only once playback has reached 45000 ms, which shows that the stored time
        // was applied before any test runs.
        waitUntil(() -> player.player != null && player.player.isPlaying() && player.player.getCurrentPosition() >= 45000);
    }

    @Test
    public void resumesAtTheStoredTimeAndStoresThePositionOnStop() {
        assertEquals("45000", Widget.getDataPref(player, "seeked"));
        // Moving the shadow's position to 50000 makes the stored value distinguishable from the
        // 45000 resume time.
        shadowOf(player.player).setCurrentPosition(50000);
        String position = String.valueOf(player.player.getCurrentPosition());
        // The record is read after pause and stop, and by then playback must have halted.
        controller.pause().stop();
        assertEquals(position, stored("users/ana/pelis/201/time"));
        assertFalse(player.player.isPlaying());
    }

    @Test
    public void theSurfaceComingBackReleasesTheOldPlayerAndClosingReleasesTheLast() throws Exception {
        final MediaPlayer first = player.player;
        controller.pause().stop();
        // Reporting the surface as destroyed and then created around restart must leave the first
        // MediaPlayer in END, that is, released.
        surface(player, false);
        controller.restart().resume();
        surface(player, true);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());

        // A new MediaPlayer must replace the first one and be playing before the second round
        // begins.
        waitUntil(() -> player.player != first && player.player.isPlaying());
        MediaPlayer second = player.player;
        controller.pause().stop();
        surface(player, false);
        // Destroying with the surface gone must release the second player as well.
        controller.destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());
    }

    @Test
    public void backStoresThePosition() {
        shadowOf(player.player).setCurrentPosition(70000);
        String position = String.valueOf(player.player.getCurrentPosition());
        // Back writes the current position, finishes the activity and resets seeked to "0".
        player.onBackPressed();
        assertEquals(position, stored("users/ana/pelis/201/time"));
        assertTrue(player.isFinishing());
        assertEquals("0", Widget.getDataPref(player, "seeked"));
    }

    @Test
    public void floatingWindowTakesTheLinkAndPositionAndThePlayerCloses() {
        shadowOf(player.player).setCurrentPosition(60000);
        String position = String.valueOf(player.player.getCurrentPosition());
        // The floating item starts FloatingWindow on the application and passes the stream through
        // preferences: floatlink holds the link, seeked the position, floatingid the movie id and
        // floatingserie "0".
        shadowOf(player).clickMenuItem(R.id.m_floating);
        assertEquals(FloatingWindow.class.getName(), shadowOf(player.getApplication()).getNextStartedService().getComponent().getClassName());
        assertEquals(LINK, Widget.getDataPref(player, "floatlink"));
        assertEquals(position, Widget.getDataPref(player, "seeked"));
        assertEquals("201", Widget.getDataPref(player, "floatingid"));
        assertEquals("0", Widget.getDataPref(player, "floatingserie"));
        // The player finishes only after a delay, so isFinishing is checked after seconds(4).
        seconds(4);
        assertTrue(player.isFinishing());
    }

    @Test
    public void movieOpenedAfterAnotherTitleLeavesSeekedAtZero() {
        // seeked starts at 60000 to show that creating the movie page alone, with no player
        // opened, resets it to "0".
        pref("seeked", "60000");
        Intent ficha = new Intent(context(), FichaNoSerie.class).putExtra("id", "201").putExtra("titulo", "El Último Tren")
                .putExtra("fondo", FONDO).putExtra("poster", "https://image.tmdb.org/t/p/w185/p201.jpg").putExtra("serie", false)
                .putExtra("duracion", "112").putExtra("pais", "España").putExtra("puntuacion", "7.9").putExtra("calidad", 720);
        Robolectric.buildActivity(FichaNoSerie.class, ficha).create();
        assertEquals("0", Widget.getDataPref(context(), "seeked"));
    }
}
