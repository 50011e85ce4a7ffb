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
        String hash = "";
        String usrLogin;
        String fname;
        String id;
        String referer;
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
            Elements opInput = doc.select("input[name=op]");
            if (opInput.size() > 0) {
                op = opInput.attr("value");
                op = op.replace("download1", "download2");
            }
            else
                return null;

            Elements usrLoginInput = doc.select("input[name=usr_login]");
            if (usrLoginInput != null)
                usrLogin = usrLoginInput.attr("value");
            else
                return null;

            Elements idInput = doc.select("input[name=id]");
            if (idInput != null)
                id = idInput.attr("value");
            else
                return null;

            Elements fnameInput = doc.select("input[name=fname]");
            if (fnameInput != null)
                fname = fnameInput.attr("value");
            else
                return null;

            Elements refererInput = doc.select("input[name=referer]");
            if (refererInput != null)
                referer = refererInput.attr("value");
            else
                return null;

            Elements hashInput = doc.select("input[name=hash]");
            if (hashInput != null)
                hash = hashInput.attr("value");
            else
                return null;

            Elements imhumanInput = doc.select("input[name=imhuman]");
            if (imhumanInput != null) {
                imhuman = imhumanInput.attr("value");
                imhuman = imhuman.replace(" ", "+");
            }
            else
                return null;


            try
            {
                doc = Jsoup.connect(link).timeout(20 * 1000).
                        data("op", op).
                        data("usr_login", usrLogin).
                        data("id", id).
                        data("fname", fname).
                        data("referer",referer).
                        data("hash",hash).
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
