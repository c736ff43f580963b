/*
 * Goes through RegisterActivity as a new student would: text fields, region and college chosen in
 * the filter popup, the year from a dialog list, an SMS code read back from the screen, and a
 * confirm dialog, after which a login screen logs the new user in. The first attempt picks a
 * region the server refuses, and the same screen is then corrected and sent again. The second test
 * checks that a taken user name and a taken phone are each refused with a toast.
 */
package cn.elrotia.gaoshou.account;

import static cn.elrotia.gaoshou.account.Accounts.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.widget.TextView;

import cn.elrotia.gaoshou.AppTest;
import cn.elrotia.gaoshou.MainActivity;
import cn.elrotia.gaoshou.R;
import cn.elrotia.gaoshou.modules.login.GuideActivity;
import cn.elrotia.gaoshou.modules.login.LoginActivity;
import cn.elrotia.gaoshou.modules.login.RegisterActivity;
import cn.elrotia.gaoshou.session.UserPrefs;
import cn.elrotia.gaoshou.widget.CommonDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** J4 signing up: pickers, SMS code, the confirm dialog, a refused region corrected, then the automatic login; a taken name or phone is refused. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest extends AppTest {

    /** Asks for the SMS code and types what the SMS brought (the server hands the screen the same code). */
    private static void enterSmsCode(RegisterActivity register, String phone) {
        type(register, R.id.etPhone, phone);
        register.findViewById(R.id.btnGetIdentifyCode).performClick();
        // verifyCode stays null until the answer to the code request arrives, so it is waited for
        // before being typed in.
        waitUntil(() -> ReflectionHelpers.getField(register, "verifyCode") != null);
        type(register, R.id.etIdentifyingCode, (String) ReflectionHelpers.getField(register, "verifyCode"));
    }

    /**
     * The college field is opened only after the region popup is submitted, and the college taken
     * is always the first row of its list.
     */
    private static void chooseCollege(RegisterActivity register, int region) {
        register.findViewById(R.id.etRegonId).performClick();
        Accounts.pick(region);
        Accounts.submitPopup();
        register.findViewById(R.id.etSchool).performClick();
        Accounts.pick(0);
        Accounts.submitPopup();
    }

    @Test
    public void newStudentRegistersAndIsLoggedIn() {
        GuideActivity guide = Accounts.startApp();
        guide.findViewById(R.id.btnRegister).performClick();
        RegisterActivity register = next(guide, RegisterActivity.class);
        String name = Accounts.freshName();
        type(register, R.id.etUsername, name);
        type(register, R.id.etPassword, "abc123");
        type(register, R.id.etConfirmPassword, "abc123");
        chooseCollege(register, 5); // 西藏, 西藏大学: the server has no service there
        register.findViewById(R.id.etYear).performClick();
        Accounts.pickInDialog(R.id.lv_dialog_complete_info, 2); // 大三
        assertEquals("大三", ((TextView) register.findViewById(R.id.etYear)).getText().toString());
        enterSmsCode(register, Accounts.freshPhone());
        register.findViewById(R.id.btnRegister).performClick();
        // Nothing is registered until the user confirms in a CommonDialog.
        Accounts.clickInDialog(CommonDialog.class, R.id.positiveButton);
        waitUntil(() -> "该地区暂未开通服务".equals(ShadowToast.getTextOfLatestToast()));
        // A refused request must also take down its progress dialog, which is what the assertion
        // message names.
        assertFalse("progress left up", ShadowDialog.getLatestDialog().isShowing());

        // Only region and college are chosen again; name, passwords, year and SMS code stay on the
        // screen and go with the second attempt.
        chooseCollege(register, 2); // 江苏, 南京大学
        register.findViewById(R.id.btnRegister).performClick();
        Accounts.clickInDialog(CommonDialog.class, R.id.positiveButton);
        LoginActivity login = next(register, LoginActivity.class);
        next(login, MainActivity.class);
        assertEquals(name, UserPrefs.getInstance().getUsername());
        // The stored college shows the login after sign-up used the account made with the second
        // choice, not the refused one.
        assertEquals("南京大学", UserPrefs.getInstance().getCollege());
    }

    @Test
    public void takenNameOrPhoneIsRefused() {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // student1 is a user the login tests log in with, so the name is refused with no other
        // field filled; the toast comes after a server answer, hence the wait.
        type(register, R.id.etUsername, "student1");
        register.findViewById(R.id.btnRegister).performClick();
        String taken = app().getString(R.string.register_user_exist);
        waitUntil(() -> taken.equals(ShadowToast.getTextOfLatestToast()));

        type(register, R.id.etPhone, "13800000101");
        register.findViewById(R.id.btnGetIdentifyCode).performClick();
        waitUntil(() -> "13800000101 已经被注册，请换一个手机号!".equals(ShadowToast.getTextOfLatestToast()));
        // A refused phone gets no code, so verifyCode is left null and there is nothing to type
        // in.
        assertEquals(null, ReflectionHelpers.getField(register, "verifyCode"));
    }
}
