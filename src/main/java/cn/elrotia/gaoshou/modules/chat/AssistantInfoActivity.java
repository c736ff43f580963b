/*
 * Displays the profile of an assistant and lets the viewer open a chat with them. initData reads
 * the int id from newIntent, defaulting to -1, and sends it with the signed-in user's own id to
 * fetchAssistantDetails. The callback's event hook shows and hides a progress dialog. onResult
 * hands the JobUser to showUserInfo, which fills the avatar, name, sex and the two value rows and
 * records the chat id. The communicate button depends on that chat id, so it acts only after a
 * load that returned a user.
 */
package cn.elrotia.gaoshou.modules.chat;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.elrotia.gaoshou.R;
import cn.elrotia.gaoshou.api.ResultCallback;
import cn.elrotia.gaoshou.api.UserApi;
import cn.elrotia.gaoshou.base.BaseActivity;
import cn.elrotia.gaoshou.model.JobUser;
import cn.elrotia.gaoshou.session.ToastUtil;
import cn.elrotia.gaoshou.session.UserManager;
import cn.elrotia.gaoshou.session.UserPrefs;
import cn.elrotia.gaoshou.widget.ActionBar;
import cn.elrotia.gaoshou.widget.RightArrowItem;

public class AssistantInfoActivity extends BaseActivity implements View.OnClickListener {
    private ActionBar actionBar;
    private ImageView avatarView;
    private TextView nickText;
    private TextView sexText;
    private RightArrowItem collegeItem;
    private RightArrowItem jobNumberItem;
    private TextView communicateView;

    private static final String EXTRA_USER_ID_KEY = "userId";
    private int userId;
    private String chatUserId;

    /**
     * Gives the viewer's own id, which goes along with the details request.
     */
    private UserPrefs userPrefs = UserPrefs.getInstance();

    public static Intent newIntent(Context context, int userId) {
        Intent intent = new Intent(context, AssistantInfoActivity.class);
        intent.putExtra(EXTRA_USER_ID_KEY, userId);
        return intent;
    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_assistant_info);
    }

    @Override
    protected void initViews() {
        actionBar = (ActionBar) findViewById(R.id.action_bar);
        avatarView = (ImageView) findViewById(R.id.avatar);
        nickText = (TextView) findViewById(R.id.nick);
        sexText = (TextView) findViewById(R.id.sex);
        collegeItem = (RightArrowItem) findViewById(R.id.ass_info_college);
        jobNumberItem = (RightArrowItem) findViewById(R.id.ass_info_code);
        collegeItem.setKey(R.string.assistant_info_activity_local_school);
        jobNumberItem.setKey(R.string.assistant_info_activity_job_number);
        communicateView = (TextView) findViewById(R.id.ass_info_communicate);

        actionBar.setTitle(R.string.assistant_info_activity_consultant_information);
        actionBar.setBackActionLayout(this);
    }

    @Override
    protected void initData() {
        userId = getIntent().getIntExtra(EXTRA_USER_ID_KEY, -1);
        loadUserInfo(userId);
    }

    private void loadUserInfo(int userId) {
        UserApi.fetchAssistantDetails(userId, userPrefs.getUserId(), new ResultCallback<JobUser>() {

            @Override
            public void onResult(JobUser result) {
                showUserInfo(result);
            }

            @Override
            public void handleEvent(int event, int code, String msg) {
                super.handleEvent(event, code, msg);
                // -1 opens the progress dialog. -2 shows the failure toast and then, with no
                // break, runs into default and dismisses the dialog as well. Any other event only
                // dismisses it.
                switch (event) {
                    case -1:
                        showProgress(R.string.waiting_for_loading_info);
                        break;
                    case -2:
                        ToastUtil.showLongToastRes(AssistantInfoActivity.this, R.string.loading_info_fail);
                    default:
                        dismissProgress();
                        break;
                }
            }

        });
    }

    private void showUserInfo(JobUser user) {
        // A null result leaves every view as laid out, including the static title set in
        // initViews.
        if (user != null) {
            // chatUserId stays null until details arrive. The communicate button does nothing
            // until then.
            chatUserId = user.getHxId();
            UserManager.getInstance().loadRoundAvatar(user.avatar, avatarView);

            String nick = user.getNick();
            // An empty or null nick falls back to the user name, which then serves as both the
            // title and the name text.
            if (TextUtils.isEmpty(nick)) {
                nick = user.getUserName();
            }
            actionBar.setTitle(nick + "的信息");
            nickText.setText(nick);
            //性别
            sexText.setText(user.getSex() == 0 ? R.string.user_info_sex_man : R.string.user_info_sex_woman);
            collegeItem.setValue(user.college);
            collegeItem.setEnabled(false);
            jobNumberItem.setValue(user.jobNumber);
            jobNumberItem.setEnabled(false);
        }
    }

    @Override
    protected void initToolbar() {
        actionBar.setBackActionLayout(this);
        communicateView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Views are matched by identity against the action bar's back layout and the communicate
        // text, not by id.
        if (v == actionBar.getBackActionLayout()) {
            finish();
        } else if (v == communicateView && !TextUtils.isEmpty(chatUserId)) {
            // Opening a chat replaces this screen: finish removes it, so going back from the chat
            // skips the profile.
            Intent chatIntent = ChatActivity.createChatIntent(this, chatUserId);
            startActivity(chatIntent);
            finish();
        }
    }
}
