/*
 * Robolectric tests for how a push message reaches the notifications screen. Each test runs with
 * seeded version data and a logged-in session from setUp. The push helper hands a message straight
 * to MyFirebaseMessagingService and reads the notification it posts. It then starts Main with that
 * notification's saved tap intent, waits for Main to forward to Notificaciones and builds that
 * screen from the forwarded intent. Every field the screen shows has therefore passed through the
 * notification, Main and a second intent.
 */
package es.zentarix.dixmax.android.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import es.zentarix.dixmax.android.Main;
import es.zentarix.dixmax.android.R;
import es.zentarix.dixmax.android.TestSupport;
import es.zentarix.dixmax.android.activities.Notificaciones;
import es.zentarix.dixmax.android.activities.PromocionesTest;
import es.zentarix.dixmax.android.activities.WebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    /**
     * Set by each push call to the notification posted under id 0, so a test can check its title
     * and text after push returns.
     */
    private Notification notification;

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each push starts from seeded version data and a logged-in
        // session.
        PromocionesTest.seedVersion();
        TestSupport.login("ana", "ana123");
    }

    /** Sends the push, taps its notification and returns the screen that Main opens. */
    private Notificaciones push(String imagen, String link) throws Exception {
        Bundle b = new Bundle();
        // The gcm.n. keys make up the notification part of the message, and the test later expects
        // gcm.n.body as the posted text. The remaining keys are plain data fields.
        b.putString("gcm.n.e", "1");
        b.putString("gcm.n.body", "Ya están los nuevos capítulos");
        b.putString("titulo1", "Nuevos capítulos");
        b.putString("titulo2", "de La Casa del Faro");
        b.putString("imagen", imagen);
        b.putString("link", link);
        b.putString("autor", "MediaApp");
        b.putString("fecha", "2026-12-01 10:00");
        // Calls onMessageReceived on a created service instead of going through delivery. The
        // manager is read right after, so the notification must already be posted when this call
        // returns.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(b));
        NotificationManager nm = (NotificationManager) TestSupport.context().getSystemService(Context.NOTIFICATION_SERVICE);
        // The second test pushes twice and still reads id 0 here, so a new push is expected to
        // replace the earlier notification under that id.
        notification = shadowOf(nm).getNotification(0);
        // Starts Main with the intent the notification's PendingIntent holds, which is what a tap
        // sends.
        Main main = Robolectric.buildActivity(Main.class, shadowOf(notification.contentIntent).getSavedIntent()).setup().get();
        // Main forwards on its own time, so the helper polls until Main has started an activity
        // before taking it.
        TestSupport.waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(Notificaciones.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(Notificaciones.class, next).setup().get();
    }

    private static String text(Notificaciones a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void pushTapShowsItThroughMainAndItsCardOpensTheLink() throws Exception {
        Notificaciones a = push("https://image.tmdb.org/t/p/w185/p101.jpg", "https://mediaapp.example/noticia");
        // The notification title comes from autor, not from the titulo fields.
        assertEquals("MediaApp", shadowOf(notification).getContentTitle());
        assertEquals("Ya están los nuevos capítulos", shadowOf(notification).getContentText());
        // The shown title is titulo1 and titulo2 joined by a space: "Nuevos capítulos" + " " + "de
        // La Casa del Faro".
        assertEquals("Nuevos capítulos de La Casa del Faro", text(a, R.id.titulo));
        assertEquals("MediaApp", text(a, R.id.textViewDes));
        assertEquals("2026-12-01 10:00", text(a, R.id.textViewFech));
        assertNotNull(a.findViewById(R.id.imagen));

        a.findViewById(R.id.item).performClick();
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(WebView.class.getName(), web.getComponent().getClassName());
        assertEquals("https://mediaapp.example/noticia", web.getStringExtra("link"));

        // Back from this screen must start Main and finish itself, rather than just closing.
        a.onBackPressed();
        assertEquals(Main.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void withoutImageOrLinkTheCardHasNoImageAndOpensNothing() throws Exception {
        // "-" stands in the payload for no image and no link.
        Notificaciones a = push("-", "-");
        assertEquals("Nuevos capítulos de La Casa del Faro", text(a, R.id.titulo));
        assertNull(a.findViewById(R.id.imagen));
        // performClick returns false when the view has no click listener, so a card without a link
        // must not be clickable at all.
        assertFalse(a.findViewById(R.id.item).performClick());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void aSecondPushOpensWithItsOwnData() throws Exception {
        // The first push carries an image and the second does not, so a missing image view proves
        // the second tap shows its own data.
        push("https://image.tmdb.org/t/p/w185/p101.jpg", "https://mediaapp.example/noticia");
        Notificaciones a = push("-", "-");
        assertNull(a.findViewById(R.id.imagen));
    }
}
