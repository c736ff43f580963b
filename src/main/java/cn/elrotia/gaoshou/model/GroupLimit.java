/*
 * Holds the group and class quotas plus the current group sessions read from JSON, and reports
 * whether a session for a given counselor id is already among them.
 */
package cn.elrotia.gaoshou.model;

import android.support.annotation.NonNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 群组数量限制信息
 */
public class GroupLimit {
    public int groupLimit = 0;
    public int classLimit = 0;
    public List<ChatSession> groups = new ArrayList<>();

    public GroupLimit() {
    }

    public void fillFromJson(JSONObject json) {
        if (json != null && !json.isEmpty()) {

            // Both limits arrive as strings, and Integer.parseInt throws NumberFormatException
            // when a key is missing or not numeric.
            groupLimit = Integer.parseInt(json.getString("gLimit"));
            classLimit = Integer.parseInt(json.getString("cLimit"));

            JSONArray array = json.getJSONArray("groups");
            // Sessions are appended, so a second call to fillFromJson adds duplicates to groups.
            if (array != null && array.size() > 0) {
                for (int i = 0; i < array.size(); i++) {
                    ChatSession chat = new ChatSession();
                    chat.loadFromJson(array.getJSONObject(i));
                    groups.add(chat);
                }
            }
        }
    }

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }

    public boolean containsGroup(@NonNull String couHxId) {
        for (ChatSession g : groups) {
            // The argument comes first in the comparison, so a session with a null id simply
            // doesn't match.
            if (couHxId.equals(g.counselorHxId)) {
                return true;
            }
        }
        return false;
    }
}
