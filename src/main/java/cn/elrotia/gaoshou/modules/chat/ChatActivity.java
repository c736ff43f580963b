/*
 * Chat screen for one-to-one and group conversations on the Easemob chat SDK. It loads the stored
 * conversation named by the intent's id, shows it through MessageAdapter, and adds outgoing text,
 * emoticon, image and voice messages to that conversation. initData chooses single or group mode
 * and queues work on uiHandler; the contact or group lookups post MSG_SET_USER back so that
 * onMessage can set the title. Between onResume and onStop the screen receives SDK events:
 * messages for its own chat refresh the list, and other messages go to the app notifier. The input
 * bar switches between keyboard, voice, emoticon and button panels only by changing view
 * visibility.
 */
package cn.elrotia.gaoshou.modules.chat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.elrotia.gaoshou.MyApplication;
import cn.elrotia.gaoshou.R;
import cn.elrotia.gaoshou.api.ResultCallback;
import cn.elrotia.gaoshou.base.BaseActivity;
import cn.elrotia.gaoshou.model.ChatGroup;
import cn.elrotia.gaoshou.model.TutorProfile;
import cn.elrotia.gaoshou.model.User;
import cn.elrotia.gaoshou.modules.chat.adapter.ExpressionAdapter;
import cn.elrotia.gaoshou.modules.chat.adapter.MessageAdapter;
import cn.elrotia.gaoshou.modules.chat.adapter.VoicePlayClickListener;
import cn.elrotia.gaoshou.modules.chat.adapter.ViewListPagerAdapter;
import cn.elrotia.gaoshou.modules.chat.utils.ConversationManager;
import cn.elrotia.gaoshou.modules.chat.utils.SmileUtils;
import cn.elrotia.gaoshou.modules.chat.widget.ExpandGridView;
import cn.elrotia.gaoshou.session.StorageUtil;
import cn.elrotia.gaoshou.session.ToastUtil;
import cn.elrotia.gaoshou.session.UserManager;
import cn.elrotia.gaoshou.session.UserPrefs;
import cn.elrotia.gaoshou.session.WeakHandler;
import cn.elrotia.gaoshou.sync.AppConfig;
import cn.elrotia.gaoshou.sync.LoginManager;
import cn.elrotia.gaoshou.widget.ActionBar;

import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.EMMessage.ChatType;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.TextMessageBody;
import com.easemob.chat.VoiceMessageBody;
import com.easemob.util.PathUtil;
import com.easemob.util.VoiceRecorder;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the click listener for the toolbar, send and emoticon views, as the WeakHandler callback
 * through onMessage, and as the SDK event listener through onEvent.
 */
public class ChatActivity extends BaseActivity implements OnClickListener, WeakHandler.MessageCallback, EMEventListener {

    /**
     * Message codes posted to uiHandler and dispatched in onMessage. MSG_LOAD_CONTACT and
     * MSG_LOAD_GROUP carry an id string, and MSG_SET_USER carries a User.
     */
    private static final int MSG_LOAD_CONTACT = 0;
    private static final int MSG_SET_USER = 1;
    private static final int MSG_LOAD_GROUP = 2;

    /**
     * Set in initData and cleared in that screen's onDestroy. It is null whenever no chat screen
     * exists.
     */
    public static ChatActivity current = null;
    private ActionBar actionBar;
    private View recordingContainer;
    private ImageView micImage;
    private TextView recordingHint;
    private ListView messageList;
    private EditText messageInput;
    private View keyboardModeButton;
    private View voiceModeButton;
    private View sendButton;
    private View pressToSpeakButton;
    private ViewPager viewPager;
    private LinearLayout faceContainer;
    private LinearLayout buttonContainer;

    private InputMethodManager inputMethodManager;

    private CheckBox emoticonToggle;
    private Button moreButton;

    private MessageAdapter messageAdapter;

    private View morePanel;

    /**
     * The file the camera app is asked to write to. It is created in takePicture and read back
     * when REQUEST_TAKE_PHOTO returns in onActivityResult.
     */
    private File cameraImageFile;

    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult.
     */
    public static final int REQUEST_TAKE_PHOTO = 18;
    public static final int REQUEST_PICK_IMAGE = 19;

    public static int sPendingState = 0;

    private List<String> emoticonNames;

    /**
     * Stays null until loadLocalMessages obtains it, which a group chat does only when
     * MSG_LOAD_GROUP is handled. The send methods and markMessageCreated dereference it without a
     * null check.
     */
    private EMConversation conversation;

    /**
     * The peer's id in a single chat or the group id in a group chat, taken from EXTRA_HX_ID. It
     * is the receipt of every message this screen creates, and onEvent and onNewIntent compare
     * against it.
     */
    private String chatId;

    /**
     * Fourteen frames, one per microphone volume level, indexed by the what value of each message
     * that micVolumeHandler receives.
     */
    private Drawable[] recordAnimFrames;

    private VoiceRecorder voiceRecorder;

    /**
     * A screen-dim lock that is held while a voice clip is recorded. It is acquired on press and
     * released on release, on a failed start, or in onPause.
     */
    private WakeLock wakeLock;

    /**
     * The user whose name the title shows. loadContactInfo sets it in a single chat, and
     * loadGroupInfo picks it by role in a group chat.
     */
    private User chatPartner;

    public String playingMsgId;

    /**
     * counselorUsername and counselorNick are filled only in loadGroupInfo, for a role that is
     * neither student nor counselor.
     */
    String counselorUsername;

    String counselorNick;

    /**
     * The number of messages read from the local store per page, both when the screen opens and on
     * each pull to refresh.
     */
    private final int PAGE_SIZE = 20;

    private SwipeRefreshLayout refreshLayout;

    /**
     * These values are the ordinals of the SDK's ChatType, so the intent extra is compared against
     * enum ordinals; initData treats a missing extra as a single chat.
     */
    public static final int CHAT_TYPE_CHAT = ChatType.Chat.ordinal();
    public static final int CHAT_TYPE_GROUP = ChatType.GroupChat.ordinal();
    private static final String EXTRA_CHAT_TYPE = "chatType";
    private static final String EXTRA_HX_ID = "hxId";
    private int chatType;

    /**
     * Group details. They stay null until loadGroupInfo's callback arrives, and refreshTitle and
     * the right toolbar action check for null before using them.
     */
    private ChatGroup chatInfo;

    private int role;

    private TextView chatInfoBar;

    String pendingTarget = null;

    /**
     * Delivers posted messages to onMessage. The lookup callbacks post here instead of touching
     * views themselves.
     */
    WeakHandler uiHandler = new WeakHandler(this);

    private boolean isLoadingMore;
    /**
     * Becomes false once a pull to refresh returns fewer than PAGE_SIZE messages, or none. After
     * that, pull to refresh only shows the no-more-history toast.
     */
    private boolean hasMoreHistory = true;
    private UserPrefs userRole = UserPrefs.getInstance();

    /**
     * Builds the launch intent for a single chat with the user hxId. onNewIntent compares the same
     * EXTRA_HX_ID to decide whether to reuse this screen.
     */
    public static Intent createChatIntent(Context context, String hxId) {
        Intent intent = new Intent(context, ChatActivity.class);
        intent.putExtra(EXTRA_CHAT_TYPE, CHAT_TYPE_CHAT);
        intent.putExtra(EXTRA_HX_ID, hxId);
        return intent;
    }

    /**
     * Builds the launch intent for a group chat; the group id is stored under the same extra key
     * as a user id.
     */
    public static Intent createGroupChatIntent(Context context, String groupId) {
        Intent intent = new Intent(context, ChatActivity.class);
        intent.putExtra(EXTRA_CHAT_TYPE, CHAT_TYPE_GROUP);
        intent.putExtra(EXTRA_HX_ID, groupId);
        return intent;
    }

    /**
     * Empty ids and null users are ignored. MSG_SET_USER is the only path that sets chatPartner
     * from a result, so both single and group lookups end in refreshTitle.
     */
    @Override
    public void onMessage(Message msg) {
        switch (msg.what) {
            case MSG_LOAD_CONTACT:
                String hxId = (String) msg.obj;
                if (!TextUtils.isEmpty(hxId)) {
                    loadContactInfo(hxId);
                }
                break;
            case MSG_SET_USER:
                User user = (User) msg.obj;
                if (user != null) {
                    chatPartner = user;
                    refreshTitle();
                }
                break;
            case MSG_LOAD_GROUP:
                String id = (String) msg.obj;
                if (!TextUtils.isEmpty(id)) {
                    // loadLocalMessages assigns conversation, so it must run before setGroup is
                    // called on it. The adapter was built before, so it shows that history now.
                    loadLocalMessages();
                    messageAdapter.refreshSelectLast();
                    if (conversation != null) {
                        conversation.setGroup(true);
                    }
                    loadGroupInfo(id);
                }
                break;
        }
    }

    /**
     * Does nothing until chatPartner is known. A single chat, or a group chat without details yet,
     * shows the partner's nick. With details the title joins two names with "、": an assistant sees
     * student and counselor, while a counselor or student sees the partner followed by a fixed
     * label; for example, a counselor talking to student "A" sees "A、咨询师". Only the assistant and
     * counselor branches add the right icon that onClick handles.
     */
    private void refreshTitle() {
        if (chatPartner != null) {
            if (!isGroupChat() || chatInfo == null) {
                actionBar.setTitle(chatPartner.getNick());
            } else {
                if (userRole.isAssistant()) {
                    actionBar.setTitle(chatInfo.student.getNick() + "、" + chatInfo.counselor.getNick());
                    actionBar.setRightActionImage(R.drawable.action_bar_user_detail, this);
                } else if (userRole.isCounselor()) {
                    actionBar.setTitle(chatPartner.getNick() + "、" + "咨询师");
                    actionBar.setRightActionImage(R.drawable.action_bar_user_detail, this);
                } else if (userRole.isStudent()) {
                    actionBar.setTitle(chatPartner.getNick() + "、" + "咨询师");
                }
            }
        }
    }

    private boolean isGroupChat() {
        return chatType == CHAT_TYPE_GROUP;
    }

    /**
     * An exception from the SDK leaves conversation as it was, so on first use it stays null and
     * the error toast is shown. Otherwise every message is marked read before the list shows it.
     */
    private void loadLocalMessages() {
        try {
            conversation = EMChatManager.getInstance().getConversation(chatId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (conversation == null) {
            ToastUtil.showLongToastRes(this, R.string.chat_con_error_msg);
        } else {
            conversation.markAllMessagesAsRead();
            List<EMMessage> msgs = conversation.getAllMessages();
            int msgCount = msgs != null ? msgs.size() : 0;
            // Tops up the in-memory history only when it holds fewer messages than the store and
            // fewer than one page. Example: 5 in memory and 50 stored loads up to 20 messages
            // older than the first in-memory one; with 20 or more in memory nothing is loaded, and
            // with none in memory msgId stays null.
            if (msgCount < conversation.getAllMsgCount() && msgCount < PAGE_SIZE) {
                String msgId = null;
                if (msgs != null && msgs.size() > 0) {
                    msgId = msgs.get(0).getMsgId();
                }
                if (chatType == CHAT_TYPE_CHAT) {
                    conversation.loadMoreMsgFromDB(msgId, PAGE_SIZE);
                } else {
                    conversation.loadMoreGroupMsgFromDB(msgId, PAGE_SIZE);
                }
            }
        }
    }

    /**
     * Picks the partner by role: a student talks to the counselor, a counselor to the student, and
     * any other role to the student, with the counselor's name also stored. chatInfo is set before
     * MSG_SET_USER is posted so that refreshTitle sees the group details. A null result changes
     * nothing.
     */
    private void loadGroupInfo(String groupId) {
        ConversationManager.getInstance().fetchConversation(groupId, new ResultCallback<ChatGroup>() {
            @Override
            public void onResult(ChatGroup result) {
                if (result != null) {
                    if (userRole.isStudent()) {
                        chatPartner = result.counselor;
                    } else if (userRole.isCounselor()) {
                        chatPartner = result.student;
                    } else {
                        chatPartner = result.student;
                        counselorUsername = result.counselor.getUserName();
                        counselorNick = result.counselor.getNick();
                    }
                    chatInfo = result;
                    uiHandler.obtainMessage(MSG_SET_USER, chatPartner).sendToTarget();
                }
            }
        });
    }

    /**
     * Any non-null result is passed to onMessage as MSG_SET_USER. A null result leaves the title
     * unset.
     */
    private void loadContactInfo(String hxId) {
        UserManager.getInstance().fetchUser(hxId, new ResultCallback<User>() {
            @Override
            public void onResult(User result) {
                if (result != null) {
                    uiHandler.obtainMessage(MSG_SET_USER, result).sendToTarget();
                }
            }
        });
    }

    /**
     * Result code 100 finishes this screen, but the checks below still run. With RESULT_OK, a
     * photo is sent only if the camera file exists, a picked image is resolved through
     * handleSelectedImage, and any other request refreshes the list and passes RESULT_OK back when
     * the conversation has messages.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 100) {
            finish();
        }
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_TAKE_PHOTO) {
                if (cameraImageFile != null && cameraImageFile.exists()) {
                    sendImageMessage(cameraImageFile.getAbsolutePath());
                }
            } else if (requestCode == REQUEST_PICK_IMAGE) {
                if (data != null) {
                    Uri selectedImage = data.getData();
                    if (selectedImage != null) {
                        handleSelectedImage(selectedImage);
                    }
                }
            } else {
                if (conversation.getMsgCount() > 0) {
                    messageAdapter.refresh();
                    setResult(RESULT_OK);
                }
            }
        }
    }

    /**
     * Resolves a picked image to a file path. With a cursor, the path comes from the "_data"
     * column; an empty cursor, a missing column, null and the literal text "null" count as not
     * found. Without a cursor, the Uri path itself is tried as a file.
     */
    private void handleSelectedImage(Uri selectedImage) {
        Cursor cursor = getContentResolver().query(selectedImage, null, null, null, null);
        if (cursor != null) {
            boolean found = cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex("_data");
            String picturePath = found && columnIndex != -1 ? cursor.getString(columnIndex) : null;
            cursor.close();
            if (picturePath != null && !picturePath.equals("null")) {
                sendImageMessage(picturePath);
            } else {
                ToastUtil.showToastRes(this, R.string.chat_activity_no_find_picture);
            }
        } else {
            File file = new File(selectedImage.getPath());
            if (!file.exists()) {
                ToastUtil.showToastRes(this, R.string.chat_activity_no_find_picture);
            } else {
                sendImageMessage(file.getAbsolutePath());
            }

        }
    }

    /**
     * Resets the message at that position in the conversation to CREATE status and redraws the
     * list at that position. Position -1 means there is nothing to do.
     */
    public void markMessageCreated(int position) {
        if (position != -1) {
            EMMessage msg = conversation.getMessage(position);
            msg.status = EMMessage.Status.CREATE;
            messageAdapter.refreshSeekTo(position);
        }
    }

    public ListView getListView() {
        return messageList;
    }

    /**
     * With the emoticon toggle checked, the panel shows the emoticon pager in place of the button
     * grid and the keyboard is hidden. Unchecking it shows the buttons and hides the whole panel.
     * The right action needs chatInfo, and it opens the counselor's info for an assistant or the
     * assistant's info for a counselor.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_emoticons_normal:// 点击显示表情框
                if (emoticonToggle.isChecked()) {
                    morePanel.setVisibility(View.VISIBLE);
                    buttonContainer.setVisibility(View.GONE);
                    faceContainer.setVisibility(View.VISIBLE);
                    hideKeyboard();
                } else {
                    buttonContainer.setVisibility(View.VISIBLE);
                    faceContainer.setVisibility(View.GONE);
                    morePanel.setVisibility(View.GONE);
                }
                break;
            case R.id.btn_send:// 点击发送按钮(发文字和表情)
                sendTextMessage(messageInput.getText().toString());
                break;
            case R.id.btn_take_picture:
                takePicture();
                break;
            case R.id.btn_picture:
                pickImage();
                break;
            case R.id.action_bar_back_action_layout:
                finish();
                break;
            case R.id.action_bar_right_action:
                if (chatInfo != null) {
                    if (userRole.isAssistant()) {
                        Intent i = CounselorInfoActivity.createIntent(this, chatInfo.counselor.userId, 1);
                        startActivity(i);
                    } else if (userRole.isCounselor()) {
                        Intent i = AssistantInfoActivity.newIntent(this, chatInfo.assistant.userId);
                        startActivity(i);
                    }
                }

                break;
            default:
                break;
        }
    }

    /**
     * An intent for another chat, or one without an id, finishes this screen and starts a new one,
     * so each screen only ever shows one chat. The same id keeps the screen as it is. chatId must
     * already be set.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        String hxId = intent.getStringExtra(EXTRA_HX_ID);
        if (TextUtils.isEmpty(hxId) || !chatId.equals(hxId)) {
            finish();
            startActivity(intent);
        } else {
            super.onNewIntent(intent);
        }
    }

    /**
     * Cycles the panel. If the panel is hidden, it opens showing the buttons and the keyboard
     * closes. If it is showing emoticons, it switches to the buttons. If it is showing the
     * buttons, it closes.
     */
    public void more(View view) {// 点击更多
        if (morePanel.getVisibility() == View.GONE) {
            hideKeyboard();
            morePanel.setVisibility(View.VISIBLE);
            buttonContainer.setVisibility(View.VISIBLE);
            faceContainer.setVisibility(View.GONE);
        } else {
            if (faceContainer.getVisibility() == View.VISIBLE) {
                faceContainer.setVisibility(View.GONE);
                buttonContainer.setVisibility(View.VISIBLE);
            } else {
                morePanel.setVisibility(View.GONE);
            }

        }

    }

    /**
     * Scrolls to the last message, and closes an open panel while unchecking the emoticon toggle
     * so the two stay in step.
     */
    public void editClick(View v) {// 点击聊天内容框
        messageList.setSelection(messageList.getCount() - 1);
        if (morePanel.getVisibility() == View.VISIBLE) {
            morePanel.setVisibility(View.GONE);
            emoticonToggle.setChecked(false);
        }
    }

    /**
     * Needs external storage. The file name joins the logged-in username, the current time in
     * milliseconds and ".jpg", and the parent folders are created first so the camera app has
     * somewhere to write the file.
     */
    public void takePicture() {
        if (!StorageUtil.isSdCardAvailable()) {
            ToastUtil.showToastRes(this, R.string.chat_activity_no_sd_card_no_take_photos);
            return;
        }
        cameraImageFile = new File(PathUtil.getInstance().getImagePath(), MyApplication.getInstance().getUsername()
                + System.currentTimeMillis() + ".jpg");
        cameraImageFile.getParentFile().mkdirs();
        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT,
                Uri.fromFile(cameraImageFile)), REQUEST_TAKE_PHOTO);
    }

    /**
     * The list is refreshed because the listener is unregistered in onStop, so messages that
     * arrive while the screen is stopped reach the adapter only here. The four events registered
     * here match the cases in onEvent, and onStop undoes both this registration and the
     * LoginManager push.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (messageAdapter != null) {
            messageAdapter.refresh();
        }

        LoginManager.getInstance().pushActivity(this);

        EMNotifierEvent.Event[] registerEvents = {
                EMNotifierEvent.Event.EventNewMessage,
                EMNotifierEvent.Event.EventOfflineMessage,
                EMNotifierEvent.Event.EventDeliveryAck,
                EMNotifierEvent.Event.EventReadAck
        };
        EMChatManager.getInstance().registerEventListener(this, registerEvents);
    }

    @Override
    protected void onStop() {
        EMChatManager.getInstance().unregisterEventListener(this);
        LoginManager.getInstance().popActivity(this);

        super.onStop();
    }

    /**
     * Below API 19 the picker is a generic image content chooser; from API 19 on it picks from the
     * external image store. Both answer under REQUEST_PICK_IMAGE.
     */
    public void pickImage() {
        Intent intent;
        if (Build.VERSION.SDK_INT < 19) {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
        } else {
            intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        }
        startActivityForResult(intent, REQUEST_PICK_IMAGE);
    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_chat);
    }

    /**
     * Empty text, or a missing chatId, does nothing. Otherwise the message is added to the
     * conversation, the list jumps to the last item, the input is cleared and RESULT_OK is set for
     * the caller.
     */
    private void sendTextMessage(String content) {
        if (content.length() > 0 && !TextUtils.isEmpty(chatId)) {
            EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
            if (chatType == CHAT_TYPE_GROUP)
                message.setChatType(ChatType.GroupChat);

            TextMessageBody txtBody = new TextMessageBody(content);
            // 设置消息body
            message.addBody(txtBody);
            // 设置要发给谁,用户username或者群聊groupid
            message.setReceipt(chatId);
            conversation.addMessage(message);
            messageAdapter.refreshSelectLast();
            messageInput.setText("");
            setResult(RESULT_OK);

        }
    }

    /**
     * Returns silently if the recorded file is missing. length arrives as text and is parsed back
     * to an int for the body, and a parse error or an SDK error is printed and no message is
     * added.
     */
    private void sendVoiceMessage(String filePath, String fileName, String length, boolean isResend) {
        if (!(new File(filePath).exists())) {
            return;
        }
        try {
            final EMMessage message = EMMessage.createSendMessage(EMMessage.Type.VOICE);
            if (chatType == CHAT_TYPE_GROUP)
                message.setChatType(ChatType.GroupChat);
            message.setReceipt(chatId);
            int len = Integer.parseInt(length);
            VoiceMessageBody body = new VoiceMessageBody(new File(filePath), len);
            message.addBody(body);

            conversation.addMessage(message);
            messageAdapter.refresh();
            messageList.setSelection(messageList.getCount() - 1);
            setResult(RESULT_OK);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * view is the voice-mode button that was tapped, and it hides itself so only the keyboard-mode
     * button remains. The text input and emoticon toggle are replaced by the press-to-speak
     * button.
     */
    public void setModeVoice(View view) {
        hideKeyboard();
        messageInput.setVisibility(View.GONE);
        emoticonToggle.setVisibility(View.GONE);
        morePanel.setVisibility(View.GONE);
        view.setVisibility(View.GONE);
        keyboardModeButton.setVisibility(View.VISIBLE);
        sendButton.setVisibility(View.GONE);
        moreButton.setVisibility(View.VISIBLE);
        pressToSpeakButton.setVisibility(View.VISIBLE);
        buttonContainer.setVisibility(View.VISIBLE);
        faceContainer.setVisibility(View.GONE);

    }

    /**
     * Reverses setModeVoice and gives the input focus. The send button appears only when the input
     * already holds text; otherwise the more button shows.
     */
    public void setModeKeyboard(View view) {
        messageInput.setVisibility(View.VISIBLE);
        emoticonToggle.setVisibility(View.VISIBLE);
        morePanel.setVisibility(View.GONE);
        view.setVisibility(View.GONE);
        voiceModeButton.setVisibility(View.VISIBLE);
        messageInput.requestFocus();

        pressToSpeakButton.setVisibility(View.GONE);
        if (TextUtils.isEmpty(messageInput.getText())) {
            moreButton.setVisibility(View.VISIBLE);
            sendButton.setVisibility(View.GONE);
        } else {
            moreButton.setVisibility(View.GONE);
            sendButton.setVisibility(View.VISIBLE);
        }

    }

    // Shows the microphone volume frame reported by the recorder
    @SuppressLint("HandlerLeak")
    private Handler micVolumeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // msg.what must lie between 0 and 13, the indexes of the 14 frames in
            // recordAnimFrames.
            micImage.setImageDrawable(recordAnimFrames[msg.what]);
        }
    };

    /**
     * Finds the views and creates a first VoiceRecorder bound to micVolumeHandler; a fresh
     * recorder replaces it on each press. initData and initToolbar later rely on the fields
     * assigned here.
     */
    @Override
    protected void initViews() {
        actionBar = (ActionBar) findViewById(R.id.action_bar);

        recordingContainer = findViewById(R.id.recording_container);
        micImage = (ImageView) findViewById(R.id.mic_image);
        recordingHint = (TextView) findViewById(R.id.recording_hint);
        voiceModeButton = findViewById(R.id.btn_set_mode_voice);

        pressToSpeakButton = findViewById(R.id.btn_press_to_speak);

        voiceRecorder = new VoiceRecorder(micVolumeHandler);

        // Set up the SwipeRefreshLayout.
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.chat_swipe_layout);
        refreshLayout.setColorSchemeResources(R.color.blue_bright, R.color.green_light, R.color.orange_light,
                R.color.red_light);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The load runs after a one-second delay. It only loads when the list is scrolled
                // to its top and more history may exist, and the spinner is stopped on every path.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (messageList.getFirstVisiblePosition() == 0 && !isLoadingMore && hasMoreHistory) {
                            List<EMMessage> messages;
                            try {
                                // Loads one page that is older than the adapter's first message.
                                // Any exception while reading that message or loading stops the
                                // spinner and returns without changing the flags.
                                String msgId = messageAdapter.getMessage(0).getMsgId();
                                if (chatType == CHAT_TYPE_CHAT) {
                                    messages = conversation.loadMoreMsgFromDB(msgId, PAGE_SIZE);
                                } else {
                                    messages = conversation.loadMoreGroupMsgFromDB(msgId, PAGE_SIZE);
                                }
                            } catch (Exception e1) {
                                refreshLayout.setRefreshing(false);
                                return;
                            }
                            // Seeks to the newest of the messages just prepended; for example, 20
                            // loaded gives position 19. A page of 20 keeps paging open, while 7 or
                            // 0 ends it.
                            if (messages.size() > 0) {
                                messageAdapter.notifyDataSetChanged();
                                messageAdapter.refreshSeekTo(messages.size() - 1);
                                if (messages.size() != PAGE_SIZE) {
                                    hasMoreHistory = false;
                                }
                            } else {
                                hasMoreHistory = false;
                            }
                            isLoadingMore = false;
                        } else {
                            ToastUtil.showLongToastRes(ChatActivity.this, R.string.chat_activity_no_more_information);
                        }
                        refreshLayout.setRefreshing(false);
                    }
                }, 1000);
            }
        });

        messageList = (ListView) findViewById(R.id.list);
        messageInput = (EditText) findViewById(R.id.et_sendmessage);
        keyboardModeButton = findViewById(R.id.btn_set_mode_keyboard);
        sendButton = findViewById(R.id.btn_send);
        viewPager = (ViewPager) findViewById(R.id.vPager); // emotionBar
        faceContainer = (LinearLayout) findViewById(R.id.ll_face_container); // emotionBarContainer
        buttonContainer = (LinearLayout) findViewById(R.id.ll_btn_container); // buttonBarContainer
        emoticonToggle = (CheckBox) findViewById(R.id.iv_emoticons_normal); // emojiIconImageView
        moreButton = (Button) findViewById(R.id.btn_more); // more
        morePanel = findViewById(R.id.more); // morePanel
        chatInfoBar = (TextView) findViewById(R.id.chat_info_bar); // textViewTop

        messageInput.setBackgroundResource(R.drawable.input_bar_bg_normal);
        messageInput.requestFocus();
    }

    /**
     * Sets current first so that other code sees this screen during setup. A single chat loads its
     * messages right away, while a group chat defers loading through MSG_LOAD_GROUP until after
     * initMessageList has created the adapter. The soft keyboard starts hidden.
     */
    @Override
    protected void initData() {
        current = this;

        role = UserPrefs.getInstance().getRole();

        chatType = getIntent().getIntExtra(EXTRA_CHAT_TYPE, CHAT_TYPE_CHAT);
        if (CHAT_TYPE_CHAT == chatType) {
            initSingleChat();
        } else {
            initGroupChat();
        }
        initMessageList();
        inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(
                PowerManager.SCREEN_DIM_WAKE_LOCK, "gaoshou");

        initRecordFrames();
        initEmoticons();
    }

    /**
     * Frame order matters: index 0 is the first animation image and index 13 the last, matching
     * the volume level in each recorder message.
     */
    private void initRecordFrames() {
        recordAnimFrames = new Drawable[]{getResources().getDrawable(R.drawable.record_animate_01),
                getResources().getDrawable(R.drawable.record_animate_02),
                getResources().getDrawable(R.drawable.record_animate_03),
                getResources().getDrawable(R.drawable.record_animate_04),
                getResources().getDrawable(R.drawable.record_animate_05),
                getResources().getDrawable(R.drawable.record_animate_06),
                getResources().getDrawable(R.drawable.record_animate_07),
                getResources().getDrawable(R.drawable.record_animate_08),
                getResources().getDrawable(R.drawable.record_animate_09),
                getResources().getDrawable(R.drawable.record_animate_10),
                getResources().getDrawable(R.drawable.record_animate_11),
                getResources().getDrawable(R.drawable.record_animate_12),
                getResources().getDrawable(R.drawable.record_animate_13),
                getResources().getDrawable(R.drawable.record_animate_14)};
    }

    /**
     * The adapter is keyed by chatId and shows the last message straight away. Touching the list
     * closes the keyboard and every panel, and returns false so the list still scrolls.
     */
    protected void initMessageList() {
        messageAdapter = new MessageAdapter(ChatActivity.this, chatId);
        messageList.setAdapter(messageAdapter);
        messageList.setOnScrollListener(new EmptyScrollListener());
        messageAdapter.refreshSelectLast();
        messageList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard();
                morePanel.setVisibility(View.GONE);
                emoticonToggle.setChecked(false);
                faceContainer.setVisibility(View.GONE);
                buttonContainer.setVisibility(View.GONE);
                return false;
            }
        });
    }

    /**
     * The contact lookup is queued on uiHandler, and the local messages load at once so the list
     * has content before the name arrives.
     */
    private void initSingleChat() {
        chatInfoBar.setVisibility(View.GONE);

        chatId = getIntent().getStringExtra(EXTRA_HX_ID);

        uiHandler.obtainMessage(MSG_LOAD_CONTACT, chatId).sendToTarget();

        loadLocalMessages();
    }

    /**
     * Only queues MSG_LOAD_GROUP; conversation stays null until onMessage handles it.
     */
    private void initGroupChat() {

        chatInfoBar.setVisibility(View.GONE);

        chatId = getIntent().getStringExtra(EXTRA_HX_ID);

        uiHandler.obtainMessage(MSG_LOAD_GROUP, chatId).sendToTarget();
    }


    /**
     * Needs conversation to be set. The adapter is attached to the list again before scrolling to
     * the last message, and RESULT_OK is set for the caller.
     */
    private void sendImageMessage(String filePath) {
        Log.e("filePath------>>>>", filePath);
        EMMessage message = EMMessage.createSendMessage(EMMessage.Type.IMAGE);
        if (chatType == CHAT_TYPE_GROUP)
            message.setChatType(ChatType.GroupChat);
        message.setReceipt(chatId);
        ImageMessageBody body = new ImageMessageBody(new File(filePath));
        message.addBody(body);
        conversation.addMessage(message);

        messageList.setAdapter(messageAdapter);
        messageAdapter.refreshSelectLast();
        setResult(RESULT_OK);

    }

    /**
     * Builds 35 names and splits them over two pages of the emoticon pager.
     */
    private void initEmoticons() {
        List<View> views = new ArrayList<View>();
        emoticonNames = buildEmoticonNames(35);

        View gv1 = buildEmoticonPage(1);
        View gv2 = buildEmoticonPage(2);
        views.add(gv1);
        views.add(gv2);

        viewPager.setAdapter(new ViewListPagerAdapter(views));

    }

    /**
     * Returns ee_1 up to ee_count; for example, 3 gives ee_1, ee_2, ee_3. Values below 1 give an
     * empty list.
     */
    public List<String> buildEmoticonNames(int count) {
        List<String> resList = new ArrayList<String>();
        for (int x = 1; x <= count; x++) {
            String filename = "ee_" + x;
            resList.add(filename);
        }
        return resList;
    }

    /**
     * Page 1 holds ee_1 to ee_20 and page 2 holds ee_21 to ee_35, which needs at least 20 names;
     * any other page number gets only the delete key, which ends every page.
     */
    private View buildEmoticonPage(int page) {
        View view = View.inflate(this, R.layout.expression_gridview, null);
        ExpandGridView gv = (ExpandGridView) view.findViewById(R.id.gridview);
        List<String> list = new ArrayList<String>();
        if (page == 1) {
            list.addAll(emoticonNames.subList(0, 20));
        } else if (page == 2) {
            list.addAll(emoticonNames.subList(20, emoticonNames.size()));
        }
        list.add("delete_expression");
        final ExpressionAdapter expressionAdapter = new ExpressionAdapter(this, 1, list);
        gv.setAdapter(expressionAdapter);
        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String filename = expressionAdapter.getItem(position);
                try {

                    // Emoticon taps act only in text mode, that is while the keyboard-mode button
                    // is hidden.
                    if (keyboardModeButton.getVisibility() != View.VISIBLE) {
                        int selectionStart = messageInput.getSelectionStart();// 获取光标的位置
                        Editable edit = messageInput.getEditableText();
                        if (!filename.equals("delete_expression")) { // 不是删除键，显示表情
                            // 这里用的反射，所以混淆的时候不要混淆SmileUtils这个类
                            Class clz;
                            // The item name is looked up as a public static field of SmileUtils by
                            // reflection, and that field's value is turned into a styled span. A
                            // name without a matching field throws, and the exception is printed.
                            clz = Class.forName("cn.elrotia.gaoshou.modules.chat.utils.SmileUtils");
                            Field field = clz.getField(filename);
                            Spannable text = SmileUtils.getSmiledText(ChatActivity.this, (String) field.get(null));
                            // The span is inserted at the cursor when the cursor lies inside the
                            // text; a cursor at the end or an unknown cursor appends, which gives
                            // the same place at the end.
                            if (selectionStart >= 0 && selectionStart < edit.length()) {
                                edit.insert(selectionStart, text);
                            } else {
                                edit.append(text);
                            }
                        } else { // 删除文字或者表情
                            // Deletes the whole token when the text before the cursor ends with
                            // "]" and the part from the last "[" is a SmileUtils key. Example:
                            // "hi[k]" with the cursor at 5 gives i=2 and l=4, so "[k]" is removed
                            // if it is a key, leaving "hi"; otherwise one character goes. A cursor
                            // at 0 or empty text deletes nothing.
                            if (!TextUtils.isEmpty(messageInput.getText()) && selectionStart > 0) {
                                String tempStr = messageInput.getText().toString().substring(0, selectionStart);
                                int i = tempStr.lastIndexOf("[");// 获取最后一个表情的位置
                                int l = tempStr.lastIndexOf("]");
                                if (i != -1 && l == selectionStart - 1) {
                                    CharSequence cs = tempStr.substring(i, selectionStart);
                                    if (SmileUtils.containsKey(cs.toString())) {
                                        edit.delete(i, selectionStart);
                                    } else {
                                        edit.delete(selectionStart - 1, selectionStart);
                                    }
                                } else {
                                    edit.delete(selectionStart - 1, selectionStart);
                                }
                            }
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        return view;
    }


    /**
     * The first back press closes an open panel and unchecks the emoticon toggle; only a press
     * with the panel hidden leaves the screen.
     */
    @Override
    public void onBackPressed() {
        if (morePanel.getVisibility() == View.VISIBLE) {
            morePanel.setVisibility(View.GONE);
            emoticonToggle.setChecked(false);
        } else {
            super.onBackPressed();
        }

    }

    /**
     * Wires the toolbar, the input and the voice button. A view keeps a single touch listener, so
     * the list listener set here replaces any listener set on the list before.
     */
    @Override
    protected void initToolbar() {
        actionBar.setBackActionLayout(this);

        emoticonToggle.setOnClickListener(this);

        messageList.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard();
                morePanel.setVisibility(View.GONE);
                faceContainer.setVisibility(View.GONE);
                buttonContainer.setVisibility(View.GONE);
                return false;
            }
        });

        pressToSpeakButton.setOnTouchListener(new VoiceTouchListener());

        messageInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    messageInput.setBackgroundResource(R.drawable.input_bar_bg_active);
                } else {
                    messageInput.setBackgroundResource(R.drawable.input_bar_bg_normal);
                }

            }
        });

        messageInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                messageInput.setBackgroundResource(R.drawable.input_bar_bg_active);

                morePanel.setVisibility(View.GONE);
                faceContainer.setVisibility(View.GONE);
                buttonContainer.setVisibility(View.GONE);

            }
        });

        // The more button stays visible in either case; the send button appears only while the
        // input holds text.
        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!TextUtils.isEmpty(s)) {
                    moreButton.setVisibility(View.VISIBLE);
                    sendButton.setVisibility(View.VISIBLE);
                } else {
                    moreButton.setVisibility(View.VISIBLE);
                    sendButton.setVisibility(View.GONE);
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        });


    }

    /**
     * Press-to-speak gesture handling. Moving above the top of the button (y below 0) marks the
     * clip for cancelling, and the finger position at release decides between discarding and
     * sending.
     */
    class VoiceTouchListener implements View.OnTouchListener {
        @SuppressLint({"ClickableViewAccessibility", "Wakelock"})
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                // Needs external storage. Before recording it stops any voice clip that is
                // playing, shows the overlay and starts a fresh recorder for chatId. A failure
                // undoes each step. Returning true keeps the later move and up events of this
                // gesture coming to this listener.
                case MotionEvent.ACTION_DOWN:
                    if (!StorageUtil.isSdCardAvailable()) {
                        ToastUtil.showLongToastRes(ChatActivity.this, R.string.chat_activity_send_voice_need_sdcard);
                        return false;
                    }

                    try {
                        v.setPressed(true);
                        wakeLock.acquire();
                        if (VoicePlayClickListener.playing) {
                            VoicePlayClickListener.currentPlayer.stopPlayback();
                        }
                        recordingContainer.setVisibility(View.VISIBLE);
                        recordingHint.setText(getString(R.string.move_up_to_cancel));
                        recordingHint.setBackgroundColor(Color.TRANSPARENT);
                        voiceRecorder = new VoiceRecorder(micVolumeHandler);
                        voiceRecorder.startRecording(null, chatId, getApplicationContext());
                    } catch (Exception e) {
                        e.printStackTrace();
                        v.setPressed(false);
                        if (wakeLock.isHeld()) wakeLock.release();
                        if (voiceRecorder != null) voiceRecorder.discardRecording();
                        recordingContainer.setVisibility(View.INVISIBLE);
                        ToastUtil.showLongToastRes(ChatActivity.this, R.string.recoding_fail);
                        return false;
                    }
                    return true;
                case MotionEvent.ACTION_MOVE: {
                    if (event.getY() < 0) {
                        recordingHint.setText(getString(R.string.release_to_cancel));
                        recordingHint.setBackgroundResource(R.drawable.recording_text_hint_bg);
                    } else {
                        recordingHint.setText(getString(R.string.move_up_to_cancel));
                        recordingHint.setBackgroundColor(Color.TRANSPARENT);
                    }
                    return true;
                }
                case MotionEvent.ACTION_UP:
                    v.setPressed(false);
                    recordingContainer.setVisibility(View.INVISIBLE);
                    if (wakeLock.isHeld()) wakeLock.release();
                    if (event.getY() < 0) {
                        // discard the recorded audio.
                        voiceRecorder.discardRecording();

                    } else {
                        // stop recording and send voice file
                        try {
                            // A positive length is sent as a voice message. By its toast, the code
                            // treats -1011 as missing record permission, and any other value as a
                            // clip too short.
                            int length = voiceRecorder.stopRecoding();
                            if (length > 0) {
                                sendVoiceMessage(voiceRecorder.getVoiceFilePath(),
                                        voiceRecorder.getVoiceFileName(chatId),
                                        Integer.toString(length), false);
                            } else if (length == -1011) {
                                ToastUtil.showLongToastRes(getApplicationContext(),
                                        R.string.chat_activity_no_record_permission);
                            } else {
                                ToastUtil.showLongToastRes(getApplicationContext(),
                                        R.string.chat_activity_record_time_too_short);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            ToastUtil.showLongToastRes(ChatActivity.this,
                                    R.string.chat_activity_send_fail_check_service);
                        }

                    }
                    return true;
                // Any other action, such as a cancelled gesture, hides the overlay and discards
                // the recording.
                default:
                    recordingContainer.setVisibility(View.INVISIBLE);
                    if (voiceRecorder != null) {
                        voiceRecorder.discardRecording();
                    }
                    return false;
            }
        }
    }

    /**
     * listen scroll state
     */
    private class EmptyScrollListener implements AbsListView.OnScrollListener {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        }
    }

    /**
     * current is cleared so nothing refers to a destroyed screen, unless a newer chat screen has
     * already set it. Unregistering again after onStop is repeated on purpose.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (current == this) {
            current = null;
        }
        EMChatManager.getInstance().unregisterEventListener(this);
    }

    /**
     * Skipped when the window's soft input mode is the hidden state. It needs a focused view,
     * whose window token the input method manager uses.
     */
    private void hideKeyboard() {
        // 隐藏软键盘
        if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            if (getCurrentFocus() != null)
                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public String getChatId() {
        return chatId;
    }

    /**
     * For a new message the chat key is the group id for group messages and the sender for single
     * ones. A match adds an unknown sender to the contacts (the group id in a group, the sender
     * again in a single chat), scrolls the list to the end and plays the current-chat alert; other
     * chats get a normal notification. Acks and offline messages redraw the list without
     * scrolling.
     */
    @Override
    public void onEvent(EMNotifierEvent event) {
        switch (event.getEvent()) {
            case EventNewMessage:
                EMMessage message = (EMMessage) event.getData();
                String username = null;
                // 群组消息
                if (message.getChatType() == ChatType.GroupChat) {
                    username = message.getTo();
                } else {
                    // 单聊消息
                    username = message.getFrom();
                }

                if (username.equals(getChatId())) {
                    TutorProfile user = UserManager.getInstance().getContactMap().get(message.getFrom());
                    if (user == null) {
                        if (message.getChatType() == ChatType.GroupChat) {
                            UserManager.getInstance().addContact(message.getFrom(), message.getTo());
                        } else {
                            UserManager.getInstance().addContact(message.getFrom(), message.getFrom());
                        }
                    }
                    refreshMessageList();
                    AppConfig.getInstance().getNotifier().alertForCurrentChat(message);
                } else {
                    AppConfig.getInstance().getNotifier().notifyNewMessage(message);
                }

                break;
            case EventDeliveryAck:
                reloadMessageList();
                break;
            case EventReadAck:
                reloadMessageList();
                break;

            case EventOfflineMessage: {
                reloadMessageList();
                break;
            }
        }
    }

    /**
     * Runs on the UI thread through runOnUiThread and does nothing once the screen is finishing.
     * It scrolls to the last message, whereas reloadMessageList only redraws.
     */
    private void refreshMessageList() {
        runOnUiThread(new Runnable() {
            public void run() {
                if (messageAdapter != null && !isFinishing()) {
                    messageAdapter.refreshSelectLast();
                }
            }
        });
    }

    private void reloadMessageList() {
        runOnUiThread(new Runnable() {
            public void run() {
                if (messageAdapter != null && !isFinishing()) {
                    messageAdapter.refresh();
                }
            }
        });
    }

    /**
     * Stops everything tied to the screen being visible: the wake lock, voice playback, and any
     * recording in progress together with its overlay. Errors from the recorder are printed and do
     * not stop the pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (wakeLock.isHeld())
            wakeLock.release();
        if (VoicePlayClickListener.playing && VoicePlayClickListener.currentPlayer != null) {
            VoicePlayClickListener.currentPlayer.stopPlayback();
        }
        try {
            if (voiceRecorder.isRecording()) {
                voiceRecorder.discardRecording();
                recordingContainer.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
