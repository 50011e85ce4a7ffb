/*
 * Loads a third-party processing page for the link in an off-screen WebView. When a page from that
 * host finishes loading, an injected script passes its full HTML back through the "HtmlViewer"
 * bridge. showHTML parses that HTML with Jsoup, takes the first anchor inside the
 * "ajaxVideoAppend" elements and stores its href in "respurl", or stores null when there is none.
 */
package es.zentarix.dixmax.android.servers;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import es.zentarix.dixmax.android.utils.MyProgressDialog;
import es.zentarix.dixmax.android.utils.Widget;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class OpenLoadV2 {
    String link;
    MyProgressDialog mpd;
    Context ctx;
    WebView webView;
    /**
     * Written by WebView callbacks and read in showHTML, which WebView calls on its own bridge
     * thread, hence volatile.
     */
    private volatile String pageUrl;

    public OpenLoadV2(MyProgressDialog mpd, String lk, Context ctx) {
        this.mpd = mpd;
        this.link = lk;
        this.ctx = ctx;
        openWeb();
    }

    private void openWeb(){
        webView = new WebView(ctx);
        webView.setWebViewClient(new WebClient());
        WebSettings webSettings = webView.getSettings();
        webSettings.setAllowContentAccess(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new MyJavaScriptInterface(ctx), "HtmlViewer");
        // Uri.encode percent-encodes the link so it travels as a single query value.
        webView.loadUrl("https://9xbuddy.com/process?url="+ Uri.encode(link));
    }

    /**
     * Matches the exact host or any subdomain of it, compared case-insensitively; a null URL or
     * one without a host fails.
     */
    private static boolean isProcessPage(String url) {
        if (url == null) {
            return false;
        }
        String host = Uri.parse(url).getHost();
        if (host == null) {
            return false;
        }
        host = host.toLowerCase();
        return host.equals("9xbuddy.com") || host.endsWith(".9xbuddy.com");
    }

    class WebClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Redirects and clicked links load in the same WebView instead of leaving it.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Clearing the URL on each new page makes showHTML reject HTML posted for a previous
            // page while the next one loads.
            pageUrl = null;
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            pageUrl = url;
            if (!isProcessPage(url)) {
                return;
            }
            view.loadUrl("javascript:window.HtmlViewer.showHTML" +
                    "('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
        }
    }

    class MyJavaScriptInterface {

        private Context ctx;

        MyJavaScriptInterface(Context ctx) {
            this.ctx = ctx;
        }

        @JavascriptInterface
        public void showHTML(String html) {
            // Checked again because the page may have changed between the injection and this call.
            if (!isProcessPage(pageUrl)) {
                return;
            }
            Document doc = Jsoup.parse(html);
            String streamit = doc.getElementsByClass("ajaxVideoAppend").outerHtml();
            Document doc2 = Jsoup.parse(streamit);
            if(doc2.toString().contains("<a")){
                Element tempel = doc2.getElementsByTag("a").first();
                String link = tempel.attr("href");
                Widget.putDataPref(ctx, "respurl", link.trim());
            }else{
                Widget.putDataPref(ctx, "respurl", null);
            }
        }
    }
}
