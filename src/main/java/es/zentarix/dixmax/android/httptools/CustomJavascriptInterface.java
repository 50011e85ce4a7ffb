/*
 * Receives a page's HTML from JavaScript running in a WebView and reports either one stream path
 * or a miss to a listener. WVCMod sends the markup through window.android.findUrlFromOpenload,
 * which reaches the method here when this object is exposed to the page under that name. The
 * method parses the markup with Jsoup and, whenever a listener is set, calls exactly one of the
 * ISCRIPT callbacks.
 */
package es.zentarix.dixmax.android.httptools;

import android.content.Context;
import android.webkit.JavascriptInterface;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class CustomJavascriptInterface{
    /**
     * Bridge name the page scripts use: WVCMod calls window.android, so the two names must agree.
     */
    public static String _TAG = "android";

    /**
     * Result callback: matched receives a stream path, and notFound reports that no usable path
     * was found.
     */
    public interface ISCRIPT{
        public void matched(String uri);
        public void notFound();
    }

    private ISCRIPT onFindUrlFromOpenloadListener;
    private Context context;

    public CustomJavascriptInterface(Context context, ISCRIPT onFindUrlFromOpenloadListener){
        this.context = context;
        this.onFindUrlFromOpenloadListener = onFindUrlFromOpenloadListener;
    }

    /**
     * Page JavaScript calls this, so it runs on a WebView background thread, and both callbacks
     * fire on that thread rather than the UI thread. html must be non-null, because contains is
     * called on it first.
     */
    @JavascriptInterface
    public void findUrlFromOpenload(String html) {
        if(html.contains("DtsBlkVFQx")) {
            Document doc = Jsoup.parse(html);
            Element id = doc.getElementById("DtsBlkVFQx");
            String idd = "";
            // A plain substring match does not guarantee an element with that id. A null element
            // throws here, idd stays empty, and the result is notFound.
            try {
                idd = id.html().trim();
            } catch (Exception e) {
            }
            if (idd.contains("~")) {
                // Example: element text a~b gives the relative path /stream/a~b?mime=true.
                String url_video = "/stream/" + idd + "?mime=true";
                if (onFindUrlFromOpenloadListener != null) {
                    onFindUrlFromOpenloadListener.matched(url_video);
                }
            } else {
                if (onFindUrlFromOpenloadListener != null) {
                    onFindUrlFromOpenloadListener.notFound();
                }
            }
        }else if(html.contains("mime=true")){
            Document doc = Jsoup.parse(html);
            Elements videos = doc.getElementsByTag("video");
            String idd = "";
            // With no video tag, first() returns null, and the caught exception leaves idd empty.
            try {
                idd = videos.first().attr("src").trim();
            } catch (Exception e) {
            }
            if(idd.contains("stream")) {
                // The src is passed on unchanged, relative or absolute as the page wrote it.
                if (onFindUrlFromOpenloadListener != null) onFindUrlFromOpenloadListener.matched(idd);
            }else{
                if (onFindUrlFromOpenloadListener != null) onFindUrlFromOpenloadListener.notFound();
            }
        }else{
            if (onFindUrlFromOpenloadListener != null) onFindUrlFromOpenloadListener.notFound();
        }
    }
}
