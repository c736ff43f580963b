package cn.elrotia.gaoshou;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import cn.elrotia.gaoshou.database.InfoDatabase;
import cn.elrotia.gaoshou.session.UserPrefs;
import cn.elrotia.gaoshou.sync.AppConfig;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMChatOptions;

/**
 * The application: holds the app context for the singletons, the chat account of the logged-in
 * user (kept across restarts) and the exiting flag that BaseActivity honours.
 */
public class MyApplication extends Application {
    private static final String PREFS_NAME = "chat_account";

    /** Set first in onCreate, before any singleton or callback is made. */
    public static Context appContext;
    private static MyApplication instance;

    /** Once set, every activity finishes on resume and the process ends with the last one. */
    public boolean exiting;

    private SharedPreferences prefs;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        appContext = getApplicationContext();
        instance = this;
        super.onCreate();
        prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The chat starts with the saved notification and speaker settings.
        EMChatOptions options = EMChatManager.getInstance().getChatOptions();
        options.setNotificationEnable(AppConfig.getInstance().getSettings().isNotificationEnabled());
        options.setUseSpeaker(AppConfig.getInstance().getSettings().isSpeakerOn());
    }

    public void markExiting() {
        exiting = true;
    }

    /** The chat (hx) user name of the logged-in user, "" when none. */
    public String getUsername() {
        return prefs.getString("username", "");
    }

    public void setUsername(String username) {
        prefs.edit().putString("username", username).commit();
    }

    public String getPassword() {
        return prefs.getString("password", "");
    }

    public void setPassword(String password) {
        prefs.edit().putString("password", password).commit();
    }

    /**
     * Logs out of chat and clears the stored session: the user's preferences, the chat account
     * and the per-user database. callBack may be null.
     */
    public void logout(EMCallBack callBack) {
        EMChatManager.getInstance().logout();
        // Closed while the user's name still gives the database its file name.
        InfoDatabase.getInstance(this).closeInstance();
        UserPrefs.getInstance().clearAll();
        prefs.edit().clear().commit();
        if (callBack != null) {
            callBack.onSuccess();
        }
    }
}
