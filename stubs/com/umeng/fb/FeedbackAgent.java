// Stand-in for Umeng feedback's FeedbackAgent (com.umeng.fb). It keeps the user info the app sets (for the
// process, shared by every agent); there is no feedback service here, so syncing and opening the feedback
// screen only log the request.
package com.umeng.fb;

import android.content.Context;
import android.util.Log;

import com.umeng.fb.f.d_2;

public class FeedbackAgent {
    private static final String TAG = "FeedbackAgent";
    private static d_2 userInfo;
    private final Context context;

    public FeedbackAgent(Context context) {
        this.context = context;
    }

    /** Syncs the conversation with the service. */
    public void l() {
        Log.i(TAG, "sync feedback of " + context.getPackageName());
    }

    /** Turns on feedback reply notices. */
    public void i() {
        Log.i(TAG, "feedback notices on");
    }

    public d_2 d() {
        return userInfo;
    }

    public void a(d_2 info) {
        userInfo = info;
    }

    /** Sends the user info to the service. */
    public void n() {
        Log.i(TAG, "send user info: " + userInfo);
    }

    /** Opens the feedback screen of the service. */
    public void f() {
        Log.i(TAG, "open feedback screen for " + context.getPackageName());
    }
}
