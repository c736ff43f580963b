/*
 * Covers the counselor agreement screen in two modes. Opened from About it is read-only: the text
 * is shown, there are no accept or cancel buttons, and back closes it. Opened as after login,
 * accept stays disabled until a countdown ends, and accepting opens the main screen and records
 * the agreement. Cancelling it logs the counselor out and exits. A student's About has no link to
 * the agreement at all.
 */
package cn.elrotia.gaoshou.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import cn.elrotia.gaoshou.MainActivity;
import cn.elrotia.gaoshou.MyApplication;
import cn.elrotia.gaoshou.R;
import cn.elrotia.gaoshou.modules.mine.AboutActivity;
import cn.elrotia.gaoshou.modules.mine.AgreeActivity;
import cn.elrotia.gaoshou.modules.mine.SettingsActivity;
import cn.elrotia.gaoshou.session.UserPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AgreeTest extends Mine {

    @Test
    public void counselorReadsTheAgreementFromAbout() {
        SettingsActivity settings = settings("counselor11");
        settings.findViewById(R.id.settings_about).performClick();
        AboutActivity about = next(settings, AboutActivity.class);
        about.findViewById(R.id.tv_agreement).performClick();
        AgreeActivity agree = next(about, AgreeActivity.class);
        // In the read-only mode tv_show is visible and both btn_ok and tv_cancle are gone.
        assertEquals(View.VISIBLE, agree.findViewById(R.id.tv_show).getVisibility());
        assertEquals(View.GONE, agree.findViewById(R.id.btn_ok).getVisibility());
        assertEquals(View.GONE, agree.findViewById(R.id.tv_cancle).getVisibility());
        agree.findViewById(R.id.action_bar_back_action_layout).performClick();
        assertTrue(agree.isFinishing());
    }

    @Test
    public void studentsAboutHasNoAgreementLink() {
        SettingsActivity settings = settings("student1");
        settings.findViewById(R.id.settings_about).performClick();
        AboutActivity about = next(settings, AboutActivity.class);
        assertEquals(View.GONE, about.findViewById(R.id.tv_agreement).getVisibility());
    }

    @Test
    public void acceptingAfterTheCountdownOpensTheMainScreen() {
        // Logging in first gives the directly built screen a session.
        login("counselor10", MainActivity.class);
        // as LoginActivity starts it for a counselor who has not agreed
        Intent intent = new Intent(app(), AgreeActivity.class).putExtra("from", 1).putExtra("username", "counselor10");
        AgreeActivity agree = Robolectric.buildActivity(AgreeActivity.class, intent).setup().get();
        final Button accept = (Button) agree.findViewById(R.id.btn_ok);
        // In this mode the accept button starts disabled and tv_show is hidden.
        assertFalse(accept.isEnabled());
        assertEquals(View.GONE, agree.findViewById(R.id.tv_show).getVisibility());
        // Polls until the countdown enables accept; a click before that would be ignored by a
        // disabled button.
        waitUntil(accept::isEnabled);
        accept.performClick();
        next(agree, MainActivity.class);
        assertTrue(agree.isFinishing());
        // Accepting finishes the agreement screen and stores the counselor's agreement in
        // UserPrefs.
        assertTrue(UserPrefs.getInstance().getCounselorAgree());
    }

    @Test
    public void cancellingTheAgreementAfterLoginLogsOutAndExits() {
        // This account's login lands on the agreement screen rather than the main one, so it has
        // not agreed yet.
        AgreeActivity agree = login("counselor3", AgreeActivity.class);
        agree.findViewById(R.id.tv_cancle).performClick();
        assertTrue(agree.isFinishing());
        assertTrue(MyApplication.getInstance().exiting);
        // Cancelling sets the application's exiting flag and resets the stored role to -1.
        assertEquals(-1, UserPrefs.getInstance().getRole());
    }
}
