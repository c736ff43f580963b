/*
 * Base for the app's AppCompat screens. onCreate runs four abstract hooks in a fixed order
 * (layout, views, data, then toolbar), so each subclass step can rely on what the one before set
 * up. Resume and pause are reported to the chat and analytics SDKs. While the application-wide
 * exiting flag is set, each resumed activity finishes itself and each destroyed one ends the
 * process. All showProgress overloads share one lazily built spinner dialog.
 */
package cn.elrotia.gaoshou.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;

import cn.elrotia.gaoshou.MyApplication;

import com.easemob.chat.EMChatManager;
import com.umeng.analytics.MobclickAgent;

/**
 * 基础Activity
 */
public abstract class BaseActivity extends AppCompatActivity {
    private ProgressDialog progressDialog;

    private Vibrator vibrator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initViews and the later hooks look views up in the layout, so initLayout has to run
        // first.
        initLayout();
        initViews();
        initData();
        initToolbar();
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        EMChatManager.getInstance().activityResumed();
        MobclickAgent.onResume(this);
        // Checked on every resume, so an activity returned to while the application is exiting
        // closes itself.
        if (MyApplication.getInstance().exiting) {
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    protected void showProgress(String message) {
        showProgress(message, false);
    }

    protected void showProgress(int message) {
        showProgress(message, false);
    }

    /**
     * Reuses the one dialog: a call while it shows only updates its message and outside-touch
     * setting, and nothing is shown once the activity is finishing.
     */
    protected void showProgress(String message, boolean outcancel) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }
        progressDialog.setCanceledOnTouchOutside(outcancel);
        progressDialog.setMessage(message);
        if (!isFinishing() && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    protected void showProgress(int message, boolean outcancel) {
        showProgress(getString(message), outcancel);
    }

    protected void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed while the window still exists, and System.exit runs only after
        // super.onDestroy has returned.
        dismissProgress();
        super.onDestroy();
        if (MyApplication.getInstance().exiting) {
            System.exit(0);
        }
    }

    public void vibrate() {
        vibrator.vibrate(25);
    }

    protected Activity getActivity() {
        return this;
    }

    protected abstract void initLayout();

    protected abstract void initViews();

    protected abstract void initData();

    protected abstract void initToolbar();
}
