// Stand-in for Umeng feedback's FeedbackAgent (com.umeng.fb), a client of the stub server's feedback part
// (http://feedback.example/fb/..., reached through the JVM proxy setting). The user info the app sets is kept for
// the process (shared by every agent) and sent by updateUserInfo(); the conversation is this install's, named by an id kept in
// the app's preferences. Requests run one at a time off the main thread; each answer (the conversation as the
// server holds it) replaces the list on the main looper, where FeedbackActivity shows it.
package com.umeng.fb;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.umeng.fb.model.UserInfo;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FeedbackAgent {
    private static final String TAG = "FeedbackAgent";
    private static final ExecutorService requests = Executors.newSingleThreadExecutor();
    private static UserInfo userInfo;
    /** The conversation as the server last answered: each text with the user info it was sent with. */
    static final List<Map<String, Object>> conversation = new ArrayList<Map<String, Object>>();
    /** The open feedback screen's refresh, run after each answer. */
    static Runnable listener;
    private final Context context;

    public FeedbackAgent(Context context) {
        this.context = context;
    }

    /** Fetches the conversation the server holds for this user. */
    public void sync() {
        post("conversation");
    }

    /** Turns on feedback reply notices. */
    public void openFeedbackPush() {
        Log.i(TAG, "feedback notices on");
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo info) {
        userInfo = info;
    }

    /** Sends the user info to the server, which keeps it with the texts sent from now on. */
    public void updateUserInfo() {
        post("user", "user", JSON.toJSONString(userInfo, new SerializeConfig(true)));
    }

    /** Opens the feedback screen. */
    public void startFeedbackActivity() {
        context.startActivity(new Intent(context, FeedbackActivity.class));
    }

    /** Posts this install's id and the name, value pairs to the server; a failure is shown as a toast. */
    void post(final String path, final String... form) {
        SharedPreferences prefs = context.getSharedPreferences("umeng_feedback", Context.MODE_PRIVATE);
        if (!prefs.contains("uid")) {
            prefs.edit().putString("uid", UUID.randomUUID().toString()).commit();
        }
        final String uid = prefs.getString("uid", "");
        requests.execute(new Runnable() {
            @Override
            public void run() {
                String error;
                try {
                    StringBuilder body = new StringBuilder("uid=" + uid);
                    for (int i = 0; i < form.length; i += 2) {
                        body.append('&').append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
                    }
                    HttpURLConnection conn = (HttpURLConnection) new URL("http://feedback.example/fb/" + path).openConnection();
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    conn.getOutputStream().write(body.toString().getBytes("UTF-8"));
                    final JSONObject answer = JSON.parseObject(new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A").next());
                    if (answer.getIntValue("code") == 0) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                conversation.clear();
                                for (Object o : JSON.parseArray(answer.getString("info"))) {
                                    conversation.add((JSONObject) o);
                                }
                                if (listener != null) {
                                    listener.run();
                                }
                            }
                        });
                        return;
                    }
                    error = answer.getString("desc");
                } catch (Exception e) {
                    error = e.toString();
                }
                final String shown = error;
                Log.w(TAG, path + ": " + shown);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "反馈请求失败: " + shown, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }
}
