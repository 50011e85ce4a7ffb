package es.zentarix.dixmax.android.servers;

import es.zentarix.dixmax.android.utils.MyProgressDialog;

import java.io.IOException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

public class Vidoza {

    public static String getFasterLink(final MyProgressDialog myProgressDialog, String link) {
        Document doc = null;
        String vidoza = null;

        try {
            if (myProgressDialog != null && !myProgressDialog.isShowing()){
                myProgressDialog.show();
            }
            doc = Jsoup.connect(link).timeout(90000).parser(Parser.htmlParser()).get();
        }
        catch (IOException ignored) { }
        finally {
            try {
                Elements elements = doc.select("script[type=text/javascript]");
                if (elements.size() > 0) {
                    for (Element element : elements) {
                        if (element.html().contains("v.mp4")) {
                            for (String p : element.html().split(";")) {
                                if (p.contains("v.mp4")) {
                                    vidoza = p.trim().split("src:")[1].split("v.mp4")[0] + "v.mp4";
                                    vidoza = vidoza.replace("\"", "").replace("'", "").trim();
                                    break;
                                }
                            }
                        }
                    }
                    if (vidoza != null) {
                        if (vidoza.contains(".mp4")) {

                        }
                    }
                }
            } catch (Exception e) {
                vidoza = null;
            }
        }

        if (myProgressDialog != null){
            myProgressDialog.dismiss();
        }

        return vidoza != null ? vidoza.contains("v.mp4") ? vidoza : null : null;
    }

}
