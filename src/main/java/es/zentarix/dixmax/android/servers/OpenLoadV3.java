package es.zentarix.dixmax.android.servers;

import android.content.Context;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import es.zentarix.dixmax.android.utils.Widget;

public class OpenLoadV3 {
    String link;
    WebView webView;
    Context ctx;
    String streamURL;
    String mathURL;

    public OpenLoadV3(String lk, Context ctx) {
        this.link = lk;
        this.ctx = ctx;
        openWeb();
    }

    private void openWeb(){
        link = link.replace("/f/", "/embed/");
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
        public void onPageFinished(WebView view, String url) {
            clickVideo(view);
        }
    }

    private void clickVideo(WebView view){

        // Errors are swallowed inside the script, so a missing overlay does not stop the second
        // script.
        view.evaluateJavascript("(function(){ try{ document.getElementById(\'videooverlay\').click(); }catch(err){} })();", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
            }
        });

        view.evaluateJavascript("(function(){ return (document.getElementById(\'olvideo_html5_api\').src); })();", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String data) {
                if(data != null && data.contains("https://")){
                    // evaluateJavascript hands back the value in JSON form, so a string arrives
                    // wrapped in quotes, which are removed here.
                    streamURL = data.replace("\"","").replace("'","").trim();
                    Widget.putDataPref(ctx, "respurl", streamURL);
                    view.destroy();
                }else{
                    Widget.putDataPref(ctx, "respurl", null);
                    view.destroy();
                }
            }
        });

    }

}
