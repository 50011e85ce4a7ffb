/*
 * Loads a video page, reads its "stepkey" hidden input, posts that value back to the same URL and
 * reads the .mp4 source of the player video element from the answer. If the post fails, the first
 * page is searched instead, and when the first page cannot be loaded the method returns null.
 */
package es.zentarix.dixmax.android.servers;

import es.zentarix.dixmax.android.utils.MyProgressDialog;

import java.io.IOException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

public class NowVideo {

    // GETLINK
    public static String getFasterLink(MyProgressDialog mpd, String url) {

        if (url.contains("mobile") && url.contains("#")) {
            url = "http://www.nowvideo.sx/video/" + url.split("/")[6];
        }

        String link = null;

        Document doc1 = null;
        Document doc2 = null;

        try {
            if (mpd != null && !mpd.isShowing()) {
                mpd.show();
            }
            doc1 = Jsoup.connect(url).timeout(90000).parser(Parser.htmlParser()).get();
        } catch (IOException e1) {
            // doc1 stays null
        } finally {
            if (doc1 == null) {
                // no first page: nothing to post or search
                if (mpd != null) {
                    mpd.dismiss();
                }
                // The dialog is dismissed on this path too, since no later step runs.
                return null;
            }
            String stepVal = doc1.select("input[name=stepkey]").attr("value");
            // the first page is searched if the post fails
            doc2 = doc1;
            try {
                doc2 = Jsoup.connect(url).data("stepkey", stepVal).userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/68.0.3440.84 Safari/537.36").timeout(90000).parser(Parser.htmlParser()).post();
            } catch (Exception e2) {
                // keeps the first page
            } finally {
                if (mpd != null) {
                    mpd.dismiss();
                }
                Elements Link = doc2.select("video[id=player]").select("source[type=video/mp4]");
                if (Link.size() > 0) {
                    for (Element el : Link) {
                        if (el.toString().contains(".mp4")) {
                            String[] mp = el.toString().split("=");
                            link = mp[1].replace("type", "").replace("\"", "").replace(" ", "");
                        }
                    }
                }
            }
        }

        return link;
    }
}
