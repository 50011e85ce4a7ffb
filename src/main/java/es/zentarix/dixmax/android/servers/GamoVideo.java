/*
 * Resolves a video page URL into a direct .mp4 stream address in two stages. getFasterLink
 * downloads the page with OkHttp and browser-like headers, then scans its JavaScript script
 * elements for a "file:" entry that ends in v.mp4. If that finds nothing, it passes the HTML it
 * already downloaded (or null) to getFasterLinkV2. That method downloads the page again only when
 * the text lacks the "|gamovideo|" marker, then builds a link from pipe-separated tokens in the
 * first "|jwplayer|" script. Both stages show the optional progress dialog while the network call
 * runs and dismiss it afterwards, and null means neither stage produced a link containing v.mp4.
 */
package es.zentarix.dixmax.android.servers;

import es.zentarix.dixmax.android.utils.MyProgressDialog;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

public class GamoVideo {

    // GETLINK
    public static String getFasterLink(MyProgressDialog mpd, String enlace) {

        String result = null;
        String vcode = null;
        String link = null;
        // Holds the raw HTML so the fallback can reuse it instead of downloading again; it stays
        // null when the request fails.
        String data = null;

        try {

            if (mpd != null && !mpd.isShowing()) {
                mpd.show();
            }

            Request request = new Request.Builder()
                    .url(enlace)
                    .get()
                    .addHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8")
                    .addHeader("cache-control", "max-age=0")
                    .addHeader("Host", "gamovideo.com")
                    .addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/68.0.3440.84 Safari/537.36")
                    .build();

            OkHttpClient client = new OkHttpClient();

            // execute() runs synchronously on the calling thread, and any failure, including a
            // missing body, lands in the catch below and leaves data null.
            data = client.newCall(request).execute().body().string();

        } catch (Exception e) {
            data = null;
        } finally {
            try {

                if (mpd != null) {
                    mpd.dismiss();
                }
                // Parsing runs in finally so it happens even after a failed request; any exception
                // here is caught below, which leaves vcode null and sends control to the fallback.
                org.jsoup.nodes.Document doc = Jsoup.parse(data);
                Elements Links = doc.select("script[type=text/javascript]");
                if (Links.size() > 0) {
                    for (Element el : Links) {
                        if (el.html().contains("v.mp4") && el.html().contains("file:")) {
                            String[] parts = el.html().split("file:");
                            for (int i = 0; i < parts.length; i++) {
                                if (parts[i].contains("http://") && parts[i].contains("v.mp4")) {
                                    String[] realurl = parts[i].split(".mp4");
                                    link = realurl[0] + ".mp4";
                                    link = link.trim();
                                    link = link.substring(1);
                                    vcode = link;
                                    // Stops at the first part whose candidate contains v.mp4;
                                    // otherwise later parts overwrite vcode.
                                    if (vcode.contains("v.mp4")) {
                                        break;
                                    }
                                }
                            }
                        } else {
                            // Scripts lacking either marker are skipped, so the break below ends
                            // the outer loop only after the first script that holds both.
                            continue;
                        }
                        break;
                    }
                }


            } catch (Exception e) {
                vcode = null;
            }
        }

        if (vcode != null && vcode.contains("v.mp4")) {
            result = vcode;
        }

        if (result != null) {
            return result;
        } else {
            // The HTML from this call is handed on so the fallback can search it without a second
            // request.
            return getFasterLinkV2(mpd, data, enlace);
        }

    }

    public static String getFasterLinkV2(MyProgressDialog mpd, String rp, String url) {

        String vcode = null;
        String linkr = null;
        String protocol = "http";
        String serverdom = "gamovideo.com";
        Document data2 = null;

        try {

            // A page that already holds the packed player marker is searched as is; otherwise the
            // URL is fetched with a 90-second timeout.
            if (rp == null || !rp.contains("|gamovideo|")) {
                if (mpd != null && !mpd.isShowing()) {
                    mpd.show();
                }
                data2 = Jsoup.connect(url).timeout(90000).parser(Parser.htmlParser()).get();
                rp = data2.body().toString();
            }

        } catch (IOException e) {
            // the page already held in rp is searched below
        } finally {
            try {
                if (mpd != null && mpd.isShowing()) {
                    mpd.dismiss();
                }

                if (rp != null && rp.contains("|gamovideo|")) {
                    // Each piece ends where one script closes, so a piece holding "|jwplayer|"
                    // contains one script's text.
                    String[] scripts = rp.split("</script>");
                    for (int i = 0; i < scripts.length; i++) {
                        if (scripts[i].contains("|jwplayer|")) {
                            // The pipe is escaped because split takes a regular expression.
                            String[] spl2 = scripts[i].split("\\|");
                            // Fallback subdomain, kept when no token qualifies.
                            String subdomain = "s28";
                            for (int wp = 0; wp < spl2.length; wp++) {
                                // A token qualifies when it starts with "s" and the rest parses as
                                // an integer, e.g. "s45" gives "s45" and "s045" also gives "s45";
                                // a token like "src" fails the parse, is ignored, and the loop
                                // goes on.
                                if (spl2[wp] == null || spl2[wp].equals("") || spl2[wp].contains("script") || !spl2[wp].substring(0, 1).equals("s")) {
                                    continue;
                                } else {

                                    try {
                                        subdomain = "s" + Integer.parseInt(spl2[wp].substring(1));
                                        break;
                                    } catch (Exception e1) {

                                    }

                                }
                            }
                            for (int wp = 0; wp < spl2.length; wp++) {
                                if (spl2[wp] == null || spl2[wp].equals("") || spl2[wp].contains("script") || spl2[wp].length() <= 40) {
                                    continue;
                                } else {
                                    linkr = protocol + "://" + subdomain + "." + serverdom + ":8777/" + spl2[wp].trim() + "/v.mp4";
                                    // The built link is always longer than 40 characters here, so
                                    // the first qualifying token ends the loop.
                                    if (linkr.length() > 40) {
                                        break;
                                    }
                                }
                            }

                            // only the first player script is searched
                            break;
                        }
                    }

                }

            } catch (Exception ex) {
                // Any failure while searching drops a partly built link.
                linkr = null;
            }
        }

        vcode = linkr;
        if (vcode != null && vcode.contains("v.mp4")) {
            return vcode;
        } else {
            return null;
        }

    }
}
