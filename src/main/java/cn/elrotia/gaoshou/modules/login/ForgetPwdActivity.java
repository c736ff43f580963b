/*
 * Lets a user prove ownership of a phone number before opening the password reset screen. Tapping
 * the get-code button validates the phone and calls LoginApi.sendVerificationCode. When that
 * request starts, the button is disabled and a 60-second countdown begins; when it returns, the
 * phone and code it reports are stored in expectedPhone and expectedCode. Confirming compares the
 * typed code and phone with those stored values on the device. On a match it opens
 * ResetPwdActivity for that phone.
 */
package cn.elrotia.gaoshou.modules.login;

import android.content.Intent;
import android.os.CountDownTimer;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.elrotia.gaoshou.R;
import cn.elrotia.gaoshou.api.ResultCallback;
import cn.elrotia.gaoshou.base.BaseActivity;
import cn.elrotia.gaoshou.session.PhoneValidator;
import cn.elrotia.gaoshou.session.ToastUtil;
import cn.elrotia.gaoshou.widget.ActionBar;

public class ForgetPwdActivity extends BaseActivity implements View.OnClickListener {
    private ActionBar actionBar;
    private TextView confirmButton;//确 定
    private EditText phoneEdit;//电话
    private EditText codeEdit;//验证码
    private TextView getCodeButton;//获取验证码
    private Button actionButton;


    @Override
    protected void initViews() {
        actionBar = (ActionBar) this.findViewById(R.id.action_bar);
        confirmButton = (TextView) findViewById(R.id.btnConfirm);
        phoneEdit = (EditText) findViewById(R.id.etPhone);
        codeEdit = (EditText) findViewById(R.id.etIdentifyingCode);
        getCodeButton = (TextView) findViewById(R.id.btnGetCode);
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void onDestroy() {
        // Stopping the timer keeps onTick and onFinish from writing to getCodeButton after the
        // screen is gone.
        countDownTimer.cancel();
        super.onDestroy();
    }

    @Override
    protected void initToolbar() {
        // The back layout reports clicks to this activity, which is why onClick handles
        // action_bar_back_action_layout.
        actionBar.setBackActionLayout(this);
        confirmButton.setOnClickListener(this);
        getCodeButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_bar_back_action_layout:
                this.finish();
                break;
            case R.id.btnGetCode:
                requestVerificationCode();
                break;
            case R.id.btnConfirm:
            	// The checks run in order: code present, phone present, phone format, then match.
            	// Only the first failure shows a toast.
            	String txtIdentifyingCode = codeEdit.getText().toString().trim();
                if (TextUtils.isEmpty(txtIdentifyingCode)) {
                    ToastUtil.showToast(this, "请输入验证码!");
                    break;
                }
                String phone = phoneEdit.getText().toString().trim();
                if (TextUtils.isEmpty(phone)) {
                    ToastUtil.showToastRes(this, R.string.complete_phone_not_null);
                    break;
                }
                if(!PhoneValidator.isValidPhone(phone)){
                    ToastUtil.showToastRes(this, R.string.enter_tel);
                    break;
                }
            	// Both values must match what the last send returned. expectedCode is cleared when
            	// a new request starts, so any code typed before that result arrives fails.
            	// Changing the phone after sending also fails, because phone must equal
            	// expectedPhone.
            	if (!txtIdentifyingCode.equals(expectedCode) || !phone.equals(expectedPhone)) {
            		ToastUtil.showToastRes(this, R.string.code_fail_check_phone);
            		break;
            	}

                // The checked phone is handed on to the reset screen.
                Intent intent = ResetPwdActivity.newIntent(this, phone);
                startActivity(intent);
            	break;
        }
    }
    /**
     * Runs 60000 ms with a tick every 1000 ms. Each tick shows whole seconds left, e.g. 45000 ms
     * left shows "45″". onFinish restores the label and makes the button clickable again.
     */
    private CountDownTimer countDownTimer=new CountDownTimer(60000,1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            getCodeButton.setText((millisUntilFinished / 1000)+"″");
        }

        @Override
        public void onFinish() {
            getCodeButton.setText(R.string.get_checknum);
            getCodeButton.setClickable(true);
        }
    };
    /**
     * Set only by the send-code result and read by the confirm branch; null until a code has been
     * received.
     */
    private String expectedPhone;
    private String expectedCode;
    /**
     * Applies the same empty and format checks as confirm before any request is made.
     */
    private void requestVerificationCode() {
        String phone = phoneEdit.getText().toString().trim();
        if (TextUtils.isEmpty(phone)) {
            ToastUtil.showToastRes(this, R.string.complete_phone_not_null);
            return;
        }
        if (!PhoneValidator.isValidPhone(phone)) {
            ToastUtil.showToastRes(this, R.string.enter_tel);
            return;
        }

        LoginApi.sendVerificationCode(phone, new ResultCallback<Pair<String, String>>() {
            @Override
            public void onResult(Pair<String, String> stringStringPair) {
                // The Pair's first value is the phone the code was sent to, and its second is the
                // code.
                expectedPhone = stringStringPair.first;
                expectedCode = stringStringPair.second;

            }
            @Override
            public void handleEvent(int eventType, int code, String message) {
                // The base handling runs first, then this screen's reactions.
                super.handleEvent(eventType, code, message);
                if (ResultCallback.EVENT_RESULT_ERROR == eventType) {
                    ToastUtil.showToastRes(ForgetPwdActivity.this,R.string.complete_getcode_fail);
                } else if (ResultCallback.EVENT_START == eventType) {
                    expectedCode = null;
                    getCodeButton.setClickable(false);
                    countDownTimer.start();
                }
            }
        });
    }
	@Override
	protected void initLayout() {
		// Sets the screen layout; the view lookups in initViews depend on the ids in this layout.
		setContentView(R.layout.activity_forget_pwd);
	}
}
