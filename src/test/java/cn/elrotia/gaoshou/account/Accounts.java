package cn.elrotia.gaoshou.account;

import static cn.elrotia.gaoshou.AppTest.app;
import static cn.elrotia.gaoshou.AppTest.next;
import static cn.elrotia.gaoshou.AppTest.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import cn.elrotia.gaoshou.R;
import cn.elrotia.gaoshou.api.ResultCallback;
import cn.elrotia.gaoshou.modules.login.GuideActivity;
import cn.elrotia.gaoshou.modules.login.LoginApi;
import cn.elrotia.gaoshou.modules.login.SplashActivity;
import cn.elrotia.gaoshou.session.AppUtils;
import cn.elrotia.gaoshou.session.CollegeCache;
import cn.elrotia.gaoshou.session.ConfigCache;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** What the account tests share: starting the app, a login or a sign-up done through LoginApi, fresh names, pickers. */
final class Accounts {
    private static final long BASE = System.currentTimeMillis() % 10000000L * 100;
    private static int serial;

    /** A user name and a phone number nobody has used on the stub server yet. */
    static String freshName() {
        return "acct" + (BASE + serial++);
    }

    static String freshPhone() {
        return "15" + String.format("%09d", BASE + serial++);
    }

    /** Marks the guide pages as seen, so the splash goes straight on. */
    static void guideSeen() {
        ConfigCache.getInstance().saveVersionCode(AppUtils.getVersionCode(app()));
    }

    /** Starts the app from the launcher, not logged in, and waits for GuideActivity and the preloaded lists. */
    static GuideActivity startApp() {
        guideSeen();
        GuideActivity guide = next(Robolectric.buildActivity(SplashActivity.class).setup().get(), GuideActivity.class);
        waitUntil(() -> !CollegeCache.getInstance().getRegions().isEmpty() && !ConfigCache.getInstance().getGrades().isEmpty());
        return guide;
    }

    /** Logs in as LoginActivity does and waits for the four steps it counts (backend, chat, details, assistant). */
    static void login(String username, String password) {
        final int[] steps = {0};
        LoginApi.login2(username, password, new ResultCallback<String>() {
            @Override
            public void handleEvent(int event, int code, String msg) {
                if (code >= LoginApi.CODE_LOGGED_IN && code <= LoginApi.CODE_ASSISTANT_BOUND) steps[0]++;
            }
        });
        waitUntil(() -> steps[0] >= 4);
    }

    /** Signs a student up on the server (password 123456) as RegisterActivity does. */
    static void register(String username, String phone, String regionId, String collegeId) {
        final String[] id = {null};
        LoginApi.register(username, "123456", phone, "3", regionId, collegeId, null, new ResultCallback<String>() {
            @Override
            public void onResult(String info) {
                id[0] = info;
            }
        });
        waitUntil(() -> id[0] != null);
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Picks a row in the first list of the SearchFilterPopup on screen, once it is filled. */
    static void pick(final int position) {
        final ListView[] list = new ListView[1];
        waitUntil(() -> popup().isShowing()
                && (list[0] = (ListView) popup().getContentView().findViewById(R.id.lv1)).getCount() > position);
        list[0].performItemClick(null, position, position);
    }

    static void submitPopup() {
        popup().getContentView().findViewById(R.id.tvSubmit).performClick();
    }

    private static PopupWindow popup() {
        return shadowOf((Application) app()).getLatestPopupWindow();
    }

    /** Picks a row of a list inside the dialog on screen. */
    static void pickInDialog(int listId, int position) {
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(listId);
        list.performItemClick(null, position, position);
    }

    /** Waits for a dialog of this type and clicks its button. */
    static void clickInDialog(final Class<? extends Dialog> type, int buttonId) {
        waitUntil(() -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
    }
}
