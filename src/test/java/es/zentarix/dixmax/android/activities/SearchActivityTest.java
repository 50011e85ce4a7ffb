/*
 * Checks the search screen reached from the hub's search item. Typing three or more letters shows
 * a match count and a list, and tapping a poster opens the title and finishes the screen. Shorter
 * text hides the list and restores the hint, and an empty result shows the no-results text. setUp
 * keeps the result text and the list, and each test waits on them, because answers arrive
 * asynchronously.
 */
package es.zentarix.dixmax.android.activities;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import es.zentarix.dixmax.android.R;
import es.zentarix.dixmax.android.TestSupport;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    private SearchActivity search;
    private TextView text;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        TestSupport.login("ana", "ana123");
        Inicio inicio = Robolectric.buildActivity(Inicio.class).setup().get();
        shadowOf(inicio).clickMenuItem(R.id.i_search);
        search = Robolectric.buildActivity(SearchActivity.class, shadowOf(inicio).getNextStartedActivity()).setup().get();
        // searchView is filled in after setup, so tests wait for it before typing.
        TestSupport.waitUntil(() -> search.searchView != null);
        text = search.findViewById(R.id.textView23);
        list = search.findViewById(R.id.recycler_search);
    }

    @Test
    public void threeLettersListTheMatchesAndATapOpensTheTitle() throws Exception {
        search.searchView.setQuery("del", false);
        // The count text is total_res_search, a space and the number of matches, here 2.
        TestSupport.waitUntil(() -> text.getText().toString().equals(search.getString(R.string.total_res_search) + " 2"));
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(2, list.getAdapter().getItemCount());

        // The adapter count can be right before rows are laid out, so the test waits for two child
        // views before clicking one.
        TestSupport.waitUntil(() -> list.getChildCount() == 2);
        list.getChildAt(0).findViewById(R.id.imgFicha).performClick();
        TestSupport.waitUntil(search::isFinishing);
        Intent started = shadowOf(search).getNextStartedActivity();
        assertEquals(Ficha.class.getName(), started.getComponent().getClassName());
        assertEquals("101", started.getStringExtra("id"));
    }

    @Test
    public void fewerLettersHideTheListAndNoMatchSaysSo() throws Exception {
        search.searchView.setQuery("del", false);
        // Waiting for an adapter confirms the three-letter search was answered. The shorter query
        // then takes effect immediately, with no wait.
        TestSupport.waitUntil(() -> list.getAdapter() != null);
        search.searchView.setQuery("de", false);
        assertEquals(View.INVISIBLE, list.getVisibility());
        assertEquals(search.getString(R.string.search_hint), text.getText().toString());

        search.searchView.setQuery("xyz", false);
        TestSupport.waitUntil(() -> text.getText().toString().equals(search.getString(R.string.no_results)));
    }

    @Test
    public void anEarlierSearchAnsweringLateChangesNothing() throws Exception {
        // The two queries are set back to back, so the three-letter request is still in flight
        // when the text drops to two letters. After two seconds its late answer must not override
        // the hint or leave the progress bar showing.
        search.searchView.setQuery("del", false);
        search.searchView.setQuery("de", false);
        TestSupport.runFor(2000);
        assertEquals(search.getString(R.string.search_hint), text.getText().toString());
        assertEquals(View.INVISIBLE, search.findViewById(R.id.progressBar12).getVisibility());
    }
}
