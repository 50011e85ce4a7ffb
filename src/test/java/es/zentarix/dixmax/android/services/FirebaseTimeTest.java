/*
 * Writes one series progress record and one movie progress record for user "ana" through
 * FirebaseTime, then reads them back with TestSupport.read. The test checks the stored time,
 * season, episode, title and date fields, and that the movie record has no season field.
 */
package es.zentarix.dixmax.android.services;

import com.google.firebase.database.DataSnapshot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import es.zentarix.dixmax.android.TestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class FirebaseTimeTest {

    @Test
    public void progressRecordsReadBack() {
        // The last two arguments, "2" and "3", come back as season and episode; "61000" is stored
        // as time.
        FirebaseTime.createUserToSeekSerie("ana", "s9", "61000", "Show", "p", "f", "1", "0", "7", "900000", "2", "3");
        // The movie call's final argument is an explicit date, stored unchanged as fecha.
        FirebaseTime.createUserToSeekPeli("ana", "m4", "5000", "Film", "p", "f", "0", "0", "6", "7200000", "2019-01-01 10:00:00");

        DataSnapshot serie = TestSupport.read("users/ana/series/s9");
        assertEquals("61000", serie.child("time").getValue().toString());
        assertEquals("2", serie.child("season").getValue().toString());
        assertEquals("3", serie.child("episode").getValue().toString());
        // The series call passes no date argument, yet fecha must still be stored non-empty.
        assertFalse(serie.child("fecha").getValue().toString().isEmpty());

        DataSnapshot peli = TestSupport.read("users/ana/pelis/m4");
        assertEquals("Film", peli.child("titulo").getValue().toString());
        assertEquals("2019-01-01 10:00:00", peli.child("fecha").getValue().toString());
        // The movie record's path holds no season child.
        assertFalse(peli.hasChild("season"));
    }
}
