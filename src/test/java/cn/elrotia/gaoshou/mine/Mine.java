package cn.elrotia.gaoshou.mine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import cn.elrotia.gaoshou.AppTest;
import cn.elrotia.gaoshou.MainActivity;
import cn.elrotia.gaoshou.R;
import cn.elrotia.gaoshou.modules.login.LoginActivity;
import cn.elrotia.gaoshou.modules.mine.MineFragment;
import cn.elrotia.gaoshou.modules.mine.SettingsActivity;
import cn.elrotia.gaoshou.session.UserManager;
import cn.elrotia.gaoshou.session.UserPrefs;

import java.lang.reflect.Field;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** What the mine tests share: logging in through the login screen, the Mine tab, toasts and dialogs. */
abstract class Mine extends AppTest {

    /**
     * Each test gets a fresh Application, as a new process would; the app's per-process session
     * singletons would otherwise keep the previous test's user (and its old preferences file).
     */
    @Before
    public void freshSession() throws Exception {
        for (Class<?> type : new Class<?>[]{UserPrefs.class, UserManager.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /** Logs the user in as a person would on the login screen; returns the screen it opens next. */
    static <T extends Activity> T login(String username, Class<T> next) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.etUsername)).setText(username);
        ((EditText) login.findViewById(R.id.etPassword)).setText("123456");
        login.findViewById(R.id.btnLogin).performClick();
        return next(login, next);
    }

    /** Logs in and opens the Mine tab of the main screen. */
    static MineFragment mineTab(String username) {
        MainActivity main = login(username, MainActivity.class);
        main.findViewById(R.id.rb_mine).performClick();
        idle();
        return (MineFragment) main.getSupportFragmentManager().findFragmentByTag("tab4");
    }

    /** Logs in and opens Settings from the Mine tab's action bar. */
    static SettingsActivity settings(String username) {
        MineFragment mine = mineTab(username);
        mine.getView().findViewById(R.id.action_bar_right_action).performClick();
        return next(mine.getActivity(), SettingsActivity.class);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitForToast(final String text) {
        waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    static void waitForText(final TextView view, final String text) {
        waitUntil(() -> text.equals(view.getText().toString()));
    }

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    static Intent nextIntent(Activity from) {
        final Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        return started[0];
    }
}
