/*
 * Checks the conversation list on the main screen's Ask tab under Robolectric: rows for new
 * messages with their text and unread count, opening and deleting conversations, the ask and
 * search buttons, and the overlay shown to guests. Messages come from other users through
 * ChatUsers.receive, and rows are found by the visible text they hold through ChatUsers.rowWith,
 * so the tests wait for the list to change rather than read it at once. The bound assistant, shown
 * as 何老师 for student1, stays first in the list, and a long press on it does not offer deletion.
 */
package cn.elrotia.gaoshou.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import cn.elrotia.gaoshou.AppTest;
import cn.elrotia.gaoshou.MainActivity;
import cn.elrotia.gaoshou.R;
import cn.elrotia.gaoshou.modules.chat.ChatActivity;
import cn.elrotia.gaoshou.modules.chat.ContactActivity;
import cn.elrotia.gaoshou.modules.login.GuideActivity;
import cn.elrotia.gaoshou.modules.login.LoginActivity;
import cn.elrotia.gaoshou.modules.search.SearchActivity;

import com.easemob.chat.EMChatManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J18: the Ask tab's conversation list. */
@RunWith(RobolectricTestRunner.class)
public class ConversationTest extends AppTest {

    /**
     * Switches to the Ask tab and waits until the fragment tagged tab1 has a view, since it only
     * exists after the click, then returns that fragment's list.
     */
    private static ListView askTab(MainActivity main) {
        main.findViewById(R.id.rb_ask).performClick();
        waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("tab1").getView() != null);
        return (ListView) main.getSupportFragmentManager().findFragmentByTag("tab1").getView().findViewById(R.id.list);
    }

    @Test
    public void aNewMessageShowsWithItsTextAndUnreadCountAndTheRowOpensTheChat() throws Exception {
        MainActivity main = login("student1");
        ListView list = askTab(main);
        waitUntil(() -> ChatUsers.rowWith(list, "何老师") != null);

        // A message from counselor2 adds a row for 王芳 showing the text with the face still as
        // [ee_1] and an unread count of 1, while the bound assistant's row stays first.
        ChatUsers.receive("counselor2", "student1", false, "在吗[ee_1]");
        waitUntil(() -> ChatUsers.rowWith(list, "王芳") != null);
        View row = ChatUsers.rowWith(list, "王芳");
        assertEquals("在吗[ee_1]", ChatUsers.text(row, R.id.message));
        assertEquals("1", ChatUsers.text(row, R.id.unread_msg));
        assertEquals(list.getChildAt(0), ChatUsers.rowWith(list, "何老师"));

        // Opening the row starts that chat and marks the conversation read, so its unread count
        // drops to 0.
        list.performItemClick(row, list.indexOfChild(row), 0);
        ChatActivity chat = next(main, ChatActivity.class);
        waitUntil(() -> "王芳".equals(ChatUsers.text(chat, R.id.action_bar_title)));
        assertEquals(0, EMChatManager.getInstance().getConversation("counselor2").getUnreadMsgCount());
    }

    @Test
    public void aLongPressDeletesAConversationButNotTheBoundAssistants() throws Exception {
        MainActivity main = login("student1");
        ListView list = askTab(main);
        ChatUsers.receive("counselor4", "student1", false, "早");
        waitUntil(() -> ChatUsers.rowWith(list, "赵静") != null && ChatUsers.rowWith(list, "何老师") != null);

        View bound = ChatUsers.rowWith(list, "何老师");
        // A long press on the bound assistant returns false and is not handled; on another user's
        // row it returns true and shows the delete dialog.
        assertFalse(list.getOnItemLongClickListener().onItemLongClick(list, bound, list.indexOfChild(bound), 0));
        View row = ChatUsers.rowWith(list, "赵静");
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, row, list.indexOfChild(row), 0));
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.delete).performClick();
        waitUntil(() -> ChatUsers.rowWith(list, "赵静") == null);
        // Deleting removes both the row and the conversation kept by the chat manager.
        assertFalse(EMChatManager.getInstance().getAllConversations().containsKey("counselor4"));
    }

    @Test
    public void theAskAndSearchButtonsOpenContactsAndSearch() throws Exception {
        MainActivity main = login("student1");
        // The two buttons are looked up from the tab's root view rather than from the list.
        View tab = askTab(main).getRootView();
        tab.findViewById(R.id.chat_con_ask_btn).performClick();
        next(main, ContactActivity.class);
        tab.findViewById(R.id.chat_con_search_btn).performClick();
        next(main, SearchActivity.class);
    }

    @Test
    public void aGuestIsKeptOutOfTheAskTabAndSentToLogIn() throws Exception {
        // A fresh process leaves no user signed in; look around then enters the main screen as a
        // guest.
        newProcess();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.tvLookAround).performClick();
        MainActivity main = next(login, MainActivity.class);
        View overlay = askTab(main).getRootView().findViewById(R.id.un_allow_page);
        assertEquals(View.VISIBLE, overlay.getVisibility());

        // Touching the overlay shows a dialog asking the guest to log in, and confirming it leads
        // to the guide screen.
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("你还没有登录，请先登录.", ChatUsers.text(dialog.getWindow().getDecorView(), R.id.message));
        dialog.findViewById(R.id.positiveButton).performClick();
        next(main, GuideActivity.class);
    }
}
