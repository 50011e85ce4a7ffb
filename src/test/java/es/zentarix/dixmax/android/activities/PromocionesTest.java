/*
 * Drives the promotions screen through Robolectric against the test backend that TestSupport
 * seeds, and checks what entering a code does to preferences, backend records and dialogs. setUp
 * seeds a version record and two promotion records, one marked active and one marked expired, then
 * logs a user in. fromHub reaches the screen from the hub's menu, as a user does, and probar types
 * a code and returns the dialog it raises. The first test follows an accepted code through the
 * restart into Main and back to the screen. The second checks that each rejected path leaves the
 * ad preferences at their defaults.
 */
package es.zentarix.dixmax.android.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import es.zentarix.dixmax.android.Main;
import es.zentarix.dixmax.android.R;
import es.zentarix.dixmax.android.TestSupport;
import es.zentarix.dixmax.android.utils.Widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PromocionesTest {

    @Before
    public void setUp() throws Exception {
        // Seeded before each test because the accepted-code test restarts into Main, which needs
        // this record.
        seedVersion();
        // Promotions are keyed by their code, and each holds a name, a start date, an end date and
        // a state. The screen is expected to accept the active entry and to reject the other with
        // the ended-promotion message.
        TestSupport.put("promo", new JSONObject("{\"VERANO\":{\"codigo\":\"VERANO\",\"nombre\":\"Verano sin anuncios\",\"inicio\":\"01/06/2026\",\"fin\":\"31/08/2027\",\"estado\":\"activo\"},"
                + "\"INVIERNO\":{\"codigo\":\"INVIERNO\",\"nombre\":\"Invierno\",\"inicio\":\"01/12/2024\",\"fin\":\"28/02/2025\",\"estado\":\"caducado\"}}"));
        TestSupport.login("ana", "ana123");
    }

    /** The version record that Main reads on start: this build, no notice. */
    public static void seedVersion() throws Exception {
        TestSupport.put("version", new JSONObject("{\"code\":\"15\",\"url\":\"-\",\"important\":\"0\",\"notice\":\"-\",\"noticiaurl\":\"-\",\"noticiastate\":\"0\"}"));
    }

    /**
     * Loads the hub and waits for its home content before selecting the promotions item.
     * Promociones is then built from the intent the hub fired and is fully set up, so any dialog
     * it shows on create is already the latest dialog.
     */
    private static Promociones fromHub() throws Exception {
        Inicio inicio = Robolectric.buildActivity(Inicio.class).setup().get();
        TestSupport.homeLoaded(inicio);
        inicio.onOptionsItemSelected(new RoboMenuItem(R.id.i_promo));
        return Robolectric.buildActivity(Promociones.class, shadowOf(inicio).getNextStartedActivity()).setup().get();
    }

    /**
     * Draining the main looper after the tap lets the code lookup finish and its dialog appear
     * before getLatestDialog reads it.
     */
    private static Dialog probar(Promociones a, String code) {
        ((EditText) a.findViewById(R.id.editText3)).setText(code);
        a.findViewById(R.id.button2).performClick();
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static String pref(String key) {
        return Widget.getDataPref(TestSupport.context(), key);
    }

    @Test
    public void anActiveCodeRemovesAdsAfterTheRestartAndIsShownWhenReopened() throws Exception {
        Promociones a = fromHub();
        Dialog promo = probar(a, "VERANO");
        assertEquals("VERANO", text(promo, R.id.subtitulo));
        assertEquals("Verano sin anuncios", text(promo, R.id.nombre));
        assertEquals("01/06/2026", text(promo, R.id.fecha));
        assertEquals("31/08/2027", text(promo, R.id.fechaFin));

        // Accepting stores the code and an id_int value in preferences. It also writes a per-user,
        // per-device record under promousr whose value ends with "@" and the code.
        promo.findViewById(R.id.custom_dialog_btn_done).performClick();
        assertEquals("VERANO", pref("promocode"));
        assertEquals("1111", pref("id_int"));
        // The record key joins the user name and the device's ANDROID_ID with "-", so the test
        // builds it the same way.
        String device = Settings.Secure.getString(a.getContentResolver(), Settings.Secure.ANDROID_ID);
        assertTrue(TestSupport.read("promousr/ana-" + device).getValue().toString().endsWith("@VERANO"));
        AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.p_success), text(done, android.R.id.message));
        assertEquals(a.getString(R.string.p_restart), done.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        // The restart button finishes the screen and starts Main, and the test replays that intent
        // next.
        done.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(a.isFinishing());

        Main main = Robolectric.buildActivity(Main.class, shadowOf(a).getNextStartedActivity()).setup().get();
        // Main counts as done once it starts its next activity. By then it has filled promodata
        // with the name, start and end joined by "@".
        TestSupport.waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals("Verano sin anuncios@01/06/2026@31/08/2027", pref("promodata"));

        // Reopening the screen while a code is stored shows that promotion at once with its accept
        // button hidden, and cancel closes the screen.
        Promociones again = fromHub();
        Dialog shown = ShadowDialog.getLatestDialog();
        assertEquals("VERANO", text(shown, R.id.subtitulo));
        assertEquals("31/08/2027", text(shown, R.id.fechaFin));
        assertEquals(View.INVISIBLE, shown.findViewById(R.id.custom_dialog_btn_done).getVisibility());
        shown.findViewById(R.id.custom_dialog_btn_cancel).performClick();
        assertTrue(again.isFinishing());
    }

    @Test
    public void emptyUnknownEndedAndDeclinedCodesLeaveTheAds() throws Exception {
        Promociones a = fromHub();
        // An empty code is rejected before anything is stored, so promocode stays empty.
        assertEquals(a.getString(R.string.p_code_empty), text(probar(a, ""), android.R.id.message));
        assertEquals("", pref("promocode"));
        // Unknown and ended codes both reset promocode to the urlDefault string. It is blanked
        // again before the ended-code check so that the second reset can be seen.
        assertEquals(a.getString(R.string.p_not_found), text(probar(a, "OTONO"), android.R.id.message));
        assertEquals(a.getString(R.string.urlDefault), pref("promocode"));
        TestSupport.pref("promocode", "");
        assertEquals(a.getString(R.string.p_end_promo), text(probar(a, "INVIERNO"), android.R.id.message));
        assertEquals(a.getString(R.string.urlDefault), pref("promocode"));

        // id_int is blanked so the test can see that declining an active code writes the int_id
        // default back, along with the default promocode.
        TestSupport.pref("id_int", "");
        probar(a, "VERANO").findViewById(R.id.custom_dialog_btn_cancel).performClick();
        assertEquals(a.getString(R.string.p_not_app), text(ShadowDialog.getLatestDialog(), android.R.id.message));
        assertEquals(a.getString(R.string.int_id), pref("id_int"));
        assertEquals(a.getString(R.string.urlDefault), pref("promocode"));
    }
}
