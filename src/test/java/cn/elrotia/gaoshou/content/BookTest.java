/*
 * A single scenario walks the Book tab as a guest. It covers the first page of groups, a load-more
 * that fails offline and is retried, and the end-of-list toast. It then checks pull-to-refresh,
 * including a refresh that fails, and a switch of category. Finally it expands a book whose
 * chapters arrive late and taps a chapter, whose intent extras are checked. Group counts trace the
 * paging: 5 on a first page, then 6 after the second page.
 */
package cn.elrotia.gaoshou.content;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;

import cn.elrotia.gaoshou.MainActivity;
import cn.elrotia.gaoshou.R;
import cn.elrotia.gaoshou.base.BaseWebActivity;
import cn.elrotia.gaoshou.modules.book.Book;
import cn.elrotia.gaoshou.modules.book.BookFragment;

import in.srain.cube.views.ptr.PtrFrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J12: the Book tab. */
@RunWith(RobolectricTestRunner.class)
public class BookTest extends ContentTest {

    @Test
    public void booksByCategoryWithPagingChaptersAndAChapter() throws Exception {
        // A guest is enough here, since the Book tab is browsable without logging in.
        MainActivity main = guest();
        BookFragment books = tab(main, R.id.rb_book, 3);
        final View root = books.getView();
        final ExpandableListView list = (ExpandableListView) root.findViewById(R.id.lv_book);
        settle(() -> list.getExpandableListAdapter().getGroupCount() == 5);
        assertEquals("考研英语词汇精讲", ((Book) list.getExpandableListAdapter().getGroup(0)).bookName);

        // offline points the HTTP proxy at port 1 for the duration, so the page request fails and
        // the retry toast shows.
        offline(() -> scrollToEnd(list), () -> app().getString(R.string.book_fragment_get_book_fail_retry).equals(lastToast()));
        scrollToEnd(list); // the failed page is asked for again
        // 5 from the first page plus 1 from the second gives 6.
        settle(() -> list.getExpandableListAdapter().getGroupCount() == 6);
        scrollToEnd(list);
        settle(() -> app().getString(R.string.book_no_more).equals(lastToast()));

        // The refresh replaces the paged list with the first page again, so the count drops back
        // from 6 to 5.
        pullDown(root.findViewById(R.id.refresh_frame_layout), list);
        settle(() -> list.getExpandableListAdapter().getGroupCount() == 5);
        final PtrFrameLayout frame = (PtrFrameLayout) root.findViewById(R.id.refresh_frame_layout);
        offline(() -> pullDown(frame, list),
                () -> app().getString(R.string.book_fragment_get_book_fail_retry).equals(lastToast()) && !frame.isRefreshing());
        scrollToEnd(list); // the emptied list is retried from page 0
        settle(() -> list.getExpandableListAdapter().getGroupCount() == 5);

        root.findViewById(R.id.rb_math).performClick();
        settle(() -> "考研数学复习全书".equals(((Book) list.getExpandableListAdapter().getGroup(0)).bookName));
        // The first tap expands the group and asks for its chapters. The second collapses it
        // before they arrive.
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 0, 0); // closed again before the chapters came
        // The real network answer comes back off the main thread, so a short real-time wait lets
        // it land.
        Thread.sleep(500);
        settle(() -> list.getExpandableListAdapter().getChildrenCount(0) == 3);
        // Draining handles any answers already queued. The count must still be 3, so the chapters
        // were not added twice.
        drain();
        assertEquals(3, list.getExpandableListAdapter().getChildrenCount(0));
        list.performItemClick(null, 0, 0);
        assertEquals(true, list.isGroupExpanded(0));
        // Flat positions count the group row first: 0 is group 0 and 1 is its first chapter, so 2
        // is its second chapter.
        list.performItemClick(null, 2, 0);
        Intent chapter = shadowOf(main).getNextStartedActivity();
        assertEquals(BaseWebActivity.class.getName(), chapter.getComponent().getClassName());
        assertEquals(2, chapter.getIntExtra("from", 0));
        assertEquals("7", chapter.getStringExtra("id"));
        assertEquals("考研数学复习全书", chapter.getStringExtra("title"));
    }
}
