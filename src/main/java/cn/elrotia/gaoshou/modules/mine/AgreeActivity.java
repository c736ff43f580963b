/*
 * Shows the work agreement and, depending on the "from" extra, either lets the user read it from
 * About or asks for acceptance after login or registration. initData lays out the screen for the
 * caller and starts a 30-second countdown that keeps the accept button disabled. Accepting
 * confirms the agreement remotely, then sets local flags, opens MainActivity and finishes.
 * Declining after login logs out and exits, and the back key does the same in that case.
 */
package cn.elrotia.gaoshou.modules.mine;

import android.content.Intent;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.elrotia.gaoshou.MainActivity;
import cn.elrotia.gaoshou.MyApplication;
import cn.elrotia.gaoshou.R;
import cn.elrotia.gaoshou.api.RemoteApi;
import cn.elrotia.gaoshou.api.ResultCallback;
import cn.elrotia.gaoshou.base.BaseActivity;
import cn.elrotia.gaoshou.session.UserPrefs;
import cn.elrotia.gaoshou.widget.ActionBar;

import com.easemob.EMCallBack;
import com.umeng.analytics.MobclickAgent;

public class AgreeActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Caller codes carried in EXTRA_FROM; any other value, including the -1 default, takes neither
     * branch in initData and gets no cancel action.
     */
    private static final int FROM_LOGIN = 1;
    private static final int FROM_ABOUT = 2;
    private static final int FROM_REGISTER = 3;
    public static final String EXTRA_FROM = "from";
    public static final String EXTRA_USERNAME = "username";

    private TextView contentView;
    private Button agreeButton;
    private TextView cancelView;
    private int from;
    private ActionBar actionBar;

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_agree);
    }

    @Override
    protected void initViews() {
        actionBar = (ActionBar) findViewById(R.id.action_bar);
        contentView = (TextView) findViewById(R.id.tv_show);
        agreeButton = (Button) findViewById(R.id.btn_ok);
        cancelView = (TextView) findViewById(R.id.tv_cancle);
    }

    @Override
    protected void initData() {
        actionBar.setTitle("考研高手工作协议");
        from = getIntent().getIntExtra(EXTRA_FROM, -1);

        if (FROM_ABOUT == from) {
            agreeButton.setVisibility(View.GONE);
            cancelView.setVisibility(View.GONE);
            actionBar.setBackActionLayout(this);
        } else if (from == FROM_LOGIN || from == FROM_REGISTER) {
            // For login and registration callers contentView is hidden while both buttons stay
            // visible.
            contentView.setVisibility(View.GONE);
        }

        agreeButton.setOnClickListener(this);
        cancelView.setOnClickListener(this);

        // The timer starts for every caller, including About where the button is hidden; accepting
        // is possible only after onFinish.
        agreeButton.setEnabled(false);
        countdownTimer.start();

    }

    @Override
    protected void initToolbar() {
    }

    // 倒计时
    private CountDownTimer countdownTimer = new CountDownTimer(30 * 1000, 1000) {

        public void onTick(long millisUntilFinished) {
            agreeButton.setText("我已阅读并同意协议(" + millisUntilFinished / 1000 + ")");

        }

        public void onFinish() {
            agreeButton.setEnabled(true);
            agreeButton.setText("我已阅读并同意协议");
        }
    };

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.action_bar_back_action_layout:
                finish();
                break;

            case R.id.btn_ok:
                final int userId = UserPrefs.getInstance().getUserId();
                // The user id is sent as a string; the local flags and the navigation change only
                // inside onResult.
                RemoteApi.confirmCounselorAgreement("" + userId, new ResultCallback<String>() {
                    @Override
                    public void onResult(String result) {
                        UserPrefs.getInstance().setCounselorAgree(true);
                        startActivity(new Intent(AgreeActivity.this, MainActivity.class));
                        UserPrefs.getInstance().setGuest(false);

                        // The username extra is optional; without it no analytics sign-in is
                        // recorded.
                        String mUserName = getIntent().getStringExtra(
                                EXTRA_USERNAME);
                        if (mUserName != null) {
                            MobclickAgent.onProfileSignIn("COU",mUserName);
                        }
                        finish();
                    }
                });

                break;
            case R.id.tv_cancle:
                // Registration callers just close the screen and login callers are logged out;
                // other callers ignore cancel.
                if (from == FROM_REGISTER) {
                    finish();
                } else if (from == FROM_LOGIN) {
                    logoutAndExit();
                }
                break;
        }
    }

    /**
     * Logs out through MyApplication and, only on success, reports process exit to analytics,
     * marks the app as exiting and finishes. onError and onProgress do nothing, so the screen
     * stays open in those cases.
     */
    private void logoutAndExit() {
        MyApplication.getInstance().logout(new EMCallBack() {
            @Override
            public void onSuccess() {
                MobclickAgent.onKillProcess(MyApplication.appContext);
                MyApplication.getInstance().markExiting();
                finish();
            }

            @Override
            public void onProgress(int arg0, String arg1) {
            }

            @Override
            public void onError(int arg0, String arg1) {
            }

        });

    }

    /**
     * For login callers the back key is consumed and logs out instead of simply finishing; other
     * keys and callers fall through to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //监听手机退出键
        if (from == FROM_LOGIN && keyCode == KeyEvent.KEYCODE_BACK) {
            logoutAndExit();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
