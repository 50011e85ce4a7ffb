/*
 * Mutable description of one link: host, language, subtitles, URL, rating and like counts, plus
 * author, quality and audio. Each field has a getter and a setter, so an Enlace can be filled
 * field by field or built in one call by either constructor.
 */
package es.zentarix.dixmax.android.models;

public class Enlace {
    private String host, idioma, subtitulos, url, autor, calidad, audio;
    private int valoracion, likes, dislikes;


    /**
     * All strings start null and all counts start at zero until the setters are called.
     */
    public Enlace() {
    }

    /**
     * Parameter order differs from field order: url comes fourth, after subtitulos, and autor,
     * calidad and audio come last, in that order.
     */
    public Enlace(String host, String idioma, String subtitulos, String url, int valoracion, int likes, int dislikes, String autor, String calidad, String audio) {
        this.host = host;
        this.idioma = idioma;
        this.subtitulos = subtitulos;
        this.valoracion = valoracion;
        this.likes = likes;
        this.dislikes = dislikes;
        this.url = url;
        this.autor = autor;
        this.audio = audio;
        this.calidad = calidad;
    }

    /**
     * Leaves autor, calidad and audio null, so callers reading them must allow for null.
     */
    public Enlace(String host, String idioma, String subtitulos, String url, int valoracion, int likes, int dislikes) {
        this.host = host;
        this.idioma = idioma;
        this.subtitulos = subtitulos;
        this.valoracion = valoracion;
        this.likes = likes;
        this.dislikes = dislikes;
        this.url = url;
    }

    public String getHost() {
        return host;
    }

    public String getIdioma() {
        return idioma;
    }

    public String getSubtitulos() {
        return subtitulos;
    }

    public int getValoracion() {
        return valoracion;
    }


    public int getLikes() {
        return likes;
    }

    public int getDislikes() {
        return dislikes;
    }

    public String getUrl() {
        return url;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setIdioma(String idioma) {
        this.idioma = idioma;
    }

    public void setSubtitulos(String subtitulos) {
        this.subtitulos = subtitulos;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setAutor(String autor) {
        this.autor = autor;
    }

    public void setCalidad(String calidad) {
        this.calidad = calidad;
    }

    public void setAudio(String audio) {
        this.audio = audio;
    }

    public void setValoracion(int valoracion) {
        this.valoracion = valoracion;
    }

    public void setLikes(int likes) {
        this.likes = likes;
    }

    public void setDislikes(int dislikes) {
        this.dislikes = dislikes;
    }

    public String getAutor() {
        return autor;
    }

    public String getCalidad() {
        return calidad;
    }

    public String getAudio() {
        return audio;
    }
}
