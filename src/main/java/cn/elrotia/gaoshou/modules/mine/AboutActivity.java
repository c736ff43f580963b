/*
 * Shows the app version and an About title, and opens the agreement screen when its link is
 * tapped. initData reads the views that initViews looked up, so those views must already be set
 * when it runs. onClick handles both the action bar back layout and the agreement link.
 */
package cn.elrotia.gaoshou.modules.mine;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import cn.elrotia.gaoshou.R;
import cn.elrotia.gaoshou.base.BaseActivity;
import cn.elrotia.gaoshou.session.AppUtils;
import cn.elrotia.gaoshou.session.UserPrefs;
import cn.elrotia.gaoshou.widget.ActionBar;

public class AboutActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Sent as the "from" extra; it must equal AgreeActivity's FROM_ABOUT (2) for that screen to
	 * hide its accept and cancel controls.
	 */
	private static final int FROM_ABOUT = 2;

	TextView versionView;
	private TextView agreementView;
	private ActionBar actionBar;

	@Override
	protected void initLayout() {
		setContentView(R.layout.activity_about);
	}

	@Override
	protected void initViews() {
		versionView = (TextView) findViewById(R.id.about_version);

		actionBar = (ActionBar) findViewById(R.id.action_bar);
		agreementView = (TextView) findViewById(R.id.tv_agreement);
		agreementView.setOnClickListener(this);
	}

	@Override
	protected void initData() {
		String version = "V" + AppUtils.getVersionName(this);
		versionView.setText(version);

		actionBar.setTitle("关于");
		actionBar.setBackActionLayout(this);
		// Students and assistants do not get the agreement link; it is hidden for them.
		if (UserPrefs.getInstance().isStudent() || UserPrefs.getInstance().isAssistant()) {
			agreementView.setVisibility(View.GONE);
		}
	}

	@Override
	protected void initToolbar() {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.action_bar_back_action_layout:
			finish();
			break;
		case R.id.tv_agreement:
			Intent intent = new Intent(this, AgreeActivity.class);
			intent.putExtra("from", FROM_ABOUT);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

}
