/*
 * Opens a counselor's own profile from the Mine tab header and waits for the student comments to
 * load. It checks the banner and nick, then picks a camera avatar and starts a second choice from
 * the gallery, which is cancelled. It saves and expects an uploaded avatar that differs from the
 * one before. The kept controller lets the test end by recreating the screen while the camera is
 * open.
 */
package cn.elrotia.gaoshou.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.elrotia.gaoshou.R;
import cn.elrotia.gaoshou.modules.mine.CounselorSelfActivity;
import cn.elrotia.gaoshou.modules.mine.MineFragment;
import cn.elrotia.gaoshou.session.UserPrefs;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CounselorSelfTest extends Mine {

    @Test
    public void counselorSeesTheirProfileAndChangesTheAvatar() throws Exception {
        MineFragment mine = mineTab("counselor8");
        mine.getView().findViewById(R.id.mine_header).performClick();
        // The controller is kept so that shotAfterRecreate can recreate this screen.
        ActivityController<CounselorSelfActivity> controller = nextController(mine.getActivity(), CounselorSelfActivity.class);
        CounselorSelfActivity self = controller.get();
        final LinearLayout comments = (LinearLayout) self.findViewById(R.id.con_info_comments);
        // Comments arrive after the screen opens; the wait searches the comments layout for a view
        // holding the given text.
        waitUntil(() -> {
            ArrayList<View> found = new ArrayList<>();
            comments.findViewsWithText(found, "华科的复试流程讲得很细。", View.FIND_VIEWS_WITH_TEXT);
            return !found.isEmpty();
        });
        assertEquals(View.VISIBLE, self.findViewById(R.id.mine_con_self_convenientBanner).getVisibility());
        assertEquals("黄磊", ((TextView) self.findViewById(R.id.con_info_user_nick)).getText().toString());

        // The avatar is read before the change so the assertion can prove that the save replaced
        // it.
        String before = UserPrefs.getInstance().getAvatar();
        chooseAvatar(self, R.id.con_info_user_avatar, R.id.camera);
        // a second choice, cancelled in the gallery, leaves the first one to be saved
        chooseAvatar(self, R.id.con_info_user_avatar, R.id.photo, false);
        TextView save = (TextView) self.findViewById(R.id.action_bar_ok_action);
        // Save is shown because the first, finished avatar choice is still pending.
        assertEquals(View.VISIBLE, save.getVisibility());
        save.performClick();
        waitForToast("保存成功.");
        assertEquals(View.GONE, save.getVisibility());
        String avatar = UserPrefs.getInstance().getAvatar();
        // The avatar is passed as the failure message, so a wrong value is printed.
        assertTrue(avatar, avatar.startsWith("http://server.example/upload/") && !avatar.equals(before));

        shotAfterRecreate(controller, R.id.con_info_user_avatar);
    }
}
