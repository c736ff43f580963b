/*
 * Edits an assistant's own profile: a new avatar from the gallery, a nick and an email, then a
 * save. After a logout and a new login the test checks that the server returns the saved values.
 * It then shows that a camera shot whose crop is cancelled leaves the avatar unchanged, puts the
 * seeded profile back, and checks that a shot survives the screen being recreated.
 */
package cn.elrotia.gaoshou.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import cn.elrotia.gaoshou.MyApplication;
import cn.elrotia.gaoshou.R;
import cn.elrotia.gaoshou.modules.mine.AssistantSelfActivity;
import cn.elrotia.gaoshou.modules.mine.MineFragment;
import cn.elrotia.gaoshou.session.UserPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AssistantSelfTest extends Mine {

    @Test
    public void assistantChangesAvatarNickAndEmailAndSaves() throws Exception {
        AssistantSelfActivity self = assistantSelf().get();
        assertEquals("马老师", value(self, R.id.mine_ass_self_nick));
        // R.id.photo picks from the gallery, so the avatar goes through the pick and crop results.
        chooseAvatar(self, R.id.mine_ass_self_avatar, R.id.photo);
        edit(self, R.id.mine_ass_self_nick, "马晓东");
        edit(self, R.id.mine_ass_self_email, "Ma@Mail.example");
        save(self);
        // After the save the stored avatar is the uploaded image's address under the server's
        // upload path.
        assertTrue(UserPrefs.getInstance().getAvatar().startsWith("http://server.example/upload/"));

        // logged out and in again: the profile comes back from the server
        MyApplication.getInstance().logout(null);
        ActivityController<AssistantSelfActivity> controller = assistantSelf();
        self = controller.get();
        assertEquals("马晓东", value(self, R.id.mine_ass_self_nick));
        // The email was typed in mixed case and comes back in lower case.
        assertEquals("ma@mail.example", value(self, R.id.mine_ass_self_email));

        // a shot whose crop is cancelled is no new avatar: the save keeps the one there was
        String avatar = UserPrefs.getInstance().getAvatar();
        // The camera shot is written, but its crop returns RESULT_CANCELED.
        chooseAvatar(self, R.id.mine_ass_self_avatar, R.id.camera, false);
        // the seeded profile back, for the other tests
        edit(self, R.id.mine_ass_self_nick, "马老师");
        edit(self, R.id.mine_ass_self_email, "assistant2@mail.example");
        save(self);
        // With no finished crop, the save keeps the avatar that was read before the shot.
        assertEquals(avatar, UserPrefs.getInstance().getAvatar());

        // The crop requested after the recreation must point at the file the camera wrote before
        // it.
        shotAfterRecreate(controller, R.id.mine_ass_self_avatar);
    }

    /**
     * Logs in as assistant2 on every call, so the call after the logout is a new login.
     */
    private static ActivityController<AssistantSelfActivity> assistantSelf() {
        MineFragment mine = mineTab("assistant2");
        mine.getView().findViewById(R.id.mine_header).performClick();
        return nextController(mine.getActivity(), AssistantSelfActivity.class);
    }

    /**
     * The save action is visible only while there are changes to save; the toast is reset first so
     * that an earlier "保存成功." cannot satisfy the wait.
     */
    private static void save(AssistantSelfActivity self) {
        TextView save = (TextView) self.findViewById(R.id.action_bar_ok_action);
        assertEquals(View.VISIBLE, save.getVisibility());
        org.robolectric.shadows.ShadowToast.reset();
        save.performClick();
        waitForToast("保存成功.");
        assertEquals(View.GONE, save.getVisibility());
    }
}
