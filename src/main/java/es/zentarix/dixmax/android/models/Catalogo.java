/*
 * Catalogue entry built as a Ficha, with fixed literal values for the detail fields it has no data
 * for.
 */
package es.zentarix.dixmax.android.models;

import es.zentarix.dixmax.android.utils.Format;

public class Catalogo extends Ficha {
    /**
     * These shadow Ficha's private fields, and the overriding getters below read these copies.
     */
    private String id, titulo, poster, puntuacion;
    private Boolean isSerie, visto;

    public Catalogo(String i, String t, String p, String pun, Boolean is, Boolean v){
        // Ficha's writeToParcel writes only Ficha's fields, so isSerie and visto are not carried
        // through a Parcel.
        super(i, t, p, "test", "test", "test", "test", pun, "test", true, 720, 0, 1, "http");
        id = i;
        titulo = t;
        poster = p;
        puntuacion = pun;
        isSerie = is;
        visto = v;
    }

    public String getId(){
        return this.id;
    }

    public String getTitulo(){
        // Unlike Ficha.getTitulo, this decodes HTML on each call.
        return Format.htmlToString(this.titulo);
    }

    public String getPoster(){
        return this.poster;
    }

    public String getPuntuacion() {
        return this.puntuacion;
    }

    public Boolean getIsSerie() {
        return isSerie;
    }

    public Boolean getVisto() {
        return visto;
    }
}
