/*
 * Turns JSON responses from remote requests into the app's model objects: episodes, title cards,
 * stream links, users and news items. Each method parses one response shape on its own. There are
 * no fields and no shared state, so the methods can be called in any order. Most methods report
 * the outcome only through the return value: null means the response could not be parsed or held a
 * rejected value, an empty list means nothing was found, and a filled list carries results. A few
 * methods instead swallow errors and return whatever they gathered. Image paths from the server
 * become full URLs by prefixing a fixed base address.
 */
package es.zentarix.dixmax.android.data;

import es.zentarix.dixmax.android.models.Capitulo;
import es.zentarix.dixmax.android.models.Enlace;
import es.zentarix.dixmax.android.models.Ficha;
import es.zentarix.dixmax.android.models.Noticia;
import es.zentarix.dixmax.android.models.User;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Has no state; each method builds a fresh result from its own arguments only.
 */
public class ObtRecursos {


    /**
     * Reads one episode from result.info (name, season, episode) plus result.viewed. Season and
     * episode arrive as strings and are parsed. A missing key or a non-numeric value such as "2a"
     * throws, and the catch turns that into a null return, so callers must null-check.
     */
    public Capitulo obtCapInfoJSON(String response, int idPeticion) {
        Capitulo capitulo = null;
        String title = "";
        Boolean viewed = false;
        int season = 0;
        int episode = 0;
        try {
            JSONObject jsonRoot = new JSONObject(response);
            JSONObject result = jsonRoot.getJSONObject("result");
            title = result.getJSONObject("info").getString("name");
            // viewed sits directly on result, next to info, not inside it.
            String vw = result.getString("viewed");
            String ses = result.getJSONObject("info").getString("season");
            String ep = result.getJSONObject("info").getString("episode");

            // viewed is true only for the exact string "1"; "0", "true" or any other text gives
            // false.
            viewed = (vw.equals("1")) ? true : false;
            season = Integer.parseInt(ses);
            episode = Integer.parseInt(ep);
            capitulo = new Capitulo(title, viewed, season, episode);
        } catch (Exception e) {
            return null;
        }
        return capitulo;
    }

    /**
     * Walks Data, then Info, then OriginalTitle. If any level is missing or is not an object, the
     * exception is swallowed and null is returned, so null covers both an absent title and a
     * malformed response.
     */
    public String getOriginalTitle(JSONObject response) {
        String title = null;
        try {
            title = response.getJSONObject("Data").getJSONObject("Info").getString("OriginalTitle");
        } catch (Exception e) {

        }
        return title;
    }

    /**
     * Builds a single Ficha from result.info and returns it inside a list. The list has one
     * element on success and is empty on any failure. The error is only printed, never rethrown,
     * so callers can tell success from failure only by the list size.
     */
    public ArrayList<Ficha> obtFichaInfoJSON(String response, int idSubPeticion) {
        ArrayList<Ficha> resultados = new ArrayList<Ficha>();
        Ficha ficha = null;
        String Stitle = "", Sposter = "", Stype = "", Sseasons = "",
                Syear = "", Scountry = "", Ssinopsis = "",
                Sfollower = "No disponible!", SfollowPorcent = "No disponible!";
        boolean SSerie, SenEmision = false;
        int SDuration;

        try {
            JSONObject jsonRoot = new JSONObject(response);
            JSONObject result = jsonRoot.getJSONObject("result");
            JSONObject resultinfo = result.getJSONObject("info");




            String title = resultinfo.getString("title");
            String cover = resultinfo.getString("cover");
            String type = resultinfo.getString("type");
            String isSerie = resultinfo.getString("isSerie");

            String status = "";
            String seasons = "";

            // Seasons are read only for entries flagged as series ("1"). For other entries the
            // seasons key is not required and seasons stays "", so a payload without that key
            // still parses.
            if (isSerie.equals("1")) {
                status = "Desconocido";
                seasons = resultinfo.getString("seasons");
            }




            String year = resultinfo.getString("year");
            String duration = resultinfo.getString("duration");
            String country = resultinfo.getString("country");
            String sinopsis = resultinfo.getString("sinopsis");


            // The server sends only an image path, and the full-size image base is prepended here.
            // For example, "/abc.jpg" becomes the base followed by "/abc.jpg".
            cover = "https://image.tmdb.org/t/p/original" + cover;



            Stitle = title;
            Sposter = cover;
            Stype = type;
            SenEmision = status.equals("emission");
            Sseasons = seasons;
            Syear = year;
            // duration must be an integer string. A value like "" or "120 min" throws
            // NumberFormatException, the catch below absorbs it, and no Ficha is added.
            SDuration = Integer.parseInt(duration);
            Scountry = country;


            Ssinopsis = sinopsis;
            // SSerie uses the same rule as the seasons check above: true only for "1".
            SSerie = (isSerie.equals("1")) ? true : false;


            // The last two arguments are not taken from the response; every Ficha built here gets
            // the placeholder text "No disponible!" for both follower fields.
            ficha = new Ficha(
                    Stitle,
                    Sposter,
                    Stype,
                    SenEmision,
                    Sseasons,
                    Syear,
                    SDuration,
                    Scountry,
                    Ssinopsis,
                    SSerie,
                    Sfollower, SfollowPorcent);

            resultados.add(ficha);

        } catch (Exception e) {
            // Errors are printed only; the method still returns the list, which is empty in this
            // case.
            e.printStackTrace();
        }

        return resultados;
    }

    /**
     * Builds a flat list of episodes from result.episodes, where each array element is one season
     * holding an episodesList. Element 0 is not read, and the array index itself becomes the
     * season number: with three elements, indices 1 and 2 give seasons 1 and 2. A length of 0 or 1
     * yields an empty list, and any missing key or bad number returns null.
     */
    public ArrayList<Capitulo> obtFichaSeasonsJSON(String response, int idSubPeticion) {
        ArrayList<Capitulo> lista = new ArrayList<Capitulo>();
        try {
            JSONObject jsonRoot = new JSONObject(response);
            JSONObject result = jsonRoot.getJSONObject("result");
            JSONArray temporadas = result.getJSONArray("episodes");

            if (temporadas.length() > 1) {

                for (int t = 1; t < temporadas.length(); t++) {

                    JSONArray episodes = temporadas.getJSONObject(t).getJSONArray("episodesList");

                    for (int e = 0; e < episodes.length(); e++) {

                        String id, title, date;
                        Boolean viewed;
                        // season comes from the loop index t, not from the payload, so the order
                        // of elements in the response defines the numbering.
                        int season = t, episode = 0;

                        JSONArray episode_data = temporadas.getJSONObject(t).getJSONArray("episodesList");
                        JSONObject catchData = episode_data.getJSONObject(e);

                        JSONObject infoData = catchData.getJSONObject("episode");

                        // viewed sits on the wrapper object next to "episode", not inside it,
                        // hence the separate lookup.
                        String vw = temporadas.getJSONObject(t).getJSONArray("episodesList").getJSONObject(e).getString("viewed");

                        id = infoData.getString("id");
                        title = infoData.getString("name");
                        // The episode number arrives as a string and is parsed. A non-numeric
                        // value aborts the whole method with null, discarding episodes already
                        // collected.
                        episode = Integer.parseInt(infoData.getString("episode"));
                        date = infoData.getString("dateText");
                        viewed = (vw.equals("1")) ? true : false;


                        Capitulo capitulo = new Capitulo(
                                id,
                                title,
                                episode,
                                viewed,
                                season,
                                date);

                        lista.add(capitulo);
                    }
                }
            }

        } catch (Exception e) {
            return null;
        }
        return lista;
    }

    /**
     * Lists the titles under result.series.following. The server may send a lone object for one
     * entry or an array for several. Both shapes are first copied into following_json so that a
     * single loop can walk a uniform array.
     */
    public ArrayList<Ficha> obtFollowingJSON(String response, int idSubPeticion) {
        JSONObject jsonObject;
        ArrayList<Ficha> resultados = new ArrayList<Ficha>();
        Ficha ficha = null;
        String title, poster, ids, rating, type, user = null;
        Boolean isSerie = false;

        try {
            jsonObject = new JSONObject(response);
            JSONObject result = jsonObject.getJSONObject("result");
            JSONArray following_json = new JSONArray();
            // This inner try makes a missing series or following key non-fatal. The catch leaves
            // following_json empty, and the method then returns an empty list instead of null.
            try {
                Object following = result.getJSONObject("series").get("following");
                if (following instanceof JSONObject) {//si el objeto es solo uno
                    following_json.put((JSONObject) following);
                } else { //si el objeto son varios

                    // A value that is neither an object nor an array fails this cast with
                    // ClassCastException, which the inner catch also absorbs.
                    JSONArray lista = (JSONArray) following;
                    for (int i = 0; i < lista.length(); i++) {
                        Object item = lista.get(i);
                        following_json.put(item);
                    }
                }
            } catch (Exception error) {
            }
            if (following_json.length() > 0) { //si existen objetos a parsear

                for (int i = 0; i < following_json.length(); i++) {
                    // Each entry must be an object with info and user. An array element of any
                    // other type makes getJSONObject throw, and the outer catch returns null.
                    JSONObject info = following_json.getJSONObject(i).getJSONObject("info");
                    user = following_json.getJSONObject(i).getString("user");
                    ids = info.getString("id");
                    // A literal id of "null" aborts the whole parse with null, dropping entries
                    // already added, not just this one.
                    if (ids.equals("null"))
                        return null;

                    title = info.getString("title");
                    // Posters use the smaller w185 image size, unlike the full-size cover in
                    // obtFichaInfoJSON.
                    poster = "https://image.tmdb.org/t/p/w185" + info.getString("poster");//la resolucion de la imagen
                    String SisSerie = info.getString("isSerie");
                    isSerie = (SisSerie.equals("1")) ? true : false;
                    type = info.getString("type");
                    rating = info.getString("rating");

                    // Only the states "viewed" and "following" count as viewed; any other user
                    // value, such as "pending", gives false.
                    Boolean viewed = (user.equals("viewed") || user.equals("following")) ? true : false;
                    ficha = new Ficha(ids, title, poster, rating, isSerie, viewed, type, user);
                    resultados.add(ficha);
                }
            } else {
                // A fresh empty list is returned when nothing was found, so callers see an empty
                // list rather than null when there are no followed series.
                resultados = new ArrayList<Ficha>();
                return resultados;
            }
        } catch (Exception error) {
            return null;
        }
        return resultados;
    }

    /**
     * Parses like obtFollowingJSON, but first merges eight groups into one array. The groups are,
     * in order: series following, pending and favorite; movie pending and favorite; documentary
     * following, pending and favorite. The result keeps that group order, with each group's
     * entries in server order.
     */
    public ArrayList<Ficha> obtTusFichasJSON(String response, int idSubPeticion) {
        JSONObject jsonObject;
        ArrayList<Ficha> resultados = new ArrayList<Ficha>();
        Ficha ficha = null;

        String title, poster, ids, rating, type, user = null;
        Boolean isSerie = false;

        try {
            jsonObject = new JSONObject(response);
            JSONObject result = jsonObject.getJSONObject("result");
            JSONArray following_json = new JSONArray();
            // Each group has its own try, so a missing category or state only skips that group and
            // the others are still collected.
            try {
                Object following = result.getJSONObject("series").get("following");
                if (following instanceof JSONObject) {//si el objeto es solo uno
                    following_json.put((JSONObject) following);
                } else { //si el objeto son varios
                    JSONArray lista = (JSONArray) following;
                    for (int i = 0; i < lista.length(); i++) {
                        Object item = lista.get(i);
                        following_json.put(item);
                    }
                }

            } catch (Exception error) {
            }


            try {
                Object pending = result.getJSONObject("series").get("pending");
                if (pending instanceof JSONObject) {//si el objeto es solo uno
                    following_json.put((JSONObject) pending);
                } else { //si el objeto son varios
                    JSONArray lista = (JSONArray) pending;
                    for (int i = 0; i < lista.length(); i++) {
                        Object item = lista.get(i);
                        following_json.put(item);
                    }
                }
            } catch (Exception error) {
            }


            try {
                Object favorite = result.getJSONObject("series").get("favorite");
                if (favorite instanceof JSONObject) {//si el objeto es solo uno
                    following_json.put((JSONObject) favorite);
                } else { //si el objeto son varios
                    JSONArray lista = (JSONArray) favorite;
                    for (int i = 0; i < lista.length(); i++) {
                        Object item = lista.get(i);
                        following_json.put(item);
                    }
                }
            } catch (Exception error) {
            }

            try {
                Object pending = result.getJSONObject("movie").get("pending");
                if (pending instanceof JSONObject) {//si el objeto es solo uno
                    following_json.put((JSONObject) pending);
                } else { //si el objeto son varios
                    JSONArray lista = (JSONArray) pending;
                    for (int i = 0; i < lista.length(); i++) {
                        Object item = lista.get(i);
                        following_json.put(item);
                    }
                }
            } catch (Exception error) {
            }

            try {
                Object favorite = result.getJSONObject("movie").get("favorite");
                if (favorite instanceof JSONObject) {//si el objeto es solo uno
                    following_json.put((JSONObject) favorite);
                } else { //si el objeto son varios
                    JSONArray lista = (JSONArray) favorite;
                    for (int i = 0; i < lista.length(); i++) {
                        Object item = lista.get(i);
                        following_json.put(item);
                    }
                }
            } catch (Exception error) {
            }

            try {
                Object following = result.getJSONObject("documentary").get("following");
                if (following instanceof JSONObject) {//si el objeto es solo uno
                    following_json.put((JSONObject) following);
                } else { //si el objeto son varios
                    JSONArray lista = (JSONArray) following;
                    for (int i = 0; i < lista.length(); i++) {
                        Object item = lista.get(i);
                        following_json.put(item);
                    }
                }
            } catch (Exception error) {
            }


            try {
                Object pending = result.getJSONObject("documentary").get("pending");
                if (pending instanceof JSONObject) {//si el objeto es solo uno
                    following_json.put((JSONObject) pending);
                } else { //si el objeto son varios
                    JSONArray lista = (JSONArray) pending;
                    for (int i = 0; i < lista.length(); i++) {
                        Object item = lista.get(i);
                        following_json.put(item);
                    }
                }
            } catch (Exception error) {
            }


            try {
                Object favorite = result.getJSONObject("documentary").get("favorite");
                if (favorite instanceof JSONObject) {//si el objeto es solo uno
                    following_json.put((JSONObject) favorite);
                } else { //si el objeto son varios
                    JSONArray lista = (JSONArray) favorite;
                    for (int i = 0; i < lista.length(); i++) {
                        Object item = lista.get(i);
                        following_json.put(item);
                    }
                }
            } catch (Exception error) {
            }


            // The entry loop is the same as in obtFollowingJSON, so one bad entry or a "null" id
            // makes the whole merged list return null.
            if (following_json.length() > 0) { //si existen objetos a parsear
                for (int i = 0; i < following_json.length(); i++) {
                    JSONObject info = following_json.getJSONObject(i).getJSONObject("info");
                    user = following_json.getJSONObject(i).getString("user");
                    ids = info.getString("id");
                    if (ids.equals("null"))
                        return null;

                    title = info.getString("title");
                    poster = "https://image.tmdb.org/t/p/w185" + info.getString("poster");//la resolucion de la imagen
                    String SisSerie = info.getString("isSerie");
                    isSerie = (SisSerie.equals("1")) ? true : false;
                    type = info.getString("type");
                    rating = info.getString("rating");

                    // viewed depends only on each entry's own user field, not on which group the
                    // entry was merged from.
                    Boolean viewed = (user.equals("viewed") || user.equals("following")) ? true : false;
                    ficha = new Ficha(ids, title, poster, rating, isSerie, viewed, type, user);
                    resultados.add(ficha);
                }
            } else {
                // When all eight groups are absent or empty, the result is an empty list rather
                // than null.
                resultados = new ArrayList<Ficha>();
                return resultados;
            }
        } catch (Exception error) {
            return null;
        }
        return resultados;
    }

    /**
     * Builds cards from the result.fichas array. Each element may either wrap the card as info
     * plus user or be the card itself, and both shapes are accepted. Here viewed means only that a
     * non-empty user value is present.
     */
    public ArrayList<Ficha> obtFichaHomeJSON(String response, int idSubPeticion) {
        JSONObject jsonObject;
        ArrayList<Ficha> resultados = new ArrayList<Ficha>();
        Ficha ficha = null;
        String title, poster, ids, rating, type = null;
        Boolean isSerie = false;

        try {
            jsonObject = new JSONObject(response);
            JSONObject resultado = jsonObject.getJSONObject("result");
            JSONArray datos = resultado.getJSONArray("fichas");
            for (int i = 0; i < datos.length(); i++) {
                JSONObject item = datos.getJSONObject(i);
                JSONObject info;
                String user;
                // la ficha puede venir envuelta en "info" o directamente
                try {
                    // If info is missing, the outer catch treats the element itself as the card
                    // and sets user to empty. If info exists but user is missing, user also falls
                    // back to "".
                    info = datos.getJSONObject(i).getJSONObject("info");
                    try {
                        user = datos.getJSONObject(i).getString("user");
                    } catch (Exception error) {
                        user = "";
                    }
                } catch (Exception error) {
                    info = item;
                    user = "";
                }
                ids = info.getString("id");
                if (ids.equals("null"))
                    return null;

                title = info.getString("title");
                //la resolucion de la imagen
                poster = "https://image.tmdb.org/t/p/w185" + info.getString("poster");
                String SisSerie = info.getString("isSerie");
                isSerie = (SisSerie.equals("1")) ? true : false;
                // type defaults to "Película" and is overwritten only when the card has a type
                // key, so cards without one still parse.
                type = "Película";
                try {
                    type = info.getString("type");
                } catch (Exception error) {
                }

                rating = info.getString("rating");

                // Any non-empty user value, whatever its text, marks the card viewed. Wrapped
                // cards with no user, and bare cards, are not viewed.
                Boolean viewed = (user.isEmpty()) ? false : true;
                ficha = new Ficha(ids, title, poster, rating, isSerie, viewed, type, user);
                resultados.add(ficha);
            }
        } catch (Exception error) {
            return null;
        }
        return resultados;
    }

    /**
     * Reads a top-level array of seasons, each an array of episode objects with titulo, streamlink
     * and downloadlink. Numbering comes from positions: for [[a,b],[c]] it yields ids "1" and "2"
     * in season 1, and id "1" in season 2. On error the stack trace is printed and the episodes
     * parsed so far are returned, so a partial list is possible.
     */
    public ArrayList<Capitulo> obtCapitulosJSON(String response, int idSubPeticion) {
        ArrayList<Capitulo> resultados = new ArrayList<Capitulo>();
        String id = null;
        String titulo, streamlink, downloadlink;

        try {
            JSONArray data = new JSONArray(response);
            for (int t = 0; t < data.length(); t++) {

                for (int e = 0; e < data.getJSONArray(t).length(); e++) {
                    // Evaluated left to right, e + 1 adds as integers before the string
                    // concatenation, so e = 0 gives "1", the 1-based position within its season.
                    id = e + 1 + "";
                    titulo = data.getJSONArray(t).getJSONObject(e).getString("titulo");
                    streamlink = data.getJSONArray(t).getJSONObject(e).getString("streamlink");
                    downloadlink = data.getJSONArray(t).getJSONObject(e).getString("downloadlink");
                    resultados.add(new Capitulo(id, titulo, streamlink, downloadlink, t + 1));
                }

            }
        } catch (Exception error) {
             error.printStackTrace();
        }

        return resultados;
    }


    /**
     * Parses links only when code is 0; any other code gives an empty list. A missing code, a
     * missing field or a non-array result gives null. Each element must carry host, audio, sub,
     * link, sonido, autor_name and calidad, or the whole call fails.
     */
    public ArrayList<Enlace> obtEnlacesJSON(String response, int idPeticion) {
        ArrayList<Enlace> linksarray = new ArrayList<Enlace>();
        Enlace link;
        try {
            JSONObject general = new JSONObject(response);
            if (general.getInt("code")==0) {
                JSONArray data = general.getJSONArray("result");
                for (int t = 0; t < data.length(); t++) {
                    String server = data.getJSONObject(t).getString("host");
                    String audio = data.getJSONObject(t).getString("audio");
                    String sub = data.getJSONObject(t).getString("sub");
                    String link_enlace = data.getJSONObject(t).getString("link");
                    String sonido = data.getJSONObject(t).getString("sonido");
                    String autorname = data.getJSONObject(t).getString("autor_name");
                    String calidad = data.getJSONObject(t).getString("calidad");
                    // The three integer slots of Enlace are filled with 0 for every link, since
                    // the response supplies nothing for them.
                    link = new Enlace(
                            server,
                            audio,
                            sub,
                            link_enlace,
                            Integer.parseInt("0"),
                            Integer.parseInt("0"),
                            Integer.parseInt("0"),
                            autorname,
                            calidad,
                            sonido
                    );
                    linksarray.add(link);
                }
            }

        } catch (Exception error) {
            return null;
        }

        return linksarray;
    }

    /**
     * Takes the link of the first element of a top-level array, and later elements are ignored. An
     * empty array, a missing key or the literal string "null" all give null.
     */
    public String obtLinksJSON(String response, int idPeticion) {
        String LINK = null;
        try {
            JSONArray links = new JSONArray(response);
            LINK = links.getJSONObject(0).getString("link");
            if (LINK.equals("null")) {
                return null;
            }
            if (LINK == null) {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
        return LINK;
    }

    /**
     * Reads the account data under result when code is 0, giving a one-element list. Codes 2 and 3
     * give an empty list, and any other code or parse error gives null, so callers get three
     * distinct outcomes. code is checked both as a number and as a string.
     */
    public ArrayList<User> obtDatosJSON(String response, int idSubPeticion) {
        ArrayList<User> user = new ArrayList<User>();
        String username, id, suid, avatar, email = "0";
        try {
            JSONObject jsonRoot = new JSONObject(response);
            if (jsonRoot.getInt("code") == 0 || jsonRoot.getString("code").equals("0")) {
                JSONObject result = jsonRoot.getJSONObject("result");
                id = result.getString("id");
                username = result.getString("username");
                suid = result.getString("sid");
                avatar = result.getString("avatar");
                email = result.getString("email");
                // Inserting at index 0 of a fresh list is the same as appending; the list holds
                // only this user.
                user.add(0, new User(username, id, suid, avatar, email));
            } else {
                if (jsonRoot.getInt("code") == 2 || jsonRoot.getInt("code") == 3 ||
                        jsonRoot.getString("code").equals("2") || jsonRoot.getString("code").equals("3")) {
                    user = new ArrayList<User>();
                } else {
                    return null;
                }
            }
        } catch (Exception e) {
            return null;
        }
        return user;
    }

    /**
     * Reads one news item from Data.Noticia and returns it in a one-element list, or null if any
     * of the six keys is missing. The type is fixed at 1.
     */
    public ArrayList<Noticia> obtDatosJSONNew(JSONObject jsonRoot, int idSubPeticion) {
        ArrayList<Noticia> noticiasArray = new ArrayList<Noticia>();
        try {
            // Arguments go in as Title, Text, Cover, Date, UserName, Fuente.
            JSONObject RESULT = jsonRoot.getJSONObject("Data");
            RESULT = RESULT.getJSONObject("Noticia");
            String Simagen = RESULT.getString("Cover");
            String Sresumen = RESULT.getString("Text");
            String Stitulo = RESULT.getString("Title");
            String SfechaH = RESULT.getString("Date");
            String Sautor = RESULT.getString("UserName");
            String Slink = RESULT.getString("Fuente");
            int Stipo = 1;
            // An empty author or the literal "[]" becomes "Anonimo"; other values pass through
            // unchanged.
            if (Sautor.equals("") || Sautor.equals("[]"))
                Sautor = "Anonimo";
            Noticia n1 = new Noticia(Stitulo,
                    Sresumen,
                    Simagen,
                    SfechaH,
                    Sautor,
                    Slink,
                    Stipo);
            // The list receives a second Noticia built from n1's getters, not n1 itself.
            noticiasArray.add(new Noticia(n1.getTitulo(),
                    n1.getResumen(),
                    n1.getImagen(),
                    n1.getFecha(),
                    n1.getAutor(),
                    n1.getLink(),
                    n1.getType()));
        } catch (Exception e) {
            return null;
        }
        return noticiasArray;
    }

    /**
     * Reads rss.channel.item and builds one Noticia per item. A bad item is skipped silently by
     * the inner catch. A missing rss, channel or item array is printed and yields an empty list,
     * so this method never returns null.
     */
    public ArrayList<Noticia> obtDatosJSONNews(JSONObject jsonRoot, int idSubPeticion) {
        ArrayList<Noticia> noticiasArray = new ArrayList<Noticia>();
        try {
            JSONArray data = jsonRoot.getJSONObject("rss").getJSONObject("channel").getJSONArray("item");
            for (int t = 0; t < data.length(); t++) {
                try {

                    // The image comes from the item's enclosure url, so items without an enclosure
                    // throw here and are skipped.
                    String Simagen = data.getJSONObject(t).getJSONObject("enclosure").getString("url");
                    String Sresumen = data.getJSONObject(t).getString("description");
                    String Stitulo = data.getJSONObject(t).getString("title");
                    String SfechaH = data.getJSONObject(t).getString("pubDate");

                    // pubDate is cut down to day, month, year, hours and minutes. For a value
                    // shaped like "Day, DD Mon YYYY HH:MM:SS +ZZZZ", the comma split keeps the
                    // part after the weekday. The plus split (escaped because split takes a regex)
                    // drops the offset, and trim removes the spaces. A date with no comma throws
                    // here, skipping the item.
                    SfechaH = SfechaH.split(",")[1];
                    SfechaH = SfechaH.split("\\+")[0];
                    SfechaH = SfechaH.trim();
                    // Dropping the last three characters removes ":SS", leaving "DD Mon YYYY
                    // HH:MM". A string shorter than three characters makes substring throw, which
                    // also skips the item.
                    SfechaH = SfechaH.substring(0, SfechaH.length() - 3);

                    // The author key is read with its "dc:" prefix exactly as it appears in the
                    // data.
                    String Sautor = data.getJSONObject(t).getString("dc:creator");
                    String Slink = data.getJSONObject(t).getString("link");
                    int Stipo = 1;
                    // Same author fallback as in obtDatosJSONNew, applied to each feed item.
                    if (Sautor.equals("") || Sautor.equals("[]"))
                        Sautor = "Anonimo";
                    Noticia n1 = new Noticia(Stitulo,
                            Sresumen,
                            Simagen,
                            SfechaH,
                            Sautor,
                            Slink,
                            Stipo);
                    noticiasArray.add(new Noticia(n1.getTitulo(),
                            n1.getResumen(),
                            n1.getImagen(),
                            n1.getFecha(),
                            n1.getAutor(),
                            n1.getLink(),
                            n1.getType()));
                } catch (Exception error) {
                }
            }
        } catch (Exception error) {
            error.printStackTrace();
        }
        return noticiasArray;
    }

}
