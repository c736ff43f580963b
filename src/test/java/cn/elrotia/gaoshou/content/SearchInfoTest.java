/*
 * Drives the Info tab's keyword search as a guest. An empty keyword is refused, then a keyword
 * search is paged by scrolling through a failed page, its end and a failed fresh search, and
 * finally a row opens its article. Each wait is a condition handed to settle or offline, checked
 * against the list's row count or the latest toast.
 */
package cn.elrotia.gaoshou.content;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import cn.elrotia.gaoshou.MainActivity;
import cn.elrotia.gaoshou.R;
import cn.elrotia.gaoshou.base.BaseWebActivity;
import cn.elrotia.gaoshou.modules.info.InfoFragment;
import cn.elrotia.gaoshou.modules.info.SearchInfoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J10: info by keyword, from the Info tab's search icon. */
@RunWith(RobolectricTestRunner.class)
public class SearchInfoTest extends ContentTest {

    @Test
    public void keywordSearchPagesAndOpensAnArticle() {
        MainActivity main = guest();
        InfoFragment info = tab(main, R.id.rb_info, 2);
        info.getView().findViewById(R.id.action_bar_right_action).performClick();
        SearchInfoActivity search = next(main, SearchInfoActivity.class);

        // With the keyword field still empty, the search click must only toast
        // search_enter_keywords and load nothing.
        search.findViewById(R.id.btn_info_search).performClick();
        assertEquals(app().getString(R.string.search_enter_keywords), lastToast());

        ((EditText) search.findViewById(R.id.et_info)).setText("北京");
        search.findViewById(R.id.btn_info_search).performClick();
        final ListView list = (ListView) search.findViewById(R.id.lv);
        // The first page brings the list to five rows.
        settle(() -> list.getCount() == 5);
        // The scroll runs with the network down, so the paging failure toast appears and the list
        // stays at five rows.
        offline(() -> scrollToEnd(list), () -> "获取资讯失败, 请重试。".equals(lastToast()));
        scrollToEnd(list); // the failed page is asked for again
        // The retried page takes the list from 5 to 8 rows, so this page adds three.
        settle(() -> list.getCount() == 8);
        scrollToEnd(list);
        // A scroll past the last page adds nothing and only toasts that there is no more.
        settle(() -> "没有更多相关资讯。".equals(lastToast()));

        search.findViewById(R.id.btn_info_search).performClick(); // a new search pages from its start
        settle(() -> list.getCount() == 5);
        scrollToEnd(list);
        settle(() -> list.getCount() == 8);
        // A fresh search made offline shows the refresh failure toast, not the paging one.
        offline(() -> search.findViewById(R.id.btn_info_search).performClick(), () -> "获取最新资讯失败, 请重试。".equals(lastToast()));
        scrollToEnd(list); // the emptied list is retried from page 1
        settle(() -> list.getCount() == 5);
        scrollToEnd(list);
        settle(() -> list.getCount() == 8);

        // Row 7 is the last of the eight rows, counting from 0; its title travels to the web
        // screen as the "title" extra.
        clickRow(list, 7);
        Intent article = shadowOf(search).getNextStartedActivity();
        assertEquals(BaseWebActivity.class.getName(), article.getComponent().getClassName());
        assertEquals("北京大学2024年调剂录取名单", article.getStringExtra("title"));
    }
}
