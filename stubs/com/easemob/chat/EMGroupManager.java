/*
 * Stand-in for the Easemob chat SDK's com.easemob.chat.EMGroupManager: asks the stub server's chat
 * part for groups (which the backend creates) and leaves them.
 */
package com.easemob.chat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.easemob.exceptions.EaseMobException;

import java.util.ArrayList;
import java.util.List;

public class EMGroupManager {

    private static final EMGroupManager instance = new EMGroupManager();

    public static EMGroupManager getInstance() {
        return instance;
    }

    /** The group with its members; an unknown group throws. */
    public EMGroup getGroupFromServer(String groupId) throws EaseMobException {
        return new EMGroup((JSONObject) ChatServerClient.post("/chat/group", ChatServerClient.form("groupId", groupId), null));
    }

    /** The groups the logged-in user belongs to. */
    public List<EMGroup> getGroupsFromServer() throws EaseMobException {
        JSONArray array = (JSONArray) ChatServerClient.post("/chat/groups",
                ChatServerClient.form("hxId", EMChatManager.getInstance().loggedInUser()), null);
        List<EMGroup> groups = new ArrayList<EMGroup>();
        for (int i = 0; i < array.size(); i++) {
            groups.add(new EMGroup(array.getJSONObject(i)));
        }
        return groups;
    }

    /** Leaves the group (the server deletes it once empty) and deletes its conversation. */
    public void exitAndDeleteGroup(String groupId) throws EaseMobException {
        EMChatManager chatManager = EMChatManager.getInstance();
        ChatServerClient.post("/chat/group/exit",
                ChatServerClient.form("groupId", groupId, "hxId", chatManager.loggedInUser()), null);
        chatManager.deleteConversation(groupId);
    }
}
