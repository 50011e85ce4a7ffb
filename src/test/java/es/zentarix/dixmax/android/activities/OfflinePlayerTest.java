/*
 * Robolectric tests for OfflinePlayer, which plays either a stream with title and watch-record
 * extras or a local file given only through EXTRA_CODE. play registers 600000 ms of media info for
 * the source, builds the activity and waits until its videoView plays. episode builds the extras
 * for season 2 episode 1 of series 101. The tests check that missing extras close the screen, that
 * a watch record is resumed only for the matching episode or movie, and that stop or back writes
 * the position back. They also check what the previous and next buttons do for a local file.
 */
package es.zentarix.dixmax.android.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.view.ViewGroup;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

import es.zentarix.dixmax.android.services.FirebaseTime;

import static es.zentarix.dixmax.android.TestSupport.context;
import static es.zentarix.dixmax.android.TestSupport.login;
import static es.zentarix.dixmax.android.TestSupport.waitUntil;
import static es.zentarix.dixmax.android.activities.VideoPlayerActivityTest.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OfflinePlayerTest {

    private static final String FONDO = "https://image.tmdb.org/t/p/original/c101.jpg";

    @Before
    public void setUp() throws Exception {
        login("ana", "ana123");
        FirebaseDatabase.getInstance().getReference().removeValue();
    }

    private static ActivityController<OfflinePlayer> play(Intent intent, String source) throws Exception {
        // The media info gives the source a 600000 ms length and no preparation delay, so playback
        // of that exact source can run under the shadow.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(600000, 0));
        final ActivityController<OfflinePlayer> c = Robolectric.buildActivity(OfflinePlayer.class, intent).setup();
        waitUntil(() -> c.get().videoView.isPlaying());
        return c;
    }

    /** The extras MultiViewTypeAdapter sends to the default player for episode 1 of season 2. */
    private static Intent episode(String link) {
        // EXTRA_CODE pairs the link with a "series - episode" title. temporada 1 and index 0, like
        // season "1" and episode "0", count from zero, while the watch record counts from one.
        return new Intent(context(), OfflinePlayer.class).putExtra(OfflinePlayer.EXTRA_CODE, new String[]{link, "La Casa del Faro - El regreso"})
                .putExtra("titulo", "El regreso").putExtra("link", link).putExtra("puntuacion", "8.1").putExtra("poster", "p101")
                .putExtra("showAd", "ad").putExtra("index", 0).putExtra("temporada", 1).putExtra("serieid", "101")
                .putExtra("serietit", "La Casa del Faro").putExtra("serieFondo", FONDO).putExtra("capitulos", 2)
                .putExtra("season", "1").putExtra("episode", "0");
    }

    @Test
    public void anIntentWithoutExtrasClosesTheScreen() {
        // With no extras at all, the activity finishes during setup.
        assertTrue(Robolectric.buildActivity(OfflinePlayer.class, new Intent(context(), OfflinePlayer.class)).setup().get().isFinishing());
    }

    @Test
    public void episodeStreamResumesAtTheStoredTimeAndStoresItsPositionOnStop() throws Exception {
        // The last two arguments, "2" and "1", name season 2 episode 1, the same episode as the
        // intent's zero-based temporada 1 and index 0, so the 30000 ms time is resumed.
        FirebaseTime.createUserToSeekSerie("ana", "101", "30000", "La Casa del Faro", "p101", FONDO, "1", "0", "8.1", "600000", "2", "1");
        final ActivityController<OfflinePlayer> c = play(episode("https://vidoza.net/vz10121/v.mp4"), "https://vidoza.net/vz10121/v.mp4");
        waitUntil(() -> c.get().videoView.getCurrentPosition() >= 30000);
        String position = String.valueOf(c.get().videoView.getCurrentPosition());
        c.pause().stop();
        assertEquals(position, stored("users/ana/series/101/time"));
        // Stopping writes the season and episode back in the same one-based form, "2" and "1".
        assertEquals("2", stored("users/ana/series/101/season"));
        assertEquals("1", stored("users/ana/series/101/episode"));
    }

    @Test
    public void backStoresTheStreamPosition() throws Exception {
        FirebaseTime.createUserToSeekSerie("ana", "101", "30000", "La Casa del Faro", "p101", FONDO, "1", "0", "8.1", "600000", "2", "1");
        final ActivityController<OfflinePlayer> c = play(episode("https://vidoza.net/vz10121/v.mp4"), "https://vidoza.net/vz10121/v.mp4");
        waitUntil(() -> c.get().videoView.getCurrentPosition() >= 30000);
        String position = String.valueOf(c.get().videoView.getCurrentPosition());
        // Back is followed by pause and stop, and the time stored afterwards must still be the
        // position read just before back.
        c.get().onBackPressed();
        c.pause().stop();
        assertEquals(position, stored("users/ana/series/101/time"));
    }

    @Test
    public void anotherEpisodesRecordIsNotResumed() throws Exception {
        // This record names episode 2 of season 2 while the intent plays episode 1, so after a
        // second of playback the position is still under 30000.
        FirebaseTime.createUserToSeekSerie("ana", "101", "30000", "La Casa del Faro", "p101", FONDO, "1", "0", "8.1", "600000", "2", "2");
        ActivityController<OfflinePlayer> c = play(episode("https://vidoza.net/vz10121/v.mp4"), "https://vidoza.net/vz10121/v.mp4");
        VideoPlayerActivityTest.seconds(1);
        assertTrue(c.get().videoView.getCurrentPosition() < 30000);
    }

    @Test
    public void movieStreamResumesAtTheStoredTimeAndStoresItsPositionOnStop() throws Exception {
        FirebaseTime.createUserToSeekPeli("ana", "201", "45000", "El Último Tren", "p201", "f201", "0", "0", "7.9", "6720000");
        String link = "https://streamcloud.eu/sc201/video.mp4";
        // A movie intent carries id instead of serieid and temporada, and its record is found and
        // written under the pelis node.
        Intent intent = new Intent(context(), OfflinePlayer.class).putExtra(OfflinePlayer.EXTRA_CODE, new String[]{link, "El Último Tren"})
                .putExtra("titulo", "El Último Tren").putExtra("link", link).putExtra("puntuacion", "7.9").putExtra("poster", "p201")
                .putExtra("id", "201").putExtra("showAd", "ad").putExtra("fondo", "f201");
        final ActivityController<OfflinePlayer> c = play(intent, link);
        waitUntil(() -> c.get().videoView.getCurrentPosition() >= 45000);
        String position = String.valueOf(c.get().videoView.getCurrentPosition());
        c.pause().stop();
        assertEquals(position, stored("users/ana/pelis/201/time"));
    }

    @Test
    public void localFilePlaysFromItsPathPreviousGoesBackAndNextTurnsTheScreen() throws Exception {
        // A file under the app's Downloads files directory, passed only as EXTRA_CODE, is played
        // straight from its path.
        String path = new File(context().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "201@ _ El-Ultimo-Tren.mp4").getPath();
        Intent intent = new Intent(context(), OfflinePlayer.class).putExtra(OfflinePlayer.EXTRA_CODE, new String[]{path, "El Ultimo Tren"});
        final OfflinePlayer player = play(intent, path).get();
        player.videoView.seekTo(20000);
        waitUntil(() -> player.videoView.getCurrentPosition() >= 20000);
        long before = player.videoView.getCurrentPosition();
        // The second child of the video controls holds the buttons: child 0 is previous and child
        // 2 is next.
        ViewGroup buttons = (ViewGroup) player.videoView.getVideoControls().getChildAt(1);
        buttons.getChildAt(0).performClick();
        // Previous goes back 5 seconds. From a position of 20000 ms it must land from 15000 up to
        // just under 16000, and the upper bound allows for playback during the wait.
        waitUntil(() -> player.videoView.getCurrentPosition() >= before - 5000 && player.videoView.getCurrentPosition() < before - 4000);
        buttons.getChildAt(2).performClick();
        // For this file, next does not change the video; it requests sensor landscape orientation
        // instead.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, player.getRequestedOrientation());
    }
}
