package es.zentarix.dixmax.android.servers;

import android.content.Context;
import android.os.Handler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import es.zentarix.dixmax.android.utils.Widget;

public class RapidVideo {

    Context ctx;
    WebView webView;
    String link;

    String streamURL;

    public RapidVideo(String link, Context ctx) {
        this.link = link;
        this.ctx = ctx;
        openWeb();
    }


    private void openWeb() {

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
        public synchronized void onPageFinished(final WebView view, String url) {
            if (streamURL != null && !streamURL.isEmpty()){
                Widget.putDataPref(ctx, "respurl", streamURL);
                view.destroy();
            } else {
                Widget.putDataPref(ctx, "respurl", null);
                // The video may still be requested after the page finishes; the callers poll for
                // it about 10 s.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        view.destroy();
                    }
                }, 10000);
            }
        }

        @Override
        public synchronized WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            String reqURL = request.getUrl().toString();
            if (reqURL.endsWith(".mp4")){
                streamURL = reqURL;
                Widget.putDataPref(ctx, "respurl", streamURL);
            }
            return null;
        }
    }
}
