/*
 * News item passed between components as a Parcelable: writeToParcel writes seven fields, and the
 * Parcel constructor reads them back in the same order. getTitulo and getResumen decode the stored
 * HTML with Format.htmlToString on each call, while the other getters return stored values
 * unchanged.
 */
package es.zentarix.dixmax.android.models;

import android.os.Parcel;

import es.zentarix.dixmax.android.utils.Format;

public class Noticia implements android.os.Parcelable{
    private String titulo, resumen, imagen, fecha, autor, link;
    private int type;

    public Noticia(String t, String r, String img, String f, String aut, String lnk, int tipo){
        titulo = t;
        resumen = r;
        imagen = img;
        fecha = f;
        autor = aut;
        link = lnk;
        type = tipo;
    }

    /**
     * Reads fields in writeToParcel's order; changing one side without the other misaligns every
     * later field.
     */
    protected Noticia(Parcel in) {
        titulo = in.readString();
        resumen = in.readString();
        imagen = in.readString();
        fecha = in.readString();
        autor = in.readString();
        link = in.readString();
        type = in.readInt();
    }

    public static final Creator<Noticia> CREATOR = new Creator<Noticia>() {
        @Override
        public Noticia createFromParcel(Parcel in) {
            return new Noticia(in);
        }

        @Override
        public Noticia[] newArray(int size) {
            return new Noticia[size];
        }
    };

    public String getTitulo(){
        return Format.htmlToString(this.titulo);
    }

    public String getResumen(){
        return Format.htmlToString(this.resumen);
    }

    public String getImagen(){
        return this.imagen;
    }

    public String getFecha(){
        return this.fecha;
    }

    public String getAutor(){
        return this.autor;
    }

    public String getLink(){
        return this.link;
    }

    /**
     * type is the only field with a setter, so it is the only value that can change after
     * construction.
     */
    public int getType() { return this.type; }

    public void setType(int type) { this.type = type; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(titulo);
        dest.writeString(resumen);
        dest.writeString(imagen);
        dest.writeString(fecha);
        dest.writeString(autor);
        dest.writeString(link);
        dest.writeInt(type);
    }
}
