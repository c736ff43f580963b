// Stand-in for xUtils' LogUtils (com.lidroid.xutils.util): one-line logs to android.util.Log.
package com.lidroid.xutils.f;

import android.util.Log;

public class d_2 {
    private static final String TAG = "xUtils";

    public static void a(String msg) {
        Log.d(TAG, msg);
    }

    public static void b(String msg) {
        Log.w(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
