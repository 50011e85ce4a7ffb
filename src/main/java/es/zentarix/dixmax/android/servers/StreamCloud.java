package es.zentarix.dixmax.android.servers;

import es.zentarix.dixmax.android.utils.MyProgressDialog;

import java.io.IOException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

public class StreamCloud {

    public static String getFasterStreamCloudUrl(String url, final MyProgressDialog myProgressDialog, Boolean selected) {

        return newStreamcloudGetter(url, myProgressDialog);
    }

    private static void actionProgress(Boolean show, MyProgressDialog myProgressDialog){

        if (show){
            if (myProgressDialog != null && !myProgressDialog.isShowing()){
                myProgressDialog.show();
            }
        } else {
            if (myProgressDialog != null && myProgressDialog.isShowing()){
                myProgressDialog.dismiss();
            }
        }
    }

    public static String newStreamcloudGetter(String link, final MyProgressDialog myProgressDialog){
        Document doc = null;
        String newLink = null;
        try {
            actionProgress(true, myProgressDialog);
            doc = Jsoup.connect(link).header("Host", "streamcloud.eu").timeout(90000).parser(Parser.htmlParser()).get();

        } catch (IOException ignored) {

        } finally {
            try {
                actionProgress(false, myProgressDialog);
                Elements elements = doc.select("script[type=text/javascript]");
                if (elements.size() > 0) {
                    for (Element element: elements) {
                        if (element.html().contains("video.mp4")) {
                            newLink = element.html().split("file:")[1].split(".mp4")[0] + ".mp4";
                            newLink = newLink.trim().substring(1);
                            if (newLink.contains("video.mp4")) {
                                break;
                            }
                        }
                    }
                    if (newLink != null) {
                        if (newLink.contains(".mp4")) {

                        }
                    }
                }
            } catch (Exception ignored){

            }
        }

        // Fall back to the form-based extractor when no direct link was found
        if (newLink == null || !newLink.contains("video.mp4")){
            newLink = null;
            actionProgress(true, myProgressDialog);
            newLink = StreamCloudV2.getFasterStreamCloudUrl(link);
            actionProgress(false, myProgressDialog);
        }

        return newLink;
    }

}
