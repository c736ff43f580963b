/*
 * Holds one chat group's Easemob hxId, the student, assistant and counselor records resolved from
 * UserManager, and the matching EMConversation. The setters turn each hxId into a record, falling
 * back to a near-empty object carrying only the hxId. The setters should run before isIncomplete,
 * which fetches the conversation once all four values are present.
 */
package cn.elrotia.gaoshou.model;

import android.text.TextUtils;

import cn.elrotia.gaoshou.session.UserManager;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;

public class ChatGroup {

    public String hxId;

    public TutorProfile student;

    public User assistant;

    public TutorDetail counselor;

    public EMConversation conversation;

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("hxId: ").append(hxId);
        builder.append(", student: ").append(student);
        builder.append(", assistant: ").append(assistant);
        builder.append(", counselor: ").append(counselor);
        return builder.toString();
    }

    /**
     * Returns true until hxId is non-empty and all three members are non-null; the first complete
     * call also loads and caches the conversation for hxId, and later calls reuse it.
     */
    public boolean isIncomplete() {
        boolean incomplete = true;
        if (!TextUtils.isEmpty(hxId) && student != null
                && assistant != null && counselor != null) {
            if (conversation == null) {
                conversation = EMChatManager.getInstance().getConversation(hxId);
            }
            incomplete = false;
        }
        return incomplete;
    }

    /**
     * Prefers the cached contact. Otherwise it builds one from the user record, or an empty one
     * holding only the hxId.
     */
    public void setStudent(String studentHxId) {
        UserManager um = UserManager.getInstance();
        TutorProfile user = um.getContactMap().get(studentHxId);
        if (user == null) {
            user = new TutorProfile();
            User tmpUser = um.getUser(studentHxId);
            if (tmpUser != null) {
                user.copyFrom(tmpUser);
            }
            user.setHxId(studentHxId);
        }
        student = user;
    }

    /**
     * Unlike setCounselor, the hxId is set on the very object getUser returned rather than on a
     * copy; a missing user gives a blank User carrying only the hxId.
     */
    public void setAssistant(String assistantHxId) {
        UserManager um = UserManager.getInstance();

        User user = um.getUser(assistantHxId);
        if (user == null) {
            user = new User();
        }
        user.setHxId(assistantHxId);

        assistant = user;
    }

    /**
     * Always builds a fresh TutorDetail, copying from the contact map entry if there is one,
     * otherwise from the user record; with neither, only the hxId is filled.
     */
    public void setCounselor(String counselorHxId) {
        UserManager um = UserManager.getInstance();

        TutorDetail user = new TutorDetail();
        TutorProfile tmpUser = um.getContactMap()
                .get(counselorHxId);
        if (tmpUser == null) {
            User tmp = um.getUser(counselorHxId);
            if (tmp != null) {
                user.copyFrom(tmp);
            }
        } else {
            user.copyFrom(tmpUser);
        }
        user.setHxId(counselorHxId);
        counselor = user;
    }
}
