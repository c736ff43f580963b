package cn.elrotia.gaoshou.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.elrotia.gaoshou.MainActivity;
import cn.elrotia.gaoshou.MyApplication;
import cn.elrotia.gaoshou.R;
import cn.elrotia.gaoshou.modules.login.SplashActivity;
import cn.elrotia.gaoshou.modules.mine.AboutActivity;
import cn.elrotia.gaoshou.modules.mine.SettingsActivity;
import cn.elrotia.gaoshou.session.UserPrefs;
import cn.elrotia.gaoshou.sync.AppConfig;

import com.easemob.chat.EMChatManager;
import com.umeng.fb.FeedbackActivity;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends Mine {

    @Test
    public void switchesTurnChatNotificationAndSpeakerOffAndOnAndShowTheSavedSettingsAfterARestart() {
        SettingsActivity settings = settings("student1");
        settings.findViewById(R.id.settings_switch_notification_cb).performClick();
        settings.findViewById(R.id.settings_switch_open_speaker_cb).performClick();
        assertFalse(EMChatManager.getInstance().getChatOptions().getNotificationEnable());
        assertFalse(AppConfig.getInstance().getSettings().isNotificationEnabled());
        assertFalse(EMChatManager.getInstance().getChatOptions().getUseSpeaker());
        assertFalse(AppConfig.getInstance().getSettings().isSpeakerOn());

        settings = settingsAfterARestart();
        assertFalse(((CheckBox) settings.findViewById(R.id.settings_switch_notification_cb)).isChecked());
        assertFalse(((CheckBox) settings.findViewById(R.id.settings_switch_open_speaker_cb)).isChecked());
        settings.findViewById(R.id.settings_switch_notification_cb).performClick();
        settings.findViewById(R.id.settings_switch_open_speaker_cb).performClick();
        assertTrue(AppConfig.getInstance().getSettings().isNotificationEnabled());
        assertTrue(EMChatManager.getInstance().getChatOptions().getUseSpeaker());
    }

    /** A new process with the stored data kept; the logged-in user opens Settings. */
    private static SettingsActivity settingsAfterARestart() {
        newProcess();
        MainActivity main = next(Robolectric.buildActivity(SplashActivity.class).setup().get(), MainActivity.class);
        main.findViewById(R.id.rb_mine).performClick();
        idle();
        main.getSupportFragmentManager().findFragmentByTag("tab4").getView().findViewById(R.id.action_bar_right_action).performClick();
        return next(main, SettingsActivity.class);
    }

    @Test
    public void changePasswordChecksTheOldOneThenChangesIt() {
        SettingsActivity settings = settings("counselor12");
        changePassword(settings, "111111", "654321", "654321");
        waitForToast("原密码错误");
        changePassword(settings, "123456", "654321", "654322");
        waitForToast("两次密码不一致!");
        changePassword(settings, "123456", "654321", "654321");
        waitForToast("密码修改成功。");
        // back to the seeded password: accepted only if the change took
        changePassword(settings, "654321", "123456", "123456");
        waitForToast("密码修改成功。");
    }

    private static void changePassword(SettingsActivity settings, String old, String pwd, String confirm) {
        org.robolectric.shadows.ShadowToast.reset();
        settings.findViewById(R.id.settings_change_pwd).performClick();
        Dialog dialog = latestDialog();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.etOldPwd)).setText(old);
        ((EditText) dialog.findViewById(R.id.etNewPwd)).setText(pwd);
        ((EditText) dialog.findViewById(R.id.etConfirmPwd)).setText(confirm);
        dialog.findViewById(R.id.btnConfirm).performClick();
    }

    @Test
    public void feedbackSendsTextsWithTheUsersContactAndAboutShowsTheVersion() {
        SettingsActivity settings = settings("student2");
        settings.findViewById(R.id.settings_feedback).performClick();
        FeedbackActivity feedback = next(settings, FeedbackActivity.class);
        for (String text : new String[]{"希望增加院校对比", " ", "聊天能发文件吗"}) {
            ((EditText) feedback.getWindow().getDecorView().findViewWithTag("text")).setText(text);
            feedback.getWindow().getDecorView().findViewWithTag("send").performClick();
        }
        assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast());
        ListView list = (ListView) feedback.findViewById(android.R.id.list);
        waitUntil(() -> list.getAdapter().getCount() == 2);
        Map<?, ?> held = (Map<?, ?>) list.getAdapter().getItem(1);
        assertEquals("聊天能发文件吗", held.get("text"));
        Map<?, ?> contact = (Map<?, ?>) ((Map<?, ?>) held.get("user")).get("contact");
        assertEquals("student2", contact.get("username"));
        assertEquals("林悦", contact.get("nick"));

        settings.findViewById(R.id.settings_about).performClick();
        AboutActivity about = next(settings, AboutActivity.class);
        assertEquals("V1.0", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
    }

    @Test
    public void logoutClearsTheSessionAndExits() {
        SettingsActivity settings = settings("student2");
        settings.findViewById(R.id.settings_logout).performClick();
        // the dialog's OK stands on its negative button
        latestDialog().findViewById(R.id.negativeButton).performClick();
        idle();
        assertTrue(settings.isFinishing());
        assertTrue(MyApplication.getInstance().exiting);
        assertEquals("", UserPrefs.getInstance().getUsername());
    }
}
