// Stand-in for Umeng's UmengUpdateAgent (com.umeng.update), a client of the stub server's update service
// (http://update.example/update/..., reached through the JVM proxy setting). A check sends the app's package and
// version code and hands the listener, on the main looper, status 0 with the newer version and its update log,
// 1 when there is none, or 3 when the service does not answer. A download saves the service's apk in the app's
// cache, telling the download listener its start, progress and end (1 done, 0 failed), then opens the installer.
package com.umeng.update;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UmengUpdateAgent {
    public static final int STATUS_NO_UPDATE = 1;
    private static final String HOST = "http://update.example";
    private static boolean updateOnlyWifi = true;
    private static boolean autoPopup = true;
    private static UmengUpdateListener updateListener;
    private static UmengDownloadListener downloadListener;

    public static void setUpdateOnlyWifi(boolean onlyWifi) {
        updateOnlyWifi = onlyWifi;
    }

    public static void setUpdateAutoPopup(boolean popup) {
        autoPopup = popup;
    }

    public static void setUpdateListener(UmengUpdateListener listener) {
        updateListener = listener;
    }

    public static void setDownloadListener(UmengDownloadListener listener) {
        downloadListener = listener;
    }

    /** Asks the update service; the listener set last hears the answer. */
    public static void update(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int status = 3;
                UpdateResponse info = null;
                try {
                    PackageInfo app = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    HttpURLConnection conn = (HttpURLConnection) new URL(HOST + "/update/check?package="
                            + app.packageName + "&versionCode=" + app.versionCode).openConnection();
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(30000);
                    ByteArrayOutputStream answer = new ByteArrayOutputStream();
                    copy(conn.getInputStream(), answer, 0);
                    JSONObject latest = JSON.parseObject(answer.toString("UTF-8")).getJSONObject("info");
                    status = latest.getBooleanValue("update") ? 0 : STATUS_NO_UPDATE;
                    if (status == 0) {
                        info = new UpdateResponse();
                        info.version = latest.getString("version");
                        info.updateLog = latest.getString("updateLog");
                    }
                } catch (Exception e) {
                    // no answer, or not the service's envelope: status 3
                }
                final int result = status;
                final UpdateResponse found = info;
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (updateListener != null) {
                            updateListener.onUpdateReturned(result, found);
                        }
                    }
                });
            }
        }).start();
    }

    /** Whether the user chose to ignore this version: the dialog offers no such choice, so none is ignored. */
    public static boolean isIgnore(Context context, UpdateResponse info) {
        return false;
    }

    /** The downloaded apk of this version, if it is in the app's cache. */
    public static File downloadedFile(Context context, UpdateResponse info) {
        File apk = apk(context, info);
        return apk.exists() ? apk : null;
    }

    private static File apk(Context context, UpdateResponse info) {
        return new File(context.getCacheDir(), "update-" + info.version + ".apk");
    }

    /** Downloads the service's apk into the app's cache and opens the installer for it. */
    public static void startDownload(final Context context, final UpdateResponse info) {
        progress(-1);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final File apk = apk(context, info);
                File part = new File(apk.getPath() + ".part");
                boolean done = false;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(HOST + "/update/apk").openConnection();
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(30000);
                    copy(conn.getInputStream(), new FileOutputStream(part), conn.getContentLength());
                    done = part.renameTo(apk);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                part.delete();
                final boolean ok = done;
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (downloadListener != null) {
                            downloadListener.OnDownloadEnd(ok ? 1 : 0, ok ? apk.getPath() : null);
                        }
                        if (ok) {
                            startInstall(context, apk);
                        }
                    }
                });
            }
        }).start();
    }

    /** Opens the installer for the apk. */
    public static void startInstall(Context context, File apk) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** Tells the download listener, on the main looper, that the download started (-1) or how far it is (percent). */
    private static void progress(final int percent) {
        post(new Runnable() {
            @Override
            public void run() {
                if (downloadListener == null) {
                    return;
                }
                if (percent < 0) {
                    downloadListener.OnDownloadStart();
                } else {
                    downloadListener.OnDownloadUpdate(percent);
                }
            }
        });
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** Copies in to out and closes both; with the length known, reports each new percent. */
    private static void copy(InputStream in, OutputStream out, int length) throws IOException {
        byte[] buffer = new byte[8192];
        int n, copied = 0, shown = -1;
        try {
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                copied += n;
                if (length > 0 && copied * 100 / length != shown) {
                    shown = copied * 100 / length;
                    progress(shown);
                }
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
