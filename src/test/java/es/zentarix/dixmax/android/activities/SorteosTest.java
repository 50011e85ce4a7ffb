/*
 * Drives the giveaway screen. setUp clears the giveaway records, builds an active giveaway, gives
 * the user two watched films and logs in. fromHub stores whatever sorteo holds and opens the
 * screen from the hub's menu, so each test changes sorteo before calling it to try a variant.
 * readRequirements accepts the requirements dialog. participar fills the user, guest and e-mail
 * fields, taps the button and returns the dialog's message. The tests cover a successful entry,
 * each rejection in the order the checks run, and giveaways that are ended, incomplete or absent.
 */
package es.zentarix.dixmax.android.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import es.zentarix.dixmax.android.R;
import es.zentarix.dixmax.android.TestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SorteosTest {

    private JSONObject sorteo;

    @Before
    public void setUp() throws Exception {
        // Only the sorteos branch is cleared, so the films seeded below and the login data are not
        // touched.
        FirebaseDatabase.getInstance().getReference().child("sorteos").removeValue();
        // version holds a build number and a version name separated by "@". fichas is the count of
        // watched films an entry needs, and the seeded film list below holds exactly two.
        sorteo = new JSONObject("{\"estado\":\"activo\",\"nombre\":\"Sorteo de Halloween\",\"descripcion\":\"Participa con un amigo.\","
                + "\"req1\":\"Haber visto dos películas.\",\"req2\":\"Invitar a un amigo.\",\"urlApp\":\"https://mediaapp.example/app.apk\","
                + "\"version\":\"15@1.1.4\",\"fichas\":\"2\"}");
        TestSupport.put("users/ana/pelis", new JSONObject("{\"201\":{\"titulo\":\"A\"},\"202\":{\"titulo\":\"B\"}}"));
        TestSupport.login("ana", "ana123");
    }

    private Sorteos fromHub() throws Exception {
        // Written at call time, so earlier edits to sorteo reach the screen. The last test passes
        // null here so that no giveaway is seeded.
        TestSupport.put("sorteos/halloween", sorteo);
        Inicio inicio = Robolectric.buildActivity(Inicio.class).setup().get();
        TestSupport.homeLoaded(inicio);
        inicio.onOptionsItemSelected(new RoboMenuItem(R.id.i_sorteos));
        Sorteos a = Robolectric.buildActivity(Sorteos.class, shadowOf(inicio).getNextStartedActivity()).setup().get();
        // The giveaway is read asynchronously, so the looper is drained before the screen's text
        // and views are checked.
        ShadowLooper.idleMainLooper();
        return a;
    }

    private static void readRequirements(Dialog requisitos) {
        assertEquals("Sorteo de Halloween", ((TextView) requisitos.findViewById(R.id.init)).getText().toString());
        // Accepting marks the requirements as read. Until then, an entry is refused with
        // s_read_reqs.
        requisitos.findViewById(R.id.custom_dialog_btn_done).performClick();
    }

    /** Fills the form, taps "participate" and returns the dialog's message. */
    private static String participar(Sorteos a, String usuario, String invitado, String correo) {
        ((EditText) a.findViewById(R.id.editText3)).setText(usuario);
        ((EditText) a.findViewById(R.id.editText4)).setText(invitado);
        ((EditText) a.findViewById(R.id.editText5)).setText(correo);
        a.findViewById(R.id.button2).performClick();
        ShadowLooper.idleMainLooper();
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void aUserWhoMeetsTheRulesTakesPart() throws Exception {
        Sorteos a = fromHub();
        assertEquals("Participa con un amigo.", ((TextView) a.findViewById(R.id.textView35)).getText().toString());
        a.findViewById(R.id.button5).performClick();
        readRequirements(ShadowDialog.getLatestDialog());

        assertEquals(a.getString(R.string.s_success), participar(a, "ana", "luis", "ana@example.com"));
        // The participant is stored under the logged-in account. Its usuario is the typed user and
        // the account name joined by "@", and fichas copies the giveaway's count.
        assertEquals("ana@ana", TestSupport.read("sorteos/halloween/participantes/ana/usuario").getValue());
        assertEquals("luis", TestSupport.read("sorteos/halloween/participantes/ana/invitado").getValue());
        assertEquals("ana@example.com", TestSupport.read("sorteos/halloween/participantes/ana/correo").getValue());
        assertEquals("2", TestSupport.read("sorteos/halloween/participantes/ana/fichas").getValue());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(a.isFinishing());
    }

    @Test
    public void eachUnmetRuleStopsTheEntryWithItsMessageInOrder() throws Exception {
        // Build 16 is newer than the app, but the first attempt still gets s_read_reqs, so the
        // read check runs before the version check.
        sorteo.put("version", "16@1.2.0");
        Sorteos a = fromHub();
        assertEquals(a.getString(R.string.s_read_reqs), participar(a, "", "", ""));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        readRequirements(ShadowDialog.getLatestDialog());
        assertEquals(a.getString(R.string.s_noreq_up_p1) + "1.1.4" + a.getString(R.string.s_noreq_up_p2) + "1.2.0 " + a.getString(R.string.s_noreq_up_p3),
                participar(a, "", "", ""));

        sorteo.put("version", "15@1.1.4");
        a = fromHub();
        a.findViewById(R.id.button5).performClick();
        readRequirements(ShadowDialog.getLatestDialog());
        // With the version met, the checks run in this order. A blank field comes first, then an
        // e-mail without a dot-part, then a guest equal to the user ignoring case. Next is a user
        // field that differs from the logged-in account. Last is fewer watched films than fichas.
        assertEquals(a.getString(R.string.s_empty_fields), participar(a, "luis", "", "ana@example"));
        assertEquals(a.getString(R.string.s_invalid_mail), participar(a, "luis", "luis", "ana@example"));
        assertEquals(a.getString(R.string.s_user_once), participar(a, "luis", "LUIS", "ana@example.com"));
        assertEquals(a.getString(R.string.s_user_no_match), participar(a, "luis", "ana", "ana@example.com"));
        // Deleting one of the two films leaves one, below the two that fichas asks for. No
        // rejected attempt wrote a participant.
        TestSupport.put("users/ana/pelis/202", null);
        assertEquals(a.getString(R.string.s_reqs_2), participar(a, "ana", "luis", "ana@example.com"));
        assertNull(TestSupport.read("sorteos/halloween/participantes").getValue());

        // An ended giveaway shows s_no_sorteos in place of the description and hides the form and
        // its button.
        sorteo.put("estado", "terminado");
        a = fromHub();
        assertEquals(a.getString(R.string.s_no_sorteos), ((TextView) a.findViewById(R.id.textView35)).getText().toString());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.button2).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.editText3).getVisibility());
    }

    @Test
    public void anIncompleteOrMissingGiveawayIsNone() throws Exception {
        // A giveaway without its fichas key is treated as no giveaway, just like an ended one.
        sorteo.remove("fichas");
        Sorteos a = fromHub();
        assertEquals(a.getString(R.string.s_no_sorteos), ((TextView) a.findViewById(R.id.textView35)).getText().toString());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.button2).getVisibility());

        sorteo = null;
        a = fromHub();
        assertEquals(a.getString(R.string.s_no_sorteos), ((TextView) a.findViewById(R.id.textView35)).getText().toString());
    }
}
