/*
 * Drives the chat screen under Robolectric as a signed-in test user and checks both what the
 * screen shows and what reached the chat server. Helpers open a chat and wait for its title, find
 * a message row once its sending spinner is gone, and ask the server through ChatUsers.post what
 * it holds for a user, while ChatUsers.receive plays the other side of the chat. The tests cover
 * text with a face, voice and pictures, resending a failed message, paging older messages, and the
 * three-person consultation group with its consultation count and counselor heat.
 */
package cn.elrotia.gaoshou.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import cn.elrotia.gaoshou.AppTest;
import cn.elrotia.gaoshou.R;
import cn.elrotia.gaoshou.modules.chat.ChatActivity;
import cn.elrotia.gaoshou.modules.chat.CounselorInfoActivity;
import cn.elrotia.gaoshou.session.UserPrefs;
import cn.elrotia.gaoshou.widget.CommonDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** J19: single and group chat. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest extends AppTest {

    /**
     * Builds and sets up the chat screen for hxId, then waits until the action bar title equals
     * the expected name, so callers act only once the screen has filled in who it is talking to.
     */
    private static ChatActivity chatWith(String hxId, String title) {
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
                ChatActivity.createChatIntent(app(), hxId)).setup().get();
        waitUntil(() -> title.equals(ChatUsers.text(chat, R.id.action_bar_title)));
        return chat;
    }

    private static ListView messages(Activity chat) {
        return (ListView) chat.findViewById(R.id.list);
    }

    /** Waits until the row showing text is there and no longer sending, and returns it. */
    private static View sent(Activity chat, String text) {
        // The row is looked up afresh on each check because the list may rebuild its children
        // between calls; the spinner is gone whether the send worked or failed, which the
        // failed-send test relies on.
        waitUntil(() -> ChatUsers.rowWith(messages(chat), text) != null
                && ChatUsers.rowWith(messages(chat), text).findViewById(R.id.pb_sending).getVisibility() == View.GONE);
        return ChatUsers.rowWith(messages(chat), text);
    }

    /**
     * Asks the chat server's fetch endpoint about hxId and returns its info text; the tests only
     * check that it contains a message's text or type.
     */
    private static String queuedFor(String hxId) throws Exception {
        return ChatUsers.post("http://im.example/chat/fetch", "hxId", hxId);
    }

    @Test
    public void textWithAnEmoticonIsSentAndAReplyArrives() throws Exception {
        login("student1");
        ChatActivity chat = chatWith("assistant1", "何老师");
        EditText input = (EditText) chat.findViewById(R.id.et_sendmessage);
        input.setText("老师好");
        // Puts the cursor after the three typed characters, so the face picked below is inserted
        // at the end of the text.
        input.setSelection(3);
        chat.findViewById(R.id.iv_emoticons_normal).performClick();
        assertEquals(View.VISIBLE, chat.findViewById(R.id.ll_face_container).getVisibility());
        // The face grid appears only after the panel opens, so it is looked up once it is present.
        waitUntil(() -> chat.findViewById(R.id.gridview) != null);
        AdapterView<?> faces = (AdapterView<?>) chat.findViewById(R.id.gridview);
        // Picks the face at position 2; the row checked below expects it as [ee_3] right after the
        // typed text.
        faces.performItemClick(null, 2, 2);
        chat.findViewById(R.id.btn_send).performClick();

        View row = sent(chat, "老师好[ee_3]");
        // A hidden msg_status is how a successful send shows; the failed-send test checks the
        // opposite.
        assertEquals(View.GONE, row.findViewById(R.id.msg_status).getVisibility());
        assertEquals("", input.getText().toString());
        // The message must have reached the server for assistant1, not only the screen.
        assertTrue(queuedFor("assistant1").contains("老师好[ee_3]"));

        // A text from assistant1 is posted and fetched at once, and it must then show in the open
        // chat.
        ChatUsers.receive("assistant1", "student1", false, "同学好[ee_2]");
        waitUntil(() -> ChatUsers.rowWith(messages(chat), "同学好[ee_2]") != null);

        // a chat with someone else, opened on top (singleTop), replaces this screen
        ActivityController<ChatActivity> first = Robolectric.buildActivity(ChatActivity.class,
                ChatActivity.createChatIntent(app(), "assistant1")).setup();
        // Delivering a chat intent for counselor2 to the first screen starts a new ChatActivity,
        // which next() returns.
        first.newIntent(ChatActivity.createChatIntent(app(), "counselor2"));
        ChatActivity second = next(first.get(), ChatActivity.class);
        // Destroying the first screen after the second exists must leave ChatActivity.current on
        // the second.
        first.pause().stop().destroy();
        assertSame(second, ChatActivity.current);
    }

    @Test
    public void aHeldVoiceAndAPickedImageAreSent() throws Exception {
        // External storage is reported as mounted, the state under which the voice and picture
        // steps are checked.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        login("student1");
        ChatActivity chat = chatWith("assistant1", "何老师");
        // Switches the input bar to voice mode, which shows the hold-to-speak button.
        chat.findViewById(R.id.btn_set_mode_voice).performClick();
        View speak = chat.findViewById(R.id.btn_press_to_speak);
        assertEquals(View.VISIBLE, speak.getVisibility());
        // Both touch events share downTime t, the up event is at t + 3000 and the main looper is
        // idled 3 s in between, so the recording lasts three seconds and its row shows 3".
        long t = SystemClock.uptimeMillis();
        speak.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals(View.VISIBLE, chat.findViewById(R.id.recording_container).getVisibility());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        speak.dispatchTouchEvent(MotionEvent.obtain(t, t + 3000, MotionEvent.ACTION_UP, 5, 5, 0));
        sent(chat, "3\"");
        assertTrue(queuedFor("assistant1").contains("\"VOICE\""));

        // Opens the more panel; the picture button then starts a gallery pick for a result, which
        // the test answers itself.
        chat.findViewById(R.id.btn_more).performClick();
        chat.findViewById(R.id.btn_picture).performClick();
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        // Registers the Gallery provider under the authority of the first picked URI.
        Robolectric.setupContentProvider(Gallery.class, "gallery.example");
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery.example/1")));
        // A picked URI that gives only a display name and no file path ends in the no-picture
        // toast.
        assertEquals(chat.getString(R.string.chat_activity_no_find_picture), ShadowToast.getTextOfLatestToast());
        // The picture button is pressed again because each result answers one started request.
        chat.findViewById(R.id.btn_picture).performClick();
        pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        // The second pick hands back a file URI to a small file in the cache dir; the send is
        // asynchronous, so the test waits for an IMAGE message on the server.
        File photo = new File(chat.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        }
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        waitUntil(() -> queuedFor("assistant1").contains("\"IMAGE\""));
    }

    /** A gallery whose provider hands back a picked image's name, but no file path. */
    public static class Gallery extends ContentProvider {
        /**
         * Returning true reports the provider as loaded.
         */
        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Ignores the URI and all arguments and returns one row with a DISPLAY_NAME column only,
         * so the cursor has no column that could give a file path.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{"photo.png"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        /**
         * insert returns null, and delete and update report zero rows changed.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void aFailedSendIsResentFromItsRow() throws Exception {
        login("student1");
        ChatActivity chat = chatWith("assistant1", "何老师");
        // Keeps the proxy port for restoring; a ServerSocket bound to port 0 and then closed
        // leaves a port where nothing listens, and pointing http.proxyPort at it makes connections
        // through that proxy fail.
        String proxyPort = System.getProperty("http.proxyPort");
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        View failed;
        try {
            ((EditText) chat.findViewById(R.id.et_sendmessage)).setText("断线了");
            chat.findViewById(R.id.btn_send).performClick();
            // Only the send runs under the dead proxy; the port is restored in finally before the
            // failure marker is awaited, so the resend below can get through.
            failed = sent(chat, "断线了").findViewById(R.id.msg_status);
        } finally {
            System.setProperty("http.proxyPort", proxyPort);
        }
        // Once the spinner is gone the failure marker must show, with a toast asking to check the
        // service.
        waitUntil(() -> failed.getVisibility() == View.VISIBLE);
        assertEquals(chat.getString(R.string.chat_activity_send_fail_check_service), ShadowToast.getTextOfLatestToast());

        // Tapping the failure marker resends the same row, which must end with the marker hidden
        // and the text on the server.
        failed.performClick();
        waitUntil(() -> sent(chat, "断线了").findViewById(R.id.msg_status).getVisibility() == View.GONE);
        assertTrue(queuedFor("assistant1").contains("断线了"));
    }

    @Test
    public void olderMessagesLoadTwentyAtATimeWhenPulledDown() throws Exception {
        login("student1");
        // Queues 25 texts from counselor6 to student1; the nanoTime suffix keeps each msgId
        // distinct, and the loop index numbers the texts.
        for (int i = 1; i <= 25; i++) {
            ChatUsers.post("http://im.example/chat/send", "msgId", "page" + System.nanoTime(), "from", "counselor6",
                    "to", "student1", "chatType", "Chat", "type", "TXT", "time", "0", "text", "第" + i + "条");
        }
        com.easemob.chat.EMChatManager.getInstance().fetchNewMessages();
        // Waits until all 25 are in the local conversation before the second sign-in.
        waitUntil(() -> com.easemob.chat.EMChatManager.getInstance().getConversation("counselor6").getAllMsgCount() == 25);
        login("student1"); // signs in again: the device keeps only the newest message in memory

        ChatActivity chat = chatWith("counselor6", "刘洋");
        ListView list = messages(chat);
        // On opening, the list holds 21 rows; one pull below must bring it to all 25.
        assertEquals(21, list.getAdapter().getCount());
        SwipeRefreshLayout pull = (SwipeRefreshLayout) chat.findViewById(R.id.chat_swipe_layout);
        // No gesture is simulated: the refresh listener is read from SwipeRefreshLayout's private
        // mListener field and called directly.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Scrolls the list to its top before each refresh, where a pull-down would start.
        list.setSelection(0);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
        waitUntil(() -> list.getAdapter().getCount() == 25);
        list.setSelection(0);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
        // A second pull with nothing older left must end in the no-more-information toast.
        waitUntil(() -> chat.getString(R.string.chat_activity_no_more_information).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aConsultationOpensTheGroupChatOfStudentAssistantAndCounselor() throws Exception {
        login("student1");
        // Opens counselor 201's profile as from search; its join button starts the consultation.
        CounselorInfoActivity info = Robolectric.buildActivity(CounselorInfoActivity.class,
                CounselorInfoActivity.createIntent(app(), 201, CounselorInfoActivity.FROM_SEARCH)).setup().get();
        waitUntil(() -> "李明".equals(ChatUsers.text(info, R.id.con_info_user_nick)));
        info.findViewById(R.id.con_info_join).performClick();
        // Joining opens a group chat whose title is the counselor's name followed by 、咨询师, and its
        // chat id is the group the next steps use.
        ChatActivity chat = next(info, ChatActivity.class);
        waitUntil(() -> "李明、咨询师".equals(ChatUsers.text(chat, R.id.action_bar_title)));
        String groupId = chat.getChatId();

        // counselor1 posts into the group; the student's reply must then reach both the assistant
        // and the counselor on the server.
        ChatUsers.receive("counselor1", groupId, true, "大家好");
        waitUntil(() -> ChatUsers.rowWith(messages(chat), "大家好") != null);
        ((EditText) chat.findViewById(R.id.et_sendmessage)).setText("李老师好");
        chat.findViewById(R.id.btn_send).performClick();
        sent(chat, "李老师好");
        assertTrue(queuedFor("assistant1").contains("李老师好"));
        assertTrue(queuedFor("counselor1").contains("李老师好"));
    }

    @Test
    public void aStudentSpendsOneConsultationOnANewCounselor() throws Exception {
        login("student2");
        CounselorInfoActivity info = Robolectric.buildActivity(CounselorInfoActivity.class,
                CounselorInfoActivity.createIntent(app(), 205, CounselorInfoActivity.FROM_SEARCH)).setup().get();
        waitUntil(() -> "陈强".equals(ChatUsers.text(info, R.id.con_info_user_nick)));
        // Reads from the server how many consultations student 102 has left with counselor 205
        // before joining.
        int left = Integer.parseInt(ChatUsers.post("http://api.example/app/gsapp/gsstudentchattimes.do",
                "studentUserID", "102", "counselorUserID", "205", "flag", "0"));
        info.findViewById(R.id.con_info_join).performClick();
        // Joining here first shows a CommonDialog stating that count, and confirming it opens the
        // chat.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof CommonDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(info.getString(R.string.counselor_info_chat_time_left, left), ChatUsers.text(dialog.getWindow().getDecorView(), R.id.message));
        dialog.findViewById(R.id.positiveButton).performClick();
        ChatActivity chat = next(info, ChatActivity.class);
        waitUntil(() -> "陈强、咨询师".equals(ChatUsers.text(chat, R.id.action_bar_title)));
        // Confirming spends one consultation: the server count goes from left to left - 1, for
        // example 3 to 2.
        assertEquals(String.valueOf(left - 1), ChatUsers.post("http://api.example/app/gsapp/gsstudentchattimes.do",
                "studentUserID", "102", "counselorUserID", "205", "flag", "0"));

        // a second counselor, whose group she already has (so no limit applies), gets a raised heat too
        int heat = heat("207");
        // Creates the group with counselor7 on the server, using the assistant stored for the
        // signed-in student; the join below then goes straight to the chat without a dialog.
        ChatUsers.post("http://api.example/app/gsapp/gschatgroupsSanren.do", "studentHxID", "student2",
                "assistanHxID", UserPrefs.getInstance().getAssHxid(), "counselorHxID", "counselor7");
        CounselorInfoActivity other = Robolectric.buildActivity(CounselorInfoActivity.class,
                CounselorInfoActivity.createIntent(app(), 207, CounselorInfoActivity.FROM_SEARCH)).setup().get();
        waitUntil(() -> "杨丽".equals(ChatUsers.text(other, R.id.con_info_user_nick)));
        other.findViewById(R.id.con_info_join).performClick();
        next(other, ChatActivity.class);
        // The heat read from user 207's details must rise by exactly one over the value read
        // before.
        waitUntil(() -> heat("207") == heat + 1);
    }

    /**
     * Reads the integer heat field from the server's details for a user id.
     */
    private static int heat(String counselor) throws Exception {
        return com.alibaba.fastjson.JSON.parseObject(ChatUsers.post("http://api.example/tutor/gsappMine/gsUserDetails.do",
                "userId", counselor)).getIntValue("heat");
    }
}
