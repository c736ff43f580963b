/*
 * Runs the launch screen and holds navigation until two independent checks finish. A background
 * task checks the stored login and loads the user's data, while the update check runs through the
 * update agent. Each check reports through a WeakHandler message to onMessage, which sets
 * loginChecked or updateChecked. Once both are set, showGuideOnce either shows the guide pager for
 * a new version or schedules navigation after the minimum splash time. Navigation then opens
 * AgreeActivity, MainActivity or GuideActivity, depending on the login state and the counselor
 * agreement.
 */
package cn.elrotia.gaoshou.modules.login;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import cn.elrotia.gaoshou.MainActivity;
import cn.elrotia.gaoshou.MyApplication;
import cn.elrotia.gaoshou.R;
import cn.elrotia.gaoshou.api.NetworkUtils;
import cn.elrotia.gaoshou.api.ResultCallback;
import cn.elrotia.gaoshou.api.UserApi;
import cn.elrotia.gaoshou.base.BaseActivity;
import cn.elrotia.gaoshou.modules.mine.AgreeActivity;
import cn.elrotia.gaoshou.session.AppUtils;
import cn.elrotia.gaoshou.session.CollegeCache;
import cn.elrotia.gaoshou.session.ConfigCache;
import cn.elrotia.gaoshou.session.SubjectCache;
import cn.elrotia.gaoshou.session.ToastUtil;
import cn.elrotia.gaoshou.session.UpdateHelper;
import cn.elrotia.gaoshou.session.UserPrefs;
import cn.elrotia.gaoshou.session.WeakHandler;
import cn.elrotia.gaoshou.sync.LoginManager;
import cn.elrotia.gaoshou.task.TaskExecutor;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroupManager;
import com.easemob.exceptions.EaseMobException;
import com.umeng.update.UmengDialogButtonListener;
import com.umeng.update.UmengDownloadListener;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

public class SplashActivity extends BaseActivity implements WeakHandler.MessageCallback {

    /**
     * Message codes handled in onMessage. MSG_UPDATE_DONE and MSG_LOGIN_DONE each set one gate
     * flag and then post MSG_CHECK_GATE.
     */
    private static final int MSG_UPDATE_DONE = 0;
    private static final int MSG_FORCE_UPDATE = 1;
    private static final int MSG_MIN_DELAY = 2;
    private static final int MSG_NAVIGATE = 3;
    private static final int MSG_LOGIN_DONE = 4;
    private static final int MSG_CHECK_GATE = 5;
    /**
     * Minimum time the splash stays visible, measured from startTime.
     */
    private static final int SPLASH_DELAY_MS = 5000;
    private static final int RETRY_COUNT = 3;

    /**
     * All signalling between the background work, the update callbacks and navigation goes through
     * messages sent to onMessage.
     */
    private WeakHandler handler = new WeakHandler(this);
    /**
     * Set only by loadUserData when LoginManager reports a login; MSG_NAVIGATE reads it to pick
     * the target screen.
     */
    private boolean loggedIn = false;
    /**
     * The two gate flags; showGuideOnce runs only after both are true.
     */
    private boolean loginChecked = false;
    private boolean updateChecked = false;
    private UserPrefs userPrefs = UserPrefs.getInstance();
    private long startTime;
    /**
     * Stored only when the update check returns status 0 or 6; OnDownloadEnd finishes the activity
     * only when this is set.
     */
    private UpdateResponse updateInfo;

    // 引导页需要的view
    private int[] guideLayouts = new int[]{R.layout.splash_guide1, R.layout.splash_guide2, R.layout.splash_guide3};
    private List<View> guideViews = new ArrayList<View>();

    @Override
    @TargetApi(19)
    protected void initLayout() {
        // Clears the application's exiting flag, which MSG_FORCE_UPDATE sets through markExiting.
        MyApplication.getInstance().exiting = false;
        setContentView(R.layout.activity_splash);

        // 透明状态栏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }

    @Override
    protected void initViews() {
    }

    @Override
    protected void initData() {
        // Must be set before any MSG_MIN_DELAY is handled, because that delay is computed from it.
        startTime = System.currentTimeMillis();
        com.umeng.analytics.MobclickAgent.enableEncrypt(true);
        // 网络连接判断
        if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            // 后台校验登录状态并预加载基础数据
            TaskExecutor.getInstance().executeBkg(new Runnable() {
                @Override
                public void run() {
                    checkLoginState();
                    preloadData();
                }
            });
            // 判断更新
            checkUpdate();

        } else {
            ToastUtil.showLongToastRes(getApplicationContext(), R.string.network_not_available);
            // Offline, both checks and the guide are skipped, and loggedIn stays false, so
            // navigation always goes to GuideActivity.
            handler.sendEmptyMessage(MSG_MIN_DELAY);
        }
    }

    @Override
    protected void initToolbar() {

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the guide pages that GuideAdapter inflated.
        guideViews.clear();
        // Replaces the listeners registered in checkUpdate with null once the activity is
        // destroyed.
        UmengUpdateAgent.setDownloadListener(null);
        UmengUpdateAgent.setUpdateListener(null);
    }

    /**
     * Starts the cache requests. Nothing here posts a handler message, so it has no effect on the
     * navigation gate.
     */
    private void preloadData() {
        // 请求地区列表
        CollegeCache.getInstance().getRegions();
        // 请求科目列表
        SubjectCache.getInstance().refreshGraduateSubjectsIfStale();
        SubjectCache.getInstance().refreshUndergraduateSubjectsIfStale();
        // 请求年级列表
        ConfigCache.getInstance().getGrades();
        ConfigCache.getInstance().requestUnAllowRegions(null);
        ConfigCache.getInstance().requestCourseIntro(null);
        ConfigCache.getInstance().requestHomeCarousel(null);
    }

    private void checkUpdate() {

        // Dialog button status 5 shows the updating progress and status 6 opens the update gate;
        // the listener ignores every other status.
        final UmengDialogButtonListener listener = new UmengDialogButtonListener() {
            @Override
            public void onClick(int status) {
                if (status == 5) {
                    showProgress(R.string.updating);
                } else if (status == 6) {
                    handler.sendEmptyMessage(MSG_UPDATE_DONE);
                }
            }
        };

        UmengUpdateAgent.setDownloadListener(new UmengDownloadListener() {
            @Override
            public void OnDownloadStart() {
                showProgress(R.string.updating);
            }

            @Override
            public void OnDownloadUpdate(int progress) {
                // The percentage becomes the loading text, so a progress of 42 shows "正在更新应用 42%".
                showProgress("正在更新应用 " + progress + "%");
            }

            @Override
            public void OnDownloadEnd(int code, String file) {
                // Code 0 (a failed download of the update found) shows a toast and finishes the
                // splash. Any other code only hides the loading indicator.
                if (code == 0) {
                    dismissProgress();
                    // updateInfo is set only after status 0 or 6, so a code 0 end without a found
                    // update only hides progress.
                    if (updateInfo != null) {
                        ToastUtil.showLongToast(getApplicationContext(), "应用下载失败, 请稍后重试.");
                        finish();
                    }
                } else {
                    dismissProgress();
                }
            }
        });

        // Statuses 0 and 6 show the dialog. Statuses 1 and 3, and any other status (no Wi-Fi,
        // for one), open the update gate directly.
        UpdateHelper.checkUpdate(getApplicationContext(), new UmengUpdateListener() {
            @Override
            public void onUpdateReturned(int status, UpdateResponse updateInfo) {
                switch (status) {
                    case 0:
                        // Saved so that OnDownloadEnd knows an update was found; the isFinishing
                        // guard keeps the dialog off a closing activity.
                        SplashActivity.this.updateInfo = updateInfo;
                        if (!isFinishing()) {
                            // Cases 0 and 6 differ only in the last argument to showUpdateDialog.
                            // Neither opens the gate itself; that waits for the dialog listener to
                            // see status 6.
                            UpdateHelper.showUpdateDialog(SplashActivity.this, updateInfo, listener, true);
                        }
                        break;
                    case 1:
                        handler.sendEmptyMessage(MSG_UPDATE_DONE);
                        break;
                    case 3:
                        handler.sendEmptyMessage(MSG_UPDATE_DONE);
                        break;
                    case 6:
                        SplashActivity.this.updateInfo = updateInfo;
                        if (!isFinishing()) {
                            UpdateHelper.showUpdateDialog(SplashActivity.this, updateInfo, listener, false);
                        }
                        break;
                    default:
                        handler.sendEmptyMessage(MSG_UPDATE_DONE);
                        break;
                }
            }
        });
    }

    private void checkLoginState() {
        // A userId above zero means a stored session. Otherwise the login gate opens at once with
        // loggedIn still false.
        int userId = userPrefs.getUserId();
        if (userId > 0) {
            // A student with an empty getAssHxid first has the college checked through
            // LoginApi.checkCollege. Every other stored user goes straight to loadUserData.
            if (userPrefs.isStudent() && TextUtils.isEmpty(userPrefs.getAssHxid())) {
                final String college = userPrefs.getCollegeId();
                LoginApi.checkCollege(userPrefs.getUserId(), userPrefs.getRegionCode(), college, new ResultCallback<String>() {
                    @Override
                    public void handleEvent(int event, int code, String desc) {
                        switch (event) {
                            // -3 continues loading, once: the server's success reply (code 0) is
                            // followed by the bound event (code 9). -2, 10 and 11 log out and still
                            // mark login as done. Other events send nothing, so the gate stays closed.
                            case ResultCallback.EVENT_RESPONSE:
                                if (code != ResultCallback.CODE_OK) loadUserData();
                                break;
                            case ResultCallback.EVENT_RESULT_ERROR:
                            case 10:
                            case 11:
                                // Logs out, yet still opens the login gate; loggedIn stays false,
                                // so navigation later goes to GuideActivity.
                                MyApplication.getInstance().logout(null);
                                handler.sendEmptyMessage(MSG_LOGIN_DONE);
                                break;
                            default:
                                break;
                        }
                    }
                });
            } else {
                loadUserData();
            }
        } else {
            handler.sendEmptyMessage(MSG_LOGIN_DONE);
        }
    }

    private void loadUserData() {
        // Marks the user as logged in only if LoginManager confirms it, but always sends
        // MSG_LOGIN_DONE at the end, so the gate opens either way.
        if (LoginManager.getInstance().isLoggedIn()) {
            UserApi.loadUserDetails(userPrefs.getUserId(), userPrefs.getUsername(),
                    userPrefs.getRole(), userPrefs.getHxId(), null);
            // 加载本地会话
            EMChatManager.getInstance().loadAllConversations();
            // 加载群组
            try {
                // A failure here is only printed, and the login still completes.
                EMGroupManager.getInstance().getGroupsFromServer();
            } catch (EaseMobException e) {
                e.printStackTrace();
            }

            loggedIn = true;
            // Clears the guest flag and records a profile sign-in tagged by role: STU, COU or ASS.
            // A user with none of these roles gets no sign-in record.
            userPrefs.setGuest(false);
            if (userPrefs.isStudent()) {
                com.umeng.analytics.MobclickAgent.onProfileSignIn("STU", userPrefs.getUsername());
            } else if (userPrefs.isCounselor()) {
                com.umeng.analytics.MobclickAgent.onProfileSignIn("COU", userPrefs.getUsername());
            } else if (userPrefs.isAssistant()) {
                com.umeng.analytics.MobclickAgent.onProfileSignIn("ASS", userPrefs.getUsername());
            }
        }
        handler.sendEmptyMessage(MSG_LOGIN_DONE);
    }

    private void showGuideOnce() {
        // The guide shows only when the installed version code is above the saved one. With 12
        // saved and 13 installed, it shows and saves 13; with 13 and 13, it skips to the delay.
        int lastCode = ConfigCache.getInstance().getVersionCode();
        int currentCode = AppUtils.getVersionCode(getApplicationContext());
        if (lastCode >= currentCode) {
            // 引导页已显示过
            handler.sendEmptyMessage(MSG_MIN_DELAY);
        } else {
            // 保存版号
            ConfigCache.getInstance().saveVersionCode(currentCode);
            // 加载引导页
            ViewPager view_pager = (ViewPager) findViewById(R.id.pager);
            // This path posts no MSG_MIN_DELAY, so navigation waits for the open button on the
            // last guide page.
            view_pager.setVisibility(View.VISIBLE);
            GuideAdapter adapter = new GuideAdapter(getApplicationContext());
            view_pager.setAdapter(adapter);

            CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.indicator);
            indicator.setVisibility(View.VISIBLE);
            indicator.setViewPager(view_pager);
        }

    }

    @Override
    public void onMessage(Message message) {
        switch (message.what) {
            case MSG_UPDATE_DONE:
                updateChecked = true;
                handler.sendEmptyMessage(MSG_CHECK_GATE);
                break;
            case MSG_FORCE_UPDATE:
                ToastUtil.showLongToastRes(getApplicationContext(), R.string.need_update);
                // Marks the application as exiting before the splash closes.
                MyApplication.getInstance().markExiting();
                finish();
                break;
            case MSG_MIN_DELAY:
                // If elapsed time is between 0 and 5000 ms, navigation waits for the rest of the
                // 5000 ms. For example, 1200 ms elapsed gives a 3800 ms delay; otherwise navigation
                // happens at once.
                long cost = System.currentTimeMillis() - startTime;
                // An elapsed time of zero or less, for example after a clock change, also
                // navigates at once.
                if (cost < SPLASH_DELAY_MS && cost > 0) {
                    handler.sendEmptyMessageDelayed(MSG_NAVIGATE, SPLASH_DELAY_MS - cost);
                } else {
                    handler.sendEmptyMessage(MSG_NAVIGATE);
                }
                break;
            case MSG_NAVIGATE:
                Intent intent;
                if (loggedIn) {
                    // A counselor who has not agreed is sent to AgreeActivity with from=3 and the
                    // username. Other logged-in users go to MainActivity, and anyone not logged in
                    // goes to GuideActivity.
                    Boolean agree = UserPrefs.getInstance().getCounselorAgree();
                    if (!agree && userPrefs.isCounselor()) {
                        intent = new Intent(this, AgreeActivity.class);
                        intent.putExtra("from", 3);
                        intent.putExtra("username", userPrefs.getUsername());
                    } else {
                        intent = new Intent(getApplicationContext(), MainActivity.class);
                    }
                } else {
                    intent = new Intent(getApplicationContext(), GuideActivity.class);
                }
                // The next screen starts in a new task and the splash finishes, so the splash is
                // not left behind it.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out_splash);
                finish();
                break;
            case MSG_LOGIN_DONE:
                loginChecked = true;
                handler.sendEmptyMessage(MSG_CHECK_GATE);
                break;
            case MSG_CHECK_GATE:
                // Whichever of the two flags arrives second triggers showGuideOnce, once: when both
                // flags came in before their gate checks ran, only the last check acts.
                if (loginChecked && updateChecked && !handler.hasMessages(MSG_CHECK_GATE)) {
                    showGuideOnce();
                }
                break;
            default:
                break;
        }
    }


    /**
     * Inflates every guide layout into the shared guideViews list when constructed, and pages then
     * reuse those views by position.
     */
    class GuideAdapter extends PagerAdapter {
        GuideAdapter(Context ctx) {
            LayoutInflater mInflater = LayoutInflater.from(ctx.getApplicationContext());
            for (int layout : guideLayouts) {
                guideViews.add(mInflater.inflate(layout, null));
            }

            if (guideViews.size() > 0) {
                // The open button on the last page posts MSG_NAVIGATE directly, which skips the
                // minimum delay.
                Button openButton = (Button) guideViews.get(guideViews.size() - 1).findViewById(R.id.open);
                openButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handler.sendEmptyMessage(MSG_NAVIGATE);
                    }
                });
            }

        }

        @Override
        public int getCount() {
            return guideViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // instantiateItem returns the page view itself, so the key and the view are the same
            // object.
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The modulo keeps the index within the list; since getCount equals the list size,
            // each position already maps to its own view.
            View view = guideViews.get(position % guideViews.size());
            container.addView(view, 0);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Undoes the addView from instantiateItem for pages the pager discards.
            container.removeView((View) object);
        }
    }

}
