package cn.elrotia.gaoshou.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import cn.elrotia.gaoshou.AppTest;
import cn.elrotia.gaoshou.MainActivity;
import cn.elrotia.gaoshou.R;
import cn.elrotia.gaoshou.modules.login.ForgetPwdActivity;
import cn.elrotia.gaoshou.modules.login.GuideActivity;
import cn.elrotia.gaoshou.modules.login.LoginActivity;
import cn.elrotia.gaoshou.modules.login.RegisterActivity;
import cn.elrotia.gaoshou.modules.login.SplashActivity;
import cn.elrotia.gaoshou.modules.mine.AgreeActivity;
import cn.elrotia.gaoshou.session.UserPrefs;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J1 launch with a stored login or offline, J2 the guide screen's ways on. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {

    private static SplashActivity launch() {
        Accounts.guideSeen();
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    @Test
    public void storedLoginOpensMainActivity() {
        Accounts.login("student1", "123456");
        SplashActivity splash = launch();
        next(splash, MainActivity.class);
        assertFalse(UserPrefs.getInstance().isGuest());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertNull("opened twice", shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void counselorWhoHasNotAgreedIsSentToTheAgreement() {
        Accounts.login("counselor3", "123456");
        AgreeActivity agree = next(launch(), AgreeActivity.class);
        assertEquals(3, agree.getIntent().getIntExtra("from", 0));
        assertEquals("counselor3", agree.getIntent().getStringExtra("username"));
    }

    @Test
    public void offlineLaunchToastsAndOpensTheGuide() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        next(launch(), GuideActivity.class);
        assertEquals(app().getString(R.string.network_not_available), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void guideLeadsToRegisterLoginForgetPwdAndLookAround() {
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        guide.findViewById(R.id.btnRegister).performClick();
        next(guide, RegisterActivity.class);
        guide.findViewById(R.id.btnLogin).performClick();
        next(guide, LoginActivity.class);
        guide.findViewById(R.id.tvForgetPwd).performClick();
        next(guide, ForgetPwdActivity.class);
        guide.findViewById(R.id.tvLookAround).performClick();
        MainActivity main = next(guide, MainActivity.class);
        assertTrue(UserPrefs.getInstance().isGuest());
        final View overlay = main.findViewById(R.id.un_allow_page);
        waitUntil(() -> overlay.isShown());
        assertEquals("随便看看只可浏览【资讯】和【书库】栏目", ((TextView) main.findViewById(R.id.un_allow_text)).getText().toString());
    }
}
