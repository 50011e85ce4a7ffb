/*
 * Accepts every JavaScript alert and confirm at once, so no dialog is shown.
 */
package es.zentarix.dixmax.android.httptools;

import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class WCCMod extends WebChromeClient {
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
    {
        // confirm() closes the dialog, and for onJsConfirm the script receives true. Returning
        // true tells WebView not to show its own dialog.
        result.confirm();
        return true;
    }
    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result)
    {
        result.confirm();
        return true;
    }
}
