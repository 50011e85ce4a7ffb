/*
 * Feeds hand-written JSON into the ObtRecursos parsers and checks the model objects they build.
 * The cases show three results: a filled list on success, an empty list for a known failure code
 * or an empty section, and null for text that is not JSON or for a missing section, though
 * obtFichaInfoJSON returns empty there. The news case first turns an RSS document into JSON with
 * XmlToJson, which is the shape that parser reads. Every call passes 0 as the second argument.
 */
package es.zentarix.dixmax.android.data;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import es.zentarix.dixmax.android.models.Capitulo;
import es.zentarix.dixmax.android.models.Enlace;
import es.zentarix.dixmax.android.models.Ficha;
import es.zentarix.dixmax.android.models.Noticia;
import es.zentarix.dixmax.android.models.User;
import fr.arnaudguyon.xmltojsonlib.XmlToJson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ObtRecursosTest {

    private final ObtRecursos rec = new ObtRecursos();

    @Test
    public void loginCodes() {
        // Code 0 yields one User built from result.
        ArrayList<User> ok = rec.obtDatosJSON("{\"code\":0,\"result\":{\"id\":\"7\",\"username\":\"ana\","
                + "\"sid\":\"s1\",\"avatar\":\"a\",\"email\":\"ana@x.es\"}}", 0);
        assertEquals("s1", ok.get(0).getSid());
        assertEquals("ana@x.es", ok.get(0).getEmail());
        // Codes 2 and 3 give an empty list, whether the code is a number or a string; code 5 and
        // non-JSON text give null.
        assertTrue(rec.obtDatosJSON("{\"code\":2}", 0).isEmpty());
        assertTrue(rec.obtDatosJSON("{\"code\":\"3\"}", 0).isEmpty());
        assertNull(rec.obtDatosJSON("{\"code\":5}", 0));
        assertNull(rec.obtDatosJSON("<html>", 0));
    }

    @Test
    public void exploreCards() {
        // Cards come in two shapes: flat fields, or fields nested under info with a user mark
        // beside them.
        ArrayList<Ficha> cards = rec.obtFichaHomeJSON("{\"result\":{\"fichas\":["
                + "{\"id\":\"1\",\"title\":\"Uno\",\"poster\":\"/p1.jpg\",\"isSerie\":\"1\",\"rating\":\"8\",\"type\":\"Serie\"},"
                + "{\"info\":{\"id\":\"2\",\"title\":\"Dos\",\"poster\":\"/p2.jpg\",\"isSerie\":\"0\",\"rating\":\"6\"},\"user\":\"pending\"}]}}", 0);
        assertEquals(2, cards.size());
        assertTrue(cards.get(0).getSerie());
        // Poster paths get the small-size image base put in front of them.
        assertEquals("https://image.tmdb.org/t/p/w185/p1.jpg", cards.get(0).getPoster());
        // Visto is false without a user mark and true with one; isSerie "0" with no type gives the
        // type Película.
        assertFalse(cards.get(0).getVisto());
        assertEquals("Película", cards.get(1).getTipo());
        assertEquals("pending", cards.get(1).getMarcado());
        assertTrue(cards.get(1).getVisto());
        // A single card with id "null" rejects the whole list, and so does a missing fichas array.
        assertNull(rec.obtFichaHomeJSON("{\"result\":{\"fichas\":[{\"id\":\"null\",\"title\":\"x\"}]}}", 0));
        assertNull(rec.obtFichaHomeJSON("{\"result\":{}}", 0));
    }

    @Test
    public void tusFichasSections() {
        // Template for a title's info, filled with the id, isSerie and type.
        String info = "{\"id\":\"%s\",\"title\":\"T\",\"poster\":\"/p\",\"isSerie\":\"%s\",\"type\":\"%s\",\"rating\":\"5\"}";
        // following is a single object rather than an array and still yields a card, while the
        // empty documentary array adds none: 3 cards in section order.
        String json = "{\"result\":{\"series\":{\"following\":{\"user\":\"following\",\"info\":" + String.format(info, "1", "1", "Serie") + "},"
                + "\"favorite\":[{\"user\":\"favorite\",\"info\":" + String.format(info, "2", "1", "Serie") + "}]},"
                + "\"movie\":{\"pending\":[{\"user\":\"pending\",\"info\":" + String.format(info, "3", "0", "Película") + "}]},"
                + "\"documentary\":{\"following\":[]}}}";
        ArrayList<Ficha> list = rec.obtTusFichasJSON(json, 0);
        assertEquals(3, list.size());
        assertEquals("1", list.get(0).getId());
        assertTrue(list.get(0).getVisto());
        assertEquals("favorite", list.get(1).getMarcado());
        assertFalse(list.get(2).getSerie());
        // A result with no sections gives an empty list, but a missing result gives null.
        assertTrue(rec.obtTusFichasJSON("{\"result\":{}}", 0).isEmpty());
        assertNull(rec.obtTusFichasJSON("{}", 0));
    }

    @Test
    public void linksByCode() {
        // audio maps to idioma and autor_name maps to autor; code 1 gives an empty list.
        ArrayList<Enlace> links = rec.obtEnlacesJSON("{\"code\":0,\"result\":[{\"host\":\"vidoza\",\"audio\":\"Castellano\","
                + "\"sub\":\"No\",\"link\":\"https://vidoza.net/a.html\",\"sonido\":\"-\",\"autor_name\":\"ana\",\"calidad\":\"HD\"}]}", 0);
        assertEquals(1, links.size());
        assertEquals("vidoza", links.get(0).getHost());
        assertEquals("Castellano", links.get(0).getIdioma());
        assertEquals("HD", links.get(0).getCalidad());
        assertEquals("ana", links.get(0).getAutor());
        assertTrue(rec.obtEnlacesJSON("{\"code\":1}", 0).isEmpty());
        assertNull(rec.obtEnlacesJSON("nada", 0));
    }

    @Test
    public void seasonsEpisodesAndTitleInfo() {
        // Episode template, filled with the viewed flag, id, name suffix and episode number.
        String ep = "{\"viewed\":\"%s\",\"episode\":{\"id\":\"%s\",\"name\":\"E%s\",\"episode\":\"%s\",\"dateText\":\"2019\"}}";
        // The episodes array starts with an empty entry, then a season of two episodes, then one
        // of one; the chapter from array index 2 gets tempCap 2. The sinopsis text has the &amp;
        // entity, which must decode to &.
        String json = "{\"result\":{\"info\":{\"title\":\"Show\",\"cover\":\"/c.jpg\",\"type\":\"Serie\",\"isSerie\":\"1\","
                + "\"seasons\":\"2\",\"year\":\"2019\",\"duration\":\"45\",\"country\":\"ES\",\"sinopsis\":\"S &amp; S\"},"
                + "\"episodes\":[{},{\"episodesList\":[" + String.format(ep, "1", "a", "1", "1") + "," + String.format(ep, "0", "b", "2", "2") + "]},"
                + "{\"episodesList\":[" + String.format(ep, "0", "c", "1", "1") + "]}]}}";
        ArrayList<Capitulo> caps = rec.obtFichaSeasonsJSON(json, 0);
        assertEquals(3, caps.size());
        assertTrue(caps.get(0).getVisto());
        assertEquals(2, caps.get(1).getCapitulo());
        assertEquals(2, caps.get(2).getTempCap());
        assertNull(rec.obtFichaSeasonsJSON("{}", 0));

        // The cover gets the original-size image base, and the duration text "45" becomes the int
        // 45.
        Ficha info = rec.obtFichaInfoJSON(json, 0).get(0);
        assertEquals("https://image.tmdb.org/t/p/original/c.jpg", info.getFondo());
        assertEquals("2", info.getTemporadas());
        assertEquals(45, info.getDuracion());
        assertEquals("S & S", info.getDescripcion());
        // An object with nothing in it gives an empty list here, not null.
        assertTrue(rec.obtFichaInfoJSON("{}", 0).isEmpty());

        Capitulo cap = rec.obtCapInfoJSON("{\"result\":{\"info\":{\"name\":\"Piloto\",\"season\":\"1\",\"episode\":\"3\"},\"viewed\":\"1\"}}", 0);
        assertEquals("Piloto", cap.getTitCap());
        assertEquals(3, cap.getCapitulo());
        assertTrue(cap.getVisto());
        // A result without info gives null.
        assertNull(rec.obtCapInfoJSON("{\"result\":{}}", 0));
    }

    @Test
    public void rssFeedThroughXmlToJson() {
        // Item template: a description with an HTML-escaped paragraph, an RFC 822 pubDate, an
        // optional creator element and an image enclosure.
        String item = "<item><title>T%s</title><description>&lt;p&gt;D%s&lt;/p&gt;</description><link>https://elpais.com/n%s</link>"
                + "<pubDate>Tue, 03 Dec 2019 10:15:30 +0100</pubDate>%s<enclosure url=\"https://elpais.com/i%s.jpg\" type=\"image/jpeg\"/></item>";
        String xml = "<?xml version=\"1.0\"?><rss version=\"2.0\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><channel><title>C</title>"
                + String.format(item, 1, 1, 1, "<dc:creator>Ana</dc:creator>", 1)
                + String.format(item, 2, 2, 2, "<dc:creator></dc:creator>", 2) + "</channel></rss>";
        ArrayList<Noticia> news = rec.obtDatosJSONNews(new XmlToJson.Builder(xml).build().toJson(), 0);
        assertEquals(2, news.size());
        Noticia n = news.get(0);
        assertEquals("T1", n.getTitulo());
        assertEquals("D1", n.getResumen());
        // The date keeps the day, month, year, hour and minute and drops the weekday, seconds and
        // zone; the description loses its tags, so "<p>D1</p>" becomes "D1".
        assertEquals("03 Dec 2019 10:15", n.getFecha());
        assertEquals("Ana", n.getAutor());
        assertEquals("https://elpais.com/i1.jpg", n.getImagen());
        assertEquals("https://elpais.com/n1", n.getLink());
        // An empty creator element falls back to "Anonimo".
        assertEquals("Anonimo", news.get(1).getAutor());
        // A feed with no channel still gives a list, not null.
        assertNotNull(rec.obtDatosJSONNews(new XmlToJson.Builder("<rss/>").build().toJson(), 0));
    }
}
