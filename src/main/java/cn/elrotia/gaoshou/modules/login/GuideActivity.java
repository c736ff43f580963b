/*
 * First screen for a user who is not signed in, offering register, log in, forgot password and
 * browse as a guest. Each choice starts the matching activity, and this screen is not finished.
 * Browsing as a guest first stores the guest flag in UserPrefs and then opens MainActivity.
 */
package cn.elrotia.gaoshou.modules.login;

import android.annotation.TargetApi;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import cn.elrotia.gaoshou.MainActivity;
import cn.elrotia.gaoshou.R;
import cn.elrotia.gaoshou.base.BaseActivity;
import cn.elrotia.gaoshou.session.UserPrefs;

/**
 * 引导界面
 */
public class GuideActivity extends BaseActivity implements View.OnClickListener {

	private Button loginButton;
	private Button registerButton;
	private TextView forgetPwdText;
	private TextView lookAroundText;

	@Override
	@TargetApi(19)
	protected void initLayout() {
		setContentView(R.layout.activity_guide);
		// FLAG_TRANSLUCENT_STATUS exists from API 19, which the TargetApi annotation on this
		// method covers.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
	}

	@Override
	protected void initViews() {
		loginButton = (Button) findViewById(R.id.btnLogin);
		registerButton = (Button) findViewById(R.id.btnRegister);
		forgetPwdText = (TextView) findViewById(R.id.tvForgetPwd);
		lookAroundText = (TextView) findViewById(R.id.tvLookAround);


	}

	@Override
	protected void initData() {
	}

	@Override
	protected void initToolbar() {
		// All four views share this activity as their listener, and onClick tells them apart by
		// view id.
		loginButton.setOnClickListener(this);
		registerButton.setOnClickListener(this);
		forgetPwdText.setOnClickListener(this);
		lookAroundText.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btnRegister:
			Intent intentRegister = new Intent(this, RegisterActivity.class);
			startActivity(intentRegister);
			break;
		case R.id.btnLogin:
			Intent intentLogin = new Intent(this, LoginActivity.class);
			startActivity(intentLogin);
			break;
		case R.id.tvLookAround:
			// The guest flag is stored before MainActivity is started.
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
}
