/*
 * Drives LoginActivity through its login button as a user would and checks where each login leads:
 * a student to MainActivity with the user id stored in UserPrefs, a counselor who has not agreed
 * to AgreeActivity, and wrong input to a toast with no new screen. A student whose stored college
 * no longer fits is sent to ReSelectCollegeActivity and then back through login. Each test starts
 * from the fresh process the base class sets up, so UserPrefs holds only what the test's own
 * logins write.
 */
package cn.elrotia.gaoshou.account;

import static cn.elrotia.gaoshou.account.Accounts.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import cn.elrotia.gaoshou.AppTest;
import cn.elrotia.gaoshou.MainActivity;
import cn.elrotia.gaoshou.R;
import cn.elrotia.gaoshou.modules.login.GuideActivity;
import cn.elrotia.gaoshou.modules.login.LoginActivity;
import cn.elrotia.gaoshou.modules.login.ReSelectCollegeActivity;
import cn.elrotia.gaoshou.modules.mine.AgreeActivity;
import cn.elrotia.gaoshou.session.UserPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** J3 logging in (per role, wrong input), J6 choosing the college again when the stored one is no longer valid. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTest {

    /**
     * Builds a new login screen on each call and returns it without waiting, so callers wait
     * themselves, with next or on a toast.
     */
    private static LoginActivity loginAs(String username, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.etUsername, username);
        type(login, R.id.etPassword, password);
        login.findViewById(R.id.btnLogin).performClick();
        return login;
    }

    @Test
    public void studentLogsInToMainActivity() {
        LoginActivity login = loginAs("student2", "123456");
        next(login, MainActivity.class);
        // The login screen finishes itself once MainActivity is started.
        assertTrue(login.isFinishing());
        assertFalse(UserPrefs.getInstance().isGuest());
        // The second login below must replace this id with another one, not keep the first user.
        assertEquals(102, UserPrefs.getInstance().getUserId());

        // a login screen on top gets a new intent (singleTop) with another user's name and password
        ActivityController<LoginActivity> top = Robolectric.buildActivity(LoginActivity.class).setup();
        // The screen was built with no intent, so a login that follows here can only come from the
        // delivered intent's name and password.
        top.newIntent(LoginActivity.createIntent(app(), "student1", "123456"));
        next(top.get(), MainActivity.class);
        assertEquals(101, UserPrefs.getInstance().getUserId());
    }

    @Test
    public void counselorWhoHasNotAgreedLogsInToTheAgreement() {
        AgreeActivity agree = next(loginAs("counselor3", "123456"), AgreeActivity.class);
        // StartTest expects 3 for the same counselor coming through the splash, so the value of
        // this extra differs with the route taken.
        assertEquals(1, agree.getIntent().getIntExtra("from", 0));
    }

    @Test
    public void badInputIsRefused() {
        // The password holds a space, and the toast is read at once without waiting, so this
        // refusal comes from a check before any request.
        loginAs("student2", "12 34");
        assertEquals(app().getString(R.string.pwd_format_error), ShadowToast.getTextOfLatestToast());
        final LoginActivity login = loginAs("student2", "654321");
        // A well-formed but wrong password is refused only after a server answer, hence the wait;
        // then no screen has been started and the login screen stays open.
        waitUntil(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
    }

    @Test
    public void studentWithAnInvalidCollegeChoosesItAgainAndLogsIn() {
        String name = Accounts.freshName();
        // The account is made through LoginApi directly, so its college can be one the app's own
        // pickers would not give.
        Accounts.register(name, Accounts.freshPhone(), "1", "10246"); // a Shanghai college under Beijing
        GuideActivity guide = Accounts.startApp();
        guide.findViewById(R.id.btnLogin).performClick();
        LoginActivity login = next(guide, LoginActivity.class);
        type(login, R.id.etUsername, name);
        type(login, R.id.etPassword, "123456");
        login.findViewById(R.id.btnLogin).performClick();
        ReSelectCollegeActivity reselect = next(login, ReSelectCollegeActivity.class);

        reselect.findViewById(R.id.reselect_region).performClick();
        Accounts.pick(1); // 上海
        Accounts.submitPopup();
        reselect.findViewById(R.id.reselect_college).performClick();
        Accounts.pick(0); // 复旦大学
        Accounts.submitPopup();
        assertEquals("复旦大学", ((TextView) reselect.findViewById(R.id.reselect_college)).getText().toString());
        reselect.findViewById(R.id.reselect_confirm).performClick();

        // After confirming, a new login screen is started, and it reaches MainActivity without the
        // test typing again.
        LoginActivity again = next(reselect, LoginActivity.class);
        next(again, MainActivity.class);
        // The stored region code shows the region picked again reached UserPrefs through the
        // second login.
        assertEquals("2", UserPrefs.getInstance().getRegionCode());
        assertFalse(UserPrefs.getInstance().isGuest());
    }
}
