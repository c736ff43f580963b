package cn.elrotia.gaoshou.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import cn.elrotia.gaoshou.MyApplication;
import cn.elrotia.gaoshou.R;
import cn.elrotia.gaoshou.modules.mine.MineFragment;
import cn.elrotia.gaoshou.modules.mine.StudentSelfActivity;
import cn.elrotia.gaoshou.session.UserPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StudentSelfTest extends Mine {

    @Test
    public void studentEditsTheirProfileAndSavesIt() throws Exception {
        String student = newStudent();
        MineFragment mine = mineTab(student);
        mine.getView().findViewById(R.id.mine_header).performClick();
        ActivityController<StudentSelfActivity> controller = nextController(mine.getActivity(), StudentSelfActivity.class);
        StudentSelfActivity self = controller.get();
        // region and college were given at registration: they stay as they are
        assertFalse(self.findViewById(R.id.mine_stu_info_region).isEnabled());

        // a cancelled gallery pick is no new avatar; a chosen one goes with the next save only
        chooseAvatar(self, R.id.mine_stu_info_avatar, R.id.photo, false);
        edit(self, R.id.mine_stu_info_name, "小明");
        save(self);
        chooseAvatar(self, R.id.mine_stu_info_avatar, R.id.camera);
        save(self);
        String avatar = UserPrefs.getInstance().getAvatar();
        pick(self, R.id.mine_stu_info_sex, 1);
        edit(self, R.id.mine_stu_info_email, "XM@Mail.example");
        pick(self, R.id.mine_stu_info_grade, 0);
        self.findViewById(R.id.mine_stu_info_graduate_college).performClick();
        pickInPopup(0, 0);
        String college = value(self, R.id.mine_stu_info_graduate_college);
        self.findViewById(R.id.mine_stu_info_graduate_subject).performClick();
        pickInPopup(0, 1, 0); // row 0 of level 2 is the 学术硕士 title
        String subject = value(self, R.id.mine_stu_info_graduate_subject);
        assertFalse(subject.isEmpty());
        String grade = value(self, R.id.mine_stu_info_grade);
        save(self);
        assertEquals(avatar, UserPrefs.getInstance().getAvatar());
        shotAfterRecreate(controller, R.id.mine_stu_info_avatar);

        // logged out and in again: the profile comes back from the server
        MyApplication.getInstance().logout(null);
        mine = mineTab(student);
        assertEquals("小明", ((TextView) mine.getView().findViewById(R.id.tv_techName)).getText().toString());
        mine.getView().findViewById(R.id.mine_header).performClick();
        self = next(mine.getActivity(), StudentSelfActivity.class);
        assertEquals("女", value(self, R.id.mine_stu_info_sex));
        assertEquals("xm@mail.example", value(self, R.id.mine_stu_info_email));
        assertEquals(grade, value(self, R.id.mine_stu_info_grade));
        assertEquals(college, value(self, R.id.mine_stu_info_graduate_college));
        assertEquals(subject, value(self, R.id.mine_stu_info_graduate_subject));
    }

    @Test
    public void badInputIsRefusedAndLeavingWithChangesAsksFirst() {
        MineFragment mine = mineTab("student1");
        mine.getView().findViewById(R.id.mine_header).performClick();
        StudentSelfActivity self = next(mine.getActivity(), StudentSelfActivity.class);
        edit(self, R.id.mine_stu_info_name, "一二三四五六七八九十一");
        assertEquals("输入用户名过长。", ShadowToast.getTextOfLatestToast());
        assertTrue(latestDialog().isShowing());
        edit(self, R.id.mine_stu_info_email, "not-an-email");
        assertEquals("请输入合法的邮箱地址。", ShadowToast.getTextOfLatestToast());
        assertEquals("陈晓", value(self, R.id.mine_stu_info_name));

        pick(self, R.id.mine_stu_info_sex, 0);
        self.onBackPressed();
        assertFalse(self.isFinishing());
        latestDialog().findViewById(R.id.negativeButton).performClick();
        assertTrue(self.isFinishing());
    }

    private static void save(StudentSelfActivity self) {
        TextView save = (TextView) self.findViewById(R.id.action_bar_ok_action);
        assertEquals(View.VISIBLE, save.getVisibility());
        ShadowToast.reset();
        save.performClick();
        waitForToast("保存成功");
        assertEquals(View.GONE, save.getVisibility());
    }
}
