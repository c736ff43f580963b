/*
 * Lets the user set a new password for the phone number passed in the launching intent. initData
 * reads that phone and asks the server for the matching username in the background. Tapping the
 * reset button validates the new password and its confirmation, then calls UserApi.resetPassword.
 * The callback's events show and hide a progress indicator. On success the login screen opens with
 * the looked-up username and the new password, and this screen finishes.
 */
package cn.elrotia.gaoshou.modules.login;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.elrotia.gaoshou.R;
import cn.elrotia.gaoshou.api.ResultCallback;
import cn.elrotia.gaoshou.api.UserApi;
import cn.elrotia.gaoshou.base.BaseActivity;
import cn.elrotia.gaoshou.session.ToastUtil;

import java.util.regex.Pattern;

public class ResetPwdActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent extra key that newIntent writes and initData reads back.
     */
    private static final String EXTRA_PHONE = "phone";

    private EditText passwordInput;
    private EditText confirmInput;
    private TextView resetButton;
    private String phone;
    /**
     * Filled only when the findUserByPhone callback from initData arrives; read after a successful
     * reset to prefill the login screen.
     */
    private String username;

    /**
     * The phone stored here becomes the account key for both the username lookup and the password
     * reset.
     */
    public static Intent newIntent(Context ctx, String phone) {
        Intent intent = new Intent(ctx, ResetPwdActivity.class);
        intent.putExtra(EXTRA_PHONE, phone);
        return intent;
    }

    /**
     * 密码验证
     */
    private boolean isValidPassword(String str) {
        //长度在6~18之间，只能包含字母和数字
        String regex = "^[0-9a-zA-Z]{6,18}$";
        // Pattern.matches requires the whole string to match: "abc123" passes, while "abc12" (five
        // characters) and "abc_123" (underscore) fail.
        return Pattern.matches(regex, str);
    }

    @Override
    public void onClick(View v) {

        // Every check trims the input, so leading or trailing spaces never count toward the length
        // or the comparison.
        String str = passwordInput.getText().toString().trim();
        switch (v.getId()) {
            case R.id.btnReset:
                // The checks run in order (empty, mismatch with the confirmation, then format),
                // and each failure shows its own toast and stops there.
                if (TextUtils.isEmpty(passwordInput.getText().toString().trim())) {
                    ToastUtil.showToastRes(ResetPwdActivity.this, R.string.password_not_null);
                } else if (!passwordInput.getText().toString().trim().equals(confirmInput.getText().toString().trim())) {
                    ToastUtil.showToastRes(ResetPwdActivity.this, R.string.register_commit_error);
                } else if (!isValidPassword(str)) {
                    ToastUtil.showToast(ResetPwdActivity.this, "格式不符，清输入6~18位的字母或数字");
                } else {
                    // The trimmed text is what is sent, so "  abc123 " resets the password to
                    // "abc123".
                    UserApi.resetPassword(phone, passwordInput.getText().toString().trim(), new ResultCallback<Boolean>() {
                        @Override
                        public void onResult(Boolean result) {
                            if (!result) return; // a failed request was already reported in handleEvent
                            // The login screen receives the username from initData and the same
                            // trimmed password that was sent.
                            Intent intent = LoginActivity.createIntent(ResetPwdActivity.this, username, passwordInput.getText()
                                    .toString().trim());
                            startActivity(intent);
                            finish();
                        }

                        @Override
                        public void handleEvent(int event, int code, String desc) {
                            // The base handling runs first. Then EVENT_START shows progress,
                            // EVENT_RESULT_ERROR hides it and shows the failure toast, and any
                            // other event just hides it.
                            super.handleEvent(event, code, desc);
                            switch (event) {
                                case ResultCallback.EVENT_RESULT_ERROR:
                                    dismissProgress();
                                    ToastUtil.showLongToastRes(ResetPwdActivity.this, R.string.password_reset_fail);
                                    break;
                                case ResultCallback.EVENT_START:
                                    showProgress(R.string.loading);
                                    break;
                                default:
                                    dismissProgress();
                                    break;
                            }
                        }
                    });

                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_reset_pwd);
    }

    @Override
    protected void initViews() {
        passwordInput = (EditText) findViewById(R.id.etPassword);
        confirmInput = (EditText) findViewById(R.id.etConfirmPassword);
        resetButton = (TextView) findViewById(R.id.btnReset);
    }

    @Override
    protected void initData() {
        // The phone from newIntent is kept for the later reset call.
        phone = getIntent().getStringExtra(EXTRA_PHONE);
        //查询该用户的用户名称
        UserApi.findUserByPhone(phone, new ResultCallback<String>() {
            @Override
            public void onResult(String result) {
                username = result;
            }
        });
    }

    @Override
    protected void initToolbar() {
        // The activity is the only click listener, and onClick dispatches on the view id.
        resetButton.setOnClickListener(this);
    }

}
