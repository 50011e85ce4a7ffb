/*
 * Robolectric tests for the notifications screen. Each test first writes a notification JSON to
 * the notif node, then opens the screen from the hub's i_notif menu item once the hub's home load
 * is done. The screen is waited on until its title has text. An active notification fills the
 * title, author and date; an inactive one shows m_notif_no and hides the author.
 */
package es.zentarix.dixmax.android.activities;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import es.zentarix.dixmax.android.R;
import es.zentarix.dixmax.android.TestSupport;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificacionesTest {

    private JSONObject notif;

    @Before
    public void setUp() throws Exception {
        TestSupport.login("ana", "ana123");
        // estado "activo" is what makes the notification show; the second test flips it to
        // "inactivo".
        notif = new JSONObject("{\"estado\":\"activo\",\"titulo1\":\"Nuevos capítulos\",\"titulo2\":\"de La Casa del Faro\",\"autor\":\"MediaApp\","
                + "\"link\":\"https://mediaapp.example/noticia\",\"imagen\":\"https://image.tmdb.org/t/p/w185/p101.jpg\",\"fecha\":\"2026-12-01 10:00\"}");
    }

    /** Opens the screen as the hub's menu does. */
    private static Notificaciones fromHub() throws Exception {
        Inicio inicio = Robolectric.buildActivity(Inicio.class).setup().get();
        TestSupport.homeLoaded(inicio);
        inicio.onOptionsItemSelected(new RoboMenuItem(R.id.i_notif));
        Notificaciones a = Robolectric.buildActivity(Notificaciones.class, shadowOf(inicio).getNextStartedActivity()).setup().get();
        // The title is polled until it is non-empty because the notif node is read after setup
        // returns.
        TestSupport.waitUntil(() -> ((TextView) a.findViewById(R.id.titulo)).length() > 0);
        return a;
    }

    private static String text(Notificaciones a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void hubShowsTheActiveNotificationAndTheMenuOpensTheAccountPage() throws Exception {
        TestSupport.put("notif", notif);
        Notificaciones a = fromHub();
        // titulo1 and titulo2 are joined with a single space to form the title.
        assertEquals("Nuevos capítulos de La Casa del Faro", text(a, R.id.titulo));
        assertEquals("MediaApp", text(a, R.id.textViewDes));
        assertEquals("2026-12-01 10:00", text(a, R.id.textViewFech));

        a.onOptionsItemSelected(new RoboMenuItem(R.id.t_twit));
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(WebView.class.getName(), web.getComponent().getClassName());
        // The t_twit item opens the in-app WebView activity with the account page passed as
        // "link".
        assertEquals("https://twitter.com/example_account", web.getStringExtra("link"));
    }

    @Test
    public void anInactiveNotificationSaysThereIsNone() throws Exception {
        // JSONObject.put changes notif in place and returns it, so the same notification is
        // written with only estado changed.
        TestSupport.put("notif", notif.put("estado", "inactivo"));
        Notificaciones a = fromHub();
        assertEquals(a.getString(R.string.m_notif_no), text(a, R.id.titulo));
        assertEquals(View.INVISIBLE, a.findViewById(R.id.textViewDes).getVisibility());
    }
}
