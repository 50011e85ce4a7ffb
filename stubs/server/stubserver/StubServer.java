package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stands in for the app's back-end API and the outside sites it calls (video hosts, news feed,
 * image CDN, link sharing), none of which can be reached from here. It answers from the data file
 * (property stub.data) and keeps sessions, marks, watched episodes and shared links in memory.
 */
public class StubServer {

    private static final String[] TYPES = {"", "Serie", "Película", "Documental"};
    private static final Map<String, String> MARKS = Map.of("1", "following", "2", "favorite", "4", "pending");

    private static JSONObject data;
    private static final Map<String, JSONObject> titles = new LinkedHashMap<>();
    private static final Map<String, String> sessions = new ConcurrentHashMap<>();
    private static final Map<String, String> marks = new ConcurrentHashMap<>();
    private static final Set<String> watched = ConcurrentHashMap.newKeySet();
    private static final Map<String, String[]> shares = new ConcurrentHashMap<>();

    public static synchronized void start() {
        if (System.getProperty("stub.server.running") != null) return;
        try {
            data = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("stub.data", "stubs/server/data.json"))), UTF_8));
            JSONArray ts = data.getJSONArray("titles");
            for (int i = 0; i < ts.length(); i++) titles.put(ts.getJSONObject(i).getString("id"), ts.getJSONObject(i));
            char[] pass = "stubpass".toCharArray();
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(KeyStore.getInstance(new File(System.getProperty("stub.keystore", "target/stub-key.jks")), pass), pass);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            // Makes the TLS classes set themselves up now: Robolectric later puts Conscrypt first
            // among the providers, and set up then they fail.
            ssl.createSSLEngine();
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            for (HttpServer s : Arrays.asList(https, HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0),
                    HttpServer.create(new InetSocketAddress("127.0.0.1", 8777), 0))) {
                s.createContext("/", StubServer::handle);
                s.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "stub-server");
                    t.setDaemon(true);
                    return t;
                }));
                s.start();
            }
            System.setProperty("stub.server.running", "1");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        Thread.currentThread().join();
    }

    private static class Reply {
        final int code;
        final String type;
        final byte[] body;

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    private static Reply html(int code, String s) {
        return new Reply(code, "text/html; charset=utf-8", s.getBytes(UTF_8));
    }

    private static void handle(HttpExchange ex) {
        Reply r;
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "").toLowerCase(Locale.ROOT);
            boolean post = ex.getRequestMethod().equals("POST");
            Map<String, List<String>> q = new HashMap<>();
            parse(ex.getRequestURI().getRawQuery(), q);
            if (post) parse(new String(ex.getRequestBody().readAllBytes(), UTF_8), q);
            r = route(host, ex instanceof HttpsExchange ? "https" : "http", ex.getRequestURI().getPath(), q, post);
        } catch (Exception e) {
            r = new Reply(500, "text/plain", String.valueOf(e).getBytes(UTF_8));
        }
        try {
            // With the system property stub.cut.path set, an answer whose path starts with it stops
            // half-way, as when the connection drops.
            String cut = System.getProperty("stub.cut.path");
            ex.getResponseHeaders().set("Content-Type", r.type);
            ex.sendResponseHeaders(r.code, r.body.length);
            ex.getResponseBody().write(r.body, 0, cut != null && ex.getRequestURI().getPath().startsWith(cut) ? r.body.length / 2 : r.body.length);
        } catch (Exception ignored) {
        } finally {
            ex.close();
        }
    }

    private static void parse(String raw, Map<String, List<String>> q) {
        if (raw == null || raw.isEmpty()) return;
        for (String kv : raw.split("&")) {
            String[] p = kv.split("=", 2);
            q.computeIfAbsent(URLDecoder.decode(p[0], UTF_8), k -> new ArrayList<>()).add(p.length > 1 ? URLDecoder.decode(p[1], UTF_8) : "");
        }
    }

    private static String one(Map<String, List<String>> q, String k) {
        return q.containsKey(k) ? q.get(k).get(0) : "";
    }

    private static int num(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return def;
        }
    }

    private static Reply route(String host, String scheme, String path, Map<String, List<String>> q, boolean post) throws Exception {
        if (host.equals("link-share.example") || host.equals("linkshare.example")) return share(path, q, post);
        if (host.endsWith(".example")) {
            if (path.startsWith("/api/v1/get/")) return new Reply(200, "application/json; charset=utf-8", api(path, q).getBytes(UTF_8));
            Matcher m = Pattern.compile("/(serie|movie)/([^/]+)").matcher(path);
            return m.matches() ? titlePage(m.group(2), q) : html(404, page("Not found", "<h1>Not found</h1>"));
        }
        if (host.equals("elpais.com")) return news(path);
        // Every image path gets the same 20 by 30 PNG of one flat colour, whatever its size prefix
        // or extension, where the real image host serves the picture the path names.
        if (host.equals("image.tmdb.org")) return new Reply(200, "image/png", png());
        return video(host, scheme, path, q, post);
    }

    // The app's API: /api/v1/get/<op>[/mark]/<key>/<sid>/<id>/...

    private static String api(String path, Map<String, List<String>> q) throws Exception {
        String[] s = path.substring("/api/v1/get/".length()).split("/");
        int i = s.length > 1 && s[1].equals("mark") ? 2 : 1;
        String op = i == 2 ? s[0] + "/mark" : s[0];
        if (op.equals("error_report")) return ok("1").toString();
        if (op.equals("login")) return login(one(q, "username"), one(q, "password")).toString();
        String user = s.length > i + 1 ? sessions.get(s[i + 1]) : null;
        if (user == null) return err(9, "la sesion esta caducado").toString();
        String id = s.length > i + 2 ? s[i + 2] : "";
        JSONObject t = titles.get(id);
        int season = num(one(q, "season"), 0), episode = num(one(q, "episode"), 0);
        switch (op) {
            case "explore": {
                List<String> types = q.getOrDefault("fichaType[]", List.of()), genres = q.getOrDefault("genres[]", List.of());
                List<JSONObject> list = new ArrayList<>();
                for (JSONObject x : titles.values()) {
                    boolean genre = genres.isEmpty();
                    for (int g = 0; g < x.getJSONArray("genres").length(); g++) genre |= genres.contains(x.getJSONArray("genres").optString(g));
                    if (genre && (types.isEmpty() || types.contains(x.optString("fichaType")))) list.add(x);
                }
                if (list.isEmpty()) return err(1, "no results").toString();
                String order = one(q, "order");
                if (order.equals("2") || order.equals("3"))
                    list.sort(Comparator.comparing((JSONObject x) -> Double.parseDouble(x.optString(order.equals("2") ? "rating" : "year"))).reversed());
                return cards(list, q, user, one(q, "full").equals("1"));
            }
            case "search": {
                List<JSONObject> list = new ArrayList<>();
                for (JSONObject x : titles.values())
                    if (x.getString("title").toLowerCase(Locale.ROOT).contains(one(q, "query").toLowerCase(Locale.ROOT))
                            && (one(q, "fichaType").isEmpty() || one(q, "fichaType").equals(x.optString("fichaType")))) list.add(x);
                return cards(list, q, user, true);
            }
            case "fichas": {
                String[] groups = {"series", "movie", "documentary"};
                JSONObject r = new JSONObject();
                for (JSONObject x : titles.values()) {
                    String m = marks.get(user + "|" + x.getString("id"));
                    if (m == null) continue;
                    JSONObject g = r.optJSONObject(groups[x.getInt("fichaType") - 1]);
                    if (g == null) r.put(groups[x.getInt("fichaType") - 1], g = new JSONObject());
                    JSONArray a = g.optJSONArray(m);
                    if (a == null) g.put(m, a = new JSONArray());
                    if (a.length() < num(one(q, "limit"), 40)) a.put(new JSONObject().put("user", m).put("info", card(x)));
                }
                return ok(r).toString();
            }
            case "ficha/mark": {
                String m = MARKS.get(one(q, "mark")), k = user + "|" + id;
                if (t == null || m == null || m.equals(marks.get(k))) {
                    if (m != null) marks.remove(k);
                    return ok("0").toString();
                }
                marks.put(k, m);
                return ok("1").toString();
            }
            case "episodes": {
                if (t == null) return err(1, "not found").toString();
                JSONObject info = new JSONObject().put("title", t.getString("title")).put("cover", t.getString("cover"))
                        .put("type", TYPES[t.getInt("fichaType")]).put("isSerie", t.has("seasons") ? "1" : "0").put("year", t.getString("year"))
                        .put("duration", t.getString("duration")).put("country", t.getString("country")).put("sinopsis", t.getString("sinopsis"));
                JSONArray eps = new JSONArray().put(new JSONObject());
                JSONArray ss = t.optJSONArray("seasons");
                for (int n = 0; ss != null && n < ss.length(); n++) {
                    JSONArray list = new JSONArray();
                    for (int e = 0; e < ss.getJSONArray(n).length(); e++) {
                        JSONObject ep = ss.getJSONArray(n).getJSONObject(e);
                        list.put(new JSONObject().put("viewed", watched.contains(user + "|" + id + "|" + (n + 1) + "|" + (e + 1)) ? "1" : "0")
                                .put("episode", new JSONObject().put("id", ep.getString("id")).put("name", ep.getString("name"))
                                        .put("episode", String.valueOf(e + 1)).put("dateText", ep.getString("dateText"))));
                    }
                    eps.put(new JSONObject().put("episodesList", list));
                }
                if (ss != null) info.put("seasons", String.valueOf(ss.length()));
                return ok(new JSONObject().put("info", info).put("episodes", eps)).toString();
            }
            case "episode":
            case "episode/mark": {
                JSONArray ss = t == null ? null : t.optJSONArray("seasons");
                JSONObject ep = ss == null || ss.optJSONArray(season - 1) == null ? null : ss.getJSONArray(season - 1).optJSONObject(episode - 1);
                if (ep == null) return err(1, "not found").toString();
                String k = user + "|" + id + "|" + season + "|" + episode;
                if (op.equals("episode/mark")) {
                    if (one(q, "mark").equals("1")) watched.add(k);
                    else watched.remove(k);
                    return ok(watched.contains(k) ? "1" : "0").toString();
                }
                return ok(new JSONObject().put("info", new JSONObject().put("name", ep.getString("name")).put("season", String.valueOf(season))
                        .put("episode", String.valueOf(episode))).put("viewed", watched.contains(k) ? "1" : "0")).toString();
            }
            case "links": {
                if (t == null) return err(1, "not found").toString();
                JSONArray r = new JSONArray();
                for (JSONObject l : linksOf(id, !t.has("seasons"), season, episode))
                    r.put(new JSONObject().put("host", hostName(l.getString("link"))).put("audio", l.getString("audio")).put("sub", l.getString("sub"))
                            .put("link", l.getString("link")).put("sonido", l.getString("sonido")).put("autor_name", l.getString("autor"))
                            .put("calidad", l.getString("calidad")));
                return ok(r).toString();
            }
            default:
                return err(1, "unknown request").toString();
        }
    }

    private static JSONObject ok(Object result) throws Exception {
        return new JSONObject().put("code", 0).put("result", result);
    }

    private static JSONObject err(int code, String message) throws Exception {
        return new JSONObject().put("code", code).put("result", message);
    }

    private static JSONObject login(String name, String password) throws Exception {
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = users.getJSONObject(i);
            if (!u.getString("username").equalsIgnoreCase(name.trim())) continue;
            if (!u.getString("password").equals(password)) return err(3, "wrong password");
            if (!u.getString("state").equals("active")) return err(u.getString("state").equals("banned") ? 5 : 4, u.getString("state"));
            String sid = UUID.randomUUID().toString().replace("-", "");
            sessions.put(sid, u.getString("username"));
            return ok(new JSONObject().put("id", u.getString("id")).put("username", u.getString("username")).put("sid", sid)
                    .put("avatar", u.getString("avatar")).put("email", u.getString("email")));
        }
        return err(2, "unknown user");
    }

    private static JSONObject card(JSONObject t) throws Exception {
        return new JSONObject().put("id", t.getString("id")).put("title", t.getString("title")).put("poster", t.getString("poster"))
                .put("isSerie", t.has("seasons") ? "1" : "0").put("type", TYPES[t.getInt("fichaType")]).put("rating", t.getString("rating"));
    }

    private static String cards(List<JSONObject> list, Map<String, List<String>> q, String user, boolean withMark) throws Exception {
        int start = Math.min(num(one(q, "start"), 0), list.size());
        JSONArray r = new JSONArray();
        for (JSONObject t : list.subList(start, Math.min(start + num(one(q, "limit"), 40), list.size())))
            r.put(withMark ? new JSONObject().put("info", card(t)).put("user", marks.getOrDefault(user + "|" + t.getString("id"), "")) : card(t));
        return ok(new JSONObject().put("fichas", r)).toString();
    }

    private static List<JSONObject> linksOf(String id, boolean all, int season, int episode) throws Exception {
        List<JSONObject> r = new ArrayList<>();
        JSONArray links = data.getJSONArray("links");
        for (int i = 0; i < links.length(); i++) {
            JSONObject l = links.getJSONObject(i);
            if (l.getString("id").equals(id) && (all || l.optInt("season") == season && l.optInt("episode") == episode)) r.add(l);
        }
        return r;
    }

    private static String hostName(String link) {
        return URI.create(link).getHost().replaceFirst("^www\\.", "").split("\\.")[0];
    }

    // A title's shared page (/serie/<id>, /movie/<id>), listing its links in #test, one table each,
    // and for a series a last table of links to its seasons; with no links there is no #test.

    private static Reply titlePage(String id, Map<String, List<String>> q) throws Exception {
        JSONObject t = titles.get(id);
        if (t == null) return html(404, page("Not found", "<h1>Not found</h1>"));
        StringBuilder b = new StringBuilder("<h1>" + esc(t.getString("title")) + "</h1><p>" + esc(t.getString("sinopsis"))
                + "</p><h2>Enlaces de videos</h2>");
        List<JSONObject> links = linksOf(id, !q.containsKey("season"), num(one(q, "season"), 0), num(one(q, "episode"), 0));
        if (links.isEmpty()) return html(200, page(t.getString("title"), b.append("<p>Sin enlaces.</p>").toString()));
        b.append("<div id=\"test\"><table><tr><th>Enlace</th><th>Calidad</th></tr></table>");
        for (JSONObject l : links)
            b.append("<table><tr><td><a data-bind=\"click: play, '").append(id).append("', '").append(esc(l.getString("link")))
                    .append("'\">Ver</a></td><td>").append(esc(l.getString("calidad"))).append("</td></tr><tr><td><b>")
                    .append(hostName(l.getString("link"))).append("</b> <b>").append(esc(l.getString("audio"))).append("</b></td></tr></table>");
        if (t.has("seasons")) {
            b.append("<table><tr>");
            for (int n = 1; n <= t.getJSONArray("seasons").length(); n++)
                b.append("<td><a href=\"?season=").append(n).append("&amp;episode=1\">Temporada ").append(n).append("</a></td>");
            b.append("</tr></table>");
        }
        return html(200, page(t.getString("title"), b.append("</div>").toString()));
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body>" + body + "</body></html>";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // link-share.example and linkshare.example

    private static Reply share(String path, Map<String, List<String>> q, boolean post) {
        if (post && path.equals("/link/create/index.php")) {
            if (one(q, "id").isEmpty()) return html(200, "<main>error<main>");
            shares.put(one(q, "id"), new String[]{one(q, "titulo"), one(q, "url"), one(q, "cover")});
            return html(200, "<main>success<main>");
        }
        String[] s = path.equals("/link/") ? shares.get(one(q, "id")) : null;
        if (s == null) return html(404, page("Not found", "<h1>Enlace no encontrado</h1>"));
        return html(200, page(s[0], "<h1>" + esc(s[0]) + "</h1><img src=\"" + esc(s[2]) + "\"><p><a href=\"" + esc(s[1]) + "\">" + esc(s[1]) + "</a></p>"));
    }

    // elpais.com: the film news feed and the articles it links to; with the system property
    // stub.news.empty set to true, the feed has no items.

    private static Reply news(String path) throws Exception {
        // The feed holds only the data file's items, and an article page holds only its title and
        // description, where the real site's articles carry their full text.
        JSONArray ns = Boolean.getBoolean("stub.news.empty") ? new JSONArray() : data.getJSONArray("news");
        DateTimeFormatter f = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\">"
                + "<channel><title>Cine</title><link>https://elpais.com/tag/cine/a/</link><description>Noticias de cine</description>");
        for (int i = 0; i < ns.length(); i++) {
            JSONObject n = ns.getJSONObject(i);
            String link = "/cultura/" + n.getString("slug") + ".html";
            if (path.equals(link))
                return html(200, page(n.getString("title"), "<h1>" + esc(n.getString("title")) + "</h1><p>" + esc(n.getString("description")) + "</p>"));
            b.append("<item><title>").append(esc(n.getString("title"))).append("</title><link>https://elpais.com").append(link)
                    .append("</link><description>").append(esc(n.getString("description"))).append("</description><pubDate>")
                    .append(f.format(OffsetDateTime.parse(n.getString("date")))).append("</pubDate><dc:creator>").append(esc(n.getString("author")))
                    .append("</dc:creator><enclosure url=\"https://image.tmdb.org/t/p/w500").append(n.getString("image"))
                    .append("\" type=\"image/jpeg\" length=\"0\"/></item>");
        }
        if (!path.equals("/tag/rss/cine/a/")) return html(404, page("Not found", "<h1>Not found</h1>"));
        return new Reply(200, "application/rss+xml; charset=utf-8", b.append("</channel></rss>").toString().getBytes(UTF_8));
    }

    private static byte[] png() throws Exception {
        BufferedImage img = new BufferedImage(20, 30, BufferedImage.TYPE_INT_RGB);
        Arrays.fill(((DataBufferInt) img.getRaster().getDataBuffer()).getData(), 0x556677);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // Video hosts. A host holds the files that the data's links point at; the file id is the first
    // path segment, or the second after video/, f/, embed/, v/ or e/, less "embed-", ".html" and a
    // size suffix. Video files are /<id>/v.mp4 (streamcloud: video.mp4), or /<sha-256 of id>/v.mp4.

    private static String site(String host) {
        return host.replaceAll("^.*?([^.]+\\.[^.]+)$", "$1");
    }

    private static String fileId(String path) {
        String[] s = path.replaceAll("^/+", "").split("/");
        String id = s.length > 1 && s[0].matches("video|f|embed|v|e") ? s[1] : s[0];
        return id.replaceAll("\\.html$", "").replaceAll("^embed-|-\\d+x\\d+$", "");
    }

    private static boolean held(String site, String token) throws Exception {
        JSONArray links = data.getJSONArray("links");
        for (int i = 0; i < links.length(); i++) {
            URI u = URI.create(links.getJSONObject(i).getString("link"));
            String id = fileId(u.getPath());
            if (site(u.getHost()).equals(site) && (id.equals(token) || sha(id).equals(token))) return true;
        }
        return false;
    }

    private static String sha(String s) {
        try {
            return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(s.getBytes(UTF_8))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Reply video(String host, String scheme, String path, Map<String, List<String>> q, boolean post) throws Exception {
        String site = site(host);
        Matcher m = Pattern.compile("/([^/]+)/v(ideo)?\\.mp4").matcher(path);
        if (m.matches()) {
            if (!held(site, m.group(1))) return new Reply(404, "text/plain", "File Not Found".getBytes(UTF_8));
            byte[] tag = m.group(1).getBytes(UTF_8);
            // The file is only a 24-byte ftyp box and a free box holding the requested id, 32
            // bytes plus the id in all, so it has no video track to play, unlike the files the
            // real hosts serve.
            ByteBuffer b = ByteBuffer.allocate(32 + tag.length).putInt(24).put("ftypisom".getBytes(UTF_8)).putInt(0x200)
                    .put("isommp41".getBytes(UTF_8)).putInt(8 + tag.length).put("free".getBytes(UTF_8)).put(tag);
            return new Reply(200, "video/mp4", b.array());
        }
        String id = fileId(path);
        if (!held(site, id)) return html(200, page("File Not Found", "<h1>File Not Found</h1>"));
        String url = scheme + "://" + host + "/" + id + (site.equals("streamcloud.eu") ? "/video.mp4" : "/v.mp4");
        String key = sha(site + id).substring(0, 16);
        // Each host's page is cut down to the one player element, script or form that leads to the
        // file URL built above.
        switch (site) {
            case "vidoza.net":
                return html(200, page(id, "<video id=\"player\"></video><script type=\"text/javascript\">var player = videojs('player'); "
                        + "player.src({src: \"" + url + "\", type: \"video/mp4\"}); player.play();</script>"));
            case "nowvideo.sx":
                if (post && key.equals(one(q, "stepkey")))
                    return html(200, page(id, "<video id=\"player\"><source src=\"" + url + "\" type=\"video/mp4\"></video>"));
                return html(200, page(id, "<form method=\"post\"><input type=\"hidden\" name=\"stepkey\" value=\"" + key
                        + "\"><input type=\"submit\" value=\"Continue to the video\"></form>"));
            case "gamovideo.com":
                if (!path.startsWith("/embed-"))
                    return html(200, page(id, "<div id=\"vplayer\"></div><script type=\"text/javascript\">jwplayer(\"vplayer\").setup({file:\""
                            + url + "\",width:\"100%\"});</script>"));
                return html(200, page(id, "<div id=\"vplayer\"></div><script type=\"text/javascript\">eval(function(p,a,c,k,e,d){while(c--)if(k[c])"
                        + "p=p.replace(new RegExp('\\\\b'+c.toString(a)+'\\\\b','g'),k[c]);return p}('1(\\'2\\').3({4:\"5://6.7.8:9/a/b.c\"})',13,13,"
                        + "'|jwplayer|vplayer|setup|file|http|s12|gamovideo|com|8777|" + sha(id) + "|v|mp4'.split('|')))</script>"));
            case "streamcloud.eu":
                if (path.startsWith("/embed-") || post && one(q, "op").equals("download2") && one(q, "hash").equals(key))
                    return html(200, page(id, "<div id=\"player\"></div><script type=\"text/javascript\">jwplayer(\"player\").setup({file: \""
                            + url + "\", width: \"100%\"});</script>"));
                String[][] form = {{"op", "download1"}, {"usr_login", ""}, {"id", id}, {"fname", path.substring(path.lastIndexOf('/') + 1)},
                        {"referer", ""}, {"hash", key}};
                StringBuilder b = new StringBuilder("<form method=\"POST\">");
                for (String[] f : form) b.append("<input type=\"hidden\" name=\"").append(f[0]).append("\" value=\"").append(esc(f[1])).append("\">");
                return html(200, page(id, b.append("<input type=\"submit\" name=\"imhuman\" value=\"Watch video now\"></form>").toString()));
            case "streamango.com":
                return html(200, page(id, "<video id=\"mgvideo_html5_api\" src=\"" + url + "\"></video>"));
            case "openload.co":
                return html(200, page(id, "<div id=\"videooverlay\"></div><video id=\"olvideo_html5_api\" src=\"" + url + "\"></video>"));
            default:
                return html(200, page(id, "<video id=\"player\"><source src=\"" + url + "\" type=\"video/mp4\"></video>"));
        }
    }
}
