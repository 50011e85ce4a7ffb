/*
 * Holds one episode's data. Each of the three constructors sets a different subset of fields and
 * leaves the rest at Java defaults: null for strings and visto, zero for numbers. Ficha extends
 * this class and keeps its own fields with the same names, so these getters report only what was
 * passed to this class's constructor.
 */
package es.zentarix.dixmax.android.models;

public class Capitulo {
    private String titulo, estreno;
    private int temporada, capitulo;
    private Boolean visto;
    private String streamLink,  downloadLink, id;

    /**
     * Sets only id, title, links and season; capitulo stays 0, and visto and estreno stay null.
     */
    public Capitulo(String i, String t, String str, String dwl, int tmp){
        this.titulo = t;
        this.streamLink = str;
        this.downloadLink = dwl;
        this.id = i;
        this.temporada = tmp;
    }

    public Capitulo(String titulo, Boolean visto, int temporada, int capitulo) {
        this.titulo = titulo;
        this.visto = visto;
        this.temporada = temporada;
        this.capitulo = capitulo;
    }


    public Capitulo(String id, String titulo, int capitulo, Boolean visto, int temporada, String estreno) {
        this.id = id;
        this.titulo = titulo;
        this.capitulo = capitulo;
        this.visto = visto;
        this.temporada = temporada;
        this.estreno = estreno;
    }

    public String getEstreno(){
        return this.estreno;
    }

    public String getTitCap(){
        return this.titulo;
    }

    public String getStreamLink(){
        return this.streamLink;
    }

    public String getDownloadLink(){
        return this.downloadLink;
    }

    public String getIdCap(){
        return this.id;
    }

    public int getTempCap() {
        return this.temporada;
    }

    public int getCapitulo() {
        return this.capitulo;
    }

    /**
     * Returns null when the five-argument constructor was used, since only the other two set
     * visto.
     */
    public Boolean getVisto() {
        return visto;
    }
}
