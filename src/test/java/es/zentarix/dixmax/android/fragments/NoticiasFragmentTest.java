/*
 * Robolectric tests of the news tab of Inicio. Before each test, the setup logs in, opens the tab
 * and waits for a three-item list. The tests then check the cards, the Noticia activity a card
 * opens, and the share, image and read-more intents that Noticia starts. They also check that
 * pull-to-refresh on an empty feed shows its toast, and that an answer arriving after the tab is
 * left shows none. The refresh tests set the "stub.news.empty" system property and clear it in a
 * finally block, so it never carries into the next test.
 */
package es.zentarix.dixmax.android.fragments;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import es.zentarix.dixmax.android.HomeFragmentTest;
import es.zentarix.dixmax.android.R;
import es.zentarix.dixmax.android.TestSupport;
import es.zentarix.dixmax.android.activities.Inicio;
import es.zentarix.dixmax.android.activities.Noticia;
import es.zentarix.dixmax.android.activities.WebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NoticiasFragmentTest {

    private Inicio inicio;
    /**
     * Set inside the setup's wait condition, so each test sees the recycler that was found once
     * the list had loaded.
     */
    private RecyclerView list;

    @Before
    public void openNewsTab() throws Exception {
        TestSupport.login("ana", "ana123");
        inicio = Robolectric.buildActivity(Inicio.class).setup().get();
        inicio.findViewById(R.id.nav_noticias).performClick();
        // The recycler is looked up again on every poll because the fragment's views may not be
        // inflated yet. Requiring more than one child ensures cards 0 and 1, which the first test
        // reads, are laid out.
        TestSupport.waitUntil(() -> (list = inicio.findViewById(R.id.news_recycler)) != null && list.getAdapter() != null
                && list.getAdapter().getItemCount() == 3 && list.getChildCount() > 1);
    }

    /**
     * Reads the text of the TextView with the given id inside one card view.
     */
    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    @Test
    public void cardsOpenTheItemWithShareImageAndReadMore() throws Exception {
        View first = list.getChildAt(0);
        assertEquals("El cine español bate récords de taquilla", text(first, R.id.news_titulo));
        assertEquals("10 May 2024 18:30", text(first, R.id.news_fecha));
        assertEquals("Carmen Ruiz", text(first, R.id.news_autor));
        assertEquals("Anonimo", text(list.getChildAt(1), R.id.news_autor));
        // Picasso hands its finished images over in batches after 200 ms of the app's clock.
        TestSupport.waitUntil(() -> {
            // Each poll advances the main looper by 300 ms, more than the 200 ms batch delay, so a
            // finished image is delivered before the check.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            // Polling stops once the card's image bitmap is 20 pixels wide, the width the test
            // expects of the loaded image.
            return ((BitmapDrawable) ((ImageView) first.findViewById(R.id.news_imagen)).getDrawable()).getBitmap().getWidth() == 20;
        });

        first.performClick();
        // Robolectric only records the activity the click asks for, so its intent is taken from
        // Inicio's shadow and used to build and set up Noticia by hand.
        Noticia noticia = Robolectric.buildActivity(Noticia.class, shadowOf(inicio).getNextStartedActivity()).setup().get();
        // The same article link is expected both in the share text and in the WebView extra.
        String link = "https://elpais.com/cultura/cine-espanol-records.html";
        assertEquals("El cine español bate récords de taquilla", ((TextView) noticia.findViewById(R.id.mTitulo)).getText());

        noticia.findViewById(R.id.fab).performClick();
        Intent chooser = shadowOf(noticia).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real share intent in EXTRA_INTENT, and the link travels as that
        // inner intent's EXTRA_TEXT.
        assertEquals(link, chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));

        noticia.findViewById(R.id.mImagen).performClick();
        Intent image = shadowOf(noticia).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, image.getAction());
        assertEquals("image/*", image.getType());
        assertEquals("https://image.tmdb.org/t/p/w500/n1.jpg", image.getDataString());

        noticia.findViewById(R.id.button3).performClick();
        Intent web = shadowOf(noticia).getNextStartedActivity();
        // The read-more button opens the app's own WebView activity, passing the link under the
        // "link" extra.
        assertEquals(WebView.class.getName(), web.getComponent().getClassName());
        assertEquals(link, web.getStringExtra("link"));
    }

    @Test
    public void pullToRefreshReloadsAndAnEmptyFeedSaysSo() throws Exception {
        System.setProperty("stub.news.empty", "true");
        try {
            SwipeRefreshLayout refresh = inicio.findViewById(R.id.refresh);
            long t = SystemClock.uptimeMillis();
            // y takes the values 10, 410 and 810: one ACTION_DOWN and then two ACTION_MOVE events,
            // a downward drag of 800 pixels. Each event time is offset by y milliseconds from t.
            for (int y = 10; y <= 810; y += 400)
                refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + y, y == 10 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 100, y, 0));
            // Releasing at 810 after that long a pull starts the refresh, which the next assertion
            // checks.
            refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_UP, 100, 810, 0));
            assertTrue(refresh.isRefreshing());
            // The widget calls its listener when the spinner's animation ends, which Robolectric
            // does not draw.
            HomeFragmentTest.pullToRefresh(refresh);
            // An empty answer is reported only as the news_empty toast, so the test waits for that
            // exact text.
            TestSupport.waitUntil(() -> inicio.getString(R.string.news_empty).equals(ShadowToast.getTextOfLatestToast()));
            // After the empty answer, the spinner must have been stopped as well.
            assertFalse(refresh.isRefreshing());
        } finally {
            System.clearProperty("stub.news.empty");
        }
    }

    @Test
    public void anAnswerAfterTheTabIsLeftShowsNothing() throws Exception {
        System.setProperty("stub.news.empty", "true");
        try {
            HomeFragmentTest.pullToRefresh(inicio.findViewById(R.id.refresh));
            // The tab is left straight after the pull, before the answer has come back.
            TestSupport.leaveTab(inicio);
            TestSupport.runFor(2000);
        } finally {
            System.clearProperty("stub.news.empty");
        }
        // No toast at all may appear, not even the empty-feed message.
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
