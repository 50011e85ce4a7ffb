package es.zentarix.dixmax.android.servers;

import android.os.StrictMode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

public class StreamCloudV2 {

    public static String getFasterStreamCloudUrl(String link){
        Document doc = null;
        Matcher m;
        String content = "";
        String fv;
        String fr;
        String hs;
        String df;
        String op;
        String imhuman;
        List<String> finalLinks = new ArrayList<>();

        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitNetwork().build();
        StrictMode.setThreadPolicy(policy);

        try {
            doc = Jsoup.connect(link).timeout(20 * 1000).parser(Parser.htmlParser()).get();
        } catch (IOException e1) {

        }
        if (doc == null) {
            return null;
        }
        if (doc.toString().contains("<h1>File Not Found</h1>") || doc.toString().contains("<h1>Archivo no encontrado</h1>"))
            return null;
        else{
            Elements val = doc.select("input[name=op]");
            if (val.size() > 0) {
                op = val.attr("value");
                op = op.replace("download1", "download2");
            }
            else
                return null;

            Elements val2 = doc.select("input[name=usr_login]");
            if (val2 != null)
                fv = val2.attr("value");
            else
                return null;

            Elements val3 = doc.select("input[name=id]");
            if (val3 != null)
                hs = val3.attr("value");
            else
                return null;

            Elements val4 = doc.select("input[name=fname]");
            if (val4 != null)
                fr = val4.attr("value");
            else
                return null;

            Elements val5 = doc.select("input[name=referer]");
            if (val5 != null)
                df = val5.attr("value");
            else
                return null;

            Elements val6 = doc.select("input[name=hash]");
            if (val6 != null)
                content = val6.attr("value");
            else
                return null;

            Elements val7 = doc.select("input[name=imhuman]");
            if (val7 != null) {
                imhuman = val7.attr("value");
                imhuman = imhuman.replace(" ", "+");
            }
            else
                return null;


            try
            {
                doc = Jsoup.connect(link).timeout(20 * 1000).
                        data("op", op).
                        data("usr_login", fv).
                        data("id", hs).
                        data("fname", fr).
                        data("referer",df).
                        data("hash",content).
                        data("imhuman",imhuman).
                        parser(Parser.htmlParser()).post();
            } catch (IOException e) {
                return null;
            }
            if (doc == null) {return null;}
            String file = "";
            if (doc.toString().contains("file:"))
            {
                m = Pattern.compile("file:\\s\"(.+?)\"").matcher(doc.body().toString());
                while (m.find()){ file = m.group(1);}
            }

            return file;

        }
    }

}
