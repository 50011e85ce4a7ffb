/*
 * Checks the settings tab of the Inicio screen after a login. Radio buttons and list dialogs must
 * write their prefs, the storage labels must show disk and download sizes, and the tutorial reset
 * must clear the tour flags. openTab switches the bottom navigation and then idles the main looper
 * so the fragment transaction runs before views are looked up. Opening a fresh Inicio shows that
 * the stored choices are read back.
 */
package es.zentarix.dixmax.android.fragments;

import android.os.Environment;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AlertDialog;
import android.text.format.Formatter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;

import es.zentarix.dixmax.android.R;
import es.zentarix.dixmax.android.TestSupport;
import es.zentarix.dixmax.android.activities.Inicio;
import es.zentarix.dixmax.android.utils.Widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AjustesFragmentTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.login("ana", "ana123");
    }

    private static Inicio openInicio() {
        return Robolectric.buildActivity(Inicio.class).setup().get();
    }

    private static void openTab(Inicio inicio, int tab) {
        ((BottomNavigationView) inicio.findViewById(R.id.navegacion)).setSelectedItemId(tab);
        // Runs the pending fragment transaction so the settings views exist before findViewById is
        // called.
        ShadowLooper.idleMainLooper();
    }

    private static String pref(String key) {
        return Widget.getDataPref(TestSupport.context(), key);
    }

    /**
     * Clicks the given position of the latest list dialog, with a row view built by its adapter
     * and the position also used as the id.
     */
    private static void pick(int item) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        list.performItemClick(list.getAdapter().getView(item, null, list), item, item);
    }

    @Test
    public void radioGroupsStoreTheirPrefsAndShowThemWhenReopened() throws Exception {
        // Fakes the data directory with 1000 blocks in total, 300 free and 250 available; at 4096
        // bytes a block, Total shows 4,096,000 bytes and Disponible shows 1,024,000.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 300, 250);
        File down = TestSupport.context().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // A 3000-byte file in the app's downloads folder is the only thing the downloads label may
        // count.
        try (FileOutputStream out = new FileOutputStream(new File(down, "201@ _ El-Ultimo-Tren"))) {
            out.write(new byte[3000]);
        }
        Inicio inicio = openInicio();
        openTab(inicio, R.id.nav_ajustes);
        // One button from each of four radio groups; each click stores that group's pref.
        int[] buttons = {R.id.radioButton2, R.id.radioButtonExterno, R.id.radioButtonA, R.id.radioButtonCusRecientes};
        for (int b : buttons) inicio.findViewById(b).performClick();
        assertEquals("Inglés", pref("lang"));
        assertEquals("E", pref("player"));
        assertEquals("A", pref("dworden"));
        assertEquals("R", pref("cusorder"));

        assertEquals("Total: " + Formatter.formatShortFileSize(inicio, 1000L * 4096),
                ((TextView) inicio.findViewById(R.id.capacidad)).getText().toString());
        assertEquals("Disponible: " + Formatter.formatShortFileSize(inicio, 250L * 4096),
                ((TextView) inicio.findViewById(R.id.disponible)).getText().toString());
        assertEquals("MediaApp (descargas): " + Formatter.formatShortFileSize(inicio, 3000),
                ((TextView) inicio.findViewById(R.id.app)).getText().toString());
        assertEquals("Versión: v1.1.4.15", ((TextView) inicio.findViewById(R.id.version)).getText().toString());

        // A fresh Inicio must show those buttons checked and the other buttons of the first two
        // groups unchecked, so the checks come from the prefs.
        Inicio again = openInicio();
        openTab(again, R.id.nav_ajustes);
        for (int b : buttons) assertTrue(((RadioButton) again.findViewById(b)).isChecked());
        assertFalse(((RadioButton) again.findViewById(R.id.radioButton)).isChecked());
        assertFalse(((RadioButton) again.findViewById(R.id.radioButtonLigero)).isChecked());
    }

    @Test
    public void dialogsStoreServerAndStartScreenAndTutorialsReset() {
        // All five tour flags are set first so that the reset has something to clear.
        Widget.setTutorials(TestSupport.context(), true, new String[]{"tour_catalogo", "tour_home", "tour_enlaces", "tour_ficha", "tour_ficha_n"});
        Inicio inicio = openInicio();
        openTab(inicio, R.id.nav_ajustes);

        inicio.findViewById(R.id.textView32).performClick();
        // The seventh server entry becomes the default and also appears in the row's label.
        pick(6);
        assertEquals("vidoza", pref("defserver"));
        assertEquals("Servidor por defecto (vidoza)", ((TextView) inicio.findViewById(R.id.textView32)).getText().toString());

        inicio.findViewById(R.id.textViewIniList).performClick();
        pick(1);
        assertEquals("Series que sigues", pref("defled"));
        assertEquals("Pantalla de inicio (Series que sigues)", ((TextView) inicio.findViewById(R.id.textViewIniList)).getText().toString());
        // A new Inicio opens on TusFichasFragment because of the stored defled choice.
        Inicio next = openInicio();
        assertTrue(next.getSupportFragmentManager().findFragmentById(R.id.contenedor) instanceof TusFichasFragment);

        inicio.findViewById(R.id.tutorialcheck).performClick();
        for (String tour : new String[]{"tour_catalogo", "tour_home", "tour_enlaces", "tour_ficha", "tour_ficha_n"})
            assertEquals("", pref(tour));
        assertFalse(inicio.findViewById(R.id.tutorialcheck).isEnabled());
    }
}
