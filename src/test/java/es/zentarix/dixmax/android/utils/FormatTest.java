/*
 * Tests of Format's static helpers: filtering and sorting Ficha lists by id, rating, kind and
 * date, a sortable time stamp, HTML to plain text, keeping links by host, and ordering downloaded
 * episodes. card and record build Ficha objects through two of its constructors, and ids turns a
 * result into a space-separated id string for compact assertions.
 */
package es.zentarix.dixmax.android.utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import es.zentarix.dixmax.android.models.Enlace;
import es.zentarix.dixmax.android.models.Ficha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FormatTest {

    /**
     * Sets id, rating, the serie flag and tipo; the title is "t" + id and the other arguments are
     * fixed.
     */
    private static Ficha card(String id, String rating, boolean serie, String tipo) {
        return new Ficha(id, "t" + id, "p", rating, serie, false, tipo, "");
    }

    /**
     * Only id and fecha vary, so filtrarFecha is checked on the date alone.
     */
    private static Ficha record(String id, String fecha) {
        return new Ficha(id, "t", "p", "f", "5", false, false, "0", "0", fecha);
    }

    /**
     * trim drops the trailing space, and an empty list gives "".
     */
    private static String ids(ArrayList<Ficha> list) {
        StringBuilder sb = new StringBuilder();
        for (Ficha f : list) sb.append(f.getId()).append(' ');
        return sb.toString().trim();
    }

    @Test
    public void cardFiltersAndSorts() {
        // Holds a duplicate of card 1 and the unrated card 3 with rating "-".
        ArrayList<Ficha> list = new ArrayList<>(Arrays.asList(card("1", "6.5", true, "Serie"),
                card("2", "9", false, "Película"), card("3", "-", false, "Documental"),
                card("1", "6.5", true, "Serie"), card("4", "7", true, "Documental")));
        // Keeps the first card of each id in list order, so the second card 1 is dropped.
        assertEquals("1 2 3 4", ids(Format.filtroUnique(list)));
        // Ratings descend 9, 7, 6.5, 6.5 with duplicates kept, and the "-" rating ends up last.
        assertEquals("2 4 1 1 3", ids(Format.filtrarPuntuacion(list)));
        // Card 3 has tipo Documental but serie false and still counts as a movie, so these two
        // filters go by the serie flag.
        assertEquals("2 3", ids(Format.filtrarPeliculas(list)));
        assertEquals("1 1 4", ids(Format.filtrarSeries(list)));
        // Drops every card with id 1, both copies.
        assertEquals("2 3 4", ids(Format.filtrarById(list, "1")));
        // These three go by tipo and show no duplicates: only one card 1 is left, and card 4 is a
        // documentary even though its serie flag is true.
        assertEquals("1", ids(Format.filtrarTusSeries(list)));
        assertEquals("2", ids(Format.filtrarTusPeliculas(list)));
        assertEquals("3 4", ids(Format.filtrarTusDocumentales(list)));
        // Only size and contents are checked, since the order is random.
        ArrayList<Ficha> shuffled = Format.filtroAleatorio(list);
        assertEquals(5, shuffled.size());
        assertTrue(shuffled.containsAll(list));
    }

    @Test
    public void newestRecordFirstAndTimeSortsAsText() throws Exception {
        String before = Format.getCurrTime();
        // The pause is longer than one second, so the second stamp differs even if it only has
        // second resolution.
        Thread.sleep(1100);
        String after = Format.getCurrTime();
        // Later stamps must compare greater as plain strings, which is what lets dates sort as
        // text.
        assertTrue(after.compareTo(before) > 0);
        assertTrue(!after.contains("@"));
        ArrayList<Ficha> list = new ArrayList<>(Arrays.asList(record("a", before), record("b", after)));
        // The newest record comes first.
        assertEquals("b a", ids(Format.filtrarFecha(list)));
    }

    @Test
    public void htmlBecomesText() {
        // Tags are stripped and the entities &amp;, &laquo; and &raquo; become &, « and ».
        assertEquals("Tom & Jerry «2»", Format.htmlToString("<b>Tom &amp; Jerry</b> &laquo;2&raquo;"));
        // A null input gives an empty string, not an exception.
        assertEquals("", Format.htmlToString(null));
    }

    @Test
    public void linksKeptByHost() {
        ArrayList<Enlace> links = new ArrayList<>(Arrays.asList(
                new Enlace("vidoza", "Castellano", "", "u1", 0, 0, 0, "a", "HD", "-"),
                new Enlace("unknown", "Castellano", "", "u2", 0, 0, 0, "a", "HD", "-"),
                new Enlace("streamcloud", "Inglés", "", "u3", 0, 0, 0, "a", "HD", "-")));
        // Keeps only links whose host is in the array, in the list's order: u1 (vidoza) comes
        // before u3 (streamcloud), though the array names streamcloud first.
        ArrayList<Enlace> kept = Format.filtrarHost(links, new String[]{"streamcloud", "vidoza"});
        assertEquals(2, kept.size());
        assertEquals("u1", kept.get(0).getUrl());
        assertEquals("u3", kept.get(1).getUrl());
    }

    @Test
    public void downloadsOrderedBySeasonAndEpisode() {
        ArrayList<HashMap<String, String>> files = new ArrayList<>();
        // Titles are given newest first and must come back by season and then episode: 1x02, 1x10,
        // 2x01.
        for (String t : new String[]{"9@2x01 _ Show-(C)", "9@1x10 _ Show-(B)", "9@1x02 _ Show-(A)"}) {
            HashMap<String, String> m = new HashMap<>();
            m.put("title", t);
            m.put("name", "/x/" + t);
            files.add(m);
        }
        ArrayList<HashMap<String, String>> ordered = Format.ordenarPorCaps(files);
        assertEquals("9@1x02 _ Show-(A)", ordered.get(0).get("title"));
        assertEquals("9@1x10 _ Show-(B)", ordered.get(1).get("title"));
        assertEquals("9@2x01 _ Show-(C)", ordered.get(2).get("title"));
    }
}
