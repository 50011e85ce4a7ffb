/*
 * After each page load, clicks the videooverlay element three times, then sends the page's full
 * HTML to the window.android bridge that CustomJavascriptInterface handles. It also keeps every
 * navigation inside the same WebView.
 */
package es.zentarix.dixmax.android.httptools;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WVCMod extends WebViewClient {
    public void onPageFinished(WebView view, String url) {
        // Each loadUrl runs as its own script, so if videooverlay is absent, the null click fails
        // in that call only.
        view.loadUrl("javascript:(function(){ eval(\"document.getElementById('videooverlay').click();\")})()");
        view.loadUrl("javascript:(function(){ eval(\"document.getElementById('videooverlay').click();\")})()");
        view.loadUrl("javascript:(function(){ eval(\"document.getElementById('videooverlay').click();\")})()");
        // The markup is wrapped in html tags because innerHTML leaves out the root element itself.
        view.loadUrl("javascript:window.android.findUrlFromOpenload('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Loads every requested URL in this view and returns true, so no link opens outside this
        // WebView.
        view.loadUrl(url);
        return true;
    }
}
