/*
 * Covers downloads from title pages as user ana. For an episode, tapping its row mark queues a
 * DownloadManager request into the app's external Downloads folder; for a movie, the options menu
 * item does this. The name follows the pattern id@episode _ Title-With-Dashes, and the icon turns
 * into a check. Once the file exists, the same tap deletes it and restores the download icon.
 * Robolectric's DownloadManager only records requests, so queued() creates the file itself.
 * Storage space is faked with ShadowStatFs, and one test sets it to zero.
 */
package es.zentarix.dixmax.android.activities;

import android.app.DownloadManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import es.zentarix.dixmax.android.R;
import es.zentarix.dixmax.android.TestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private ShadowDownloadManager downloads;

    @Before
    public void setUp() throws Exception {
        TestSupport.login("ana", "ana123");
        // Registers 1000 total, free and available blocks for the data directory, enough for the
        // space check to let downloads through.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 1000, 1000);
        downloads = shadowOf((DownloadManager) TestSupport.context().getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /** The one queued download, once queued; the test then writes its file as DownloadManager would. */
    private File queued(String url, String name) throws Exception {
        // Queuing happens after asynchronous work, so this polls until exactly one request is
        // recorded.
        TestSupport.waitUntil(() -> downloads.getRequestCount() == 1);
        DownloadManager.Request request = downloads.getRequest(0);
        assertEquals(url, shadowOf(request).getUri().toString());
        File file = new File(TestSupport.context().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), name);
        // The request must target the exact file name the screens later look for; otherwise the
        // check icon and deletion below would not find it.
        assertEquals(file.getPath(), shadowOf(request).getDestination().getPath());
        // createNewFile returns false if the file already existed, so this also proves nothing was
        // written before the request.
        assertTrue(file.createNewFile());
        return file;
    }

    private static int art(Drawable d) {
        // Compares icons by the drawable resource they were created from, since drawables
        // themselves are not comparable.
        return shadowOf(d).getCreatedFromResId();
    }

    private static View mark(Ficha ficha, int row) {
        // getChildAt returns only laid-out rows; row 0 is the first episode in the list.
        return ((RecyclerView) ficha.findViewById(R.id.recycler_ficha)).getChildAt(row).findViewById(R.id.imageView2);
    }

    @Test
    public void episodeMarkQueuesTheDownloadAndDeletesTheFile() throws Exception {
        Ficha ficha = QuickPlayTest.ficha("Océanos");
        mark(ficha, 0).performClick();
        File file = queued("https://vidoza.net/vz30111/v.mp4", "301@1x01 _ Océanos-Profundos-(La-zona-oscura-1000-m)");
        assertEquals(R.drawable.ic_check_circle_white_36dp, art(mark(ficha, 0).getBackground()));

        // A freshly opened page shows the check straight away, so the state comes from the file on
        // disk, not from the earlier tap.
        Ficha again = QuickPlayTest.ficha("Océanos");
        assertEquals(R.drawable.ic_check_circle_white_36dp, art(mark(again, 0).getBackground()));
        mark(again, 0).performClick();
        // The second tap deletes the file instead of queuing again.
        assertFalse(file.exists());
        assertEquals(R.drawable.ic_cloud_download_white_36dp, art(mark(again, 0).getBackground()));
    }

    @Test
    public void deletingAnotherEpisodesFileKeepsTheQueuedDownload() throws Exception {
        Ficha ficha = QuickPlayTest.ficha("Océanos");
        mark(ficha, 0).performClick();
        queued("https://vidoza.net/vz30111/v.mp4", "301@1x01 _ Océanos-Profundos-(La-zona-oscura-1000-m)");
        File other = new File(TestSupport.context().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "301@1x02 _ Océanos-Profundos-(Fuentes-termales)");
        assertTrue(other.createNewFile());
        mark(ficha, 1).performClick();
        assertFalse(other.exists());
        // Deleting episode 2's file leaves episode 1's queued request in place: the request count
        // stays at one.
        assertEquals(1, downloads.getRequestCount());
    }

    @Test
    public void movieDownloadItemQueuesTheDownloadAndDeletesTheFile() throws Exception {
        FichaNoSerie movie = QuickPlayTest.page(FichaNoSerie.class, "Jazz");
        // RoboMenu lets the test create and prepare the options menu directly, without an action
        // bar.
        RoboMenu menu = new RoboMenu(movie);
        movie.onCreateOptionsMenu(menu);
        MenuItem down = menu.findItem(R.id.f_down);
        movie.onOptionsItemSelected(down);
        File file = queued("https://vidoza.net/vz302/v.mp4", "302@ _ Jazz-una-historia");
        assertEquals(movie.getString(R.string.down_prog), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_check_circle_white_24dp, art(down.getIcon()));

        movie.onPrepareOptionsMenu(menu);
        // Re-preparing the menu keeps the check, again because the file now exists.
        assertEquals(R.drawable.ic_check_circle_white_24dp, art(down.getIcon()));
        movie.onOptionsItemSelected(down);
        assertFalse(file.exists());
        assertEquals(R.drawable.ic_file_download_white_24dp, art(down.getIcon()));
    }

    @Test
    public void tooLittleSpaceGivesItsDialog() throws Exception {
        // Zero free and available blocks make the space check fail.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 0, 0);
        Ficha ficha = QuickPlayTest.ficha("Faro");
        mark(ficha, 0).performClick();
        // The dialog appears after asynchronous work, so the test waits for both the dialog and
        // its message view before reading the text.
        TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null);
        assertEquals(ficha.getString(R.string.no_storage), ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertEquals(0, downloads.getRequestCount());
        // No request is queued and the mark keeps its download icon.
        assertEquals(R.drawable.ic_cloud_download_white_36dp, art(mark(ficha, 0).getBackground()));
    }
}
