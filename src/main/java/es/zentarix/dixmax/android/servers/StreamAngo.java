package es.zentarix.dixmax.android.servers;

import android.content.Context;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import es.zentarix.dixmax.android.utils.Widget;

public class StreamAngo {

    Context ctx;
    WebView webView;
    String link;
    String mathURL;

    String streamURL;

    public StreamAngo(String link, Context ctx) {
        this.link = link;
        this.ctx = ctx;
        openWeb();
    }

    private void openWeb() {
        link = link.contains("/embed/") ? link.replace("/embed/", "/f/") : link;
        mathURL = "https://streamango.com/v/d/" + link.split("/")[4];

        webView = new WebView(ctx);
        webView.setWebViewClient(new WebClient());

        WebSettings webSettings = webView.getSettings();
        webSettings.setAllowContentAccess(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);

        webView.loadUrl(link);

    }

    class WebClient extends WebViewClient {

        @Override
        public void onPageFinished(final WebView view, String url) {

            String js_doc = "(function(){ return (document.getElementById('mgvideo_html5_api').src); })();";

            view.evaluateJavascript(js_doc, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    // a page without the video element gives the text null
                    if (s != null && !s.equals("null")){
                        streamURL = s.replace("\"", "").replace("'", "").trim();
                        Widget.putDataPref(ctx, "respurl", streamURL);
                        view.destroy();
                    } else {
                        Widget.putDataPref(ctx, "respurl", null);
                        view.destroy();
                    }
                }
            });

        }
    }
}
