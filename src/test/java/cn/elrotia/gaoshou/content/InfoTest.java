package cn.elrotia.gaoshou.content;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import cn.elrotia.gaoshou.MainActivity;
import cn.elrotia.gaoshou.R;
import cn.elrotia.gaoshou.base.BaseWebActivity;
import cn.elrotia.gaoshou.modules.info.InfoFragment;
import cn.elrotia.gaoshou.modules.info.InfoItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J9: the Info tab. */
@RunWith(RobolectricTestRunner.class)
public class InfoTest extends ContentTest {

    private static String title(ListView list, int row) {
        return ((InfoItem) list.getItemAtPosition(row)).title;
    }

    @Test
    public void listByTypeWithFiltersPagingRefreshAndArticle() {
        MainActivity main = guest();
        InfoFragment info = tab(main, R.id.rb_info, 2);
        final ListView list = (ListView) info.getView().findViewById(R.id.lv_info);
        settle(() -> list.getCount() == 5);
        assertEquals("教育部发布2025年全国硕士研究生招生工作管理规定", title(list, 0));

        scrollToEnd(list);
        settle(() -> list.getCount() == 7);
        scrollToEnd(list);
        settle(() -> "没有更多相关资讯。".equals(lastToast()));
        assertEquals(7, list.getCount());

        pullDown(info.getView().findViewById(R.id.refresh_frame_layout), list);
        settle(() -> list.getCount() == 5);

        info.getView().findViewById(R.id.rb_2).performClick();
        settle(() -> list.getCount() == 3);
        assertEquals("2024年考研国家线公布，各学科门类分数一览", title(list, 2));

        info.getView().findViewById(R.id.rb_bkzd).performClick();
        settle(() -> list.getCount() == 5);
        info.getView().findViewById(R.id.rb_4).performClick();
        settle(() -> list.getCount() == 1);
        assertEquals("英语阅读：长难句拆解技巧", title(list, 0));

        clickRow(list, 0);
        Intent article = shadowOf(main).getNextStartedActivity();
        assertEquals(BaseWebActivity.class.getName(), article.getComponent().getClassName());
        assertEquals("1034", article.getStringExtra("id"));
        assertEquals("英语阅读：长难句拆解技巧", article.getStringExtra("title"));
    }
}
