package cn.elrotia.gaoshou.mine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.EditText;
import android.widget.TextView;

import cn.elrotia.gaoshou.AppTest;
import cn.elrotia.gaoshou.MainActivity;
import cn.elrotia.gaoshou.R;
import cn.elrotia.gaoshou.api.ResultCallback;
import cn.elrotia.gaoshou.modules.login.GuideActivity;
import cn.elrotia.gaoshou.modules.login.LoginActivity;
import cn.elrotia.gaoshou.modules.login.LoginApi;
import cn.elrotia.gaoshou.modules.login.SplashActivity;
import cn.elrotia.gaoshou.modules.mine.MineFragment;
import cn.elrotia.gaoshou.modules.mine.SettingsActivity;
import cn.elrotia.gaoshou.session.UserManager;
import cn.elrotia.gaoshou.session.UserPrefs;
import cn.elrotia.gaoshou.widget.RightArrowItem;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.robolectric.Robolectric;
import android.app.Application;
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

    /** Starts the app from the launcher and goes on to the login screen, as a logged-out user would. */
    static LoginActivity loginScreen() {
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        final ViewPager pager = (ViewPager) splash.findViewById(R.id.pager);
        waitUntil(() -> pager.getVisibility() == View.VISIBLE || shadowOf(splash).peekNextStartedActivity() != null);
        if (pager.getVisibility() == View.VISIBLE) {
            pager.setCurrentItem(2);
            splash.findViewById(R.id.open).performClick();
        }
        GuideActivity guide = next(splash, GuideActivity.class);
        // the splash may navigate twice when its two checks finish in the same turn: drop the repeat
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        while (shadowOf(splash).getNextStartedActivity() != null) {
            continue;
        }
        guide.findViewById(R.id.btnLogin).performClick();
        return next(guide, LoginActivity.class);
    }

    /** Logs the user in as a person would, from the app's start; returns the screen it opens next. */
    static <T extends Activity> T login(String username, Class<T> next) {
        LoginActivity login = loginScreen();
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

    /** Registers a new student (password 123456) in region 1, college 10005; returns the username. */
    static String newStudent() {
        long n = System.nanoTime() % 100000000L;
        String username = "mine" + n;
        final boolean[] done = new boolean[1];
        LoginApi.register(username, "123456", String.format("139%08d", n), "3", "1", "10005", null,
                new ResultCallback<String>() {
                    @Override
                    public void onResult(String result) {
                        done[0] = true;
                    }
                });
        waitUntil(() -> done[0]);
        return username;
    }

    /** Types the text into the edit dialog that the item opens, and confirms. */
    static void edit(Activity screen, int item, String text) {
        screen.findViewById(item).performClick();
        Dialog dialog = latestDialog();
        ((EditText) ((ViewGroup) dialog.findViewById(R.id.content)).getChildAt(0)).setText(text);
        dialog.findViewById(R.id.positiveButton).performClick();
    }

    /** Picks the row of the option list that the item opens. */
    static void pick(Activity screen, int item, int row) {
        screen.findViewById(item).performClick();
        ListView list = (ListView) latestDialog().findViewById(R.id.lv_dialog_complete_info);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    /** Picks a row in each level of the filter popup showing now, then submits. */
    static void pickInPopup(int... rows) {
        View popup = shadowOf((Application) app()).getLatestPopupWindow().getContentView();
        int[] levels = {R.id.lv1, R.id.lv2, R.id.lv3};
        for (int i = 0; i < rows.length; i++) {
            final ListView list = (ListView) popup.findViewById(levels[i]);
            final int row = rows[i];
            waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > row);
            list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        }
        popup.findViewById(R.id.tvSubmit).performClick();
    }

    static String value(Activity screen, int item) {
        return ((RightArrowItem) screen.findViewById(item)).getValue().toString();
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
