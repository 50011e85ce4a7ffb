/*
 * Writes viewing-progress records for a user into the Firebase Realtime Database, under
 * users/<user>/pelis/<itemId> for films and users/<user>/series/<itemId> for series. A static
 * block resolves the shared "users" node once, and every method builds its path from that node.
 * Each field is written by its own setValue call, so each field is a separate write. The overloads
 * differ only in whether "fecha" is taken from Format.getCurrTime() or passed in by the caller.
 * Because records are keyed by item id alone, a later call for the same user and item overwrites
 * the earlier fields.
 */
package es.zentarix.dixmax.android.services;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import es.zentarix.dixmax.android.utils.Format;

public class FirebaseTime {

    /**
     * Root "users" node shared by all writers. It is set once in the static block, and
     * getReference hands it out so other code can work under the same root.
     */
    private static DatabaseReference mReference;
    private static final String usersPath = "users";

    static {
        // Runs the first time the class is used. getInstance uses the default Firebase app.
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        mReference = database.getReference().child(usersPath);
    }

    public static DatabaseReference getReference() {
        return mReference;
    }

    /**
     * Film record whose "fecha" is the current time from Format.getCurrTime(). All values are
     * stored as strings, including seek, which is the playback position in milliseconds.
     */
    public static void createUserToSeekPeli(String user, String itemId, String seek, String titulo, String poster, String fondo, String serie, String visto, String puntuacion, String duracion) {
        DatabaseReference childReference = mReference.child(user).child("pelis").child(itemId);
        childReference.child("time").setValue(seek);
        childReference.child("id").setValue(itemId);
        childReference.child("titulo").setValue(titulo);
        childReference.child("poster").setValue(poster);
        childReference.child("fondo").setValue(fondo);
        childReference.child("serie").setValue(serie);
        childReference.child("visto").setValue(visto);
        childReference.child("duracion").setValue(duracion);
        childReference.child("puntuacion").setValue(puntuacion);
        childReference.child("fecha").setValue(Format.getCurrTime());

    }

    /**
     * Same film record as the overload above, but "fecha" is whatever the caller passes instead of
     * the current time.
     */
    public static void createUserToSeekPeli(String user, String itemId, String seek, String titulo, String poster, String fondo, String serie, String visto, String puntuacion, String duracion, String fecha) {
        DatabaseReference childReference = mReference.child(user).child("pelis").child(itemId);
        childReference.child("time").setValue(seek);
        childReference.child("id").setValue(itemId);
        childReference.child("titulo").setValue(titulo);
        childReference.child("poster").setValue(poster);
        childReference.child("fondo").setValue(fondo);
        childReference.child("serie").setValue(serie);
        childReference.child("visto").setValue(visto);
        childReference.child("duracion").setValue(duracion);
        childReference.child("puntuacion").setValue(puntuacion);
        childReference.child("fecha").setValue(fecha);

    }

    /**
     * Series record stored under "series", with two extra fields, season and episode. The key is
     * the item id and not the episode, so saving episode 3 after episode 2 of the same series
     * replaces the single stored entry.
     */
    public static void createUserToSeekSerie(String user, String itemId, String seek, String titulo, String poster, String fondo, String serie, String visto, String puntuacion, String duracion, String season, String episode) {
        DatabaseReference childReference = mReference.child(user).child("series").child(itemId);
        childReference.child("time").setValue(seek);
        childReference.child("id").setValue(itemId);
        childReference.child("titulo").setValue(titulo);
        childReference.child("poster").setValue(poster);
        childReference.child("fondo").setValue(fondo);
        childReference.child("serie").setValue(serie);
        childReference.child("visto").setValue(visto);
        childReference.child("duracion").setValue(duracion);
        childReference.child("puntuacion").setValue(puntuacion);
        childReference.child("fecha").setValue(Format.getCurrTime());
        childReference.child("season").setValue(season);
        childReference.child("episode").setValue(episode);

    }

    /**
     * Series variant that takes "fecha" from the caller rather than from the current time.
     */
    public static void createUserToSeekSerie(String user, String itemId, String seek, String titulo, String poster, String fondo, String serie, String visto, String puntuacion, String duracion, String fecha, String season, String episode) {
        DatabaseReference childReference = mReference.child(user).child("series").child(itemId);
        childReference.child("time").setValue(seek);
        childReference.child("id").setValue(itemId);
        childReference.child("titulo").setValue(titulo);
        childReference.child("poster").setValue(poster);
        childReference.child("fondo").setValue(fondo);
        childReference.child("serie").setValue(serie);
        childReference.child("visto").setValue(visto);
        childReference.child("duracion").setValue(duracion);
        childReference.child("puntuacion").setValue(puntuacion);
        childReference.child("fecha").setValue(fecha);
        childReference.child("season").setValue(season);
        childReference.child("episode").setValue(episode);

    }

}
