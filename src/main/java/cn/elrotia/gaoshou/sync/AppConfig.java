/*
 * Keeps one lazily built instance, made from the application context on the first getInstance,
 * that owns the chat settings store and the message notifier. getModel and getSettings return the
 * same Settings object, backed by one private preferences file. Notifier reads that object on
 * every alert, so turning notifications off takes effect at once. Notifier asks LoginManager for
 * the chat screen in front to choose between sound and vibration only and a status-bar
 * notification as well.
 */
package cn.elrotia.gaoshou.sync;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;

import cn.elrotia.gaoshou.MyApplication;

import com.easemob.chat.EMMessage;

/**
 * The chat settings of the app (one store, read and written through getModel() and getSettings())
 * and the notifier that tells the user of new chat messages.
 */
public class AppConfig {
    private static AppConfig instance;

    private final Settings settings;
    private final Notifier notifier;

    private AppConfig(Context context) {
        settings = new Settings(context);
        notifier = new Notifier(context);
    }

    /**
     * Synchronized so two threads cannot build two instances; MyApplication.appContext must be set
     * before the first call.
     */
    public static synchronized AppConfig getInstance() {
        if (instance == null) {
            instance = new AppConfig(MyApplication.appContext);
        }
        return instance;
    }

    public Settings getModel() {
        return settings;
    }

    public Settings getSettings() {
        return settings;
    }

    public Notifier getNotifier() {
        return notifier;
    }

    /** Prefix of the per-user database files: the logged-in chat user name. */
    public String getDbPrefix() {
        return MyApplication.getInstance().getUsername();
    }

    public static class Settings {
        private final SharedPreferences prefs;

        Settings(Context context) {
            prefs = context.getSharedPreferences("chat_settings", Context.MODE_PRIVATE);
        }

        public boolean isNotificationEnabled() {
            return prefs.getBoolean("notification", true);
        }

        /**
         * commit writes to disk before returning; both settings read as true until they are first
         * written.
         */
        public void setNotificationEnabled(boolean enabled) {
            prefs.edit().putBoolean("notification", enabled).commit();
        }

        public boolean isSpeakerOn() {
            return prefs.getBoolean("speaker", true);
        }

        public void setSpeakerEnabled(boolean enabled) {
            prefs.edit().putBoolean("speaker", enabled).commit();
        }
    }

    /**
     * An inner class, so each Notifier reads the settings of the AppConfig that made it.
     */
    public class Notifier {
        private static final String CHANNEL_ID = "chat";
        /**
         * One fixed id, so each new notification replaces the one before it instead of stacking.
         */
        private static final int NOTIFY_ID = 341;
        private final Context context;

        Notifier(Context context) {
            this.context = context;
        }

        /**
         * A message for the chat on screen: sound and vibration only, when notifications are on.
         * With no chat screen in front it is notified like a message for another chat.
         */
        public void alertForCurrentChat(EMMessage message) {
            if (LoginManager.getInstance().getTopActivity() == null) {
                notifyNewMessage(message);
            } else if (settings.isNotificationEnabled()) {
                alert();
            }
        }

        /** A message for another chat: a status-bar notification with sound and vibration. */
        public void notifyNewMessage(EMMessage message) {
            if (!settings.isNotificationEnabled()) {
                return;
            }
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Channels exist only from API 26, and on older systems the builder's channel id is
            // ignored; recreating the same channel on later calls leaves the existing one in
            // place.
            if (Build.VERSION.SDK_INT >= 26) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "聊天消息",
                        NotificationManager.IMPORTANCE_DEFAULT));
            }
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            // Tapping opens the app's launch screen; with request code 0 and FLAG_UPDATE_CURRENT
            // the same pending intent is reused each time.
            PendingIntent pending = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(context.getApplicationInfo().icon)
                    .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                    .setContentText(message.getFrom() + " 发来一条新消息")
                    .setAutoCancel(true)
                    .setContentIntent(pending)
                    .build();
            manager.notify(NOTIFY_ID, notification);
            alert();
        }

        private void alert() {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            // The pattern waits 0 ms, vibrates 180 ms, pauses 80 ms and vibrates 120 ms; -1 plays
            // it once without repeating.
            vibrator.vibrate(new long[]{0, 180, 80, 120}, -1);
            Ringtone ringtone = RingtoneManager.getRingtone(context,
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            // getRingtone returns null when no ringtone can be made for the default notification
            // sound, and then only the vibration happens.
            if (ringtone != null) {
                ringtone.play();
            }
        }
    }
}
