/*
 * Lets a user re-pick their region and college, saves the choice on the server, and then goes back
 * to login with the same username and password. initData fills the region and college ids and
 * names from UserPrefs and reads the credentials from the intent. The two SearchFilterPopup
 * pickers write the user's picks into those same fields through their callbacks. The college
 * picker needs a region id before it can load. The confirm button validates the selection and
 * calls UserApi.updateStudentCollege. Only when that call succeeds are the four values written
 * back to UserPrefs and LoginActivity started.
 */
package cn.elrotia.gaoshou.modules.login;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.elrotia.gaoshou.R;
import cn.elrotia.gaoshou.api.ResultCallback;
import cn.elrotia.gaoshou.api.UserApi;
import cn.elrotia.gaoshou.base.BaseActivity;
import cn.elrotia.gaoshou.session.ToastUtil;
import cn.elrotia.gaoshou.session.UserPrefs;
import cn.elrotia.gaoshou.widget.ActionBar;
import cn.elrotia.gaoshou.widget.SearchFilterPopup;

import java.util.Map;

/**
 * 重新选择学校
 */
public class ReSelectCollegeActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Extra keys for the credentials; they are not used on this screen and are passed on unchanged
     * to LoginActivity after a successful update.
     */
    private final static String USERNAME_KEY = "username";
    private final static String PWD_KEY = "pwd";
    private String username;
    private String pwd;

    /**
     * Callers must use this factory so that both extras are present; otherwise initData reads null
     * credentials and hands them to LoginActivity.
     */
    public static Intent createIntent(Context context, String username, String pwd) {
        Intent intent = new Intent(context, ReSelectCollegeActivity.class);
        intent.putExtra(USERNAME_KEY, username);
        intent.putExtra(PWD_KEY, pwd);
        return intent;
    }

    private TextView regionView;
    private SearchFilterPopup regionPicker;
    /**
     * Holds the stored region at first and is overwritten by each pick; the college picker and
     * validateSelection both read it.
     */
    private String regionId;
    private String regionName;

    private TextView collegeView;
    private SearchFilterPopup collegePicker;
    private String collegeId;
    private String collegeName;

    private TextView confirmButton;

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_reselect_college);
    }

    @Override
    protected void initViews() {
        ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
        actionBar.setTitle(R.string.login_reselect_college_title);
        actionBar.setBackActionLayout(this);

        regionView = (TextView) findViewById(R.id.reselect_region);
        collegeView = (TextView) findViewById(R.id.reselect_college);
        confirmButton = (TextView) findViewById(R.id.reselect_confirm);

        // 6: 地区列表
        regionPicker = new SearchFilterPopup(findViewById(R.id.anchor), this, 6);
        regionPicker.setFilterCallback(new SearchFilterPopup.FilterCallback() {
            @Override
            public void onFilterSelected(Map<String, String> map) {
                // A null or empty pick is ignored, so the earlier id, name and label stay as they
                // were.
                if (map != null && !map.isEmpty()) {
                    regionId = String.valueOf(map.get("regionId"));
                    regionName = map.get("regionName");
                    regionView.setText(regionName);
                }
            }
        });

        // 7: 院校列表
        collegePicker = new SearchFilterPopup(findViewById(R.id.anchor), this, 7);
        collegePicker.setFilterCallback(new SearchFilterPopup.FilterCallback() {
            @Override
            public void onFilterSelected(Map<String, String> map) {
                if (map != null && !map.isEmpty()) {
                    // The picker's map uses school keys for the college id and name.
                    collegeId = String.valueOf(map.get("schoolId"));
                    collegeName = map.get("schoolName");
                    collegeView.setText(collegeName);
                }
            }
        });
    }

    /**
     * Writes to regionView and collegeView, so it relies on initViews having found those views
     * first.
     */
    @Override
    protected void initData() {
        username = getIntent().getStringExtra(USERNAME_KEY);
        pwd = getIntent().getStringExtra(PWD_KEY);

        UserPrefs userPrefs = UserPrefs.getInstance();
        // Pre-filling from prefs lets the user confirm the current choice without reopening either
        // picker, because validateSelection then passes.
        regionId = userPrefs.getRegionCode();
        regionName = userPrefs.getRegion();
        collegeId = userPrefs.getCollegeId();
        collegeName = userPrefs.getCollege();

        // A label is set only when a name exists; otherwise the layout's own text stays visible.
        if (!TextUtils.isEmpty(regionName)) {
            regionView.setText(regionName);
        }
        if (!TextUtils.isEmpty(collegeName)) {
            collegeView.setText(collegeName);
        }
    }

    @Override
    protected void initToolbar() {
        regionView.setOnClickListener(this);
        collegeView.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_bar_back_action_layout:
                finish();
                break;

            case R.id.reselect_region:
                // Showing a popup on an activity that is finishing is skipped.
                if (!isFinishing()) {
                    regionPicker.show();
                }
                break;

            case R.id.reselect_college:
                if (!isFinishing()) {
                    // Colleges are loaded for the chosen region; with no region the user gets a
                    // toast and the region picker opens instead.
                    if (!TextUtils.isEmpty(regionId)) {
                        collegePicker.loadColleges(regionId);
                    }
                    else {
                        ToastUtil.showToastRes(this, R.string.complete_choose_region);
                        regionPicker.show();
                    }
                }
                break;

            case R.id.reselect_confirm:
                if (validateSelection()) {
                    UserApi.updateStudentCollege(regionId, collegeId,
                            new ResultCallback<String>() {
                                @Override
                                public void onResult(String result) {
                                    // Prefs are written only on server success, so a failed
                                    // request leaves the stored region and college untouched.
                                    UserPrefs userPrefs = UserPrefs.getInstance();
                                    userPrefs.setCollegeId(collegeId);
                                    userPrefs.setCollege(collegeName);
                                    userPrefs.setRegionCode(regionId);
                                    userPrefs.setRegion(regionName);

                                    startActivity(LoginActivity.createIntent(
                                            ReSelectCollegeActivity.this, username, pwd));
                                    finish();
                                }

                                @Override
                                public void handleEvent(int event, int code, String msg) {
                                    super.handleEvent(event, code, msg);
                                    // -1: 请求开始, -2: 请求失败
                                    switch (event) {
                                        // EVENT_START shows the progress dialog, an error hides it
                                        // and shows a long toast, and every other event just hides
                                        // it.
                                        case ResultCallback.EVENT_START:
                                            showProgress(R.string.loading);
                                            break;

                                        case ResultCallback.EVENT_RESULT_ERROR:
                                            dismissProgress();
                                            ToastUtil.showLongToastRes(ReSelectCollegeActivity.this,
                                                    R.string.info_loading_fail);
                                            break;

                                        default:
                                            dismissProgress();
                                    }
                                }
                            });
                }
                break;
        }
    }

    /**
     * Region is checked before college and only the first problem is shown; for example, with both
     * empty, only the region message appears.
     */
    private boolean validateSelection() {
        boolean canSubmit = false;
        if (TextUtils.isEmpty(regionId)) {
            ToastUtil.showLongToastRes(ReSelectCollegeActivity.this,
                    R.string.complete_please_choose_region);
        } else if (TextUtils.isEmpty(collegeId)) {
            ToastUtil.showLongToastRes(ReSelectCollegeActivity.this,
                    R.string.login_please_reselect_college_title);
        } else {
            canSubmit = true;
        }
        return canSubmit;
    }
}
