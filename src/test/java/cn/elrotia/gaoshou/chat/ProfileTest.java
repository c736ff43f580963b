/*
 * Exercises the contact list, the counselor, student and assistant profile screens, and comments
 * under Robolectric, each test signed in as the user it needs. Screens are opened through open(),
 * results that arrive as toasts are awaited through toast(), and server state is set up or read
 * back through ChatUsers.post, as groupOf does to create a three-person group before a test needs
 * it. Texts that must be unique across runs, such as comments and remarks, get a nanoTime-derived
 * suffix so data left by an earlier run cannot satisfy a check.
 */
package cn.elrotia.gaoshou.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import cn.elrotia.gaoshou.AppTest;
import cn.elrotia.gaoshou.R;
import cn.elrotia.gaoshou.modules.chat.AllCommentsActivity;
import cn.elrotia.gaoshou.modules.chat.AssistantInfoActivity;
import cn.elrotia.gaoshou.modules.chat.ChatActivity;
import cn.elrotia.gaoshou.modules.chat.CommentActivity;
import cn.elrotia.gaoshou.modules.chat.ContactActivity;
import cn.elrotia.gaoshou.modules.chat.CounselorInfoActivity;
import cn.elrotia.gaoshou.modules.chat.StudentInfoActivity;
import cn.elrotia.gaoshou.session.UserManager;
import cn.elrotia.gaoshou.widget.RightArrowItem;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J20-J24: contacts, the profiles of counselors, students and assistants, and comments. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends AppTest {

    /**
     * Builds the activity from the intent and runs it through setup, so it is created, resumed and
     * visible before the test touches it.
     */
    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Waits until the newest toast reads the resource's text, since the outcomes it reports arrive
     * asynchronously.
     */
    private static void toast(int text) {
        waitUntil(() -> app().getString(text).equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Asks the server for the group of these three chat ids and returns its info text, which the
     * tests use as the group id.
     */
    private static String groupOf(String student, String assistant, String counselor) throws Exception {
        return ChatUsers.post("http://api.example/app/gsapp/gschatgroupsSanren.do",
                "studentHxID", student, "assistanHxID", assistant, "counselorHxID", counselor);
    }

    @Test
    public void contactsAreSortedByPinyinAndTheSideBarAndATapLeadOn() throws Exception {
        groupOf("student2", "assistant2", "counselor1"); // student2 asks counselor1 on her own device
        login("counselor1");
        // Waits until both students are among counselor1's contacts; student2 comes from the group
        // created above.
        waitUntil(() -> UserManager.getInstance().getContactMap().keySet().containsAll(Arrays.asList("student1", "student2")));
        ContactActivity contacts = open(ContactActivity.class, new Intent(app(), ContactActivity.class));
        ListView list = (ListView) contacts.findViewById(R.id.contact_list);
        waitUntil(() -> ChatUsers.rowWith(list, "林悦") != null && ChatUsers.rowWith(list, "陈晓") != null);
        View lin = ChatUsers.rowWith(list, "林悦");
        // 陈晓 must sort above 林悦, as C comes before L in pinyin order.
        assertTrue(list.indexOfChild(ChatUsers.rowWith(list, "陈晓")) < list.indexOfChild(lin));

        View bar = contacts.findViewById(R.id.contact_sidebar);
        // Touches the side bar at 11.5/27 of its height; the centre hint must then show L.
        float l = bar.getHeight() * 11.5f / 27;
        bar.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, l, 0));
        assertEquals("L", ChatUsers.text(contacts, R.id.contact_center_hint));

        // Tapping 林悦 starts the student profile with her user id, 102.
        list.performItemClick(lin, list.indexOfChild(lin), 0);
        Intent started = shadowOf(contacts).getNextStartedActivity();
        assertEquals(StudentInfoActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(102, started.getIntExtra("userId", 0));
    }

    @Test
    public void aCounselorsProfileShowsBannerAndCommentsAndIsFavourited() throws Exception {
        login("student2");
        CounselorInfoActivity info = open(CounselorInfoActivity.class,
                CounselorInfoActivity.createIntent(app(), 208, CounselorInfoActivity.FROM_SEARCH));
        View fav = info.findViewById(R.id.con_info_fav);
        // The favourite button turning clickable is taken as the sign that the profile has loaded.
        waitUntil(() -> fav.isClickable());
        assertEquals("黄磊", ChatUsers.text(info, R.id.con_info_user_nick));
        assertEquals(View.VISIBLE, info.findViewById(R.id.convenientBanner).getVisibility());
        assertTrue(((android.view.ViewGroup) info.findViewById(R.id.con_info_comments)).getChildCount() > 0);

        // The same button toggles: the first tap favourites the counselor and the second removes
        // the favourite, each with its own toast.
        fav.performClick();
        toast(R.string.fav_counselor_success);
        fav.performClick();
        toast(R.string.fav_del_success);
    }

    @Test
    public void aCommentIsRatedSentAndListed() throws Exception {
        login("student1");
        CounselorInfoActivity info = open(CounselorInfoActivity.class,
                CounselorInfoActivity.createIntent(app(), 201, CounselorInfoActivity.FROM_SEARCH));
        waitUntil(() -> "李明".equals(ChatUsers.text(info, R.id.con_info_user_nick)));
        info.findViewById(R.id.con_info_comment).performClick();
        // Peeks at the request without consuming it, so next() still opens the comment screen and
        // the intent can carry the result back later.
        Intent asked = shadowOf(info).peekNextStartedActivityForResult().intent;
        CommentActivity comment = next(info, CommentActivity.class);
        comment.findViewById(R.id.btnMinus2).performClick();
        // nanoTime % 1000 gives a suffix from 0 to 999, for example 讲得清楚417, so the checks match
        // this run's comment.
        String text = "讲得清楚" + System.nanoTime() % 1000;
        ((EditText) comment.findViewById(R.id.etComment)).setText(text);
        comment.findViewById(R.id.btnCommit2).performClick();
        waitUntil(comment::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(comment).getResultCode());

        // Robolectric does not pass results between activities, so the comment screen's OK is
        // delivered to the profile by hand, and the new comment must then show in its list.
        shadowOf(info).receiveResult(asked, Activity.RESULT_OK, null);
        waitUntil(() -> ChatUsers.rowWith((android.view.ViewGroup) info.findViewById(R.id.con_info_comments), text) != null);
        // The more link opens every comment, titled with the counselor's name followed by 的评论.
        info.findViewById(R.id.con_info_comments_more).performClick();
        AllCommentsActivity all = next(info, AllCommentsActivity.class);
        assertEquals("李明的评论", ChatUsers.text(all, R.id.action_bar_title));
        ListView list = (ListView) all.findViewById(R.id.comment_all_list);
        waitUntil(() -> ChatUsers.rowWith(list, text) != null);
    }

    @Test
    public void anAssistantEditsAStudentsStatusAndRemarkAndSaves() throws Exception {
        login("assistant1");
        StudentInfoActivity info = open(StudentInfoActivity.class, StudentInfoActivity.newIntent(app(), 101));
        RightArrowItem status = (RightArrowItem) info.findViewById(R.id.stu_info_status);
        // The title and the status row's click listener both appear only after loading; the chat
        // count shows as two numbers separated by a slash.
        waitUntil(() -> "陈晓的信息".equals(ChatUsers.text(info, R.id.action_bar_title)) && status.hasOnClickListeners());
        assertTrue(((RightArrowItem) info.findViewById(R.id.stu_info_chat_count)).getValue().toString().matches("\\d+/\\d+"));

        status.performClick();
        ListView choices = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_dialog_complete_info);
        // The status dialog's list fills in after it shows, and its second of three entries is the
        // pre-member status.
        waitUntil(() -> choices.getChildCount() == 3);
        choices.performItemClick(choices.getChildAt(1), 1, 1);
        assertEquals(info.getString(R.string.stu_status_pre_member), status.getValue().toString());
        info.findViewById(R.id.stu_info_remark).performClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        String remark = "已报名" + System.nanoTime() % 1000;
        ((EditText) ((android.view.ViewGroup) edit.findViewById(R.id.content)).getChildAt(0)).setText(remark);
        edit.findViewById(R.id.positiveButton).performClick();
        assertEquals(remark, ChatUsers.text(info, R.id.stu_info_remark_content));
        RightArrowItem count = (RightArrowItem) info.findViewById(R.id.stu_info_chat_count);
        String loaded = count.getValue().toString();
        // The total is the number after the slash, for example 3 from 1/3.
        int total = Integer.parseInt(loaded.split("/")[1]);
        // Entering total + 3 and then total again must leave the shown value as first loaded, so
        // only the last entry counts.
        for (int times : new int[]{total + 3, total}) { // a changed total, then the loaded one again
            count.performClick();
            edit = ShadowDialog.getLatestDialog();
            ((EditText) ((android.view.ViewGroup) edit.findViewById(R.id.content)).getChildAt(0)).setText(String.valueOf(times));
            edit.findViewById(R.id.positiveButton).performClick();
        }
        assertEquals(loaded, count.getValue().toString());

        // Saving sends the edits; the server must then report type 2, the remark as description
        // and all_times equal to total.
        info.findViewById(R.id.action_bar_ok_action).performClick();
        toast(R.string.save_success);
        JSONObject saved = JSON.parseObject(ChatUsers.post("http://api.example/tutor/gsapp/gsfindStudentInfo.do", "studentUserID", "101"));
        assertEquals(2, saved.getIntValue("type"));
        assertEquals(remark, saved.getString("description"));
        assertEquals(total, saved.getIntValue("all_times"));

        // without the details (an account no longer there) chatting stays on this screen
        StudentInfoActivity gone = open(StudentInfoActivity.class, StudentInfoActivity.newIntent(app(), 109));
        gone.findViewById(R.id.stu_info_communicate).performClick();
        assertFalse(gone.isFinishing());
    }

    @Test
    public void aCounselorFavouritesAStudentAndOpensTheirGroup() throws Exception {
        login("counselor12");
        StudentInfoActivity info = open(StudentInfoActivity.class, StudentInfoActivity.newIntent(app(), 102));
        waitUntil(() -> "林悦的信息".equals(ChatUsers.text(info, R.id.action_bar_title)));
        // A counselor sees no status row; the attention button favourites the student on the first
        // tap and reports it already done on the second.
        assertEquals(View.GONE, info.findViewById(R.id.stu_info_status).getVisibility());
        info.findViewById(R.id.stu_info_attention).performClick();
        toast(R.string.fav_success);
        info.findViewById(R.id.stu_info_attention).performClick();
        toast(R.string.fav_already);

        // Communicate opens the group chat of this student with the counselor.
        info.findViewById(R.id.stu_info_communicate).performClick();
        ChatActivity chat = next(info, ChatActivity.class);
        waitUntil(() -> "林悦、咨询师".equals(ChatUsers.text(chat, R.id.action_bar_title)));
    }

    @Test
    public void theGroupsAssistantShowsToTheCounselorAndOpensAChat() throws Exception {
        // Creates the group of student1, assistant1 and counselor1 first, then opens it by its id
        // as counselor1.
        String group = groupOf("student1", "assistant1", "counselor1");
        login("counselor1");
        ChatActivity chat = open(ChatActivity.class, ChatActivity.createGroupChatIntent(app(), group));
        waitUntil(() -> "陈晓、咨询师".equals(ChatUsers.text(chat, R.id.action_bar_title)));
        // The action bar's right action leads to the group assistant's profile, whose code row
        // must hold a value.
        chat.findViewById(R.id.action_bar_right_action).performClick();
        AssistantInfoActivity info = next(chat, AssistantInfoActivity.class);
        waitUntil(() -> "何老师的信息".equals(ChatUsers.text(info, R.id.action_bar_title)));
        assertNotNull(((RightArrowItem) info.findViewById(R.id.ass_info_code)).getValue());

        // Communicate there opens a one-to-one chat with the assistant.
        info.findViewById(R.id.ass_info_communicate).performClick();
        ChatActivity single = next(info, ChatActivity.class);
        waitUntil(() -> "何老师".equals(ChatUsers.text(single, R.id.action_bar_title)));

        // without the details (an account no longer there) the button stays on this screen
        AssistantInfoActivity gone = open(AssistantInfoActivity.class, AssistantInfoActivity.newIntent(app(), 159));
        // User 159 yields a 用户不存在 toast, after which the button must not leave the screen.
        waitUntil(() -> ShadowToast.showedToast("用户不存在"));
        gone.findViewById(R.id.ass_info_communicate).performClick();
        assertFalse(gone.isFinishing());
    }

    @Test
    public void leavingAStudentWithUnsavedEditsAsksFirst() throws Exception {
        login("assistant2");
        StudentInfoActivity info = open(StudentInfoActivity.class, StudentInfoActivity.newIntent(app(), 102));
        View remark = info.findViewById(R.id.stu_info_remark);
        waitUntil(remark::hasOnClickListeners);
        // With no edits, back finishes the screen at once.
        info.onBackPressed();
        assertTrue(info.isFinishing());

        info = open(StudentInfoActivity.class, StudentInfoActivity.newIntent(app(), 102));
        View remark2 = info.findViewById(R.id.stu_info_remark);
        waitUntil(remark2::hasOnClickListeners);
        remark2.performClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) ((android.view.ViewGroup) edit.findViewById(R.id.content)).getChildAt(0)).setText("改了" + System.nanoTime());
        edit.findViewById(R.id.positiveButton).performClick();
        // After an unsaved remark edit, back does not finish but asks whether to leave without
        // saving, and the negative button then finishes the screen.
        info.onBackPressed();
        assertTrue(!info.isFinishing());
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(info.getString(R.string.student_info_activity_modify_no_save), ChatUsers.text(ask.getWindow().getDecorView(), R.id.message));
        ask.findViewById(R.id.negativeButton).performClick();
        assertTrue(info.isFinishing());
    }
}
