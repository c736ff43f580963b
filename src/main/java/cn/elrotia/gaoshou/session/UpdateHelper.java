/*
 * Sets up the Umeng update agent to check on any network without its own popup, then reads the
 * returned update log as JSON before passing the result to the caller's listener. A "force" flag
 * in that JSON decides whether status 0 is passed on unchanged or replaced by 6, and a "log" field
 * replaces the raw log text. showUpdateDialog takes such a response and shows the app's own
 * dialog, which offers to install an already downloaded file or to start a download.
 */
package cn.elrotia.gaoshou.session;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.elrotia.gaoshou.R;
import cn.elrotia.gaoshou.widget.CommonDialog;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateHelper {

    /**
     * The settings and the listener are placed on the static agent before update() runs, so this
     * check uses them.
     */
    public static void checkUpdate(final Context context, final com.umeng.update.UmengUpdateListener listener) {
        com.umeng.update.UmengUpdateAgent.setUpdateOnlyWifi(false);
        com.umeng.update.UmengUpdateAgent.setUpdateAutoPopup(false);

        com.umeng.update.UmengUpdateAgent.setUpdateListener(new com.umeng.update.UmengUpdateListener(){
            @Override
            public void onUpdateReturned(int updateStatus, com.umeng.update.UpdateResponse updateInfo) {
                //判断更新状态
                if (updateStatus == 0 && listener != null) {
                    //处理日志和是否强制更新
                    try {
                        // For example, {"force":true,"log":"..."} passes status 0 on with
                        // updateLog set to the inner text. A plain-text log throws JSONException
                        // and is passed on unchanged with its original status.
                        JSONObject jobj = new JSONObject(updateInfo.updateLog);
                        boolean force = jobj.optBoolean("force", false);
                        String log = jobj.optString("log");
                        // When "log" is missing or empty, updateLog keeps the whole JSON string.
                        if (!TextUtils.isEmpty(log)) {
                            updateInfo.updateLog = log;
                        }
                        // Only a true "force" value keeps status 0. A missing or false value sends
                        // 6 instead.
                        if (force) {
                            listener.onUpdateReturned(updateStatus, updateInfo);
                        } else {
                            listener.onUpdateReturned(6, updateInfo);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.onUpdateReturned(updateStatus, updateInfo);
                    }
                } else if (listener != null) {
                    listener.onUpdateReturned(updateStatus, updateInfo);
                }
            }
        });

        com.umeng.update.UmengUpdateAgent.update(context.getApplicationContext());
    }

    /**
     * 自定义更新提示UI
     */
    public static void showUpdateDialog(final Context context, final com.umeng.update.UpdateResponse updateInfo, final com.umeng.update.UmengDialogButtonListener listener, boolean forceUpdate) {
        // A version the user chose to ignore gets neither a dialog nor a download.
        if (com.umeng.update.UmengUpdateAgent.isIgnore(context.getApplicationContext(), updateInfo)) {
            return;
        }
        //判断是否已经下载
        final File file = com.umeng.update.UmengUpdateAgent.downloadedFile(context.getApplicationContext(), updateInfo);
        // Otherwise the dialog appears only if a file was found or isSilentDownload() is false; in every other
        // case startDownload runs at once without asking.
        if (file != null || !com.umeng.update.UpdateConfig.isSilentDownload()) {
            LayoutInflater layoutInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            CommonDialog.Builder builder = new CommonDialog.Builder(context);
            View view = layoutInflater.inflate(R.layout.dialog_update, null);

            TextView tvNewVersion = (TextView) view.findViewById(R.id.update_new_version);
            TextView tvUpdateContent = (TextView) view.findViewById(R.id.update_content);
            tvNewVersion.setText("\u6700\u65b0\u7248\u672c: " + updateInfo.version);
            // This is the log text after checkUpdate may have replaced it with the "log" field.
            tvUpdateContent.setText(updateInfo.updateLog);

            builder.setTitle("\u53d1\u73b0\u65b0\u7248\u672c")
                    .setContentView(view)
                    .setPositiveButton("\u7acb\u5373\u66f4\u65b0", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (null != listener) {
                                // The listener hears 5 before the download or install starts.
                                listener.onClick(5);
                            }
                            if (file == null) {
                                com.umeng.update.UmengUpdateAgent.startDownload(context, updateInfo);
                            } else {
                                com.umeng.update.UmengUpdateAgent.startInstall(context, file);
                            }
                            dialog.dismiss();
                        }
                    });
            // With forceUpdate there is no negative button, and because the dialog cannot be
            // cancelled, the positive button is the only way to close it.
            if (!forceUpdate) {
                builder.setNegativeButton("\u4ee5\u540e\u518d\u8bf4", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (null != listener) {
                            listener.onClick(6);
                        }
                        dialog.dismiss();
                    }
                });
            }
            // Back or a tap outside would close it with no choice heard, and the splash would wait on.
            builder.show().setCancelable(false);
        } else {
            // The silent download is started with the application context rather than the
            // caller's.
            com.umeng.update.UmengUpdateAgent.startDownload(context.getApplicationContext(), updateInfo);
        }
    }
}
