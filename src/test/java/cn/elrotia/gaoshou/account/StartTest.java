/*
 * Launches the app through SplashActivity and checks each way the start can go: a stored login
 * opens MainActivity once, a counselor who has not agreed goes to AgreeActivity, no network shows
 * a toast and the guide. A newer version held by the update service brings up a dialog that can be
 * put off, must be taken when forced, or ends the start when its download fails. The update cases
 * change what the shared stub server serves, so an After method puts its version and APK route
 * back. The last test follows each button of the guide screen.
 */
package cn.elrotia.gaoshou.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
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
import cn.elrotia.gaoshou.session.AppUtils;
import cn.elrotia.gaoshou.session.UserPrefs;
import cn.elrotia.gaoshou.widget.CommonDialog;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J1 launch with a stored login, offline or with a newer version on the server, J2 the guide screen's ways on. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {
    /**
     * The route of the update download, which the failure test makes fail and the After method
     * serves again through server.fail.
     */
    private static final String APK = "update.example/update/apk";
    /**
     * JUnit builds a new instance per test, so this is null unless the running test replaced the
     * offered version, and the After method then leaves the offer alone.
     */
    private JSONObject heldVersion;

    /**
     * Marks the guide pages as seen first, so the splash skips the first-launch pager that
     * LaunchTest covers and goes on by itself.
     */
    private static SplashActivity launch() {
        Accounts.guideSeen();
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    @Test
    public void storedLoginOpensMainActivity() {
        // The login is done through LoginApi in this process, so the splash finds it stored and
        // skips the login screen.
        Accounts.login("student1", "123456");
        SplashActivity splash = launch();
        next(splash, MainActivity.class);
        assertFalse(UserPrefs.getInstance().isGuest());
        // Six seconds of the main looper's clock give any later start from the splash the chance
        // to happen; the assertion then shows MainActivity was started just once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertNull("opened twice", shadowOf(splash).getNextStartedActivity());
    }

    /** The update service holds a version above the app's, and the launch shows its dialog. */
    private Dialog launchWithNewerVersion(SplashActivity[] splash, boolean force) {
        JSONObject newer = new JSONObject();
        newer.put("versionName", "2.0");
        // One above the installed version code is enough to count as newer; the version name is
        // only checked in the dialog's text.
        newer.put("versionCode", AppUtils.getVersionCode(app()) + 1);
        // updateLog is itself a JSON string inside the version object, carrying the force flag and
        // the text the dialog shows.
        newer.put("updateLog", "{\"force\": " + force + ", \"log\": \"修复了已知问题\"}");
        // The version the server offered until now is kept so the After method can offer it again.
        heldVersion = server.offerVersion(newer);
        splash[0] = launch();
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof CommonDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("最新版本: 2.0", ((TextView) dialog.findViewById(R.id.update_new_version)).getText().toString());
        assertEquals("修复了已知问题", ((TextView) dialog.findViewById(R.id.update_content)).getText().toString());
        return dialog;
    }

    @After
    public void updateServiceAsBefore() {
        if (heldVersion != null) {
            server.offerVersion(heldVersion);
        }
        server.fail(APK, false);
    }

    @Test
    public void optionalUpdateCanWaitAndTheStartGoesOn() {
        SplashActivity[] splash = new SplashActivity[1];
        Dialog dialog = launchWithNewerVersion(splash, false);
        // Back does not close the dialog, so the user has to choose a button.
        dialog.onBackPressed();
        assertTrue("closed with no choice", dialog.isShowing());
        // Putting the update off lets the start go on to GuideActivity.
        dialog.findViewById(R.id.negativeButton).performClick();
        next(splash[0], GuideActivity.class);
    }

    @Test
    public void forcedUpdateDownloadsTheApkAndOpensTheInstaller() throws Exception {
        SplashActivity[] splash = new SplashActivity[1];
        Dialog dialog = launchWithNewerVersion(splash, true);
        // A forced update hides the button for putting it off, leaving only the positive one.
        assertFalse(dialog.findViewById(R.id.negativeButton).isShown());
        dialog.findViewById(R.id.positiveButton).performClick();
        final Intent[] installer = new Intent[1];
        waitUntil(() -> (installer[0] = shadowOf(splash[0]).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, installer[0].getAction());
        assertEquals("application/vnd.android.package-archive", installer[0].getType());
        // The file the installer intent points to is compared as text with stubs/data/update.apk,
        // showing the whole download was written there.
        assertEquals(new String(Files.readAllBytes(Paths.get("stubs/data/update.apk"))),
                new String(Files.readAllBytes(new File(installer[0].getData().getPath()).toPath())));
        // The progress dialog's last message reads 100%, so the download's progress reached it.
        assertEquals("正在更新应用 100%", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void failedUpdateDownloadToastsAndEndsTheStart() {
        // Switched on before the launch, so the APK request fails once the forced update is
        // accepted.
        server.fail(APK, true);
        SplashActivity[] splash = new SplashActivity[1];
        launchWithNewerVersion(splash, true).findViewById(R.id.positiveButton).performClick();
        waitUntil(() -> "应用下载失败, 请稍后重试.".equals(ShadowToast.getTextOfLatestToast()));
        // A failed forced update finishes the splash rather than going on to another screen.
        assertTrue(splash[0].isFinishing());
    }

    @Test
    public void counselorWhoHasNotAgreedIsSentToTheAgreement() {
        Accounts.login("counselor3", "123456");
        AgreeActivity agree = next(launch(), AgreeActivity.class);
        // The username extra carries the stored counselor's name to the agreement screen.
        assertEquals(3, agree.getIntent().getIntExtra("from", 0));
        assertEquals("counselor3", agree.getIntent().getStringExtra("username"));
    }

    @Test
    public void offlineLaunchToastsAndOpensTheGuide() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the launch count as offline; the splash still goes on to the
        // guide after its toast.
        shadowOf(cm).setActiveNetworkInfo(null);
        next(launch(), GuideActivity.class);
        assertEquals(app().getString(R.string.network_not_available), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void guideLeadsToRegisterLoginForgetPwdAndLookAround() {
        // Each click is followed by next, which takes that started intent off the queue, so the
        // following button's start is the one checked.
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        guide.findViewById(R.id.btnRegister).performClick();
        next(guide, RegisterActivity.class);
        guide.findViewById(R.id.btnLogin).performClick();
        next(guide, LoginActivity.class);
        guide.findViewById(R.id.tvForgetPwd).performClick();
        next(guide, ForgetPwdActivity.class);
        guide.findViewById(R.id.tvLookAround).performClick();
        MainActivity main = next(guide, MainActivity.class);
        // Looking around enters MainActivity as a guest, without any login.
        assertTrue(UserPrefs.getInstance().isGuest());
        final View overlay = main.findViewById(R.id.un_allow_page);
        // The overlay is waited on, since it may be shown only after the main screen's setup has
        // run.
        waitUntil(() -> overlay.isShown());
        assertEquals("随便看看只可浏览【资讯】和【书库】栏目", ((TextView) main.findViewById(R.id.un_allow_text)).getText().toString());
    }
}
