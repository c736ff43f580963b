/*
 * Two tests cover the Info tab. As a guest, the first loads the 5-row list and switches type while
 * a page of the old type is delayed. It checks that the late page is not added, then goes through
 * a load-more that fails offline and is retried, the no-more toast, and both a successful and a
 * failed pull-to-refresh. It ends on a filter and an article whose heat counter is read straight
 * from the API. As student2, the second adds a college subscription through a picker popup and
 * then deletes it.
 */
package cn.elrotia.gaoshou.content;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ListView;

import cn.elrotia.gaoshou.MainActivity;
import cn.elrotia.gaoshou.R;
import cn.elrotia.gaoshou.base.BaseWebActivity;
import cn.elrotia.gaoshou.model.College;
import cn.elrotia.gaoshou.modules.info.InfoFragment;
import cn.elrotia.gaoshou.modules.info.InfoItem;
import cn.elrotia.gaoshou.widget.LoadMoreListView;

import in.srain.cube.views.ptr.PtrFrameLayout;

import com.alibaba.fastjson.JSON;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J9: the Info tab: the list and its filters, and the subscribed colleges. */
@RunWith(RobolectricTestRunner.class)
public class InfoTest extends ContentTest {

    private static String title(ListView list, int row) {
        return ((InfoItem) list.getItemAtPosition(row)).title;
    }

    /**
     * The detail answer's "info" field is itself a JSON string, hence the two parses. fastjson's
     * getIntValue gives 0 when the key is absent.
     */
    private static int heat(String info) throws Exception {
        // The API is read directly, not through the app, and try-with-resources closes the stream.
        try (java.io.InputStream in = new java.net.URL("http://api.example/app/gsapp/gsinfoDataByID.do?id=" + info).openStream()) {
            return JSON.parseObject(JSON.parseObject(new String(in.readAllBytes(), "UTF-8")).getString("info")).getIntValue("heat");
        }
    }

    @Test
    public void listByTypeWithFiltersPagingRefreshAndArticle() throws Exception {
        MainActivity main = guest();
        InfoFragment info = tab(main, R.id.rb_info, 2);
        final ListView list = (ListView) info.getView().findViewById(R.id.lv_info);
        settle(() -> list.getCount() == 5);
        assertEquals("教育部发布2025年全国硕士研究生招生工作管理规定", title(list, 0));
        clickRow(list, 0);
        // Taking the started intent here clears it, so the check at the end reads the later
        // article's intent.
        shadowOf(main).getNextStartedActivity();

        // server comes from the parent class. This holds back its next answer for the list-by-type
        // path.
        server.delayNext("/app/gsapp/gsinfoByType.do", 1000);
        scrollToEnd(list);
        settle(() -> !((LoadMoreListView) list).isLoading());
        Thread.sleep(200); // page 2 of the old type is still on its way when the type changes
        info.getView().findViewById(R.id.rb_bkzd).performClick();
        Thread.sleep(1000); // the server answers before the header has come down
        // After the answers already in are drained, the count must still be 5, so the late page of
        // the old type was not appended.
        settle(() -> list.getCount() == 5);
        drain();
        assertEquals(5, list.getCount());
        offline(() -> scrollToEnd(list), () -> "获取资讯失败, 请重试。".equals(lastToast()));
        scrollToEnd(list); // the failed page is asked for again
        // 5 rows plus 2 from the second page gives 7.
        settle(() -> list.getCount() == 7);
        scrollToEnd(list);
        settle(() -> "没有更多相关资讯。".equals(lastToast()));
        assertEquals(7, list.getCount());

        pullDown(info.getView().findViewById(R.id.refresh_frame_layout), list);
        settle(() -> list.getCount() == 5);
        scrollToEnd(list); // a refresh starts paging again from page 2
        settle(() -> list.getCount() == 7);
        final PtrFrameLayout frame = (PtrFrameLayout) info.getView().findViewById(R.id.refresh_frame_layout);
        // A failed refresh has to show its toast and also release the refreshing state.
        offline(() -> pullDown(frame, list), () -> "获取最新资讯失败, 请重试。".equals(lastToast()) && !frame.isRefreshing());
        scrollToEnd(list); // the emptied list is retried from page 1
        settle(() -> list.getCount() == 5);

        info.getView().findViewById(R.id.rb_4).performClick();
        // This filter leaves exactly one row.
        settle(() -> list.getCount() == 1);
        assertEquals("英语阅读：长难句拆解技巧", title(list, 0));

        // The heat is read before the tap so that a rise can be measured.
        int heat = heat("1034");
        clickRow(list, 0);
        Intent article = shadowOf(main).getNextStartedActivity();
        assertEquals(BaseWebActivity.class.getName(), article.getComponent().getClassName());
        assertEquals("1034", article.getStringExtra("id"));
        assertEquals("英语阅读：长难句拆解技巧", article.getStringExtra("title"));
        // This polls at most 50 times at 100 ms, about 5 s, while the value stays unchanged.
        for (int i = 0; i < 50 && heat("1034") == heat; i++) {
            Thread.sleep(100); // reported in the background, though an earlier article is recorded
        }
        // Exactly one more view is expected, not just any rise.
        assertEquals(heat + 1, heat("1034"));
    }

    @Test
    public void collegeSubscriptionsAreAddedChosenAndDeleted() {
        // The picker needs regions and subjects already cached.
        preload();
        MainActivity main = login("student2");
        InfoFragment info = tab(main, R.id.rb_info, 2);
        final View root = info.getView();
        settle(() -> ((ListView) root.findViewById(R.id.lv_info)).getCount() == 5);

        root.findViewById(R.id.rb_3).performClick();
        final ViewGroup tags = (ViewGroup) popup();
        // With no subscription the popup holds 3 children, with "+" second.
        settle(() -> tags.getChildCount() == 3);
        assertEquals("+", ((TextView) tags.getChildAt(1)).getText().toString());
        tags.getChildAt(1).performClick();

        // popup returns the latest window, which is now the picker opened by "+".
        View picker = popup();
        clickRow((ListView) picker.findViewById(R.id.lv1), 0);
        final ListView schools = (ListView) picker.findViewById(R.id.lv2);
        settle(() -> schools.getAdapter() != null && schools.getCount() > 0);
        clickRow(schools, 0);
        // The name is read from the same row that was tapped, for the later comparisons.
        String school = ((College) schools.getItemAtPosition(0)).collegeName;
        picker.findViewById(R.id.tvSubmit).performClick();
        settle(() -> root.findViewById(R.id.ll_school).getVisibility() == View.VISIBLE);
        assertEquals(school, text(root, R.id.tv_school));

        root.findViewById(R.id.rb_3).performClick();
        final ViewGroup again = (ViewGroup) popup();
        // One subscription adds a child, giving 4, with the school second.
        settle(() -> again.getChildCount() == 4);
        assertEquals(school, ((TextView) again.getChildAt(1)).getText().toString());
        // Tapping the fourth child and then the school removes the subscription, so the popup goes
        // back to 3 children and the school bar hides.
        again.getChildAt(3).performClick();
        again.getChildAt(1).performClick();
        settle(() -> again.getChildCount() == 3);
        assertEquals(View.GONE, root.findViewById(R.id.ll_school).getVisibility());
    }
}
