/*
 * Tests the resolvers that work through a WebView: StreamAngo, OpenLoad and RapidVideo. Each one
 * stores its result in the "respurl" preference, read back with Widget.getDataPref. The
 * LastWebView shadow records which WebView loaded a page. finish() then drives that view's
 * WebViewClient and answers the JavaScript the resolver evaluates, while the RapidVideo test feeds
 * requests to shouldInterceptRequest. Each test checks the URL loaded, the link stored, that the
 * WebView is destroyed afterwards, and that a missing page stores an empty string.
 */
package es.zentarix.dixmax.android.servers;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import es.zentarix.dixmax.android.utils.Widget;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric's WebView loads no page: each test fetches the host page that the resolver loads,
 * then hands the resolver's WebViewClient the finished page and what the page gives on a device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebViewResolversTest.LastWebView.class)
public class WebViewResolversTest {

    /** ShadowWebView that also keeps the WebView that loaded a page last. */
    @Implements(WebView.class)
    public static class LastWebView extends ShadowWebView {
        /**
         * Static, so it is shared by every WebView and still points at the last loader when a
         * later resolver loads nothing.
         */
        static WebView last;
        @RealObject
        WebView real;

        @Implementation
        protected void loadUrl(String url) {
            super.loadUrl(url);
            // Set after the shadow's own loadUrl, so by the time a test reads it the loaded URL is
            // already recorded.
            last = real;
        }
    }

    private Activity activity;

    @Before
    public void setUp() {
        // Called before every test, unlike ResolversTest, which starts the server once per class.
        StubServer.start();
        // A bare Activity is enough, as the resolvers need only a context for their WebView and
        // preferences.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Finishes the page that the last WebView loaded; the script that the resolver then runs gets
     * the src of the element it names, or "null" as a device gives when the page has no such element.
     */
    private String finish() throws Exception {
        WebView view = LastWebView.last;
        String url = shadowOf(view).getLastLoadedUrl();
        // The page is fetched from the stub server with Jsoup, so the element the script names can
        // be looked up.
        Document page = Jsoup.connect(url).get();
        // Firing onPageFinished makes the resolver evaluate its script, which the shadow records.
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
        String script = shadowOf(view).getLastEvaluatedJavascript();
        // Extracts the element id from the script's getElementById('id').src expression, and fails
        // with the script as the message when there is none.
        Matcher id = Pattern.compile("getElementById\\('(\\w+)'\\)\\.src").matcher(script);
        assertTrue(script, id.find());
        // A found src is passed as a quoted absolute URL, in the JSON form that evaluateJavascript
        // gives, and a missing element as the bare word null.
        String src = page.getElementById(id.group(1)) == null ? "null" : "\"" + page.getElementById(id.group(1)).absUrl("src") + "\"";
        shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue(src);
        return Widget.getDataPref(activity, "respurl");
    }

    @Test
    public void streamAngoGivesTheVideoSource() throws Exception {
        new StreamAngo("https://streamango.com/embed/sa203/Sombras_del_Bosque", activity);
        // The resolver rewrites the /embed/ URL into the /f/ page URL before loading it.
        assertEquals("https://streamango.com/f/sa203/Sombras_del_Bosque", shadowOf(LastWebView.last).getLastLoadedUrl());
        assertEquals("https://streamango.com/sa203/v.mp4", finish());
        assertTrue(shadowOf(LastWebView.last).wasDestroyCalled());

        new StreamAngo("https://streamango.com/embed/missing/Nada", activity);
        // A page without the element leaves "respurl" as the empty string.
        assertEquals("", finish());
    }

    @Test
    public void openLoadGivesTheVideoSourceOfItsEmbedPage() throws Exception {
        new OpenLoad("https://openload.co/f/ol10211/Codigo_Estelar_1x01", activity, null, false);
        // OpenLoad does the reverse of StreamAngo: it loads the /embed/ form of an /f/ link.
        assertEquals("https://openload.co/embed/ol10211/Codigo_Estelar_1x01", shadowOf(LastWebView.last).getLastLoadedUrl());
        assertEquals("https://openload.co/ol10211/v.mp4", finish());
        assertTrue(shadowOf(LastWebView.last).wasDestroyCalled());

        new OpenLoad("https://openload.co/f/missing/Nada", activity, null, false);
        assertEquals("", finish());
    }

    @Test
    public void rapidVideoGivesTheVideoThatThePageRequests() throws Exception {
        new RapidVideo("https://www.rapidvideo.com/v/rv10213", activity);
        WebView view = LastWebView.last;
        String url = shadowOf(view).getLastLoadedUrl();
        // The video URL is taken from the page's video source element, the request a device
        // WebView would make while loading.
        String video = Jsoup.connect(url).get().selectFirst("video source").absUrl("src");
        // The page request comes first and the video request second, then the page finishes; the
        // video request's URL ends up in "respurl".
        shadowOf(view).getWebViewClient().shouldInterceptRequest(view, request(url));
        shadowOf(view).getWebViewClient().shouldInterceptRequest(view, request(video));
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
        assertEquals("https://www.rapidvideo.com/rv10213/v.mp4", Widget.getDataPref(activity, "respurl"));
        assertTrue(shadowOf(view).wasDestroyCalled());

        // The video requested after the page finished is the result too.
        new RapidVideo("https://www.rapidvideo.com/v/rv10213", activity);
        WebView late = LastWebView.last;
        // Here the page finishes before the video is requested, and the late request must still
        // set the result.
        shadowOf(late).getWebViewClient().onPageFinished(late, url);
        shadowOf(late).getWebViewClient().shouldInterceptRequest(late, request(video));
        assertEquals(video, Widget.getDataPref(activity, "respurl"));
        // The WebView is destroyed only after the main looper has run, so it is idled for 10 s
        // before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(shadowOf(late).wasDestroyCalled());

        new RapidVideo("https://www.rapidvideo.com/v/missing", activity);
        // A page that finishes with no video request stores the empty string.
        shadowOf(LastWebView.last).getWebViewClient().onPageFinished(LastWebView.last, "https://www.rapidvideo.com/v/missing");
        assertEquals("", Widget.getDataPref(activity, "respurl"));
    }

    /**
     * Builds a minimal GET request in which only the URL varies; it is not for the main frame, not
     * a redirect and has no gesture or headers.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
