package cn.elrotia.gaoshou.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * 基础Fragment
 */
public abstract class BaseFragment extends Fragment {

    protected Activity activity;

    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
        initData();
        onInitData();
        onShown();
        onRefresh();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            onShown();
            onRefresh();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        onPageStart();
    }

    @Override
    public void onPause() {
        super.onPause();
        onPageEnd();
    }

    public void initViews() {
    }

    /** Runs once, after initViews(), when the views exist. */
    public void initData() {
    }

    public void onInitData() {
    }

    /** Runs when the fragment first shows and each time the host shows it again. */
    public void onShown() {
    }

    /** Runs after onShown(): reloads what the fragment shows. */
    public void onRefresh() {
    }

    public void onPageStart() {
    }

    public void onPageEnd() {
    }

    protected void showProgress(String message) {
        // One dialog is created lazily and reused across calls.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }
        progressDialog.setMessage(message);
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    protected void showProgress(int message) {
        // The string is resolved only while the fragment is added. Otherwise nothing is shown.
        if (isAdded()) {
            showProgress(getString(message));
        }
    }

    protected void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        // The dialog is dismissed before super.onDestroy() runs.
        dismissProgress();
        super.onDestroy();
    }
}
