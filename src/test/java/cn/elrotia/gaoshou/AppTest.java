package cn.elrotia.gaoshou;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** What the job tests share: the stub server behind the proxy setting, and waiting as a user would. */
public abstract class AppTest {
    private static StubServer server;

    @BeforeClass
    public static void startServer() {
        if (server == null && System.getProperty("http.proxyPort") == null) {
            server = StubServer.start(0);
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.port()));
        }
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
