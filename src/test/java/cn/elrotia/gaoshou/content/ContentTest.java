package cn.elrotia.gaoshou.content;

import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.elrotia.gaoshou.AppTest;
import cn.elrotia.gaoshou.MainActivity;
import cn.elrotia.gaoshou.R;
import cn.elrotia.gaoshou.modules.login.GuideActivity;
import cn.elrotia.gaoshou.modules.login.LoginActivity;
import cn.elrotia.gaoshou.session.UserPrefs;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** What the content tests share: reaching MainActivity as a guest or a user, tabs, lists and toasts. */
public abstract class ContentTest extends AppTest {

    /** Logs `username` in on LoginActivity as a user would and returns the MainActivity it opens. */
    static MainActivity login(String username) {
        UserPrefs.getInstance().clearAll();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.etUsername)).setText(username);
        ((EditText) login.findViewById(R.id.etPassword)).setText("123456");
        login.findViewById(R.id.btnLogin).performClick();
        return next(login, MainActivity.class);
    }

    /** "Look around" on GuideActivity. */
    static MainActivity guest() {
        UserPrefs.getInstance().clearAll();
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        guide.findViewById(R.id.tvLookAround).performClick();
        return next(guide, MainActivity.class);
    }

    /** Taps the tab button and returns the fragment it shows. */
    @SuppressWarnings("unchecked")
    static <T extends Fragment> T tab(final MainActivity main, int button, final int index) {
        main.findViewById(button).performClick();
        waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("tab" + index).isVisible());
        return (T) main.getSupportFragmentManager().findFragmentByTag("tab" + index);
    }

    /** Waits until the list holds at least `rows` rows, then lays it out. */
    static void waitForRows(final ListView list, final int rows) {
        waitUntil(() -> list.getAdapter().getCount() >= rows);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static String text(android.view.View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
