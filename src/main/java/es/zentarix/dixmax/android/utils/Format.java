/*
 * Static helpers for time stamps, HTML-to-text conversion, and list work on Ficha cards, Enlace
 * links and downloaded-file maps. Every list method returns a new list and leaves its input
 * unchanged. The three filtrarTus methods split cards into documentaries, other series and other
 * films, then drop repeated ids through filtroUnique.
 */
package es.zentarix.dixmax.android.utils;

import org.jsoup.Jsoup;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import es.zentarix.dixmax.android.models.Enlace;
import es.zentarix.dixmax.android.models.Ficha;

public class Format {

    /**
     * Current date and time as "yyyy-MM-dd HH:mm:ss", so that text order is time order.
     */
    public static String getCurrTime() {
        // Locale.US keeps ASCII digits whatever the device language, so stored text sorts the same
        // everywhere.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    /**
     * Tags and entities to plain text; null gives "".
     */
    public static String htmlToString(String html) {
        if (html == null) return "";
        return Jsoup.parse(html).text();
    }

    /**
     * Keeps the first card of each id.
     */
    public static ArrayList<Ficha> filtroUnique(ArrayList<Ficha> fichas) {
        ArrayList<Ficha> lista = new ArrayList<>();
        HashSet<String> ids = new HashSet<>();
        for (Ficha f : fichas) {
            // HashSet.add returns false for an id already seen, so later duplicates are skipped
            // and the first-seen order is kept.
            if (ids.add(f.getId())) lista.add(f);
        }
        return lista;
    }

    /**
     * Newest "fecha" first.
     */
    public static ArrayList<Ficha> filtrarFecha(ArrayList<Ficha> fichas) {
        ArrayList<Ficha> lista = new ArrayList<>(fichas);
        Collections.sort(lista, new Comparator<Ficha>() {
            @Override
            public int compare(Ficha a, Ficha b) {
                // String.valueOf turns a null fecha into "null" instead of throwing. Since "n"
                // sorts after digits, such cards come first in this descending order. Text order
                // matches time order only for fixed-width values like those from getCurrTime.
                return String.valueOf(b.getFecha()).compareTo(String.valueOf(a.getFecha()));
            }
        });
        return lista;
    }

    /**
     * Best rated first; a rating that is not a number goes last.
     */
    public static ArrayList<Ficha> filtrarPuntuacion(ArrayList<Ficha> fichas) {
        ArrayList<Ficha> lista = new ArrayList<>(fichas);
        Collections.sort(lista, new Comparator<Ficha>() {
            @Override
            public int compare(Ficha a, Ficha b) {
                return Double.compare(rating(b), rating(a));
            }
        });
        return lista;
    }

    private static double rating(Ficha f) {
        try {
            // "7.5" gives 7.5. A non-numeric or null rating throws, becomes -1, and sorts after
            // every non-negative rating.
            return Double.parseDouble(f.getPuntuacion());
        } catch (Exception e) {
            return -1;
        }
    }

    public static ArrayList<Ficha> filtroAleatorio(ArrayList<Ficha> fichas) {
        ArrayList<Ficha> lista = new ArrayList<>(fichas);
        // A new random order on each call.
        Collections.shuffle(lista);
        return lista;
    }

    public static ArrayList<Ficha> filtrarPeliculas(ArrayList<Ficha> fichas) {
        ArrayList<Ficha> lista = new ArrayList<>();
        for (Ficha f : fichas) {
            // Null cards are skipped, and a null getSerie counts as a film. filtrarSeries keeps
            // only an explicit TRUE, so non-null cards go to exactly one of the two lists.
            if (f != null && !Boolean.TRUE.equals(f.getSerie())) lista.add(f);
        }
        return lista;
    }

    public static ArrayList<Ficha> filtrarSeries(ArrayList<Ficha> fichas) {
        ArrayList<Ficha> lista = new ArrayList<>();
        for (Ficha f : fichas) {
            if (f != null && Boolean.TRUE.equals(f.getSerie())) lista.add(f);
        }
        return lista;
    }

    public static ArrayList<Ficha> filtrarById(ArrayList<Ficha> fichas, String id) {
        ArrayList<Ficha> lista = new ArrayList<>();
        for (Ficha f : fichas) {
            // Keeps every card except those with the given id.
            if (!f.getId().equals(id)) lista.add(f);
        }
        return lista;
    }

    private static boolean esDocumental(Ficha f) {
        // Matches any case and any ending, e.g. "Documental" or "documentales".
        return f.getTipo() != null && f.getTipo().toLowerCase(Locale.ROOT).startsWith("documental");
    }

    public static ArrayList<Ficha> filtrarTusSeries(ArrayList<Ficha> fichas) {
        ArrayList<Ficha> lista = new ArrayList<>();
        for (Ficha f : fichas) {
            // Excluding documentaries here and in filtrarTusPeliculas makes the three filtrarTus
            // lists disjoint, and between them they cover every card.
            if (Boolean.TRUE.equals(f.getSerie()) && !esDocumental(f)) lista.add(f);
        }
        return filtroUnique(lista);
    }

    public static ArrayList<Ficha> filtrarTusPeliculas(ArrayList<Ficha> fichas) {
        ArrayList<Ficha> lista = new ArrayList<>();
        for (Ficha f : fichas) {
            if (!Boolean.TRUE.equals(f.getSerie()) && !esDocumental(f)) lista.add(f);
        }
        return filtroUnique(lista);
    }

    public static ArrayList<Ficha> filtrarTusDocumentales(ArrayList<Ficha> fichas) {
        ArrayList<Ficha> lista = new ArrayList<>();
        for (Ficha f : fichas) {
            if (esDocumental(f)) lista.add(f);
        }
        return filtroUnique(lista);
    }

    /**
     * Keeps the links whose host is one of hosts.
     */
    public static ArrayList<Enlace> filtrarHost(ArrayList<Enlace> enlaces, String[] hosts) {
        ArrayList<Enlace> lista = new ArrayList<>();
        for (Enlace e : enlaces) {
            for (String host : hosts) {
                // equalsIgnoreCase returns false for a null host. The break adds a link once even
                // if hosts repeats a name.
                if (host.equalsIgnoreCase(e.getHost())) {
                    lista.add(e);
                    break;
                }
            }
        }
        return lista;
    }

    /**
     * Orders downloaded files by the season and episode in their name ("id@1x02 _ Title");
     * files without them keep their order, first.
     */
    public static ArrayList<HashMap<String, String>> ordenarPorCaps(ArrayList<HashMap<String, String>> lista) {
        ArrayList<HashMap<String, String>> ordenada = new ArrayList<>(lista);
        Collections.sort(ordenada, new Comparator<HashMap<String, String>>() {
            @Override
            public int compare(HashMap<String, String> a, HashMap<String, String> b) {
                // Collections.sort is stable, so names without a match share key 0 and keep their
                // relative order ahead of all numbered episodes.
                return Long.compare(capitulo(a.get("title")), capitulo(b.get("title")));
            }
        });
        return ordenada;
    }

    /**
     * find takes the first "@<season>x<episode>" in the name.
     */
    private static final Pattern CAP = Pattern.compile("@(\\d+)x(\\d+)");

    private static long capitulo(String title) {
        Matcher m = title == null ? null : CAP.matcher(title);
        if (m == null || !m.find()) return 0;
        // "@2x05" gives 200005 and "@1x100" gives 100100. The 100000 factor keeps seasons apart
        // for episode numbers below 100000.
        return Long.parseLong(m.group(1)) * 100000 + Long.parseLong(m.group(2));
    }
}
