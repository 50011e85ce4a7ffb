/*
 * Drives the video player screen under Robolectric for a logged-in test user, against a Firebase
 * database that is cleared and then seeded with a resume record for series 101. The static helper
 * play registers fake media info for a link, builds the activity through its full start-up and
 * then fires the surface-created callbacks, because the screen's player only gets a surface
 * through them. The tests reuse surface, seconds and texts to replay surface loss, to move the
 * main looper's clock forward and to read every label in a view tree. The tests check the resume
 * position, player release, error handling, the next-episode countdown and the hand-off to the
 * floating window.
 */
package es.zentarix.dixmax.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import es.zentarix.dixmax.android.R;
import es.zentarix.dixmax.android.TestSupport;
import es.zentarix.dixmax.android.services.FirebaseTime;
import es.zentarix.dixmax.android.services.FloatingWindow;
import es.zentarix.dixmax.android.utils.Widget;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import static es.zentarix.dixmax.android.TestSupport.context;
import static es.zentarix.dixmax.android.TestSupport.login;
import static es.zentarix.dixmax.android.TestSupport.pref;
import static es.zentarix.dixmax.android.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {

    /**
     * Sent as the serieFondo extra and also written into the seeded record, so both carry the same
     * background image.
     */
    private static final String FONDO = "https://image.tmdb.org/t/p/original/c101.jpg";
    /**
     * Session id returned by login in setUp; viewed() puts it into the episode API path so that it
     * reads this user's viewed flag.
     */
    private String sid;

    /** Lets MediaPlayer prepare link (duration ms), starts the player screen and gives it its surface. */
    public static <T extends Activity> ActivityController<T> play(Class<T> screen, Intent intent, String link, int duration) {
        // ShadowMediaPlayer prepares only data sources it has media info for, keyed here by the
        // parsed link with no headers; MediaInfo(duration, 0) gives the stream that length in ms
        // and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context(), Uri.parse(link), new HashMap<String, String>()),
                new ShadowMediaPlayer.MediaInfo(duration, 0));
        // setup() runs the whole create, start, resume and visible sequence before the surface is
        // announced.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        // Robolectric's SurfaceView never creates a surface on its own, so without this call the
        // screen would wait for one forever.
        surface(controller.get(), true);
        return controller;
    }

    /** Tells the screen that its video surface has been created (true) or destroyed (false). */
    public static void surface(Activity screen, boolean created) {
        SurfaceView surface = screen.findViewById(R.id.videoSurface);
        // Every callback registered on the fake holder gets the same event, in registration order.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            if (created) callback.surfaceCreated(surface.getHolder());
            else callback.surfaceDestroyed(surface.getHolder());
        }
    }

    /** A stream whose host cannot be reached, so preparing it fails. */
    @Implements(MediaPlayer.class)
    public static class UnreachableStream extends ShadowMediaPlayer {
        @Implementation
        @Override
        protected void prepare() {
            // Makes every MediaPlayer in a test that uses this shadow fail at prepare, the way a
            // stream that cannot be opened fails.
            throw new IllegalStateException("Prepare failed.: status=0x1");
        }
    }

    /** The value stored at path in the database, or null. */
    public static String stored(String path) {
        // Reads a snapshot of the path; a path with no value gives a null value, which is returned
        // as null rather than as the text "null".
        Object value = TestSupport.read(path).getValue();
        return value == null ? null : value.toString();
    }

    public static void seconds(int n) {
        // Moves the paused main looper's clock forward by n seconds and runs every task due in
        // that span, so the screen's timers and ticks fire without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(n, TimeUnit.SECONDS);
    }

    /**
     * Walks the tree depth-first and joins the text of each TextView, including subclasses, with a
     * newline after each one; other leaf views add nothing. For example, labels "A" and "B" give
     * "A\nB\n", which lets one contains() check span two neighbouring labels.
     */
    static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder s = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) s.append(texts(((ViewGroup) view).getChildAt(i)));
        return s.toString();
    }

    /**
     * Makes a blocking HTTP call to the episode endpoint for series 101 with this session, and
     * returns true only when result.viewed is exactly "1".
     */
    private boolean viewed(int season, int episode) throws Exception {
        String body = new OkHttpClient().newCall(new Request.Builder().url("https://media-portal.example/api/v1/get/episode/YOUR_API_KEY/"
                + sid + "/101?season=" + season + "&episode=" + episode).build()).execute().body().string();
        return new JSONObject(body).getJSONObject("result").getString("viewed").equals("1");
    }

    /** The extras LinksAdapter sends for season 2 of series 101 (two episodes), zero-based. */
    private static Intent episode(int index, String titulo, String link) {
        // The capitulos extra of 2 makes index 1 the last episode of the season; season and
        // episode are also passed as strings, and episode is the zero-based index as text.
        return new Intent(context(), VideoPlayerActivity.class).putExtra("link", link).putExtra("titulo", titulo)
                .putExtra("index", index).putExtra("temporada", 1).putExtra("serieid", "101")
                .putExtra("serietit", "La Casa del Faro").putExtra("serieFondo", FONDO).putExtra("capitulos", 2)
                .putExtra("puntuacion", "8.1").putExtra("poster", "https://image.tmdb.org/t/p/w185/p101.jpg")
                .putExtra("showAd", "ad").putExtra("season", "1").putExtra("episode", String.valueOf(index));
    }

    @Before
    public void setUp() throws Exception {
        // Keeps the session id for viewed().
        sid = login("ana", "ana123");
        // Wipes the whole database so that positions stored by an earlier test cannot be read back
        // by this one.
        FirebaseDatabase.getInstance().getReference().removeValue();
        // The tests expect the first episode (index 0) to resume at the 30000 ms stored here, and
        // the second episode to start from 0.
        FirebaseTime.createUserToSeekSerie("ana", "101", "30000", "La Casa del Faro", "p", FONDO, "1", "0", "8.1", "60000", "2", "1");
    }

    @Test
    public void resumesAtTheStoredTimeAndStoresThePositionOnStop() throws Exception {
        String link = "https://streamcloud.eu/sc10121/video.mp4";
        ActivityController<VideoPlayerActivity> c = play(VideoPlayerActivity.class, episode(0, "El regreso", link), link, 60000);
        final VideoPlayerActivity a = c.get();
        // Waits until the player has actually seeked to the stored 30000 ms, not merely started.
        waitUntil(() -> a.player != null && a.player.isPlaying() && a.player.getCurrentPosition() >= 30000);
        // The seeked pref records the position that playback resumed from.
        assertEquals("30000", Widget.getDataPref(a, "seeked"));

        // Moves the fake playhead to 41000 ms without playing through the gap.
        shadowOf(a.player).setCurrentPosition(41000);
        // Read back from the player so that the expected value matches whatever the player
        // reports.
        String position = String.valueOf(a.player.getCurrentPosition());
        // Stopping the screen must write that position and the one-based episode number "1" under
        // the user's series node, and must stop playback.
        c.pause().stop();
        assertEquals(position, stored("users/ana/series/101/time"));
        assertEquals("1", stored("users/ana/series/101/episode"));
        assertFalse(a.player.isPlaying());
    }

    @Test
    public void theSurfaceComingBackReleasesTheOldPlayerAndClosingReleasesTheLast() throws Exception {
        String link = "https://streamcloud.eu/sc10121/video.mp4";
        ActivityController<VideoPlayerActivity> c = play(VideoPlayerActivity.class, episode(0, "El regreso", link), link, 60000);
        final VideoPlayerActivity a = c.get();
        waitUntil(() -> a.player != null && a.player.isPlaying());
        // Kept so the test can check, after the surface returns, that this exact instance was
        // released.
        final MediaPlayer first = a.player;
        // Replays the app going to the background and back: the surface is destroyed after stop
        // and recreated after resume, in the order Android uses.
        c.pause().stop();
        surface(a, false);
        c.restart().resume();
        surface(a, true);
        // END is the state a released MediaPlayer ends in.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());

        // A new player instance must be built for the new surface and must be playing.
        waitUntil(() -> a.player != first && a.player.isPlaying());
        MediaPlayer second = a.player;
        c.pause().stop();
        surface(a, false);
        // Destroying the screen after the surface is lost must release the second player too.
        c.destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());
    }

    @Test
    public void closingWhileTheStreamPreparesStartsNothing() throws Exception {
        String link = "https://streamcloud.eu/sc10121/video.mp4";
        ActivityController<VideoPlayerActivity> c = play(VideoPlayerActivity.class, episode(0, "El regreso", link), link, 60000);
        // Gives the preparation that is under way half a second of real time before the screen is
        // torn down.
        Thread.sleep(500);
        c.pause().stop().destroy();
        // Runs a further second so that a late preparation result would be delivered; the player
        // field must still be null afterwards.
        TestSupport.runFor(1000);
        assertEquals(null, c.get().player);
    }

    @Test
    @Config(shadows = UnreachableStream.class)
    public void aStreamThatCannotBePreparedShowsTheErrorAndCloses() throws Exception {
        String link = "https://streamcloud.eu/sc10121/video.mp4";
        final VideoPlayerActivity a = play(VideoPlayerActivity.class, episode(0, "El regreso", link), link, 60000).get();
        // The screen must close on its own after the failure, and the toast must show the load
        // error text.
        waitUntil(a::isFinishing);
        assertEquals(context().getString(R.string.load_vid_err), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nearTheEndMarksFetchesTheNextEpisodeCountsDownAndOpensIt() throws Exception {
        // The language and default-server prefs decide which of the next episode's links gets
        // picked.
        pref("lang", "Castellano");
        pref("defserver", "streamcloud");
        String link = "https://streamcloud.eu/sc10121/video.mp4";
        ActivityController<VideoPlayerActivity> c = play(VideoPlayerActivity.class, episode(0, "El regreso", link), link, 60000);
        final VideoPlayerActivity a = c.get();
        waitUntil(() -> a.player != null && a.player.getCurrentPosition() >= 30000);

        // 20 s left: the next tick, within a second, counts 16.
        shadowOf(a.player).setCurrentPosition(40000);
        // doStart makes the shadow play again from 40000 ms, so the screen's next tick sees 20 s
        // left out of 60000.
        shadowOf(a.player).doStart();
        seconds(1);
        String next = "https://streamcloud.eu/sc10122/video.mp4";
        // Near the end, the static link and titulo are replaced with those of the next episode,
        // and only the current episode (season 2, episode 1) is marked viewed on the server.
        waitUntil(() -> next.equals(VideoPlayerActivity.link) && VideoPlayerActivity.titulo.equals("La tormenta") && viewed(2, 1));
        assertFalse(viewed(2, 2));

        // The countdown read 16 one second in, so after 8 more seconds it reads 16 - 8 = 8, shown
        // above the next episode's number and title.
        seconds(8);
        assertTrue(a.nvController.isShowing());
        assertTrue(texts(a.nvController).contains("Siguiente capítulo en 8\n2.- La tormenta"));
        seconds(1);
        assertTrue(texts(a.nvController).contains("Siguiente capítulo en 7"));
        Intent started = null;
        // Polls one second at a time, for at most 12 s, until the screen starts another activity;
        // from 7, the countdown should reach zero within about 7 s.
        for (int s = 0; s < 12 && started == null; s++) {
            seconds(1);
            started = shadowOf(a).getNextStartedActivity();
        }
        // The screen started is the same player, with index 1 and the next episode's link and
        // title, and the current screen finishes.
        assertEquals(VideoPlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("index", -1));
        assertEquals(next, started.getStringExtra("link"));
        assertEquals("La tormenta", started.getStringExtra("titulo"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void pausingAndResumingWithTheControllerKeepsTheNextEpisodeFetch() throws Exception {
        pref("lang", "Castellano");
        pref("defserver", "streamcloud");
        String link = "https://streamcloud.eu/sc10121/video.mp4";
        final VideoPlayerActivity a = play(VideoPlayerActivity.class, episode(0, "El regreso", link), link, 60000).get();
        waitUntil(() -> a.player != null && a.player.getCurrentPosition() >= 30000);
        // The controller's play/pause button calls these two.
        a.pause();
        // Two paused seconds, then a jump to 40000 ms before resuming: pausing and restarting must
        // not cancel the tick that fetches the next episode.
        seconds(2);
        shadowOf(a.player).setCurrentPosition(40000);
        a.start();
        seconds(1);
        waitUntil(() -> "https://streamcloud.eu/sc10122/video.mp4".equals(VideoPlayerActivity.link));
    }

    @Test
    public void aNextEpisodeWithNoPlayableLinkIsNotReplacedByThisOne() throws Exception {
        pref("lang", "Castellano");
        // The default server is set to the only host that the next episode's link list offers.
        pref("defserver", "uptobox");
        String link = "https://streamcloud.eu/sc30112/video.mp4";
        // Index 1 of 3 episodes in season index 0 of series 301, so a next episode exists but has
        // no usable link.
        Intent intent = episode(1, "Fuentes termales", link).putExtra("serieid", "301").putExtra("temporada", 0).putExtra("capitulos", 3);
        final VideoPlayerActivity a = play(VideoPlayerActivity.class, intent, link, 60000).get();
        waitUntil(() -> a.player != null && a.player.isPlaying());
        shadowOf(a.player).setCurrentPosition(40000);
        shadowOf(a.player).doStart();
        seconds(1);
        // The link list names only an uptobox link, which no resolver reads.
        waitUntil(() -> VideoPlayerActivity.titulo.equals("El fondo") && a.nvController.isShowing());
        // 20 s covers the whole countdown; no new screen may start, and the next-episode error
        // toast must show instead.
        seconds(20);
        assertEquals(null, shadowOf(a).getNextStartedActivity());
        assertEquals(context().getString(R.string.next_cap_err), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lastEpisodeOfTheSeasonSaysSoAndOtherEpisodesRecordIsNotResumed() throws Exception {
        String link = "https://streamcloud.eu/sc10122/video.mp4";
        // Index 1 is the last of the 2 episodes, and a 5000 ms length lets playback end within the
        // test.
        ActivityController<VideoPlayerActivity> c = play(VideoPlayerActivity.class, episode(1, "La tormenta", link), link, 5000);
        final VideoPlayerActivity a = c.get();
        // A seeked value of "0" shows that the stored 30000 ms time was not applied to this
        // episode.
        waitUntil(() -> a.player != null && a.player.isPlaying() && "0".equals(Widget.getDataPref(a, "seeked")));
        assertTrue(a.player.getCurrentPosition() < 1000);

        // The mark menu item must set season 2, episode 2 as viewed on the server.
        shadowOf(a).clickMenuItem(R.id.t_mark);
        waitUntil(() -> viewed(2, 2));

        // After 6 s the 5000 ms stream has ended; the toast names season 2 as the last one, the
        // screen finishes and nothing else is started.
        seconds(6);
        assertEquals(context().getString(R.string.no_sea) + " 2", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
        assertTrue(shadowOf(a).getNextStartedActivity() == null);
    }

    @Test
    public void floatingWindowTakesTheLinkAndPositionAndThePlayerCloses() throws Exception {
        String link = "https://streamcloud.eu/sc10121/video.mp4";
        ActivityController<VideoPlayerActivity> c = play(VideoPlayerActivity.class, episode(0, "El regreso", link), link, 60000);
        final VideoPlayerActivity a = c.get();
        waitUntil(() -> a.player != null && a.player.getCurrentPosition() >= 30000);
        shadowOf(a.player).setCurrentPosition(35000);
        String position = String.valueOf(a.player.getCurrentPosition());

        // The floating menu item starts the FloatingWindow service and hands it the link and
        // position through prefs, along with the one-based episode "1" and season "2".
        shadowOf(a).clickMenuItem(R.id.m_floating);
        assertEquals(FloatingWindow.class.getName(), shadowOf(a.getApplication()).getNextStartedService().getComponent().getClassName());
        assertEquals(link, Widget.getDataPref(a, "floatlink"));
        assertEquals(position, Widget.getDataPref(a, "seeked"));
        assertEquals("1", Widget.getDataPref(a, "floatingepisode"));
        assertEquals("2", Widget.getDataPref(a, "floatingseason"));
        // The player stays open right after the hand-off and finishes within 3 s.
        assertFalse(a.isFinishing());
        seconds(3);
        assertTrue(a.isFinishing());
    }
}
