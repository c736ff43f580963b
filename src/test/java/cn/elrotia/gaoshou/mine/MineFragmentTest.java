package cn.elrotia.gaoshou.mine;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import cn.elrotia.gaoshou.MainActivity;
import cn.elrotia.gaoshou.api.FavoriteApi;
import cn.elrotia.gaoshou.api.ResultCallback;
import cn.elrotia.gaoshou.api.UserApi;
import cn.elrotia.gaoshou.model.TutorProfile;
import cn.elrotia.gaoshou.modules.mine.StudentAdapter;
import cn.elrotia.gaoshou.session.UserManager;

import cn.elrotia.gaoshou.R;
import cn.elrotia.gaoshou.modules.chat.ChatActivity;
import cn.elrotia.gaoshou.modules.mine.MineFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MineFragmentTest extends Mine {

    @Test
    public void studentSeesHeaderAndBoundAssistantAndChatsWithThem() {
        MineFragment mine = mineTab("student1");
        TextView nick = (TextView) mine.getView().findViewById(R.id.tv_techName);
        TextView sex = (TextView) mine.getView().findViewById(R.id.tv_sex);
        waitForText((TextView) mine.getView().findViewById(R.id.mine_bind_ass_nick), "何老师");
        assertEquals("陈晓", nick.getText().toString());
        assertEquals("女", sex.getText().toString());

        mine.getView().findViewById(R.id.mine_bind_ass_layout).performClick();
        ChatActivity chat = next(mine.getActivity(), ChatActivity.class);
        assertEquals("assistant1", chat.getIntent().getStringExtra("hxId"));
    }

    @Test
    public void favouritesTabsListWhatWasCollectedAndDeleteACounselor() {
        MainActivity main = login("student2", MainActivity.class);
        final List<Boolean> added = new ArrayList<>();
        ResultCallback<Boolean> done = new ResultCallback<Boolean>() {
            @Override
            public void onResult(Boolean result) {
                added.add(result);
            }
        };
        FavoriteApi.addCounselorCollect("206", done);
        FavoriteApi.addInfoCollect("1001", done);
        FavoriteApi.addBookCollect("2", done);
        waitUntil(() -> added.size() == 3);
        main.findViewById(R.id.rb_mine).performClick();
        idle();
        View mine = main.getSupportFragmentManager().findFragmentByTag("tab4").getView();

        final ListView list = (ListView) mine.findViewById(R.id.lv_collect);
        waitUntil(() -> rowWithText(list, "刘洋") != null);
        int before = list.getAdapter().getCount();
        rowWithText(list, "刘洋").findViewById(R.id.counselor_delete).performClick();
        waitForToast("删除收藏成功");
        assertEquals(before - 1, list.getAdapter().getCount());
        idle();
        assertEquals(null, rowWithText(list, "刘洋"));

        mine.findViewById(R.id.fav_info).performClick();
        waitUntil(() -> rowWithText(list, "教育部发布2025年全国硕士研究生招生工作管理规定") != null);

        mine.findViewById(R.id.fav_book).performClick();
        final ExpandableListView books = (ExpandableListView) mine.findViewById(R.id.lv_collect_book);
        waitUntil(() -> rowWithText(books, "《考研英语阅读理解精读100篇》") != null);
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void assistantSeesTheirStudentsTab() {
        MineFragment mine = mineTab("assistant1");
        final ListView list = (ListView) mine.getView().findViewById(R.id.lv_collect);
        assertEquals(View.VISIBLE, mine.getView().findViewById(R.id.fav_students).getVisibility());
        assertEquals(View.GONE, mine.getView().findViewById(R.id.mine_bind_ass_layout).getVisibility());
        waitUntil(() -> rowWithText(list, "陈晓") != null);

        // a row bound to another student before the first one's status comes shows its own student's
        final boolean[] saved = new boolean[1];
        UserApi.updateStudentProgress("101", -1, 3, null, new ResultCallback<Boolean>() {
            @Override
            public void onResult(Boolean result) {
                saved[0] = result;
            }
        });
        waitUntil(() -> saved[0]);
        TutorProfile lin = new TutorProfile(), chen = new TutorProfile();
        lin.userId = 102;
        chen.userId = 101;
        lin.college = chen.college = "北京大学";
        StudentAdapter rows = new StudentAdapter(mine.getActivity(), Arrays.asList(lin, chen));
        View row = rows.getView(0, null, list);
        rows.getView(1, row, list);
        TextView identity = (TextView) row.findViewById(R.id.identity);
        assertEquals("会员", identity.getText().toString());
        waitUntil(() -> UserManager.getInstance().getStudentStatus("102") != null);
        assertEquals("会员", identity.getText().toString());
    }

    /** The row on screen that shows the text, or null. */
    private static View rowWithText(ListView list, String text) {
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        for (int i = 0; i < list.getChildCount(); i++) {
            ArrayList<View> found = new ArrayList<>();
            list.getChildAt(i).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) {
                return list.getChildAt(i);
            }
        }
        return null;
    }
}
