package cn.elrotia.gaoshou;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import cn.elrotia.gaoshou.MyApplication;
import cn.elrotia.gaoshou.api.HttpClient;
import cn.elrotia.gaoshou.database.BaseDbHelper;
import cn.elrotia.gaoshou.database.InfoDatabase;
import cn.elrotia.gaoshou.modules.chat.utils.ConversationManager;
import cn.elrotia.gaoshou.modules.login.LoginActivity;
import cn.elrotia.gaoshou.session.CollegeCache;
import cn.elrotia.gaoshou.session.ConfigCache;
import cn.elrotia.gaoshou.session.SubjectCache;
import cn.elrotia.gaoshou.session.UserManager;
import cn.elrotia.gaoshou.session.UserPrefs;
import cn.elrotia.gaoshou.sync.AppConfig;
import cn.elrotia.gaoshou.sync.LoginManager;

import com.easemob.chat.EMChatManager;

import java.lang.reflect.Field;

import stubserver.StubServer;

/** What the job tests share: the stub server behind the proxy setting, and waiting as a user would. */
public abstract class AppTest {
    protected static StubServer server;

    @BeforeClass
    public static void startServer() {
        if (server == null && System.getProperty("http.proxyPort") == null) {
            server = StubServer.start(0);
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.port()));
        }
    }

    /**
     * Each test gets a fresh Application, as a new process would; the app's per-process singletons
     * (the chat manager's too) are dropped and the Application starts again with the stored data,
     * or they would keep the previous test's user and preferences.
     */
    @Before
    public void freshProcess() {
        newProcess();
    }

    public static void newProcess() {
        try {
            for (Class<?> type : new Class<?>[]{UserPrefs.class, UserManager.class, ConfigCache.class, CollegeCache.class,
                    SubjectCache.class, ConversationManager.class, InfoDatabase.class, BaseDbHelper.class, HttpClient.class,
                    AppConfig.class, LoginManager.class}) {
                Field instance = type.getDeclaredField("instance");
                instance.setAccessible(true);
                instance.set(null, null);
            }
            Field chat = EMChatManager.class.getDeclaredField("instance"), poller = EMChatManager.class.getDeclaredField("poller");
            chat.setAccessible(true);
            poller.setAccessible(true);
            if (chat.get(null) != null) {
                poller.set(chat.get(null), null);
                chat.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        MyApplication.getInstance().onCreate();
    }

    /** Logs `username` (password 123456) in on LoginActivity, as a new process, and returns MainActivity. */
    public static MainActivity login(String username) {
        newProcess();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.etUsername)).setText(username);
        ((EditText) login.findViewById(R.id.etPassword)).setText("123456");
        login.findViewById(R.id.btnLogin).performClick();
        return next(login, MainActivity.class);
    }

    /** Runs the main looper (and its clock) until the condition holds, while the server answers. */
    public static void waitUntil(Callable<Boolean> condition) {
        for (int i = 0; i < 600; i++) {
            try {
                if (condition.call()) {
                    return;
                }
            } catch (Exception ignored) {
                // not there yet
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("condition not met in time");
    }

    /** Waits for the activity that `from` starts next and builds it as Android would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(final Activity from, Class<T> type) {
        final Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        if (!type.getName().equals(started[0].getComponent().getClassName())) {
            fail("started " + started[0].getComponent().getClassName() + ", not " + type.getName());
        }
        return Robolectric.buildActivity(type, started[0]).setup().get();
    }

    public static android.content.Context app() {
        return RuntimeEnvironment.getApplication();
    }
}
