package cn.elrotia.gaoshou.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.PopupWindow;

import cn.elrotia.gaoshou.R;
import cn.elrotia.gaoshou.modules.mine.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareTest extends Mine {

    @Test
    public void aStudentsFirstShareToEachPlatformEarnsAReward() {
        SettingsActivity settings = settings(newStudent());
        for (int target : new int[]{R.id.tv_weixin, R.id.tv_wxCircle, R.id.tv_qq, R.id.tv_qzone, R.id.tv_sina}) {
            PopupWindow popup = openShare(settings);
            assertEquals(View.VISIBLE, popup.getContentView().findViewById(R.id.tv_first_share).getVisibility());
            ShadowToast.reset();
            popup.getContentView().findViewById(target).performClick();
            assertFalse(popup.isShowing());
            waitForToast("获得1类硕士点交流机会");
        }
        // the second share of a kind is counted, with no reward
        openShare(settings).getContentView().findViewById(R.id.tv_weixin).performClick();
        waitForToast("分享成功");
    }

    @Test
    public void aCounselorsShareIsToastedOnly() {
        SettingsActivity settings = settings("counselor9");
        PopupWindow popup = openShare(settings);
        assertEquals(View.GONE, popup.getContentView().findViewById(R.id.tv_first_share).getVisibility());
        popup.getContentView().findViewById(R.id.tv_sina).performClick();
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void smsOpensTheComposerWithTheText() {
        SettingsActivity settings = settings("student1");
        openShare(settings).getContentView().findViewById(R.id.tv_sms).performClick();
        Intent sms = nextIntent(settings);
        assertEquals(Intent.ACTION_SEND, sms.getAction());
        assertEquals("我在用考研高手，和名校研究生一对一交流备考经验，快来试试：http://server.example/pages/download.html",
                sms.getStringExtra("sms_body"));
    }

    /** Taps Share in Settings until the share popup shows: taps within two seconds of the last one count for nothing. */
    private static PopupWindow openShare(final SettingsActivity settings) {
        final PopupWindow before = shadowOf((Application) app()).getLatestPopupWindow();
        waitUntil(() -> {
            PopupWindow popup = shadowOf((Application) app()).getLatestPopupWindow();
            if (popup == before) {
                settings.findViewById(R.id.settings_share).performClick();
                return false;
            }
            return popup.isShowing();
        });
        return shadowOf((Application) app()).getLatestPopupWindow();
    }
}
