package cn.elrotia.gaoshou.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.c.z;

/**
 * 基础Fragment
 */
public abstract class BaseFragment extends z {

    protected Activity activity;

    private ProgressDialog progressDialog;

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        activity = r();
    }

    @Override
    public void d(Bundle savedInstanceState) {
        super.d(savedInstanceState);
        initViews();
    }

    public void initViews() {
    }

    protected void showProgress(String message) {
        // One dialog is created lazily and reused across calls.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(r());
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }
        progressDialog.setMessage(message);
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    protected void showProgress(int message) {
        // The string is resolved only when C() returns true. Otherwise nothing is shown.
        if (C()) {
            showProgress(b(message));
        }
    }

    protected void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void M() {
        // The dialog is dismissed before super.M() runs.
        dismissProgress();
        super.M();
    }
}
