/*
 * Sets a region, school and subject filter in two popups, searches, and checks the intent that
 * starts the results. The search is saved to the user's history, keyed so that it holds the
 * college id. On a reopened search screen the history row restarts the same filter, and its delete
 * button hides the row and removes it from UserPrefs.
 */
package cn.elrotia.gaoshou.content;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import cn.elrotia.gaoshou.MainActivity;
import cn.elrotia.gaoshou.R;
import cn.elrotia.gaoshou.modules.search.SearchActivity;
import cn.elrotia.gaoshou.modules.search.SearchResultActivity;
import cn.elrotia.gaoshou.session.UserPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J15: the counselor search by region, college and subject, and its history. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest extends ContentTest {

    /**
     * Shared by the search button and the history row, so both paths must send the same four
     * extras; the "result" extra joins region, school and subject names with " / ".
     */
    private static void assertFilter(Intent results) {
        assertEquals(SearchResultActivity.class.getName(), results.getComponent().getClassName());
        assertEquals("1", results.getStringExtra("region_id"));
        assertEquals("10001", results.getStringExtra("college_id"));
        assertEquals("08", results.getStringExtra("major1"));
        assertEquals("北京 / 北京大学 / 工学", results.getStringExtra("result"));
    }

    @Test
    public void filtersStartTheResultsAndAreKeptInTheHistory() {
        preload();
        MainActivity main = login("student1");
        main.findViewById(R.id.gsMore).performClick();
        SearchActivity search = next(main, SearchActivity.class);

        search.findViewById(R.id.rlSelectRegion).performClick();
        View regions = popup();
        // Choosing row 1 of the regions fills the school list later, so the settle waits until it
        // has an adapter and rows.
        clickRow((ListView) regions.findViewById(R.id.lv1), 1);
        final ListView schools = (ListView) regions.findViewById(R.id.lv2);
        settle(() -> schools.getAdapter() != null && schools.getCount() > 0);
        clickRow(schools, 0);
        regions.findViewById(R.id.tvSubmit).performClick();
        // The region field shows the chosen school, not the region.
        assertEquals("北京大学", text(search, R.id.tvRegion));

        search.findViewById(R.id.rlSelectXueke2Id).performClick();
        View subjects = popup();
        clickRow((ListView) subjects.findViewById(R.id.lv1), 5); // 医学 has professional subjects only
        ListView second = (ListView) subjects.findViewById(R.id.lv2);
        assertEquals(2, second.getCount()); // the title and 临床医学
        clickRow(second, 1);
        // Choosing 临床医学 fills the third level with two rows.
        assertEquals(2, ((ListView) subjects.findViewById(R.id.lv3)).getCount());
        // Going back to row 1 of the first level before submitting makes 工学 the submitted subject,
        // with major1 "08"; the medical choice is not kept.
        clickRow((ListView) subjects.findViewById(R.id.lv1), 1);
        subjects.findViewById(R.id.tvSubmit).performClick();
        assertEquals("工学", text(search, R.id.tvXueke2Id));

        search.findViewById(R.id.btnSearch).performClick();
        assertFilter(shadowOf(search).getNextStartedActivity());
        // The history is written after the results start, so the test waits for the college id to
        // appear in it.
        settle(() -> UserPrefs.getInstance().getSearchHistory().contains("10001"));

        main.findViewById(R.id.gsMore).performClick();
        SearchActivity again = next(main, SearchActivity.class);
        final ViewGroup history = (ViewGroup) again.findViewById(R.id.llAllHistory);
        // The new screen builds its history rows after it opens; exactly one is expected. Its
        // label leaves out the region, unlike the "result" extra.
        settle(() -> history.getChildCount() == 1);
        assertEquals("北京大学 / 工学", text(history, R.id.tvHistory));
        history.findViewById(R.id.rlHistoryItem).performClick();
        assertFilter(shadowOf(again).getNextStartedActivity());
        history.findViewById(R.id.btnDelete).performClick();
        // The row is hidden at once, while removal from the stored history is awaited.
        assertEquals(View.GONE, history.findViewById(R.id.rlHistoryItem).getVisibility());
        settle(() -> !UserPrefs.getInstance().getSearchHistory().contains("10001"));
    }

    /**
     * Looks the id up under the activity's content root, through the view-based text helper.
     */
    private static String text(android.app.Activity activity, int id) {
        return text(activity.findViewById(android.R.id.content), id);
    }
}
