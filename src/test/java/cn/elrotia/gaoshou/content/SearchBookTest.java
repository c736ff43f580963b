/*
 * Both tests reach SearchBookActivity from the Book tab's search icon through the search helper,
 * which types a keyword and taps search. As a guest, the first checks the no-result toast, then
 * paging of 5 and 7 results with an offline failure and retry. It also checks that a new search
 * starts from the first page and that a failed new search empties the list for a retry, then opens
 * a chapter. As student3, the second reads a chapter, checks the title bar and the HTML, and
 * favourites and unfavourites its book.
 */
package cn.elrotia.gaoshou.content;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;

import cn.elrotia.gaoshou.MainActivity;
import cn.elrotia.gaoshou.R;
import cn.elrotia.gaoshou.base.BaseWebActivity;
import cn.elrotia.gaoshou.modules.book.Book;
import cn.elrotia.gaoshou.modules.book.BookFragment;
import cn.elrotia.gaoshou.modules.book.SearchBookActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J13: books by keyword, from the Book tab's search icon; J14: a chapter read there, its book favourited. */
@RunWith(RobolectricTestRunner.class)
public class SearchBookTest extends ContentTest {

    /**
     * The tab must be shown before its action-bar icon can be tapped.
     */
    private static SearchBookActivity search(MainActivity main, String keyword) {
        BookFragment books = tab(main, R.id.rb_book, 3);
        books.getView().findViewById(R.id.action_bar_right_action).performClick();
        SearchBookActivity search = next(main, SearchBookActivity.class);
        ((EditText) search.findViewById(R.id.et_book)).setText(keyword);
        search.findViewById(R.id.btn_book_search).performClick();
        return search;
    }

    private static String name(ExpandableListView list, int group) {
        return ((Book) list.getExpandableListAdapter().getGroup(group)).bookName;
    }

    @Test
    public void keywordSearchPagesAndOpensAChapter() {
        SearchBookActivity search = search(guest(), "没有这本书");
        // A keyword with no match gives the sorry toast instead of rows.
        settle(() -> app().getString(R.string.book_fragment_sorry_no_related_books).equals(lastToast()));

        ((EditText) search.findViewById(R.id.et_book)).setText("英语");
        search.findViewById(R.id.btn_book_search).performClick();
        final ExpandableListView list = (ExpandableListView) search.findViewById(R.id.lv_book);
        settle(() -> list.getExpandableListAdapter().getGroupCount() == 5);
        offline(() -> scrollToEnd(list), () -> app().getString(R.string.book_fragment_get_book_fail_retry).equals(lastToast()));
        scrollToEnd(list); // the failed page is asked for again
        // 5 rows from the first page plus 2 from the second gives 7.
        settle(() -> list.getExpandableListAdapter().getGroupCount() == 7);
        // Index 6 is the last of those 7 rows.
        assertEquals("研究生面试英语", name(list, 6));
        scrollToEnd(list);
        settle(() -> app().getString(R.string.book_no_more).equals(lastToast()));

        search.findViewById(R.id.btn_book_search).performClick(); // a new search pages from its start
        settle(() -> list.getExpandableListAdapter().getGroupCount() == 5);
        scrollToEnd(list);
        settle(() -> list.getExpandableListAdapter().getGroupCount() == 7);
        // A new search that fails offline shows the retry toast and leaves the list empty.
        offline(() -> search.findViewById(R.id.btn_book_search).performClick(),
                () -> app().getString(R.string.book_fragment_get_book_fail_retry).equals(lastToast()));
        scrollToEnd(list); // the emptied list is retried from page 0
        settle(() -> list.getExpandableListAdapter().getGroupCount() == 5);

        // Tapping group 0 expands it and asks for its chapters.
        list.performItemClick(null, 0, 0);
        settle(() -> list.getExpandableListAdapter().getChildrenCount(0) == 3);
        // Flat position 1 is the first chapter under group 0.
        list.performItemClick(null, 1, 0);
        Intent chapter = shadowOf(search).getNextStartedActivity();
        assertEquals(BaseWebActivity.class.getName(), chapter.getComponent().getClassName());
        // The chapter screen is titled with its book's name.
        assertEquals(name(list, 0), chapter.getStringExtra("title"));
    }

    @Test
    public void chapterIsReadAndItsBookFavourited() {
        SearchBookActivity search = search(login("student3"), "真题");
        final ExpandableListView list = (ExpandableListView) search.findViewById(R.id.lv_book);
        // This keyword matches exactly two books.
        settle(() -> list.getExpandableListAdapter().getGroupCount() == 2);
        list.performItemClick(null, 0, 0);
        settle(() -> list.getExpandableListAdapter().getChildrenCount(0) == 3);
        list.performItemClick(null, 1, 0);
        BaseWebActivity page = next(search, BaseWebActivity.class);
        // The title bar joins the book name and the chapter name with " - ".
        assertEquals("考研英语历年真题解析 - 基础词汇", text(page.findViewById(R.id.action_bar), R.id.action_bar_title));
        final WebView web = (WebView) page.findViewById(R.id.web_view);
        settle(() -> shadowOf(web).getLastLoadDataWithBaseURL().data.contains("《考研英语历年真题解析》第1章"));

        // The button toggles, so the first tap adds the book and the second removes it.
        page.findViewById(R.id.action_bar_right_action).performClick();
        settle(() -> app().getString(R.string.fav_book_success).equals(lastToast()));
        page.findViewById(R.id.action_bar_right_action).performClick();
        settle(() -> app().getString(R.string.fav_del_success).equals(lastToast()));
    }
}
