/*
 * Exercises the offline Downloads screen, which reads the app's external Downloads folder. File
 * names follow the pattern id@episode _ Title-With-Dashes. Each title becomes a tab, and each file
 * a row whose displayed title drops the id and separator and turns dashes into spaces; tapping a
 * row starts OfflinePlayer with the file path and that title. setUp writes four empty files, two
 * titles between them, with distinct modification times.
 */
package es.zentarix.dixmax.android.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import es.zentarix.dixmax.android.Main;
import es.zentarix.dixmax.android.R;
import es.zentarix.dixmax.android.TestSupport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DescargasTest {

    private File dir;

    @Before
    public void setUp() throws Exception {
        dir = TestSupport.context().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // Movie 201 has an empty episode part before " _ ", while the three files of series 101
        // each carry a season x episode code.
        String[] names = {"101@2x01 _ La-Casa-del-Faro-(Regreso)", "201@ _ El Viaje",
                "101@1x10 _ La-Casa-del-Faro-(Tormenta)", "101@1x02 _ La-Casa-del-Faro-(Luz)"};
        for (int i = 0; i < names.length; i++) {
            File f = new File(dir, names[i]);
            f.createNewFile();
            // Times grow with the array index, 1,000,000 ms for the first name up to 4,000,000 ms
            // for the last, so the file order by modification time is fixed.
            f.setLastModified(1000000L * (i + 1));
        }
    }

    private static String[] tabs(Descargas a) {
        TabLayout tabs = a.findViewById(R.id.tabs);
        String[] out = new String[tabs.getTabCount()];
        for (int i = 0; i < out.length; i++) out[i] = tabs.getTabAt(i).getText().toString().trim();
        return out;
    }

    @Test
    public void offlineFromMainListsEachTitleInEpisodeOrderAndPlaysTheFile() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) TestSupport.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline, which is what routes Main to the
        // downloads offer.
        shadowOf(cm).setActiveNetworkInfo(null);
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The dialog's negative button starts Descargas; that intent is replayed so the screen
        // opens as Main would open it.
        Descargas a = Robolectric.buildActivity(Descargas.class, shadowOf(main).getNextStartedActivity()).setup().get();
        TestSupport.waitUntil(() -> tabs(a).length == 2);

        assertEquals(a.getString(R.string.m_offline), a.getSupportActionBar().getTitle());
        assertArrayEquals(new String[]{"El Viaje", "La Casa del Faro"}, tabs(a));
        // Child fragment 1 matches the second tab, La Casa del Faro, given the tab order asserted
        // just above.
        Fragment serie = a.getSupportFragmentManager().findFragmentById(R.id.fragmentParent).getChildFragmentManager().getFragments().get(1);
        RecyclerView list = serie.getView().findViewById(R.id.recycler_descargas);
        String[] rows = new String[list.getChildCount()];
        for (int i = 0; i < rows.length; i++) rows[i] = ((TextView) list.getChildAt(i).findViewById(R.id.descarga_titulo)).getText().toString();
        // The rows are not in the order the files were created. Each title is rewritten, e.g.
        // "101@1x02 _ La-Casa-del-Faro-(Luz)" becomes "1x02 La Casa del Faro (Luz)".
        assertArrayEquals(new String[]{"1x02 La Casa del Faro (Luz)", "1x10 La Casa del Faro (Tormenta)", "2x01 La Casa del Faro (Regreso)"}, rows);

        list.getChildAt(1).performClick();
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals(OfflinePlayer.class.getName(), play.getComponent().getClassName());
        // The extra carries two strings: the absolute file path first, then the row's displayed
        // title.
        assertArrayEquals(new String[]{new File(dir, "101@1x10 _ La-Casa-del-Faro-(Tormenta)").getAbsolutePath(), rows[1]},
                play.getStringArrayExtra(OfflinePlayer.EXTRA_CODE));
    }

    @Test
    public void downloadOrderUnlessReversedAndNoFilesSaySo() {
        // With dworden set to "A", La Casa del Faro, whose first file has the earliest time, comes
        // before El Viaje.
        TestSupport.pref("dworden", "A");
        assertArrayEquals(new String[]{"La Casa del Faro", "El Viaje"}, tabs(Robolectric.buildActivity(Descargas.class).setup().get()));

        // With the folder emptied, no tabs are built and the toolbar title switches to
        // no_dw_found.
        for (File f : dir.listFiles()) f.delete();
        Descargas a = Robolectric.buildActivity(Descargas.class).setup().get();
        assertEquals(0, tabs(a).length);
        assertEquals(a.getString(R.string.no_dw_found), a.getSupportActionBar().getTitle());
    }
}
