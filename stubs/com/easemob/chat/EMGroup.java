/*
 * Stand-in for the Easemob chat SDK's com.easemob.chat.EMGroup: a group's id and its members' hx ids.
 */
package com.easemob.chat;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

public class EMGroup {

    private final String groupId;
    private final List<String> members;

    EMGroup(JSONObject json) {
        groupId = json.getString("groupId");
        members = json.getJSONArray("members").toJavaList(String.class);
    }

    public String getGroupId() {
        return groupId;
    }

    public List<String> getMembers() {
        return members;
    }
}
