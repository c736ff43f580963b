/*
 * Walks a logged-in student from the main screen through the search screens to the counselor
 * results for a typed keyword. The test then checks paging, re-sorting while a page is still
 * loading, a row opening the counselor's page and the bottom bar opening the assistant's chat. A
 * second test builds the results screen straight from its keyword intent to see an empty page end
 * the list.
 */
package cn.elrotia.gaoshou.content;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import cn.elrotia.gaoshou.MainActivity;
import cn.elrotia.gaoshou.R;
import cn.elrotia.gaoshou.model.TutorDetail;
import cn.elrotia.gaoshou.modules.chat.ChatActivity;
import cn.elrotia.gaoshou.modules.chat.CounselorInfoActivity;
import cn.elrotia.gaoshou.modules.search.InputSearchActivity;
import cn.elrotia.gaoshou.modules.search.SearchActivity;
import cn.elrotia.gaoshou.modules.search.SearchResultActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J17: the counselors found, sorted and paged; a row opens the counselor, the bar the assistant's chat. */
@RunWith(RobolectricTestRunner.class)
public class SearchResultTest extends ContentTest {

    /**
     * Assumes row 0 is a TutorDetail; if another kind of item sat there, the cast would throw.
     */
    private static String first(ListView list) {
        return ((TutorDetail) list.getItemAtPosition(0)).getNick();
    }

    @Test
    public void resultsSortPageAndOpenACounselor() {
        MainActivity main = login("student1");
        main.findViewById(R.id.gsMore).performClick();
        SearchActivity search = next(main, SearchActivity.class);
        search.findViewById(R.id.tvSearch).performClick();
        InputSearchActivity input = next(search, InputSearchActivity.class);
        ((EditText) input.findViewById(R.id.etContent)).setText("counselor");
        input.findViewById(R.id.tvCommit).performClick();
        SearchResultActivity results = next(input, SearchResultActivity.class);

        // The results header repeats the keyword typed on the input screen.
        assertEquals("counselor", text(results.findViewById(android.R.id.content), R.id.tvResult));
        final ListView list = (ListView) results.findViewById(R.id.lvContactList);
        // Eleven rows: ten counselors and the loading row, as the second test notes.
        settle(() -> list.getAdapter().getCount() == 11);
        assertEquals("李明", first(list));
        scrollToEnd(list);
        // The scroll asks for the next page, and the count grows from 11 to 12.
        settle(() -> list.getAdapter().getCount() == 12);

        // Sorting by number reloads from the start, so a different counselor comes first.
        results.findViewById(R.id.btnSortByNum).performClick();
        settle(() -> list.getAdapter().getCount() > 0 && "刘洋".equals(first(list)));
        scrollToEnd(list); // the next page is still on its way when the order changes
        results.findViewById(R.id.btnSortByNum).performClick();
        // After the second sort click the list must hold exactly 10 rows with 陈强 first, so the
        // page requested under the previous order is not appended to the new one.
        settle(() -> list.getAdapter().getCount() == 10 && "陈强".equals(first(list)));

        // The row's counselor is kept before the click so its userId can be matched against the
        // intent extra.
        TutorDetail counselor = (TutorDetail) list.getItemAtPosition(0);
        clickRow(list, 0);
        Intent page = shadowOf(results).getNextStartedActivity();
        assertEquals(CounselorInfoActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(counselor.userId, page.getIntExtra("userId", 0));
        assertEquals(CounselorInfoActivity.FROM_OTHER, page.getIntExtra("from", 0));

        // Waits for the bar to show the loaded name before the bar is clicked.
        settle(() -> "何老师".equals(text(results.findViewById(android.R.id.content), R.id.tvName)));
        results.findViewById(R.id.rlCommunicate).performClick();
        Intent chat = shadowOf(results).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("assistant1", chat.getStringExtra("hxId"));
    }

    @Test
    public void anEmptyPageAfterAFullOneEndsTheLoadingRow() {
        login("student1");
        // The keyword intent opens the results directly, without the search screens; the login
        // before it gives the screen a user session.
        SearchResultActivity results = Robolectric.buildActivity(SearchResultActivity.class,
                SearchResultActivity.createKeywordIntent(app(), "学院")).setup().get();
        final ListView list = (ListView) results.findViewById(R.id.lvContactList);
        settle(() -> list.getAdapter().getCount() == 11); // ten counselors and the loading row
        scrollToEnd(list);
        // The empty second page removes the loading row and adds nothing, so the count drops from
        // 11 to 10.
        settle(() -> list.getAdapter().getCount() == 10);
    }
}
