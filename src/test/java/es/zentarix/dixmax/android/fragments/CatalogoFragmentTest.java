/*
 * Exercises the catalogue tab of Inicio against the test stub server. It covers filtering by type
 * and genre through the popup, pull-to-refresh, loading the next page from the bottom button,
 * failed answers and saving the grid state. setUp logs in, opens the tab and waits until the grid
 * has an adapter; filtrar opens the filter popup, picks spinner entries through their dialogs and
 * applies the choice. The methods run in name order, so the last one is the scrolling test, which
 * refreshes with no filter.
 */
package es.zentarix.dixmax.android.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.ProxySelector;
import java.time.Duration;
import java.util.List;

import es.zentarix.dixmax.android.HomeFragmentTest;
import es.zentarix.dixmax.android.R;
import es.zentarix.dixmax.android.TestSupport;
import es.zentarix.dixmax.android.activities.Inicio;
import es.zentarix.dixmax.android.models.Ficha;
import es.zentarix.dixmax.android.utils.MultiViewTypeAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The last test leaves the shared catalogue cache unfiltered. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CatalogoFragmentTest {

    private Inicio activity;
    private RecyclerView grid;

    @Before
    public void setUp() throws Exception {
        TestSupport.login("ana", "ana123");
        activity = Robolectric.buildActivity(Inicio.class).setup().get();
        activity.findViewById(R.id.nav_catalogo).performClick();
        // The tab's fragment and its grid adapter appear asynchronously, so both are polled for.
        TestSupport.waitUntil(() -> activity.findViewById(R.id.recycler_catalogo) != null);
        grid = activity.findViewById(R.id.recycler_catalogo);
        TestSupport.waitUntil(() -> grid.getAdapter() != null);
    }

    @Test
    public void filterShowsOnlyThoseTitles() throws Exception {
        RecyclerView.Adapter before = grid.getAdapter();
        // Applying with nothing chosen must not show the progress dialog.
        filtrar(null, null);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertFalse(progress != null && progress.isShowing());

        // Movies with the mystery genre match exactly one title, whose card shows the rating 6.9.
        filtrar("Películas", "Misterio");
        TestSupport.waitUntil(() -> grid.getAdapter() != before);
        assertEquals(1, grid.getAdapter().getItemCount());
        TestSupport.waitUntil(() -> grid.getChildCount() == 1);
        assertEquals("6.9", ((TextView) grid.getChildAt(0).findViewById(R.id.textView22)).getText().toString());

        // Documentaries with the mystery genre match nothing: a toast shows and the grid keeps its
        // one previous title.
        filtrar("Documentales", "Misterio");
        TestSupport.waitUntil(() -> activity.getString(R.string.topic_no_res).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, grid.getAdapter().getItemCount());
    }

    @Test
    public void pullToRefreshKeepsTheFilter() throws Exception {
        filtrar("Documentales", null);
        // Documentaries alone give 2 titles; the refresh must reload those 2, not the 9 unfiltered
        // ones.
        TestSupport.waitUntil(() -> grid.getAdapter().getItemCount() == 2);
        SwipeRefreshLayout refresh = activity.findViewById(R.id.refresh);
        HomeFragmentTest.pullToRefresh(refresh);
        TestSupport.waitUntil(() -> !refresh.isRefreshing());
        assertEquals(2, grid.getAdapter().getItemCount());
    }

    @Test
    public void scrolledToTheBottomTheButtonAsksForTheNextPage() throws Exception {
        SwipeRefreshLayout refresh = activity.findViewById(R.id.refresh);
        HomeFragmentTest.pullToRefresh(refresh);
        TestSupport.waitUntil(() -> !refresh.isRefreshing());
        // Unfiltered, the stub gives 9 titles; scrolling to index 8 needs 2 s of looper time for
        // the smooth scroll to finish.
        assertEquals(9, grid.getAdapter().getItemCount());
        grid.smoothScrollToPosition(8);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(grid.canScrollVertically(1));

        // At the bottom, the filter button asks for the next page and shows progress until that
        // page arrives.
        activity.findViewById(R.id.filtrar).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        TestSupport.waitUntil(() -> !progress.isShowing());
        // The stub holds 9 titles: the page from 40 on is empty and the grid stays at its end.
        assertFalse(grid.canScrollVertically(1));
        assertEquals(9, grid.getAdapter().getItemCount());
    }

    @Test
    public void aNewFilterStartsAtItsFirstPage() throws Exception {
        // As after a page forward, which the stub's nine titles can't fill.
        Field page = CatalogoFragment.class.getDeclaredField("page");
        page.setAccessible(true);
        page.setInt(activity.getSupportFragmentManager().findFragmentById(R.id.contenedor), 80);
        RecyclerView.Adapter before = grid.getAdapter();
        filtrar("Documentales", null);
        TestSupport.waitUntil(() -> grid.getAdapter() != before);
        assertEquals(2, grid.getAdapter().getItemCount());
    }

    @Test
    public void aDroppedAnswerClosesTheDialogWithAnError() throws Exception {
        // The stub reads this property and cuts its answers for the explore path; clearing it in
        // finally keeps later tests unaffected.
        System.setProperty("stub.cut.path", "/api/v1/get/explore/");
        try {
            filtrar("Documentales", null);
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress.isShowing());
            TestSupport.waitUntil(() -> !progress.isShowing());
        } finally {
            System.clearProperty("stub.cut.path");
        }
        assertEquals(activity.getString(R.string.ser_conn_err), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingBeforeAFailureShowsNothing() throws Exception {
        // cutNetwork returns the previous ProxySelector, which is restored in finally.
        ProxySelector direct = TestSupport.cutNetwork();
        try {
            HomeFragmentTest.pullToRefresh(activity.findViewById(R.id.refresh));
            // Leaving the tab before the failed refresh ends means no toast may show, even after 2
            // s.
            TestSupport.leaveTab(activity);
            TestSupport.runFor(2000);
        } finally {
            ProxySelector.setDefault(direct);
        }
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savedStateKeepsWhatEachTitleIs() {
        Bundle state = new Bundle();
        // The fragment's saved state must hold the shown list under "catalogo".
        activity.getSupportFragmentManager().findFragmentById(R.id.contenedor).onSaveInstanceState(state);
        // Through a parcel, as when the system restores the screen in a new process.
        Parcel parcel = Parcel.obtain();
        // Written and then rewound to 0, because reading starts at the current position and would
        // otherwise start at the end.
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // Ficha's class loader is needed to unparcel the Ficha objects in the bundle.
        List<Ficha> restored = parcel.readBundle(Ficha.class.getClassLoader()).getParcelableArrayList("catalogo");
        List<Ficha> shown = ((MultiViewTypeAdapter) grid.getAdapter()).dataSet;
        assertEquals(shown.size(), restored.size());
        for (int i = 0; i < shown.size(); i++) {
            // The serie and visto flags of each position must survive the parcel.
            assertEquals(shown.get(i).getSerie(), restored.get(i).getSerie());
            assertEquals(shown.get(i).getVisto(), restored.get(i).getVisto());
        }
    }

    /** Picks the given type and genre (null: none) in the filter popup and applies them. */
    private void filtrar(String tipo, String genero) {
        activity.findViewById(R.id.filtrar).performClick();
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        pick(popup.findViewById(R.id.tipo), tipo);
        pick(popup.findViewById(R.id.genero), genero);
        popup.findViewById(R.id.btn_filtrar).performClick();
    }

    private static void pick(View spinner, String item) {
        // A null item leaves the spinner on its current choice.
        if (item == null) return;
        spinner.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (item.equals(list.getAdapter().getItem(i).toString())) list.performItemClick(null, i, i);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
