/*
 * Holds a title's details for lists and detail screens, and passes them between Android components
 * as a Parcelable. It extends Capitulo but declares its own id, titulo, temporada, capitulo, visto
 * and link fields. Capitulo getters such as getTitCap, getIdCap and getTempCap read the parent
 * copy, filled only as far as each constructor's super call goes, while the getters here read
 * Ficha's copy. writeToParcel and the Parcel constructor must list fields in the same order and
 * types. The parent copy is not written, so an unparceled Ficha has null Capitulo strings and
 * season zero.
 */
package es.zentarix.dixmax.android.models;

import android.os.Parcel;
import android.os.Parcelable;

import es.zentarix.dixmax.android.utils.Format;

public class Ficha extends Capitulo implements android.os.Parcelable{

    /**
     * These are separate storage from the fields with the same names in Capitulo.
     */
    private String id, titulo, poster, descripcion, fecha, creador, actores, puntuacion, temporadas, fondo, familia, pais;
    private int type, calidad, temporada, capitulo, progreso, duracion;


    private Boolean emision, visto, serie;
    private String streamLink,  downloadLink, tipo, posicion, theDuracion, marcado;

    /**
     * List entry: super receives id and title, so getIdCap and getTitCap match getId and
     * getTitulo. No description, dates or counts are set.
     */
    public Ficha(String id, String titulo, String poster, String puntuacion, Boolean serie, Boolean visto, String tipo, String marcado){
        super(id, titulo, null, null, 0);
        this.id = id;
        this.titulo = titulo;
        this.poster = poster;
        this.puntuacion = puntuacion;
        this.serie = serie;
        this.visto = visto;
        this.tipo = tipo;
        this.marcado = marcado;
    }

    /**
     * Detail form: id is not set, so getId returns null. pais and familia are filled only here and
     * by the Parcel constructor.
     */
    public Ficha(String t, String f, String fam, Boolean emi, String tempor,String fech, int dur, String pais, String sinopsis, Boolean serie, String crea, String act){
        super(null, null, null, null, 0);
        this.titulo = t;
        this.descripcion = sinopsis;
        this.fecha = fech;
        this.temporadas = tempor;
        this.emision = emi;
        this.fondo = f;
        this.duracion = dur;
        this.pais = pais;
        this.serie = serie;
        this.familia = fam;
        this.creador = crea;
        this.actores = act;
    }

    /**
     * Catalogue form used by Catalogo: ca becomes calidad, ty becomes type and st becomes
     * temporada. serie and visto stay null.
     */
    public Ficha(String i, String t, String p, String der, String fe, String c, String a, String pu, String te, Boolean e,int ca, int ty, int st, String f){
        super(null, null, null, null, 0);
        this.id = i;
        this.titulo = t;
        this.poster = p;
        this.descripcion = der;
        this.fecha = fe;
        this.creador = c;
        this.actores = a;
        this.puntuacion = pu;
        this.temporadas = te;
        this.emision = e;
        this.calidad = ca;
        this.type = ty;
        this.temporada = st;
        this.fondo = f;
    }

    /**
     * capId, capTitulo, the episode number, season and capEstreno go to Capitulo, while id and
     * titulo are stored only in Ficha's copy. capitulo, visto and temporada are kept in both
     * copies, so a later setTemporada changes only Ficha's copy.
     */
    public Ficha(
            String capId,
            String capTitulo,
            int capitulo,
            int type,
            int progreso,
            Boolean visto,
            int duracion,
            int temporada,
            String id,
            String titulo,
            String fondo,
            Boolean serie,
            String poster,
            String puntuacion,
            String capEstreno
    ){
        super(capId, capTitulo, capitulo, visto, temporada, capEstreno);
        this.titulo = titulo;
        this.capitulo = capitulo;
        this.type = type;
        this.progreso = progreso;
        this.duracion = duracion;
        this.temporada = temporada;
        this.id = id;
        this.fondo = fondo;
        this.visto = visto;
        this.serie = serie;
        this.poster = poster;
        this.puntuacion = puntuacion;

    }

    /**
     * Must read fields in exactly the order writeToParcel writes them. A field added to one side
     * and not the other shifts every later value.
     */
    protected Ficha(Parcel in) {
        super(null, null, null, null, 0);
        id = in.readString();
        titulo = in.readString();
        poster = in.readString();
        descripcion = in.readString();
        fecha = in.readString();
        creador = in.readString();
        actores = in.readString();
        puntuacion = in.readString();
        temporadas = in.readString();
        fondo = in.readString();
        familia = in.readString();
        pais = in.readString();
        type = in.readInt();
        calidad = in.readInt();
        temporada = in.readInt();
        downloadLink = in.readString();
        streamLink = in.readString();
        capitulo = in.readInt();
        progreso = in.readInt();
        duracion = in.readInt();
        tipo = in.readString();
        marcado = in.readString();
        // The cast is needed because readValue returns Object.
        serie = (Boolean) in.readValue(Boolean.class.getClassLoader());
        visto = (Boolean) in.readValue(Boolean.class.getClassLoader());
        emision = (Boolean) in.readValue(Boolean.class.getClassLoader());
        posicion = in.readString();
        theDuracion = in.readString();
    }

    /**
     * Primitive boolean parameters are boxed, so serie and visto are never null from this
     * constructor. posicion and theDuracion are filled only here and by the Parcel constructor.
     */
    public Ficha(String id, String titulo, String poster, String fondo, String puntuacion, boolean serie, boolean visto, String posicion, String theDuracion, String fecha){
        super(id, titulo, null, null, 0);
        this.id = id;
        this.titulo = titulo;
        this.poster = poster;
        this.puntuacion = puntuacion;
        this.serie = serie;
        this.visto = visto;
        this.posicion = posicion;
        this.theDuracion = theDuracion;
        this.fecha = fecha;
        this.fondo = fondo;
    }

    /**
     * Rebuilds a Ficha from a Parcel; a Catalogo written to a Parcel also comes back as a plain
     * Ficha.
     */
    public static final Parcelable.Creator<Ficha> CREATOR = new Parcelable.Creator<Ficha>() {
        @Override
        public Ficha createFromParcel(Parcel in) {
            return new Ficha(in);
        }

        @Override
        public Ficha[] newArray(int size) {
            return new Ficha[size];
        }
    };

    public String getId(){
        return this.id;
    }

    public String getTitulo(){
        return this.titulo;
    }

    public String getPoster(){
        return this.poster;
    }

    /**
     * Decodes HTML markup on each call, whereas getTitulo returns the stored text as it is.
     */
    public String getDescripcion(){
        return Format.htmlToString(this.descripcion);
    }

    public String getFecha(){
        return this.fecha;
    }

    public String getCreador(){
        return this.creador;
    }

    public String getActores(){
        return this.actores;
    }

    public String getPuntuacion(){
        return this.puntuacion;
    }

    public String getTemporadas(){
        return this.temporadas;
    }

    public Boolean getEmision(){
        return this.emision;
    }

    public int getType(){
        return this.type;
    }

    public void setType(int type) { this.type = type; }

    public int getCalidad(){
        return this.calidad;
    }

    public int getTemporada() {
        return this.temporada;
    }

    public String getFondo() {
        return this.fondo;
    }

    /**
     * Changes only Ficha's temporada; getTempCap still returns the value given to Capitulo.
     */
    public void setTemporada(int temporada) { this.temporada = temporada; }

    /**
     * setId and setTitulo likewise leave getIdCap and getTitCap unchanged.
     */
    public void setId(String id){ this.id = id; }
    public void setTitulo(String titulo){ this.titulo = titulo; };

    public Boolean getSerie() {
        return serie;
    }

    public String getFamilia() {
        return familia;
    }

    public String getPais() {
        return Format.htmlToString(pais);
    }

    /**
     * Overrides Capitulo.getVisto and reads Ficha's own visto, which the catalogue and detail
     * constructors leave null.
     */
    public Boolean getVisto() {
        return visto;
    }

    public String getPosicion() {
        return posicion;
    }

    public String getTheDuracion() {
        return theDuracion;
    }

    public String getMarcado() {
        return marcado;
    }

    public void setMarcado(String marcado) {
        this.marcado = marcado;
    }

    /**
     * Returns Ficha's own downloadLink, which only the Parcel constructor assigns, not the link
     * held by Capitulo.
     */
    public String getDownloadLink(){
        return this.downloadLink;
    }

    public String getStreamLink(){
        return this.streamLink;
    }

    public int getCapitulo(){
        return capitulo;
    }

    public int getProgreso(){
        return this.progreso;
    }

    public int getDuracion(){
        return this.duracion;
    }

    public String getTipo() {
        return tipo;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(titulo);
        dest.writeString(poster);
        dest.writeString(descripcion);
        dest.writeString(fecha);
        dest.writeString(creador);
        dest.writeString(actores);
        dest.writeString(puntuacion);
        dest.writeString(temporadas);
        dest.writeString(fondo);
        dest.writeString(familia);
        dest.writeString(pais);
        dest.writeInt(type);
        dest.writeInt(calidad);
        dest.writeInt(temporada);
        dest.writeString(downloadLink);
        dest.writeString(streamLink);
        dest.writeInt(capitulo);
        dest.writeInt(progreso);
        dest.writeInt(duracion);
        dest.writeString(tipo);
        dest.writeString(marcado);
        // writeValue keeps a null Boolean null.
        dest.writeValue(serie);
        dest.writeValue(visto);
        dest.writeValue(emision);
        dest.writeString(posicion);
        dest.writeString(theDuracion);
    }

}
