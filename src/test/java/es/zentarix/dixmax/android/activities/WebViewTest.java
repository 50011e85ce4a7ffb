/*
 * Checks the in-app web screen under Robolectric. It must load the link extra, use the titulo
 * extra as its action-bar title, keep http links inside the view and pass other schemes to outside
 * apps. The menu reloads the page, opens the current page in a browser and shares the starting
 * link. Back walks the page history and closes the screen once nothing is left.
 */
package es.zentarix.dixmax.android.activities;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowWebView;

import es.zentarix.dixmax.android.R;
import es.zentarix.dixmax.android.TestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest {

    /**
     * The starting page, and a second page followed from it.
     */
    private static final String LINK = "https://media.example/serie/101";
    private static final String OTHER = "https://media.example/movie/201";

    @Test
    public void loadsLinkMenuActsAndBackWalksHistoryThenCloses() {
        WebView activity = Robolectric.buildActivity(WebView.class, new Intent(TestSupport.context(), WebView.class)
                .putExtra("titulo", "Cuenta").putExtra("link", LINK)).setup().get();
        android.webkit.WebView web = activity.findViewById(R.id.webview);
        ShadowWebView page = shadowOf(web);
        assertEquals(LINK, page.getLastLoadedUrl());
        assertEquals("Cuenta", activity.getSupportActionBar().getTitle());

        // Robolectric's WebView keeps no history of its own: the two pages are recorded as loaded.
        page.pushEntryToHistory(LINK);
        // A link followed on the page opens inside the view.
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(web, OTHER));
        // Returning true here still loads OTHER in the same view, so the client loads the link
        // itself instead of leaving it to the system.
        assertEquals(OTHER, page.getLastLoadedUrl());
        page.pushEntryToHistory(OTHER);

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.t_refres));
        // Exactly one reload per menu click.
        assertEquals(1, page.getReloadInvocations());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.t_web));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The browser gets the current page, while sharing below sends the starting link extra.
        assertEquals(OTHER, browser.getDataString());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.t_share));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(LINK, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // The first back returns to LINK from the recorded history and keeps the screen open; the
        // second finds no history and finishes.
        activity.onBackPressed();
        assertEquals(LINK, web.getUrl());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void linkOfAnotherSchemeGoesToItsApp() {
        WebView activity = Robolectric.buildActivity(WebView.class, new Intent(TestSupport.context(), WebView.class)
                .putExtra("titulo", "Cuenta").putExtra("link", LINK)).setup().get();
        android.webkit.WebView web = activity.findViewById(R.id.webview);
        // A mailto link is handled with a VIEW intent for outside apps, and the view's loaded page
        // stays at LINK.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:ayuda@mediaapp.example"));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:ayuda@mediaapp.example", mail.getDataString());
        assertEquals(LINK, shadowOf(web).getLastLoadedUrl());
    }
}
