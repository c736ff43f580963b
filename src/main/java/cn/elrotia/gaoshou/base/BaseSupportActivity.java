/*
 * Base for FragmentActivity screens, running the same four init hooks as BaseActivity in the same
 * order. It keeps two separate spinners. loadingDialog is built once and reused, while
 * showProgress creates a new progressDialog whenever none is showing. finish dismisses only the
 * loading dialog; the progress dialog is closed through cancelProgress.
 */
package cn.elrotia.gaoshou.base;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.easemob.chat.EMChatManager;

public abstract class BaseSupportActivity extends FragmentActivity {
    protected ProgressDialog progressDialog;

    private ProgressDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initLayout();
        initViews();
        initData();
        initToolbar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resume is reported to the chat SDK only; there is no analytics call and no exiting check
        // here.
        EMChatManager.getInstance().activityResumed();
    }

    protected void showLoading(String message) {
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(this);
            loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }
        loadingDialog.setMessage(message);
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    protected void showLoading(int message) {
        showLoading(getString(message));
    }

    protected void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public void finish() {
        dismissLoading();
        super.finish();
    }

    protected void showProgress(String message) {
        if (progressDialog == null || !progressDialog.isShowing()) {
            // ProgressDialog.show builds an indeterminate dialog that back and outside touches
            // cannot cancel. A call while one is showing is ignored, so its message is not
            // updated.
            progressDialog = ProgressDialog.show(BaseSupportActivity.this, null, message, true, false);
        }
    }

    protected void showProgress(int message) {
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = ProgressDialog.show(BaseSupportActivity.this, null, getString(message), true, false);
        }
    }

    protected void cancelProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }
    }

    protected abstract void initLayout();

    protected abstract void initViews();

    protected abstract void initData();

    protected abstract void initToolbar();
}
