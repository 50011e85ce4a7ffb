/*
 * The constructor stores the context and hands the link to OpenLoadV3, which reports its result
 * through the "respurl" preference. The class also holds a WebView setup with a JavaScript bridge,
 * whose ScriptListener writes the same preference: a matched relative path prefixed with a fixed
 * https origin, or null when nothing is found.
 */
package es.zentarix.dixmax.android.servers;

import android.content.Context;
import android.webkit.WebView;

import es.zentarix.dixmax.android.httptools.CustomJavascriptInterface;
import es.zentarix.dixmax.android.httptools.WCCMod;
import es.zentarix.dixmax.android.httptools.WVCMod;
import es.zentarix.dixmax.android.utils.MyProgressDialog;
import es.zentarix.dixmax.android.utils.Widget;

public class OpenLoad {

    private WebView mWebview;
    private String url;
    private Context ctx;
    CustomJavascriptInterface.ISCRIPT csInterface = new ScriptListener(this);

    public OpenLoad(String lk, Context context, MyProgressDialog mpd, Boolean test){
        this.ctx = context;
        new OpenLoadV3(lk, context);
    }

    private void startWebView() {
        mWebview = new WebView(ctx);
        mWebview.setWebChromeClient(new WCCMod());
        mWebview.setWebViewClient(new WVCMod());
        // Page scripts reach CustomJavascriptInterface under its _TAG name, and it reports back
        // through csInterface.
        mWebview.addJavascriptInterface(new CustomJavascriptInterface(ctx, csInterface), CustomJavascriptInterface._TAG);
        mWebview.getSettings().setJavaScriptEnabled(true);
        mWebview.getSettings().setDatabaseEnabled(true);
        mWebview.getSettings().setDomStorageEnabled(true);
    }

    private void loadURL() {
        mWebview.loadUrl(url);
    }


    class ScriptListener implements CustomJavascriptInterface.ISCRIPT {

        final OpenLoad mOpenLoad;

        ScriptListener(OpenLoad openLoad) {
            mOpenLoad = openLoad;
        }

        @Override
        public void notFound() {
            Widget.putDataPref(ctx, "respurl", null);
        }

        @Override
        public void matched(String lk) {
            // lk is a path, so it is appended directly to the origin.
            String link = "https://www.openload.co" + lk;
            Widget.putDataPref(ctx, "respurl", link);
        }

    }

}
