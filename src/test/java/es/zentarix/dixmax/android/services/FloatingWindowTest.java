/*
 * Tests the FloatingWindow service opened from MoviePlayer's menu. The window plays the movie link
 * from the stored position, shows its button on a tap and moves on a drag. Its button stores the
 * position in Firebase and closes the window. The tests also check that closing ends the
 * once-a-second poll thread, that a "floatlink" = "need" signal closes the window only when the
 * main looper runs, and that opening a MoviePlayer makes the window close itself and store its
 * position. Each test starts with a login and an emptied database, and ends by sending the close
 * signal and sleeping past one poll.
 */
package es.zentarix.dixmax.android.services;

import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import es.zentarix.dixmax.android.R;
import es.zentarix.dixmax.android.activities.MoviePlayer;
import es.zentarix.dixmax.android.utils.Widget;

import static es.zentarix.dixmax.android.TestSupport.context;
import static es.zentarix.dixmax.android.TestSupport.login;
import static es.zentarix.dixmax.android.TestSupport.pref;
import static es.zentarix.dixmax.android.TestSupport.waitUntil;
import static es.zentarix.dixmax.android.activities.VideoPlayerActivityTest.play;
import static es.zentarix.dixmax.android.activities.VideoPlayerActivityTest.seconds;
import static es.zentarix.dixmax.android.activities.VideoPlayerActivityTest.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FloatingWindowTest {

    private static final String LINK = "https://streamcloud.eu/sc201/video.mp4";
    private static final String FONDO = "https://image.tmdb.org/t/p/original/c201.jpg";

    @Before
    public void setUp() throws Exception {
        login("ana", "ana123");
        // Clears the whole database, so progress left by earlier tests cannot change the seeked
        // position.
        FirebaseDatabase.getInstance().getReference().removeValue();
    }

    @After
    public void tearDown() throws Exception {
        // Ends the window's once-a-second poll.
        pref("floatlink", "need");
        // 1200 ms is longer than one poll interval, so a poll sees the signal before the next test
        // starts.
        Thread.sleep(1200);
    }

    /** The floating window's overlays among the windows on screen. */
    private static List<ViewGroup> overlays() {
        // The overlay is found among the views added to the window manager: a RelativeLayout whose
        // first child is a VideoView.
        ShadowWindowManagerImpl wm = Shadow.extract(context().getSystemService(Context.WINDOW_SERVICE));
        List<ViewGroup> found = new ArrayList<>();
        for (View view : wm.getViews())
            if (view instanceof RelativeLayout && ((ViewGroup) view).getChildAt(0) instanceof VideoView) found.add((ViewGroup) view);
        return found;
    }

    private static Intent movie() {
        // The extras MoviePlayer is given, including the same link and backdrop that the checks
        // expect.
        return new Intent(context(), MoviePlayer.class).putExtra("link", LINK).putExtra("puntuacion", "7.9")
                .putExtra("poster", "p201").putExtra("titulo", "El Último Tren").putExtra("id", "201").putExtra("fondo", FONDO);
    }

    /** Opens the movie player at 45 s, picks its floating window item and starts the service it asks for. */
    private static ServiceController<FloatingWindow> openFromMoviePlayer() throws Exception {
        // Stores 45 s of progress for movie 201, with the same 6720000 ms length that play() gives
        // the player.
        FirebaseTime.createUserToSeekPeli("ana", "201", "45000", "El Último Tren", "p201", FONDO, "0", "0", "7.9", "6720000");
        final MoviePlayer player = play(MoviePlayer.class, movie(), LINK, 6720000).get();
        // Waits until the player has read the stored progress, so the window starts from at least
        // 45000.
        waitUntil(() -> Integer.parseInt(Widget.getDataPref(player, "seeked")) >= 45000);
        shadowOf(player).clickMenuItem(R.id.m_floating);
        // The menu item only asks for the service, so its intent is taken from the application's
        // shadow and the service is built and created by hand.
        Intent service = shadowOf(player.getApplication()).getNextStartedService();
        return Robolectric.buildService(FloatingWindow.class, service).create();
    }

    @Test
    public void playsTheLinkFromSeekedATapShowsTheButtonDragMovesAndTheButtonStoresAndCloses() throws Exception {
        ServiceController<FloatingWindow> window = openFromMoviePlayer();
        ViewGroup overlay = overlays().get(0);
        VideoView video = (VideoView) overlay.getChildAt(0);
        // Child 0 of the overlay is the video and child 1 its button.
        View button = overlay.getChildAt(1);
        assertEquals(LINK, shadowOf(video).getVideoURIString());
        // The "seeked" preference holds the start position, which the video must reach once
        // prepared.
        String seeked = Widget.getDataPref(context(), "seeked");

        // Calling onPrepared starts playback and moves the video to the seeked position, as the
        // next two assertions check.
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        assertTrue(video.isPlaying());
        assertEquals(seeked, String.valueOf(video.getCurrentPosition()));
        // Two seconds after playback starts, the button must be hidden.
        seconds(2);
        assertEquals(View.INVISIBLE, button.getVisibility());

        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 500, 800, 0));
        assertEquals(View.VISIBLE, button.getVisibility());
        // The drag from x 500 to x 560 moves the window's x by those 60 pixels, and the upward
        // move changes its y to -250.
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 560, 750, 0));
        WindowManager.LayoutParams at = (WindowManager.LayoutParams) overlay.getLayoutParams();
        assertEquals(60, at.x);
        assertEquals(-250, at.y);

        // The shadow's position moves only by seeks: playback has got to 52 s.
        video.seekTo(52000);
        button.performClick();
        // The button writes the current 52000 ms into the movie's time field, then removes the
        // overlay and stops the service.
        assertEquals("52000", stored("users/ana/pelis/201/time"));
        assertTrue(overlays().isEmpty());
        assertTrue(shadowOf(window.get()).isStoppedBySelf());
    }

    /** Threads of scheduled pools started since the snapshot before. */
    private static long pollers(Set<Thread> before) {
        // Counts threads that were not in the snapshot and whose stack includes
        // ScheduledThreadPoolExecutor, that is, the window's poll threads.
        return Thread.getAllStackTraces().entrySet().stream().filter(e -> !before.contains(e.getKey())
                && Arrays.toString(e.getValue()).contains("ScheduledThreadPoolExecutor")).count();
    }

    @Test
    public void closingByTheButtonEndsThePoll() throws Exception {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ServiceController<FloatingWindow> window = openFromMoviePlayer();
        // Creating the window starts at least one such thread.
        assertTrue(pollers(before) > 0);
        overlays().get(0).getChildAt(1).performClick();
        window.destroy();
        // After the button click and destroy, every new poll thread must end.
        waitUntil(() -> pollers(before) == 0);
    }

    @Test
    public void theCloseSignalIsCarriedOutOnTheMainThread() throws Exception {
        ServiceController<FloatingWindow> window = openFromMoviePlayer();
        pref("floatlink", "need");
        // The poll has seen the signal, but the main looper has not run, so the window still stands.
        Thread.sleep(1500);
        // After 1500 ms the poll has run, yet one overlay remains until the main looper carries
        // out the close.
        assertEquals(1, overlays().size());
        waitUntil(() -> overlays().isEmpty());
        assertTrue(shadowOf(window.get()).isStoppedBySelf());
    }

    @Test
    public void closesByItselfStoringThePositionWhenAPlayerOpens() throws Exception {
        ServiceController<FloatingWindow> window = openFromMoviePlayer();
        VideoView video = (VideoView) overlays().get(0).getChildAt(0);
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        // The seek sets the position that the self-close must store.
        video.seekTo(58000);

        // Creating a new MoviePlayer alone, without setup, is enough to make the window stop
        // itself and store 58000.
        Robolectric.buildActivity(MoviePlayer.class, movie()).create();
        waitUntil(() -> shadowOf(window.get()).isStoppedBySelf());
        assertEquals("58000", stored("users/ana/pelis/201/time"));
        assertTrue(overlays().isEmpty());
    }
}
