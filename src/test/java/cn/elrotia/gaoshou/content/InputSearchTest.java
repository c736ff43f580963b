/*
 * Logged in as student1, the test goes from the home "more" link to SearchActivity and from its
 * search box to InputSearchActivity. It checks that the keyword list does not end in a blank row,
 * and that typing switches the commit button's label. Submitting must start a keyword search,
 * finish the input screen and save the keyword. Reopening shows hot keywords first and the history
 * header second to last. Tapping a hot keyword and then the saved one must each start a search.
 */
package cn.elrotia.gaoshou.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import cn.elrotia.gaoshou.MainActivity;
import cn.elrotia.gaoshou.R;
import cn.elrotia.gaoshou.modules.search.InputSearchActivity;
import cn.elrotia.gaoshou.modules.search.SearchActivity;
import cn.elrotia.gaoshou.modules.search.SearchResultActivity;
import cn.elrotia.gaoshou.session.UserPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J16: the keyword input with hot keywords and history, from SearchActivity's search box. */
@RunWith(RobolectricTestRunner.class)
public class InputSearchTest extends ContentTest {

    private static void assertKeywordSearch(Intent results, String keyword) {
        assertEquals(SearchResultActivity.class.getName(), results.getComponent().getClassName());
        // The default of -1 makes a missing extra fail the check.
        assertEquals(SearchResultActivity.FROM_KEYWORD, results.getIntExtra("from", -1));
        assertEquals(keyword, results.getStringExtra("keyword"));
    }

    @Test
    public void typedHotAndPastKeywordsStartTheSearch() {
        MainActivity main = login("student1");
        main.findViewById(R.id.gsMore).performClick();
        SearchActivity search = next(main, SearchActivity.class);
        search.findViewById(R.id.tvSearch).performClick();
        InputSearchActivity input = next(search, InputSearchActivity.class);
        final ListView fresh = (ListView) input.findViewById(R.id.lvKeyWordList);
        settle(() -> fresh.getCount() > 0);
        // A fresh list with no history must not end in an empty entry.
        assertFalse("blank history row", fresh.getItemAtPosition(fresh.getCount() - 1).toString().isEmpty());

        // With the box empty the button reads as cancel. The text change below switches it to
        // search.
        assertEquals("取消", text(input.findViewById(android.R.id.content), R.id.tvCommit));
        ((EditText) input.findViewById(R.id.etContent)).setText("李明");
        assertEquals("搜索", text(input.findViewById(android.R.id.content), R.id.tvCommit));
        input.findViewById(R.id.tvCommit).performClick();
        assertKeywordSearch(shadowOf(input).getNextStartedActivity(), "李明");
        // Submitting closes the input screen as well as starting the results.
        assertTrue(input.isFinishing());
        // startsWith lets the stored value carry earlier keywords after the newest one.
        settle(() -> UserPrefs.getInstance().getKeyword().startsWith("李明"));

        search.findViewById(R.id.tvSearch).performClick();
        InputSearchActivity again = next(search, InputSearchActivity.class);
        final ListView words = (ListView) again.findViewById(R.id.lvKeyWordList);
        // The history header sits second to last, so the one saved keyword is the last row.
        settle(() -> words.getCount() > 2 && "搜索历史".equals(words.getItemAtPosition(words.getCount() - 2)));
        // Row 0 is a hot keyword from the server, read before tapping.
        String hot = (String) words.getItemAtPosition(0);
        clickRow(words, 0);
        assertKeywordSearch(shadowOf(again).getNextStartedActivity(), hot);
        assertEquals("李明", words.getItemAtPosition(words.getCount() - 1));
        clickRow(words, words.getCount() - 1);
        assertKeywordSearch(shadowOf(again).getNextStartedActivity(), "李明");
    }
}
