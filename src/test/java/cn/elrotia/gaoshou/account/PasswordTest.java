/*
 * Walks the forgotten-password route from the guide screen: ForgetPwdActivity checks an SMS code
 * for the phone, ResetPwdActivity takes a new password, and the login screen it starts logs in by
 * itself with it. The account is made fresh through Accounts.register, so changing its password
 * leaves the shared test users as they were. A second test checks that a wrong code and two
 * differing passwords are refused with a toast and leave the screen open.
 */
package cn.elrotia.gaoshou.account;

import static cn.elrotia.gaoshou.account.Accounts.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import cn.elrotia.gaoshou.AppTest;
import cn.elrotia.gaoshou.MainActivity;
import cn.elrotia.gaoshou.R;
import cn.elrotia.gaoshou.modules.login.ForgetPwdActivity;
import cn.elrotia.gaoshou.modules.login.GuideActivity;
import cn.elrotia.gaoshou.modules.login.LoginActivity;
import cn.elrotia.gaoshou.modules.login.ResetPwdActivity;
import cn.elrotia.gaoshou.session.UserPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** J5 a forgotten password: SMS code for the phone, a new password, then the login with it. */
@RunWith(RobolectricTestRunner.class)
public class PasswordTest extends AppTest {

    @Test
    public void forgottenPasswordIsResetAndTheUserLoggedIn() {
        // Name and phone come from a counter seeded by the clock, so reruns against the same stub
        // server do not collide with accounts made earlier.
        String name = Accounts.freshName(), phone = Accounts.freshPhone();
        Accounts.register(name, phone, "1", "10001");
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        guide.findViewById(R.id.tvForgetPwd).performClick();
        ForgetPwdActivity forget = next(guide, ForgetPwdActivity.class);
        type(forget, R.id.etPhone, phone);
        forget.findViewById(R.id.btnGetCode).performClick();
        // what the SMS brings: the server hands the screen the same code
        waitUntil(() -> ReflectionHelpers.getField(forget, "expectedCode") != null);
        // The code is read from the activity's private field by reflection, as the test has no SMS
        // inbox; the wait above ensures it is not null.
        type(forget, R.id.etIdentifyingCode, (String) ReflectionHelpers.getField(forget, "expectedCode"));
        forget.findViewById(R.id.btnConfirm).performClick();

        ResetPwdActivity reset = next(forget, ResetPwdActivity.class);
        waitUntil(() -> name.equals(ReflectionHelpers.getField(reset, "username"))); // the user takes a moment to type
        type(reset, R.id.etPassword, "newpw789");
        type(reset, R.id.etConfirmPassword, "newpw789");
        reset.findViewById(R.id.btnReset).performClick();
        LoginActivity login = next(reset, LoginActivity.class);
        // Nothing is typed on this login screen, so reaching MainActivity shows it logged in with
        // the name and new password handed over by the reset.
        next(login, MainActivity.class);
        assertEquals(name, UserPrefs.getInstance().getUsername());
    }

    @Test
    public void wrongCodeOrMismatchedPasswordsAreRefused() {
        ForgetPwdActivity forget = Robolectric.buildActivity(ForgetPwdActivity.class).setup().get();
        type(forget, R.id.etPhone, "13800000102");
        // No code was asked for on this screen, so any code fails, and the toast is read at once
        // without waiting.
        type(forget, R.id.etIdentifyingCode, "000000");
        forget.findViewById(R.id.btnConfirm).performClick();
        assertEquals(app().getString(R.string.code_fail_check_phone), ShadowToast.getTextOfLatestToast());

        // Built straight from its own intent with a phone, skipping the code step, so only the
        // reset screen's check is exercised.
        ResetPwdActivity reset = Robolectric.buildActivity(ResetPwdActivity.class,
                ResetPwdActivity.newIntent(app(), "13800000102")).setup().get();
        type(reset, R.id.etPassword, "abc123");
        type(reset, R.id.etConfirmPassword, "abc124");
        reset.findViewById(R.id.btnReset).performClick();
        // The two passwords differ in their last character; the refusal is read at once and the
        // screen does not finish.
        assertEquals(app().getString(R.string.register_commit_error), ShadowToast.getTextOfLatestToast());
        assertFalse(reset.isFinishing());
    }
}
