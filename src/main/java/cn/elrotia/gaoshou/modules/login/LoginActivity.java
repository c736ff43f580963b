/*
 * Checks login input, starts LoginApi.login2 and follows its progress through LoginCallback. The
 * callback counts the four completion codes. Once all four have arrived, it sends a counselor who
 * has not agreed to AgreeActivity. Anyone else is sent to MainActivity with guest mode off and an
 * analytics sign-in. College and server failures log out of the chat service, set guest mode and
 * either reopen college selection or show an error. The screen can also be opened with credentials
 * from createIntent, which starts a login at once, including when a new intent reaches an existing
 * instance.
 */
package cn.elrotia.gaoshou.modules.login;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.elrotia.gaoshou.MainActivity;
import cn.elrotia.gaoshou.R;
import cn.elrotia.gaoshou.api.ResultCallback;
import cn.elrotia.gaoshou.base.BaseActivity;
import cn.elrotia.gaoshou.modules.mine.AgreeActivity;
import cn.elrotia.gaoshou.session.ToastUtil;
import cn.elrotia.gaoshou.session.UserPrefs;

import com.easemob.chat.EMChatManager;

import java.util.regex.Pattern;

public class LoginActivity extends BaseActivity
        implements View.OnClickListener {

    /**
     * Extra keys written by createIntent and read back in initData.
     */
    private static final String USERNAME_KEY = "username";
    private static final String PWD_KEY = "pwd";
    private static final int REQUEST_CODE = 1;

    private TextView loginButton;
    private ImageView closeButton;
    private EditText usernameEdit;
    private EditText passwordEdit;
    private TextView forgetPwdText;
    private TextView lookAroundText;

    /**
     * These hold the credentials of the last attempt. The callback reuses them for the agreement
     * screen, the college reselection and the analytics sign-in.
     */
    private String username;
    private String password;

    /**
     * Builds an intent carrying credentials; initData logs in with them automatically if both are
     * non-empty.
     */
    public static Intent createIntent(Context context, String username, String pwd) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra(USERNAME_KEY, username);
        intent.putExtra(PWD_KEY, pwd);
        return intent;
    }

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    @TargetApi(19)
    protected void initLayout() {
        setContentView(R.layout.activity_login);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }

    @Override
    protected void initViews() {
        loginButton = (TextView) findViewById(R.id.btnLogin);
        closeButton = (ImageView) findViewById(R.id.btnClose);
        usernameEdit = (EditText) findViewById(R.id.etUsername);
        passwordEdit = (EditText) findViewById(R.id.etPassword);
        lookAroundText = (TextView) findViewById(R.id.tvLookAround);
        forgetPwdText = (TextView) findViewById(R.id.tvForgetPwd);
    }

    @Override
    protected void initData() {
        username = getIntent().getStringExtra(USERNAME_KEY);
        password = getIntent().getStringExtra(PWD_KEY);
        // Auto-login runs only when both extras are present; otherwise the form waits for input.
        if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
            login(username, password);
        }
    }

    @Override
    protected void initToolbar() {
        loginButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        // One watcher class on both fields keeps the login button enabled only while both have
        // text.
        passwordEdit.addTextChangedListener(new InputWatcher());
        usernameEdit.addTextChangedListener(new InputWatcher());
        lookAroundText.setOnClickListener(this);
        forgetPwdText.setOnClickListener(this);
    }

    private boolean isValidPassword(String str) {
        // 6 to 18 ASCII letters or digits: "abc12" fails at five characters, and "abc123" passes.
        String regex = "^[0-9a-zA-Z]{6,18}$";//6-18位的数字或字母
        return Pattern.matches(regex, str);
    }

    private boolean isUsernameValid(String un){
        String regex = "^[\\d\\w][\\d\\w@\\.\\-]{3,25}$";
        return Pattern.matches(regex, un);
    }
    /**
     * The checks run in order: both fields non-empty, then username format, then password format.
     * Only then is the request sent.
     */
    private void login(String username, String password) {

        if(!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)){
            if(!isUsernameValid(username)){
                ToastUtil.showToastRes(this, R.string.user_name_format_error);
            }else{
                if(isValidPassword(password)){
                	LoginApi.login2(username, password, new LoginCallback());
                }else{
                    ToastUtil.showToastRes(this, R.string.pwd_format_error);
                }

            }
        }else{
            ToastUtil.showToastRes(this, R.string.login_empty);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent must come first so that initData reads the extras of the new intent and not
        // the old one.
        setIntent(intent);
        initData();
    }

    private void openReselectCollege(){
        // The current credentials are passed on, and finishing removes the login screen from the
        // back stack.
        Intent intent=ReSelectCollegeActivity.createIntent(this, username, password);
        startActivity(intent);
        this.finish();
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnLogin:
                // The trimmed input is stored in the fields before login, so the callback later
                // sees these values.
                username = usernameEdit.getText().toString().trim();
                password = passwordEdit.getText().toString().trim();
                login(username, password);
                break;
            case R.id.btnClose:
                finish();
                break;
            case R.id.tvLookAround:
                UserPrefs.getInstance().setGuest(true);
                Intent intentLookAround = new Intent(this, MainActivity.class);
                startActivity(intentLookAround);
                break;
            case R.id.tvForgetPwd:
                Intent intentForgetPwd = new Intent(this, ForgetPwdActivity.class);
                startActivity(intentForgetPwd);
                break;
        }
    }

    class InputWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Here untrimmed length decides. afterTextChanged then enables the button only on
            // trimmed text and disables it only on raw emptiness. So a field holding only spaces
            // leaves the button enabled, and login reports empty input after trimming.
            boolean b1 = usernameEdit.getText().length() > 0 ? true : false;
            boolean b2 = passwordEdit.getText().length() > 0 ? true : false;

            if (b1 & b2) {
                loginButton.setEnabled(true);
            } else {
                loginButton.setEnabled(false);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (!TextUtils.isEmpty(usernameEdit.getText().toString().trim())
                    && !TextUtils.isEmpty(passwordEdit.getText().toString().trim())) {
                loginButton.setEnabled(true);
            }
            if (TextUtils.isEmpty(usernameEdit.getText().toString())
                    || TextUtils.isEmpty(passwordEdit.getText().toString())) {
                loginButton.setEnabled(false);
            }
        }
    }
    class LoginCallback extends ResultCallback<String> {
        /**
         * Counts the completion codes received since the last CODE_LOGIN_STARTED.
         */
        private int doneCount = 0;
        @Override
        public void onResult(String s) {

        }

        @Override
        public void handleEvent(int eventType, int code, String msg) {
            super.handleEvent(eventType, code, msg);
            // && binds tighter than ||, so the progress closes on a response carrying CODE_FAILURE
            // or on any result error.
            if (ResultCallback.EVENT_RESPONSE == eventType && ResultCallback.CODE_FAILURE == code ||
                    eventType == ResultCallback.EVENT_RESULT_ERROR) {
                LoginActivity.this.dismissProgress();
            }
            // The switch looks at the code alone, whatever the event type.
            switch (code) {
                case LoginApi.CODE_LOGIN_STARTED:
                    doneCount = 0;
                    LoginActivity.this.showProgress(R.string.is_landing);
                    break;
                case LoginApi.CODE_LOGGED_IN:
                case LoginApi.CODE_IM_LOGIN_OK:
                case LoginApi.CODE_DETAILS_LOADED:
                case LoginApi.CODE_ASSISTANT_BOUND:
                    // Each arrival counts, not each distinct code. The fourth hit finishes the
                    // login, e.g. LOGGED_IN, IM_LOGIN_OK, DETAILS_LOADED and ASSISTANT_BOUND in
                    // any order.
                    doneCount++;
                    if (doneCount >= 4) {
                        LoginActivity.this.dismissProgress();
                        Boolean agree = UserPrefs.getInstance().getCounselorAgree();
                        // A counselor without a stored agreement goes to AgreeActivity with the
                        // username, and this screen stays open.
                        if (UserPrefs.getInstance().isCounselor() && !agree) {
                            Intent intent=new Intent(LoginActivity.this,AgreeActivity.class);
                            intent.putExtra("from",1);
                            intent.putExtra("username",username);
                            startActivity(intent);
                        } else {
                            startActivity(new Intent(LoginActivity.this, MainActivity.class));
                            UserPrefs.getInstance().setGuest(false);
                            if (UserPrefs.getInstance().isStudent()) {
                                // The role tag is chosen in order student, counselor, assistant,
                                // and the first match wins; a user with none of these roles gets
                                // no sign-in call.
                                com.umeng.analytics.MobclickAgent.onProfileSignIn("STU", username);
                            } else if (UserPrefs.getInstance().isCounselor()) {
                                com.umeng.analytics.MobclickAgent.onProfileSignIn("COU", username);
                            } else if (UserPrefs.getInstance().isAssistant()) {
                                com.umeng.analytics.MobclickAgent.onProfileSignIn("ASS", username);
                            }
                            finish();
                        }
                    }
                    break;
                case LoginApi.CODE_COLLEGE_MISSING:
                    // A missing college and an invalid college are handled the same way: chat
                    // logout, reopen college selection with the credentials, and guest mode on.
                    EMChatManager.getInstance().logout();
                    LoginActivity.this.dismissProgress();
                    openReselectCollege();
                    UserPrefs.getInstance().setGuest(true);
                    break;
                case LoginApi.CODE_COLLEGE_INVALID:
                    EMChatManager.getInstance().logout();
                    LoginActivity.this.dismissProgress();
                    openReselectCollege();
                    UserPrefs.getInstance().setGuest(true);
                    break;
                case LoginApi.CODE_IM_LOGIN_FAILED:
                    EMChatManager.getInstance().logout();
                    LoginActivity.this.dismissProgress();
                    // The toast is posted to the UI thread, so it shows there whichever thread
                    // delivers this event.
                    LoginActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.showLongToast(LoginCallback.this.getContext(), "登录聊天服务器失败!");
                        }
                    });
                    UserPrefs.getInstance().setGuest(true);
                    break;
                case LoginApi.CODE_SERVER_ERROR:
                    // Same cleanup as the chat failure, with a message asking the user to check
                    // their input.
                    EMChatManager.getInstance().logout();
                    LoginActivity.this.dismissProgress();
                    LoginActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.showLongToastRes(LoginCallback.this.getContext(),R.string.login_fail_please_check);
                        }
                    });
                    UserPrefs.getInstance().setGuest(true);
                    break;
            }
        }
    }
}
