package cn.elrotia.gaoshou.sync;

import android.app.Activity;
import android.text.TextUtils;

import cn.elrotia.gaoshou.MyApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * The chat login state and the chat screens that are in front, newest last.
 */
public class LoginManager {
    private static LoginManager instance;

    private final List<Activity> activities = new ArrayList<Activity>();

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /** True once a chat account has logged in and until it logs out: its name and password are kept. */
    public boolean isLoggedIn() {
        MyApplication app = MyApplication.getInstance();
        return !TextUtils.isEmpty(app.getUsername()) && !TextUtils.isEmpty(app.getPassword());
    }

    public void pushActivity(Activity activity) {
        if (!activities.contains(activity)) {
            activities.add(activity);
        }
    }

    public void popActivity(Activity activity) {
        activities.remove(activity);
    }

    /** The chat screen in front, or null when none is. */
    public Activity getTopActivity() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }
}
