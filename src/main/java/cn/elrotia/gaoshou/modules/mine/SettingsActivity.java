/*
 * Settings screen for chat notifications and speaker, password change, feedback, the about page,
 * sharing and logout. initViews looks up the views, initData reads the chat options and builds the
 * password dialog once, and initToolbar wires the listeners. All clicks route through onClick by
 * view id. Guest sessions get a login prompt instead of the password dialog or the logout. Share
 * info is fetched asynchronously and opens a ShareDialog, which then receives this activity's
 * results and destroy call.
 */
package cn.elrotia.gaoshou.modules.mine;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import cn.elrotia.gaoshou.MyApplication;
import cn.elrotia.gaoshou.R;
import cn.elrotia.gaoshou.api.ResultCallback;
import cn.elrotia.gaoshou.api.UserApi;
import cn.elrotia.gaoshou.base.BaseActivity;
import cn.elrotia.gaoshou.modules.login.GuideActivity;
import cn.elrotia.gaoshou.session.ConfigCache;
import cn.elrotia.gaoshou.session.ShareDialog;
import cn.elrotia.gaoshou.session.ToastUtil;
import cn.elrotia.gaoshou.session.UserPrefs;
import cn.elrotia.gaoshou.sync.AppConfig;
import cn.elrotia.gaoshou.widget.ActionBar;
import cn.elrotia.gaoshou.widget.CommonDialog;
import cn.elrotia.gaoshou.widget.RightArrowItem;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMChatOptions;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.model.UserInfo;

import java.util.HashMap;
import java.util.Map;

public class SettingsActivity extends BaseActivity implements View.OnClickListener {

    private CheckBox notificationSwitch;
    private CheckBox speakerSwitch;
    private RightArrowItem changePwdItem;
    private RightArrowItem feedbackItem;
    private RightArrowItem aboutItem;
    private RightArrowItem shareItem;
    private ActionBar actionBar;
    private Button logoutButton;
    /**
     * Chat options object read once in initData; both switch listeners change this same object and
     * push it back to the chat manager.
     */
    private EMChatOptions chatOptions;

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_settings);
    }

    @Override
    protected void initViews() {
        notificationSwitch = (CheckBox) findViewById(R.id.settings_switch_notification_cb);
        speakerSwitch = (CheckBox) findViewById(R.id.settings_switch_open_speaker_cb);
        changePwdItem = (RightArrowItem) findViewById(R.id.settings_change_pwd);
        feedbackItem = (RightArrowItem) findViewById(R.id.settings_feedback);
        aboutItem = (RightArrowItem) findViewById(R.id.settings_about);
        shareItem = (RightArrowItem) findViewById(R.id.settings_share);
        logoutButton = (Button) findViewById(R.id.settings_logout);
        actionBar = (ActionBar) findViewById(R.id.action_bar);

        changePwdItem.setKey(R.string.settings_change_pwd);
        feedbackItem.setKey(R.string.settings_feedback);
        aboutItem.setKey(R.string.settings_about);
        shareItem.setKey(R.string.settings_share);
    }

    @Override
    protected void initData() {
        chatOptions = EMChatManager.getInstance().getChatOptions();
        // The switches start from the chat library's options, not from AppConfig, even though the
        // listeners write to both.
        notificationSwitch.setChecked(chatOptions.getNotificationEnable());
        speakerSwitch.setChecked(chatOptions.getUseSpeaker());
        actionBar.setTitle(R.string.setting);
        actionBar.setBackActionLayout(this);
        // The dialog is built once and reused; nothing here clears its fields, so earlier input is
        // still there when it is reopened.
        createPwdDialog();
    }

    private Dialog pwdDialog;
    private TextView confirmView;
    private TextView cancelView;
    private EditText oldPwdEdit;
    private EditText newPwdEdit;
    private EditText confirmPwdEdit;

    private void createPwdDialog() {
        pwdDialog = new Dialog(this);
        View dlg = View.inflate(this, R.layout.dialog_reset_pwd, null);
        oldPwdEdit = (EditText) dlg.findViewById(R.id.etOldPwd);
        newPwdEdit = (EditText) dlg.findViewById(R.id.etNewPwd);
        confirmPwdEdit = (EditText) dlg.findViewById(R.id.etConfirmPwd);
        confirmView = (TextView) dlg.findViewById(R.id.btnConfirm);
        cancelView = (TextView) dlg.findViewById(R.id.tvCancel);
        // Android requires requestFeature before any content is added, so this call must stay
        // ahead of setContentView below.
        pwdDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // A tap outside the dialog does not close it, so typed passwords are not lost by a stray
        // touch.
        pwdDialog.setCanceledOnTouchOutside(false);
        Window window = pwdDialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // Wrap content in both directions sizes the window to the inflated layout.
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        pwdDialog.setContentView(dlg);
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pwdDialog.dismiss();
            }
        });

        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Inputs are trimmed, so a field that holds only spaces counts as empty and
                // leading or trailing spaces never reach the server.
                String oldPwd = oldPwdEdit.getText().toString().trim();
                String newPwd = newPwdEdit.getText().toString().trim();
                String confirmPwd = confirmPwdEdit.getText().toString().trim();
                if (TextUtils.isEmpty(oldPwd) || TextUtils.isEmpty(newPwd) ||
                        TextUtils.isEmpty(confirmPwd)) {
                    ToastUtil.showToast(SettingsActivity.this, "密码不能为空。");
                    return;
                }
                // Only the new password and its confirmation are compared. For example, "abc1"
                // against "abc2" stops here with a toast, and no request is sent.
                if (!newPwd.equals(confirmPwd)) {
                    ToastUtil.showToast(SettingsActivity.this, "两次密码不一致!");
                    return;
                }
                UserPrefs userPrefs = UserPrefs.getInstance();
                // The request uses the stored username, not anything typed into the dialog.
                String userName = userPrefs.getUsername();
                UserApi.changePassword(userName, oldPwd, newPwd, new ResultCallback<Boolean>() {
                    @Override
                    public void onResult(Boolean result) {
                        if (!result) return; // a failed request was already reported in handleEvent
                        ToastUtil.showToast(SettingsActivity.this, "密码修改成功。");
                        pwdDialog.dismiss();
                    }
                });
            }
        });
    }

    @Override
    protected void initToolbar() {
        notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Each toggle updates three places in order: the shared options object, the chat
                // manager, and the app's own config model.
                chatOptions.setNotificationEnable(isChecked);
                EMChatManager.getInstance().setChatOptions(chatOptions);
                AppConfig.getInstance().getModel().setNotificationEnabled(isChecked);
            }
        });

        speakerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                chatOptions.setUseSpeaker(isChecked);
                EMChatManager.getInstance().setChatOptions(chatOptions);
                AppConfig.getInstance().getModel().setSpeakerEnabled(isChecked);
            }
        });

        changePwdItem.setOnClickListener(this);
        feedbackItem.setOnClickListener(this);
        aboutItem.setOnClickListener(this);
        logoutButton.setOnClickListener(this);
        shareItem.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Reached because initData passes this activity to the action bar as its back-action
            // listener.
            case R.id.action_bar_back_action_layout:
                finish();
                break;
            case R.id.settings_change_pwd: //修改密码
                // Guests get the login prompt, and the return skips the dialog.
                if (UserPrefs.getInstance().isGuest()) {
                    showLoginPrompt();
                    return;
                }
                pwdDialog.show();
                break;
            case R.id.settings_feedback: //问题反馈
                openFeedback();
                break;
            case R.id.settings_about: //关于
                startActivity(new Intent(this, AboutActivity.class));
                break;
            case R.id.settings_logout: //退出登录
                if (UserPrefs.getInstance().isGuest()) {
                    showLoginPrompt();
                    return;
                }
                // The button labelled ok is attached as the negative button and runs
                // logoutAndExit; the button labelled cancel only dismisses the dialog.
                new CommonDialog.Builder(this)
                        .setTitle("提示")
                        .setMessage("确定退出当前用户吗？")
                        .setNegativeButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        logoutAndExit();
                                    }
                                })
                        .setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
                break;
            case R.id.settings_share: //分享
                // Clicks within 2000 ms of the last accepted one are ignored. If a click is
                // accepted at t=0, a click at t=1500 does nothing and one at t=2500 goes through.
                // lastShareClickTime starts at 0, so the first click passes.
                long time = System.currentTimeMillis();
                if (time - lastShareClickTime > 2000) {
                    lastShareClickTime = time;
                    ConfigCache.getInstance().requestShareInfo(new ResultCallback<String>() {
                        @Override
                        public void onResult(String result) {
                            // Only the first element of the returned array is used; a null or
                            // empty array shows nothing.
                            JSONArray jsonArray = JSONArray.parseArray(result);
                            if (jsonArray != null && jsonArray.size() > 0) {
                                JSONObject item = (JSONObject) jsonArray.get(0);
                                // Replaces any earlier dialog; only the latest one gets the
                                // onActivityResult and onDestroy forwarding below.
                                shareHelper = new ShareDialog(SettingsActivity.this, item);
                                shareHelper.show();
                            }
                        }

                        @Override
                        public void handleEvent(int event, int errorCode, String message) {
                            super.handleEvent(event, errorCode, message);
                        }
                    });
                }
                break;
        }
    }

    long lastShareClickTime;
    private ShareDialog shareHelper;

    /**
     * Pressing ok dismisses the prompt, opens GuideActivity and finishes the settings screen.
     */
    private void showLoginPrompt() {
        new CommonDialog.Builder(this)
                .setShowTitle(false)
                .setMessage("你还没有登录，请先登录.")
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        startActivity(new Intent(getActivity(), GuideActivity.class));
                        finish();
                    }
                }).show();
    }

    /**
     * Syncs the feedback agent, fills its user info from the stored profile, pushes it with
     * updateUserInfo and then opens the feedback screen. A missing user info or contact map is
     * replaced with a new one, so the puts below always have a target.
     */
    private void openFeedback() {
        FeedbackAgent fbAgent = new FeedbackAgent(this);
        fbAgent.sync();
        fbAgent.openFeedbackPush();
        UserInfo feedbackInfo = fbAgent.getUserInfo();
        if (feedbackInfo == null) {
            feedbackInfo = new UserInfo();
        }
        Map<String, String> contact = feedbackInfo.getContact();

        if (contact == null) {
            contact = new HashMap<String, String>();
        }
        UserPrefs userPrefs = UserPrefs.getInstance();
        contact.put("username", userPrefs.getUsername());
        contact.put("nick", userPrefs.getNick());
        contact.put("email", userPrefs.getEmail());
        contact.put("phone", userPrefs.getPhone());
        contact.put("region", userPrefs.getRegion());
        contact.put("college", userPrefs.getCollege());
        feedbackInfo.setContact(contact);

        // 按年龄段设置
        int age = userPrefs.getAge();
        // Ages are bucketed by range. For example, 20 falls in (18,24] and gives group 2, both 45
        // and 55 give group 6, and an age of 0 or below sets no group.
        if (age > 0 && age <= 18) {
            feedbackInfo.setAgeGroup(1);
        } else if (age > 18 && age <= 24) {
            feedbackInfo.setAgeGroup(2);
        } else if (age > 24 && age <= 30) {
            feedbackInfo.setAgeGroup(3);
        } else if (age > 30 && age <= 35) {
            feedbackInfo.setAgeGroup(4);
        } else if (age > 35 && age <= 40) {
            feedbackInfo.setAgeGroup(5);
        } else if (age > 40 && age <= 50) {
            feedbackInfo.setAgeGroup(6);
        } else if (age > 50 && age <= 60) {
            feedbackInfo.setAgeGroup(6);
        } else if (age > 60) {
            feedbackInfo.setAgeGroup(7);
        }

        int sex = userPrefs.getSex();
        // 0 maps to male and 1 to female; any other value leaves the gender unset.
        if (sex == 0) {
            feedbackInfo.setGender("male");
        } else if (sex == 1) {
            feedbackInfo.setGender("female");
        }
        fbAgent.setUserInfo(feedbackInfo);
        fbAgent.updateUserInfo();
        fbAgent.startFeedbackActivity();
    }

    /**
     * Follow-up work runs only in onSuccess: analytics is told the process is ending, the app is
     * marked as exiting, and this activity finishes. The error and progress callbacks do nothing.
     */
    private void logoutAndExit() {
        MyApplication.getInstance().logout(new EMCallBack() {
            @Override
            public void onSuccess() {
                com.umeng.analytics.MobclickAgent.onKillProcess(MyApplication.appContext);
                MyApplication.getInstance().markExiting();
                finish();
            }

            @Override
            public void onError(int i, String s) {

            }

            @Override
            public void onProgress(int i, String s) {

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // shareHelper stays null until share info has arrived at least once, so results before
        // then are not forwarded.
        if (shareHelper != null)
            shareHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (shareHelper != null)
            shareHelper.onDestroy();
    }
}
