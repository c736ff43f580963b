package cn.elrotia.gaoshou.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import cn.elrotia.gaoshou.MyApplication;
import cn.elrotia.gaoshou.R;
import cn.elrotia.gaoshou.modules.mine.AboutActivity;
import cn.elrotia.gaoshou.modules.mine.SettingsActivity;
import cn.elrotia.gaoshou.session.UserPrefs;
import cn.elrotia.gaoshou.sync.AppConfig;

import com.easemob.chat.EMChatManager;
import com.umeng.fb.FeedbackAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends Mine {

    @Test
    public void switchesTurnChatNotificationAndSpeakerOffAndOn() {
        SettingsActivity settings = settings("student1");
        settings.findViewById(R.id.settings_switch_notification_cb).performClick();
        settings.findViewById(R.id.settings_switch_open_speaker_cb).performClick();
        assertFalse(EMChatManager.getInstance().getChatOptions().getNotificationEnable());
        assertFalse(AppConfig.getInstance().getSettings().isNotificationEnabled());
        assertFalse(EMChatManager.getInstance().getChatOptions().getUseSpeaker());
        assertFalse(AppConfig.getInstance().getSettings().isSpeakerOn());

        settings.findViewById(R.id.settings_switch_notification_cb).performClick();
        settings.findViewById(R.id.settings_switch_open_speaker_cb).performClick();
        assertTrue(AppConfig.getInstance().getSettings().isNotificationEnabled());
        assertTrue(EMChatManager.getInstance().getChatOptions().getUseSpeaker());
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
    public void feedbackCarriesTheUsersContactAndAboutShowsTheVersion() {
        SettingsActivity settings = settings("student2");
        settings.findViewById(R.id.settings_feedback).performClick();
        java.util.Map<String, String> contact = new FeedbackAgent(settings).d().e();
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
