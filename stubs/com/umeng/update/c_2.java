// Stand-in for Umeng's UmengUpdateAgent (com.umeng.update). There is no update service here: a check answers
// "no update" (status 1) to the listener on the main looper, and a download reports that it could not start.
package com.umeng.update;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;

public class c_2 {
    public static final int STATUS_NO_UPDATE = 1;
    private static boolean updateOnlyWifi = true;
    private static boolean autoPopup = true;
    private static d_2 updateListener;
    private static b_2 downloadListener;

    public static void c(boolean onlyWifi) {
        updateOnlyWifi = onlyWifi;
    }

    public static void d(boolean popup) {
        autoPopup = popup;
    }

    public static void a(d_2 listener) {
        updateListener = listener;
    }

    public static void a(b_2 listener) {
        downloadListener = listener;
    }

    /** Checks for an update: the listener set last hears "no update". */
    public static void c(Context context) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (updateListener != null) {
                    updateListener.a(STATUS_NO_UPDATE, null);
                }
            }
        });
    }

    /** Whether the user chose to ignore this version: no version is ever offered here, so none is ignored. */
    public static boolean d(Context context, f info) {
        return false;
    }

    /** The downloaded apk of this version, if it is in the app's cache. */
    public static File c(Context context, f info) {
        File apk = new File(context.getCacheDir(), "update-" + info.version + ".apk");
        return apk.exists() ? apk : null;
    }

    /** Starts a download: there is no update service, so the download listener hears start and then failure (0). */
    public static void f(Context context, f info) {
        if (downloadListener != null) {
            downloadListener.a();
            downloadListener.a(0, null);
        }
    }

    /** Opens the installer for the apk. */
    public static void a(Context context, File apk) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
